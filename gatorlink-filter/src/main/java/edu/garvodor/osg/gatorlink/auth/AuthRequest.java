package edu.garvodor.osg.gatorlink.auth;

/**
 * A query to the authentication server: one line, <tt>TESTING</tt>,
 * <tt>SESSION &lt;idState&gt;</tt> or
 * <tt>SESSION &lt;idState&gt; &lt;remoteAddr&gt;</tt>.
 */
public class AuthRequest
{
	/** asks the server to answer TESTING */
	public static final AuthRequest TESTING = new AuthRequest();

	/** the request line, without its line ending */
	private final String line;

	private AuthRequest()
	{
		this.line = "TESTING";
	}

	public AuthRequest(String idState)
	{
		this.line = "SESSION " + idState;
	}

	public AuthRequest(String idState, String remoteAddr)
	{
		// With an address the line differs from the cookie-only form, so AuthCache keeps the two
		// apart.
		this.line = "SESSION " + idState + ' ' + remoteAddr;
	}

	/**
	 * Equality and hash go by the request line alone, so two requests built from the same values
	 * are one key in AuthCache.
	 */
	public boolean equals(Object obj)
	{
		return obj instanceof AuthRequest
				&& this.line.equals(((AuthRequest) obj).line);
	}

	public int hashCode()
	{
		return this.line.hashCode();
	}

	/** @return the request line, without its line ending */
	public String toString()
	{
		return this.line;
	}

}// AuthRequest
