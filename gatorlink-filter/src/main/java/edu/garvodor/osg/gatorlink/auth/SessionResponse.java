package edu.garvodor.osg.gatorlink.auth;

/**
 * The server's answer to a SESSION request whose cookie it accepts.
 */
public class SessionResponse extends AuthResponse
{
	/** the authenticated user's id */
	private final String username;

	/**
	 * Package-private, so only code in this package builds one, with the name cut from the line.
	 */
	SessionResponse(String line, String username)
	{
		super(line);
		this.username = username;
	}

	public String getUsername()
	{
		return this.username;
	}

}// SessionResponse
