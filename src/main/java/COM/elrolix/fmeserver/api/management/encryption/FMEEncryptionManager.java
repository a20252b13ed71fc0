/*
 * Drives server-side encryption administration by turning each call into one named request message
 * on the shared channel and sending it through genericRequest. The query methods read a typed
 * result from the reply, while the action methods send a command and discard the reply, so a
 * failure reaches the caller only as an FMEServerException from the channel. Key-file transfers
 * add a file attachment with CRC checking switched on. The resource helper only builds the
 * invalid-parameter messages.
 */
package COM.elrolix.fmeserver.api.management.encryption;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerResourceHelper;
import COM.elrolix.fmeserver.api.IFMEServerChannel;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.IFMEServerRequestMessage;

import java.io.File;
import java.util.List;

public class FMEEncryptionManager implements IFMEEncryptionManager,
IFMEServerMessageConstants {
    
    private IFMEServerChannel channelHelper_ = null;

    private FMEServerResourceHelper resourceHelper_ = null;

    public FMEEncryptionManager(FMEServerResourceHelper resourceHelper,
            IFMEServerChannel channelHelper) throws FMEServerException {
                this.resourceHelper_ = resourceHelper;
                this.channelHelper_ = channelHelper;
    }
    
    public IFMEEncryptionInfo getInfo() throws FMEServerException {
		IFMEServerRequestMessage request = channelHelper_
				.createRequestMessage("ENCRYPT_GET_INFO");
		return this.channelHelper_.genericRequest(request).getEncryptionInfo();
    }
    
    public List<IFMEEncryptionKeyInfo> getKeyInfos() throws FMEServerException {
		IFMEServerRequestMessage request = channelHelper_
				.createRequestMessage("ENCRYPT_GET_KEYINFOS");
		return this.channelHelper_.genericRequest(request).getEncryptionKeyInfos();
    }
    
    public void downloadKeyFile(String filePath) throws FMEServerException {
		// A null or empty path is rejected before any request is built, so nothing is sent for it.
		if (filePath == null || filePath.length() == 0) {
			throw new FMEServerException(resourceHelper_.getMessageResourceString(
					"QSInvalidParameter", new Object[] { "filePath", filePath }));
		}
		
		// Existence is not checked because the file is the destination of the RECEIVE transfer,
		// not its source.
		File keyFile = new File(filePath);
		IFMEServerRequestMessage request = channelHelper_
				.createRequestMessage("ENCRYPT_DOWNLOAD_KEYFILE");
		// CRC checking is announced to the server as a request parameter and also enabled on the
		// message itself; both key-file transfers set the two together.
		request.appendString("keyFileCRCCheckingEnabled",
				"true");
		request.setCRCChecking(true);
		request.appendFile(IFMEServerRequestMessage.FileDirection.RECEIVE, keyFile);
		this.channelHelper_.genericRequest(request);
    }
    
    public void uploadKeyFile(String filePath) throws FMEServerException {
		if (filePath == null || filePath.length() == 0) {
			throw new FMEServerException(resourceHelper_.getMessageResourceString(
					"QSInvalidParameter", new Object[] { "filePath", filePath }));
		}
		
		File keyFile = new File(filePath);
		// The file must already exist and be a regular file, so a directory or a missing path
		// fails here with the same message as an empty path, before anything is sent.
		if (!keyFile.exists() || !keyFile.isFile()) {
			throw new FMEServerException(resourceHelper_.getMessageResourceString(
					"QSInvalidParameter", new Object[] { "filePath", filePath }));
		}
		
		IFMEServerRequestMessage request = channelHelper_
				.createRequestMessage("ENCRYPT_UPLOAD_KEYFILE");
		request.appendString("keyFileCRCCheckingEnabled",
				"true");
		request.setCRCChecking(true);
		request.appendFile(IFMEServerRequestMessage.FileDirection.SEND, keyFile);
		this.channelHelper_.genericRequest(request);
    }

    public void generateKey() throws FMEServerException {
		IFMEServerRequestMessage request = channelHelper_
				.createRequestMessage("ENCRYPT_GENERATE_KEY");
		this.channelHelper_.genericRequest(request);
    }

    public void reset() throws FMEServerException {
		IFMEServerRequestMessage request = channelHelper_
				.createRequestMessage("ENCRYPT_CHANGE_TOSYSTEMMODE");
		this.channelHelper_.genericRequest(request);
    }
    
    public IFMEEncryptionStatus getStatus() throws FMEServerException {
		IFMEServerRequestMessage request = channelHelper_
				.createRequestMessage("ENCRYPT_GET_STATUS");
		return this.channelHelper_.genericRequest(request).getEncryptionStatus();
    }

    public void recrypt(boolean removeKeyFile) throws FMEServerException {
		IFMEServerRequestMessage request = channelHelper_
				.createRequestMessage("ENCRYPT_RECRYPT");
		// The flag is passed through unchanged as a boolean request parameter.
		request.appendBool("removeKeyFile", removeKeyFile);
		this.channelHelper_.genericRequest(request);
    }

    public void refreshKey() throws FMEServerException {
		IFMEServerRequestMessage request = channelHelper_
				.createRequestMessage("ENCRYPT_REFRESH_KEY");
		this.channelHelper_.genericRequest(request);
    }

    public void startEncryptionChange() throws FMEServerException {
		IFMEServerRequestMessage request = channelHelper_
				.createRequestMessage("ENCRYPT_CHANGE_START");
		this.channelHelper_.genericRequest(request);
    }

    public void endEncryptionChange() throws FMEServerException {
		IFMEServerRequestMessage request = channelHelper_
				.createRequestMessage("ENCRYPT_CHANGE_END");
		this.channelHelper_.genericRequest(request);
    }
}
