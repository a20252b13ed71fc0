/*
 * Keeps one temporary file store per HTTP session as a session attribute named after this class,
 * creates it on first use and deletes its files when the container unbinds it.
 */
package COM.elrolix.web.upload.temp;

import java.io.IOException;
import java.io.UncheckedIOException;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * The temporary store of one HTTP session; its files are removed when the session ends.
 */
public class HttpSessionTempStore extends TemporaryStorageManager implements HttpSessionBindingListener
{
	private HttpSessionTempStore() throws IOException
	{
		super();
	}

	public static HttpSessionTempStore acquireInstance(HttpSession session)
	{
		// The class-wide lock stops two concurrent requests from each creating a store, with one
		// replacing the other's.
		synchronized (HttpSessionTempStore.class) {
			HttpSessionTempStore store = (HttpSessionTempStore) session.getAttribute(HttpSessionTempStore.class.getName());
			if (store == null) {
				try {
					store = new HttpSessionTempStore();
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
				session.setAttribute(HttpSessionTempStore.class.getName(), store);
			}
			return store;
		}
	}

	@Override
	public void valueBound(HttpSessionBindingEvent event)
	{
	}

	@Override
	public void valueUnbound(HttpSessionBindingEvent event)
	{
		// This also runs when the attribute is removed or replaced, not only when the session
		// ends.
		disposeAll();
	}
}
