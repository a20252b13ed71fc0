/*
 * Routes encryption-management client requests to an IEncryptionManager and encodes each result
 * for the reply. Every request is decoded and checked for super-user identity, and only then
 * dispatched on its request-type string. Getters return the encoded manager result, while actions
 * return an encoded void. Key-file transfers hand the manager the request's own channel, along
 * with a CRC-checking flag read from the request as a string.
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

public class EncryptionRequestsDispatcher extends FMEServerRequestsDispatcherBase
        implements IFMEServerMessageConstants, IFMEServerInternalConstants, IUtilityConstants {
    private final IFMEAuthorizationProvider authorizationProvider_;
    private final IFMEResourceBundle resBundle_;
    private IEncryptionManager encryptionManager_;

    public EncryptionRequestsDispatcher(
            IFMEAuthorizationProvider authorizationProvider,
            IFMEResourceBundle resourceBundle,
            IEncryptionManager encryptionManager) {
        super(resourceBundle);
        authorizationProvider_ = authorizationProvider;
        resBundle_ = resourceBundle;
        encryptionManager_ = encryptionManager;
    }

    public String executeRequest(FMEServerClientRequest clientRequest)
            throws FMEServerMessageDecoderException, FMEServerMessageEncoderException,
            FMEServerAuthorizationException, FMEServerException {
        FMEServerMessageDecoder decoder = new FMEServerMessageDecoder(clientRequest);
        FMEServerMessageEncoder encoder = new FMEServerMessageEncoder(clientRequest);

        // The CRC flag parameter is declared for every request type, although only the key-file
        // download and upload cases read it.
        decoder.setParam("keyFileCRCCheckingEnabled", ParamType.STRING);
        // The super-user check runs before the switch, so it covers read-only and unsupported
        // request types too. A failing check is passed to the inherited
        // throwAuthorizationException with the request credential before any manager call.
        ensureSuperUser(decoder);
        switch (clientRequest.getRequestType()) {
            case "ENCRYPT_GET_INFO":
                return encoder.encode(encryptionManager_.getInfo());
                
            case "ENCRYPT_GET_KEYINFOS":
                return encoder.encode(encryptionManager_.getKeys());
                
            case "ENCRYPT_DOWNLOAD_KEYFILE":
                String fileCRCCheckingEnabled = decoder.getString("keyFileCRCCheckingEnabled");
                // Only the exact lowercase string "true" turns CRC checking on, so "TRUE" or "yes"
                // leave it off.
                encryptionManager_.downloadKeyFile(clientRequest.getChannel(),
                        fileCRCCheckingEnabled.equals("true"));
                return encoder.encodeVoid();
                
            case "ENCRYPT_UPLOAD_KEYFILE":
                // The variable declared in the download case is still in scope here because all
                // switch cases share one block. It has no value on this path, so it is assigned
                // before use.
                fileCRCCheckingEnabled = decoder.getString("keyFileCRCCheckingEnabled");
                encryptionManager_.uploadKeyFile(clientRequest.getChannel(),
                        fileCRCCheckingEnabled.equals("true"));
                return encoder.encodeVoid();

            case "ENCRYPT_GENERATE_KEY":
                encryptionManager_.generateKey();
                return encoder.encodeVoid();
            
            case "ENCRYPT_CHANGE_TOSYSTEMMODE":
                encryptionManager_.changeToSystemMode();
                return encoder.encodeVoid();
                
            case "ENCRYPT_GET_STATUS":
                return encoder.encode(encryptionManager_.getStatus());
                
            default:
                // An unknown request type produces a localized unsupported-request message that
                // names that type.
                throw new FMEServerException(resBundle_.getMessage(
						kResEncMgrUnsupportedRequest, 
						new Object[] {clientRequest.getRequestType()}));
        }
    }

	private void ensureSuperUser(FMEServerMessageDecoder decoder) 
			throws FMEServerMessageDecoderException, FMEServerAuthorizationException {
        if (!authorizationProvider_.isSuperUser(decoder.getIdentity())) {
            throwAuthorizationException(decoder.getRequestCredential());
        }
	}
}
