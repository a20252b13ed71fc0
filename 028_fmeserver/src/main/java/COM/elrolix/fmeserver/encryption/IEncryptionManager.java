/*
 * Defines the encryption operations that EncryptionRequestsDispatcher maps request types onto.
 * Every method can raise FMEServerException, which the dispatcher passes back to its caller.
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
     * The key file is streamed over the raw client socket channel. The flag arrives from the
     * dispatcher's exact "true" comparison.
     */
    public void downloadKeyFile(SocketChannel channel, boolean fileCRCCheckingEnabled) throws FMEServerException;
	
	public void uploadKeyFile(SocketChannel channel, boolean fileCRCCheckingEnabled) throws FMEServerException;
	
	public void generateKey() throws FMEServerException;
	
	public void changeToSystemMode() throws FMEServerException;
	
	public IFMEEncryptionStatus getStatus() throws FMEServerException;
	
	/**
	 * Receives the dispatcher's removeKeyFile request parameter.
	 */
	public void recrypt(boolean removeOldKey) throws FMEServerException;
	
	public void refreshKey() throws FMEServerException;
	
	public void startEncryptionChange() throws FMEServerException;

	public void endEncryptionChange() throws FMEServerException;
	
	/**
	 * No request type in the dispatcher reaches this method.
	 */
	public boolean isEncryptionChangeInProgress() throws FMEServerException;
}
