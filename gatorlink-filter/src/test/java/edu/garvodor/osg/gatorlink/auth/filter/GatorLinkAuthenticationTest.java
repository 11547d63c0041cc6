/*
 * Drives the GatorLinkAuthentication filter through Mockito mocks of its config, requests,
 * response and chain, against a loopback AuthPeer that accepts cookie values starting with a:b.
 * init reads its settings from the params map, so each test changes params before calling init.
 * The tests cover rejection of bad settings at init, passing or redirecting requests by the
 * UF_GatorLinkState cookie, the optional and establish switches, and, through the peer's record,
 * which queries reach the server.
 */
package edu.garvodor.osg.gatorlink.auth.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import edu.garvodor.osg.gatorlink.auth.AuthPeer;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Test;

public class GatorLinkAuthenticationTest
{
	private static final String LOGIN = "https://login.test/"
			+ "?return=http%3a%2f%2fhost%2fapp%3fx%3d1%26y%3d2";

	private final AuthPeer peer;

	private final Map<String, String> params = new HashMap<String, String>();

	private final GatorLinkAuthentication filter = new GatorLinkAuthentication();

	private final FilterChain chain = mock(FilterChain.class);

	private final HttpServletResponse response = mock(HttpServletResponse.class);

	public GatorLinkAuthenticationTest() throws Exception
	{
		peer = new AuthPeer(line -> line.equals("TESTING") ? "TESTING"
				: line.startsWith("SESSION a:b") ? "SESSION alice" : "INVALID");
		params.put("gatorlink.auth.address", "127.0.0.1");
		params.put("gatorlink.auth.port", "" + peer.port());
		params.put("gatorlink.auth.url", "https://login.test/");
		// encodeRedirectURL hands back its argument unchanged, so the redirect target can be
		// compared directly with LOGIN.
		when(response.encodeRedirectURL(anyString())).thenAnswer(
				i -> i.getArgument(0));
	}

	@After
	public void close() throws Exception
	{
		peer.close();
	}

	private void init() throws ServletException
	{
		FilterConfig config = mock(FilterConfig.class);
		// Each parameter is looked up in params when init asks for it, so an absent key yields
		// null and any change made before init takes effect.
		when(config.getInitParameter(anyString())).thenAnswer(
				i -> params.get(i.getArgument(0)));
		when(config.getServletContext()).thenReturn(mock(ServletContext.class));
		filter.init(config);
	}

	/** @return the exception that init ends in */
	private ServletException initFails(String why)
	{
		try
		{
			init();
		}
		catch (ServletException e)
		{
			return e;
		}
		// Reached only when init returns normally; why names the case so the failure shows which
		// setting was let through.
		throw new AssertionError("init passed with " + why);
	}

