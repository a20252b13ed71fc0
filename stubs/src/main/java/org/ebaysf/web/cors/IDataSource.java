// Small replacement for a class of org.ebaysf.web.cors that no package registry serves
// (only CORSFilter is served, in cors-filter); written from the web UI's callers.
package org.ebaysf.web.cors;

/** Lends sources of CORS configuration; each acquired source is retired after use. */
public interface IDataSource<T>
{
	T acquire() throws DataSourceException;

	void retire(T source) throws DataSourceException;
}
