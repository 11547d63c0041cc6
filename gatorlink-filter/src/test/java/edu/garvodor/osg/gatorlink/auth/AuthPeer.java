/*
 * Listens on a loopback port and serves each connection in turn on its own thread: it reads one
 * request line, records it in requests, writes the rule's answer with CRLF, and closes the
 * connection. Closing the server socket makes accept throw, which ends the loop quietly.
 */
package edu.garvodor.osg.gatorlink.auth;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.UnaryOperator;

/**
 * A loopback authentication server for the tests: answers the request line of
 * each connection by the given rule and records the request lines.
 */
public class AuthPeer extends Thread
{
	/**
	 * The peer thread adds to this list while the test thread reads it, so it needs a list that is
	 * safe for concurrent use.
	 */
	public final List<String> requests = new CopyOnWriteArrayList<String>();

	private final ServerSocket server;

	private final UnaryOperator<String> rule;

	public AuthPeer(UnaryOperator<String> rule) throws IOException
	{
		// Port 0 lets the system pick a free port, which port() reads back for the client's
		// connection factory.
		this.server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		this.rule = rule;
		// As a daemon thread, a peer left open does not keep the JVM running after the tests.
		setDaemon(true);
		start();
	}

	public int port()
	{
		return server.getLocalPort();
	}

	public void run()
	{
		try
		{
			for (;;)
			{
				try (Socket s = server.accept())
				{
					String line = new BufferedReader(new InputStreamReader(
							s.getInputStream(), StandardCharsets.UTF_8))
							.readLine();
					requests.add(line);
					s.getOutputStream().write((rule.apply(line) + "\r\n")
							.getBytes(StandardCharsets.UTF_8));
				}
			}
		}
		catch (IOException closed)
		{
		}
	}

	public void close() throws IOException
	{
		server.close();
	}

}// AuthPeer