	private HttpServletRequest request(String remoteAddr, Cookie... cookies)
	{
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getCookies()).thenReturn(cookies);
		when(request.getRemoteAddr()).thenReturn(remoteAddr);
		// A new StringBuffer is made for each call, so a caller that appends to the result cannot
		// change what later calls see.
		when(request.getRequestURL()).thenAnswer(
				i -> new StringBuffer("http://host/app"));
		when(request.getQueryString()).thenReturn("x=1&y=2");
		return request;
	}

	private static Cookie state(String value)
	{
		return new Cookie("UF_GatorLinkState", value);
	}

	@Test
	public void initRejectsBadParametersAndServers() throws Exception
	{
		// Each bad setting is laid over the good ones, and init must then fail with a plain
		// ServletException, not UnavailableException; params is then restored before the next
		// case.
		String[][] bad = { { "gatorlink.auth.cookie.name", "" },
				{ "gatorlink.auth.user.key", "" },
				{ "gatorlink.auth.port", "44x" },
				{ "gatorlink.auth.port", "70000" },
				{ "gatorlink.auth.url", "no url" } };
		Map<String, String> good = new HashMap<String, String>(params);
		for (String[] param : bad)
		{
			params.put(param[0], param[1]);
			assertFalse(initFails(param[0] + "=" + param[1])
					instanceof UnavailableException);
			params.clear();
			params.putAll(good);
		}

		// A server that answers INVALID even to TESTING must also fail init with a plain
		// ServletException.
		peer.close();
		AuthPeer wrong = new AuthPeer(line -> "INVALID");
		params.put("gatorlink.auth.port", "" + wrong.port());
		assertFalse(initFails("INVALID answer to TESTING")
				instanceof UnavailableException);
		wrong.close();

		// Binding and at once closing a ServerSocket gives a port that most likely has no
		// listener, and that case must give UnavailableException.
		try (ServerSocket closed = new ServerSocket(0))
		{
			params.put("gatorlink.auth.port", "" + closed.getLocalPort());
		}
		assertTrue(initFails("no server") instanceof UnavailableException);
	}

	@Test
	public void validCookiePassesTheUserIdDown() throws Exception
	{
		params.put("gatorlink.auth.user.key", "uid");
		init();
		HttpServletRequest remote = request("10.1.2.3", state("a:b"));
		filter.doFilter(remote, response, chain);
		HttpServletRequest local = request("127.0.0.1", state("a:bc"));
		filter.doFilter(local, response, chain);

		verify(remote).setAttribute("uid", "alice");
		verify(chain).doFilter(remote, response);
		verify(local).setAttribute("uid", "alice");
		verify(chain).doFilter(local, response);
		verify(response, never()).sendRedirect(anyString());
		// TESTING comes first because init sends it.
		assertEquals(Arrays.asList("TESTING", "SESSION a:b 10.1.2.3",
				"SESSION a:bc"), peer.requests);
	}

	@Test
	public void missingOrRejectedCookieRedirectsToLogin() throws Exception
	{
		init();
		// Five cases: no cookies at all, an empty value, none:none, a value with no colon, and a
		// value the server rejects. Only x:y appears in the peer's record, so the other four are
		// turned away without a query.
		for (Cookie[] cookies : new Cookie[][] { null, { state("") },
				{ state("none:none") }, { state("ab") }, { state("x:y") } })
		{
			filter.doFilter(request("10.1.2.3", cookies), response, chain);
		}

		verify(response, times(5)).sendRedirect(LOGIN);
		verify(chain, never()).doFilter(any(), any());
		assertEquals(Arrays.asList("TESTING", "SESSION x:y 10.1.2.3"),
				peer.requests);
	}

	@Test
	public void optionalPassesOnWithoutTheUserId() throws Exception
	{
		// With optional set, a rejected cookie still goes down the chain, only without a user
		// attribute.
		params.put("gatorlink.auth.optional", "true");
		init();
		HttpServletRequest request = request("10.1.2.3", state("x:y"));
		filter.doFilter(request, response, chain);

		verify(chain).doFilter(request, response);
		verify(request, never()).setAttribute(anyString(), any());
		verify(response, never()).sendRedirect(anyString());
	}

	@Test
	public void establishGetsASession() throws Exception
	{
		// With establish set, an accepted cookie is expected to open an HTTP session with
		// getSession(true).
		params.put("gatorlink.session.establish", "true");
		init();
		HttpServletRequest request = request("10.1.2.3", state("a:b"));
		filter.doFilter(request, response, chain);

		verify(request).getSession(true);
	}

	@Test
	public void destroyClearsTheCache() throws Exception
	{
		init();
		filter.doFilter(request("10.1.2.3", state("a:b")), response, chain);
		// This identical second request is answered from the cache, so the peer records only one
		// query for it.
		filter.doFilter(request("10.1.2.3", state("a:b")), response, chain);
		filter.destroy();
		// destroy empties the cache, so this third request reaches the server again.
		filter.doFilter(request("10.1.2.3", state("a:b")), response, chain);

		assertEquals(Arrays.asList("TESTING", "SESSION a:b 10.1.2.3",
				"SESSION a:b 10.1.2.3"), peer.requests);
	}

}// GatorLinkAuthenticationTest
