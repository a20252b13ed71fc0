/*
 * Loads shared-resource definitions from a configuration file into the database-backed
 * shared-resource store. init must run first to parse the configuration into mpConfig_;
 * loadConfigParams then walks every definition inside one transaction passed to execute. Each
 * definition becomes an FMESharedResource whose KEYWORDS properties hold a directory for file
 * entries, or bucket, folder and keys for S3 entries. File entries whose path kind contradicts
 * their type are skipped. Resources that already exist are updated; new ones are added with the
 * configured owner and roles, and the roles default to every user role in the database.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.sharedresource.FMESharedResource;
import COM.elrolix.fmeserver.api.sharedresource.IFMESharedResource;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessorDB;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.fmeserver.sharedresource.FileSharedResourceInfo;
import COM.elrolix.fmeserver.sharedresource.S3SharedResourceInfo;
import COM.elrolix.fmeserver.sharedresource.SharedResourceConfigurationFile;
import COM.elrolix.fmeserver.sharedresource.SharedResourceInfo;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class SharedResourceConfigFileManager extends SharedResourceManager {
   /**
    * Null until init succeeds; loadConfigParams reads it without a check.
    */
   private SharedResourceConfigurationFile mpConfig_;

   public SharedResourceConfigFileManager(final FMEServerDBConnectionPool db, final MessageLogger msgLogger,
                                          final IFMEResourceBundle resourceBundle, final Properties configProperties,
                                          final IFMEAuthorizationProvider authorizationProvider,
                                          final IFMEEncryptionKeyAccessorDB keyAccessor) {
      super(db, msgLogger, resourceBundle, configProperties, authorizationProvider, keyAccessor);
   }

   /**
    * Returns false, after logging the error, when the configuration file cannot be loaded.
    */
   public boolean init(final Properties configProperties) {
      try {
         mpConfig_ = new SharedResourceConfigurationFile(configProperties, msgLogger_);
         return true;
      } catch (final FMEServerException e) {
         msgLogger_.error(e.getMessage());
         return false;
      }
   }

   public void loadConfigParams() throws FMEServerException {
      execute((ManagerBase.TransactionWithoutReturn) () -> {
         final Map<String, SharedResourceInfo> mpDefs = mpConfig_.getSharedResourceInfos();

         for (final SharedResourceInfo mp : mpDefs.values()) {
            final String mpType = mp.getType();
            final String mpName = mp.getName();
            final String mpDisplayName = mp.getDisplayName();
            final String mpDescription = mp.getDescription();
            final boolean isMigratable = mp.isMigratable();
            List<String> defaultRolesToAssign = mp.getSecurityDefaultRoles();
            final String defaultOwner = mp.getSecurityDefaultOwner();
            // An owner name with no account raises NOT_FOUND, which leaves the lambda and ends the
            // whole load, not only this entry.
            final UUID defaultOwnerId = db_.getUserAccountID(defaultOwner).orElseThrow(() -> new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResSecUserAccountNotExist)));
            // Built with a null first argument and the last two flags false; only the keyword
            // properties below differ by entry kind.
            final IFMESharedResource sharedResource =
                  new FMESharedResource(null, mpType, mpName, mpDisplayName, mpDescription, isMigratable, false, false);

            // Defaults to empty so the final log call has values even for the kind not taken.
            String mpDir = "";
            String mpBucket = "";
            String mpFolder = "";

            if (mp instanceof final FileSharedResourceInfo fileInfo) {
               mpDir = fileInfo.getDir();
               // The path kind must agree with the type: for example, a NETWORK entry whose dir is
               // a local path is skipped with a warning, and so is a FILE entry whose dir is a
               // network path.
               if (mpType.equals("NETWORK") && !isNetworkPath(mpDir)) {
                  msgLogger_.warn("Shared resource " + mpName + " was not added because it is of "
                                  + "NETWORK" + " type but configured with "
                                  + "local file path. Please use " + "FILE" + " type instead.");
                  continue;
               } else if (mpType.equals("FILE") && isNetworkPath(mpDir)) {
                  msgLogger_.warn("Shared resource " + mpName + " was not added because it is of "
                                  + "FILE" + " type but configured with "
                                  + "network file path. Please use " + "NETWORK"
                                  + " type instead.");
                  continue;
               }
               final IFMEPropertyAccessor propAcc = sharedResource.getPropertyAccessor();
               propAcc.setProperty("KEYWORDS", "DIR", mpDir);
            } else if (mp instanceof final S3SharedResourceInfo s3Info) {
               mpBucket = s3Info.getBucket();
               mpFolder = s3Info.getFolder();
               final String accessKeyID = s3Info.getAccessKeyID();
               final String secretAccessKey = s3Info.getSecretAccessKey();
               final IFMEPropertyAccessor propAcc = sharedResource.getPropertyAccessor();
               propAcc.setProperty("KEYWORDS", "BUCKET", mpBucket);
               propAcc.setProperty("KEYWORDS", "FOLDER", mpFolder);
               propAcc.setProperty("KEYWORDS", "ACCESS_KEY_ID", accessKeyID);
               propAcc.setProperty("KEYWORDS", "SECRET_ACCESS_KEY", secretAccessKey);
            }

            // An existing resource is only updated, so its owner and roles are left untouched.
            if (sharedResourceExistsHelper(mpName)) {
               updateSharedResourceHelper(sharedResource);
            } else {
               // When no roles are configured, every user role in the database is granted; with
               // three roles in the database, all three are assigned.
               if (defaultRolesToAssign == null || defaultRolesToAssign.isEmpty()) {
                  defaultRolesToAssign = new ArrayList<>();
                  // The try-with-resources closes the result set even when reading a row fails.
                  try (ResultSet rsAllUserRoles = db_.getAllUserRoleNames()) {
                     while (rsAllUserRoles.next()) {
                        final String roleName = rsAllUserRoles.getString(1);
                        defaultRolesToAssign.add(roleName);
                     }
                  }
               }
               addSharedResourceHelper(defaultOwnerId, sharedResource, defaultRolesToAssign);
            }

            // Only file and S3 entries produce this confirmation message; entries of any other
            // kind are saved without one.
            if (mp instanceof FileSharedResourceInfo) {
               msgLogger_.inform(kResMPConfiguredFileSharedResource, mpType, mpName, mpDisplayName, mpDescription, isMigratable, mpDir);
            } else if (mp instanceof S3SharedResourceInfo) {
               msgLogger_.inform(kResMPConfiguredS3SharedResource, mpType, mpName, mpDisplayName, mpDescription, isMigratable, mpBucket, mpFolder);
            }
         }
      });
   }
}
