/*
 * Keeps named shared resources in the database through db_ and sends file operations to a plugin
 * chosen by each resource's stored type. The database holds each resource's definition, its
 * category/name/value properties and its permissions. init must run first: it parses the
 * configuration into mpConfig_ and fills srPlugins_, which get() reads after looking up a
 * resource's type by name. Most public methods wrap their work in execute with a
 * ManagerBase.Transaction, and the private helpers expect to run inside one. Adding or updating a
 * NETWORK resource then restarts engines through a session pool that is created on first use.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEParameter;
import COM.elrolix.fmeserver.api.FMEProperty;
import COM.elrolix.fmeserver.api.FMEPropertyAccessor;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerSessionConnectionPool;
import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.IFMEParameter;
import COM.elrolix.fmeserver.api.IFMEProperty;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.IFMEServerConnectionInfo;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.fmeserver.api.sharedresource.FMESharedResource;
import COM.elrolix.fmeserver.api.sharedresource.FMESharedResourceStatus;
import COM.elrolix.fmeserver.api.sharedresource.FMESharedResourceUrlParam;
import COM.elrolix.fmeserver.api.sharedresource.IFMEFileInfo;
import COM.elrolix.fmeserver.api.sharedresource.IFMEPath;
import COM.elrolix.fmeserver.api.sharedresource.IFMESharedResource;
import COM.elrolix.fmeserver.api.sharedresource.IFMESharedResourceStatus;
import COM.elrolix.fmeserver.api.sharedresource.IFMESharedResourceUrlParam;
import COM.elrolix.fmeserver.database.FMEServerDBAccess;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.plugin.FileSharedResourcePlugin;
import COM.elrolix.fmeserver.plugin.ISharedResourcePlugin;
import COM.elrolix.fmeserver.plugin.S3SharedResourcePlugin;
import COM.elrolix.fmeserver.security.FMEAuthorizationHelper;
import COM.elrolix.fmeserver.security.FMEEncryption;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.fmeserver.sharedresource.FileSharedResourceInfo;
import COM.elrolix.fmeserver.sharedresource.ISharedResourceConstants;
import COM.elrolix.fmeserver.sharedresource.S3SharedResourceInfo;
import COM.elrolix.fmeserver.sharedresource.SharedResourceConfigurationFile;
import COM.elrolix.fmeserver.sharedresource.SharedResourceInfo;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.io.File;
import java.nio.channels.SocketChannel;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Besides its own contract, the class implements several constant interfaces. Operations on stored
 * definitions go straight to db_, while file-level operations check names and paths and then hand
 * off to an ISharedResourcePlugin.
 */
