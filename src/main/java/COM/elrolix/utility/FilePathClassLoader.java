package COM.elrolix.utility;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Finds resources, such as resource bundle files, in a folder of the file system. It has no
 * parent loader, so the folder's files are used even where the class path holds a file of the
 * same name, and it loads no classes.
 */
public class FilePathClassLoader extends ClassLoader {

	private final File folder_;

	public FilePathClassLoader(String folderPath) {
		super(null);
		folder_ = new File(folderPath);
	}

	@Override
	protected URL findResource(String name) {
		File file = new File(folder_, name);
		try {
			return file.isFile() ? file.toURI().toURL() : null;
		} catch (MalformedURLException e) {
			return null;
		}
	}
}
