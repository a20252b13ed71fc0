/*
 * Reads shared resource definitions from a configuration file and writes them into the server's
 * shared resource store. init builds the configuration object from properties, logging the error
 * and returning false on failure. loadConfigParams needs init to have succeeded first, since it
 * reads mpConfig_. It walks every definition inside one execute call, builds a resource object
 * with type-specific keywords, then updates the resource of the same name if one exists or adds it
 * with an owner and roles. File-based definitions whose path kind contradicts a FILE or NETWORK
 * type are skipped with a warning.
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

public class SharedResourceConfigFileManager extends SharedResourceManager {

    /**
     * Set only by a successful init; stays null if init fails, so a later loadConfigParams would
     * throw a NullPointerException.
     */
    private SharedResourceConfigurationFile mpConfig_;


    public SharedResourceConfigFileManager(FMEServerDBConnectionPool db, MessageLogger msgLogger, IFMEResourceBundle resourceBundle, Properties configProperties, IFMEAuthorizationProvider authorizationProvider, IFMEEncryptionKeyAccessorDB keyAccessor) {
        super(db,msgLogger,resourceBundle,configProperties,authorizationProvider,keyAccessor);
    }

    @Override
    public boolean init(Properties configProperties) {
        try {
            // Create the configuration object from the config properties.
            mpConfig_ = new SharedResourceConfigurationFile(configProperties,msgLogger_);
            return true;
        }
        catch(FMEServerException ex) {
            msgLogger_.error(ex.getMessage());
            return false;
        }
    }

    @Override
    public void loadConfigParams() throws FMEServerException {
        // The whole loop runs as one call to execute, so every definition is processed through
        // that single transaction wrapper.
        execute( (ManagerBase.TransactionWithoutReturn) () -> {
            // Get all the shared resources defined in the configuration file
            Map<String,SharedResourceInfo> mpDefs = mpConfig_.getSharedResourceInfos();
            // Initialize the shared resources from the configuration data
            for (SharedResourceInfo mp : mpDefs.values()) {
                String mpType = mp.getType();
                String mpName = mp.getName();
                String mpDisplayName = mp.getDisplayName();
                String mpDescription = mp.getDescription();
                boolean isMigratable = mp.isMigratable();
                List<String> defaultRolesToAssign = mp.getSecurityDefaultRoles();
                String defaultOwner = mp.getSecurityDefaultOwner();
                // The resource object is built fresh from the definition on each pass; the keyword
                // properties below are added to it before it is stored.
                IFMESharedResource sharedResource = new FMESharedResource(null,mpType,mpName,mpDisplayName,mpDescription,isMigratable,defaultOwner,false,false);
                // loggable attributes
                String mpDir = "";
                String mpBucket = "";
                String mpFolder = "";
                if (mp instanceof FileSharedResourceInfo) {
                    FileSharedResourceInfo fileInfo = (FileSharedResourceInfo)mp;
                    mpDir = fileInfo.getDir();
                    // The type must match the path kind reported by isNetworkPath: for example, a
                    // NETWORK resource with a local path or a FILE resource with a network path is
                    // skipped. continue bypasses the store update and the final log line for that
                    // definition.
                    if (mpType.equals("NETWORK") && !isNetworkPath(mpDir)) {
                        msgLogger_.warn("Shared resource " + mpName + " was not added because it is of NETWORK type but configured with local file path. Please use FILE type instead.");
                        continue;
                    }
                    if (mpType.equals("FILE") && isNetworkPath(mpDir)) {
                        msgLogger_.warn("Shared resource " + mpName + " was not added because it is of FILE type but configured with network file path. Please use NETWORK type instead.");
                        continue;
                    }
                    IFMEPropertyAccessor propAcc = sharedResource.getPropertyAccessor();
                    propAcc.setProperty("KEYWORDS", "DIR", mpDir);
                }
                else if (mp instanceof S3SharedResourceInfo) {
                    S3SharedResourceInfo s3Info = (S3SharedResourceInfo)mp;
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
                // if the shared resource already exists, set its new properties
                if (sharedResourceExistsHelper(mpName)) {
                    updateSharedResourceHelper(sharedResource);
                }
                // otherwise add the shared resource to the list of shared resources
                else {
                    // if there are no default roles defined, find out all the existing user role names in the system
                    // and set them as the default roles to assign
                    if (defaultRolesToAssign == null || defaultRolesToAssign.isEmpty()) {
                        defaultRolesToAssign = new ArrayList<>();
                        // try-with-resources closes the result set even if reading a row throws;
                        // role names come from the first column.
                        try (ResultSet rsAllUserRoles = db_.getAllUserRoleNames()) {
                            while (rsAllUserRoles.next()) {
                                String roleName = rsAllUserRoles.getString(1);
                                defaultRolesToAssign.add(roleName);
                            }
                        }
                    }
                    addSharedResourceHelper(defaultOwner, sharedResource, defaultRolesToAssign);
                }
                // Log the shared resource loaded from the config file
                if (mp instanceof FileSharedResourceInfo) {
                    msgLogger_.inform(408602,new Object[]{mpType,mpName,mpDisplayName,mpDescription,isMigratable,mpDir});
                }
                else if (mp instanceof S3SharedResourceInfo) {
                    msgLogger_.inform(408614,new Object[]{mpType,mpName,mpDisplayName,mpDescription,isMigratable,mpBucket,mpFolder});
                }
            }
        } );
    }
}
