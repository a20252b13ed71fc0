package COM.elrolix.fmeserver.api.configuration;

/**
 * Whether a new password may not repeat a recent one, and how many recent passwords are refused.
 */
public interface IFMEPasswordReuseCheckConfig
{
    boolean isPasswordReuseCheckEnabled();

    int getNumPasswordsIneligibleForReuse();
}
