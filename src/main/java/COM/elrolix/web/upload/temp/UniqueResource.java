package COM.elrolix.web.upload.temp;

import java.io.File;

/**
 * A file held in temporary storage, known by its namespace, name and unique id.
 */
public class UniqueResource
{
	private final String namespace_;
	private final String name_;
	private final long id_;
	private final File file_;

	UniqueResource(String namespace, String name, long id, File file)
	{
		namespace_ = namespace;
		name_ = name;
		id_ = id;
		file_ = file;
	}

	/** The reference by which the resource is found again: see {@link TemporaryStorageManager}. */
	public String getURI()
	{
		return TemporaryStorageManager.kScheme + namespace_ + '/' + name_ + ';' + id_;
	}

	public String getName()
	{
		return name_;
	}

	public long getId()
	{
		return id_;
	}

	/** The size of the stored file in bytes. */
	public long getSize()
	{
		return file_.length();
	}

	public File getFile()
	{
		return file_;
	}
}
