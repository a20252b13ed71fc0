/*
 * Builds AWS SDK credentials from an access key and a secret key, and checks that the two keys are
 * either both empty or both set.
 */
package COM.elrolix.fmeserver.plugin;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;

import java.util.Optional;

import org.apache.commons.lang.StringUtils;

@SuppressWarnings("WeakerAccess")
public class AwsCredentials
{
    public enum ErrorType
    {
        // Note: Having both keys is not required, but having one while missing the other is a mistake.
        MissingAccessKey,
        MissingSecretKey
    }

    public static AWSCredentials create(final String accessKey,
                                        final String secretKey)
    {
        // Null and empty strings both count as empty. Anonymous credentials are returned only when
        // both keys are empty; otherwise basic credentials are built even if one key is missing,
        // which is the case validate reports.
        if (StringUtils.isEmpty(accessKey) && (StringUtils.isEmpty(secretKey)))
        {
            return new AnonymousAWSCredentials();
        }
        else
        {
            return new BasicAWSCredentials(accessKey, secretKey);
        }
    }

    public static Optional<ErrorType> validate(final String accessKey,
                                               final String secretKey)
    {
        // Example: ("", "s") gives MissingAccessKey, ("a", null) gives MissingSecretKey, and both
        // empty or both set give no error.
        if (StringUtils.isEmpty(accessKey))
        {
            return StringUtils.isEmpty(secretKey) ? Optional.empty() : Optional.of(ErrorType.MissingAccessKey);
        }

        return StringUtils.isEmpty(secretKey) ? Optional.of(ErrorType.MissingSecretKey) : Optional.empty();
    }
}
