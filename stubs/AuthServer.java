// Test stand-in, not part of the product: a plain replacement for the sign-in
// server that gatorlink-filter's filter asks (a sign-in service is not rebuilt).
// Run: java stubs/AuthServer.java <port> <sessions file>
// It listens on 127.0.0.1 and answers one request line a connection: TESTING
// with TESTING; "SESSION <idState> [<addr>]" with "SESSION <username>" when a
// line "<cookie value> <username> [<client address>]" of the sessions file
// (read anew for each query) has that cookie value and, where both give an
// address, the same address; anything else with INVALID.
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class AuthServer {

    public static void main(String[] args) throws IOException {
        Path sessions = Paths.get(args[1]);
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]),
                50, InetAddress.getLoopbackAddress())) {
            System.out.println("AuthServer listening on "
                    + server.getLocalSocketAddress());
            for (;;) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket, sessions)).start();
            }
        }
    }

    private static void serve(Socket socket, Path sessions) {
        try (socket) {
            String line = new BufferedReader(new InputStreamReader(
                    socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
            String answer = line == null ? "INVALID" : answer(line, sessions);
            System.out.println(line + " -> " + answer);
            socket.getOutputStream().write(
                    (answer + "\r\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            System.err.println(e);
        }
    }

    private static String answer(String line, Path sessions)
            throws IOException {
        String[] request = line.split(" ");
        if (line.equals("TESTING")) {
            return "TESTING";
        }
        if (request[0].equals("SESSION")
                && (request.length == 2 || request.length == 3)) {
            for (String entry : Files.readAllLines(sessions)) {
                String[] session = entry.trim().split("\\s+");
                if (session.length >= 2 && session[0].equals(request[1])
                        && (request.length == 2 || session.length == 2
                            || session[2].equals(request[2]))) {
                    return "SESSION " + session[1];
                }
            }
        }
        return "INVALID";
    }

}
