/*
 * Stores and serves shared resource definitions (a type, names, flags and a set of properties) in
 * the server database. Each public operation puts its database work in a ManagerBase transaction
 * lambda and passes it to execute; the package-private and private helpers that throw SQLException
 * expect to run inside such a lambda. Properties named SECRET_ACCESS_KEY are AES-encrypted on
 * write, and stored encrypted values are decrypted on read only when the caller asks for it. The
 * NETWORK type can be turned off through configuration, and adding or updating a NETWORK resource
 * restarts the engines after the transaction call returns.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEParameter;
import COM.elrolix.fmeserver.api.FMEProperty;
import COM.elrolix.fmeserver.api.FMEPropertyAccessor;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.IFMEParameter;
import COM.elrolix.fmeserver.api.IFMEProperty;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.api.sharedresource.FMESharedResource;
import COM.elrolix.fmeserver.api.sharedresource.FMESharedResourceType;
import COM.elrolix.fmeserver.api.sharedresource.IFMESharedResource;
import COM.elrolix.fmeserver.api.sharedresource.IFMESharedResourceType;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.encryption.FMEEncryptionKeys;
import COM.elrolix.fmeserver.encryption.FMEEncryptionUtils;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessorDB;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.security.FMEAuthorizationHelper;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.fmeserver.sharedresource.ISharedResourceConstants;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class SharedResourceManager extends FMEServerManagerBase implements ISharedResourceManager, IUtilityConstants,
        IFMEServerInternalConstants, ISharedResourceConstants, IFMEServerMessageConstants {
    /**
     * Set once from configuration; Boolean.parseBoolean gives false for a missing or non-"true"
     * value, so NETWORK stays enabled unless the property is set to true (any case).
     */
    private final boolean isNetworkTypeDisabled_;
    /**
     * Passed to the database layer each time encryption keys are loaded, for encrypting secrets,
     * decrypting them, and reading the proxy configuration.
     */
    private final IFMEEncryptionKeyAccessorDB keyAccessor_;
    /**
     * Built once when the class loads and shared by all instances. The types reported to callers
     * are the database's type rows filtered against this map's keys.
     */
    private static final Map<String, IFMESharedResourceType> types_ = initTypes();

    /**
     * Defines the three known types, FILE, NETWORK and AWS_S3, each with its parameter list. The
     * S3 secret key is declared with the PASSWORD parameter type, and its name matches the
     * property that addProperties encrypts.
     */
    private static Map<String, IFMESharedResourceType> initTypes() {
        Map<String, IFMESharedResourceType> types = new HashMap<>();

        List<IFMEParameter> fileParams = new ArrayList<>();
        fileParams.add(new FMEParameter("DIR", "TEXT", "", "Directory of a local file based resource", "DEFAULT", "",
                false, false));
        types.put("FILE", new FMESharedResourceType("FILE", "File based resource", fileParams));

        List<IFMEParameter> networkParams = new ArrayList<>();
        networkParams.add(new FMEParameter("DIR", "TEXT", "", "Directory of a network file based resource", "DEFAULT",
                "", false, false));
        types.put("NETWORK", new FMESharedResourceType("NETWORK", "Network based resource", networkParams));

        List<IFMEParameter> S3Params = new ArrayList<>();
        S3Params.add(new FMEParameter("BUCKET", "TEXT", "", "Amazon S3 bucket name", "DEFAULT", "", false, false));
        S3Params.add(new FMEParameter("FOLDER", "TEXT", "", "Folder inside the Amazon S3 bucket", "DEFAULT", "", false,
                true));
        S3Params.add(new FMEParameter("ACCESS_KEY_ID", "TEXT", "", "Access key for the Amazon S3 bucket", "DEFAULT", "",
                false, false));
        S3Params.add(new FMEParameter("SECRET_ACCESS_KEY", "PASSWORD", "", "Secret key for the Amazon S3 bucket",
                "DEFAULT", "", false, false));
        types.put("AWS_S3", new FMESharedResourceType("AWS_S3", "Amazon S3 bucket", S3Params));

        return types;
    }

    public SharedResourceManager(FMEServerDBConnectionPool db, MessageLogger msgLogger,
            IFMEResourceBundle resourceBundle, Properties configProperties,
            IFMEAuthorizationProvider authorizationProvider, IFMEEncryptionKeyAccessorDB keyAccessor) {
        super(db, msgLogger, resourceBundle, authorizationProvider);
        isNetworkTypeDisabled_ = Boolean
                .parseBoolean(configProperties.getProperty("NETWORK_SHARED_RESOURCE_TYPE_DISABLED"));
        keyAccessor_ = keyAccessor;
    }

    @Override
    public List<IFMESharedResourceType> getSharedResourceTypes() throws FMEServerException {
        // Lists types in result-set order, mapping each database row to its static definition. For
        // example, if the database holds FILE, NETWORK and an unknown type, and NETWORK is
        // disabled, only FILE is returned.
        ManagerBase.Transaction t = () -> {
            List<IFMESharedResourceType> sharedResourceTypes = new ArrayList<>();
            try (ResultSet rs = db_.getAllSharedResourceTypes()) {
                while (rs.next()) {
                    String sharedResourceTypeName = rs.getString(1);
                    if (isSharedResourceTypeDisabled(sharedResourceTypeName)
                            || !types_.containsKey(sharedResourceTypeName)) {
                        continue;
                    }
                    sharedResourceTypes.add(types_.get(sharedResourceTypeName));
                }
                return sharedResourceTypes;
            }
        };
        // execute returns Object, so the list produced by the lambda is cast back here.
        return (List<IFMESharedResourceType>) execute(t);
    }

    @Override
    public boolean isSharedResourceTypeDisabled(String type) {
        return isNetworkTypeDisabled_ && type.equals("NETWORK");
    }

    @Override
    public boolean sharedResourceExists(final String name) throws FMEServerException {
        ManagerBase.Transaction t = () -> sharedResourceExistsHelper(name);
        return (Boolean) execute(t);
    }

    /**
     * Package-private so that transactional callers can reuse it; a resource exists when the name
     * lookup returns at least one row.
     */
    boolean sharedResourceExistsHelper(final String name) throws SQLException {
        try (ResultSet rs = db_.getSharedResourceIDByName(name)) {
            return rs.next();
        }
    }

    /**
     * Resolves a type name to its database ID; a name with no row fails with an unknown-type error
     * instead of inserting a dangling reference.
     */
    private long getSharedResourceTypeIDByName(String type) throws SQLException, FMEServerException {
        try (ResultSet rs = db_.getSharedResourceTypeIDByName(type)) {
            if (!rs.next()) {
                throw new FMEServerException(resBundle_.getMessage(kResMPUnknownType, new Object[0]));
            }
            return rs.getLong(1);
        }
    }

    /**
     * Inserts one property row per property. Only SECRET_ACCESS_KEY values are encrypted. The keys
     * are loaded lazily, so a resource with no secret never loads them. Attributes are stored as
     * XML text.
     */
    private void addProperties(IFMEPropertyAccessor propAccessor, long sharedResourceID, String sharedResourceName)
            throws SQLException {
        IFMEEncryptionKeyAccessorDB.LazyLoad<FMEEncryptionKeys> encryptionKeys = db_.lazyLoadEncryptionKeys(keyAccessor_);
        for (IFMEProperty property : propAccessor.getAllPropertyObjects()) {
            Map<String, String> attribs = property.getAllAttributes();
            String propertyValue = property.getValue();

            try {
                // A property with a null name skips the encryption check and is stored as given.
                if (property.getName() != null && property.getName().equals("SECRET_ACCESS_KEY")) {
                    propertyValue = encryptionKeys.get().aesEncrypt(property.getValue());
                }
            } catch (FMEServerException e) {
                msgLogger_.warn(kResUnableToEncryptMPProp, new Object[] { property.getName(), sharedResourceName, e.getMessage() });
                throw new SQLException(e.getMessage(), e);
            }

            db_.insertSharedResourceProp(sharedResourceID, property.getCategory(), property.getName(), propertyValue,
                    FMEProperty.encodeAttribsAsXML(attribs));
        }
    }

    @Override
    public void addSharedResource(UUID owner, IFMESharedResource sharedResource) throws FMEServerException {
        // The name is validated before any database work; the message lists the characters that
        // are not allowed.
        if (!FMEServerUtils.isLegalName(sharedResource.getName())) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    resBundle_.getMessage(kResRepContainsInvalidCharacter, new Object[] { sharedResource.getName(), "\\/:*?\"<>|&='+%#" }));
        }
        // Add applies the name and disabled-type checks itself. Callers of importSharedResource
        // directly skip both checks.
        ensureSharedResourceTypeNotDisabled(sharedResource.getType());
        importSharedResource(owner, sharedResource);
    }

    @Override
    public void importSharedResource(UUID owner, IFMESharedResource sharedResource) throws FMEServerException {
        ManagerBase.TransactionWithoutReturn t = () -> {
            if (sharedResourceExistsHelper(sharedResource.getName())) {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.CONFLICT,
                        resBundle_.getMessage(kResMPAlreadyExist, new Object[] { sharedResource.getName() }));
            }

            addSharedResourceHelper(owner, sharedResource, Collections.emptyList());
        };
        execute(t);

        // The restart runs outside the transaction; a restart failure is only logged, so the
        // resource stays added.
        if (sharedResource.getType().equals("NETWORK")) {
            restartEngines();
        }
    }

    /**
     * The steps must run in this order within one transaction: insert the row, read the last
     * insert ID, which must come right after the insert on the same connection, add properties
     * under that ID, then register permissions under the "SharedResources" category with the given
     * owner and roles.
     */
    void addSharedResourceHelper(UUID owner, IFMESharedResource sharedResource, List<String> defaultRolesToAssign)
            throws SQLException, FMEServerException {
        db_.insertSharedResource(getSharedResourceTypeIDByName(sharedResource.getType()), sharedResource.getName(),
                sharedResource.getDisplayName(), sharedResource.getDescription(), sharedResource.isMigratable(),
                sharedResource.isUpdatable());
        long sharedResourceID = db_.getSharedResourceLastInsertID();
        addProperties(sharedResource.getPropertyAccessor(), sharedResourceID, sharedResource.getName());

        FMEAuthorizationHelper.addSecurityPermissions(db_, "SharedResources", sharedResource.getName(),
                sharedResource.getDisplayName(), sharedResource.getName(), owner, defaultRolesToAssign);
    }

    @Override
    public void updateSharedResource(final IFMESharedResource sharedResource) throws FMEServerException {
        ensureSharedResourceTypeNotDisabled(sharedResource.getType());
        importUpdateSharedResource(sharedResource);
    }

    @Override
    public void importUpdateSharedResource(final IFMESharedResource sharedResource) throws FMEServerException {
        ManagerBase.TransactionWithoutReturn t = () -> {
            if (!sharedResourceExistsHelper(sharedResource.getName())) {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                        resBundle_.getMessage(kResMPDoesNotExist, new Object[] { sharedResource.getName() }));
            }

            ensureSharedResourceUpdatable(sharedResource.getName());
            updateSharedResourceHelper(sharedResource);
        };
        execute(t);

        if (sharedResource.getType().equals("NETWORK")) {
            restartEngines();
        }
    }

    /**
     * Looks up the ID by name, updates the main row, then replaces every property. Properties
     * missing from the incoming resource are removed, not kept.
     */
    void updateSharedResourceHelper(IFMESharedResource sharedResource) throws SQLException, FMEServerException {
        String name = sharedResource.getName();

        try (ResultSet rsSharedResourceID = db_.getSharedResourceIDByName(name)) {
            if (!rsSharedResourceID.next()) {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                        resBundle_.getMessage(kResMPDoesNotExist, new Object[] { name }));
            }
            long sharedResourceID = rsSharedResourceID.getLong(1);
            boolean updated = db_.updateSharedResource(getSharedResourceTypeIDByName(sharedResource.getType()), name,
                    sharedResource.getDisplayName(), sharedResource.getDescription(), sharedResource.isMigratable(),
                    sharedResource.isUpdatable());
            // A false result fails the whole update before the stored properties are deleted.
            if (!updated) {
                throw new FMEServerException(resBundle_.getMessage(kResMPUnableUpdateSR, new Object[] { name }));
            }

            // Deleting first avoids duplicate property rows; addProperties then re-encrypts any
            // secret in the new set.
            db_.deleteSharedResourcePropsByID(sharedResourceID);
            addProperties(sharedResource.getPropertyAccessor(), sharedResourceID, name);

            // The old and new names are the same here, so this call only refreshes the permission
            // entry's display name.
            FMEAuthorizationHelper.updateResourceName(db_, "SharedResources", name, name, sharedResource.getDisplayName(), name);
        }
    }

    @Override
    public boolean removeSharedResource(final String name) throws FMEServerException {
        ManagerBase.Transaction t = () -> {
            if (!sharedResourceExistsHelper(name)) {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                        resBundle_.getMessage(kResMPDoesNotExist, new Object[] { name }));
            }
            ensureSharedResourceUpdatable(name);
            return removeSharedResourceHelper(name);
        };
        return (Boolean) execute(t);
    }

    /**
     * Returns false without deleting when the name is absent. Otherwise it returns whether the row
     * delete reported success, and it removes the application resource entry in either case.
     */
    private boolean removeSharedResourceHelper(String name) throws SQLException {
        if (!sharedResourceExistsHelper(name)) {
            return false;
        }
        boolean deleted = db_.deleteSharedResource(name);
        db_.removeApplicationResourceByName("SharedResources", name);
        return deleted;
    }

    @Override
    public List<IFMESharedResource> getAllSharedResources() throws FMEServerException {
        ManagerBase.Transaction t = () -> {
            try (ResultSet results = db_.getAllSharedResources()) {
                List<IFMESharedResource> resources = new ArrayList<>();
                while (results.next()) {
                    resources.add(getSharedResourceHelper(results, null, false, false));
                }
                return resources;
            }
        };
        return (List<IFMESharedResource>) execute(t);
    }

    @Override
    public List<IFMESharedResource> getSharedResources(final IFMEIdentity identity, final long startIndex,
            final long numResults) throws FMEServerException {
        ManagerBase.Transaction t = () -> {
            try (ResultSet rsSharedResources = db_.getSharedResources(identity, startIndex, numResults)) {
                boolean isPermittedToShare = isPermittedToShare(identity);
                List<IFMESharedResource> sharedresources = new ArrayList<>();
                while (rsSharedResources.next()) {
                    IFMESharedResource fmeSharedResource = getSharedResourceHelper(rsSharedResources, identity,
                            isPermittedToShare, false);
                    sharedresources.add(fmeSharedResource);
                }
                return sharedresources;
            }
        };
        return (List<IFMESharedResource>) execute(t);
    }

    @Override
    public List<IFMESharedResource> getSharedResourcesOwned(final IFMEIdentity identity, final String userName,
            final long startIndex, final long numResults) throws FMEServerException {
        ManagerBase.Transaction t = () -> {
            try (ResultSet rsSharedResources = db_.getSharedResourcesByOwner(userName, startIndex, numResults)) {
                List<IFMESharedResource> sharedresources = new ArrayList<>();
                while (rsSharedResources.next()) {
                    sharedresources.add(getSharedResourceHelper(rsSharedResources, identity, true, false));
                }
                return sharedresources;
            }
        };
        return (List<IFMESharedResource>) execute(t);
    }

    @Override
    public long getNumSharedResources(IFMEIdentity identity) throws FMEServerException {
        ManagerBase.Transaction t = () -> {
            try (ResultSet rs = db_.getNumSharedResources(identity)) {
                if (!rs.next()) {
                    throw new FMEServerException(resBundle_.getMessage(kResMPCannotGetNumSR, new Object[0]));
                }
                return rs.getLong(1);
            }
        };
        return (Long) execute(t);
    }

    @Override
    public long getNumSharedResourcesOwned(final String userName) throws FMEServerException {
        ManagerBase.Transaction t = () -> {
            try (ResultSet rs = db_.getNumSharedResourcesByOwner(userName)) {
                if (!rs.next()) {
                    throw new FMEServerException(resBundle_.getMessage(kResMPCannotGetNumSR, new Object[0]));
                }
                return rs.getLong(1);
            }
        };
        return (Long) execute(t);
    }

    @Override
    public IFMESharedResource getSharedResource(final IFMEIdentity identity, final String mpName, boolean decryptSecrets)
            throws FMEServerException {
        ManagerBase.Transaction t = () -> {
            if (!sharedResourceExistsHelper(mpName)) {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                        resBundle_.getMessage(kResMPDoesNotExist, new Object[] { mpName }));
            }
            return getSharedResourceHelper(mpName, identity, isPermittedToShare(identity), decryptSecrets);
        };
        return (IFMESharedResource) execute(t);
    }

    @Override
    public IFMESharedResource getSharedResource(final String mpName) throws FMEServerException {
        return getSharedResource(null, mpName, false);
    }

    /**
     * Returns null when no row matches the name.
     */
    private IFMESharedResource getSharedResourceHelper(String mpName, IFMEIdentity identity, boolean isPermittedToShare,
            boolean decryptSecrets) throws SQLException, FMEServerException {
        try (ResultSet rs = db_.getSharedResourceByName(mpName)) {
            IFMESharedResource fmeSharedResource = null;
            if (rs.next()) {
                fmeSharedResource = getSharedResourceHelper(rs, identity, isPermittedToShare, decryptSecrets);
            }
            return fmeSharedResource;
        }
    }

    /**
     * Reads the resource by column position, 1 through 9, so the query behind rs must keep this
     * column order. Properties are then loaded by ID from a second result set.
     */
    private IFMESharedResource getSharedResourceHelper(ResultSet rs, IFMEIdentity identity, boolean isPermittedToShare,
            boolean decryptSecrets) throws FMEServerException, SQLException {
        long sharedResourceID = rs.getLong(1);
        String type = rs.getString(2);
        String name = rs.getString(3);
        String displayName = rs.getString(4);
        String description = rs.getString(5);
        boolean isMigratable = rs.getBoolean(6);
        boolean isUpdatable = rs.getBoolean(7);
        String owner = rs.getString(8);
        UUID ownerID = db_.getUuid(rs, 9);
        // A null identity always yields not shareable; otherwise the base-class rule decides using
        // the owner name and the share permission.
        boolean isShareable = identity != null && isShareable(identity, owner, isPermittedToShare);

        IFMESharedResource sharedResource = new FMESharedResource(null, type, name, displayName, description,
                isMigratable, ownerID, owner, isShareable, isUpdatable);
        FMEPropertyAccessor propAccessor = (FMEPropertyAccessor) sharedResource.getPropertyAccessor();

        IFMEEncryptionKeyAccessorDB.LazyLoad<FMEEncryptionKeys> encryptionKeys = db_.lazyLoadEncryptionKeys(keyAccessor_);

        try (ResultSet rsSharedResourceProps = db_.getSharedResourcePropsByID(sharedResourceID)) {
            while (rsSharedResourceProps.next()) {
                String propValue = rsSharedResourceProps.getString(4);
                // Values that are not recognized as encrypted pass through unchanged even when
                // decryption is requested.
                if (decryptSecrets && FMEEncryptionUtils.isEncrypted(propValue)) {
                    propValue = encryptionKeys.get().aesDecrypt(propValue);
                }
                // Columns 2, 3 and 5 of the property row go into the property with the value from
                // column 4, possibly decrypted, in between.
                propAccessor.setProperty(new FMEProperty(rsSharedResourceProps.getString(2),
                        rsSharedResourceProps.getString(3), propValue, rsSharedResourceProps.getString(5)));
            }
        }
        return sharedResource;
    }

    @Override
    public void checkSharedResourceAllowed(IFMESharedResource sharedResource) throws FMEServerException {
        String srType = sharedResource.getType();
        switch (srType) {
        case "FILE":
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    resBundle_.getMessage(kResMPModifyFileConnException, new Object[] {}));
        case "NETWORK":
            IFMEPropertyAccessor propAcc = sharedResource.getPropertyAccessor();
            String fileDir = propAcc.getProperty("KEYWORDS", "DIR");
            // A missing DIR fails too, and the message then shows null as the folder.
            if (fileDir == null || !isNetworkPath(fileDir)) {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                        resBundle_.getMessage(kResMPInvalidNetworkFolder, new Object[] { fileDir }));
            }
            break;
        }
    }

    @Override
    public IFMEProxyConfig getProxyConfig() throws FMEServerException {
        // Runs the proxy configuration read in a transaction, passing the key accessor to the
        // database layer.
        return (IFMEProxyConfig) execute((ManagerBase.Transaction) () -> db_.getProxyConfig(keyAccessor_));
    }

    public String decryptSecret(String secret) throws FMEServerException {
        // Unlike the lazy loading elsewhere, this loads the keys every time it is called.
        return (String) execute((ManagerBase.Transaction) () -> db_.getEncryptionKeys(keyAccessor_).aesDecrypt(secret));
    }

    private void ensureSharedResourceTypeNotDisabled(String type) throws FMEServerException {
        if (isSharedResourceTypeDisabled(type)) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    resBundle_.getMessage(kResMPDisabledType, new Object[] { type }));
        }
    }

    /**
     * Builds the full resource, including its properties, from the stored row just to read the
     * updatable flag. The caller's incoming flag is ignored.
     */
    private void ensureSharedResourceUpdatable(final String mpName) throws FMEServerException, SQLException {
        try (ResultSet rs = db_.getSharedResourceByName(mpName)) {
            if (!rs.next()) {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                        resBundle_.getMessage(kResMPDoesNotExist, new Object[] { mpName }));
            }
            IFMESharedResource fmeSharedResource = getSharedResourceHelper(rs, null, false, false);
            if (!fmeSharedResource.isUpdatable()) {
                throw new FMEServerException(resBundle_.getMessage(kResMPNotUpdatable, new Object[] { mpName }));
            }
        }
    }

    static boolean isNetworkPath(String path) {
        return path.startsWith("smb:") || path.startsWith("//") || path.startsWith("\\\\");
    }

    private void restartEngines() {
        // The session is closed by try-with-resources. Any FMEServerException is logged with its
        // stack trace and not rethrown, so the caller still returns normally.
        try (IFMEServerSession session = InternalClient.connect(Configuration.SessionType.Core)) {
            session.getTransformationManager().restartFMEEngines(null);
        } catch (FMEServerException e) {
            msgLogger_.logStackTrace(e);
        }
    }
}
