/*
 * Decodes password-rule client requests, routes them by request type and encodes the reply. The
 * PasswordRuleManager they go to is built by this dispatcher from the given connection pool,
 * logger and resource bundle. Reading the rules goes straight to the manager. The update and
 * enable requests first declare their parameter and pass both authorization checks, and only then
 * read the parameter and write the settings. Unknown types raise an FMEServerException carrying a
 * localized message.
 */
package COM.elrolix.fmeserver.passwordRule;

import COM.elrolix.fmeserver.FMEServerClientRequest;
import COM.elrolix.fmeserver.FMEServerMessageDecoder;
import COM.elrolix.fmeserver.FMEServerMessageDecoderException;
import COM.elrolix.fmeserver.FMEServerMessageEncoder;
import COM.elrolix.fmeserver.FMEServerMessageEncoderException;
import COM.elrolix.fmeserver.FMEServerRequestsDispatcherBase;
import COM.elrolix.fmeserver.ParamType;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.management.passwordRule.IFMEPasswordRuleInfo;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

/**
 * Manages all communications that are required to do the following:
 * <ul>
 * <li>PASSWORD_RULE_GET_INFO
 * <li>PASSWORD_RULE_UPDATE
 * <li>PASSWORD_RULE_ENABLE
 * </ul>
 */
public class PasswordRuleRequestsDispatcher extends FMEServerRequestsDispatcherBase {

    private final IFMEAuthorizationProvider authorizationProvider_;
    private final IFMEResourceBundle resBundle_;
    private final IPasswordRuleManager passwordRuleManager_;

    public PasswordRuleRequestsDispatcher(IFMEAuthorizationProvider authorizationProvider, IFMEResourceBundle resourceBundle, MessageLogger messageLogger, FMEServerDBConnectionPool db) {
        super(resourceBundle);
        resBundle_ = resourceBundle;
        authorizationProvider_ = authorizationProvider;
        passwordRuleManager_ = new PasswordRuleManager(db, messageLogger, resBundle_);
    }

    public String executeRequest(FMEServerClientRequest clientRequest)
            throws FMEServerMessageDecoderException, FMEServerMessageEncoderException,
                   FMEServerAuthorizationException, FMEServerException {
        FMEServerMessageDecoder decoder = new FMEServerMessageDecoder(clientRequest);
        FMEServerMessageEncoder encoder = new FMEServerMessageEncoder(clientRequest);
        String requestType = clientRequest.getRequestType();

        switch (requestType) {
            // This request declares no parameter and runs without the permission check that the
            // two write requests below apply.
            case "PASSWORD_RULE_GET_INFO": {
                return encoder.encode(passwordRuleManager_.getPasswordRuleInfo());
            }
            case "PASSWORD_RULE_UPDATE": {
                // The parameter is decoded as a whole rule object, and all six settings it carries
                // overwrite the stored ones, not just those that changed.
                decoder.setParam("passwordRuleInfoObject",  ParamType.IFMEPASSWORDRULEINFO);
                
                ensureAuthorizedPermissions(decoder);
                IFMEPasswordRuleInfo updatePasswordRuleInfo = (IFMEPasswordRuleInfo)decoder.getParam("passwordRuleInfoObject");
                passwordRuleManager_.updatePasswordRuleInfo(updatePasswordRuleInfo);
                return encoder.encodeVoid();
            }
            case "PASSWORD_RULE_ENABLE": {
                decoder.setParam("passwordRuleIsEnabled",  ParamType.BOOLEAN);
                
                ensureAuthorizedPermissions(decoder);
                // Reading the flag only after the checks means a caller who fails either check
                // never changes the stored setting.
                boolean enable = decoder.getBoolean("passwordRuleIsEnabled");
                passwordRuleManager_.enablePasswordRule(enable);
                return encoder.encodeVoid();
            }
            default:
                throw new FMEServerException(resBundle_.getMessage(kResPasswordRuleUnsupportedRequest, new Object[] { clientRequest.getRequestType() }));
        }
    }

    /**
     * Both checks must pass: the caller's identity must be a super user, and then the request
     * credential must be permitted. Each failure throws its own localized message with the
     * identity's ID. The super-user check comes first, so a caller who is not a super user never
     * reaches isPermitted.
     */
    private void ensureAuthorizedPermissions(FMEServerMessageDecoder decoder) throws FMEServerMessageDecoderException, FMEServerAuthorizationException {
    	if (!authorizationProvider_.isSuperUser(decoder.getIdentity())) {
			throw new FMEServerAuthorizationException(resBundle_.getMessage(
					kResUnauthorizedNotSuperuser,
					new Object[] { decoder.getIdentity().getID() }));
		}
    	
		if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
			throw new FMEServerAuthorizationException(resBundle_.getMessage(
					kResUnauthorizedRequest, new Object[] { decoder.getIdentity().getID() }));
		}
    }
}
