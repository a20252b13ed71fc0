// Small replacement for the ftp4j library, which no package registry serves; written from its
// callers in the FTP plug-ins. It hands on to Apache commons-net for the FTP work.
package it.sauronsoftware.ftp4j;

/** A negative reply from the FTP server; getCode() gives the reply code (for example 550). */
public class FTPException extends Exception
{
	private final int code_;

	public FTPException(int code, String message)
	{
		super(message);
		code_ = code;
	}

	public int getCode()
	{
		return code_;
	}
}
