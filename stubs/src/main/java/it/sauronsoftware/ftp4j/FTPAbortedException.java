// Small replacement for the ftp4j library, which no package registry serves; written from its
// callers in the FTP plug-ins. It hands on to Apache commons-net for the FTP work.
package it.sauronsoftware.ftp4j;

/** A transfer was aborted before it ended. */
public class FTPAbortedException extends Exception
{
	public FTPAbortedException()
	{
		super("Transfer aborted");
	}
}
