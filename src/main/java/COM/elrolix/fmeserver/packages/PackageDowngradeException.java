package COM.elrolix.fmeserver.packages;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.packages.IFMEPackage;

/**
 * Exception signaling that an attempt has been made to install (register) a package with a
 * version that is lower than an existing version of the same package that is already registered.
 */
public class PackageDowngradeException extends FMEServerException
{
    private final IFMEPackage existing;
    private final IFMEPackage candidate;


    /**
     * existing is the registered package whose version is higher; candidate is the package that
     * was refused.
     */
    public PackageDowngradeException(String message, IFMEPackage existing, IFMEPackage candidate)
    {
        // Typed as an unprocessable request, because the candidate is refused for its version and
        // not for a server fault.
        super(FMEServerExceptionType.UNPROCESSABLE_REQUEST, message);
        this.existing = existing;
        this.candidate = candidate;
    }


    /**
     *
     * @return The existing installed package that has a higher version.
     */
    public IFMEPackage getExisting()
    {
        return existing;
    }


    /**
     *
     * @return The candidate package that is being installed.
     */
    public IFMEPackage getCandidate()
    {
        return candidate;
    }
}
