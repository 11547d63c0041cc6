/*
 * Feeds literal server text to Response.parse and Token.parse. It checks quoted strings with
 * backslash escapes, {n} literals, OK and NO with a parenthesized response code that may carry
 * data, the trailing message, and whether a response parsed from a PushbackReader leaves the
 * reader at the start of the next one. An unexpected leading character must give a
 * ProtocolException.
 */
package edu.garvodor.osg.managesieve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.PushbackReader;
import java.io.StringReader;
import java.net.ProtocolException;

import org.junit.Test;

public class ResponseTest {

    @Test
    public void parsesStringsAndResponseCodes() throws Exception {
        // The {3} literal carries x, a lone CR, and y, and the test expects the CR kept in the
        // value rather than taken as a line end.
        final Response ok = Response.parse(new StringReader(
            "\"a\\\"b\" {3}\r\nx\ry\r\nOK (SASL \"c2FzbA==\") \"done\"\r\n"));
        assertEquals("a\"b",
                     ((Token.StringToken)ok.getTokens().get(0)).getValue());
        assertEquals("x\ry",
                     ((Token.StringToken)ok.getTokens().get(1)).getValue());
        assertTrue(ok.isOK());
        assertEquals("SASL", ok.getResponseCode().getResponseCode().getCode());
        assertEquals("c2FzbA==",
                     ok.getResponseCode().getResponseCode().getData());
        assertEquals("done", ok.getResponseCode().getMessage());

        final Response no = Response.parse(new StringReader(
            "NO (NONEXISTENT) \"no such script\"\r\n"));
        assertTrue(no.isNO());
        assertEquals("NONEXISTENT",
                     no.getResponseCode().getResponseCode().getCode());
        assertNull(no.getResponseCode().getResponseCode().getData());
        assertEquals("no such script", no.getResponseCode().getMessage());

        // Token.parse must stop right after the atom ACTIVE, leaving CR unread; after that CR is
        // read by hand, the two following Response.parse calls still see OK and then NO.
        final PushbackReader in = new PushbackReader(new StringReader(
            "ACTIVE\r\nOK (WARNINGS)\r\nNO \"x\"\r\n"));
        assertEquals("ACTIVE", Token.parse(in).toString());
        assertEquals('\r', in.read());
        assertTrue(Response.parse(in).isOK());
        assertTrue(Response.parse(in).isNO());
    }

    @Test
    public void unexpectedCharacterIsAProtocolError() throws Exception {
        try {
            // A leading * is not expected anywhere in a response.
            Response.parse(new StringReader("* OK\r\n"));
            fail();
        } catch (ProtocolException expected) {
        }
    }

}
