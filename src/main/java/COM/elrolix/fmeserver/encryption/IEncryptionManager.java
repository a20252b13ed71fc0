/*
 * Declares the encryption operations that EncryptionRequestsDispatcher forwards client requests
 * to, each reporting failure as FMEServerException.
 */
package COM.elrolix.fmeserver.encryption;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.management.encryption.IFMEEncryptionInfo;
import COM.elrolix.fmeserver.api.management.encryption.IFMEEncryptionKeyInfo;
import COM.elrolix.fmeserver.api.management.encryption.IFMEEncryptionStatus;

import java.nio.channels.SocketChannel;
import java.util.List;

public interface IEncryptionManager {
    public IFMEEncryptionInfo getInfo() throws FMEServerException;
    public List<IFMEEncryptionKeyInfo> getKeys() throws FMEServerException;
    /**
     * The dispatcher passes the client request's channel and a flag that is true only when the
     * request's CRC parameter is exactly "true". uploadKeyFile receives the same pair.
     */
    public void downloadKeyFile(SocketChannel socketChannelWriter, boolean fileCRCCheckingEnabled)
            throws FMEServerException;
    public void uploadKeyFile(SocketChannel socketChannelReader, boolean fileCRCCheckingEnabled)
            throws FMEServerException;
    public void generateKey() throws FMEServerException;
    public void changeToSystemMode() throws FMEServerException;
    public IFMEEncryptionStatus getStatus() throws FMEServerException;
    public boolean isEncryptionChangeInProgress() throws FMEServerException;
}
