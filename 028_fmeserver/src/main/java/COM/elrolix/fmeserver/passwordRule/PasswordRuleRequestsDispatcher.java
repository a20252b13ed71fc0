/*
 * Routes password-rule client requests to a PasswordRuleManager that init creates. init must run
 * before executeRequest, because the manager field is assigned only there. Reading the rules needs
 * no authorization. Updating or enabling them first registers the request parameter, then requires
 * a caller who is both a super user and permitted, and only then reads the parameter and calls the
 * manager. Unrecognised request types raise FMEServerException with message 410302.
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
import COM.elrolix.fmeserver.database.FMEServerDBAccess;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.util.Properties;

public class PasswordRuleRequestsDispatcher extends FMEServerRequestsDispatcherBase {

	private final IFMEAuthorizationProvider authorizationProvider_;
	private final IFMEResourceBundle resBundle_;
	private final MessageLogger logger_;

	/**
	 * Null until init succeeds in building the manager.
	 */
	private IPasswordRuleManager passwordRuleManager_;
	
	public PasswordRuleRequestsDispatcher(IFMEAuthorizationProvider authorizationProvider, IFMEResourceBundle resourceBundle, MessageLogger messageLogger
			) {
		super(resourceBundle);
		resBundle_ = resourceBundle;
		
		authorizationProvider_ = authorizationProvider;
		
		logger_ = messageLogger;
	}
		
	/**
	 * Builds the manager from the database access and the dispatcher's logger and bundle. The cast
	 * is needed because the interface declares no init. If the manager's init fails, a fatal
	 * 410301 is logged and false tells the caller that setup failed.
	 */
	public boolean init(FMEServerDBAccess db, Properties configProperties) {
		
		passwordRuleManager_ = new PasswordRuleManager(db, logger_, resBundle_);
		
		if (!((PasswordRuleManager) passwordRuleManager_).init(configProperties)) {

			logger_.fatal(410301, new Object[0]);
		
			return false;
		}
		
		return true;
		
	}

	public String executeRequest(FMEServerClientRequest clientRequest) throws FMEServerMessageDecoderException, FMEServerMessageEncoderException, FMEServerAuthorizationException, FMEServerException {
		
		
		FMEServerMessageDecoder decoder = new FMEServerMessageDecoder(clientRequest);
		FMEServerMessageEncoder encoder = new FMEServerMessageEncoder(clientRequest);
				
		String requestType = clientRequest.getRequestType();
		
		
		switch (requestType) {
		
			case "PASSWORD_RULE_GET_INFO":
				
				// No identity or permission check applies to reading the rules.
				return encoder.encode(passwordRuleManager_.getPasswordRuleInfo());
				
			case "PASSWORD_RULE_UPDATE":
				
				// The parameter is registered here but read only after ensureAuthorizedPermissions
				// passes, so a refused caller never reaches the manager.
				decoder.setParam("passwordRuleInfoObject", ParamType.IFMEPASSWORDRULEINFO);
				
				ensureAuthorizedPermissions(decoder);
				
				IFMEPasswordRuleInfo updatePasswordRuleInfo = (IFMEPasswordRuleInfo) decoder.getParam("passwordRuleInfoObject");
				
				passwordRuleManager_.updatePasswordRuleInfo(updatePasswordRuleInfo);
				return encoder.encodeVoid();
			
			case "PASSWORD_RULE_ENABLE":
				
				decoder.setParam("passwordRuleIsEnabled", ParamType.BOOLEAN);

				ensureAuthorizedPermissions(decoder);
				
				boolean enable = decoder.getBoolean("passwordRuleIsEnabled");
				
				passwordRuleManager_.enablePasswordRule(enable);
				
				return encoder.encodeVoid();
				
			default:
				throw new FMEServerException(resBundle_.getMessage(410302, new Object[] { clientRequest.getRequestType() }));
		}
	}
	
	/**
	 * Applies two checks in order: a caller who is not a super user fails with 401931, and a super
	 * user whose credential is not permitted fails with 401932. Both messages carry the identity's
	 * ID.
	 */
	private void ensureAuthorizedPermissions(FMEServerMessageDecoder decoder)
			throws FMEServerMessageDecoderException, FMEServerAuthorizationException {

		if (!authorizationProvider_.isSuperUser(decoder.getIdentity())) {

			throw new FMEServerAuthorizationException(resBundle_.getMessage(401931, new Object[] { decoder.getIdentity().getID() }));
		}
		
		if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {

			throw new FMEServerAuthorizationException(resBundle_.getMessage(401932, new Object[] { decoder.getIdentity().getID() }));
		}
	}
}
