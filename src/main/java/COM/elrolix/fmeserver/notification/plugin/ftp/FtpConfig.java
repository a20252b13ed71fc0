/*
 * Holds one set of FTP connection and transfer settings as an immutable value: the constructor
 * copies each argument into the matching public final field, and callers read the fields directly.
 */
package COM.elrolix.fmeserver.notification.plugin.ftp;

public class FtpConfig
{
    public final String host_;
    public final int port_;
    public final String username_;
    public final String password_;
    public final String encryption_;
    public final String transferType_;
    public final String remoteDest_;
    public final String localSource_;
    public final String connectionType_;
    /**
     * The three timeouts are stored as plain ints, unchanged; their unit and the meaning of zero
     * are left to the code that reads them.
     */
    public final int  timeoutClose_;
    public final int timeoutConnection_;
    public final int timeoutRead_;
    /**
     * SSL verification is kept as text rather than a boolean, so the code that reads it decides
     * how to interpret it.
     */
    public final String  verifySsl_;

    public FtpConfig(String Host,
                     int Port,
                     String UserName,
                     String Password,
                     String Encryption,
                     String TransferType,
                     String RemoteDest,
                     String LocalSource,
                     String ConnectionType,
                     int timeoutClose,
                     int timeoutConnection,
                     int  timeoutRead,
                     String  verifySsl) {
        // No argument is checked, so null strings or negative numbers are stored as given.
        host_ = Host;
        port_ = Port;
        username_ = UserName;
        password_ = Password;
        encryption_ = Encryption;
        transferType_ = TransferType;
        remoteDest_ = RemoteDest;
        localSource_ = LocalSource;
        connectionType_ = ConnectionType;
        timeoutClose_ = timeoutClose;
        timeoutConnection_ = timeoutConnection;
        timeoutRead_ = timeoutRead;
        verifySsl_ = verifySsl;
    }
}
