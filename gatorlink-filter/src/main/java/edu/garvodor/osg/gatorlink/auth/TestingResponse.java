package edu.garvodor.osg.gatorlink.auth;

/**
 * The server's answer to a TESTING request.
 */
public class TestingResponse extends AuthResponse
{
	/**
	 * Built by parse only when the line is exactly TESTING.
	 */
	TestingResponse(String line)
	{
		super(line);
	}

}// TestingResponse
