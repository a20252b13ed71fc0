package COM.elrolix.web.upload.temp;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps uploaded files in a folder of its own until they are used. Each file is a resource of a
 * namespace with a unique id; its reference <code>tempstore:NAMESPACE/NAME;ID</code> finds it again.
 */
public class TemporaryStorageManager
{
	static final String kScheme = "tempstore:";

	private final File root_;
	private final AtomicLong nextId_ = new AtomicLong(1);
	private final Map<Long, UniqueResource> resources_ = new ConcurrentHashMap<Long, UniqueResource>();

	public TemporaryStorageManager() throws IOException
	{
		root_ = Files.createTempDirectory("tempstore").toFile();
	}

	/** Whether the value is a reference to a resource of a temporary store. */
	public static boolean canHandle(String sValue)
	{
		return sValue != null && sValue.startsWith(kScheme) && sValue.lastIndexOf(';') > 0;
	}

	/** A new resource for a file of the given name. */
	public UniqueResource acquireResource(String sNamespace, String sName) throws IOException
	{
		return store(sNamespace, sName, nextId_.getAndIncrement());
	}

	/** A resource in place of the one with the given id, whose file is removed. */
	public UniqueResource replaceResource(String sNamespace, String sName, long nId) throws IOException
	{
		final UniqueResource old = resources_.get(nId);
		if (old != null)
			disposeOf(old);
		return store(sNamespace, sName, nId);
	}

	private UniqueResource store(String sNamespace, String sName, long nId) throws IOException
	{
		final File dir = new File(root_, Long.toString(nId));
		Files.createDirectories(dir.toPath());
		final UniqueResource res = new UniqueResource(sNamespace, new File(sName).getName(), nId, new File(dir, new File(sName).getName()));
		resources_.put(nId, res);
		return res;
	}

	public void disposeOf(UniqueResource resource)
	{
		resources_.remove(resource.getId());
		resource.getFile().delete();
		resource.getFile().getParentFile().delete();
	}

	/**
	 * The file of a reference.
	 * @throws IllegalArgumentException if no resource of this store has the reference.
	 */
	public File findResourceFile(String sURI)
	{
		try {
			final UniqueResource res = resources_.get(Long.parseLong(sURI.substring(sURI.lastIndexOf(';') + 1)));
			if (res != null && res.getURI().equals(sURI))
				return res.getFile();
		} catch (NumberFormatException e) {
			// falls through
		}
		throw new IllegalArgumentException("No temporary resource " + sURI);
	}

	/** Removes every stored file. */
	public void disposeAll()
	{
		for (UniqueResource res : resources_.values())
			disposeOf(res);
		root_.delete();
	}
}
