/*
 * Reads one complete server reply by parsing tokens in sequence until an OK, NO or BYE status
 * token arrives. That status ends the reply and is kept apart from the tokens before it, which are
 * exposed as a read-only list.
 */
package edu.garvodor.osg.managesieve;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Response {

    /**
     * The response code.
     */
    private final Token.OkNoByeToken responseCode;

    /**
     * The servers response.
     */
    private final List tokens;

    public static Response parse(final Reader in)
        throws IOException {

        final PushbackReader pr = new PushbackReader(in);
        final List tokens = new ArrayList();
        for (;;) {
            int i;

            // skip whitespace
            do {
                i = pr.read();
            } while (i == ' ' || i == '\r' || i == '\n');
            pr.unread(i);

            // Token.parse reuses this PushbackReader instead of wrapping it again, so the
            // character pushed back above is the first one the token reads.
            final Token token = Token.parse(pr);
            if (token instanceof Token.OkNoByeToken) {
                return new Response(tokens, (Token.OkNoByeToken)token);
            }
            tokens.add(token);
        }

    }

    public Response(final List tokens, final Token.OkNoByeToken responseCode) {
        super();
        this.tokens = Collections.unmodifiableList(tokens);
        this.responseCode = responseCode;
    }

    /**
     * The status word is matched ignoring case, and the same check applies to NO and BYE.
     */
    public boolean isOK() {
        return "OK".equalsIgnoreCase(responseCode.getToken());
    }

    public boolean isNO() {
        return "NO".equalsIgnoreCase(responseCode.getToken());
    }

    public boolean isBYE() {
        return "BYE".equalsIgnoreCase(responseCode.getToken());
    }

    public Token.OkNoByeToken getResponseCode() {
        return responseCode;
    }

    public List getTokens() {
        return tokens;
    }

    public String toString() {
        return new StringBuffer().append("Response{")
            .append("responseCode=").append(responseCode).append(", ")
            .append("tokens=").append(tokens).append("}").toString();
    }

}
