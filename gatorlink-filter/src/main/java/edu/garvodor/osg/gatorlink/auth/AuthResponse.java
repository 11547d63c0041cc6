package edu.garvodor.osg.gatorlink.auth;

/**
 * The authentication server's one line answer. <tt>TESTING</tt> is a
 * TestingResponse, <tt>SESSION &lt;username&gt;</tt> a SessionResponse, and
 * any other line (such as <tt>INVALID</tt>) a plain AuthResponse.
 */
public class AuthResponse
{
	/** the answer line, without its line ending */
	private final String line;

	protected AuthResponse(String line)
	{
		this.line = line;
	}

	/** @return the response that the given answer line stands for */
	static AuthResponse parse(String line)
	{
		// The line is never null here, because ask checks for that before calling parse.
		if ("TESTING".equals(line))
		{
			return new TestingResponse(line);
		}
		if (line.startsWith("SESSION "))
		{
			// The prefix is eight characters, "SESSION" and a space. "SESSION alice" yields
			// "alice", and "SESSION " yields an empty name.
			return new SessionResponse(line, line.substring(8));
		}
		return new AuthResponse(line);
	}

	public String toString()
	{
		return this.line;
	}

}// AuthResponse
