package edu.garvodor.osg.gatorlink.auth.filter;

import edu.garvodor.osg.gatorlink.auth.AuthCache;
import edu.garvodor.osg.gatorlink.auth.AuthConnectionFactory;
import edu.garvodor.osg.gatorlink.auth.AuthRequest;
import edu.garvodor.osg.gatorlink.auth.AuthResponse;
import edu.garvodor.osg.gatorlink.auth.SessionResponse;
import edu.garvodor.osg.gatorlink.auth.TestingResponse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.UnavailableException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GatorLinkAuthentication implements Filter
{
	/** caches authentication results */
	private AuthCache authCache;

	/** filter configuration */
	private FilterConfig config = null;

	/** name of the gatorlink state cookie */
	private String authCookieName = "UF_GatorLinkState";

	/**
	 * UF_GatorLinkID key set as a ServletRequest attribute that is used to
	 * store the authenticated user's id.
	 */
	private String authUserKey = "UF_GatorLinkID";

	/** authentication post URL */
	private URL authURL = null;

	/** authentication server address */
	private InetAddress address = null;

	/** authentication server port */
	private int port = 4400;

	/**
	 * flag to indicate optional authentication - disables redirects to the
	 * login page
	 */
	private boolean optional = false;

	/**
	 * flag to indicate whether filter should get the user's session
	 */
	private boolean establishSession = false;

	public void init(FilterConfig filterConfig)
			throws ServletException, UnavailableException
	{
		this.config = filterConfig;

		String authCookieName = this.config
				.getInitParameter("gatorlink.auth.cookie.name");
		// A missing parameter falls back to the default name. An empty one is rejected, because it
		// would never match a cookie name.
		if (authCookieName != null)
		{
			if (authCookieName.length() == 0)
			{
				throw new ServletException(
						"gatorlink.auth.cookie.name must not be zero in length.");
			}
			else
			{
				this.authCookieName = authCookieName;
			}
		}
		else
		{
			this.authCookieName = "UF_GatorLinkState";
		}

		String authUserKey = this.config
				.getInitParameter("gatorlink.auth.user.key");
		// An empty key is rejected. A missing one falls back to the default key.
		if (authUserKey != null)
		{
			if (authUserKey.length() == 0)
			{
				throw new ServletException(
						"gatorlink.auth.user.key must not be zero in length.");
			}
			else
			{
				this.authUserKey = authUserKey;
			}
		}
		else
		{
			this.authUserKey = "UF_GatorLinkID";
		}

		String address = this.config.getInitParameter("gatorlink.auth.address");
		if (address != null)
		{
			try
			{
				// The host is resolved once, at init. Later DNS changes are not seen until the
				// filter is reinitialized.
				this.address = InetAddress.getByName(address);
			}
			catch (UnknownHostException uhe)
			{
				throw new ServletException(
						"Unable to lookup gatorlink.auth.address of: "
								+ address, uhe);
			}
		}
		else
		{
			try
			{
				this.address = InetAddress.getByName("login.sso.example");
			}
			catch (UnknownHostException uhe)
			{
				throw new ServletException(
						"Unable to lookup default host: login.sso.example",
						uhe);
			}
		}

		String port = this.config.getInitParameter("gatorlink.auth.port");
		if (port != null)
		{
			try
			{
				// Non-numeric values are rejected. A missing parameter falls back to 4400.
				this.port = Integer.parseInt(port);
			}
			catch (NumberFormatException nfe)
			{
				throw new ServletException(
						"gatorlink.auth.port must be parseable by Integer.parseInt(): "
								+ port, nfe);
			}
			if (0 > this.port || this.port > 0xFFFF)
			{
				throw new ServletException(
						"gatorlink.auth.port must be between 0 and 65535.");
			}
		}
		else
		{
			this.port = 4400;
		}

		String authURL = config.getInitParameter("gatorlink.auth.url");
		if (authURL != null)
		{
			try
			{
				this.authURL = new URL(authURL);
			}
			catch (MalformedURLException mue)
			{
				throw new ServletException(
						"gatorlink.auth.url must be a well formed URL: "
								+ authURL, mue);
			}
		}
		else
		{
			try
			{
				this.authURL = new URL("https://login.sso.example/");
			}
			catch (MalformedURLException mue)
			{
				throw new ServletException(
						"Default auth URL is somehow malformed!", mue);
			}
		}

		String optional = this.config.getInitParameter("gatorlink.auth.optional");
		if (optional != null)
		{
			// Any value other than a case-insensitive "true" parses as false.
			this.optional = Boolean.valueOf(optional).booleanValue();
		}
		else
		{
			this.optional = false;
		}

		// launch the connection factory and test it
		this.authCache = new AuthCache(new AuthConnectionFactory(this.address,
				this.port));
		try
		{
			// Startup fails unless the server answers the TESTING query with a TestingResponse, so
			// a wrong address or port is caught at deploy time rather than on the first request.
			AuthResponse response = this.authCache
					.query(AuthRequest.TESTING);

			if (!TestingResponse.class.isInstance(response))
			{
				throw new ServletException(
						"response to TESTING query wasn't expeced: "
								+ response);
			}
		}
		catch (IOException e)
		{
			this.config.getServletContext().log(
					"Problem testing connection to authentication server at: "
							+ this.address + " : " + this.port, e);
			// throw a servlet exception for this
			UnavailableException ue = new UnavailableException(
					"Unable to test connection to the authentication server.",
					60 /* 60 seconds */);
			ue.initCause(e);
			throw ue;
		}

		// This is read only after the connection test passes. If init throws earlier,
		// establishSession keeps its default of false.
		String establishSession = config
				.getInitParameter("gatorlink.session.establish");
		if (establishSession != null)
		{
			this.establishSession = Boolean.valueOf(establishSession)
					.booleanValue();
		}
		else
		{
			this.establishSession = false;
		}

	}// init( FilterConfig )

	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException,
			UnavailableException
	{
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;

		/*
		 * if configured to pick up sessions - pick up the session associated
		 * with this request
		 */
		if (this.establishSession)
		{
			// The session is created before the cookie check, so it exists even when the request
			// is then redirected to login.
			httpRequest.getSession(true);
		}

		Cookie stateCookie = findAuthCookie(httpRequest
				.getCookies());
		if (stateCookie == null)
		{
			// no gatorlink cookie
			needsGLAuthCookie(httpRequest, httpResponse, chain);

		}
		else
		{
			// we've got a gatorlink cookie to check out
			String idState = stateCookie.getValue();

			/*
			 * check if idState is null to handle cases where the
			 * authentication cookie exists, but has no value
			 */
			if (idState == null || "none:none".equals(idState)
					|| idState.indexOf(':') == -1)
			{
				// no user id... but the cookie is there
				needsGLAuthCookie(httpRequest, httpResponse, chain);
			}
			else
			{
				AuthResponse authResponse;
				String remoteAddr = request.getRemoteAddr();
				try
				{

					// Loopback clients and any address containing ':' (an IPv6 form) are checked
					// by cookie value alone, without the client address.
					if ("127.0.0.1".equals(remoteAddr)
							|| remoteAddr.indexOf(':') != -1)
					{
						authResponse = this.authCache.query(new AuthRequest(
								idState));
					}
					else
					{
						// All other clients are checked against both the cookie value and the
						// address the request came from.
						authResponse = this.authCache.query(new AuthRequest(
								idState, remoteAddr));
					}
				}
				catch (Exception e)
				{
					this.config.getServletContext().log(
							"Exception verifying GatorLink Auth cookie", e);
					if (e instanceof IOException)
					{
						throw (IOException) e;
					}
					if (e instanceof ServletException)
					{
						throw (ServletException) e;
					}
					throw new ServletException(e);
				}

				// Only a SessionResponse lets the request through with a user id. Every other
				// response type is sent to login, or passed through unauthenticated when auth is
				// optional.
				if (authResponse instanceof SessionResponse)
				{
					// gatorlink ID valid... add the user as a request
					// attribute
					SessionResponse sessionResponse = (SessionResponse) authResponse;
					// Downstream code reads the user id under authUserKey, which can be changed by
					// init parameter.
					request.setAttribute(this.authUserKey,
							sessionResponse.getUsername());

					// invoke the next link in the chain
					chain.doFilter(request, response);
				}
				else
				{
					// catchall for error states...
					needsGLAuthCookie(httpRequest, httpResponse, chain);
				}

			}// else - (idState == null || "none:none".equals( idState ))

		}// else - (stateCookie != null)

	}// doFilter( HttpServletRequest, HttpServletResponse, FilterChain )

	/**
	 * When auth is optional, the chain continues with no user attribute set. Otherwise the client
	 * is redirected and the chain is not invoked.
	 */
	private void needsGLAuthCookie(HttpServletRequest request,
			HttpServletResponse response, FilterChain chain)
			throws IOException, ServletException
	{
		if (this.optional)
		{
			// don't redirect since auth is optional
			chain.doFilter(request, response);
		}
		else
		{
			redirectToLogin(request, response);
		}

	}// needsGLAuthCookie( HttpServletRequest, HttpServletResponse,
		// FilterChain )

	/**
	 * Redirect the given client request to the login page, and pass a return
	 * parameter informing the login server to return the user back to the
	 * given request on a successful authentication.
	 * 
	 * @param httpRequest
	 *            the client request to redirect to the login page.
	 * @param httpResponse
	 *            the Servlet response to use to redirect to the login page.
	 * @throws IOException
	 *             if unable to redirect to the login page.
	 */
	private void redirectToLogin(final HttpServletRequest httpRequest,
			final HttpServletResponse httpResponse) throws IOException
	{
		// we want to redirect to GatorLink and return back to this
		// site's desired page
		StringBuffer sb;
		sb = httpRequest.getRequestURL();
		String queryString = httpRequest.getQueryString();
		if (queryString != null)
		{
			sb.append('?').append(queryString);
		}
		// The return URL is encoded for the session first and escaped afterwards, so any session
		// id added by the container is escaped too.
		String returnURL = httpResponse.encodeRedirectURL(sb.toString());
		returnURL = escapeParameter(returnURL);
		// The same buffer is reused to build the login URL, which has the form
		// authURL?return=<escaped return URL>.
		sb.setLength(0);
		sb.append(authURL).append("?return=").append(returnURL);

		// redirect to the GatorLink authentication server
		httpResponse.sendRedirect(sb.toString());

	}// redirectToLogin( HttpServletRequest, HttpServletResponse )

	/**
	 * Escape the given parameter for use as the return parameter of the
	 * login URL.
	 * 
	 * @param parameter
	 *            the parameter to escape.
	 * @return the escaped parameter.
	 */
	private static String escapeParameter(final String parameter)
	{
		StringBuffer sb = new StringBuffer(parameter);
		// After a character is replaced, the loop moves past the replacing '%' and then over its
		// two hex digits, which are never special, so each original character is escaped exactly
		// once. For example, "a/b" becomes "a%2fb".
		for (int i = 0; i < sb.length(); i++)
		{
			switch (sb.charAt(i))
			{
				case '/':
				{
					sb.deleteCharAt(i);
					sb.insert(i, "%2f");
					break;
				}
				case '+':
				{
					sb.deleteCharAt(i);
					sb.insert(i, "%2b");
					break;
				}
				case '$':
				{
					sb.deleteCharAt(i);
					sb.insert(i, "%24");
					break;
				}
				case ',':
				{
					sb.deleteCharAt(i);
					sb.insert(i, "%2c");
					break;
				}
				case ';':
				{
					sb.deleteCharAt(i);
					sb.insert(i, "%3b");
					break;
				}
				case '=':
				{
					sb.deleteCharAt(i);
					sb.insert(i, "%3d");
					break;
				}
				case '%':
				{
					sb.deleteCharAt(i);
					sb.insert(i, "%25");
					break;
				}
				case '&':
				{
					sb.deleteCharAt(i);
					sb.insert(i, "%26");
					break;
				}
				case '@':
				{
					sb.deleteCharAt(i);
					sb.insert(i, "%40");
					break;
				}
				case '?':
				{
					sb.deleteCharAt(i);
					sb.insert(i, "%3f");
					break;
				}
				case ':':
				{
					sb.deleteCharAt(i);
					sb.insert(i, "%3a");
					break;
				}
			}// switch
		}// for loop
		return sb.toString();

	}// escapeParameter( String )

	/** finds the authentication cookie or null if it is not there */
	private Cookie findAuthCookie(Cookie[] cookies)
	{
		Cookie glStateCookie = null;

		if (cookies != null)
		{
			// The loop stops at the first cookie with a matching name, so later cookies with the
			// same name are ignored. A null cookie array yields null.
			for (int i = 0; glStateCookie == null && i < cookies.length; i++)
			{
				Cookie cookie = cookies[i];
				if (this.authCookieName.equals(cookie.getName()))
				{
					glStateCookie = cookie;
				}
			}
		}
		return glStateCookie;
	}

	/**
	 * The cache is cleared only if init got far enough to create it.
	 */
	public void destroy()
	{
		if (authCache != null)
		{
			authCache.clearCache();
		}
		config = null;
	}

	public String toString()
	{
		return new StringBuffer("GatorLinkAuthentication{").append(
				"authCache=").append(authCache).append(", config=").append(
				config).append(", authCookieName='").append(authCookieName)
				.append('\'').append(", authUserKey='").append(authUserKey)
				.append('\'').append(", authURL=").append(authURL).append(
						", address=").append(address).append(", port=").append(
						port).append(", optional=").append(optional).append(
						", establishSession=").append(establishSession).append(
						'}').toString();
	}

}// GatorLinkAuthentication
