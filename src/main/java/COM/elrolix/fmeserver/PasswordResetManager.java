/*
 * Reads and writes a single stored password-reset setting (enabled flag, public URL and email
 * subject) through the base class's execute wrapper. Reads fall back to a disabled setting with
 * empty strings when no row exists. Writes insert the row on the first save and update it
 * afterwards, and the enable and query helpers are built on these two operations.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEPasswordReset;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEPasswordReset;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.sql.ResultSet;

/**
 * Manager for querying and modifying the password reset configuration
 */
public class PasswordResetManager extends ManagerBase implements IFMEServerInternalConstants, IPasswordResetManager {

    /**
     * @param db {@link FMEServerDBConnectionPool} for connecting to the FME Server database
     */
    public PasswordResetManager(FMEServerDBConnectionPool db, IFMEResourceBundle resourceBundle, MessageLogger messageLogger) {
        super(db, messageLogger, resourceBundle);
    }

    @Override
    public IFMEPasswordReset getPasswordReset() throws FMEServerException {
        // Only the first row is read; with no row, the result is disabled with an empty URL and
        // subject.
        return execute(() -> {
            boolean isEnabled = false;
            String publicUrl = "";
            String emailSubject = "";
            FMEPasswordReset passwordReset;
            try (ResultSet rs = db_.getPasswordReset()) {
                if (rs.next()) {
                    isEnabled = rs.getBoolean(1);
                    publicUrl = rs.getString(2);
                    emailSubject = rs.getString(3);
                }
                passwordReset = new FMEPasswordReset(isEnabled, publicUrl, emailSubject);
            }
            return passwordReset;
        });
    }

    @Override
    public void updatePasswordReset(final IFMEPasswordReset passwordReset) throws FMEServerException {
        // Checks for an existing row to choose between update and insert; the check and the write
        // are separate statements.
        execute(() -> {
            try (ResultSet rs = db_.getPasswordReset()) {
                if (rs.next()) {
                    db_.updatePasswordReset(passwordReset.isEnabled(), passwordReset.getPublicUrl(), passwordReset.getEmailSubject());
                } else {
                    db_.insertPasswordReset(passwordReset.isEnabled(), passwordReset.getPublicUrl(), passwordReset.getEmailSubject());
                }
            }
        });
    }

    @Override
    public void enablePasswordReset(boolean enable) throws FMEServerException {
        // Read-modify-write across two execute calls: the current values are fetched, only the
        // flag is changed, and the URL and subject are written back as read. The cast requires
        // getPasswordReset to return an FMEPasswordReset, which it does here.
        FMEPasswordReset passwordReset = (FMEPasswordReset) getPasswordReset();
        passwordReset.setEnabled(enable);
        updatePasswordReset(passwordReset);
    }

    @Override
    public boolean isPasswordResetEnabled() throws FMEServerException {
        // Returns false when nothing has been stored yet.
        return getPasswordReset().isEnabled();
    }
}
