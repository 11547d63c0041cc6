/*
 * Plays a ManageSieve server on loopback for the session tests. While answers remain, it accepts
 * connections one after another. For each it writes a fixed greeting, a SASL PLAIN capability line
 * and OK, and then for each command it records the command line, and any literal that line
 * announces, in written, and replies with the next answer. A connection ends after the client's
 * LOGOUT, after a BYE answer, or when the answers run out. The server socket is then closed, and
 * written() waits for the thread to end.
 */
package edu.garvodor.osg.managesieve;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A loopback ManageSieve server for the tests: greets each connection, answers
 * each command (with the literals it carries) by the next of the given
 * answers, closes the connection after LOGOUT or a BYE, and records what the
 * client wrote.
 */
class Peer extends Thread {

    /**
     * Matches a line ending in {n+}, which announces a non-synchronizing literal of n bytes sent
     * straight after the line.
     */
    private static final Pattern LITERAL = Pattern.compile("\\{(\\d+)\\+\\}$");

    private final ServerSocket server;

    private final LinkedList<String> answers;

    /**
     * The peer thread appends here and the test thread reads after join.
     */
    private final StringBuffer written = new StringBuffer();

    Peer(final String... answers) throws IOException {
        this.server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        this.answers = new LinkedList<String>(Arrays.asList(answers));
        setDaemon(true);
        start();
    }

    InetSocketAddress address() {
        return new InetSocketAddress(server.getInetAddress(),
                                     server.getLocalPort());
    }

    /** Waits until every answer is given, then returns what was written. */
    String written() throws Exception {
        // The wait is bounded: if answers are left unused, the thread may still be blocked, and
        // what has been written so far is returned after five seconds.
        join(5000);
        return written.toString();
    }

    public void run() {
        try {
            // Several sessions can share one peer, because the next connection is accepted as long
            // as answers remain.
            while (!answers.isEmpty()) {
                try (Socket s = server.accept()) {
                    final BufferedReader in = new BufferedReader(
                        new InputStreamReader(s.getInputStream(), "UTF-8"));
                    final Writer out
                        = new OutputStreamWriter(s.getOutputStream(), "UTF-8");
                    out.write("\"SASL\" \"PLAIN\"\r\nOK \"ready\"\r\n");
                    out.flush();
                    String line = "";
                    String answer = "";
                    while (!line.startsWith("LOGOUT")
                           && !answer.startsWith("BYE") && !answers.isEmpty()) {
                        line = in.readLine();
                        written.append(line).append("\r\n");
                        // The literal's length n counts UTF-8 bytes, so characters are read until
                        // their encoding reaches n. For example, {13+} before `# "ä"` CRLF `keep;`
                        // reads 12 characters, because ä takes two bytes. The rest of the line is
                        // then read and matched again, since it may announce another literal.
                        for (Matcher m; (m = LITERAL.matcher(line)).find();) {
                            final StringBuilder literal = new StringBuilder();
                            while (literal.toString().getBytes("UTF-8").length
                                   < Integer.parseInt(m.group(1))) {
                                literal.append((char)in.read());
                            }
                            line = in.readLine();
                            written.append(literal).append(line).append("\r\n");
                        }
                        // Each command, with all of its literals, takes exactly one answer; a
                        // multi-line answer is given as one string with CRLFs inside it.
                        answer = answers.removeFirst();
                        out.write(answer + "\r\n");
                        out.flush();
                    }
                }
            }
            server.close();
        } catch (IOException e) {
            // An I/O error ends up in written, so the test's comparison fails and shows it.
            written.append(e);
        }
    }

}
