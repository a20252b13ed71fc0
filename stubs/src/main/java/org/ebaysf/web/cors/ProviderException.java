// Small replacement for a class of org.ebaysf.web.cors that no package registry serves
// (only CORSFilter is served, in cors-filter); written from the web UI's callers.
package org.ebaysf.web.cors;

/** A CORS configuration provider could not be created. */
public class ProviderException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ProviderException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
