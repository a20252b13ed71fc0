/*
 * Holds FTP connection settings as public fields. They default to null, port 21 and -1 for each of
 * the three timeouts. The copy constructor assigns all thirteen fields from another instance, so
 * later assignments to either object's fields do not affect the other.
 */
package COM.elrolix.fmeserver.notification.plugin.ftp;

public class FMEFTPConfig
{
    public FMEFTPConfig()
    {
    }

	public FMEFTPConfig(FMEFTPConfig other)
	{
		this.host = other.host;
		this.port = other.port;
		this.username = other.username;
		this.password = other.password;
		this.encryption = other.encryption;
		this.transferType = other.transferType;
		this.remoteDest = other.remoteDest;
		this.localSource = other.localSource;
		this.connectionType = other.connectionType;
		this.timeoutClose = other.timeoutClose;
		this.timeoutConnection = other.timeoutConnection;
		this.timeoutRead = other.timeoutRead;
        this.verifySSL = other.verifySSL;
    }

	public String host = null;
	public int port = 21;
	public String username = null;
	public String password = null;
	public String encryption = null;
	public String transferType = null;
	public String remoteDest = null;
	public String localSource = null;
	public String connectionType = null;
	public int timeoutClose = -1;
	public int timeoutConnection = -1;
	public int timeoutRead = -1;
    /**
     * Stored as text rather than a boolean, with null as the default.
     */
    public String verifySSL = null;
}