public class SharedResourceManager extends FMEServerManagerBase
                                   implements ISharedResourceManager, IUtilityConstants, IFMEServerInternalConstants, ISharedResourceConstants, IFMEServerMessageConstants {

    /**
     * Set once in the constructor and only returned by getResourcePath. Every plugin in srPlugins_
     * is built with this manager, so plugins can reach it from there.
     */
    private final String                            resourcePath_;
    /**
     * Null until init parses the configuration. loadConfigParams dereferences it, so calling
     * loadConfigParams before a successful init throws a NullPointerException.
     */
    private SharedResourceConfigurationFile         mpConfig_;
    /**
     * The properties given to the constructor. getProperty and getLongProperty read from here, and
     * NETWORK add and update pass them to restartEngines. The Properties given to init go only to
     * the configuration file parser, not into this field.
     */
    private final Properties                        configProperties_;
    /**
     * Created lazily inside synchronized(this) in restartEngines, so concurrent restarts build
     * only one pool, and later restarts reuse it.
     */
    private FMEServerSessionConnectionPool          coreSessionPool_ = null;
    /**
     * Maps a type name (FILE, NETWORK, AWS_S3) to its plugin and is filled by
     * registerSharedResourcePlugins during init. get() returns null for any type without an entry,
     * including every type when init failed before registration.
     */
    private final Map<String, ISharedResourcePlugin> srPlugins_ = new ConcurrentHashMap<>();

    /**
     * Only stores its collaborators. Parsing the configuration and registering plugins wait until
     * init.
     */
    public SharedResourceManager(FMEServerDBAccess db,
                                 MessageLogger msgLogger,
                                 IFMEResourceBundle resourceBundle,
                                 Properties configProperties,
                                 String resourcePath,
                                 IFMEAuthorizationProvider authorizationProvider) {
        super(db, msgLogger, resourceBundle, authorizationProvider);
        this.configProperties_ = configProperties;
        this.resourcePath_ = resourcePath;
    }

    /**
     * Returns null for a missing key after logging an error, leaving callers such as
     * getLongProperty to choose a fallback.
     */
    private String getProperty(String key) {
        String value = this.configProperties_.getProperty(key);
        if (value == null)
            msgLogger_.error(401805, new Object[]{key});

        return value;
    }

    /**
     * Worked cases: "600" returns 600. A missing key logs one error in getProperty and returns
     * defaultValue. "5m" throws NumberFormatException, which is swallowed; a second error is
     * logged below and defaultValue is returned.
     */
    private long getLongProperty(String key, long defaultValue) {
        String value = getProperty(key);
        if (value == null) {
            return defaultValue;
        }

        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            //pass through without losing defaultValue
        }

        // Reached only when the value was present but not a valid long.
        msgLogger_.error(401806, new Object[]{key});
        return defaultValue;
    }

    /**
     * Stops at once if the base class init fails. Otherwise it builds the configuration file
     * reader from the given properties and registers the plugins. An FMEServerException from
     * parsing is logged and reported as false.
     */
    @Override
    public boolean init(Properties configProperties) {
        if (!super.init(configProperties))
            return false;

        try {
            mpConfig_ = new SharedResourceConfigurationFile(configProperties, msgLogger_);
            // Runs only after the configuration parsed, so a parse failure leaves srPlugins_
            // empty.
            registerSharedResourcePlugins();
            return true;
        } catch (FMEServerException e) {
            msgLogger_.error(e.getMessage());
            return false;
        }
    }

    /**
     * Syncs the database with the shared resources defined in the configuration, all inside one
     * transaction. Each definition becomes an FMESharedResource with no id, with both its
     * shareable and updatable flags false. The type's keyword properties are attached. A
     * definition whose name already exists overwrites the stored row and properties; otherwise it
     * is inserted with its default owner and roles. Any exception leaves execute, and the
     * remaining definitions are not processed.
     */
    public void loadConfigParams() throws FMEServerException {
        this.execute(
            new ManagerBase.Transaction<Void>() {
                @Override
                public Void execute() throws SQLException, FMEServerException {
                    // A definition that is neither file-based nor S3 is still inserted or updated,
                    // but it carries no keyword properties and produces no log line.
                    Map<String, SharedResourceInfo> mpDefs = mpConfig_.getSharedResourceInfos();
                    for (SharedResourceInfo mp : mpDefs.values()) {
                        String mpType = mp.getType();
                        String mpName = mp.getName();
                        String mpDisplayName = mp.getDisplayName();
                        String mpDescription = mp.getDescription();
                        boolean isMigratable = mp.isMigratable();
                        List<String> defaultRolesToAssign = mp.getSecurityDefaultRoles();
                        String defaultOwner = mp.getSecurityDefaultOwner();
                        // set mpMigratable by mp.isMigratable(); value
                        // set mpUpdatable_ to false since it is set in the config file
                        IFMESharedResource sharedResource =
                                new FMESharedResource(null, mpType, mpName, mpDisplayName, mpDescription, isMigratable, defaultOwner, false, false);

                        String mpDir = "";
                        String mpBucket = "";
                        String mpFolder = "";
                        if (mp instanceof FileSharedResourceInfo) {
                            FileSharedResourceInfo fileInfo = (FileSharedResourceInfo) mp;
                            mpDir = fileInfo.getDir();

                            // confirm the types with the file paths used in the config file
                            if (mpType.equals("NETWORK") && !isNetworkPath(mpDir)) {
                                msgLogger_.warn("Shared resource " + mpName
                                        + " was not added because it is of NETWORK type but configured with local file path. Please use FILE type instead.");
                                continue;
                            }
                            if (mpType.equals("FILE") && isNetworkPath(mpDir)) {
                                msgLogger_.warn("Shared resource " + mpName
                                        + " was not added because it is of FILE type but configured with network file path. Please use NETWORK type instead.");
                                continue;
                            }

                            IFMEPropertyAccessor propAcc = sharedResource.getPropertyAccessor();
                            // Stored under category KEYWORDS, key DIR, which is the same key
                            // checkSharedResourceAllowed reads for NETWORK resources.
                            propAcc.setProperty("KEYWORDS", "DIR", mpDir);
                        } else if (mp instanceof S3SharedResourceInfo) {
                            S3SharedResourceInfo s3Info = (S3SharedResourceInfo) mp;
                            mpBucket = s3Info.getBucket();
                            mpFolder = s3Info.getFolder();
                            String accessKeyID = s3Info.getAccessKeyID();
                            String secretAccessKey = s3Info.getSecretAccessKey();

                            // The credentials go in as plain property values. addProperties
                            // encrypts only SECRET_ACCESS_KEY when it writes the rows.
                            IFMEPropertyAccessor propAcc = sharedResource.getPropertyAccessor();
                            propAcc.setProperty("KEYWORDS", "BUCKET", mpBucket);
                            propAcc.setProperty("KEYWORDS", "FOLDER", mpFolder);
                            propAcc.setProperty("KEYWORDS", "ACCESS_KEY_ID", accessKeyID);
                            propAcc.setProperty("KEYWORDS", "SECRET_ACCESS_KEY", secretAccessKey);
                        }

                        /*
                         * Always update connection properties
                         */
                        if (sharedResourceExistsHelper(mpName)) {
                            // An existing row is rewritten without the isUpdatable check that
                            // updateSharedResource applies. Its owner and roles are left
                            // untouched, because only the insert branch uses defaultOwner and
                            // defaultRolesToAssign.
                            updateSharedResourceHelper(sharedResource);
                        } else {
                            // A null or empty role list falls back to every role the database
                            // returns, taking the role name from column 2 of each getAllUserRoles
                            // row.
                            if (defaultRolesToAssign == null || defaultRolesToAssign.isEmpty()) {
                                defaultRolesToAssign = new ArrayList<>();
                                try (ResultSet rsAllUserRoles = db_.getAllUserRoles()) {
                                    while (rsAllUserRoles.next()) {
                                        String roleName = rsAllUserRoles.getString(2);
                                        defaultRolesToAssign.add(roleName);
                                    }
                                }
                            }
                            // Inserts the row, its properties and its permissions, granting each
                            // listed role.
                            addSharedResourceHelper(defaultOwner, sharedResource, defaultRolesToAssign.toArray(new String[defaultRolesToAssign.size()]));
                        }

                        // log the shared resource added in the server log
                        if (mp instanceof FileSharedResourceInfo) {
                            // Logged only after the insert or update succeeded; skipped
                            // definitions never reach this point.
                            msgLogger_.inform(408602,
                                    new Object[]{mpType, mpName, mpDisplayName, mpDescription, isMigratable, mpDir});
                        } else if (mp instanceof S3SharedResourceInfo) {
                            msgLogger_.inform(408614,
                                    new Object[]{mpType, mpName, mpDisplayName, mpDescription, isMigratable, mpBucket, mpFolder});
                        }
                    }
                    return null;
                }
            }
        );
    }

    /**
     * Finds the resource's stored type by name and returns the plugin registered for it. An
     * unknown name throws NOT_FOUND. A stored type without a registered plugin yields null; the
     * update and remove helpers check for that.
     */
    private ISharedResourcePlugin get(String sharedResourceName) throws SQLException, FMEServerException {
        IFMESharedResource res = getSharedResourceHelper(sharedResourceName);
        if (res == null) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                    resBundle_.getMessage(408616, new Object[] { sharedResourceName }));
        }

        return srPlugins_.get(res.getType());
    }

    /**
     * FILE and NETWORK get separate instances of the same class. Each instance receives this
     * manager, and cache refresh and eviction calls go to the instance registered for the
     * resource's type.
     */
    private void registerSharedResourcePlugins() {
        // File and network are handled by the same shared resource plugin.
        srPlugins_.put("FILE", new FileSharedResourcePlugin(this));
        srPlugins_.put("NETWORK", new FileSharedResourcePlugin(this));

        srPlugins_.put("AWS_S3", new S3SharedResourcePlugin(this));
    }

    public MessageLogger getLogger() {
        return msgLogger_;
    }

    public IFMEResourceBundle getResourceBundle() {
        return resBundle_;
    }

    public String getResourcePath() {
        return this.resourcePath_;
    }

    /**
     * Returns column 1 of every row of getAllSharedResourceTypes, in query order, or an empty list
     * when there are none. The list comes from the database, independently of srPlugins_.
     */
    @Override
    public List<String> getSharedResourceTypes() throws FMEServerException {
        return this.execute(
            new ManagerBase.Transaction<List<String>>() {
                @Override
                public List<String> execute() throws SQLException, FMEServerException {
                    List<String> sharedResourceTypes = new ArrayList<>();
                    try (ResultSet rs = db_.getAllSharedResourceTypes()) {
                        while (rs.next()) {
                            String sharedResourceType = rs.getString(1);
                            sharedResourceTypes.add(sharedResourceType);
                        }
                    }
                    return sharedResourceTypes;
                }
            }
        );
    }

    /**
     * Public form that runs the check in its own transaction. Code already inside a transaction
     * calls sharedResourceExistsHelper directly.
     */
    @Override
    public boolean sharedResourceExists(String name) throws FMEServerException {
        return this.execute(
            new ManagerBase.Transaction<Boolean>() {
                @Override
                public Boolean execute() throws SQLException, FMEServerException {
                    return sharedResourceExistsHelper(name);
                }
            }
        );
    }

    /**
     * True when the name query yields at least one row. The ResultSet is closed by
     * try-with-resources whichever way the method returns.
     */
    private boolean sharedResourceExistsHelper(String name) throws SQLException {
        try (ResultSet rs = db_.getSharedResourceByName(name)) {
            return rs.next();
        }
    }

    /**
     * Converts a type name into its database id (column 1). An unknown type throws an
     * FMEServerException without a typed category. Add and update call this before writing
     * anything, so an unknown type stops them before any row changes.
     */
    private long getSharedResourceTypeIDByName(String type) throws SQLException, FMEServerException {
        try (ResultSet rs = db_.getSharedResourceTypeIDByName(type)) {
            if (!rs.next()) {
                throw new FMEServerException(resBundle_.getMessage(408627, new Object[0]));
            }
            return rs.getLong(1);
        }
    }

    /**
     * Writes one database row per property across all categories, holding the category, name,
     * value and the property's attributes encoded as XML. A new attribute map is built for each
     * property, so attributes never carry over from one property to the next.
     */
    private void addProperties(IFMEPropertyAccessor propAccessor, long sharedResourceID , String sharedResourceName) throws SQLException {
        List<String> servicePropCategories = propAccessor.getAllPropertyCategories();
        for (String propCategory : servicePropCategories) {
            List<IFMEProperty> serviceProps = propAccessor.getAllPropertyObjects(propCategory);
            for (IFMEProperty property : serviceProps) {
                Map<String, String> attribs = new HashMap<>();
                List<String> attribNames = property.getAllAttributeNames();
                for (String propName : attribNames) {
                    String propValue = property.getAttribute(propName);
                    attribs.put(propName, propValue);
                }
                //Encrypt the secret key as we are storing it in the database.
                String propertyValue = property.getValue();
                try {
                    // The name match is exact and case-sensitive, and it applies in any category;
                    // every other value is stored as given.
                    if (property.getName() != null && property.getName().equals("SECRET_ACCESS_KEY")) {
                        propertyValue = FMEEncryption.encryptPassword(property.getValue());
                    }
                } catch (FMEServerException e) {
                    msgLogger_.warn(408623, new Object[]{property.getName(), sharedResourceName, e.getMessage()});
                    // Logged with the property and resource names, then rethrown as SQLException
                    // so it leaves the transaction like a database error. No later properties of
                    // this resource are inserted.
                    throw new SQLException(e.getMessage(), e);
                }
                db_.insertSharedResourceProp(sharedResourceID,
                                             propCategory,
                                             property.getName(),
                                             propertyValue,
                                             FMEProperty.encodeAttribsAsXML(attribs));
            }
        }
    }

    /**
     * Rejects a name that fails isLegalName, listing the forbidden characters in the message, and
     * then delegates to importSharedResource. Import itself does not check the name, so it accepts
     * names that this method refuses.
     */
    @Override
    public void addSharedResource(String owner, IFMESharedResource sharedResource) throws FMEServerException {
        if (!FMEServerUtils.isLegalName(sharedResource.getName()))
        {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                                         resBundle_.getMessage(403479,
                                                               new Object[] {sharedResource.getName(), "\\/:*?\"<>|&='+%#"}));
        }

        importSharedResource(owner, sharedResource);
    }

    /**
     * The conflict check and the insert share one transaction, and no extra roles are granted
     * because an empty array is passed. The NETWORK engine restart runs only after execute
     * returns. Any restart failure is logged inside restartEngines and does not reach the caller.
     */
    @Override
    public void importSharedResource(String owner, IFMESharedResource sharedResource) throws FMEServerException {
        this.execute(
            new ManagerBase.Transaction<Void>() {
                @Override
                public Void execute() throws SQLException, FMEServerException {
                    if (sharedResourceExistsHelper(sharedResource.getName())) {
                        throw new FMEServerException(FMEServerException.FMEServerExceptionType.CONFLICT,
                                                     resBundle_.getMessage(408628,
                                                                           new Object[] {sharedResource.getName()}));
                    }
                    addSharedResourceHelper(owner, sharedResource, new String[0]);
                    return null;
                }
            }
        );

        if (sharedResource.getType().equals("NETWORK")) {
            restartEngines(configProperties_);
        }
    }

    /**
     * The order matters. The row is inserted first, the new id is read from
     * getSharedResourceLastInsertID, and the properties are then written under that id. Finally
     * the permissions are added under the SharedResources application, keyed by the resource name.
     */
    private void addSharedResourceHelper(String owner, IFMESharedResource sharedResource, String[] defaultRolesToAssign)
                                         throws SQLException, FMEServerException {
        db_.insertSharedResource(getSharedResourceTypeIDByName(sharedResource.getType()),
                                 sharedResource.getName(),
                                 sharedResource.getDisplayName(),
                                 sharedResource.getDescription(),
                                 sharedResource.isMigratable(),
                                 sharedResource.isUpdatable());
        // The id is read right after the insert, so no other insert may run on db_ between the two
        // calls, or the properties would attach to the wrong row.
        long sharedResourceID = db_.getSharedResourceLastInsertID();
        addProperties(sharedResource.getPropertyAccessor(), sharedResourceID, sharedResource.getName());

        FMEAuthorizationHelper.addSecurityPermissions(db_,
                                           "SharedResources",
                                           sharedResource.getName(),
                                           sharedResource.getDisplayName(),
                                           sharedResource.getName(),
                                           owner,
                                           defaultRolesToAssign);
    }

    /**
     * Checks that the resource exists and is updatable before rewriting it, so
     * configuration-defined resources, whose updatable flag is false, are refused here. NETWORK
     * resources trigger an engine restart after the transaction.
     */
    @Override
    public void updateSharedResource(IFMESharedResource sharedResource) throws FMEServerException {
        this.execute(
            new ManagerBase.Transaction<Void>() {
                @Override
                public Void execute() throws SQLException, FMEServerException {
                    if(!sharedResourceExistsHelper(sharedResource.getName())) {
                        throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                                                     resBundle_.getMessage(408616,
                                                                           new Object[] {sharedResource.getName()}));
                    }
                    // Opens its own execute call nested inside this transaction.
                    ensureSharedResourceUpdatable(sharedResource.getName());
                    updateSharedResourceHelper(sharedResource);
                    return null;
                }
            }
        );

        if (sharedResource.getType().equals("NETWORK")) {
            restartEngines(configProperties_);
        }
    }

    /**
     * Reads the id from column 1 of the name query and updates the main row by name, with the type
     * id resolved first. It then replaces the whole property set and finally asks the type's
     * plugin to refresh its cache entry for this name.
     */
    private void updateSharedResourceHelper(IFMESharedResource sharedResource) throws SQLException, FMEServerException {
        String name = sharedResource.getName();
        try (ResultSet rsSharedResourceID = db_.getSharedResourceByName(name)) {
            if (!rsSharedResourceID.next()) {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                                             resBundle_.getMessage(408616, new Object[] {name}));
            }
            long sharedResourceID = rsSharedResourceID.getLong(1);
            boolean updated = db_.updateSharedResource(getSharedResourceTypeIDByName(sharedResource.getType()),
                                                       name,
                                                       sharedResource.getDisplayName(),
                                                       sharedResource.getDescription(),
                                                       sharedResource.isMigratable(),
                                                       sharedResource.isUpdatable());
            // Delete-then-add replaces everything, so a property missing from the passed resource
            // is dropped rather than kept.
            db_.deleteSharedResourcePropsByID(sharedResourceID);
            addProperties(sharedResource.getPropertyAccessor(), sharedResourceID, name);
            // The updated flag is tested only after the properties have been rewritten; when it is
            // false, the method throws before the plugin cache is refreshed.
            if (!updated)
                throw new FMEServerException(resBundle_.getMessage(408629, new Object[] {name}));

            // get re-reads the row by name, so the refresh goes to the plugin for the type now
            // stored.
            ISharedResourcePlugin plugin = get(name);
            if (plugin != null) {
                plugin.refreshSharedResourceInCache(name);
            }
        }
    }

    /**
     * Throws NOT_FOUND for an unknown name and refuses resources that are not updatable. It
     * returns the deletion flag reported by the database.
     */
    @Override
    public boolean removeSharedResource(String name) throws FMEServerException {
        return this.execute(
            new ManagerBase.Transaction<Boolean>() {
                @Override
                public Boolean execute() throws SQLException, FMEServerException {
                    if (!sharedResourceExistsHelper(name)) {
                        throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                                                     resBundle_.getMessage(408616, new Object[] {name}));
                    }
                    ensureSharedResourceUpdatable(name);
                    return removeSharedResourceHelper(name);
                }
            }
        );
    }

    /**
     * The plugin is looked up before the row is deleted because get needs the stored type. After
     * deletion the same lookup would throw NOT_FOUND. The row, its application resource entry and
     * the plugin cache entry are removed in that order.
     */
    private boolean removeSharedResourceHelper(String name) throws SQLException, FMEServerException {
        if (!sharedResourceExistsHelper(name))
            return false;

        ISharedResourcePlugin plugin = get(name);

        boolean deleted = db_.deleteSharedResource(name);
        db_.removeApplicationResourceByName("SharedResources", name);
        if (plugin != null) {
            plugin.removeSharedResourceFromCache(name);
        }

        return deleted;
    }

    /**
     * Paging arguments go straight to the database query along with the identity's id.
     * isPermittedToShare is computed once for the page, and each row then costs two more queries
     * in getSharedResourceHelper, one for the type and one for the properties.
     */
    @Override
    public List<IFMESharedResource> getSharedResources(IFMEIdentity identity, long startIndex, long numResults) throws FMEServerException {
        return this.execute(
            new ManagerBase.Transaction<List<IFMESharedResource>>() {
                @Override
                public List<IFMESharedResource> execute() throws SQLException, FMEServerException {
                    try (ResultSet rsSharedResources = db_.getSharedResources(identity.getID(), startIndex, numResults)) {
                        boolean isPermittedToShare = isPermittedToShare(identity);
                        List<IFMESharedResource> sharedresources = new ArrayList<>();
                        while (rsSharedResources.next()) {
                            IFMESharedResource fmeSharedResource = getSharedResourceHelper(rsSharedResources, identity, isPermittedToShare);
                            sharedresources.add(fmeSharedResource);
                        }
                        return sharedresources;
                    }
                }
            }
        );
    }

    /**
     * Rows are chosen by the owner's userName. The sharing permission is forced to true, so each
     * row's shareable flag depends only on isShareable with that identity and the row's owner.
     */
    @Override
    public List<IFMESharedResource> getSharedResourcesOwned(IFMEIdentity identity, String userName, long startIndex, long numResults) throws FMEServerException {
        return this.execute(
            new ManagerBase.Transaction<List<IFMESharedResource>>() {
                @Override
                public List<IFMESharedResource> execute() throws SQLException, FMEServerException {
                    try (ResultSet rsSharedResources = db_.getSharedResourcesByOwner(userName, startIndex, numResults)) {
                        List<IFMESharedResource> sharedresources = new ArrayList<>();
                        while (rsSharedResources.next()) {
                            sharedresources.add(getSharedResourceHelper(rsSharedResources, identity, true));
                        }
                        return sharedresources;
                    }
                }
            }
        );
    }

    /**
     * Returns the count from column 1. A query that yields no row throws instead of returning 0.
     */
    @Override
    public long getNumSharedResources(String userName) throws FMEServerException {
        return this.execute(
            new ManagerBase.Transaction<Long>() {
                @Override
                public Long execute() throws SQLException, FMEServerException {
                    try (ResultSet rs = db_.getNumSharedResources(userName)) {
                        if (!rs.next()) {
                            throw new FMEServerException(resBundle_.getMessage(408630, new Object[] {}));
                        }
                        // return the num of Shared Resources
                        return rs.getLong(1);
                    }
                }
            }
        );
    }

    /**
     * Same shape as getNumSharedResources, restricted to resources owned by userName.
     */
    @Override
    public long getNumSharedResourcesOwned(String userName) throws FMEServerException {
        return this.execute(
            new ManagerBase.Transaction<Long>() {
                @Override
                public Long execute() throws SQLException, FMEServerException {
                    try (ResultSet rs = db_.getNumSharedResourcesByOwner(userName)) {
                        if (!rs.next()) {
                            throw new FMEServerException(resBundle_.getMessage(408630, new Object[] {}));
                        }
                        // return the num of Shared Resources
                        return rs.getLong(1);
                    }
                }
            }
        );
    }

    /**
     * The existence check turns a missing name into NOT_FOUND instead of a null result; the helper
     * then runs the name query a second time.
     */
    @Override
    public IFMESharedResource getSharedResource(IFMEIdentity identity, String mpName) throws FMEServerException {
        return this.execute(
            new ManagerBase.Transaction<IFMESharedResource>() {
                @Override
                public IFMESharedResource execute() throws SQLException, FMEServerException {
                    if (!sharedResourceExistsHelper(mpName)) {
                        throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                                                     resBundle_.getMessage(408616, new Object[] {mpName}));
                    }
                    return getSharedResourceHelper(mpName, identity, isPermittedToShare(identity));
                }
            }
        );
    }

    /**
     * Delegates with no identity; the resulting shareable flag depends on how isPermittedToShare
     * and isShareable treat that.
     */
    @Override
    public IFMESharedResource getSharedResource(String mpName) throws FMEServerException {
        IFMEIdentity identity = null;
        return getSharedResource(identity, mpName);
    }

    /**
     * Internal lookup with no identity and no sharing permission. It returns null for an unknown
     * name, which get() turns into NOT_FOUND.
     */
    private IFMESharedResource getSharedResourceHelper(String mpName) throws SQLException, FMEServerException {
        IFMEIdentity identity = null;
        boolean isPermittedToShare = false;
        return getSharedResourceHelper(mpName, identity, isPermittedToShare);
    }

    /**
     * Uses only the first matching row and returns null when there is none.
     */
    private IFMESharedResource getSharedResourceHelper(String mpName, IFMEIdentity identity, boolean isPermittedToShare) throws SQLException, FMEServerException {
        try (ResultSet rs = db_.getSharedResourceByName(mpName)) {
            IFMESharedResource fmeSharedResource = null;

            if (rs.next()) {
                fmeSharedResource = getSharedResourceHelper(rs, identity, isPermittedToShare);
            }

            return fmeSharedResource;
        }
    }

    /**
     * Reads the current row, which the caller has already advanced. It expects column 1 to hold
     * the id, 2 the type id, 3 the name, 4 the display name, 5 the description, 6 migratable, 7
     * updatable and 8 the owner. Every query passed here must keep that layout: by name, paged
     * list and by owner.
     */
    private IFMESharedResource getSharedResourceHelper(ResultSet rs, IFMEIdentity identity, boolean isPermittedToShare) throws FMEServerException, SQLException {
        long sharedResourceID = rs.getLong(1);
        long sharedResourceTypeID = rs.getLong(2);

        String name = rs.getString(3);
        String displayName = rs.getString(4);
        String description = rs.getString(5);
        boolean isMigratable = rs.getBoolean(6);
        boolean isUpdatable = rs.getBoolean(7);
        String owner = rs.getString(8);

        String type;
        // A type id with no matching type row throws, so a dangling reference fails the whole
        // read.
        try (ResultSet rsSharedResourceType = db_.getSharedResourceTypeByID(sharedResourceTypeID)) {
            if (!rsSharedResourceType.next()) {
                throw new FMEServerException(resBundle_.getMessage(408627, new Object[0]));
            }
            type = rsSharedResourceType.getString(1);
        }

        // The shareable flag is worked out for each row from the identity, the row's owner and the
        // precomputed sharing permission.
        IFMESharedResource sharedResource = new FMESharedResource(null, type, name, displayName, description, isMigratable, owner, isShareable(identity, owner, isPermittedToShare), isUpdatable);
        // Cast to FMEPropertyAccessor to reach setProperty(FMEProperty). Any other accessor
        // implementation here would throw ClassCastException.
        FMEPropertyAccessor propAccessor = (FMEPropertyAccessor) sharedResource.getPropertyAccessor();
        try (ResultSet rsSharedResourceProps = db_.getSharedResourcePropsByID(sharedResourceID)) {
            while (rsSharedResourceProps.next()) {
                // Columns 2 to 5 of each property row are passed by position to FMEProperty's
                // constructor; column 1 is not read.
                propAccessor.setProperty(new FMEProperty(rsSharedResourceProps.getString(2), rsSharedResourceProps.getString(3), rsSharedResourceProps.getString(4), rsSharedResourceProps.getString(5)));
            }
        }
        return sharedResource;
    }

    /**
     * Resolves the plugin, which throws NOT_FOUND for an unknown resource, and returns the
     * plugin's answer with no further checks.
     */
    @Override
    public boolean exists(final String mpName, final IFMEPath path) throws FMEServerException {
        return this.execute(
            new ManagerBase.Transaction<Boolean>() {
                @Override
                public Boolean execute() throws SQLException, FMEServerException {
                    return get(mpName).exists(mpName, path);
                }
            }
        );
    }

    /**
     * The path must exist before the plugin streams it, and the whole transfer runs inside the
     * transaction. The channel is neither opened nor closed here, hence the resource warning
     * suppression, so the caller keeps ownership of it.
     */
    @Override
    public boolean download(final String mpName, final IFMEPath srcPath, final SocketChannel channel, final boolean enableCRCChecking) throws FMEServerException {
        return this.execute(
            new ManagerBase.Transaction<Boolean>() {
                @SuppressWarnings("resource")
                @Override
                public Boolean execute() throws SQLException, FMEServerException {
                    ISharedResourcePlugin plugin = get(mpName);
                    ensurePathExists(plugin, mpName, srcPath);
                    return plugin.download(mpName, srcPath, channel, enableCRCChecking);
                }
            }
        );
    }

    /**
     * Same checks as the channel download, but the plugin writes into fileDest instead.
     */
    @Override
    public void download(final String mpName, final IFMEPath fmePath, final File fileDest) throws FMEServerException {
        this.execute(
            new ManagerBase.Transaction<Void>() {
                @Override
                public Void execute() throws SQLException, FMEServerException {
                    ISharedResourcePlugin plugin = get(mpName);
                    ensurePathExists(plugin, mpName, fmePath);
                    plugin.download(mpName, fmePath, fileDest);
                    return null;
                }
            }
        );
    }

    /**
     * Unlike download, the destination path is not checked for existence; the plugin decides what
     * happens when it is missing.
     */
    @Override
    public void upload(final String mpName, final IFMEPath destPath, final SocketChannel channel, final boolean enableCRCChecking) throws FMEServerException {
        this.execute(
            new ManagerBase.Transaction<Void>() {
                @Override
                public Void execute() throws SQLException, FMEServerException {
                    get(mpName).upload(mpName, destPath, channel, enableCRCChecking);
                    return null;
                }
            }
        );
    }

    /**
     * The source path must exist. Parameters such as expiry, as described by
     * getSharedResourceDownloadUrlParams, are passed through unchanged.
     */
    @Override
    public String generateDownloadUrl(final String mpName, final IFMEPath path, final Map<String, String> parameters) throws FMEServerException {
        return this.execute(
            new ManagerBase.Transaction<String>() {
                @Override
                public String execute() throws SQLException, FMEServerException {
                    ISharedResourcePlugin plugin = get(mpName);
                    ensurePathExists(plugin, mpName, path);
                    return plugin.generateDownloadUrl(mpName, path, parameters);
                }
            }
        );
    }

    /**
     * No path existence check; parameters such as expiry and contentType pass straight to the
     * plugin.
     */
    @Override
    public String generateUploadUrl(final String mpName, final IFMEPath path, final Map<String, String> parameters) throws FMEServerException {
        return this.execute(
            new ManagerBase.Transaction<String>() {
                @Override
                public String execute() throws SQLException, FMEServerException {
                    return get(mpName).generateUploadUrl(mpName, path, parameters);
                }
            }
        );
    }

    /**
     * No path existence check; the plugin stores the given local file at destPath.
     */
    @Override
    public void receiveFile(final String mpName, final IFMEPath destPath, final File file) throws FMEServerException {
        this.execute(
            new ManagerBase.Transaction<Void>() {
                @Override
                public Void execute() throws SQLException, FMEServerException {
                    get(mpName).receiveFile(mpName, destPath, file);
                    return null;
                }
            }
        );
    }

    /**
     * The path must exist before the plugin returns a File for it.
     */
    @Override
    public File getFile(final String mpName, final IFMEPath fmePath) throws FMEServerException {
        return this.execute(
            new ManagerBase.Transaction<File>() {
                @Override
                public File execute() throws SQLException, FMEServerException {
                    ISharedResourcePlugin plugin = get(mpName);
                    ensurePathExists(plugin, mpName, fmePath);
                    return plugin.getFile(mpName, fmePath);
                }
            }
        );
    }

    /**
     * The path must exist; the listing itself comes from the plugin.
     */
    @Override
    public List<IFMEFileInfo> listFileInfos(final String mpName, final IFMEPath path) throws FMEServerException {
        return this.execute(
            new ManagerBase.Transaction<List<IFMEFileInfo>>() {
                @Override
                public List<IFMEFileInfo> execute() throws SQLException, FMEServerException {
                    ISharedResourcePlugin plugin = get(mpName);
                    ensurePathExists(plugin, mpName, path);
                    return plugin.listFileInfos(mpName, path);
                }
            }
        );
    }

    /**
     * The path must exist before the plugin builds its info.
     */
    @Override
    public IFMEFileInfo getFileInfo(final String mpName, final IFMEPath path) throws FMEServerException {
        return this.execute(
            new ManagerBase.Transaction<IFMEFileInfo>() {
                @Override
                public IFMEFileInfo execute() throws SQLException, FMEServerException {
                    ISharedResourcePlugin plugin = get(mpName);
                    ensurePathExists(plugin, mpName, path);
                    return plugin.getFileInfo(mpName, path);
                }
            }
        );
    }

    /**
     * Same-resource copy: mpName is passed as both the source and the destination resource to the
     * plugin's four-argument copy.
     */
    @Override
    public void copy(final String mpName, final IFMEPath srcPath, final IFMEPath destPath) throws FMEServerException {
        this.execute(
            new ManagerBase.Transaction<Void>() {
                @Override
                public Void execute() throws SQLException, FMEServerException {
                    ISharedResourcePlugin plugin = get(mpName);
                    ensurePathExists(plugin, mpName, srcPath);
                    plugin.copy(mpName, srcPath, mpName, destPath);
                    return null;
                }
            }
        );
    }

    /**
     * Same-resource move uses the plugin's three-argument move, while copy uses the four-argument
     * form.
     */
    @Override
    public void move(final String mpName, final IFMEPath srcPath, final IFMEPath destPath) throws FMEServerException {
        this.execute(
            new ManagerBase.Transaction<Void>() {
                @Override
                public Void execute() throws SQLException, FMEServerException {
                    ISharedResourcePlugin plugin = get(mpName);
                    ensurePathExists(plugin, mpName, srcPath);
                    plugin.move(mpName, srcPath, destPath);
                    return null;
                }
            }
        );
    }

    /**
     * No existence check, since make creates the path.
     */
    @Override
    public void make(final String mpName, final IFMEPath path) throws FMEServerException {
        this.execute(
            new ManagerBase.Transaction<Void>() {
                @Override
                public Void execute() throws SQLException, FMEServerException {
                    get(mpName).make(mpName, path);
                    return null;
                }
            }
        );
    }

    /**
     * Refuses an empty path or "/" with UNPROCESSABLE_REQUEST before the plugin is looked up.
     * Deleting "/" therefore gives that error even for an unknown resource name, while "/a" goes
     * on to the plugin.
     */
    @Override
    public boolean delete(final String mpName, final IFMEPath path, final boolean recursive) throws FMEServerException {
        return this.execute(
            new ManagerBase.Transaction<Boolean>() {
                @Override
                public Boolean execute() throws SQLException, FMEServerException {
                    if (path.getAbsolutePath().isEmpty() || path.getAbsolutePath().equals("/")) {
                        throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                                resBundle_.getMessage(408621, new Object[0]));
                    }
                    return get(mpName).delete(mpName, path, recursive);
                }
            }
        );
    }

    /**
     * Checks run in a fixed order: types first, then destination existence, then the source path.
     * sameType compares the stored type ids, so a FILE resource and a NETWORK resource count as
     * different types even though they share a plugin class. A missing source or destination name
     * already throws NOT_FOUND inside sameType.
     */
    @Override
    public void copy(final String mpNameSrc, final IFMEPath mpPathSrc, final String mpNameDest, final IFMEPath mpPathDest) throws FMEServerException {
        this.execute(
            new ManagerBase.Transaction<Void>() {
                @Override
                public Void execute() throws SQLException, FMEServerException {
                    if (!sameType(mpNameSrc, mpNameDest)) {
                        throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                                                     msgLogger_.getMessageResourceString(408613));
                    }
                    // Calls the public sharedResourceExists, which opens its own execute inside
                    // this transaction.
                    if (!sharedResourceExists(mpNameDest)) {
                        throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                                                     resBundle_.getMessage(408616, new Object[] {mpNameDest}));
                    }
                    ISharedResourcePlugin plugin = get(mpNameSrc);
                    ensurePathExists(plugin, mpNameSrc, mpPathSrc);
                    plugin.copy(mpNameSrc, mpPathSrc, mpNameDest, mpPathDest);
                    return null;
                }
            }
        );
    }

    /**
     * Same checks in the same order as the cross-resource copy, followed by the plugin's
     * four-argument move.
     */
    @Override
    public void move(final String mpNameSrc, final IFMEPath mpPathSrc, final String mpNameDest, final IFMEPath mpPathDest) throws FMEServerException {
        this.execute(
            new ManagerBase.Transaction<Void>() {
                @Override
                public Void execute() throws SQLException, FMEServerException {
                    if (!sameType(mpNameSrc, mpNameDest)) {
                        throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                                                     msgLogger_.getMessageResourceString(408613));
                    }
                    if (!sharedResourceExists(mpNameDest)) {
                        throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                                                     resBundle_.getMessage(408616, new Object[] {mpNameDest}));
                    }
                    ISharedResourcePlugin plugin = get(mpNameSrc);
                    ensurePathExists(plugin, mpNameSrc, mpPathSrc);
                    plugin.move(mpNameSrc, mpPathSrc, mpNameDest, mpPathDest);
                    return null;
                }
            }
        );
    }

    /**
     * Built without any database access, so there is no transaction. The list has only an AWS_S3
     * entry with one INTEGER expiry parameter, whose description comes from the resource bundle.
     * FILE and NETWORK have no entry.
     */
    @Override
    public List<IFMESharedResourceUrlParam> getSharedResourceDownloadUrlParams() throws FMEServerException {
        // Download/expiry parameter for AWS S3
        List<IFMESharedResourceUrlParam> urlParams = new ArrayList<>();
        List<IFMEParameter> parameters = new ArrayList<>();
        parameters.add(new FMEParameter("expiry", "INTEGER", "", resBundle_.getMessage(408661, new Object[0]), "", "", false));
        urlParams.add(new FMESharedResourceUrlParam("AWS_S3", parameters));

        return urlParams;
    }

    /**
     * Like the download list, but it adds a STRING contentType parameter next to expiry.
     */
    @Override
    public List<IFMESharedResourceUrlParam> getSharedResourceUploadUrlParams() throws FMEServerException {
        // Upload expiry and content type parameters for AWS S3
        List<IFMESharedResourceUrlParam> urlParams = new ArrayList<>();
        List<IFMEParameter> parameters = new ArrayList<>();
        parameters.add(new FMEParameter("expiry", "INTEGER", "", resBundle_.getMessage(408661, new Object[0]), "", "", false));
        parameters.add(new FMEParameter("contentType", "STRING", "", resBundle_.getMessage(408662, new Object[0]), "", "", false));
        urlParams.add(new FMESharedResourceUrlParam("AWS_S3", parameters));

        return urlParams;
    }

    /**
     * The resource name must exist so a plugin can be chosen; the plugin then judges the path
     * alone, without the resource name.
     */
    @Override
    public boolean isValidPath(final String mpName, final IFMEPath fmePath) throws FMEServerException {
        return this.execute(
            new ManagerBase.Transaction<Boolean>() {
                @Override
                public Boolean execute() throws SQLException, FMEServerException {
                    return get(mpName).isValidPath(fmePath);
                }
            }
        );
    }

    /**
     * Tests a definition that may not be stored. It builds a new plugin with the no-argument
     * constructor instead of using srPlugins_, so it does not depend on init. A null or unknown
     * type comes back as a failed status, not an exception; for example "OTHER" yields false with
     * "Unknown shared resource type: OTHER".
     */
    @Override
    public IFMESharedResourceStatus testSharedResource(IFMESharedResource sharedResource) throws FMEServerException {
        String type = sharedResource.getType();

        // Get SR plugin based on type
        if (type == null) {
            return new FMESharedResourceStatus(false, "Invalid shared resource type");
        }

        switch(type) {
        case "NETWORK":
        case "FILE":
            // The NETWORK case falls through to FILE, so both use the file plugin's test.
            ISharedResourcePlugin srPlugin = new FileSharedResourcePlugin();
            return srPlugin.test(sharedResource);

        case "AWS_S3":
            srPlugin = new S3SharedResourcePlugin();
            return srPlugin.test(sharedResource);
        }

        return new FMESharedResourceStatus(false, "Unknown shared resource type: " + type);
    }

    /**
     * Refreshes each registered instance, so the file plugin class is refreshed once for FILE and
     * once for NETWORK. An exception from one plugin stops the loop before the rest.
     */
    @Override
    public void refreshPlugins() throws FMEServerException {
        for (ISharedResourcePlugin srPlugin : srPlugins_.values()) {
            srPlugin.refreshCache();
        }
    }

    /**
     * FILE is always rejected, and NETWORK needs a DIR keyword with a network prefix. Every other
     * type, such as AWS_S3, passes without checks.
     */
    @Override
    public void checkSharedResourceAllowed(IFMESharedResource sharedResource) throws FMEServerException {
        String srType = sharedResource.getType();

        switch(srType) {
        case "FILE":
            //Disallow create/import local file shared resources through the API or Web UI.
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    resBundle_.getMessage(408625, new Object[0]));
        case "NETWORK":
            IFMEPropertyAccessor propAcc = sharedResource.getPropertyAccessor();
            String fileDir = propAcc.getProperty("KEYWORDS", "DIR");
            // Examples: "//host/share" passes; a missing DIR or "C:/data" is rejected, with the
            // value (possibly null) placed in the message.
            if (fileDir == null || !isNetworkPath(fileDir)) {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                        resBundle_.getMessage(408626, new Object[]{fileDir}));
            }
            break;
        default:
            break;
        }
    }

    /**
     * Runs in its own execute, nested when the caller is already in a transaction. It builds the
     * full resource, including the type and property queries, just to read isUpdatable. A
     * non-updatable resource raises an untyped FMEServerException, while a missing one raises
     * NOT_FOUND.
     */
    private void ensureSharedResourceUpdatable(String mpName) throws FMEServerException {
        this.execute(
            new ManagerBase.Transaction<Void>() {
                @Override
                public Void execute() throws SQLException, FMEServerException {
                    try (ResultSet rs = db_.getSharedResourceByName(mpName)) {

                        if (!rs.next()) {
                            throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                                                         resBundle_.getMessage(408616, new Object[] {mpName}));
                        }

                        IFMESharedResource fmeSharedResource = getSharedResourceHelper(rs, null, false);
                        if (!fmeSharedResource.isUpdatable()) {
                            throw new FMEServerException(resBundle_.getMessage(408633, new Object[] {mpName}));
                        }
                    }
                    return null;
                }
            }
        );

    }

    /**
     * Compares stored type ids; an unknown name on either side throws NOT_FOUND before any
     * comparison.
     */
    private boolean sameType(final String mpNameSrc, final String mpNameDest) throws SQLException, FMEServerException {
        return getTypeIDBySharedResourceName(mpNameSrc) == getTypeIDBySharedResourceName(mpNameDest);
    }

    /**
     * Returns column 2 of the name query, the type id in the layout getSharedResourceHelper
     * expects.
     */
    private long getTypeIDBySharedResourceName(final String mpName) throws SQLException, FMEServerException {
        try (ResultSet rs = db_.getSharedResourceByName(mpName)) {
            if (!rs.next()) {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                                             resBundle_.getMessage(408616, new Object[] {mpName}));
            }
            return rs.getLong(2);
        }
    }

    /**
     * Asks the plugin whether the path exists and turns false into NOT_FOUND, with the resource
     * name and absolute path in the message.
     */
    private void ensurePathExists(ISharedResourcePlugin plugin,
                                  String mpName,
                                  IFMEPath path) throws FMEServerException {
        if (!plugin.exists(mpName, path)) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                    resBundle_.getMessage(408631, new Object[] { mpName, path.getAbsolutePath() }));
        }
    }

    // SMB URLs and UNC paths (forward or back slashes) count as network paths
    private boolean isNetworkPath(String path) {
        return path.startsWith("smb:") || path.startsWith("//") || path.startsWith("\\\\");
    }

    /**
     * Builds a client connection from configProperties, checks out a pooled session and asks it to
     * restart the engines. The pool's expiry comes from CONNECTIONPOOL_EXPIRY in
     * configProperties_, which here is the same object the callers pass. An FMEServerException is
     * only logged, so callers such as importSharedResource still return normally.
     */
    private void restartEngines(Properties configProperties) {
        synchronized (this) {
            if (coreSessionPool_ == null) {
                // getLongProperty supplies 300 when the key is missing or unparsable, logging an
                // error in either case.
                coreSessionPool_ = new FMEServerSessionConnectionPool(getLongProperty("CONNECTIONPOOL_EXPIRY",
                        300L), msgLogger_);
            }
        }

        IFMEServerSession session = null;

        try {
            Map<String, String> directives = new HashMap<>();

            // Only keys that are present are copied into the directives, under their client names.
            mapProperty("RESOURCE_PATH",
                    "RESOURCE_PATHS",
                    directives,
                    configProperties);

            mapProperty("LOCALE",
                    "CLIENT_LOCALE",
                    directives,
                    configProperties);

            String host = configProperties.getProperty("FME_SERVER_HOST_NAME");
            // The port defaults to 7071 when REQUEST_PORT is unset, and the cluster defaults to
            // DEFAULT.
            int port = Integer.valueOf(configProperties.getProperty("REQUEST_PORT", "7071"));
            String cluster = configProperties.getProperty("SECURITY_FME_SERVER_CLUSTER", "DEFAULT");

            IFMEServerConnectionInfo info = FMEServerInternalSessionManager.getInternalInfo(host, port, cluster, directives);

            // Assigned before use, so the finally block returns the session even if the restart
            // throws.
            session = (IFMEServerSession) coreSessionPool_.checkOut(info, directives);

            session.getTransformationManager().restartFMEEngines(null);

        } catch (FMEServerException e) {
            msgLogger_.logStackTrace(e);
        } finally {
            // When getInternalInfo or checkOut fails, session stays null and nothing is checked
            // back in.
            if (session != null) {
                coreSessionPool_.checkIn(session);
            }
        }
    }

    /**
     * Copies a server property under its client key only when it is set, so absent values leave no
     * entry. For example, RESOURCE_PATH=/data becomes RESOURCE_PATHS=/data.
     */
    private void mapProperty(String propName, String clientPropName, Map<String, String> config, Properties properties) {
        String property = properties.getProperty(propName);
        if (property != null){
            config.put(clientPropName, property);
        }
    }
}
