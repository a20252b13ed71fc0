// Small replacement for a class of org.ebaysf.web.cors that no package registry serves
// (only CORSFilter is served, in cors-filter); written from the web UI's callers.
package org.ebaysf.web.cors;

import java.util.ArrayList;
import java.util.Collection;

/** A CORS configuration: allowed origins, methods and headers, exposed headers and so on. */
public class CORSConfig
{
	private Collection<String> allowedOrigins = new ArrayList<String>();
	private Collection<String> allowedHttpMethods = new ArrayList<String>();
	private Collection<String> allowedHttpHeaders = new ArrayList<String>();
	private Collection<String> exposedHeaders = new ArrayList<String>();
	private long preflightMaxAge;
	private boolean supportsCredentials;

	/** Whether the origin "*" is allowed, which stands for any origin. */
	public boolean isAnyOriginAllowed()
	{
		return allowedOrigins.contains("*");
	}

	public Collection<String> getAllowedOrigins()
	{
		return allowedOrigins;
	}

	public void setAllowedOrigins(Collection<String> origins)
	{
		allowedOrigins = new ArrayList<String>(origins);
	}

	public Collection<String> getAllowedHttpMethods()
	{
		return allowedHttpMethods;
	}

	public void setAllowedHttpMethods(Collection<String> methods)
	{
		allowedHttpMethods = new ArrayList<String>(methods);
	}

	public Collection<String> getAllowedHttpHeaders()
	{
		return allowedHttpHeaders;
	}

	public void setAllowedHttpHeaders(Collection<String> headers)
	{
		allowedHttpHeaders = new ArrayList<String>(headers);
	}

	public Collection<String> getExposedHeaders()
	{
		return exposedHeaders;
	}

	public void setExposedHeaders(Collection<String> headers)
	{
		exposedHeaders = new ArrayList<String>(headers);
	}

	public long getPreflightMaxAge()
	{
		return preflightMaxAge;
	}

	public void setPreflightMaxAge(long seconds)
	{
		preflightMaxAge = seconds;
	}

	public boolean isSupportsCredentials()
	{
		return supportsCredentials;
	}

	public void setSupportsCredentials(boolean supports)
	{
		supportsCredentials = supports;
	}
}
