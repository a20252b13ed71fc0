package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEPasswordReset;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.management.security.FMETokenType;
import COM.elrolix.fmeserver.api.management.security.FMEUserAccountType;
import COM.elrolix.fmeserver.api.management.security.FMEUserToken;
import COM.elrolix.fmeserver.api.management.security.IFMEUserAccount;
import COM.elrolix.fmeserver.api.management.security.IFMEUserToken;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.notifications.FMENotificationClient;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.fmeserver.security.FMEUserPasswordEncryption;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Handles the PASSWORDRESET_* requests: turning the feature on or off, reading and updating its
 * settings, emailing a reset link, and setting a new password with a reset token.
 */
public class PasswordResetRequestsDispatcher extends FMEServerRequestsDispatcherBase
        implements IFMEServerInternalConstants, IFMEServerMessageConstants {

    /**
     * 60 * 60 = 3600 seconds, so a reset token lasts one hour.
     */
    private static final int kTokenExpirationInSeconds = 60 * 60;
    public static final String kPasswordResetTokenNamePrefix = "Password Reset - ";
    private final IFMEAuthorizationProvider authorizationProvider_;
    private final IFMEResourceBundle resBundle_;
    private final MessageLogger logger_;
    private IPasswordResetManager passwordResetManager_;
    private final ISecurityManager securityManager_;
    private String serverWebUrl_;

    PasswordResetRequestsDispatcher(IFMEAuthorizationProvider authorizationProvider, IFMEResourceBundle resourceBundle, MessageLogger messageLogger, ISecurityManager securityManager) {
        super(resourceBundle);
        resBundle_ = resourceBundle;
        authorizationProvider_ = authorizationProvider;
        logger_ = messageLogger;
        securityManager_ = securityManager;
    }

    /**
     * On failure the error is logged and false is returned, and passwordResetManager_ is left
     * unset.
     */
    @Override
    public boolean init(FMEServerDBConnectionPool db) {
        try {
            serverWebUrl_ = configuration_.getString(Configuration.PropertyKey.FME_SERVER_WEB_URL);
            passwordResetManager_ = new PasswordResetManager(db, resBundle_, logger_);
        } catch (FMEServerException e) {
            logger_.error(e.getMessage());
            return false;
        }
        return true;
    }

    @Override
    public String executeRequest(FMEServerClientRequest clientRequest) throws FMEServerMessageDecoderException, FMEServerAuthorizationException, FMEServerException {
        FMEServerMessageDecoder decoder = new FMEServerMessageDecoder(clientRequest);
        FMEServerMessageEncoder encoder = new FMEServerMessageEncoder(clientRequest);

        String requestType = clientRequest.getRequestType();

        switch (requestType) {

            case "PASSWORDRESET_ENABLE": {
                decoder.setParam("passwordResetIsEnabled", ParamType.BOOLEAN);

                ensureManageSecurityConfigurationPermissions(decoder);

                boolean enable = decoder.getBoolean("passwordResetIsEnabled");
                passwordResetManager_.enablePasswordReset(enable);

                return encoder.encodeVoid();
            }

            // If password reset is enabled AND the provided user name is valid,
            // then this endpoint will generate and send an email to that user
            case "PASSWORDRESET_EMAIL": {
                ensurePasswordResetEnabled();

                decoder.setParam("userAccountNameCaseInsensitive", ParamType.STRING);
                String username = decoder.getString("userAccountNameCaseInsensitive");

                // Only the internal super user may trigger a reset email. The check comes after
                // the parameter is declared so the decoder knows the expected parameters.
                ensureInternalSuperUser(decoder);

                if (username.isEmpty()) {
                    throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                            resBundle_.getMessage(kResPRInvalidUsername,
                                    new Object[] { clientRequest.getRequestType() }));
                }

                String trueUserName = securityManager_.getEnabledUserAccountNameByNameCaseInsensitive(username);

                // Only continue to generate and send an email & reset token for the user if the user account exists and is enabled.

                if (trueUserName != null) {
                    IFMEPasswordReset passwordReset = passwordResetManager_.getPasswordReset();

                    Map<String, String> email;
                    IFMEUserAccount userAccount = securityManager_.getUserAccount(trueUserName);

                    // Accounts that are not System accounts get a fixed message with no link, and
                    // no reset token is created for them.
                    if (!userAccount.getType().equals(FMEUserAccountType.System)) {
                        email = createActiveDirectoryEmail(trueUserName, passwordReset.getEmailSubject());
                    } else {
                        String resetUserToken = createShortLivedToken(trueUserName);
                        email = createEmail(resetUserToken, trueUserName, passwordReset.getPublicUrl(), passwordReset.getEmailSubject());
                    }

                    // A failed notification is logged and swallowed, so the caller still gets the
                    // void response.
                    try {
                        FMENotificationClient.submitNotification("systemTopic.SystemEmail", email);
                        logger_.inform(kResPREmailSent);
                    } catch (FMEServerException e) {
                        // continue
                        logger_.error(kResPREmailFailed);
                    }
                }

                // The response is the same void whether or not the name matched an enabled account
                // and whether or not the email went out, so callers cannot tell which case
                // occurred.
                return encoder.encodeVoid();
            }

            // Endpoint to handle user account password reset
            case "PASSWORDRESET_RESET": {
                ensurePasswordResetEnabled();

                decoder.setParam("userAccountName", ParamType.STRING);
                decoder.setParam("userAccountPasswordNew", ParamType.STRING);
                decoder.setParam("userToken", ParamType.STRING);

                String newPassword = decoder.getString("userAccountPasswordNew");
                String username = decoder.getString("userAccountName");
                String tokenValue = decoder.getStringNullable("userToken");


                // An empty new password is rejected before any token work is done.
                if (StringUtils.isEmpty(newPassword)) {
                    throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, resBundle_.getMessage(
                            kResPRInvalidPassword, new Object[] { clientRequest.getRequestType() }));
                }

                // Ensure that the caller has provided a password reset token
                ensurePasswordResetTokenProvided(tokenValue, clientRequest);

                // Ensure that the caller has provided a VALID password reset token
                ensureValidPasswordResetToken(username, tokenValue, clientRequest);

                // Ensure that the caller is attempting to modify themselves
                ensureModifyingSelf(username, decoder);

                // Making it into this scope demonstrates that
                // 1. The caller has supplied a password
                // 2. The caller has provided a password reset token
                // 3. The caller's password reset token is valid
                // 4. The caller is attempting to modify their own password

                // We were provided with a token in the request.
                // We can test our assumption that the token value is valid by using it and seeing if it is able to update the password
                boolean isPasswordResetSuccessful = securityManager_.updateUserAccountPassword(username, newPassword, tokenValue);

                if (isPasswordResetSuccessful) {
                    // All reset tokens are disabled after a successful reset, so the same link
                    // cannot be used twice.
                    disableAllResetTokens(username);
                    return encoder.encodeBoolean(true);
                } else {
                    throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, resBundle_.getMessage(
                            kResPRResetFailed, new Object[] { clientRequest.getRequestType() }));
                }
            }

            // Unlike GET and UPDATE, this works while password reset is disabled, so an admin can
            // see its state.
            case "PASSWORDRESET_IS_ENABLED": {
                ensureManageSecurityConfigurationPermissions(decoder);

                return encoder.encodeBoolean(passwordResetManager_.isPasswordResetEnabled());
            }

            case "PASSWORDRESET_GET": {
                ensurePasswordResetEnabled();
                ensureManageSecurityConfigurationPermissions(decoder);

                return encoder.encode(passwordResetManager_.getPasswordReset());
            }

            case "PASSWORDRESET_UPDATE": {
                ensurePasswordResetEnabled();

                decoder.setParam("passwordResetObject", ParamType.IFMEPASSWORDRESET);

                ensureManageSecurityConfigurationPermissions(decoder);

                IFMEPasswordReset updatedPasswordReset = (IFMEPasswordReset) decoder.getParam("passwordResetObject");
                passwordResetManager_.updatePasswordReset(updatedPasswordReset);

                return encoder.encodeVoid();
            }

            default:
                throw new FMEServerException(resBundle_.getMessage(kResPRManagerUnsupportedRequest, new Object[] { clientRequest.getRequestType() }));
        }
    }

    // Throws an error if password reset is disabled.
    private void ensurePasswordResetEnabled() throws FMEServerException {
        if (!passwordResetManager_.getPasswordReset().isEnabled()) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.GENERAL, resBundle_.getMessage(kResPRFeatureNotEnabled));
        }
    }

    private Map<String, String> createEmail(String token, String username, String publicUrl, String subject) throws FMEServerException {

        SecurityManager securityManager = ((SecurityManager) securityManager_);

        Map<String, String> emailMessage = new HashMap<>();
        String msg = createUserAccountEmailContent(token, publicUrl);

        emailMessage.put("email.body", msg);
        emailMessage.put("email_to", securityManager.getEmailByUsername(username));
        emailMessage.put("email_subject", subject);
        emailMessage.put("email_cc", "");
        emailMessage.put("email_bcc", "");
        return emailMessage;
    }

    private Map<String, String> createActiveDirectoryEmail(String username, String subject) throws FMEServerException {

        SecurityManager securityManager = ((SecurityManager) securityManager_);
        Map<String, String> email = new HashMap<>();
        String msg = createActiveDirectoryEmailContent();

        email.put("email.body", msg);
        email.put("email_to", securityManager.getEmailByUsername(username));
        email.put("email_subject", subject);
        email.put("email_cc", "");
        email.put("email_bcc", "");
        return email;
    }

    private String createActiveDirectoryEmailContent() {
        return resBundle_.getMessage(kResPRActiveDirectoryEmail);
    }

    /**
     * With an empty public URL, the link becomes "<configured web
     * url>/fmeserver/reset?token=<token>". Otherwise it is "<public url>/reset?token=<token>".
     */
    private String createUserAccountEmailContent(String token, String publicUrl) {

        String serverWebUrl;

        if (!StringUtils.isEmpty(publicUrl)) {
            serverWebUrl = publicUrl;
        } else {
            serverWebUrl = getConfigWebUrl() + "/fmeserver";
        }

        String resetUrl = serverWebUrl + "/reset?token=";

        String content = resBundle_.getMessage(kResPREmail);

        return content + "\n\n" + resetUrl + token;
    }

    // Generates a short lived token that is valid for a predetermined length of time (60 minutes)
    private String createShortLivedToken(String username) throws FMEServerException {

        // generate random token name
        UUID id = UUID.randomUUID();
        String tokenName = kPasswordResetTokenNamePrefix + id.toString();

        // Disable all pre-existing short lived tokens to prevent tokens from stacking up.
        disableAllResetTokens(username);

        IFMEUserToken resetToken = new FMEUserToken(id, tokenName, "Password reset token", null,
                kTokenExpirationInSeconds, true, true, FMETokenType.SYSTEM);

        // The returned token value is what goes into the reset link.
        return securityManager_.addUserToken(username, resetToken);
    }

    private void disableAllResetTokens(String username) throws FMEServerException {
        // Disable all pre-existing short lived tokens where applicable
        List<IFMEUserToken> tokens = securityManager_.getUserTokens(username, FMETokenType.SYSTEM, null, null);
        for (IFMEUserToken token : tokens) {

            // If the token name starts with the password reset prefix, then disable it.
            if (token.getName().startsWith(kPasswordResetTokenNamePrefix)) {
                // Disabling the token and setting its timeout to 0 are done together, then saved.
                // SYSTEM tokens without the prefix are left as they are.
                token.setIsEnabled(false);
                token.setExpirationTimeout(0L);
                securityManager_.updateUserToken(username, token);
            }
        }
    }

    private void ensurePasswordResetTokenProvided(String tokenValue, FMEServerClientRequest clientRequest) throws FMEServerException {

        if (StringUtils.isEmpty(tokenValue)) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.AUTHORIZATION,
                resBundle_.getMessage(kResPRInvalidResetToken,
                    new Object[]{clientRequest.getRequestType()}));
        }
    }

    private void ensureValidPasswordResetToken(String username, String tokenValue, FMEServerClientRequest clientRequest) throws FMEServerException {

        // The stored token is looked up by the SHA-256 hash of the submitted value, not by the raw
        // value.
        String tokenHash = FMEUserPasswordEncryption.sha256HashToken(tokenValue);
        IFMEUserToken resetToken = securityManager_.getUserTokenByValue(username, tokenHash);

        boolean startsWithPasswordResetTokenNamePrefix = resetToken.getName().startsWith(kPasswordResetTokenNamePrefix);
        boolean isSystemToken = resetToken.getTokenType() == FMETokenType.SYSTEM;

        // We will treat this as a valid token if it has been properly named and is of the correct type.
        if (startsWithPasswordResetTokenNamePrefix && isSystemToken) {
            // return and continue
            return;
        }

        // Throw authorization exception if we haven't demonstrated that the token is both properly named AND of the proper type
        throw new FMEServerException(FMEServerException.FMEServerExceptionType.AUTHORIZATION,
                resBundle_.getMessage(kResPRInvalidResetToken,
                        new Object[] { clientRequest.getRequestType() }));
    }

    /**
     *
     * @param userName      User Name of the authorization reset
     * @param decoder       Message decoder to check caller credentials.
     * @throws              FMEServerMessageDecoderException, FMEServerAuthorizationException
     *
     * Purpose: Ensures that one can only change their own credentials
     */
    private void ensureModifyingSelf(String userName, FMEServerMessageDecoder decoder) throws FMEServerMessageDecoderException, FMEServerAuthorizationException {
        // The session user must match the requested user name exactly, with case. By contrast,
        // PASSWORDRESET_EMAIL looks the name up without regard to case.
        String sessionUserName = decoder.getRequestCredential().getIdentity().getUserName();
        if (!sessionUserName.equals(userName)) {
            throwAuthorizationException(decoder.getRequestCredential());
        }
    }

    /**
     *
     * @param decoder       Message decoder to check caller credentials.
     * @throws              FMEServerMessageDecoderException, FMEServerAuthorizationException
     *
     * Throws Authorization Exception if the caller is not permitted to modify password reset config
     */
    private void ensureManageSecurityConfigurationPermissions(FMEServerMessageDecoder decoder) throws FMEServerMessageDecoderException, FMEServerAuthorizationException {
        // The category is put on the decoder before isPermitted is called, so the check runs
        // against SecurityConfig.
        decoder.setSecurityParam("category", "SecurityConfig");
        if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
            throwAuthorizationException(decoder.getRequestCredential());
        }
    }

    /**
     * Returns the configured server web URL.
     */
    private String getConfigWebUrl() {
        return serverWebUrl_;
    }

    private void ensureInternalSuperUser(FMEServerMessageDecoder decoder)
            throws FMEServerAuthorizationException, FMEServerMessageDecoderException {
        if (!authorizationProvider_.isInternalSuperUser(decoder.getIdentity())) {
            throwAuthorizationException(decoder.getRequestCredential());
        }
    }
}
