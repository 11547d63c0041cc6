/*
 * Runs Session end to end against Peer. Each test queues the server's answers, issues commands,
 * and compares the exact text the client wrote. plain builds the expected AUTHENTICATE line, whose
 * argument is the Base64 of the SASL PLAIN message: authorization id, NUL, authentication id, NUL,
 * password. The tests cover scripts, capabilities, activation, deletion, sessions for other users,
 * a session made from a JNDI Reference, REFERRAL redirects and a plain BYE.
 */
package edu.garvodor.osg.managesieve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.NamingManager;

import org.junit.Test;

public class SessionTest {

    private static String plain(final String sasl) {
        return "AUTHENTICATE \"PLAIN\" \"" + Base64.getEncoder().encodeToString(
            sasl.getBytes(StandardCharsets.UTF_8)) + "\"\r\n";
    }

    @Test
    public void authenticatesListsGetsPutsAndLogsOut() throws Exception {
        // One answer per command, in order: authenticate, list (the second script marked ACTIVE),
        // get (a {12} literal), put, and logout.
        final Peer peer = new Peer("OK \"Logged in.\"",
                                   "\"old\"\r\n\"test\" ACTIVE\r\nOK",
                                   "{12}\r\nkeep;\r\nst\u00f6p\r\nOK",
                                   "OK",
                                   "OK \"Logout completed.\"");
        final Session session = new Session(
            peer.address(), new PlainSaslMechanism("alice", "pw"));

        assertTrue(session.authenticate().isOK());
        final List tokens = session.listScripts().getTokens();
        assertEquals("old", ((Token.StringToken)tokens.get(0)).getValue());
        assertEquals("test", ((Token.StringToken)tokens.get(1)).getValue());
        assertEquals("ACTIVE", tokens.get(2).toString());
        assertEquals(3, tokens.size());
        // The literal's 12 bytes decode to 11 characters, because ö takes two UTF-8 bytes.
        assertEquals("keep;\r\nst\u00f6p", ((Token.StringToken)session
            .getScript("test").getTokens().get(0)).getValue());
        assertTrue(session.putScript("test", "# \"\u00e4\"\r\nkeep;").isOK());
        assertTrue(session.logout().isOK());

        // Given only a user and a password, PLAIN repeats the user as the authorization id; the
        // script goes out as a non-synchronizing literal whose count, 13, is in UTF-8 bytes.
        assertEquals(plain("alice\0alice\0pw")
                     + "LISTSCRIPTS\r\n"
                     + "GETSCRIPT \"test\"\r\n"
                     + "PUTSCRIPT \"test\" {13+}\r\n# \"\u00e4\"\r\nkeep;\r\n"
                     + "LOGOUT\r\n", peer.written());
    }

    @Test
    public void capabilitiesActivationAndDeletion() throws Exception {
        final Peer peer = new Peer("\"SIEVE\" \"fileinto\"\r\nOK",
                                   "OK", "OK", "NO (NONEXISTENT) \"none\"");
        final Session session = new Session(peer.address());

        assertEquals(2, session.getCapabilities().getTokens().size());
        assertTrue(session.setActive("test").isOK());
        // A null name is sent as an empty string, which deactivates scripts.
        assertTrue(session.setActive(null).isOK());
        assertTrue(session.deleteScript("gone").isNO());

        assertEquals("CAPABILITY\r\nSETACTIVE \"test\"\r\nSETACTIVE \"\"\r\n"
                     + "DELETESCRIPT \"gone\"\r\n", peer.written());
    }

    @Test
    public void sessionForAnotherUserAuthenticatesWithTheAdminCredentials()
        throws Exception {
        final Peer peer = new Peer("OK", "OK", "OK");
        // The admin mechanism has a null authorization id. getSessionFor with a name is expected
        // to log in as admin on that user's behalf, while getSessionFor with a mechanism uses that
        // mechanism's own credentials. Both open new connections to the same peer, one after the
        // other.
        final Session admin = new Session(
            peer.address(), new PlainSaslMechanism(null, "admin", "secret"));

        final Session bob = admin.getSessionFor("bob");
        assertTrue(bob.authenticate().isOK());
        bob.logout();
        assertTrue(admin.getSessionFor(new PlainSaslMechanism("carol", "pw"))
                   .authenticate().isOK());

        assertEquals(plain("bob\0admin\0secret") + "LOGOUT\r\n"
                     + plain("carol\0carol\0pw"), peer.written());
    }

    @Test
    public void jndiReferenceMakesAnAdminSession() throws Exception {
        final Peer peer = new Peer("OK");
        // NamingManager hands the Reference's address entries to SessionFactory. With only an
        // admin id and a password given, the authorization id comes out empty.
        final Reference ref = new Reference(Session.class.getName(),
                                            SessionFactory.class.getName(),
                                            null);
        ref.add(new StringRefAddr("host", "127.0.0.1"));
        ref.add(new StringRefAddr("port", "" + peer.address().getPort()));
        ref.add(new StringRefAddr("authenticate", "admin"));
        ref.add(new StringRefAddr("password", "secret"));

        final Session admin
            = (Session)NamingManager.getObjectInstance(ref, null, null, null);

        assertTrue(admin.authenticate().isOK());
        assertEquals(plain("\0admin\0secret"), peer.written());
    }

    @Test
    public void referralReconnectsAuthenticatesAndResends() throws Exception {
        // second starts first so that first can name its port. first answers LISTSCRIPTS with BYE
        // REFERRAL, and the session must then reconnect to second, log in again and resend the
        // command, returning second's answer.
        final Peer second = new Peer("OK", "\"test\"\r\nOK");
        final Peer first = new Peer(
            "OK", "BYE (REFERRAL \"sieve://127.0.0.1:"
            + second.address().getPort() + "\")");
        final Session session = new Session(
            first.address(), new PlainSaslMechanism("alice", "pw"));

        session.authenticate();
        final Response response = session.listScripts();

        assertTrue(response.isOK());
        assertEquals(1, response.getTokens().size());
        assertEquals(plain("alice\0alice\0pw") + "LISTSCRIPTS\r\n",
                     first.written());
        assertEquals(plain("alice\0alice\0pw") + "LISTSCRIPTS\r\n",
                     second.written());

        // Here the referral answers AUTHENTICATE itself and gives a bare host:port rather than a
        // sieve URL.
        final Peer third = new Peer("OK");
        final Peer fourth = new Peer(
            "BYE (REFERRAL \"127.0.0.1:" + third.address().getPort() + "\")");
        assertTrue(new Session(fourth.address(),
                               new PlainSaslMechanism("bob", "pw"))
                   .authenticate().isOK());
        assertEquals(plain("bob\0bob\0pw"), third.written());
    }

    @Test
    public void byeWithoutCodeIsTheResponse() throws Exception {
        // A BYE without REFERRAL is handed back as the response instead of being followed.
        final Peer peer = new Peer("BYE \"Too many invalid commands.\"");

        final Response response = new Session(peer.address()).listScripts();

        assertTrue(response.isBYE());
        assertEquals("Too many invalid commands.",
                     response.getResponseCode().getMessage());
    }

}
