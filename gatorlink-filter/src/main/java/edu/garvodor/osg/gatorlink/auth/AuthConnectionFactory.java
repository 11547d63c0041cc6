package edu.garvodor.osg.gatorlink.auth;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Opens connections to the authentication server, a new one for each query.
 */
public class AuthConnectionFactory
{
	/** authentication server address */
	private final InetAddress address;

	/** authentication server port */
	private final int port;

	public AuthConnectionFactory(InetAddress address, int port)
	{
		this.address = address;
		this.port = port;
	}

	/**
	 * @return a new connection to the authentication server
	 * @throws IOException
	 *             if the server cannot be reached
	 */
	public Socket openConnection() throws IOException
	{
		// Each call connects afresh. The caller owns the socket and must close it, as AuthCache
		// does with try-with-resources.
		return new Socket(this.address, this.port);
	}

}// AuthConnectionFactory
