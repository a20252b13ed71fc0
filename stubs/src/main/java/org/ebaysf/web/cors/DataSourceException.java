// Small replacement for a class of org.ebaysf.web.cors that no package registry serves
// (only CORSFilter is served, in cors-filter); written from the web UI's callers.
package org.ebaysf.web.cors;

/** A CORS configuration source could not be read or written. */
public class DataSourceException extends Exception
{
	private static final long serialVersionUID = 1L;

	public DataSourceException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
