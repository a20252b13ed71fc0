/*
 * Wraps Dropbox SDK errors, I/O errors or a plain message in one checked exception, and lets
 * callers test the wrapped cause for a bad request or an invalid access token.
 */
package COM.elrolix.fmeserver.plugin.dropbox;

import com.dropbox.core.BadRequestException;
import com.dropbox.core.DbxException;
import com.dropbox.core.InvalidAccessTokenException;

import java.io.IOException;

public class FMEDropboxException extends Exception {

    public FMEDropboxException(DbxException exception) {
        super(exception);
    }

    public FMEDropboxException(IOException exception) {
        super(exception);
    }

    public FMEDropboxException(String msg) {
        super(msg);
    }

    /**
     * Exceptions built from a message alone have no cause, so this returns false for them, as does
     * isUnauthorized.
     */
    public boolean isBadRequest() {
        return getCause() instanceof BadRequestException;
    }

    public boolean isUnauthorized() {
        return getCause() instanceof InvalidAccessTokenException;
    }
}
