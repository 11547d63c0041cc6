/*
 * Runs AuthCache against a loopback AuthPeer and uses the request lines the peer records to check
 * two things: how each request form is sent, and which queries are answered from memory. JUnit
 * builds a new instance for each test method, so each test gets a fresh peer and cache, and the
 * peer is closed after the test.
 */
package edu.garvodor.osg.gatorlink.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class AuthCacheTest
{
	private final AuthPeer peer;

	private final AuthCache cache;

	public AuthCacheTest() throws Exception
	{
		// Any line starting with "SESSION a:b" is accepted, so both the one-argument and the
		// two-argument request with that cookie get a SessionResponse; every other cookie gets
		// INVALID.
		peer = new AuthPeer(line -> line.equals("TESTING") ? "TESTING"
				: line.startsWith("SESSION a:b") ? "SESSION alice" : "INVALID");
		cache = new AuthCache(new AuthConnectionFactory(
				InetAddress.getLoopbackAddress(), peer.port()));
	}

	@After
	public void close() throws Exception
	{
		peer.close();
	}

	@Test
	public void sendsEachRequestFormAndParsesEachAnswer() throws Exception
	{
		assertTrue(cache.query(AuthRequest.TESTING) instanceof TestingResponse);
		AuthResponse session = cache.query(new AuthRequest("a:b"));
		assertEquals("alice", ((SessionResponse) session).getUsername());
		AuthResponse invalid = cache.query(new AuthRequest("c:d", "10.0.0.5"));
		assertFalse(invalid instanceof SessionResponse);
		assertFalse(invalid instanceof TestingResponse);
		assertEquals("INVALID", invalid.toString());

		assertEquals(Arrays.asList("TESTING", "SESSION a:b",
				"SESSION c:d 10.0.0.5"), peer.requests);
	}

	@Test
	public void keepsOnlySessionsUntilCleared() throws Exception
	{
		// Each of the three requests is made twice, so only a kept answer saves a trip to the
		// peer.
		for (int i = 0; i < 2; i++)
		{
			cache.query(AuthRequest.TESTING);
			cache.query(new AuthRequest("a:b", "10.0.0.5"));
			cache.query(new AuthRequest("x:y"));
		}
		cache.clearCache();
		cache.query(new AuthRequest("a:b", "10.0.0.5"));

		// The second TESTING and the second rejected x:y reach the peer again, but the accepted
		// a:b request does not until clearCache runs, after which it is asked anew.
		assertEquals(Arrays.asList("TESTING", "SESSION a:b 10.0.0.5",
				"SESSION x:y", "TESTING", "SESSION x:y",
				"SESSION a:b 10.0.0.5"), peer.requests);
	}

}// AuthCacheTest
