// Small replacement for the ftp4j library, which no package registry serves; written from its
// callers in the FTP plug-ins. It hands on to Apache commons-net for the FTP work.
package it.sauronsoftware.ftp4j;

import java.net.SocketException;

/** How a client connects to the server, with its timeouts in seconds. */
public abstract class FTPConnector
{
	private int connectionTimeout_ = 60;
	private int readTimeout_ = 60;
	private int closeTimeout_ = 10;

	public void setConnectionTimeout(int seconds)
	{
		connectionTimeout_ = seconds;
	}

	public void setReadTimeout(int seconds)
	{
		readTimeout_ = seconds;
	}

	public void setCloseTimeout(int seconds)
	{
		closeTimeout_ = seconds;
	}

	/** Sets the connection and read timeouts on a client before it connects. */
	void applyTimeouts(org.apache.commons.net.ftp.FTPClient ftp)
	{
		ftp.setConnectTimeout(connectionTimeout_ * 1000);
		ftp.setDefaultTimeout(readTimeout_ * 1000);
		ftp.setDataTimeout(java.time.Duration.ofSeconds(readTimeout_));
	}

	/** Bounds the wait for the server's answer while closing. */
	void applyCloseTimeout(org.apache.commons.net.ftp.FTPClient ftp) throws SocketException
	{
		ftp.setSoTimeout(closeTimeout_ * 1000);
	}
}
