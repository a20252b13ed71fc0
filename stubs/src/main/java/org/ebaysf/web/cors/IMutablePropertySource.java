// Small replacement for a class of org.ebaysf.web.cors that no package registry serves
// (only CORSFilter is served, in cors-filter); written from the web UI's callers.
package org.ebaysf.web.cors;

/** A CORS configuration that can be read and replaced. */
public interface IMutablePropertySource
{
	CORSConfig retrieveConfiguration() throws DataSourceException;

	void applyConfiguration(CORSConfig config) throws DataSourceException;
}
