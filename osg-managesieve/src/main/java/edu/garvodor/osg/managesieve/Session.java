package edu.garvodor.osg.managesieve;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

import net.iharder.Base64;

/**
 * Represents a sieve session.
 */
public class Session {

    /* ======================================================================
     *           p r i v a t e   i n s t a n c e   v a r i a b l e s
     * ======================================================================
     */

    /**
     * Connected flag.
     */
    private transient volatile boolean connected;

    /*
     * @todo: probably need to rename this to AuthenticationContext
     */
    private PlainSaslMechanism mechanism;

    /* ======================================================================
     *                  p r i v a t e    a t t r i b u t e s
     * ======================================================================
     */

    private final InetSocketAddress socketAddress;

    private Socket socket;

    private Reader in;

    private Writer out;

    /* ======================================================================
     *                   p u b l i c   i n s t a n c e   m e t h o d s
     * ======================================================================
     */

    /**
     * Gets a new session for a different user using the same credentials.
     * The new session will <i>not</i> be connected.
     *
     * @param username the username of the new user
     * @return the new session
     * @throws IOException if an I/O error occurs while creating the session
     */
    public Session getSessionFor(final String username)
        throws IOException {
        final Session session = new Session(socketAddress);
        final PlainSaslMechanism psm
            = new PlainSaslMechanism(username, mechanism.getAuthenticate(),
                                     mechanism.getPassword());
        session.setMechanism(psm);
        return session;
    }

    public Session getSessionFor(final PlainSaslMechanism mechanism)
        throws IOException {
        final Session session = new Session(socketAddress);
        session.setMechanism(mechanism);
        return session;
    }

    public void setMechanism(final PlainSaslMechanism mechanism) {
        if (this.mechanism != null) {
            throw new IllegalArgumentException(
                "Authentication mechanism cannot be set twice.");
        }

        this.mechanism = mechanism;
    }

    /* ======================================================================
     *                    p r i v a t e   i n s t a n c e   m e t h o d s
     * ======================================================================
     */

    /**
     * Connects to a Sieve server.
     *
     * @throws IOException if an I/O error occurs
     */
    private final void connect()
        throws IOException {
        if (!connected) {
            /*
             * @throws UnknownHostException if the IP address of the host
             *                              could not be determined
             * @throws IOException if an I/O error occurs when creating the
             *                     socket
             */
            socket = new Socket(socketAddress.getAddress(),
                                socketAddress.getPort());

            /*
             * @throws IOException if an I/O error occurs
             */
            in = new InputStreamReader(socket.getInputStream(), "UTF-8");
            out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");

            connected = true;

            /*
             * Parse the initial response from the server.
             *
             * @throws IOException if an I/O error occurs reading the initial
             *                     server response
             */
            Response.parse(in);
        }
    }

    private final Response sendCommand(final Command command)
        throws Exception {
        return sendCommand(command, 3);
    }

    private final Response sendCommand(final Command command,
                                       int redirectsLeft)
        throws Exception {
        connect();
        out.write(command.toString());
        out.flush();
        Response response = Response.parse(in);
        if (response.isBYE() && redirectsLeft > 0) {
            Token.OkNoByeToken okNoByeToken = response.getResponseCode();
            Token.ResponseCodeToken rct = okNoByeToken.getResponseCode();
            String code = rct != null ? rct.getCode() : null;
            if ("REFERRAL".equalsIgnoreCase(code)) {
                String host = rct.getData();
                if (host.indexOf("sieve://") == -1) {
                    host = new StringBuffer("sieve://").append(host).toString();
                }
                URI uri = new URI(host);
                if (uri.getPort() == -1) {
                    uri = new URI(new StringBuffer().append(host).append(":2000").toString());
                }
                in.close();
                out.close();
                socket.close();
                connected = false;
                socket = new Socket(uri.getHost(), uri.getPort());
                in = new InputStreamReader(socket.getInputStream(), "UTF-8");
                out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
                connected = true;
                Response.parse(in); // handle server banner (ignored)
                if (mechanism != null
                    && !"AUTHENTICATE".equals(command.getCommand())) {
                    authenticate();
                }
                return sendCommand(command, redirectsLeft-1);
            }
        }
        return response;
    }

    /* ======================================================================
     *                  p u b l i c   i n s t a n c e   m e t h o d s
     * ======================================================================
     */

