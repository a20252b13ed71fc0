// Small replacement for the ftp4j library, which no package registry serves; written from its
// callers in the FTP plug-ins. It hands on to Apache commons-net for the FTP work.
package it.sauronsoftware.ftp4j;

/** The server sent a reply that is not a valid FTP reply (for example, it is no FTP server). */
public class FTPIllegalReplyException extends Exception
{
	public FTPIllegalReplyException(Throwable cause)
	{
		super(cause.getMessage(), cause);
	}
}
