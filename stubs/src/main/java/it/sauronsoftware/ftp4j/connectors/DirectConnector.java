// Small replacement for the ftp4j library, which no package registry serves; written from its
// callers in the FTP plug-ins. It hands on to Apache commons-net for the FTP work.
package it.sauronsoftware.ftp4j.connectors;

import it.sauronsoftware.ftp4j.FTPConnector;

/** Connects straight to the server, through no proxy. */
public class DirectConnector extends FTPConnector
{
}
