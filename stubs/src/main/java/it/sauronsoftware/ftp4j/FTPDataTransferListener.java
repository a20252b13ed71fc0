// Small replacement for the ftp4j library, which no package registry serves; written from its
// callers in the FTP plug-ins. It hands on to Apache commons-net for the FTP work.
package it.sauronsoftware.ftp4j;

/** Told of a transfer's progress: started, each chunk, then completed, failed or aborted. */
public interface FTPDataTransferListener
{
	void started();

	void transferred(int length);

	void completed();

	void aborted();

	void failed();
}
