/*
 * Maps the error code of an AWS service exception onto a few coarse error kinds by substring
 * tests, and falls back to Default.
 */
package COM.elrolix.fmeserver.plugin;

import com.amazonaws.AmazonServiceException;

/*
 * Extracts meaningful errors out of common AWS error messages.
 *
 **/
@SuppressWarnings("WeakerAccess")
public class AwsErrorMessageParser
{
    public enum ErrorType
    {
        IncorrectAccessKey,
        IncorrectSecretKey,
        Default,
        ResourceNotFound
    }

    public static ErrorType getErrorType(final AmazonServiceException e)
    {
        final String errorCode = e.getErrorCode();

        // The checks run in order, the first match wins, and contains lets longer codes match, so
        // any code containing NotFound maps to ResourceNotFound.
        if (errorCode.contains("SignatureDoesNotMatch"))
            return ErrorType.IncorrectSecretKey;

        if (errorCode.contains("InvalidClientTokenId") || errorCode.contains("InvalidAccessKeyId"))
            return ErrorType.IncorrectAccessKey;

        if (errorCode.contains("NoSuchEntity") || errorCode.contains("NotFound"))
            return ErrorType.ResourceNotFound;

        return ErrorType.Default;
    }
}
