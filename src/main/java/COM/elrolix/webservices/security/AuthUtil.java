package COM.elrolix.webservices.security;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.management.security.IFMESecurityManager;

/**
 * Cookies and token checks of the web UI's sign-in.
 */
public final class AuthUtil
{
	/** Length of a session token: 40 hex digits. */
	public static final int kTokenLength = 40;

	/** Cookies holding the token and the user name of a single sign-on. */
	public static final String kCookieAuth = "auth";
	public static final String kCookieAuthName = "authName";

	private AuthUtil()
	{
	}

	private static String cookiePath(HttpServletRequest request)
	{
		return request.getContextPath().isEmpty() ? "/" : request.getContextPath();
	}

	public static void setCookie(String name, String value, HttpServletRequest request, HttpServletResponse response)
	{
		final Cookie cookie = new Cookie(name, value);
		cookie.setPath(cookiePath(request));
		cookie.setHttpOnly(true);
		cookie.setSecure(request.isSecure());
		response.addCookie(cookie);
	}

	/** @return the value of the request's cookie, or null when it has none of that name. */
	public static String getCookie(String name, HttpServletRequest request)
	{
		final Cookie[] cookies = request.getCookies();
		if (cookies != null)
			for (Cookie cookie : cookies)
				if (name.equals(cookie.getName()))
					return cookie.getValue();
		return null;
	}

	/** Tells the browser to drop the token cookies. */
	public static void removeAuthCookie(HttpServletRequest request, HttpServletResponse response)
	{
		for (String name : new String[] { kCookieAuth, kCookieAuthName }) {
			final Cookie cookie = new Cookie(name, "");
			cookie.setPath(cookiePath(request));
			cookie.setMaxAge(0);
			response.addCookie(cookie);
		}
	}

	/**
	 * Fails when the server reports that the token of the session's user, used from the request's
	 * client address, has expired.
	 */
	public static void checkToken(FMEServerUser user, IFMESecurityManager secman, HttpServletRequest request)
		throws FMEServerException
	{
		if (user != null && secman.hasUserTokenExpired(request.getRemoteAddr()))
			throw new FMEServerException(FMEServerException.FMEServerExceptionType.AUTHENTICATION,
				"The token of user " + user.getUsername() + " has expired");
	}
}
