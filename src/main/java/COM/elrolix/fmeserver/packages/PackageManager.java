/*
 * Keeps the record of uploaded packages in the database and removes the engine file of a package
 * that a newer upload replaces. Call `init` first, because it builds the shared-resource file
 * system that `registerPackage` deletes old files through. `registerPackage` does its database
 * work inside one `execute` transaction, then deletes the old file afterwards. The lookup,
 * listing, existence and removal methods each wrap a single `db_` call in `execute` and cast the
 * untyped result back.
 */
package COM.elrolix.fmeserver.packages;

import COM.elrolix.fmeserver.FMEServerManagerBase;
import COM.elrolix.fmeserver.SharedResourceFileSystemManager;
import COM.elrolix.fmeserver.SharedResourceManager;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.packages.IFMEPackage;
import COM.elrolix.fmeserver.api.sharedresource.FMEPath;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessorDB;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;
import COM.elrolix.utility.packages.SemVer;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

public class PackageManager extends FMEServerManagerBase
        implements IPackageManager
{
    /**
     * Passed through to the `SharedResourceManager` that `init` builds.
     */
    private final IFMEEncryptionKeyAccessorDB keyAccessor_;
    /**
     * Null until `init` runs; `registerPackage` uses it only when it replaces a package with one
     * of a different version.
     */
    private SharedResourceFileSystemManager engineFilesystem_;


    public PackageManager(FMEServerDBConnectionPool database, MessageLogger logger, IFMEResourceBundle resourceBundle,
                          IFMEAuthorizationProvider authorizationProvider, IFMEEncryptionKeyAccessorDB keyAccessor)
    {
        super(database, logger, resourceBundle, authorizationProvider);
        keyAccessor_ = keyAccessor;
    }

    /* true on success */
    public boolean init(Properties configProperties, String resourcePath)
    {
        // Constructs the engine file system from the configuration and resource path, and always
        // reports success.
        SharedResourceManager sharedResourceManager
                = new SharedResourceManager(dbPool_, msgLogger_, resBundle_, configProperties, authorizationProvider_, keyAccessor_);

        engineFilesystem_ = new SharedResourceFileSystemManager(sharedResourceManager, msgLogger_, resBundle_,
                resourcePath, configProperties);

        return true;
    }


    @Override
    public void registerPackage(final IFMEPackage fpkg) throws FMEServerException
    {
        final String uid = fpkg.getUid();
        final String publisherUid = fpkg.getPublisherUid();
        final String name = fpkg.getName();
        final String version = fpkg.getVersion();
        final String filePath = fpkg.getFilePath();
        final long size = fpkg.getSize();

        // Looks up the current record, checks the version, then updates or inserts it, all in one
        // transaction; the lookup result is returned so the file cleanup below knows what was
        // replaced.
        Optional<IFMEPackage> oldPackage = (Optional<IFMEPackage>) execute((ManagerBase.Transaction) () ->
        {
            Optional<IFMEPackage> existing = db_.getPackage(uid, publisherUid);
            if (existing.isPresent())
            {
                // Throws before any update when the existing version ranks higher, so the record
                // and its file stay as they were.
                ensureUpgrade(existing.get(), fpkg);
                db_.updatePackage(uid, publisherUid, name, version, filePath, size);
                // Clears the remote engine entries keyed by the existing id, since the id is kept
                // while the version and path change.
                resetRemoteEnginePackageCache(existing.get().getId());
            }
            else
            {
                db_.insertPackage(uid, publisherUid, name, version, filePath, size);
            }

            return existing;
        });

        // Delete the old filesystem resource
        if (oldPackage.isPresent() && !oldPackage.get().getVersion().equals(version))
        {
            String replacedPath  = oldPackage.get().getFilePath();
            try
            {
                // Old file paths are stored without a leading slash, so one is prepended to form
                // the `FMEPath`.
                boolean deleted = engineFilesystem_.delete("FME_SHAREDRESOURCE_ENGINE",
                        new FMEPath("/" + replacedPath), false);

                // Deletion failures are only logged; the new registration stays in force.
                if (!deleted)
                {
                    msgLogger_.warn(IFMEServerInternalConstants.kPackageOldVersionNotDeleted, new Object[] { replacedPath });
                }
            }
            catch (FMEServerException e)
            {
                msgLogger_.warn(IFMEServerInternalConstants.kPackageOldVersionDeletionError,
                        new Object[] {replacedPath, e.getLocalizedMessage()});
            }
        }
    }


    /**
     * Equal versions pass, so the same package can be re-registered. For example, existing "2.0.0"
     * against candidate "1.5.0" gives a positive comparison and throws, while "1.5.0" against
     * "2.0.0" passes.
     */
    private void ensureUpgrade(IFMEPackage existing, IFMEPackage candidate) throws PackageDowngradeException
    {
        String existingVersion = existing.getVersion();
        String candidateVersion = candidate.getVersion();

        if (SemVer.compareAsStrings(existingVersion, candidateVersion) > 0)
        {
            // The message receives publisher uid, uid, existing version and candidate version, in
            // that order.
            throw new PackageDowngradeException(msgLogger_.getMessage(
                    IFMEServerInternalConstants.kResPackageNotDowngraded,
                    new Object[]{existing.getPublisherUid(), existing.getUid(), existingVersion, candidateVersion}),
                    existing, candidate);
        }
    }


    /** Resets the remote engine package cache by removing the package entries. */
    private void resetRemoteEnginePackageCache(long packageID) throws SQLException
    {
        db_.deleteRemoteEnginePackage(packageID);
    }


    @Override
    public List<IFMEPackage> getPackages(final long offset, final long limit) throws FMEServerException
    {
        return (List<IFMEPackage>) execute((ManagerBase.Transaction) () -> db_.getPackages(offset, limit));
    }


    @Override
    public Optional<IFMEPackage> getPackage(final String uid, final String publisherUid) throws FMEServerException
    {
        return (Optional<IFMEPackage>) execute((ManagerBase.Transaction) () -> db_.getPackage(uid, publisherUid));
    }


    @Override
    public Optional<Integer> getPackageID(final String uid, final String publisherUid) throws FMEServerException
    {
        return (Optional<Integer>) execute((ManagerBase.Transaction) () -> db_.getPackageID(uid, publisherUid));
    }


    @Override
    public boolean packageExists(final String uid, final String publisherUid) throws FMEServerException
    {
        return (Boolean) execute((ManagerBase.Transaction) () -> db_.packageExists(uid, publisherUid));
    }


    public boolean removePackage(String uid, String publisherUid) throws FMEServerException
    {
        // Returns whatever `deletePackage` reports; the package file on disk is not touched here.
        return (Boolean) execute((ManagerBase.Transaction) () -> db_.deletePackage(uid, publisherUid));
    }
}
