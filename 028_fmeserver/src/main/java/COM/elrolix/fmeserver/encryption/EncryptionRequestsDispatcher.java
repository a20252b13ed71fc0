/*
 * Routes encryption-management client requests to an IEncryptionManager and returns the encoded
 * reply string. executeRequest wraps the same request in a decoder and an encoder, registers two
 * parameters shared by several request types, and rejects any caller who is not a super user
 * before it looks at the request type. Each recognised type then calls exactly one manager method
 * and encodes either its return value or a void reply. Unrecognised types raise
 * FMEServerException. The authorization provider, resource bundle and manager are supplied once at
 * construction and reused for every request.
 */
package COM.elrolix.fmeserver.encryption;

import COM.elrolix.fmeserver.FMEServerClientRequest;
import COM.elrolix.fmeserver.FMEServerMessageDecoder;
import COM.elrolix.fmeserver.FMEServerMessageDecoderException;
import COM.elrolix.fmeserver.FMEServerMessageEncoder;
import COM.elrolix.fmeserver.FMEServerMessageEncoderException;
import COM.elrolix.fmeserver.FMEServerRequestsDispatcherBase;
import COM.elrolix.fmeserver.ParamType;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

public class EncryptionRequestsDispatcher extends FMEServerRequestsDispatcherBase implements IFMEServerMessageConstants, IFMEServerInternalConstants, IUtilityConstants {

	private final IFMEAuthorizationProvider authorizationProvider_;
	private final IFMEResourceBundle resBundle_;
	/**
	 * Assigned only in the constructor in the shown code, so every request goes through the same
	 * manager instance.
	 */
	private IEncryptionManager encryptionManager_;

	public EncryptionRequestsDispatcher(IFMEAuthorizationProvider authorizationProvider, IFMEResourceBundle resourceBundle, IEncryptionManager encryptionManager) {
		super(resourceBundle);
		
		authorizationProvider_ = authorizationProvider;
		
		resBundle_ = resourceBundle;
		encryptionManager_ = encryptionManager;
		
	}

	public String executeRequest(FMEServerClientRequest clientRequest) throws FMEServerMessageDecoderException, FMEServerMessageEncoderException, FMEServerAuthorizationException, FMEServerException {
		FMEServerMessageDecoder decoder = new FMEServerMessageDecoder(clientRequest);
		FMEServerMessageEncoder encoder = new FMEServerMessageEncoder(clientRequest);
		
		// Decode some common parameters
		decoder.setParam("removeKeyFile", ParamType.BOOLEAN);
		// Registered as a string rather than a boolean, so the download and upload cases below
		// compare it themselves.
		decoder.setParam("keyFileCRCCheckingEnabled", ParamType.STRING);
		
		// Only super users are allowed to do this work and this is checked before any type-specific work.
		ensureSuperUser(decoder);
		
		// Shared by the download and upload cases, each of which assigns it before use.
		String fileCRCCheckingEnabled;
		
		switch (clientRequest.getRequestType()) {
		
			case "ENCRYPT_GET_INFO":
				
				return encoder.encode(encryptionManager_.getInfo());

			case "ENCRYPT_GET_KEYINFOS":
				
				return encoder.encode(encryptionManager_.getKeys());

			case "ENCRYPT_DOWNLOAD_KEYFILE":
				
				fileCRCCheckingEnabled = decoder.getString("keyFileCRCCheckingEnabled");
				// Only the exact, case-sensitive text "true" turns CRC checking on; "TRUE" or
				// "yes" turns it off. The key file moves over the client's own socket channel.
				encryptionManager_.downloadKeyFile(clientRequest.getChannel(), fileCRCCheckingEnabled.equals("true") ? true : false);
				
				return encoder.encodeVoid();
				
			case "ENCRYPT_UPLOAD_KEYFILE":
				
				fileCRCCheckingEnabled = decoder.getString("keyFileCRCCheckingEnabled");
				encryptionManager_.uploadKeyFile(clientRequest.getChannel(), fileCRCCheckingEnabled.equals("true") ? true : false);
				
				return encoder.encodeVoid();

			case "ENCRYPT_GENERATE_KEY":
				
				encryptionManager_.generateKey();
				
				return encoder.encodeVoid();

			case "ENCRYPT_CHANGE_TOSYSTEMMODE":
				
				encryptionManager_.changeToSystemMode();
				
				return encoder.encodeVoid();

			case "ENCRYPT_GET_STATUS":
				
				return encoder.encode(encryptionManager_.getStatus());

			case "ENCRYPT_RECRYPT":
				
				// Passed through as the manager's removeOldKey argument.
				boolean removeKeyFile = decoder.getBoolean("removeKeyFile");
				encryptionManager_.recrypt(removeKeyFile);
				
				return encoder.encodeVoid();

			case "ENCRYPT_REFRESH_KEY":
				
				encryptionManager_.refreshKey();
				
				return encoder.encodeVoid();

			case "ENCRYPT_CHANGE_START":
			
				encryptionManager_.startEncryptionChange();
			
				return encoder.encodeVoid();

			case "ENCRYPT_CHANGE_END":
			
				encryptionManager_.endEncryptionChange();
			
				return encoder.encodeVoid();
			
			default:
				
				// Message 409438 receives the unrecognised request type as its argument.
				throw new FMEServerException(resBundle_.getMessage(409438, new Object[] { clientRequest.getRequestType() }));

		}
	}
	
	/**
	 * A refusal is reported through the base class's throwAuthorizationException, which is handed
	 * the request credential instead of the identity that was checked.
	 */
	private void ensureSuperUser(FMEServerMessageDecoder decoder) throws FMEServerMessageDecoderException, FMEServerAuthorizationException {
		if (!authorizationProvider_.isSuperUser(decoder.getIdentity())) {
			throwAuthorizationException(decoder.getRequestCredential());
		}
	}
}