    /**
     * Authenticate with the server using the <tt>PLAIN SASL mechanism</tt>.
     *
     * @return the server response
     * @throws Exception if an error occurs while authenticating
     */
    public Response authenticate()
        throws Exception {
        final String s = new StringBuffer()
            .append(mechanism.getAuthorize() != null
                    ? mechanism.getAuthorize() : "").append('\u0000')
            .append(mechanism.getAuthenticate()).append('\u0000')
            .append(mechanism.getPassword()).toString();

        Command command = new Command("AUTHENTICATE");
        command.addParam("PLAIN");

        command.addParam(Base64.encodeBytes(s.getBytes("UTF-8")));

        return sendCommand(command);
    }

    /**
     * Gets capabilities information from the server.
     *
     * @return the server response
     * @throws Exception if an error occurs while communicating with the server
     */
    public Response getCapabilities()
        throws Exception {
        final Command command = new Command("CAPABILITY");
        return sendCommand(command);
    }

    /**
     * Returns all of the scripts from the server.
     *
     * @return a response containing server responses including a list of
     *         a space separated list of scripts (enclosed in quotes) and the
     *         name of an active script (enclosed in quotes)
     * @throws Exception if an error occurs while listing the scripts
     */
    public Response listScripts()
        throws Exception {
        final Command command = new Command("LISTSCRIPTS");
        return sendCommand(command);
    }

    /**
     * Terminates the session.
     *
     * @return the server response
     * @throws Exception if an error occurs while logging out
     */
    public Response logout()
        throws Exception {
        final Command command = new Command("LOGOUT");
        final Response response = sendCommand(command);
        socket.close();
        connected = false;
        return response;
    }

    /**
     * Instructs the server to check whether a given script can be stored on
     * the server. If the script can be stored, an <b>OK</b> response should
     * be returned. If the script can <b>NOT</b> be stored (e.g. the account
     * is over quota, etc.), a <b>NO</b> response should be returned.
     *
     * @param scriptName the name of the script to check.
     * @param size the size the script will take up on the server (an
     *             <tt>Integer</tt> or <tt>Long</tt> value).
     * @return the servers response to the <b>HAVESPACE</b> command
     * @throws IllegalArgumentException if size is not an <tt>Integer</tt> or
     *                                  <tt>Long</tt>
     * @throws Exception if an error occurs checking for space
     */
    private final Response havespace(final String scriptName,
                                     final Number size)
        throws Exception {
        if (!(size instanceof Integer) && !(size instanceof Long)) {
            throw new IllegalArgumentException(
                "size must be an Integer or Long.");
        }

        final Command command = new Command("HAVESPACE");
        command.addParam(scriptName);
        command.addParam(size);
        return sendCommand(command);
    }


    /**
     * Adds a script to the server.
     *
     * @param scriptName the script name
     * @param script the script contents
     * @return the server response
     * @throws Exception if an error occurs while adding the script
     */
    public Response putScript(final String scriptName, final String script)
        throws Exception {
        final Command command = new Command("PUTSCRIPT");
        command.addParam(scriptName);
        command.addParam(script.replaceAll("\"","\\\""));
        return sendCommand(command);
    }

    /**
     * Gets a named script from the server.
     *
     * @param scriptName the name of the script (may not be <tt>null</tt>)
     * @throws Exception if an error occurs retrieving the script
     */
    public Response getScript(final String scriptName)
        throws Exception {
        final Command command = new Command("GETSCRIPT");
        command.addParam(scriptName);
        return sendCommand(command);
    }

    /**
     * Sets a named script as the <i>active</i> script.
     *
     * @param scriptName the name of the script to activate
     * @return the server response
     * @throws Exception if an error occurs activating the script
     */
    public Response setActive(final String scriptName)
        throws Exception {
        final Command command = new Command("SETACTIVE");
        command.addParam(scriptName!=null ? scriptName : "");
        return sendCommand(command);
    }

    /**
     * Deletes a named script from the server.
     *
     * @param scriptName the name of the script to delete
     * @return the server response
     * @throws Exception if an error occurs deleting the script
     */
    public Response deleteScript(final String scriptName)
        throws Exception {
        final Command command = new Command("DELETESCRIPT");
        command.addParam(scriptName);
        return sendCommand(command);
    }

    /* ======================================================================
     *                    private instance initialization methods.
     * ======================================================================
     */
    private final void init() {
        this.connected = false;
        this.mechanism = null;
    }

    /* ======================================================================
     *                  p u b l i c   c o n s t r u c t o r s
     * ======================================================================
     */

    public Session(final InetSocketAddress socketAddress) {
        init();
        this.socketAddress = socketAddress;
    }

    public Session(final InetSocketAddress socketAddress,
                   final PlainSaslMechanism mechanism) {
        init();
        this.socketAddress = socketAddress;
        this.mechanism = mechanism;
    }

}
