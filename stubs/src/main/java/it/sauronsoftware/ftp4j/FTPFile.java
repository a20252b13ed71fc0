// Small replacement for the ftp4j library, which no package registry serves; written from its
// callers in the FTP plug-ins. It hands on to Apache commons-net for the FTP work.
package it.sauronsoftware.ftp4j;

/** One entry of a directory listing. */
public class FTPFile
{
	public static final int TYPE_FILE = org.apache.commons.net.ftp.FTPFile.FILE_TYPE;
	public static final int TYPE_DIRECTORY = org.apache.commons.net.ftp.FTPFile.DIRECTORY_TYPE;

	private final org.apache.commons.net.ftp.FTPFile file_;

	FTPFile(org.apache.commons.net.ftp.FTPFile file)
	{
		file_ = file;
	}

	public String getName()
	{
		return file_.getName();
	}

	public long getSize()
	{
		return file_.getSize();
	}

	/** TYPE_FILE, TYPE_DIRECTORY, or another value for links and entries of unknown type. */
	public int getType()
	{
		return file_.getType();
	}
}
