// Small replacement for the ftp4j library, which no package registry serves; written from its
// callers in the FTP plug-ins. It hands on to Apache commons-net for the FTP work.
package it.sauronsoftware.ftp4j;

/** The data connection of a transfer failed. */
public class FTPDataTransferException extends Exception
{
	public FTPDataTransferException(Throwable cause)
	{
		super(cause.getMessage(), cause);
	}
}
