package COM.elrolix.fmeserver.relay.plugin.ftpwatch;

/**
 * Connection-only subset of FTPWatchConfig, used as the connection pool key. It excludes
 * credentials, path and polling settings.
 */
public class FTPWatchClientConfig {
	
	private String host_ = null;

	private int port_ = 21;
	
	private String encryption_ = null;
	
	private String connectionType_ = null;
	
	private String verifySSL_ = null;
	
	/**
	 * Values are copied here, so later changes to the source FTPWatchConfig do not reach this
	 * object.
	 */
	public FTPWatchClientConfig(FTPWatchConfig config) {
		host_ = config.getHost();
		port_ = config.getPort();
		encryption_ = config.getEncryption();
		connectionType_ = config.getConnectionType();
		verifySSL_ = config.getVerifySSL();
	}

	/**
	 * The host name of the FTP server to watch.
	 * @param host A String containing the host name.
	 */
	public void setHost(String host) {
		host_ = host;
	}
	
	public String getHost() {
		return host_;
	}

	/**
	 * The port of the FTP server to watch.
	 * @param port An int containing the port number.
	 */
	public void setPort(int port) {
		port_ = port;
	}
	
	public int getPort() {
		return port_;
	}

	public String getEncryption() {
		return encryption_;
	}

	public void setEncryption(String encryption) {
		this.encryption_ = encryption;
	}
	
	public String getConnectionType() {
		return connectionType_;
	}

	public void setConnectionType(String connectionType) {
		this.connectionType_ = connectionType;
	}
	
	public void setVerifySSL(String verifySSL) {
		verifySSL_ = verifySSL;
	}
	
	public String getVerifySSL() {
		return verifySSL_;
	}

}
