package COM.elrolix.fmeserver.packages;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.packages.IFMEPackage;

import java.util.List;
import java.util.Optional;

/**
 * Packages are keyed by the pair of UID and publisher UID, so the same UID from two publishers
 * gives two separate packages.
 */
public interface IPackageManager
{
    /** Registers the given package, replacing an existing package if it is of the same or
     * an earlier version.
     * @param fpkg The package to register
     * @throws PackageDowngradeException if there is an existing package of a later version in the
     * system */
    void registerPackage(IFMEPackage fpkg)
            throws FMEServerException;


    /**
     * Gets a list of the uploaded packages.
     * @param offset The offset into the result set to retrieve.
     * @param limit The limit on the number of packages to retrieve.
     * @return the list of the uploaded packages. May be empty.
     * @throws FMEServerException          if an internal error occurs
     */
    List<IFMEPackage> getPackages(long offset, long limit) throws FMEServerException;

    /**
     * Gets the given package.
     * @return Optional containing package associated with the given UID and publisher UID.
     *         Empty Optional if there is no such package.
     * @throws FMEServerException          if an internal error occurs
     */
    Optional<IFMEPackage> getPackage(String uid, String publisherUid) throws FMEServerException;


    /**
     * Returns the database ID for the UID and publisher UID pair, or an empty Optional when no
     * such package is registered.
     */
    Optional<Integer> getPackageID(String uid, String publisherUid)  throws FMEServerException;

    boolean packageExists(String uid, String publisherUid) throws FMEServerException;
}
