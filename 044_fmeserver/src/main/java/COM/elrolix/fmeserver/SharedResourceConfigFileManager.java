/*
 * Reads shared resource definitions from a configuration file and writes them into the
 * database-backed shared resource store. init builds the configuration object held in mpConfig_,
 * and it must succeed before loadConfigParams runs, because loadConfigParams reads that field.
 * loadConfigParams handles every definition inside one execute call. For each one it builds a
 * resource, attaches the file or S3 keyword properties, then either updates the existing resource
 * of that name or adds a new one with an owner and roles. Each stored file or S3 resource is then
 * logged.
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
     * Set only by init and null until init first succeeds, so calling loadConfigParams before that
     * throws a NullPointerException.
     */
    private SharedResourceConfigurationFile mpConfig_;

    public SharedResourceConfigFileManager(FMEServerDBConnectionPool db,
                                           MessageLogger msgLogger,
                                           IFMEResourceBundle resourceBundle,
                                           Properties configProperties,
                                           IFMEAuthorizationProvider authorizationProvider,
                                           IFMEEncryptionKeyAccessorDB keyAccessor) {
        super(db, msgLogger, resourceBundle, configProperties, authorizationProvider, keyAccessor);
    }

    /**
     * Logs the exception message and returns false instead of throwing when the configuration
     * cannot be built; the field then keeps its earlier value.
     */
    public boolean init(Properties configProperties) {
        try {
            mpConfig_ = new SharedResourceConfigurationFile(configProperties, msgLogger_);
            return true;
        } catch (FMEServerException e) {
            msgLogger_.error(e.getMessage());
        }
        return false;
    }

    public void loadConfigParams() throws FMEServerException {
        // A thrown exception leaves this lambda, so definitions after the failing one are not
        // processed.
        this.execute((ManagerBase.TransactionWithoutReturn) () -> {
            Map<String, SharedResourceInfo> mpDefs = mpConfig_.getSharedResourceInfos();
            for (SharedResourceInfo mp : mpDefs.values()) {
                String mpType = mp.getType();
                String mpName = mp.getName();
                String mpDisplayName = mp.getDisplayName();
                String mpDescription = mp.getDescription();
                boolean isMigratable = mp.isMigratable();
                List<String> defaultRolesToAssign = mp.getSecurityDefaultRoles();
                String defaultOwner = mp.getSecurityDefaultOwner();
                // The configured owner must match an existing user account; if it does not, the
                // NOT_FOUND exception stops the whole load, not just this resource.
                UUID defaultOwnerId = db_.getUserAccountID(defaultOwner).orElseThrow(() ->
                        new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                                resBundle_.getMessage(403214)));
                // Built before the type-specific branches so its property accessor can receive the
                // DIR or S3 keywords below.
                IFMESharedResource sharedResource = new FMESharedResource(null, mpType, mpName,
                        mpDisplayName, mpDescription, isMigratable, false, false);

                // Empty defaults give the final log call a value for whichever fields the resource
                // type does not set.
                String mpDir = "";
                String mpBucket = "";
                String mpFolder = "";
                if (mp instanceof FileSharedResourceInfo) {
                    FileSharedResourceInfo fileInfo = (FileSharedResourceInfo) mp;
                    mpDir = fileInfo.getDir();
                    // Type and path must agree: NETWORK needs a path that isNetworkPath accepts,
                    // and FILE needs one it rejects. A mismatched definition is skipped with a
                    // warning and the database is not touched.
                    if (mpType.equals("NETWORK") && !isNetworkPath(mpDir)) {
                        msgLogger_.warn("Shared resource " + mpName
                                + " was not added because it is of NETWORK type but configured with local file path."
                                + " Please use FILE type instead.");
                        continue;
                    } else if (mpType.equals("FILE") && isNetworkPath(mpDir)) {
                        msgLogger_.warn("Shared resource " + mpName
                                + " was not added because it is of FILE type but configured with network file path."
                                + " Please use NETWORK type instead.");
                        continue;
                    }
                    IFMEPropertyAccessor propAcc = sharedResource.getPropertyAccessor();
                    propAcc.setProperty("KEYWORDS", "DIR", mpDir);
                } else if (mp instanceof S3SharedResourceInfo) {
                    S3SharedResourceInfo s3Info = (S3SharedResourceInfo) mp;
                    mpBucket = s3Info.getBucket();
                    mpFolder = s3Info.getFolder();

                    String accessKeyID = s3Info.getAccessKeyID();
                    String secretAccessKey = s3Info.getSecretAccessKey();
                    IFMEPropertyAccessor propAcc = sharedResource.getPropertyAccessor();
                    propAcc.setProperty("KEYWORDS", "BUCKET", mpBucket);
                    propAcc.setProperty("KEYWORDS", "FOLDER", mpFolder);
                    propAcc.setProperty("KEYWORDS", "ACCESS_KEY_ID", accessKeyID);
                    propAcc.setProperty("KEYWORDS", "SECRET_ACCESS_KEY", secretAccessKey);
                }
                // Existence is matched by name only. The update call receives only the resource,
                // so the default owner and roles from the file take effect only when a resource is
                // added.
                if (sharedResourceExistsHelper(mpName)) {
                    updateSharedResourceHelper(sharedResource);
                } else {
                    // With no roles configured, a new resource gets every role name from the
                    // database; for example, an empty list with roles A and B stored gives [A, B].
                    // The try block closes the ResultSet.
                    if (defaultRolesToAssign == null || defaultRolesToAssign.isEmpty()) {
                        defaultRolesToAssign = new ArrayList<>();
                        try (ResultSet rsAllUserRoles = db_.getAllUserRoleNames()) {
                            while (rsAllUserRoles.next()) {
                                String roleName = rsAllUserRoles.getString(1);
                                defaultRolesToAssign.add(roleName);
                            }
                        }
                    }
                    addSharedResourceHelper(defaultOwnerId, sharedResource, defaultRolesToAssign);
                }
                // Reached only after the add or update returns, so skipped definitions never
                // produce this message.
                if (mp instanceof FileSharedResourceInfo) {
                    msgLogger_.inform(408602, mpType, mpName,
                            mpDisplayName, mpDescription, isMigratable, mpDir);
                } else if (mp instanceof S3SharedResourceInfo) {
                    msgLogger_.inform(408614, mpType, mpName,
                            mpDisplayName, mpDescription, isMigratable, mpBucket, mpFolder);
                }
            }
        });
    }
}
