package edu.garvodor.osg.gatorlink.auth;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Queries the authentication server and keeps each SessionResponse for a
 * while, so that a repeated request is answered from memory. Nothing else is
 * kept: TESTING and rejected cookies always go to the server. Safe for use by
 * many threads at once.
 */
public class AuthCache
{
	/** how long a SessionResponse is kept, in milliseconds: five minutes */
	private static final long SESSION_LIFETIME = 5 * 60 * 1000L;

	/** opens the connection for each query */
	private final AuthConnectionFactory connectionFactory;

	/** the kept session responses, by the request they answer */
	private final Map<AuthRequest, Kept> sessions = new ConcurrentHashMap<AuthRequest, Kept>();

	/**
	 * The factory is used for every query, including the TESTING check at init.
	 */
	public AuthCache(AuthConnectionFactory connectionFactory)
	{
		this.connectionFactory = connectionFactory;
	}

	/**
	 * @return the server's response to the request, or a kept one
	 * @throws IOException
	 *             if the server cannot be asked or does not answer
	 */
	public AuthResponse query(AuthRequest request) throws IOException
	{
		long now = System.currentTimeMillis();
		Kept kept = this.sessions.get(request);
		// An entry counts only while its time is strictly after now. One whose time equals now is
		// asked for again.
		if (kept != null && kept.until > now)
		{
			return kept.response;
		}

		// Two threads that miss at once both ask the server, and the later put replaces the
		// earlier entry.
		AuthResponse response = ask(request);
		if (response instanceof SessionResponse)
		{
			// Expired entries are dropped only here, when a new session is about to be kept, so
			// old requests do not pile up in the map.
			this.sessions.values().removeIf(k -> k.until <= now);
			this.sessions.put(request, new Kept((SessionResponse) response,
					now + SESSION_LIFETIME));
		}
		return response;
	}

	/** sends the request over a new connection and reads the answer line */
	private AuthResponse ask(AuthRequest request) throws IOException
	{
		// The socket is closed when the try ends, also on an exception, so each query uses exactly
		// one connection.
		try (Socket socket = this.connectionFactory.openConnection())
		{
			OutputStream out = socket.getOutputStream();
			out.write((request + "\r\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
			String line = new BufferedReader(new InputStreamReader(
					socket.getInputStream(), StandardCharsets.UTF_8))
					.readLine();
			// readLine gives null when the server closes without sending a line.
			if (line == null)
			{
				throw new EOFException("No answer to: " + request);
			}
			return AuthResponse.parse(line);
		}
	}

	/** drops every kept response */
	public void clearCache()
	{
		this.sessions.clear();
	}

	/** a session response and the time until which it is kept */
	private static final class Kept
	{
		final SessionResponse response;

		final long until;

		Kept(SessionResponse response, long until)
		{
			this.response = response;
			this.until = until;
		}
	}

}// AuthCache
