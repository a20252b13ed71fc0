/*
 * Manages services, repositories, repository items and item resources, pairing database rows
 * reached through db_ with files handled by a RepositoryFileSystem. Most public methods run their
 * work inside the inherited execute and share private helpers for ID lookups, existence checks and
 * name validation. Publishing an item chooses a path from the item name's extension, parses the
 * received file, writes the item and its child rows, then stores the file. Resource adds, updates,
 * removals and disk refreshes also adjust per-item and per-repository file counts and sizes. init
 * must succeed before use, since it builds the file system, config bundles and package manager.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEAttribute;
import COM.elrolix.fmeserver.api.FMECustomFormat;
import COM.elrolix.fmeserver.api.FMECustomTransformer;
import COM.elrolix.fmeserver.api.FMEDataset;
import COM.elrolix.fmeserver.api.FMEFeatureType;
import COM.elrolix.fmeserver.api.FMEItem;
import COM.elrolix.fmeserver.api.FMEItemSummary;
import COM.elrolix.fmeserver.api.FMEParameter;
import COM.elrolix.fmeserver.api.FMEProperty;
import COM.elrolix.fmeserver.api.FMEPropertyAccessor;
import COM.elrolix.fmeserver.api.FMERepository;
import COM.elrolix.fmeserver.api.FMERepositoryItem;
import COM.elrolix.fmeserver.api.FMEResource;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerResourceHelper;
import COM.elrolix.fmeserver.api.FMEServerTCPIPChannel;
import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.FMEService;
import COM.elrolix.fmeserver.api.FMEServiceSummary;
import COM.elrolix.fmeserver.api.FMETemplate;
import COM.elrolix.fmeserver.api.FMEWorkspace;
import COM.elrolix.fmeserver.api.FMEWorkspaceService;
import COM.elrolix.fmeserver.api.FMEWorkspaceSummary;
import COM.elrolix.fmeserver.api.IFMEAttribute;
import COM.elrolix.fmeserver.api.IFMECustomFormat;
import COM.elrolix.fmeserver.api.IFMECustomTransformer;
import COM.elrolix.fmeserver.api.IFMEDataset;
import COM.elrolix.fmeserver.api.IFMEFeatureType;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.IFMEItem;
import COM.elrolix.fmeserver.api.IFMEItemSummary;
import COM.elrolix.fmeserver.api.IFMEParameter;
import COM.elrolix.fmeserver.api.IFMEProperty;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.IFMERepository;
import COM.elrolix.fmeserver.api.IFMEResource;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.IFMEService;
import COM.elrolix.fmeserver.api.IFMEServiceSummary;
import COM.elrolix.fmeserver.api.IFMETemplate;
import COM.elrolix.fmeserver.api.IFMEWorkspace;
import COM.elrolix.fmeserver.api.IFMEWorkspaceService;
import COM.elrolix.fmeserver.api.IFMEWorkspaceSummary;
import COM.elrolix.fmeserver.api.datavirtualization.WorkspaceDataVirtualizationProperties;
import COM.elrolix.fmeserver.api.namedconnection.FMEWorkspaceDependencyUsage;
import COM.elrolix.fmeserver.api.namedconnection.IFMEWorkspaceConnection;
import COM.elrolix.fmeserver.api.packages.IFMEPackage;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.FMEServerDBUtils;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessorDB;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.packages.PackageManager;
import COM.elrolix.fmeserver.parser.FMECustomFormatParser;
import COM.elrolix.fmeserver.parser.FMECustomTransformerParser;
import COM.elrolix.fmeserver.parser.FMEUtil;
import COM.elrolix.fmeserver.parser.FMEWorkspaceParser;
import COM.elrolix.fmeserver.parser.GuiLineToJsonConverter;
import COM.elrolix.fmeserver.parser.JsonParameterUtils;
import COM.elrolix.fmeserver.repositories.WorkspaceDatasetValidator;
import COM.elrolix.fmeserver.security.FMEAuthorizationHelper;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.fmeserver.security.IFMESecurityConstants;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.FMEResourceUtil;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class RepositoryManager
        extends FMEServerManagerBase
        implements IFMEServerMessageConstants,
        IFMEServerInternalConstants,
        IUtilityConstants,
        IRepositoryConstants,
        IRepositoryManager,
        IFMESecurityConstants {
    /**
     * Supplied by the constructor and handed unchanged to the PackageManager created in init; no
     * other method here reads it.
     */
    private final IFMEEncryptionKeyAccessorDB keyAccessor_;
    /**
     * Starts null and is built in init over the configured repository home; item and resource file
     * reads, writes, sends and deletes all go through it, so init must succeed first.
     */
    private RepositoryFileSystem repFileSys_;
    /**
     * Localized client configuration bundles keyed by service name, loaded in init;
     * getServiceFromResultSet calls containsKey on it, so reading services also depends on init
     * having run.
     */
    private Map<String, PropertyResourceBundle> configBundles_;
    /**
     * Created and initialised in init with the same database pool, logger, resource bundle and
     * authorization provider as this manager; if its own init fails, init returns false.
     */
    private PackageManager packageManager_;

    /**
     * Version written for workspaces, templates and custom formats on insert and update; custom
     * transformers take their version from the parsed file instead.
     */
    private final long kDefaultItemVersion_ = 1;
    /**
     * GUID, deprecation flag and prior GUIDs written for items other than custom transformers,
     * which fill these columns from parsed data.
     */
    private final String kDefaultItemGuid_ = "";
    private final boolean kDefaultItemIsDeprecated_ = false;
    private final String kDefaultItemPriorGuids_ = "";

    /**
     * Publishing is refused in remote engine mode. The flag is set only in init and a Java boolean
     * field starts false, so this reports true before init has run.
     */
    @Override
    public boolean isPublishingEnabled() {
        return !remoteEngineMode_;
    }

    /**
     * Numeric type codes stored with each item row and passed to type-filtered queries; the
     * RepositoryItemType chosen from the file extension decides which publish method runs and so
     * which code is written.
     */
    public enum FMEFileType {
        WORKSPACE(0),
        CUSTOMFORMAT(1),
        CUSTOMTRANSFORMER(2),
        TEMPLATE(3);

        private final long filetype_;

        FMEFileType(long filetype) {
            filetype_ = filetype;
        }

        public long getFileType() {
            return filetype_;
        }
    }

    /**
     * Read from REMOTE_ENGINE_MODE in init, defaulting to false when the key is absent;
     * isPublishingEnabled returns its negation.
     */
    private boolean remoteEngineMode_;

    /**
     * Only stores collaborators; the file system, config bundles and package manager stay null,
     * and remote mode stays false, until init runs.
     */
    public RepositoryManager(FMEServerDBConnectionPool db, MessageLogger messageLogger, IFMEResourceBundle resourceBundle, IFMEAuthorizationProvider authorizationProvider, IFMEEncryptionKeyAccessorDB keyAccessor) {
        super(db, messageLogger, resourceBundle, authorizationProvider);
        repFileSys_ = null;
        configBundles_ = null;
        keyAccessor_ = keyAccessor;
    }

    /**
     * Builds the runtime collaborators in dependency order: a TCP channel helper from the resource
     * path, the repository file system over the repository home, client config bundles, then the
     * package manager. Failures are reported by returning false rather than throwing: an
     * FMEServerException is logged as an error, and a failed package manager init is logged as
     * fatal.
     */
    public boolean init(Properties configProperties, String resourcePath) {
        try {
            String repoHome = configuration_.getString(Configuration.PropertyKey.REPOSITORY_HOME);
            FMEServerTCPIPChannel channelHelper = new FMEServerTCPIPChannel(new FMEServerResourceHelper(resBundle_.getLocale(), resourcePath));
            channelHelper.init(null, null);
            repFileSys_ = new RepositoryFileSystem(resBundle_, msgLogger_, channelHelper, repoHome, configProperties);
            repFileSys_.init(null);
            // Bundles are looked up for the "clients" group under the resource bundle's file path
            // and locale; the found keys are logged only when at least one bundle exists.
            configBundles_ = FMEResourceUtil.getConfigBundle(resBundle_.getLocale(), resBundle_.getFileResourcePath(), "clients");
            if (!configBundles_.isEmpty()) {
                msgLogger_.inform(kResLocalizedServiceConfigFound, new Object[]{configBundles_.keySet()});
            }

            // Built after the file system, so a file-system failure returns false before any
            // package manager is created.
            packageManager_ = new PackageManager(dbPool_, msgLogger_, resBundle_, authorizationProvider_, keyAccessor_);
            if (!packageManager_.init(configProperties, resourcePath)) {
                msgLogger_.fatal(kResPackageManagerInitFailed);
                return false;
            }

            Configuration configuration = Configuration.configuration();
            remoteEngineMode_ = configuration.getOptBooleanOrDefault(Configuration.PropertyKey.REMOTE_ENGINE_MODE, false);

            return true;
        } catch (FMEServerException e) {
            msgLogger_.error(e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Exact-name check delegated to the database layer; addService calls it before its own execute
     * block.
     */
    public boolean serviceExists(final String name) throws FMEServerException {
        return execute(() -> db_.getServiceExists(name));
    }

    /**
     * enableFilter is compared case-sensitively with "All", "Enabled" and "Disabled"; any other
     * value throws with the value in the message, and a null filter fails on the equals call.
     * Sharing permission is worked out once for the identity and reused for every row, and the
     * result set is closed in finally whichever branch ran.
     */
    public List<IFMEService> getServices(final IFMEIdentity identity, final String enableFilter) throws FMEServerException {
        return this.execute(() -> {
            List<IFMEService> services = new ArrayList<>();
            boolean isPermittedToShare = isPermittedToShare(identity);
            ResultSet rs = null;

            try {
                if (enableFilter.equals("All")) {
                    rs = db_.getServicesAll();
                } else if (enableFilter.equals("Enabled")) {
                    rs = db_.getServicesByIsEnabled(true);
                } else {
                    if (!enableFilter.equals("Disabled")) {
                        throw new FMEServerException(resBundle_.getMessage(kResRepInvalidArgGetServicesMethod, new Object[]{enableFilter}));
                    }

                    rs = db_.getServicesByIsEnabled(false);
                }

                // Each row becomes a full service via getServiceFromResultSet, which also loads
                // its stored properties and may override gui_label attributes from a config
                // bundle.
                while (rs.next()) {
                    services.add(getServiceFromResultSet(rs, identity, isPermittedToShare));
                }

                return services;
            } finally {
                if (rs != null) {
                    rs.close();
                }

            }
        });
    }

    /**
     * Returns null when no service has that name; when the query yields rows, only the first is
     * used.
     */
    public IFMEService getService(final IFMEIdentity identity, final String serviceName) throws FMEServerException {
        return this.execute(() -> {
            IFMEService service = null;
            boolean isPermittedToShare = isPermittedToShare(identity);

            try (ResultSet rs = db_.getServiceByName(serviceName);) {
                if (rs.next()) {
                    service = getServiceFromResultSet(rs, identity, isPermittedToShare);
                }
            }

            return service;
        });
    }

    /**
     * Writes one service property row per property in the accessor, with its attribute map encoded
     * as XML; callers that replace properties delete the old rows first.
     */
    private void insertServiceProperties(IFMEPropertyAccessor propertyAccessor, long serviceID) throws SQLException {
        for (IFMEProperty property : propertyAccessor.getAllPropertyObjects()) {
            Map<String, String> attributes = property.getAllAttributes();
            db_.insertServiceProp(
                    serviceID,
                    property.getCategory(),
                    property.getName(),
                    property.getValue(),
                    FMEProperty.encodeAttribsAsXML(attributes));
        }
    }

    /**
     * Name legality and the duplicate check run before the execute block, and the registration
     * flags and display name are read from the service up front. Inside, the service row is
     * inserted, its new ID fetched, its properties written, and security permissions created under
     * the "Services" resource for the given owner. Returns the service's name.
     */
    public String addService(UUID owner, IFMEService service) throws FMEServerException {
        final String serviceName = service.getName();
        ensureLegalName(serviceName);

        if (serviceExists(serviceName)) {
            throw new FMEServerException(resBundle_.getMessage(kResRepServiceAlreadyExists, new Object[]{serviceName}));
        }

        final boolean isWorkspaceRegAllowed = service.getIsItemRegistrationAllowed(IFMEItem.ItemType.WORKSPACE);
        final boolean isCustomFormatRegAllowed = service.getIsItemRegistrationAllowed(IFMEItem.ItemType.CUSTOMFORMAT);
        final boolean isCustomTransformRegAllowed = service.getIsItemRegistrationAllowed(IFMEItem.ItemType.CUSTOMTRANSFORM);
        final boolean isTemplateRegAllowed = service.getIsItemRegistrationAllowed(IFMEItem.ItemType.TEMPLATE);
        final String serviceDisplayName = service.getDisplayName();

        return this.execute(() -> {
            db_.addService(serviceName, serviceDisplayName, service.getDescription(), service.getURLPattern(), service.getIsEnabled(), isWorkspaceRegAllowed, isCustomFormatRegAllowed, isCustomTransformRegAllowed, isTemplateRegAllowed);
            // Read straight after the insert so the properties attach to the row just created.
            long serviceID = db_.getServiceLastInsertID();
            IFMEPropertyAccessor propertyAccessor = service.getPropertyAccessor();
            insertServiceProperties(propertyAccessor, serviceID);

            // The permission client ID is the service name prefixed with "service_"; a service
            // named "jobs" gets "service_jobs".
            String clientID = "service_" + serviceName;
            FMEAuthorizationHelper.addSecurityPermissions(db_, "Services", serviceName, serviceDisplayName, clientID, owner);
            return service.getName();
        });
    }

    /**
     * Stores a JSON properties string against the service's ID; the -1 returned for an unknown
     * name becomes an exception instead of a write.
     */
    public void addServiceJsonProperties(String serviceName, String serviceProperties) throws FMEServerException {
        this.execute(() -> {
            long serviceID = db_.getServiceId(serviceName);
            if (serviceID == -1L) {
                throw new FMEServerException(resBundle_.getMessage(kResRepCannotAddServiceProperties, new Object[]{serviceName}));
            } else {
                this.db_.addServiceJsonProperties(serviceID, serviceProperties);
            }
        });
    }

    /**
     * Updates the service row by name, then replaces its property rows wholesale: existing rows
     * for the ID are deleted and the accessor's current properties inserted. An unknown name
     * throws kResRepServiceNotExist; otherwise the name is returned only when updateServiceByName
     * reported success, and a false result throws.
     */
    public String updateService(final IFMEService service) throws FMEServerException {
        return this.execute(() -> {
            boolean updateSuccessful = false;
            boolean isWorkspaceRegAllowed = service.getIsItemRegistrationAllowed(IFMEItem.ItemType.WORKSPACE);
            boolean isCustomFormatRegAllowed = service.getIsItemRegistrationAllowed(IFMEItem.ItemType.CUSTOMFORMAT);
            boolean isCustomTransformRegAllowed = service.getIsItemRegistrationAllowed(IFMEItem.ItemType.CUSTOMTRANSFORM);
            boolean isTemplateRegAllowed = service.getIsItemRegistrationAllowed(IFMEItem.ItemType.TEMPLATE);
            String serviceName = service.getName();
            updateSuccessful = db_.updateServiceByName(serviceName, service.getDisplayName(), service.getDescription(), service.getURLPattern(), service.getIsEnabled(), isWorkspaceRegAllowed, isCustomFormatRegAllowed, isCustomTransformRegAllowed, isTemplateRegAllowed);
            long serviceID = this.db_.getServiceId(serviceName);
            if (serviceID == -1L) {
                throw new FMEServerException(resBundle_.getMessage(kResRepServiceNotExist, new Object[0]));
            } else {
                db_.deleteServicePropsByID(serviceID);
                IFMEPropertyAccessor propertyAccessor = service.getPropertyAccessor();
                this.insertServiceProperties(propertyAccessor, serviceID);
                if (updateSuccessful) {
                    return serviceName;
                } else {
                    throw new FMEServerException(resBundle_.getMessage(kResRepUnableUpdateServiceWithName, new Object[]{serviceName}));
                }
            }
        });
    }

    /**
     * Removes the service row and then its "Services" application resource entry; the returned
     * flag comes from the first removal only.
     */
    public boolean removeService(final String serviceName) throws FMEServerException {
        return this.execute(() -> {
            boolean result = db_.removeServiceByName(serviceName);
            db_.removeApplicationResourceByName("Services", serviceName);
            return result;
        });
    }

    /**
     * Exact-name existence check; repositoryExistsCaseInsensitive is the looser form.
     */
    public boolean repositoryExists(final String repositoryName) throws FMEServerException {
        return this.execute(() -> {
            return db_.getRepositoryExists(repositoryName);
        });
    }

    /**
     * True when the case-insensitive name query returns any row, so "Maps" matches a stored
     * "maps".
     */
    public boolean repositoryExistsCaseInsensitive(final String repositoryName) throws FMEServerException {
        return this.execute(() -> {
            try (ResultSet rs = db_.getRepositoryNameCaseInsensitive(repositoryName)) {
                return rs.next();
            }
        });
    }

    /**
     * Passes the identity to the query and builds each row with getRepositoryHelper; the
     * identity's sharing permission is computed once for all rows.
     */
    public List<IFMERepository> getRepositories(final IFMEIdentity identity) throws FMEServerException {
        return this.execute(() -> {
            boolean isPermittedToShare = isPermittedToShare(identity);
            List<IFMERepository> repositories = new ArrayList<>();

            try (ResultSet rs = db_.getRepositoriesAll(identity);) {
                while (rs.next()) {
                    repositories.add(getRepositoryHelper(rs, identity, isPermittedToShare));
                }

                return repositories;
            }
        });
    }

    /**
     * Rows are chosen by owner user name, while the identity only feeds the shareable flag on each
     * repository.
     */
    public List<IFMERepository> getRepositoriesOwned(final IFMEIdentity identity, final String userName) throws FMEServerException {
        return this.execute(() -> {
            boolean isPermittedToShare = isPermittedToShare(identity);
            List<IFMERepository> repositories = new ArrayList<>();

            try (ResultSet rs = db_.getRepositoriesAllByOwner(userName);) {
                while (rs.next()) {
                    repositories.add(getRepositoryHelper(rs, identity, isPermittedToShare));
                }

                return repositories;
            }
        });
    }

    /**
     * Paged form: startIndex and numResults go straight to the query, and rows are built as in the
     * unpaged version.
     */
    public List<IFMERepository> getRepositories(final IFMEIdentity identity, final long startIndex, final long numResults) throws FMEServerException {
        return this.execute(() -> {
            boolean isPermittedToShare = isPermittedToShare(identity);
            List<IFMERepository> repositories = new ArrayList<>();

            try (ResultSet rs = db_.getRepositories(identity, startIndex, numResults);) {
                while (rs.next()) {
                    repositories.add(getRepositoryHelper(rs, identity, isPermittedToShare));
                }

                return repositories;
            }
        });
    }

    /**
     * Paged form of getRepositoriesOwned with the same row handling.
     */
    public List<IFMERepository> getRepositoriesOwned(final IFMEIdentity identity, final String userName, final long startIndex, final long numResults) throws FMEServerException {

        return this.execute(() -> {
            boolean isPermittedToShare = isPermittedToShare(identity);
            List<IFMERepository> repositories = new ArrayList<>();

            try (ResultSet rs = db_.getRepositoriesByOwner(userName, startIndex, numResults);) {
                while (rs.next()) {
                    repositories.add(getRepositoryHelper(rs, identity, isPermittedToShare));
                }

                return repositories;
            }
        });
    }

    /**
     * Reads the count from column 1 of the first row; a query that returns no row throws instead
     * of reporting zero.
     */
    public long getNumRepositories(IFMEIdentity identity) throws FMEServerException {
        return this.execute(() -> {
            try (ResultSet rs = db_.getNumRepositories(identity);) {
                if (rs.next()) {
                    return rs.getLong(1);
                }
            }

            throw new FMEServerException(resBundle_.getMessage(kResRepUnableGetNumberRepositories));
        });
    }

    /**
     * Same count shape as getNumRepositories, filtered by owner user name.
     */
    public long getNumRepositoriesOwned(final String userName) throws FMEServerException {
        return this.execute(() -> {
            try (ResultSet rs = db_.getNumRepositoriesByOwner(userName);) {
                if (rs.next()) {
                    return rs.getLong(1);
                }
            }

            throw new FMEServerException(resBundle_.getMessage(kResRepUnableGetNumberRepositories));
        });
    }

    /**
     * ensureRepositoryExists runs first, so a missing name throws NOT_FOUND; null is returned only
     * if the by-name query then finds no row.
     */
    public IFMERepository getRepository(final IFMEIdentity identity, final String repositoryName)
            throws FMEServerException {
        return this.execute(() -> {
            ensureRepositoryExists(repositoryName);
            IFMERepository repository = null;

            try (ResultSet rs = db_.getRepositoryByName(repositoryName);) {
                if (rs.next()) {
                    repository = getRepositoryHelper(rs, identity, isPermittedToShare(identity));
                }

                return repository;
            }
        });
    }

    /**
     * Builds a repository from columns 2 and 3, the owner ID in column 5 and the owner name in
     * column 4; the shareable flag comes from the identity, that owner and the precomputed
     * permission.
     */
    private IFMERepository getRepositoryHelper(ResultSet rs, IFMEIdentity identity, boolean isPermittedToShare) throws SQLException {
        String owner = rs.getString(4);
        return new FMERepository(null, rs.getString(2), rs.getString(3), db_.getUuid(rs, 5), owner, isShareable(identity, owner, isPermittedToShare));
    }

    /**
     * Checks run in order: exact duplicate (CONFLICT), legal characters, then a case-insensitive
     * clash with an existing repository (CONFLICT). The folder is created only when it is not
     * already on disk, and fileSystemFolderCreated records that, so a later SQLException removes
     * only a folder this call made. The database row and the owner's "Repositories" permissions
     * are written after the folder exists.
     */
    public String addRepository(UUID owner, IFMERepository repository) throws FMEServerException {
        return this.execute(() -> {
            boolean fileSystemFolderCreated = false;

            try {
                String repositoryName = repository.getName();
                if (db_.getRepositoryExists(repositoryName)) {
                    throw new FMEServerException(FMEServerException.FMEServerExceptionType.CONFLICT, resBundle_.getMessage(kResRepExist, new Object[]{repositoryName}));
                } else {
                    ensureLegalName(repositoryName);
                    ensureValidRepositoryName(repositoryName);
                    if (!repFileSys_.repositoryExists(repositoryName)) {
                        fileSystemFolderCreated = repFileSys_.addRepository(repositoryName);
                    }
                    db_.addRepository(repositoryName, repository.getDescription());
                    FMEAuthorizationHelper.addSecurityPermissions(db_, "Repositories", repositoryName, owner);
                    return repository.getName();
                }
            } catch (SQLException e) {
                // A folder that existed beforehand is left in place, since this call did not
                // create it.
                if (fileSystemFolderCreated) {
                    repFileSys_.deleteRepository(repository.getName());
                }

                throw e;
            }
        });
    }

    /**
     * Only the description is written; the name is the lookup key and does not change here.
     */
    public String updateRepository(final IFMERepository repository) throws FMEServerException {
        return this.execute(() -> {
            String repositoryName = repository.getName();
            ensureRepositoryExists(repositoryName);
            db_.updateRepository(repositoryName, repository.getDescription());
            return repository.getName();
        });
    }

    /**
     * Deletes the database row, then the "Repositories" resource entry, then the repository
     * folder; the return value reflects only the row removal.
     */
    public boolean removeRepository(final String repositoryName) throws FMEServerException {
        return this.execute(() -> {
            ensureRepositoryExists(repositoryName);
            boolean result = db_.removeRepositoryByName(repositoryName);
            db_.removeApplicationResourceByName("Repositories", repositoryName);
            repFileSys_.deleteRepository(repositoryName);
            return result;
        });
    }

    /**
     * Chooses the type from the text after the last dot, compared case-insensitively against whole
     * extensions. "Roads.FMW" gives WORKSPACE, "x.fmwt" gives TEMPLATE rather than WORKSPACE
     * because the full suffix must match, and "readme" or "name." give UNKNOWN.
     */
    private RepositoryItemType getItemType(String itemName) {
        int lastIndex = itemName.lastIndexOf('.');
        if (lastIndex == -1) {
            return RepositoryItemType.UNKNOWN;
        } else {
            String ext = itemName.substring(lastIndex);
            if (ext.equalsIgnoreCase(".fmw")) {
                return RepositoryItemType.WORKSPACE;
            } else if (ext.equalsIgnoreCase(".fmwt")) {
                return RepositoryItemType.TEMPLATE;
            } else if (ext.equalsIgnoreCase(".fds")) {
                return RepositoryItemType.CUSTOMFORMAT;
            } else {
                return ext.equalsIgnoreCase(".fmx") ? RepositoryItemType.CUSTOMTRANSFORM : RepositoryItemType.UNKNOWN;
            }
        }
    }

    /**
     * Public form of getRepositoryIDHelper; a missing repository surfaces as NOT_FOUND.
     */
    public long getRepositoryID(final String repositoryName) throws FMEServerException {
        return this.execute(() -> {
            return getRepositoryIDHelper(repositoryName);
        });
    }

    /**
     * Turns the -1 returned for an unknown name into a NOT_FOUND exception; itemExistsHelper
     * depends on that exception type to tell a missing repository from other failures.
     */
    private long getRepositoryIDHelper(String repositoryName) throws SQLException, FMEServerException {
        long id = db_.getRepositoryId(repositoryName);
        if (id == -1L) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResRepNotExist, new Object[]{repositoryName}));
        } else {
            return id;
        }
    }

    public boolean itemExists(final String repositoryName, final String itemName) throws FMEServerException {
        return this.execute(() -> itemExistsHelper(repositoryName, itemName));
    }

    /**
     * A missing repository makes the item count as absent, so ensureItemExists reports the item
     * rather than the repository; any other FMEServerException is rethrown.
     */
    private boolean itemExistsHelper(String repositoryName, String itemName) throws SQLException, FMEServerException {
        try {
            long repositoryID = getRepositoryIDHelper(repositoryName);
            return db_.getItemExists(repositoryID, itemName);
        } catch (FMEServerException e) {
            if (e.getExceptionType() == FMEServerException.FMEServerExceptionType.NOT_FOUND) {
                return false;
            } else {
                throw e;
            }
        }
    }

    /**
     * Unlike itemExists, a missing repository throws NOT_FOUND here; any row from the
     * case-insensitive query counts as a match.
     */
    public boolean itemExistsCaseInsensitive(final String repositoryName, final String itemName) throws FMEServerException {
        return this.execute(() -> {
            long repositoryID = getRepositoryIDHelper(repositoryName);
            try (ResultSet rs = db_.getItemNameCaseInsensitive(repositoryID, itemName);) {
                return rs.next();
            }
        });
    }

    /**
     * Sends the stored item file over the channel, with CRC checking when requested; the path is
     * derived from the item's extension. Returns true or throws.
     */
    public boolean getItem(final String repositoryName, final String itemName, final SocketChannel channel, final boolean itemFileCRCCheckingEnabled) throws FMEServerException {
        return this.execute(() -> {
            ensureItemExists(repositoryName, itemName);
            String fileName = getItemFilename(repositoryName, itemName);
            repFileSys_.sendFile(channel, fileName, itemFileCRCCheckingEnabled);
            return true;
        });
    }

    /**
     * Returns a File for the item's stored path, or null when the item or its repository is
     * missing; whether the file is on disk is not checked.
     */
    public File getItem(String repositoryName, String itemName) throws FMEServerException {
        File file = null;
        if (itemExists(repositoryName, itemName)) {
            file = new File(getItemFilename(repositoryName, itemName));
        }
        return file;
    }

    /**
     * The file system picks the path from the repository, the type given by getItemType and the
     * item name; UNKNOWN is passed through as is.
     */
    private String getItemFilename(String repositoryName, String itemName) throws FMEServerException {
        RepositoryItemType itemType = getItemType(itemName);
        return repFileSys_.getItemFileName(repositoryName, itemType, itemName);
    }

    /**
     * Validates before publishing: legal characters outside the execute block, then repository
     * existence, an exact duplicate (CONFLICT) and a case-insensitive clash (CONFLICT). With
     * "Roads.fmw" stored, "roads.fmw" passes the exact check but fails ensureValidItemName.
     * Publishing then runs as a new, non-import item stamped with the current time.
     */
    public String addItem(String repositoryName, String itemName, SocketChannel channel, boolean enableCRCChecking, File itemFile, UUID userID) throws FMEServerException {
        ensureLegalName(itemName);

        return this.execute(() -> {
            ensureRepositoryExists(repositoryName);
            if (itemExistsHelper(repositoryName, itemName)) {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.CONFLICT, resBundle_.getMessage(kResRepItemAlreadyExist, new Object[]{repositoryName, itemName}));
            }
            ensureValidItemName(repositoryName, itemName);
            return publishItemHelper(repositoryName, itemName, false, channel, enableCRCChecking, itemFile, userID, new Date(), false);
        });
    }

    /**
     * Requires the item to exist, then republishes it with the current time; no legal-name check
     * is made because the name is already stored.
     */
    public String updateItem(String repositoryName, String itemName, SocketChannel channel, boolean enableCRCChecking, File itemFile, UUID userID) throws FMEServerException {
        return this.execute(() -> {
            ensureItemExists(repositoryName, itemName);
            return publishItemHelper(repositoryName, itemName, true, channel, enableCRCChecking, itemFile, userID, new Date(), false);
        });
    }

    /**
     * Import form of addItem: the file comes from the item instead of a channel, the caller's
     * publish date is kept, and isImport is set so workspace publishing skips the required-dataset
     * check and registration with "fmejobsubmitter".
     */
    @Override
    public void importItem(FMERepositoryItem item, UUID userID, Date lastPublishDate) throws FMEServerException {
        final String repositoryName = item.getRepositoryName();
        final String itemName = item.getName();
        ensureLegalName(itemName);
        this.execute(() -> {
            ensureRepositoryExists(repositoryName);
            if (itemExistsHelper(repositoryName, itemName)) {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.CONFLICT, resBundle_.getMessage(kResRepItemAlreadyExist, new Object[]{repositoryName, itemName}));
            }
            ensureValidItemName(repositoryName, itemName);
            return publishItemHelper(repositoryName, itemName, false, null, false, item.getFile(), userID, lastPublishDate, true);
        });
    }

    /**
     * Import form of updateItem, with the same isImport effects as importItem.
     */
    @Override
    public void importUpdateItem(FMERepositoryItem item, UUID userID, Date lastPublishDate) throws FMEServerException {
        this.execute(() -> {
            ensureItemExists(item.getRepositoryName(), item.getName());
            return publishItemHelper(item.getRepositoryName(), item.getName(), true, null, false, item.getFile(), userID, lastPublishDate, true);
        });
    }

    /**
     * Looks the repository ID up with db_.getRepositoryId directly rather than
     * getRepositoryIDHelper, so a missing repository is not turned into NOT_FOUND here; the
     * database call's result is returned.
     */
    @Override
    public boolean resetJobMetrics(String repositoryName, String itemName) throws FMEServerException {
        return this.execute(()
                -> db_.resetItemMetrics(db_.getRepositoryId(repositoryName), itemName));
    }

    /**
     * Replaces the item's stored totals with the given elapsed time, CPU time, peak memory and run
     * count; the summary methods below derive averages by dividing these totals by the run count.
     */
    @Override
    public boolean replaceJobMetrics(String repositoryName, String itemName, long totalElapsedTime, long totalCPUTime, long totalPeakMemUsage, long totalRuns) throws FMEServerException {
        return this.execute(()
                -> db_.replaceItemMetrics(db_.getRepositoryId(repositoryName), itemName, totalElapsedTime, totalCPUTime, totalPeakMemUsage, totalRuns));
    }

    /**
     * Shared by add, update and both import paths. The repository ID is resolved before the try,
     * so its NOT_FOUND passes through unwrapped; an FMEServerException from a type-specific
     * publish is rewrapped with the repository, item and original message while keeping its
     * exception type. SQLException passes through unchanged.
     */
    private String publishItemHelper(String repositoryName, String itemName, boolean update, SocketChannel channel, boolean enableCRCChecking, File itemFile, UUID userID, Date lastPublishDate, boolean isImport) throws SQLException, FMEServerException {
        long repositoryID = getRepositoryIDHelper(repositoryName);
        RepositoryItemType itemType = getItemType(itemName);
        try {
            if (itemType == RepositoryItemType.WORKSPACE) {
                return publishItemWorkspace(repositoryID, repositoryName, itemName, update, channel, enableCRCChecking, itemFile, userID, lastPublishDate, isImport);
            } else if (itemType == RepositoryItemType.TEMPLATE) {
                return publishItemTemplate(repositoryID, repositoryName, itemName, update, channel, enableCRCChecking, itemFile, userID, lastPublishDate);
            } else if (itemType == RepositoryItemType.CUSTOMFORMAT) {
                return publishItemCustomFormat(repositoryID, repositoryName, itemName, update, channel, enableCRCChecking, itemFile, userID, lastPublishDate);
            } else if (itemType == RepositoryItemType.CUSTOMTRANSFORM) {
                return publishItemCustomTransformer(repositoryID, repositoryName, itemName, update, channel, enableCRCChecking, itemFile, userID, lastPublishDate);
            }
        } catch (FMEServerException e) {
            throw new FMEServerException(e.getExceptionType(), resBundle_.getMessage(kResRepFailedToPublish, new Object[]{repositoryName, itemName, e.getLocalizedMessage()}));
        }

        // Reached only for UNKNOWN extensions; the message differs for add and update, and the
        // type is UNPROCESSABLE_REQUEST.
        int msgNum = update ? kResRepInvalidArgUpdateItemMethod : kResRepInvalidArgAddItemMethod;
        throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, resBundle_.getMessage(msgNum, new Object[]{repositoryName, itemName}));
    }

    /**
     * Removes the item row and file, lowers the repository's counter for the item's type, and
     * subtracts the item's resource totals from the repository. An UNKNOWN type lowers no counter,
     * as the switch has no case for it.
     */
    public boolean removeItem(final String repositoryName, final String itemName) throws FMEServerException {
        return this.execute(() -> {
            ensureItemExists(repositoryName, itemName);
            long repositoryID = getRepositoryIDHelper(repositoryName);
            RepositoryItemType itemType = getItemType(itemName);
            // Stats are read before the row is removed: getItemResourceFileStats looks the item ID
            // up by name and would return zeros once the row is gone.
            ResourceFileStats stats = getItemResourceFileStats(repositoryID, itemName);

            db_.removeItemByName(repositoryID, itemName);
            repFileSys_.deleteItemFile(repositoryName, itemType, itemName);

            switch (itemType) {
                case WORKSPACE:
                    db_.decrementRepositoryWorkspaceCount(repositoryID);
                    break;
                case TEMPLATE:
                    db_.decrementRepositoryTemplateCount(repositoryID);
                    break;
                case CUSTOMFORMAT:
                    db_.decrementRepositoryFormatCount(repositoryID);
                    break;
                case CUSTOMTRANSFORM:
                    db_.decrementRepositoryTransformerCount(repositoryID);
                    break;
            }

            // Subtracts the totals captured earlier; an item with 3 resources totalling 4096 bytes
            // lowers the repository by 3 files and 4096 bytes.
            db_.minusRepositoryResFileSize(repositoryID, stats.itemResFileSizes);
            db_.minusRepositoryResFileCount(repositoryID, stats.itemResFileCount);

            return true;
        });
    }

    public boolean itemResourceExists(final String repositoryName, final String itemName, final String resourceName) throws FMEServerException {
        return this.execute(() -> itemResourceExistsHelper(repositoryName, itemName, resourceName));
    }

    /**
     * True when the ID query keyed by repository, item and resource names returns any row.
     */
    private boolean itemResourceExistsHelper(String repositoryName, String itemName, String resourceName) throws SQLException {
        try (ResultSet rs = db_.getItemResIDByName(repositoryName, itemName, resourceName);) {
            return rs.next();
        }
    }

    /**
     * Any row from the case-insensitive resource name query counts as a match.
     */
    public boolean itemResourceExistsCaseInsensitive(final String repositoryName, final String itemName, final String resourceName) throws FMEServerException {
        return this.execute(() -> {
            try (ResultSet rs = db_.getItemResNameCaseInsensitive(repositoryName, itemName, resourceName);) {
                return rs.next();
            }
        });
    }

    /**
     * Requires the resource row to exist, then sends its file over the channel; returns true or
     * throws.
     */
    public boolean getItemResource(final String repositoryName, final String itemName, final String resourceName, final boolean resourceFileCRCCheckingEnabled, final SocketChannel channel) throws FMEServerException {
        return this.execute(() -> {
            ensureItemResourceExists(repositoryName, itemName, resourceName);
            String fileName = getItemResourceFilename(repositoryName, itemName, resourceName);
            repFileSys_.sendFile(channel, fileName, resourceFileCRCCheckingEnabled);
            return true;
        });
    }

    /**
     * Returns null when no resource row exists; otherwise a File for the expected path, which may
     * be absent on disk, a case refreshAndGetItemResources relies on.
     */
    public File getItemResource(String repositoryName, String itemName, String resourceName) throws FMEServerException {
        return this.execute(() -> getItemResourceHelper(repositoryName, itemName, resourceName));
    }

    private File getItemResourceHelper(String repositoryName, String itemName, String resourceName) throws SQLException, FMEServerException {
        File file = null;
        if (itemResourceExistsHelper(repositoryName, itemName, resourceName)) {
            file = new File(getItemResourceFilename(repositoryName, itemName, resourceName));
        }

        return file;
    }

    /**
     * The file system picks the path from the repository, the item's type from its extension, and
     * the item and resource names.
     */
    private String getItemResourceFilename(String repositoryName, String itemName, String resourceName) throws FMEServerException {
        RepositoryItemType itemType = getItemType(itemName);
        return repFileSys_.getItemResourceFileName(repositoryName, itemType, itemName, resourceName);
    }

    /**
     * Checks the item and resource names for legal characters before the execute block, then
     * requires the repository and item and rejects a resource whose name matches an existing one
     * ignoring case (CONFLICT), which also catches exact duplicates. Dispatch is by the item's
     * extension with update set to false; an UNKNOWN type throws.
     */
    public String addItemResource(final String repositoryName, final String itemName, final String resourceName, final SocketChannel channel, final boolean enableFileCRCChecking, final File itemResourceFile) throws FMEServerException {
        ensureLegalName(itemName);
        ensureLegalName(resourceName);

        return this.execute(() -> {
            ensureRepositoryExists(repositoryName);
            ensureItemExists(repositoryName, itemName);
            ensureValidItemResourceName(repositoryName, itemName, resourceName);
            RepositoryItemType itemType = getItemType(itemName);
            if (itemType == RepositoryItemType.WORKSPACE) {
                return publishItemResourceWorkspace(repositoryName, itemName, resourceName, false, channel, enableFileCRCChecking, itemResourceFile);
            } else if (itemType == RepositoryItemType.TEMPLATE) {
                return publishItemResourceTemplate(repositoryName, itemName, resourceName, false, channel, enableFileCRCChecking, itemResourceFile);
            } else if (itemType == RepositoryItemType.CUSTOMFORMAT) {
                return publishItemResourceCustomFormat(repositoryName, itemName, resourceName, false, channel, enableFileCRCChecking, itemResourceFile);
            } else if (itemType == RepositoryItemType.CUSTOMTRANSFORM) {
                return publishItemResourceCustomTransform(repositoryName, itemName, resourceName, false, channel, enableFileCRCChecking, itemResourceFile);
            } else {
                throw new FMEServerException(resBundle_.getMessage(kResRepInvalidArgAddItemResourceMethod, new Object[]{repositoryName, itemName, resourceName}));
            }
        });
    }

    /**
     * Requires the resource row to exist, then dispatches by extension with update set to true;
     * the names are not rechecked since they are already stored.
     */
    public String updateItemResource(final String repositoryName, final String itemName, final String resourceName, final SocketChannel channel, final boolean enableFileCRCChecking, final File itemResourceFile) throws FMEServerException {
        return this.execute(() -> {
            ensureItemResourceExists(repositoryName, itemName, resourceName);
            RepositoryItemType itemType = getItemType(itemName);
            if (itemType == RepositoryItemType.WORKSPACE) {
                return publishItemResourceWorkspace(repositoryName, itemName, resourceName, true, channel, enableFileCRCChecking, itemResourceFile);
            } else if (itemType == RepositoryItemType.TEMPLATE) {
                return publishItemResourceTemplate(repositoryName, itemName, resourceName, true, channel, enableFileCRCChecking, itemResourceFile);
            } else if (itemType == RepositoryItemType.CUSTOMFORMAT) {
                return publishItemResourceCustomFormat(repositoryName, itemName, resourceName, true, channel, enableFileCRCChecking, itemResourceFile);
            } else if (itemType == RepositoryItemType.CUSTOMTRANSFORM) {
                return publishItemResourceCustomTransform(repositoryName, itemName, resourceName, true, channel, enableFileCRCChecking, itemResourceFile);
            } else {
                throw new FMEServerException(resBundle_.getMessage(kResRepInvalidArgUpdateItemResourceMethod, new Object[]{repositoryName, itemName, resourceName}));
            }
        });
    }

    /**
     * The stats callback is built before the helper runs but invoked only after the row and file
     * are deleted.
     */
    public boolean removeItemResource(final String repositoryName, final String itemName, final String resourceName) throws FMEServerException {
        return this.execute(() -> removeItemResourceHelper(repositoryName, itemName, resourceName, decrementResourceFileCountAndSize(repositoryName, itemName)));
    }

    /**
     * Returns a callback that subtracts one file and the given size from both the repository and
     * the item totals; deleting a 2048-byte resource lowers each count by 1 and each size by 2048.
     * IDs are looked up when it runs, and checked exceptions are wrapped in RuntimeException
     * because Consumer cannot throw them.
     */
    private Consumer<Long> decrementResourceFileCountAndSize(String repositoryName, String itemName) {
        return (deltaFileSize) -> {
            try {
                long repositoryID = getRepositoryIDHelper(repositoryName);
                this.db_.decrementRepositoryResFileCount(repositoryID);
                this.db_.minusRepositoryResFileSize(repositoryID, deltaFileSize);

                // Update item file resource stats
                long itemID = db_.getItemId(repositoryID, itemName);
                db_.decrementItemResFileCount(itemID);
                db_.minusItemResFileSize(itemID, deltaFileSize);
            } catch (FMEServerException | SQLException e1) {
                throw new RuntimeException(e1);
            }
        };
    }

    /**
     * Reads the resource ID from column 1 and its size from column 5, deletes the row and the
     * file, then reports the size to statsTracking. Returns false if the row is gone by the time
     * it is read. The callback lets refreshAndGetItemResources pass a no-op and settle totals once
     * at the end.
     */
    private boolean removeItemResourceHelper(String repositoryName, String itemName, String resourceName, Consumer<Long> statsTracking) throws SQLException, FMEServerException {
        ensureItemResourceExists(repositoryName, itemName, resourceName);
        RepositoryItemType itemType = getItemType(itemName);
        try (ResultSet rs = db_.getItemResByName(repositoryName, itemName, resourceName);) {
            if (!rs.next()) {
                return false;
            } else {
                long itemResourceID = rs.getLong(1);
                long resourceFileSize = rs.getLong(5);

                db_.removeItemResByID(itemResourceID);
                repFileSys_.deleteItemResourceFile(repositoryName, itemType, itemName, resourceName);

                statsTracking.accept(resourceFileSize);

                return true;
            }
        }

    }

    /**
     * enableFilter must equal "All", "Enabled" or "Disabled", else an exception names it; rows
     * come from the item summaries for the workspace type code. A missing repository throws
     * NOT_FOUND before the filter is checked.
     */
    public List<IFMEWorkspaceSummary> getWorkspaceSummariesView(final String repositoryName, final String enableFilter) throws FMEServerException {
        return this.execute(() -> {
            List<IFMEWorkspaceSummary> workspaceSummaries = new ArrayList<>();
            long repositoryID = getRepositoryIDHelper(repositoryName);
            if (!enableFilter.equals("All") && !enableFilter.equals("Enabled") && !enableFilter.equals("Disabled")) {
                throw new FMEServerException(resBundle_.getMessage(kResRepInvalidArgGetWorkspaceSumViewMethod, new Object[]{repositoryName, enableFilter}));
            } else {
                try (ResultSet rs = db_.getItemSummariesAllByType(repositoryID, FMEFileType.WORKSPACE.getFileType());) {
                    while (rs.next()) {
                        // Columns 3 to 5, the owner ID in column 8, column 7 and the timestamp in
                        // column 9 fill the summary, with the fourth argument passed as true.
                        IFMEWorkspaceSummary workSum = new FMEWorkspaceSummary(rs.getString(3), rs.getString(4), rs.getString(5), true, db_.getUuid(rs, 8), rs.getString(7), rs.getTimestamp(9));
                        workspaceSummaries.add(workSum);
                    }

                    return workspaceSummaries;
                }
            }
        });
    }

    /**
     * Returns null when no item by that name exists in the repository; a missing repository throws
     * NOT_FOUND.
     */
    public IFMEWorkspaceSummary getWorkspaceSummaryView(final String repositoryName, final String workspaceName) throws FMEServerException {
        return this.execute(() -> {
            IFMEWorkspaceSummary workSum = null;
            long repositoryID = getRepositoryIDHelper(repositoryName);
            try (ResultSet rs = db_.getItemSummaryByName(repositoryID, workspaceName);) {
                if (rs.next()) {
                    workSum = new FMEWorkspaceSummary(rs.getString(3), rs.getString(4), rs.getString(5), true, db_.getUuid(rs, 8), rs.getString(7), rs.getTimestamp(9));
                }

                return workSum;
            }
        });
    }

    /**
     * Same filter rule as getWorkspaceSummariesView; each row is expanded by getWorkspaceHelper,
     * which issues further queries for datasets, feature types, attributes, parameters, properties
     * and resources.
     */
    public List<IFMEWorkspace> getWorkspacesView(final String repositoryName, final String enableFilter) throws FMEServerException {
        return this.execute(() -> {
            List<IFMEWorkspace> workspaces = new ArrayList<>();
            long repositoryID = getRepositoryIDHelper(repositoryName);
            if (!enableFilter.equals("All") && !enableFilter.equals("Enabled") && !enableFilter.equals("Disabled")) {
                throw new FMEServerException(resBundle_.getMessage(kResRepInvalidArgGetWorkspacesMethod, new Object[]{repositoryName, enableFilter}));
            } else {
                try (ResultSet rs = db_.getItemsAllByType(repositoryID, FMEFileType.WORKSPACE.getFileType());) {
                    while (rs.next()) {
                        workspaces.add(getWorkspaceHelper(rs));
                    }

                    return workspaces;
                }
            }
        });
    }

    /**
     * Counts from column 1 of the first row; no row throws.
     */
    @Override
    public long getNumWorkspaces() throws FMEServerException {
        return this.execute(() -> {
            try (ResultSet rs = db_.getNumWorkspaces();) {
                if (rs.next()) {
                    return rs.getLong(1);
                }
            }

            throw new FMEServerException(resBundle_.getMessage(kResRepUnableGetNumWorkspaces));
        });
    }

    /**
     * Only "All" is accepted; anything else throws with the filter in the message.
     */
    public List<IFMETemplate> getTemplatesView(final String repositoryName, final String enableFilter) throws FMEServerException {
        return this.execute(() -> {
            List<IFMETemplate> templates = new ArrayList<>();
            long repositoryID = getRepositoryIDHelper(repositoryName);
            if (enableFilter.equals("All")) {
                try (ResultSet rs = db_.getItemsAllByType(repositoryID, FMEFileType.TEMPLATE.getFileType());) {
                    while (rs.next()) {
                        templates.add(getTemplateHelper(rs));
                    }

                    return templates;
                }
            } else {
                throw new FMEServerException(resBundle_.getMessage(kResRepInvalidArgGetTemplatesMethod, new Object[]{enableFilter}));
            }
        });
    }

    /**
     * Same "All"-only rule as getTemplatesView, for custom format items.
     */
    public List<IFMECustomFormat> getCustomFormatsView(final String repositoryName, final String enableFilter) throws FMEServerException {
        return this.execute(() -> {
            List<IFMECustomFormat> formats = new ArrayList<>();
            long repositoryID = getRepositoryIDHelper(repositoryName);
            if (enableFilter.equals("All")) {
                try (ResultSet rs = db_.getItemsAllByType(repositoryID, FMEFileType.CUSTOMFORMAT.getFileType());) {
                    while (rs.next()) {
                        formats.add(getCustomFormatHelper(rs));
                    }

                    return formats;
                }
            } else {
                throw new FMEServerException(resBundle_.getMessage(kResRepInvalidArgGetCustomFormatsMethod, new Object[]{enableFilter}));
            }
        });
    }

    /**
     * Same "All"-only rule, for custom transformer items.
     */
    public List<IFMECustomTransformer> getCustomTransformersView(final String repositoryName, final String enableFilter) throws FMEServerException {
        return this.execute(() -> {
            List<IFMECustomTransformer> transformers = new ArrayList<>();
            long repositoryID = getRepositoryIDHelper(repositoryName);
            if (enableFilter.equals("All")) {
                try (ResultSet rs = db_.getItemsAllByType(repositoryID, FMEFileType.CUSTOMTRANSFORMER.getFileType());) {
                    while (rs.next()) {
                        transformers.add(getCustomTransformerHelper(rs));
                    }

                    return transformers;
                }
            } else {
                throw new FMEServerException(resBundle_.getMessage(kResRepInvalidArgGetCustomTransformersMethod, new Object[]{enableFilter}));
            }
        });
    }

    /**
     * Goes through refreshAndGetItemResources, so reading the list can delete rows whose files are
     * gone and correct stored sizes.
     */
    public List<IFMEResource> getItemResourcesView(final String repositoryName, final String itemName, final String enableFilter) throws FMEServerException {
        return this.execute(() -> refreshAndGetItemResources(repositoryName, itemName, enableFilter));
    }

    /**
     * Reads names straight from the database without the disk refresh, so the list can include
     * resources whose files no longer exist.
     */
    public List<String> getItemResourceFileNames(String repositoryName, String itemName, String enableFilter) throws FMEServerException {
        return this.execute(() -> {
            long repositoryID = this.getRepositoryIDHelper(repositoryName);
            return this.getItemResourcesViewHelper(repositoryID, repositoryName, itemName, enableFilter).stream()
                    .map(IFMEResource::getName)
                    .collect(Collectors.toList());
        });
    }

    /**
     * Only "All" is accepted; a missing item throws NOT_FOUND. Each resource is built from columns
     * 3, 4 and 5.
     */
    private List<IFMEResource> getItemResourcesViewHelper(final long repositoryID, final String repositoryName, final String itemName, final String enableFilter) throws SQLException, FMEServerException {
        List<IFMEResource> resources = new ArrayList<>();
        if (enableFilter.equals("All")) {
            long itemID = db_.getItemId(repositoryID, itemName);
            if (itemID == -1L) {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResRepItemNotExist, new Object[]{itemName}));
            }

            try (ResultSet rs = db_.getItemResAll(itemID);) {
                while (rs.next()) {
                    resources.add(new FMEResource(rs.getString(3), rs.getString(4), rs.getLong(5)));
                }

                return resources;
            }
        } else {
            throw new FMEServerException(resBundle_.getMessage(kResRepInvalidArgGetItemResourcesViewMethod, new Object[]{repositoryName, itemName, enableFilter}));
        }
    }

    /**
     * Throws NOT_FOUND for a missing repository; a missing workspace yields null.
     */
    public IFMEWorkspace getWorkspaceView(final String repositoryName, final String workspaceName) throws FMEServerException {
        return this.execute(() -> {
            return getWorkspaceViewHelper(repositoryName, workspaceName);
        });
    }

    /**
     * Variant that logs and returns null for a missing repository instead of throwing.
     */
    public IFMEWorkspace getWorkspaceViewNullable(final String repositoryName, final String workspaceName) throws FMEServerException {
        return this.execute(() -> {
            boolean repositoryExists = db_.getRepositoryExists(repositoryName);
            if (repositoryExists) {
                return getWorkspaceViewHelper(repositoryName, workspaceName);
            } else {
                msgLogger_.inform(kResRepNotExist, new Object[]{repositoryName});
                return null;
            }
        });
    }

    /**
     * Logs and returns null when no item has that name; otherwise expands the row with
     * getWorkspaceHelper.
     */
    private IFMEWorkspace getWorkspaceViewHelper(final String repositoryName, final String workspaceName) throws SQLException, FMEServerException {
        IFMEWorkspace workspace = null;
        long repositoryID = getRepositoryIDHelper(repositoryName);
        try (ResultSet rsWorkspace = db_.getItemByName(repositoryID, workspaceName);) {
            if (rsWorkspace.next()) {
                workspace = getWorkspaceHelper(rsWorkspace);
            } else {
                msgLogger_.inform(kResRepItemResourceDoesNotExist, new Object[]{workspaceName});
            }

            return workspace;
        }
    }

    /**
     * Returns null when no item has that name; a found row is expanded by getTemplateHelper.
     */
    public IFMETemplate getTemplateView(final String repositoryName, final String templateName) throws FMEServerException {
        return this.execute(() -> {
            IFMETemplate template = null;
            long repositoryID = getRepositoryIDHelper(repositoryName);
            try (ResultSet rs = db_.getItemByName(repositoryID, templateName);) {
                if (rs.next()) {
                    template = getTemplateHelper(rs);
                }

                return template;
            }
        });
    }

    /**
     * Returns null when no item has that name; a found row is expanded by getCustomFormatHelper.
     */
    public IFMECustomFormat getCustomFormatView(final String repositoryName, final String customFormatName) throws FMEServerException {
        return this.execute(() -> {
            IFMECustomFormat format = null;
            long repositoryID = getRepositoryIDHelper(repositoryName);
            try (ResultSet rs = db_.getItemByName(repositoryID, customFormatName);) {
                if (rs.next()) {
                    format = getCustomFormatHelper(rs);
                }

                return format;
            }
        });
    }

    /**
     * Returns null when no item has that name; a found row is expanded by
     * getCustomTransformerHelper.
     */
    public IFMECustomTransformer getCustomTransformerView(final String repositoryName, final String customTransformName) throws FMEServerException {
        return this.execute(() -> {
            IFMECustomTransformer transformer = null;
            long repositoryID = getRepositoryIDHelper(repositoryName);
            try (ResultSet rsCustomTransformer = db_.getItemByName(repositoryID, customTransformName);) {
                if (rsCustomTransformer.next()) {
                    transformer = getCustomTransformerHelper(rsCustomTransformer);
                }

                return transformer;
            }
        });
    }

    /**
     * Reconciles resource rows with the files on disk and returns the corrected list. A row whose
     * file is missing is deleted with its list entry; a row whose file length differs gets its
     * stored size and list entry replaced. Totals are fixed once afterwards: stats of 1000 bytes
     * over files of 200, 300 and 500, with the 300 file gone and the 500 file now 650, give
     * updatedFileSizes 850, so both sizes drop by 150 and both counts by 1.
     */
    private List<IFMEResource> refreshAndGetItemResources(String repositoryName, String itemName, String enableFilter)
            throws FMEServerException, SQLException {
        ensureItemExists(repositoryName, itemName);
        long repositoryID = getRepositoryIDHelper(repositoryName);
        List<IFMEResource> resources = getItemResourcesViewHelper(repositoryID, repositoryName, itemName, enableFilter);

        // Captured before the loop so the final size delta is measured from the stored total
        // rather than from the list.
        ResourceFileStats stats = getItemResourceFileStats(repositoryID, itemName);

        long numFilesRemoved = 0;
        long updatedFileSizes = stats.itemResFileSizes;
        boolean updated = false;

        for (ListIterator<IFMEResource> resourcesIterator = resources.listIterator(); resourcesIterator.hasNext();) {
            IFMEResource resource = resourcesIterator.next();
            String resourceName = resource.getName();
            // Null only when the row cannot be found by name, in which case the entry is left
            // unchanged.
            File resourceFile = getItemResourceHelper(repositoryName, itemName, resourceName);
            if (resourceFile != null) {
                if (!resourceFile.exists()) {
                    // No-op callback: the removed count and size are folded into the batch
                    // adjustment after the loop instead of applied per file.
                    removeItemResourceHelper(repositoryName, itemName, resourceName, trackResourceFileStatsNoop());
                    // Removing through the iterator keeps the returned list aligned with the
                    // deleted rows.
                    resourcesIterator.remove();
                    ++numFilesRemoved;
                    updatedFileSizes -= resource.getFileSize();
                    updated = true;
                } else if (resourceFile.length() != resource.getFileSize()) {
                    long itemResourceID = getItemResourceID(repositoryName, itemName, resourceName);
                    long trueFileSize = resourceFile.length();
                    db_.updateItemResFileSize(itemResourceID, trueFileSize);

                    // Replaces the entry in place so callers see the size actually on disk.
                    resourcesIterator.set(new FMEResource(resourceName, resource.getDescription(), trueFileSize));
                    // Adds the growth or shrinkage; 500 stored and 650 on disk adds 150.
                    updatedFileSizes += trueFileSize - resource.getFileSize();
                    updated = true;
                }
            }
        }

        // A refresh that found nothing to change performs no writes.
        if (updated) {
            long itemID = db_.getItemId(repositoryID, itemName);

            // Remove deleted file totals from repository file stats
            db_.minusRepositoryResFileCount(repositoryID, numFilesRemoved);

            // Update item file resource stats
            db_.minusItemResFileCount(itemID, numFilesRemoved);
            // Size changes, including those from removed files, go through one delta applied to
            // both the repository and the item.
            adjustResourceFileStatsForUpdatedResourceFile(repositoryID, itemID, updatedFileSizes, stats.itemResFileSizes);
        }

        return resources;
    }

    /**
     * Callback that ignores the size; used where the caller settles totals itself.
     */
    private Consumer<Long> trackResourceFileStatsNoop() {
        return (fileSizes) -> {
        };
    }

    /**
     * Resource file totals for one item; both fields stay zero when the item or its stats row is
     * missing.
     */
    private static class ResourceFileStats {
        long itemResFileCount;
        long itemResFileSizes;
    }

    /**
     * Looks the item ID up by name and reads the total size from column 1 and the count from
     * column 2 of the stats query.
     */
    private ResourceFileStats getItemResourceFileStats(long repositoryID, String itemName)
            throws SQLException {
        ResourceFileStats stats = new ResourceFileStats();
        long itemID = db_.getItemId(repositoryID, itemName);
        if (itemID != -1L) {
            try (ResultSet rs = db_.getItemResFileStats(itemID)) {
                if (rs.next()) {
                    stats.itemResFileSizes = rs.getLong(1);
                    stats.itemResFileCount = rs.getLong(2);
                }
            }
        }

        return stats;
    }

    /**
     * Returns null when no row matches; no disk check is made.
     */
    public IFMEResource getItemResourceView(final String repositoryName, final String itemName, final String resourceName) throws FMEServerException {
        return this.execute(() -> getItemResourceViewHelper(repositoryName, itemName, resourceName));
    }

    /**
     * Builds the resource from columns 3, 4 and 5, the same shape used by the list queries.
     */
    private IFMEResource getItemResourceViewHelper(String repositoryName, String itemName, String resourceName) throws SQLException {
        FMEResource resource = null;

        try (ResultSet rs = db_.getItemResByName(repositoryName, itemName, resourceName);) {
            if (rs.next()) {
                resource = new FMEResource(rs.getString(3), rs.getString(4), rs.getLong(5));
            }

            return resource;
        }
    }

    /**
     * A null workspaceName lists service registrations for all workspaces in the repository;
     * otherwise only those of the named item. Each row carries a workspace summary in columns 3 to
     * 8 and a service in columns 9 to 20, which are paired. The result set is closed in finally.
     */
    public List<IFMEWorkspaceService> getWorkspaceServicesView(final String repositoryName, final String workspaceName) throws FMEServerException {
        return this.execute(() -> {
            List<IFMEWorkspaceService> workspaceServices = new ArrayList<>();
            ResultSet rsWorkspaceService = null;

            try {
                long repositoryID = getRepositoryIDHelper(repositoryName);
                if (workspaceName == null) {
                    rsWorkspaceService = db_.getItemServicesAllByType(repositoryID, FMEFileType.WORKSPACE.getFileType());
                } else {
                    rsWorkspaceService = db_.getItemServicesAllByItemName(repositoryID, workspaceName);
                }

                while (rsWorkspaceService.next()) {
                    IFMEWorkspaceSummary workSum = new FMEWorkspaceSummary(rsWorkspaceService.getString(3), rsWorkspaceService.getString(4), rsWorkspaceService.getString(5), true, db_.getUuid(rsWorkspaceService, 7), rsWorkspaceService.getString(6), rsWorkspaceService.getTimestamp(8));
                    String serviceName = rsWorkspaceService.getString(10);
                    IFMEService service = new FMEService(
                            rsWorkspaceService.getLong(9),
                            serviceName,
                            rsWorkspaceService.getString(11),
                            rsWorkspaceService.getString(12),
                            rsWorkspaceService.getString(13),
                            rsWorkspaceService.getBoolean(14),
                            rsWorkspaceService.getBoolean(15),
                            rsWorkspaceService.getBoolean(16),
                            rsWorkspaceService.getBoolean(17),
                            rsWorkspaceService.getBoolean(18),
                            db_.getUuid(rsWorkspaceService, 20),
                            rsWorkspaceService.getString(19));
                    workspaceServices.add(new FMEWorkspaceService(service, workSum));
                }

                return workspaceServices;
            } finally {
                if (rsWorkspaceService != null) {
                    rsWorkspaceService.close();
                }

            }
        });
    }

    /**
     * Public wrapper; a property with the same category and name already on the item makes it
     * throw.
     */
    public void addItemProperty(long itemID, IFMEProperty property) throws FMEServerException {
        this.execute(() -> addItemPropertyHelper(itemID, property));
    }

    /**
     * Checks for an existing property keyed by item, category and name, then inserts the value
     * with its attributes encoded as XML; a duplicate throws with all three in the message.
     */
    private void addItemPropertyHelper(long itemID, IFMEProperty property) throws SQLException, FMEServerException {
        String propertyName = property.getName();
        String propertyCategory = property.getCategory();
        if (itemPropertyExistsHelper(itemID, propertyCategory, propertyName)) {
            throw new FMEServerException(resBundle_.getMessage(kResRepItemPropertyAlreadyExists, new Object[]{itemID, propertyCategory, propertyName}));
        } else {
            Map<String, String> attribs = property.getAllAttributes();
            db_.insertItemProp(itemID, propertyCategory, propertyName, property.getValue(), FMEProperty.encodeAttribsAsXML(attribs));
        }
    }

    /**
     * Throws when no property with that category and name exists on the item.
     */
    public void updateItemProperty(final long itemID, final IFMEProperty property) throws FMEServerException {
        this.execute(() -> {
            if (!updateItemPropertyHelper(itemID, property)) {
                throw new FMEServerException(resBundle_.getMessage(kResRepItemPropertyNotExists, new Object[]{itemID, property.getCategory(), property.getName()}));
            }
        });
    }

    /**
     * Returns false instead of inserting when no row exists, which lets
     * updateWorkspacePropertyAccessorHelper fall back to adding.
     */
    private boolean updateItemPropertyHelper(long itemID, IFMEProperty property) throws SQLException {
        String propertyCategory = property.getCategory();
        String propertyName = property.getName();
        long propertyID = getItemPropertyID(itemID, propertyCategory, propertyName);
        if (propertyID < 0L) {
            return false;
        } else {
            Map<String, String> attribs = property.getAllAttributes();
            db_.updateItemProp(propertyID, itemID, propertyCategory, propertyName, property.getValue(), FMEProperty.encodeAttribsAsXML(attribs));
            return true;
        }
    }

    /**
     * -1 marks a missing property; callers compare against it.
     */
    private long getItemPropertyID(long itemID, String categoryName, String propertyName) throws SQLException {
        try (ResultSet rs = db_.getItemPropID(itemID, categoryName, propertyName);) {
            return rs.next() ? rs.getLong(1) : -1L;
        }
    }

    /**
     * Asks FMEUtil.FME_decryptWorkspace for a decrypted copy; callers compare the result with the
     * input and delete it only when it is a different file. An IOException becomes an
     * FMEServerException naming the item.
     */
    private File decrypt(String itemName, File itemFile) throws FMEServerException {
        try {
            Path decryptedWorkspace = FMEUtil.FME_decryptWorkspace(itemFile.toPath());
            return decryptedWorkspace.toFile();
        } catch (IOException e) {
            throw new FMEServerException(resBundle_.getMessage(kResRepFailedToDecrypt,
                    new Object[]{itemName, e.getLocalizedMessage()}));
        }
    }

    public boolean itemPropertyExists(final long itemID, final String categoryName, final String propertyName) throws FMEServerException {
        return this.execute(() -> itemPropertyExistsHelper(itemID, categoryName, propertyName));
    }

    /**
     * True for any ID of 0 or more, since -1 is the only not-found value.
     */
    private boolean itemPropertyExistsHelper(long itemID, String categoryName, String propertyName) throws SQLException {
        return getItemPropertyID(itemID, categoryName, propertyName) > -1L;
    }

    /**
     * Adding requires that no item ID exist (-1); updating requires one. With update false and
     * itemID 42, existsMsg is thrown; with update true and -1, notExistsMsg.
     */
    private void checkItemExistence(boolean update, long itemID, String repositoryName, String itemName, int existsMsg, int notExistsMsg) throws FMEServerException {
        if (!update) {
            if (itemID != -1L) {
                throw new FMEServerException(resBundle_.getMessage(existsMsg, new Object[]{repositoryName, itemName}));
            }
        } else if (itemID == -1L) {
            throw new FMEServerException(resBundle_.getMessage(notExistsMsg, new Object[]{repositoryName, itemName}));
        }

    }

    /**
     * One row per property, attributes encoded as XML; updateDatasetPropertyAccessor deletes old
     * rows before calling it.
     */
    private void insertDatasetProperties(IFMEPropertyAccessor propertyAccessor, long datasetID) throws SQLException {
        for (IFMEProperty property : propertyAccessor.getAllPropertyObjects()) {
            Map<String, String> attribs = property.getAllAttributes();
            db_.insertDatasetProp(datasetID, property.getCategory(), property.getName(), property.getValue(), FMEProperty.encodeAttribsAsXML(attribs));
        }

    }

    /**
     * Publishes a workspace: obtains the file (from the channel when none is given), decrypts and
     * parses it, then writes or rewrites the item row, datasets with feature types and attributes,
     * JSON and classic parameters, dependencies, properties and data virtualization details. A new
     * non-import workspace is registered with "fmejobsubmitter" when that service exists, and the
     * file is stored after the database writes. On failure only a temp file this call received is
     * deleted.
     */
    private String publishItemWorkspace(long repositoryID, String repositoryName, String workspaceName, boolean update, SocketChannel channel, boolean enableCRCChecking, File itemFile, UUID userID, Date lastPublishDate, boolean isImport) throws SQLException, FMEServerException {
        boolean tempFileCreated = false;

        try {
            long itemID = this.db_.getItemId(repositoryID, workspaceName);
            this.checkItemExistence(update, itemID, repositoryName, workspaceName, kResRepWorkspaceAlreadyExists, kResRepWorkspaceDoesNotExist);
            File decryptedFile;
            // tempFileCreated marks the file as owned by this call so the catch block can remove
            // it.
            if (itemFile == null) {
                itemFile = this.repFileSys_.receiveItemFileInTempFolder(channel, workspaceName, enableCRCChecking);
                tempFileCreated = true;
            }
            decryptedFile = this.decrypt(workspaceName, itemFile);
            // Parsed from the decrypted copy, while the size recorded is the original file's
            // length.
            FMEWorkspace workspace = (new FMEWorkspaceParser(workspaceName, decryptedFile, itemFile.length(), lastPublishDate, this.msgLogger_)).parse();
            // The decrypted copy is deleted only when it is a separate file from the input.
            if (!decryptedFile.equals(itemFile)) {
                decryptedFile.delete();
            }
            // imports skip the required dataset check
            if (update) {
                if (!isImport) {
                    // Descriptions are read from the current dataset rows, which is why this runs
                    // before deleteDatasets below.
                    Map<String, String> datasetDescriptions = this.getDatasetDescriptions(repositoryID, workspaceName);
                    WorkspaceDatasetValidator.ensureRequiredDatasetsPresent(datasetDescriptions, workspace, this.msgLogger_);
                }
                this.db_.updateItem(
                        itemID,
                        repositoryID,
                        workspaceName,
                        kDefaultItemVersion_,
                        workspace.getTitle(),
                        workspace.getDescription(),
                        workspace.getFileSize(),
                        workspace.getCategory(),
                        workspace.getRequirements(),
                        workspace.getRequirementsKeyword(),
                        workspace.getUsage(),
                        workspace.getHistory(),
                        workspace.getLastSaveDate(),
                        workspace.getLastSaveBuild(),
                        workspace.getBuildNumber(),
                        workspace.getLegalTermsConditions(),
                        kDefaultItemGuid_,
                        kDefaultItemIsDeprecated_,
                        kDefaultItemPriorGuids_,
                        FMEFileType.WORKSPACE.getFileType(),
                        userID,
                        workspace.getLastPublishDate(),
                        workspace.getWritesARData());

                // Delete old item information
                this.db_.deleteDatasets(itemID);
                // These child sets are rebuilt below from the parsed workspace, so old rows are
                // not merged with new ones.
                this.db_.deleteParameters(itemID);
                this.db_.deleteJsonParameters(itemID);
                this.db_.deleteDVWorkspaceDetails(itemID);
            } else {
                // A new item gets the same defaults, and its ID is read right after the insert for
                // the child rows that follow.
                this.db_.insertItem(
                        repositoryID,
                        workspace.getName(),
                        kDefaultItemVersion_,
                        workspace.getTitle(),
                        workspace.getDescription(),
                        workspace.getFileSize(),
                        workspace.getCategory(),
                        workspace.getRequirements(),
                        workspace.getRequirementsKeyword(),
                        workspace.getUsage(),
                        workspace.getHistory(),
                        workspace.getLastSaveDate(),
                        workspace.getLastSaveBuild(),
                        workspace.getBuildNumber(),
                        workspace.getLegalTermsConditions(),
                        kDefaultItemGuid_,
                        kDefaultItemIsDeprecated_,
                        kDefaultItemPriorGuids_,
                        FMEFileType.WORKSPACE.getFileType(),
                        userID,
                        workspace.getLastPublishDate(),
                        workspace.getWritesARData());
                itemID = this.db_.getItemLastInsertID();
                // The workspace counter rises only on a first publish; removeItem lowers it.
                this.db_.incrementRepositoryWorkspaceCount(repositoryID);
            }
            // Insert any datasets & their feature type info
            List<IFMEDataset> datasets = new ArrayList<>();
            datasets.addAll(workspace.getDestinationDatasets());
            datasets.addAll(workspace.getSourceDatasets());
            // Destination datasets come first; each insert is followed at once by its last-insert
            // ID read, which the feature type, attribute and property rows depend on.
            for (IFMEDataset dataset : datasets) {
                this.db_.insertDataset(itemID, dataset.getName(), dataset.getLocation(), dataset.getFormat(), dataset.isSource());
                long datasetID = this.db_.getDatasetLastInsertID();
                List<IFMEFeatureType> featTypes = dataset.getFeatureTypes();
                for (IFMEFeatureType featType : featTypes) {
                    this.db_.insertFeatureType(datasetID, featType.getName(), featType.getDescription());
                    // Read immediately so the attributes attach to this feature type.
                    long featureTypeID = this.db_.getFeatureTypeLastInsertID();
                    List<IFMEAttribute> attributes = featType.getAttributes();
                    for (IFMEAttribute attrib : attributes) {
                        this.db_.insertAttribute(featureTypeID, attrib.getType(), attrib.getWidth(), attrib.getDecimals(), attrib.getName());
                    }
                }
                IFMEPropertyAccessor propertyAccessor = dataset.getPropertyAccessor();
                insertDatasetProperties(propertyAccessor, datasetID);
            }

            // Insertion order is kept so parameters are stored in the order the workspace lists
            // them; a repeated name keeps its first position with the later value.
            Map<String, JSONObject> jsonParameters = new LinkedHashMap<>();
            // Workspaces with build number 22000 or higher supply JSON parameters, keyed here by
            // their "name"; older ones have their GUI-line parameters converted.
            if (workspace.getBuildNumber() >= 22000) {
                for (JSONObject parameter : workspace.getJsonParameters()) {
                    jsonParameters.put(parameter.getString("name"), parameter);
                }
            } else {
                //backport json parameters to old workspace
                jsonParameters = GuiLineToJsonConverter.convertGuiLinesToJson(workspace.getParameters());
            }
            // Hidden members of groups are pruned before storing, and addParameter then skips a
            // hidden top-level parameter entirely.
            for (Map.Entry<String, JSONObject> entry : jsonParameters.entrySet()) {
                removeNestedUnpublishedParameters(entry.getValue());
                addParameter(itemID, entry.getKey(), entry.getValue(), true);
            }

            // Classic parameter rows are kept only for published parameters, alongside the JSON
            // rows.
            for (IFMEParameter parameter : workspace.getParameters()) {
                if (parameter.isPublished()) {
                    db_.insertParameter(
                            itemID,
                            parameter.getName(),
                            parameter.getDescription(),
                            parameter.getFMEParsableTextDecodedDefaultValue(),
                            parameter.getType(),
                            parameter.getOptionsType(),
                            parameter.getOptions(),
                            parameter.isOptional(),
                            parameter.getNullableInternalRepresentation());
                }
            }

            // Connection, package and deployment parameter dependencies are cleared and rebuilt
            // for the item.
            updateWorkspaceDependencies(itemID, workspace);

            IFMEPropertyAccessor propertyAccessor = workspace.getPropertyAccessor();
            // A copy of the categories, so the fixed categories added for updates do not touch the
            // accessor.
            Set<String> workspacePropCategories =
                    new HashSet<>(propertyAccessor.getAllPropertyCategories());

            if (update) {
                // if update, need to make sure that other categories from before should be removed too
                workspacePropCategories.addAll(
                        Arrays.asList(
                                "automation-routes",
                                "transformers",
                                "document-settings"));
                // Clearing by category leaves other categories, such as the "_FMEUSERPROPDATA"
                // data written at registration, intact across updates unless the new workspace
                // carries that category.
                deleteItemCategories(itemID, workspacePropCategories);
            }
            // Each property goes through addItemPropertyHelper, which throws if the same category
            // and name was already written.
            for (String propCategory : workspacePropCategories) {
                for (IFMEProperty property : propertyAccessor.getAllPropertyObjects(propCategory)) {
                    addItemPropertyHelper(itemID, property);
                }
            }

            // Present only when the workspace has data virtualization settings; its namespace must
            // resolve to an existing API ID or publishing fails.
            WorkspaceDataVirtualizationProperties dvProperties = workspace.getWorkspaceDataVirtualizationProperties();
            if (dvProperties != null) {
                UUID dvApiID = getDataVirtualizationApiIdHelper(dvProperties.namespace());
                this.db_.addDVWorkspaceDetails(dvApiID, itemID, dvProperties.readerOverride(), dvProperties.writerOverride());
            }

            // newly published workspaces are registered with the job submitter service if it exists
            if (!update && !isImport) {
                // If no service by this name exists, the workspace is not registered and
                // publishing continues.
                String serviceName = "fmejobsubmitter";
                long serviceID = this.db_.getServiceId(serviceName);
                if (serviceID != -1L) {
                    this.registerItemHelper(itemID, serviceID, serviceName);
                }
            }

            // The file is stored only after the database writes above have all succeeded.
            this.repFileSys_.receiveItemFile(itemFile, repositoryName, RepositoryItemType.WORKSPACE, workspaceName);
            resetRemoteEngineItemCache(itemID);
            return workspace.getName();
        } catch (SQLException | FMEServerException e) {
            // A file passed in by the caller is left in place; only a temp file received here is
            // deleted.
            if (tempFileCreated) {
                repFileSys_.deleteFile(itemFile);
            }

            throw e;
        }
    }

    /**
     * A hidden parameter is skipped together with any group members; a visible one is stored as
     * JSON text, then, if it is a group, its members are stored with isTopLevelParameter false.
     */
    private void addParameter(long itemID, String name, JSONObject parameter, boolean isTopLevelParameter) throws SQLException {
        if (!JsonParameterUtils.isJsonParameterHidden(parameter)) {
            db_.insertJsonParameter(
                    itemID,
                    name,
                    parameter.toString(),
                    isTopLevelParameter);
            addParametersInGroup(itemID, parameter);
        }
    }

    /**
     * Only a "type" of "group" recurses; a parameter without a "type" key makes org.json throw
     * JSONException.
     */
    private void addParametersInGroup(long itemID, JSONObject parameter) throws SQLException {
        if (parameter.getString("type").equals("group")) {
            JSONArray groupedParameters = parameter.getJSONArray("parameters");
            for (int i = 0; i < groupedParameters.length(); i++) {
                JSONObject groupedParam = groupedParameters.getJSONObject(i);
                addParameter(itemID, groupedParam.getString("name"), groupedParam, false);
            }
        }
    }

    /**
     * Rebuilds a group's "parameters" array with only visible members, recursing into them, so a
     * hidden subgroup disappears with all its children. Group G holding a (visible), b (hidden)
     * and group H (visible) with hidden c becomes G [a, H] and H []. The parameter passed in is
     * not itself checked; addParameter does that.
     */
    private void removeNestedUnpublishedParameters(JSONObject parameter) {
        if (parameter.getString("type").equals("group")) {
            JSONArray groupedParameters = parameter.getJSONArray("parameters");
            JSONArray result = new JSONArray();
            for (int i = 0; i < groupedParameters.length(); i++) {
                JSONObject groupedParam = groupedParameters.getJSONObject(i);
                if (!JsonParameterUtils.isJsonParameterHidden(groupedParam)) {
                    result.put(groupedParam);
                    removeNestedUnpublishedParameters(groupedParam);
                }
            }
            parameter.put("parameters", result);
        }
    }

    // drop the remote engine entries stored for this item
    private void resetRemoteEngineItemCache(long itemID) throws SQLException {
        this.db_.deleteRemoteEngineItems(itemID);
    }

    /**
     * Runs only when FMEServerDBUtils.isValidId accepts the ID; existing dependencies are deleted
     * before the three kinds are re-added.
     */
    private void updateWorkspaceDependencies(long itemID, FMEWorkspace workspace) throws SQLException, FMEServerException {
        if (FMEServerDBUtils.isValidId(itemID)) {
            // Clear out any existing dependencies for the item, and create new ones
            db_.deleteDependenciesForWorkspaceID(itemID);
            addConnectionDependencies(itemID, workspace);
            addPackageDependencies(itemID, workspace);
            addDeploymentParameterDependencies(itemID, workspace);
        }
    }

    /**
     * When the parsed workspace gives a null connection list, connections are derived from its
     * parameters; an empty list takes the other branch and adds none.
     */
    private void addConnectionDependencies(long itemID, FMEWorkspace workspace) throws SQLException {
        List<IFMEWorkspaceConnection> connections = workspace.getConnections();
        if (connections == null) {
            addConnectionDependenciesFromWorkspaceParameters(itemID, workspace.getParameters());
        } else {
            addConnectionDependenciesFromWorkspaceConnections(itemID, connections);
        }
    }

    /**
     * A null package list adds nothing; each package is stored under "PACKAGE" with its formatted
     * ID pair and INTERNAL usage.
     */
    private void addPackageDependencies(long itemID, FMEWorkspace workspace) throws SQLException, FMEServerException {
        List<IFMEPackage> packages = workspace.getPackages();
        if (packages != null) {
            for (IFMEPackage fpkg : packages) {
                db_.insertDependencyForWorkspace(itemID, "PACKAGE", fpkg.getFormattedIdPair(),
                    FMEWorkspaceDependencyUsage.INTERNAL.getOrdinal());
            }
        }
    }

    /**
     * Each deployment parameter name is stored under "DEPLOYMENTPARAMETER" with INTERNAL usage.
     */
    private void addDeploymentParameterDependencies(long itemID, FMEWorkspace workspace) throws SQLException {
        for (String param : workspace.getDeploymentParameters()) {
            db_.insertDependencyForWorkspace(itemID, "DEPLOYMENTPARAMETER", param,
                FMEWorkspaceDependencyUsage.INTERNAL.getOrdinal());
        }
    }

    /**
     * Collects connection names from the default values of parameters whose type starts with
     * "NAMED_CONNECTION" or "NAMED_DB_CONNECTION", skipping empty ones. The first sighting records
     * PUBLISHED or HIDDEN from the parameter's publish flag, and any later sighting of the same
     * name turns it into MIXED: "pg" published twice gives MIXED, as does published then hidden.
     * One "CONNECTION" dependency is written per distinct name, in HashMap order.
     */
    private void addConnectionDependenciesFromWorkspaceParameters(long itemID,
                                                                  List<IFMEParameter> parameters) throws SQLException {
        Map<String, FMEWorkspaceDependencyUsage> connections = new HashMap<>();
        for (IFMEParameter parameter : parameters) {
            final String parameterType = parameter.getType();
            if (parameterType.startsWith("NAMED_CONNECTION") ||
                parameterType.startsWith("NAMED_DB_CONNECTION")) {
                final String connectionName = parameter.getFMEParsableTextDecodedDefaultValue();
                if (StringUtils.isEmpty(connectionName))
                    continue;

                FMEWorkspaceDependencyUsage usage = connections.get(connectionName);
                if (usage != null) {
                    connections.put(connectionName, FMEWorkspaceDependencyUsage.MIXED);
                } else {
                    FMEWorkspaceDependencyUsage connectionUsage = parameter.isPublished() ?
                        FMEWorkspaceDependencyUsage.PUBLISHED : FMEWorkspaceDependencyUsage.HIDDEN;
                    connections.put(connectionName, connectionUsage);
                }
            }
        }

        for (Map.Entry<String, FMEWorkspaceDependencyUsage> connection : connections.entrySet()) {
            final String connectionName = connection.getKey();
            FMEWorkspaceDependencyUsage usage = connection.getValue();
            db_.insertDependencyForWorkspace(itemID,
                "CONNECTION", connectionName, usage.getOrdinal());
        }
    }

    private void addConnectionDependenciesFromWorkspaceConnections(final long itemID,
                                                                   List<IFMEWorkspaceConnection> connections) throws SQLException {
        for (IFMEWorkspaceConnection connection : connections) {
            // valueOf requires the usage text to match an enum constant name exactly, or it throws
            // IllegalArgumentException.
            FMEWorkspaceDependencyUsage connectionUsage = FMEWorkspaceDependencyUsage.valueOf(connection.getUsage());
            db_.insertDependencyForWorkspace(
                itemID,
                "CONNECTION",
                connection.getName(),
                connectionUsage.getOrdinal());
        }
    }

    /**
     * Deletes property rows one category at a time; categories not listed are untouched.
     */
    private void deleteItemCategories(long itemId, Collection<String> categories) throws SQLException {
        for (String category : categories) {
            db_.deleteItemPropsByIDCategory(itemId, category);
        }

    }

    /**
     * Templates are parsed without decryption and write no properties or child rows; an update
     * rewrites only the item row, and the template counter rises only on insert. Temp-file cleanup
     * works as in the workspace flow.
     */
    private String publishItemTemplate(long repositoryID, String repositoryName, String templateName, boolean update, SocketChannel channel, boolean enableCRCChecking, File itemFile, UUID userID, Date lastPublishDate) throws SQLException, FMEServerException {
        boolean tempFileCreated = false;

        try {
            long itemID = db_.getItemId(repositoryID, templateName);
            checkItemExistence(update, itemID, repositoryName, templateName, kResRepTemplateAlreadyExists, kResRepTemplateDoesNotExist);
            if (itemFile == null) {
                itemFile = repFileSys_.receiveItemFileInTempFolder(channel, templateName, enableCRCChecking);
                tempFileCreated = true;
            }

            FMETemplateParser parser = new FMETemplateParser(templateName, itemFile);
            // The parser is given the received file's length and the publish date to record.
            FMETemplate template = parser.parse(itemFile.length(), lastPublishDate);

            if (update) {
                db_.updateItem(itemID, repositoryID, templateName, kDefaultItemVersion_, template.getTitle(), template.getDescription(), template.getFileSize(), template.getCategory(), template.getRequirements(), template.getRequirementsKeyword(), template.getUsage(), template.getHistory(), template.getLastSaveDate(), template.getLastSaveBuild(), template.getBuildNumber(), template.getLegalTermsConditions(), kDefaultItemGuid_, kDefaultItemIsDeprecated_, kDefaultItemPriorGuids_, FMEFileType.TEMPLATE.getFileType(), userID, template.getLastPublishDate(), false);
            } else {
                db_.insertItem(repositoryID, templateName, kDefaultItemVersion_, template.getTitle(), template.getDescription(), template.getFileSize(), template.getCategory(), template.getRequirements(), template.getRequirementsKeyword(), template.getUsage(), template.getHistory(), template.getLastSaveDate(), template.getLastSaveBuild(), template.getBuildNumber(), template.getLegalTermsConditions(), kDefaultItemGuid_, kDefaultItemIsDeprecated_, kDefaultItemPriorGuids_, FMEFileType.TEMPLATE.getFileType(), userID, template.getLastPublishDate(), false);

                db_.incrementRepositoryTemplateCount(repositoryID);
            }

            repFileSys_.receiveItemFile(itemFile, repositoryName, RepositoryItemType.TEMPLATE, templateName);
            return templateName;
        } catch (SQLException | FMEServerException e) {
            // On error, delete temp file if it was created
            if (tempFileCreated) {
                repFileSys_.deleteFile(itemFile);
            }
            throw e;
        }
    }

    /**
     * Custom formats are decrypted before parsing, and the parser gets both the original and the
     * decrypted file. On update the item row is rewritten and its properties deleted by item ID
     * before the parsed properties are added back.
     */
    private String publishItemCustomFormat(long repositoryID, String repositoryName, String customFormatName, boolean update, SocketChannel channel, boolean enableCRCChecking, File itemFile, UUID userID, Date lastPublishDate) throws SQLException, FMEServerException {
        boolean tempFileCreated = false;

        try {
            long itemID = db_.getItemId(repositoryID, customFormatName);
            checkItemExistence(update, itemID, repositoryName, customFormatName, kResRepCustomFormatAlreadyExists, kResRepCustomFormatDoesNotExist);
            if (itemFile == null) {
                itemFile = repFileSys_.receiveItemFileInTempFolder(channel, customFormatName, enableCRCChecking);
                tempFileCreated = true;
            }

            File decryptedFile = decrypt(customFormatName, itemFile);
            FMECustomFormatParser parser = new FMECustomFormatParser(customFormatName, itemFile, decryptedFile);
            FMECustomFormat customFormat = parser.parse(itemFile.length(), lastPublishDate);
            if (!decryptedFile.equals(itemFile)) {
                decryptedFile.delete();
            }

            if (update) {
                db_.updateItem(itemID, repositoryID, customFormatName, kDefaultItemVersion_, customFormat.getTitle(), customFormat.getDescription(), customFormat.getFileSize(), customFormat.getCategory(), customFormat.getRequirements(), customFormat.getRequirementsKeyword(), customFormat.getUsage(), customFormat.getHistory(), customFormat.getLastSaveDate(), customFormat.getLastSaveBuild(), customFormat.getBuildNumber(), customFormat.getLegalTermsConditions(), kDefaultItemGuid_, kDefaultItemIsDeprecated_, kDefaultItemPriorGuids_, FMEFileType.CUSTOMFORMAT.getFileType(), userID, customFormat.getLastPublishDate(), false);

                db_.deleteItemPropsByID(itemID);
            } else {
                db_.insertItem(repositoryID, customFormatName, kDefaultItemVersion_, customFormat.getTitle(), customFormat.getDescription(), customFormat.getFileSize(), customFormat.getCategory(), customFormat.getRequirements(), customFormat.getRequirementsKeyword(), customFormat.getUsage(), customFormat.getHistory(), customFormat.getLastSaveDate(), customFormat.getLastSaveBuild(), customFormat.getBuildNumber(), customFormat.getLegalTermsConditions(), kDefaultItemGuid_, kDefaultItemIsDeprecated_, kDefaultItemPriorGuids_, FMEFileType.CUSTOMFORMAT.getFileType(), userID, customFormat.getLastPublishDate(), false);

                // The new ID is needed so the property rows below attach to the inserted item.
                itemID = db_.getItemLastInsertID();
                db_.incrementRepositoryFormatCount(repositoryID);
            }

            IFMEPropertyAccessor propertyAccessor = customFormat.getPropertyAccessor();
            // Every parsed property is added; a repeated category and name within the file makes
            // addItemPropertyHelper throw.
            for (IFMEProperty property : propertyAccessor.getAllPropertyObjects()) {
                addItemPropertyHelper(itemID, property);
            }

            repFileSys_.receiveItemFile(itemFile, repositoryName, RepositoryItemType.CUSTOMFORMAT, customFormatName);
            return customFormatName;
        } catch (SQLException | FMEServerException e) {
            if (tempFileCreated) {
                repFileSys_.deleteFile(itemFile);
            }

            throw e;
        }
    }

    /**
     * Custom transformers take version, GUID, deprecation flag and prior GUIDs from the first
     * parsed entry, unlike other item types that use the class defaults. The parser sees only the
     * decrypted file, and an empty result list makes get(0) throw IndexOutOfBoundsException.
     */
    private String publishItemCustomTransformer(long repositoryID, String repositoryName, String customTransformName, boolean update, SocketChannel channel, boolean enableCRCChecking, File itemFile, UUID userID, Date lastPublishDate) throws SQLException, FMEServerException {
        boolean tempFileCreated = false;

        try {
            long itemID = db_.getItemId(repositoryID, customTransformName);
            checkItemExistence(update, itemID, repositoryName, customTransformName, kResRepCustomTransformAlreadyExists, kResRepCustomTransformDoesNotExist);
            if (itemFile == null) {
                itemFile = repFileSys_.receiveItemFileInTempFolder(channel, customTransformName, enableCRCChecking);
                tempFileCreated = true;
            }

            File decryptedFile = this.decrypt(customTransformName, itemFile);
            FMECustomTransformerParser parser = new FMECustomTransformerParser(customTransformName, decryptedFile);
            List<FMECustomTransformer> customTransformerVersions = parser.parse(itemFile.length(), lastPublishDate);
            if (!decryptedFile.equals(itemFile)) {
                decryptedFile.delete();
            }

            FMECustomTransformer ct = customTransformerVersions.get(0);
            if (update) {
                db_.updateItem(itemID,
                               repositoryID,
                               customTransformName,
                               ct.getVersion(),
                               ct.getTitle(),
                               ct.getDescription(),
                               ct.getFileSize(),
                               ct.getCategory(),
                               ct.getRequirements(),
                               ct.getRequirementsKeyword(),
                               ct.getUsage(),
                               ct.getHistory(),
                               ct.getLastSaveDate(),
                               ct.getLastSaveBuild(),
                               ct.getBuildNumber(),
                               ct.getLegalTermsConditions(),
                               ct.getGUID(),
                               ct.getIsDeprecated(),
                               ct.getPriorGUIDs(),
                               FMEFileType.CUSTOMTRANSFORMER.getFileType(),
                               userID,
                               ct.getLastPublishDate(),
                               false);
            } else {
                db_.insertItem(repositoryID,
                               customTransformName,
                               ct.getVersion(),
                               ct.getTitle(),
                               ct.getDescription(),
                               ct.getFileSize(),
                               ct.getCategory(),
                               ct.getRequirements(),
                               ct.getRequirementsKeyword(),
                               ct.getUsage(),
                               ct.getHistory(),
                               ct.getLastSaveDate(),
                               ct.getLastSaveBuild(),
                               ct.getBuildNumber(),
                               ct.getLegalTermsConditions(),
                               ct.getGUID(),
                               ct.getIsDeprecated(),
                               ct.getPriorGUIDs(),
                               FMEFileType.CUSTOMTRANSFORMER.getFileType(),
                               userID,
                               ct.getLastPublishDate(),
                               false);

                // The transformer counter rises only on a first publish; removeItem lowers it.
                db_.incrementRepositoryTransformerCount(repositoryID);
            }

            repFileSys_.receiveItemFile(itemFile, repositoryName, RepositoryItemType.CUSTOMTRANSFORM, customTransformName);
            return customTransformName;
        } catch (SQLException | FMEServerException e) {
            if (tempFileCreated) {
                repFileSys_.deleteFile(itemFile);
            }

            throw e;
        }
    }

    /**
     * Adding with an existing ID throws CONFLICT; updating without one throws NOT_FOUND. Any ID of
     * 0 or more counts as existing.
     */
    private void checkItemResourceExistence(boolean update, long itemResourceID, String itemResourceName)
            throws FMEServerException {
        if (itemResourceID > -1L) {
            if (!update) {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.CONFLICT, resBundle_.getMessage(kResRepItemResourceAlreadyExists, new Object[]{itemResourceName}));
            }
        } else {
            if (update) {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResRepItemResourceDoesNotExist, new Object[]{itemResourceName}));
            }
        }

    }

    /**
     * -1 marks a missing resource; the query is keyed by repository, item and resource names.
     */
    private long getItemResourceID(String repositoryName, String itemName, String itemResourceName) throws SQLException {
        try (ResultSet rs = db_.getItemResIDByName(repositoryName, itemName, itemResourceName);) {
            return rs.next() ? rs.getLong(1) : -1L;
        }
    }

    /**
     * Stores the resource file first, from the channel or from the given file, then records it: on
     * update the old size is read, the row rewritten and both totals moved by the difference; on
     * insert both counts rise by one and both sizes by the length. The description is stored as an
     * empty string. An SQLException deletes the resource file at its stored path; an
     * FMEServerException, such as a missing item, does not.
     */
    private String publishItemResourceWorkspace(String repositoryName, String itemName, String itemResourceName, boolean update, SocketChannel channel, boolean enableFileCRCChecking, File itemResourceFile) throws SQLException, FMEServerException {
        boolean fileModified = false;

        try {
            long itemResourceID = getItemResourceID(repositoryName, itemName, itemResourceName);
            checkItemResourceExistence(update, itemResourceID, itemResourceName);
            if (itemResourceFile == null) {
                itemResourceFile = repFileSys_.receiveItemResourceFile(channel, repositoryName, RepositoryItemType.WORKSPACE, itemName, itemResourceName, enableFileCRCChecking);
            } else {
                itemResourceFile = repFileSys_.receiveItemResourceFile(itemResourceFile, repositoryName, RepositoryItemType.WORKSPACE, itemName, itemResourceName);
            }
            // Set once the file is in place so the catch block knows there is something to delete.
            fileModified = true;
            String itemResourceDescription = "";
            long repositoryID = getRepositoryIDHelper(repositoryName);
            long itemID = db_.getItemId(repositoryID, itemName);
            if (itemID == -1L) {
                throw new FMEServerException(resBundle_.getMessage(kResRepItemNotExist, new Object[]{itemName}));
            }

            if (update) {
                // Read before updateItemResByID so it still holds the previous size; 400 bytes
                // replaced by 1000 adds 600 to both totals.
                IFMEResource original = getItemResourceViewHelper(repositoryName, itemName, itemResourceName);
                db_.updateItemResByID(itemResourceID, itemID, itemResourceName, itemResourceDescription, itemResourceFile.length());

                adjustResourceFileStatsForUpdatedResourceFile(repositoryID, itemID, itemResourceFile.length(), original.getFileSize());
            } else {
                db_.insertItemRes(itemID, itemResourceName, itemResourceDescription, itemResourceFile.length());

                // A first upload raises the file count by one and the sizes by the file length,
                // for repository and item alike.
                adjustResourceFileStatsForNewResourceFile(repositoryID, itemID, itemResourceFile.length());
            }

            return itemResourceName;
        } catch (SQLException e) {
            if (fileModified) {
                repFileSys_.deleteItemResourceFile(repositoryName, RepositoryItemType.WORKSPACE, itemName, itemResourceName);
            }

            throw e;
        }
    }

    /**
     * Adds one file and newFileSize bytes to the repository totals and to the item totals.
     */
    private void adjustResourceFileStatsForNewResourceFile(long repositoryID, long itemID, long newFileSize)
            throws SQLException {
        // Update repository file stats for new file
        db_.incrementRepositoryResFileCount(repositoryID);
        db_.addRepositoryResFileSize(repositoryID, newFileSize);

        // Update item file resource stats for new file
        db_.incrementItemResFileCount(itemID);
        db_.addItemResFileSize(itemID, newFileSize);
    }

    /**
     * Applies updatedFileSize minus origFileSize to both totals; the delta may be negative, so
     * 1000 down to 250 gives -750.
     */
    private void adjustResourceFileStatsForUpdatedResourceFile(long repositoryID, long itemID, long updatedFileSize,
                                                               long origFileSize)
            throws SQLException {
        // Update repository file stat sizes by the size difference
        long deltaSize = updatedFileSize - origFileSize;
        db_.addRepositoryResFileSize(repositoryID, deltaSize);

        // Update item resource stat sizes by the size difference
        db_.addItemResFileSize(itemID, deltaSize);
    }

    /**
     * Same flow as publishItemResourceWorkspace, with the file placed under the TEMPLATE item
     * type.
     */
    private String publishItemResourceTemplate(String repositoryName, String itemName, String itemResourceName, boolean update, SocketChannel channel, boolean enableFileCRCChecking, File itemResourceFile) throws SQLException, FMEServerException {
        boolean fileModified = false;

        try {
            long itemResourceID = getItemResourceID(repositoryName, itemName, itemResourceName);
            checkItemResourceExistence(update, itemResourceID, itemResourceName);
            if (itemResourceFile == null) {
                itemResourceFile = repFileSys_.receiveItemResourceFile(channel, repositoryName, RepositoryItemType.TEMPLATE, itemName, itemResourceName, enableFileCRCChecking);
            } else {
                itemResourceFile = repFileSys_.receiveItemResourceFile(itemResourceFile, repositoryName, RepositoryItemType.TEMPLATE, itemName, itemResourceName);
            }

            fileModified = true;
            String itemResourceDescription = "";
            long repositoryID = getRepositoryIDHelper(repositoryName);
            long itemID = db_.getItemId(repositoryID, itemName);
            if (itemID == -1L) {
                throw new FMEServerException(resBundle_.getMessage(kResRepItemNotExist, new Object[]{itemName}));
            }

            if (update) {
                IFMEResource original = getItemResourceViewHelper(repositoryName, itemName, itemResourceName);
                db_.updateItemResByID(itemResourceID, itemID, itemResourceName, itemResourceDescription, itemResourceFile.length());

                adjustResourceFileStatsForUpdatedResourceFile(repositoryID, itemID, itemResourceFile.length(), original.getFileSize());
            } else {
                db_.insertItemRes(itemID, itemResourceName, itemResourceDescription, itemResourceFile.length());

                adjustResourceFileStatsForNewResourceFile(repositoryID, itemID, itemResourceFile.length());
            }

            return itemResourceName;
        } catch (SQLException e) {
            if (fileModified) {
                repFileSys_.deleteItemResourceFile(repositoryName, RepositoryItemType.TEMPLATE, itemName, itemResourceName);
            }

            throw e;
        }
    }

    /**
     * Same flow as publishItemResourceWorkspace, with the file placed under the CUSTOMFORMAT item
     * type.
     */
    private String publishItemResourceCustomFormat(String repositoryName, String itemName, String itemResourceName, boolean update, SocketChannel channel, boolean enableFileCRCChecking, File itemResourceFile) throws SQLException, FMEServerException {
        boolean fileModified = false;

        try {
            long itemResourceID = getItemResourceID(repositoryName, itemName, itemResourceName);
            checkItemResourceExistence(update, itemResourceID, itemResourceName);
            if (itemResourceFile == null) {
                itemResourceFile = repFileSys_.receiveItemResourceFile(channel, repositoryName, RepositoryItemType.CUSTOMFORMAT, itemName, itemResourceName, enableFileCRCChecking);
            } else {
                itemResourceFile = repFileSys_.receiveItemResourceFile(itemResourceFile, repositoryName, RepositoryItemType.CUSTOMFORMAT, itemName, itemResourceName);
            }

            fileModified = true;
            String itemResourceDescription = "";
            long repositoryID = getRepositoryIDHelper(repositoryName);
            long itemID = db_.getItemId(repositoryID, itemName);
            if (itemID == -1L) {
                throw new FMEServerException(resBundle_.getMessage(kResRepItemNotExist, new Object[]{itemName}));
            }

            if (update) {
                IFMEResource original = getItemResourceViewHelper(repositoryName, itemName, itemResourceName);
                db_.updateItemResByID(itemResourceID, itemID, itemResourceName, itemResourceDescription, itemResourceFile.length());

                adjustResourceFileStatsForUpdatedResourceFile(repositoryID, itemID, itemResourceFile.length(), original.getFileSize());
            } else {
                db_.insertItemRes(itemID, itemResourceName, itemResourceDescription, itemResourceFile.length());

                adjustResourceFileStatsForNewResourceFile(repositoryID, itemID, itemResourceFile.length());
            }

            return itemResourceName;
        } catch (SQLException e) {
            if (fileModified) {
                repFileSys_.deleteItemResourceFile(repositoryName, RepositoryItemType.CUSTOMFORMAT, itemName, itemResourceName);
            }

            throw e;
        }
    }

    /**
     * Same flow as publishItemResourceWorkspace, with the file placed under the CUSTOMTRANSFORM
     * item type.
     */
    private String publishItemResourceCustomTransform(String repositoryName, String itemName, String itemResourceName, boolean update, SocketChannel channel, boolean enableFileCRCChecking, File itemResourceFile) throws SQLException, FMEServerException {
        boolean fileModified = false;

        try {
            long itemResourceID = getItemResourceID(repositoryName, itemName, itemResourceName);
            checkItemResourceExistence(update, itemResourceID, itemResourceName);
            if (itemResourceFile == null) {
                itemResourceFile = repFileSys_.receiveItemResourceFile(channel, repositoryName, RepositoryItemType.CUSTOMTRANSFORM, itemName, itemResourceName, enableFileCRCChecking);
            } else {
                itemResourceFile = repFileSys_.receiveItemResourceFile(itemResourceFile, repositoryName, RepositoryItemType.CUSTOMTRANSFORM, itemName, itemResourceName);
            }

            fileModified = true;
            String itemResourceDescription = "";
            long repositoryID = getRepositoryIDHelper(repositoryName);
            long itemID = db_.getItemId(repositoryID, itemName);
            if (itemID == -1L) {
                throw new FMEServerException(resBundle_.getMessage(kResRepItemNotExist, new Object[]{itemName}));
            }

            if (update) {
                IFMEResource original = getItemResourceViewHelper(repositoryName, itemName, itemResourceName);
                db_.updateItemResByID(itemResourceID, itemID, itemResourceName, itemResourceDescription, itemResourceFile.length());

                adjustResourceFileStatsForUpdatedResourceFile(repositoryID, itemID, itemResourceFile.length(), original.getFileSize());
            } else {
                db_.insertItemRes(itemID, itemResourceName, itemResourceDescription, itemResourceFile.length());

                adjustResourceFileStatsForNewResourceFile(repositoryID, itemID, itemResourceFile.length());
            }

            return itemResourceName;
        } catch (SQLException e) {
            if (fileModified) {
                repFileSys_.deleteItemResourceFile(repositoryName, RepositoryItemType.CUSTOMTRANSFORM, itemName, itemResourceName);
            }

            throw e;
        }
    }

    /**
     * The per-service category is the service name plus "_FMEUSERPROPDATA", so "jobs" gives
     * "jobs_FMEUSERPROPDATA"; any stored property in it counts as existing data.
     */
    private boolean itemServiceUserPropDataExists(long itemID, String serviceName) throws SQLException {
        String category = serviceName + "_FMEUSERPROPDATA";
        return !db_.getItemPropsByIDCategory(itemID, category).isEmpty();
    }

    /**
     * Resolves the repository (NOT_FOUND if missing), the item and the service, each unknown one
     * throwing, then links them via registerItemHelper.
     */
    public boolean registerItem(final String repositoryName, final String itemName, final String serviceName) throws FMEServerException {
        return this.execute(() -> {
            long repositoryID = getRepositoryIDHelper(repositoryName);
            long itemID = db_.getItemId(repositoryID, itemName);
            if (itemID == -1L) {
                throw new FMEServerException(resBundle_.getMessage(kResRepWorkspaceNotExist, new Object[0]));
            } else {
                long serviceID = db_.getServiceId(serviceName);
                if (serviceID == -1L) {
                    throw new FMEServerException(resBundle_.getMessage(kResRepServiceNotExist, new Object[0]));
                } else {
                    return registerItemHelper(itemID, serviceID, serviceName);
                }
            }
        });
    }

    /**
     * Inserts the item-service link only when it is absent, so repeated registration adds no
     * duplicate. User property data is seeded from the service's FMEUSERPROPSCHEMA properties only
     * when the item has none for that service, so values from an earlier registration are not
     * reset. Each seeded property takes the schema property's name and value, with null
     * attributes.
     */
    private boolean registerItemHelper(long itemID, long serviceID, String serviceName) throws SQLException, FMEServerException {
        try (ResultSet rsWS = db_.getItemServiceByID(itemID, serviceID);) {
            if (!rsWS.next()) {
                db_.insertItemService(itemID, serviceID);
            }
        }

        if (!itemServiceUserPropDataExists(itemID, serviceName)) {
            for (IFMEProperty property: getServiceSchemaPropertiesHelper(serviceID)) {
                IFMEProperty itemProperty = new FMEProperty(
                        serviceName + "_FMEUSERPROPDATA",
                        property.getName(),
                        property.getValue(),
                        null);
                this.addItemPropertyHelper(itemID, itemProperty);
            }
        }

        return true;
    }

    /**
     * Throws when the service is unknown; otherwise returns its FMEUSERPROPSCHEMA properties.
     */
    public List<IFMEProperty> getServiceSchemaProperties(final String service) throws FMEServerException {
        return this.execute(() -> {
            long serviceID = this.db_.getServiceId(service);
            if (serviceID == -1L) {
                throw new FMEServerException(resBundle_.getMessage(kResRepServiceNotExist, new Object[0]));
            } else {
                return getServiceSchemaPropertiesHelper(serviceID);
            }
        });
    }

    private List<IFMEProperty> getServiceSchemaPropertiesHelper(long serviceID) throws SQLException {
        return db_.getServicePropsByIDCategory(serviceID, "FMEUSERPROPSCHEMA");
    }

    /**
     * Removes the item-service link and, only when a link was deleted, the item's user property
     * data for that service. An unknown service leaves exists false, so the call returns false.
     */
    public boolean deregisterItem(final String repositoryName, final String itemName, final String serviceName) throws FMEServerException {
        return this.execute(() -> {
            ensureItemExists(repositoryName, itemName);
            boolean exists = false;
            long repositoryID = getRepositoryIDHelper(repositoryName);
            long itemID = db_.getItemId(repositoryID, itemName);
            long serviceID = db_.getServiceId(serviceName);
            if (itemID != -1L && serviceID != -1L) {
                exists = db_.deleteItemService(itemID, serviceID);
                if (exists) {
                    String category = serviceName + "_FMEUSERPROPDATA";
                    db_.deleteItemPropsByIDCategory(itemID, category);
                }
            }

            return exists;
        });
    }

    /**
     * Maps the item type to its file type code; any other value, including null, lists registered
     * items of all types. Only custom formats get their properties loaded; other items carry a
     * null accessor. The result set is closed in finally.
     */
    public List<IFMEItem> getRegisteredItems(final String serviceName, final IFMEItem.ItemType itemType) throws FMEServerException {
        return this.execute(() -> {
            List<IFMEItem> items = new ArrayList<>();
            ResultSet rsItem = null;

            try {
                long serviceID = db_.getServiceId(serviceName);
                if (serviceID == -1L) {
                    throw new FMEServerException(resBundle_.getMessage(kResRepServiceNotExist, new Object[0]));
                } else {
                    if (itemType == IFMEItem.ItemType.WORKSPACE) {
                        rsItem = db_.getRegisteredItemsByType(serviceID, FMEFileType.WORKSPACE.getFileType());
                    } else if (itemType == IFMEItem.ItemType.TEMPLATE) {
                        rsItem = db_.getRegisteredItemsByType(serviceID, FMEFileType.TEMPLATE.getFileType());
                    } else if (itemType == IFMEItem.ItemType.CUSTOMFORMAT) {
                        rsItem = db_.getRegisteredItemsByType(serviceID, FMEFileType.CUSTOMFORMAT.getFileType());
                    } else if (itemType == IFMEItem.ItemType.CUSTOMTRANSFORM) {
                        rsItem = db_.getRegisteredItemsByType(serviceID, FMEFileType.CUSTOMTRANSFORMER.getFileType());
                    } else {
                        rsItem = db_.getAllRegisteredItems(serviceID);
                    }

                    while (rsItem.next()) {
                        IFMEPropertyAccessor propAccessor = null;
                        if (itemType == IFMEItem.ItemType.CUSTOMFORMAT) {
                            propAccessor = db_.getItemPropsByID(rsItem.getLong(1));
                        }

                        String repositoryName = rsItem.getString(4);
                        items.add(
                                new FMEItem(
                                        rsItem.getString(2),
                                        rsItem.getLong(3),
                                        repositoryName,
                                        rsItem.getString(5),
                                        rsItem.getString(6),
                                        rsItem.getLong(7),
                                        rsItem.getString(8),
                                        rsItem.getString(9),
                                        rsItem.getString(10),
                                        rsItem.getString(11),
                                        rsItem.getString(12),
                                        rsItem.getString(13),
                                        rsItem.getString(14),
                                        rsItem.getLong(15),
                                        rsItem.getString(16),
                                        rsItem.getString(17),
                                        rsItem.getBoolean(18),
                                        rsItem.getString(19),
                                        db_.getUuid(rsItem, 21),
                                        rsItem.getString(20),
                                        rsItem.getTimestamp(22),
                                        propAccessor));
                    }

                    return items;
                }
            } finally {
                if (rsItem != null) {
                    rsItem.close();
                }

            }
        });
    }

    /**
     * Averages are integer divisions of the stored totals by the run count, with 0 when there are
     * no runs; 1000 elapsed over 3 runs gives 333. Columns 12 to 15 hold the totals and run count,
     * and the repository name comes from the argument.
     */
    public List<IFMEItemSummary> getItemSummaries(final String repositoryName, final long startIndex, final long numResults) throws FMEServerException {
        return this.execute(() -> {
            List<IFMEItemSummary> itemSummaries = new ArrayList<>();
            long repositoryID = getRepositoryIDHelper(repositoryName);
            ResultSet rsItemSums = null;

            try {
                rsItemSums = db_.getItemSummaries(repositoryID, startIndex, numResults);

                while (rsItemSums.next()) {
                    long totalRuns = rsItemSums.getLong(15);
                    long avgElapsedTime = totalRuns > 0L ? rsItemSums.getLong(12) / totalRuns : 0L;
                    long avgCpuTime = totalRuns > 0L ? rsItemSums.getLong(13) / totalRuns : 0L;
                    long avgPeakMemUsage = totalRuns > 0L ? rsItemSums.getLong(14) / totalRuns : 0L;

                    itemSummaries.add(
                            new FMEItemSummary(
                                    rsItemSums.getString(3),
                                    rsItemSums.getString(4),
                                    rsItemSums.getString(5),
                                    rsItemSums.getString(6),
                                    db_.getUuid(rsItemSums, 8),
                                    rsItemSums.getString(7),
                                    rsItemSums.getTimestamp(9),
                                    rsItemSums.getLong(10),
                                    rsItemSums.getLong(11),
                                    repositoryName,
                                    avgElapsedTime,
                                    avgCpuTime,
                                    avgPeakMemUsage,
                                    totalRuns,
                                    rsItemSums.getTimestamp(16)));
                }

                return itemSummaries;
            } finally {
                if (rsItemSums != null) {
                    rsItemSums.close();
                }

            }
        });
    }

    /**
     * Counts item summaries in the repository from column 1; no row throws, reusing the
     * repository-count message.
     */
    public long getNumItemSummaries(final String repositoryName) throws FMEServerException {
        return this.execute(() -> {
            long repositoryID = getRepositoryIDHelper(repositoryName);
            try (ResultSet rs = db_.getNumItemSummaries(repositoryID);) {
                if (rs.next()) {
                    return rs.getLong(1);
                }
            }

            throw new FMEServerException(resBundle_.getMessage(kResRepUnableGetNumberRepositories, new Object[0]));
        });
    }

    /**
     * Same averaging as getItemSummaries with totals in columns 9 to 12; the repository name comes
     * from column 1 and two numeric fields are passed as 0.
     */
    public List<IFMEItemSummary> getRecentWorkspaceSummariesByUser(final String userName, final long startIndex, final long numResults) throws FMEServerException {
        return this.execute(() -> {
            List<IFMEItemSummary> itemSummaries = new ArrayList<>();

            try (ResultSet rsItemSums = db_.getItemSummariesByUserAndType(userName, FMEFileType.WORKSPACE.getFileType(), startIndex, numResults);) {
                while (rsItemSums.next()) {
                    long totalRuns = rsItemSums.getLong(12);
                    long avgElapsedTime = totalRuns > 0L ? rsItemSums.getLong(9) / totalRuns : 0L;
                    long avgCpuTime = totalRuns > 0L ? rsItemSums.getLong(10) / totalRuns : 0L;
                    long avgPeakMemUsage = totalRuns > 0L ? rsItemSums.getLong(11) / totalRuns : 0L;

                    itemSummaries.add(new FMEItemSummary(rsItemSums.getString(2), rsItemSums.getString(3), rsItemSums.getString(4), rsItemSums.getString(5), db_.getUuid(rsItemSums, 7), rsItemSums.getString(6), rsItemSums.getTimestamp(8), 0L, 0L, rsItemSums.getString(1), avgElapsedTime, avgCpuTime, avgPeakMemUsage, totalRuns, rsItemSums.getTimestamp(13)));
                }

                return itemSummaries;
            }
        });
    }

    /**
     * No row throws; otherwise column 1 is the count.
     */
    public long getNumRecentWorkspaceSummariesByUser(final String userName) throws FMEServerException {
        return this.execute(() -> {
            try (ResultSet rs = db_.getNumItemSummariesByUserAndType(userName, FMEFileType.WORKSPACE.getFileType());) {
                if (!rs.next()) {
                    throw new FMEServerException(resBundle_.getMessage(kResRepUnableGetNumberRepositories, new Object[0]));
                }

                return rs.getLong(1);
            }
        });
    }

    /**
     * Each summary pairs the strings in columns 1 and 2 of the item's service summary rows.
     */
    public List<IFMEServiceSummary> getServiceSummaries(final String repositoryName, final String itemName) throws FMEServerException {
        return this.execute(() -> {
            ensureItemExists(repositoryName, itemName);
            List<IFMEServiceSummary> summaries = new ArrayList<>();
            long repositoryID = getRepositoryIDHelper(repositoryName);
            long itemID = db_.getItemId(repositoryID, itemName);

            try (ResultSet rsServiceSums = db_.getServiceSummariesByItemID(itemID);) {
                while (rsServiceSums.next()) {
                    summaries.add(new FMEServiceSummary(rsServiceSums.getString(1), rsServiceSums.getString(2)));
                }
            }

            return summaries;
        });
    }

    /**
     * Refreshes the item's resources against the disk first, so stale rows and sizes are corrected
     * before the item is read. A NOT_FOUND from the refresh is swallowed, letting a missing item
     * fall through to a null result; other refresh errors are logged and rethrown. The item then
     * carries its stored properties.
     */
    public IFMEItem getItemView(final String repositoryName, final String itemName) throws FMEServerException {
        return this.execute(() -> {
            try {
                refreshAndGetItemResources(repositoryName, itemName, "All");
            } catch (FMEServerException e) {
                if (e.getExceptionType() != FMEServerException.FMEServerExceptionType.NOT_FOUND) {
                    msgLogger_.inform(kResRepItemResourceRefreshError, new Object[]{e.getLocalizedMessage()});
                    throw e;
                }
            }

            FMEItem item = null;

            long repositoryID = getRepositoryIDHelper(repositoryName);
            try (ResultSet rs = db_.getItemByName(repositoryID, itemName);) {
                if (rs.next()) {
                    IFMEPropertyAccessor propertyAccessor = db_.getItemPropsByID(rs.getLong(1));
                    item = new FMEItem(rs.getString(3), rs.getLong(4), repositoryName, rs.getString(5), rs.getString(6), rs.getLong(7), rs.getString(8), rs.getString(9), rs.getString(10), rs.getString(11), rs.getString(12), rs.getString(13), rs.getString(14), rs.getLong(15), rs.getString(16), rs.getString(17), rs.getBoolean(18), rs.getString(19), db_.getUuid(rs, 21), rs.getString(20), rs.getTimestamp(22), propertyAccessor);
                }

                return item;
            }
        });
    }

    /**
     * True when any row links that item in the repository to the named service.
     */
    public boolean isItemRegistered(final String repositoryName, final String itemName, final String serviceName) throws FMEServerException {
        return this.execute(() -> {
            long repositoryID = this.getRepositoryIDHelper(repositoryName);
            try (ResultSet rs = this.db_.getItemServiceByName(repositoryID, itemName, serviceName);) {
                return rs.next();
            }
        });
    }

    /**
     * Chooses the type code from the item's extension; an UNKNOWN extension runs no query and
     * returns an empty list.
     */
    public List<String> getItemRegisteredServicesNames(final String repositoryName, final String itemName) throws FMEServerException {
        return this.execute(() -> {
            List<String> services = new ArrayList<>();
            RepositoryItemType type = this.getItemType(itemName);
            ResultSet rs = null;

            try {
                switch (type) {
                    case WORKSPACE:
                        rs = this.db_.getItemRegistrations(repositoryName, FMEFileType.WORKSPACE.getFileType(), itemName);
                        break;
                    case TEMPLATE:
                        rs = this.db_.getItemRegistrations(repositoryName, FMEFileType.TEMPLATE.getFileType(), itemName);
                        break;
                    case CUSTOMFORMAT:
                        rs = this.db_.getItemRegistrations(repositoryName, FMEFileType.CUSTOMFORMAT.getFileType(), itemName);
                        break;
                    case CUSTOMTRANSFORM:
                        rs = this.db_.getItemRegistrations(repositoryName, FMEFileType.CUSTOMTRANSFORMER.getFileType(), itemName);
                }

                while (rs != null && rs.next()) {
                    services.add(rs.getString(1));
                }

                return services;
            } finally {
                if (rs != null) {
                    rs.close();
                }

            }
        });
    }

    /**
     * Replaces by category: each category present in the accessor is cleared, then its properties
     * added.
     */
    public boolean updateWorkspacePropertyAccessor(final long itemID, final IFMEPropertyAccessor propertyAccessor) throws FMEServerException {
        return this.execute(() -> updateWorkspacePropertyAccessorHelper(itemID, propertyAccessor, true));
    }

    /**
     * With removeExisting, each category in the accessor is deleted first and all its properties
     * re-added, so a repeated category and name in the accessor throws. Without it, each property
     * is updated in place or added if absent, and stored properties outside the accessor stay.
     */
    private boolean updateWorkspacePropertyAccessorHelper(long itemID, IFMEPropertyAccessor propertyAccessor,
                                                          boolean removeExisting)
            throws SQLException, FMEServerException {
        if (removeExisting) {
            deleteItemCategories(itemID, propertyAccessor.getAllPropertyCategories());

            for (IFMEProperty property : propertyAccessor.getAllPropertyObjects()) {
                addItemPropertyHelper(itemID, property);
            }

        } else {
            for (IFMEProperty property : propertyAccessor.getAllPropertyObjects()) {
                if (!updateItemPropertyHelper(itemID, property)) {
                    addItemPropertyHelper(itemID, property);
                }
            }
        }

        return true;
    }

    /**
     * Name-based form that resolves the repository (NOT_FOUND if missing) and then the item ID
     * before delegating.
     */
    public void updateWorkspacePropertyAccessor(String repositoryName, String workspaceName,
                                                IFMEPropertyAccessor propertyAccessor, boolean removeExisting)
            throws FMEServerException {
        this.execute(() -> {
            long repositoryID = getRepositoryIDHelper(repositoryName);
            long itemID = db_.getItemId(repositoryID, workspaceName);
            return updateWorkspacePropertyAccessorHelper(itemID, propertyAccessor, removeExisting);
        });
    }

    /**
     * Deletes the dataset's property rows by ID, then inserts the accessor's properties.
     */
    public boolean updateDatasetPropertyAccessor(final long datasetID, final IFMEPropertyAccessor propertyAccessor) throws FMEServerException {
        return this.execute(() -> {
            db_.deleteDatasetPropsByID(datasetID);
            insertDatasetProperties(propertyAccessor, datasetID);
            return true;
        });
    }

    /**
     * Deletes the feature type's property rows by ID, then inserts the accessor's properties with
     * attributes encoded as XML.
     */
    public boolean updateFeatureTypePropertyAccessor(final long featureTypeID, final IFMEPropertyAccessor propertyAccessor) throws FMEServerException {
        return this.execute(() -> {
            db_.deleteFeatureTypePropsByID(featureTypeID);

            for (IFMEProperty property : propertyAccessor.getAllPropertyObjects()) {
                Map<String, String> attribs = property.getAllAttributes();
                db_.insertFeatureTypeProp(featureTypeID, property.getCategory(), property.getName(), property.getValue(), FMEProperty.encodeAttribsAsXML(attribs));
            }

            return true;
        });
    }

    /**
     * Deletes the service's property rows by ID, then inserts the accessor's properties.
     */
    public boolean updateServicePropertyAccessor(final long serviceID, final IFMEPropertyAccessor propertyAccessor) throws FMEServerException {
        return this.execute(() -> {
            db_.deleteServicePropsByID(serviceID);
            insertServiceProperties(propertyAccessor, serviceID);
            return true;
        });
    }

    /**
     * Returns the raw ID; -1 is what the rest of this class treats as not found.
     */
    public long getItemID(final long repositoryID, final String itemName) throws FMEServerException {
        return this.execute(() -> {
            return db_.getItemId(repositoryID, itemName);
        });
    }

    /**
     * Splits the workspace's datasets by the source flag in column 5, mapping each dataset ID from
     * column 1 to its name in column 2.
     */
    public DatasetIdMap getDatasets(final long workspaceID) throws FMEServerException {
        return this.execute(() -> {
            DatasetIdMap ids = new DatasetIdMap();
            ids.source = new HashMap<>();
            ids.destination = new HashMap<>();

            try (ResultSet rs = db_.getDatasets(workspaceID);) {
                while (rs.next()) {
                    boolean isSource = rs.getBoolean(5);
                    Map<Long, String> map = isSource ? ids.source : ids.destination;
                    map.put(rs.getLong(1), rs.getString(2));
                }

                return ids;
            }
        });
    }


    public IFMEPropertyAccessor getDatasetPropertyAccessor(final long datasetID) throws FMEServerException {
        return this.execute(() -> {
            return db_.getDatasetPropsByID(datasetID);
        });
    }

    /**
     * Counts the user's favourites in the repository from column 1; no row throws.
     */
    public long getNumFavoriteItemSummariesByRepUser(final String repositoryName, final String userName) throws FMEServerException {
        return this.execute(() -> {
            long repositoryID = getRepositoryIDHelper(repositoryName);
            try (ResultSet rs = db_.getNumFavoriteItemSummariesByRepUser(repositoryID, userName);) {
                if (rs.next()) {
                    return rs.getLong(1);
                }
            }

            throw new FMEServerException(resBundle_.getMessage(kResRepUnableGetNumberRepositories, new Object[0]));
        });
    }

    /**
     * Same averaging as getItemSummaries with totals in columns 10 to 13; the repository name
     * comes from the argument.
     */
    public List<IFMEItemSummary> getFavoriteItemSummariesByRepUser(final String repositoryName, final String userName, final long startIndex, final long numResults) throws FMEServerException {
        return this.execute(() -> {
            List<IFMEItemSummary> itemSummaries = new ArrayList<>();
            long repositoryID = getRepositoryIDHelper(repositoryName);

            try (ResultSet rsItemSums = db_.getFavoriteItemSummariesByRepUser(repositoryID, userName, startIndex, numResults);) {
                while (rsItemSums.next()) {
                    long totalRuns = rsItemSums.getLong(13);
                    long avgElapsedTime = totalRuns > 0L ? rsItemSums.getLong(10) / totalRuns : 0L;
                    long avgCpuTime = totalRuns > 0L ? rsItemSums.getLong(11) / totalRuns : 0L;
                    long avgPeakMemUsage = totalRuns > 0L ? rsItemSums.getLong(12) / totalRuns : 0L;

                    itemSummaries.add(new FMEItemSummary(rsItemSums.getString(3), rsItemSums.getString(4), rsItemSums.getString(5), rsItemSums.getString(6), db_.getUuid(rsItemSums, 8), rsItemSums.getString(7), rsItemSums.getTimestamp(9), 0L, 0L, repositoryName, avgElapsedTime, avgCpuTime, avgPeakMemUsage, totalRuns, rsItemSums.getTimestamp(14)));
                }

                return itemSummaries;
            }
        });
    }

    /**
     * No row throws; otherwise column 1 is the count.
     */
    public long getNumFavoriteItemSummariesByUser(final String userName) throws FMEServerException {
        return this.execute(() -> {
            try (ResultSet rs = db_.getNumFavoriteItemSummariesByUser(userName);) {
                if (!rs.next()) {
                    throw new FMEServerException(resBundle_.getMessage(kResRepUnableGetNumberRepositories, new Object[0]));
                }

                return rs.getLong(1);
            }
        });
    }

    /**
     * Cross-repository form: the repository name comes from column 1 and the totals from columns 9
     * to 12.
     */
    public List<IFMEItemSummary> getFavoriteItemSummariesByUser(final String userName, final long startIndex, final long numResults) throws FMEServerException {
        return this.execute(() -> {
            List<IFMEItemSummary> itemSummaries = new ArrayList<>();

            try (ResultSet rsItemSums = db_.getFavoriteItemSummariesByUser(userName, startIndex, numResults);) {
                while (rsItemSums.next()) {
                    long totalRuns = rsItemSums.getLong(12);
                    long avgElapsedTime = totalRuns > 0L ? rsItemSums.getLong(9) / totalRuns : 0L;
                    long avgCpuTime = totalRuns > 0L ? rsItemSums.getLong(10) / totalRuns : 0L;
                    long avgPeakMemUsage = totalRuns > 0L ? rsItemSums.getLong(11) / totalRuns : 0L;

                    itemSummaries.add(new FMEItemSummary(rsItemSums.getString(2), rsItemSums.getString(3), rsItemSums.getString(4), rsItemSums.getString(5), db_.getUuid(rsItemSums, 7), rsItemSums.getString(6), rsItemSums.getTimestamp(8), 0L, 0L, rsItemSums.getString(1), avgElapsedTime, avgCpuTime, avgPeakMemUsage, totalRuns, rsItemSums.getTimestamp(13)));
                }

                return itemSummaries;
            }
        });
    }

    /**
     * Requires the item, then does nothing if the favourite already exists, so a repeat keeps the
     * original favourite date.
     */
    public void addFavoriteItem(String repositoryName, String itemName, UUID userID, Date favoriteDate) throws FMEServerException {
        this.execute(() -> {
            ensureItemExists(repositoryName, itemName);
            if (this.favoriteItemExistsHelper(repositoryName, itemName, userID)) {
                return;
            }

            long repositoryID = getRepositoryIDHelper(repositoryName);
            long itemID = db_.getItemId(repositoryID, itemName);
            db_.insertFavoriteItem(userID, itemID, favoriteDate);
        });
    }

    /**
     * Returns false only when the item is missing; otherwise the delete runs and true is returned.
     */
    public boolean removeFavoriteItem(String repositoryName, String itemName, UUID userID) throws FMEServerException {
        return this.execute(() -> {
            long repositoryID = getRepositoryIDHelper(repositoryName);
            long itemID = db_.getItemId(repositoryID, itemName);

            if (itemID == -1L) {
                return false;
            }

            db_.removeFavoriteItem(userID, itemID);
            return true;
        });
    }

    public boolean favoriteItemExists(String repositoryName, String itemName, UUID userID) throws FMEServerException {
        return this.execute(() -> {
            return this.favoriteItemExistsHelper(repositoryName, itemName, userID);
        });
    }

    /**
     * The repository is resolved before the item check, so a missing repository throws NOT_FOUND
     * from getRepositoryIDHelper.
     */
    public String getItemThumbnail(String repositoryName, String itemName) throws FMEServerException {
        return this.execute(() -> {
            long repositoryID = getRepositoryIDHelper(repositoryName);
            // make sure the item exists
            ensureItemExists(repositoryName, itemName);
            return db_.getItemThumbnail(repositoryID, itemName);
        });
    }

    /**
     * Same checks as getItemThumbnail before the thumbnail text is written.
     */
    public void updateItemThumbnail(String repositoryName, String itemName, String thumbnail) throws FMEServerException {
        this.execute(() -> {
            long repositoryID = getRepositoryIDHelper(repositoryName);
            // make sure the item exists
            ensureItemExists(repositoryName, itemName);
            db_.updateItemThumbnail(repositoryID, itemName, thumbnail);
        });
    }

    /**
     * Rewrites each service URL to the new protocol, host and port through updateService, one call
     * per service; getServices is called with a null identity and the "All" filter.
     */
    public void updateServicesHostname(URL hostname) throws FMEServerException {
        List<IFMEService> services = getServices(null, "All");
        for (IFMEService service : services) {
            String serviceURL = service.getURLPattern();
            serviceURL = updatedServiceURL(hostname, serviceURL);
            service.setURLPattern(serviceURL);
            updateService(service);
        }
    }

    /**
     * Keeps only the path of the existing URL and takes protocol, host and port from hostname, so
     * a query string or fragment on the old URL is dropped. A hostname without an explicit port
     * gives -1, which URL omits from the result. An unparsable url throws with it in the message.
     */
    public String updatedServiceURL(URL hostname, String url) throws FMEServerException {
        URL serviceURL;
        try {
            serviceURL = new URL(url);
            return (new URL(hostname.getProtocol(), hostname.getHost(), hostname.getPort(), serviceURL.getPath())).toString();
        } catch (MalformedURLException e) {
            throw new FMEServerException(resBundle_.getMessage(kResConfInvalidServiceURL, new Object[]{url}));
        }
    }

    /**
     * True when the favourite query for that user and item ID returns any row.
     */
    private boolean favoriteItemExistsHelper(String repositoryName, String itemName, UUID userID) throws SQLException, FMEServerException {
        long repositoryID = getRepositoryIDHelper(repositoryName);
        long itemID = db_.getItemId(repositoryID, itemName);
        boolean exists = false;
        try (ResultSet rs = db_.getFavoriteItemSummary(userID, itemID);) {
            if (rs.next()) {
                exists = true;
            }
        }

        return exists;
    }

    /**
     * Loads the template's properties and resources with two further queries keyed by the item ID
     * in column 1, then builds it from the item row's columns.
     */
    private IFMETemplate getTemplateHelper(ResultSet rsItem) throws SQLException {
        long templateID = rsItem.getLong(1);
        IFMEPropertyAccessor propertyAccessor = db_.getItemPropsByID(templateID);
        ArrayList<IFMEResource> resources = new ArrayList<>();
        try (ResultSet rsResource = db_.getItemResAll(templateID);) {
            while (rsResource.next()) {
                resources.add(new FMEResource(rsResource.getString(3), rsResource.getString(4), rsResource.getLong(5)));
            }
        }
        return new FMETemplate(rsItem.getString(3), rsItem.getString(5), rsItem.getString(6), rsItem.getLong(7), rsItem.getString(8), rsItem.getString(9), rsItem.getString(10), rsItem.getString(11), rsItem.getString(12), rsItem.getString(13), rsItem.getString(14), rsItem.getLong(15), rsItem.getString(16), db_.getUuid(rsItem, 21), rsItem.getString(20), rsItem.getTimestamp(22), resources, propertyAccessor);
    }

    /**
     * Same shape as getTemplateHelper, for custom formats.
     */
    private IFMECustomFormat getCustomFormatHelper(ResultSet rsItem) throws SQLException {
        long customFormatID = rsItem.getLong(1);
        IFMEPropertyAccessor propertyAccessor = db_.getItemPropsByID(customFormatID);
        ArrayList<IFMEResource> resources = new ArrayList<>();

        try (ResultSet rsResource = db_.getItemResAll(customFormatID);) {
            while (rsResource.next()) {
                resources.add(new FMEResource(rsResource.getString(3), rsResource.getString(4), rsResource.getLong(5)));
            }
        }

        return new FMECustomFormat(rsItem.getString(3), rsItem.getString(5), rsItem.getString(6), rsItem.getLong(7), rsItem.getString(8), rsItem.getString(9), rsItem.getString(10), rsItem.getString(11), rsItem.getString(12), rsItem.getString(13), rsItem.getString(14), rsItem.getLong(15), rsItem.getString(16), db_.getUuid(rsItem, 21), rsItem.getString(20), rsItem.getTimestamp(22), resources, propertyAccessor);
    }

    /**
     * Adds the version from column 4 and the GUID, deprecation flag and prior GUIDs from columns
     * 17 to 19 to the fields the other item types read.
     */
    private IFMECustomTransformer getCustomTransformerHelper(ResultSet rsItem) throws SQLException {
        long customTransformerID = rsItem.getLong(1);
        IFMEPropertyAccessor propertyAccessor = db_.getItemPropsByID(customTransformerID);
        ArrayList<IFMEResource> resources = new ArrayList<>();
        try (ResultSet rsResource = db_.getItemResAll(customTransformerID);) {
            while (rsResource.next()) {
                resources.add(new FMEResource(rsResource.getString(3), rsResource.getString(4), rsResource.getLong(5)));
            }
        }

        return new FMECustomTransformer(
                rsItem.getString(3),
                rsItem.getLong(4),
                rsItem.getString(5),
                rsItem.getString(6),
                rsItem.getLong(7),
                rsItem.getString(8),
                rsItem.getString(9),
                rsItem.getString(10),
                rsItem.getString(11),
                rsItem.getString(12),
                rsItem.getString(13),
                rsItem.getString(14),
                rsItem.getLong(15),
                rsItem.getString(16),
                db_.getUuid(rsItem, 21),
                rsItem.getString(20),
                rsItem.getTimestamp(22),
                rsItem.getString(17),
                rsItem.getBoolean(18),
                rsItem.getString(19),
                resources,
                propertyAccessor);
    }

    /**
     * Rebuilds a workspace from its item row plus nested queries: datasets, each dataset's feature
     * types, and each feature type's attributes and properties, then parameters, item properties
     * and resources. Datasets are split by the source flag, and their feature types also go into
     * flat per-side lists.
     */
    private IFMEWorkspace getWorkspaceHelper(ResultSet rsWorkspace) throws SQLException {
        long workspaceID = rsWorkspace.getLong(1);
        ArrayList<IFMEDataset> sourceDatasets = new ArrayList<>();
        ArrayList<IFMEDataset> destinationDatasets = new ArrayList<>();
        ArrayList<IFMEFeatureType> sourceFeatureTypes = new ArrayList<>();
        ArrayList<IFMEFeatureType> destinationFeatureTypes = new ArrayList<>();

        try (ResultSet rsDataset = db_.getDatasets(workspaceID);) {
            while (rsDataset.next()) {
                ArrayList<IFMEFeatureType> featureTypes = new ArrayList<>();
                long datasetID = rsDataset.getLong(1);

                try (ResultSet rsFeatureType = db_.getFeatureTypes(datasetID);) {
                    while (rsFeatureType.next()) {
                        ArrayList<IFMEAttribute> attributes = new ArrayList<>();
                        long featureTypeID = rsFeatureType.getLong(1);

                        try (ResultSet rsAttribute = db_.getAttributes(featureTypeID);) {
                            while (rsAttribute.next()) {
                                attributes.add(new FMEAttribute(rsAttribute.getString(3), rsAttribute.getString(2), rsAttribute.getInt(5), rsAttribute.getInt(4)));
                            }
                        }

                        featureTypes.add(new FMEFeatureType(null, null, featureTypeID, rsFeatureType.getString(2), rsFeatureType.getString(3), attributes, db_.getFeatureTypePropsByID(featureTypeID)));
                    }
                }

                // Datasets are rebuilt with ID -1 and null first two arguments; the feature types
                // list is shared with the per-side list.
                IFMEDataset dataset = new FMEDataset(null, null, -1L, rsDataset.getString(4), rsDataset.getString(2), rsDataset.getString(3), rsDataset.getBoolean(5), featureTypes, db_.getDatasetPropsByID(datasetID));
                if (dataset.isSource()) {
                    sourceDatasets.add(dataset);
                    sourceFeatureTypes.addAll(featureTypes);
                } else {
                    destinationDatasets.add(dataset);
                    destinationFeatureTypes.addAll(featureTypes);
                }
            }
        }

        ArrayList<IFMEParameter> parameters = new ArrayList<>();
        try (ResultSet rsParameter = db_.getParameters(workspaceID);) {
            while (rsParameter.next()) {
                parameters.add(new FMEParameter(rsParameter.getString(2), rsParameter.getString(5), rsParameter.getString(4), rsParameter.getString(3), rsParameter.getString(6), rsParameter.getString(7), true, rsParameter.getBoolean(8), false, rsParameter.getString(9)));
            }
        }

        IFMEPropertyAccessor propAccessor = db_.getItemPropsByID(workspaceID);
        ArrayList<IFMEResource> resources = new ArrayList<>();
        try (ResultSet rsResource = db_.getItemResAll(workspaceID);) {
            while (rsResource.next()) {
                resources.add(new FMEResource(rsResource.getString(3), rsResource.getString(4), rsResource.getLong(5)));
            }
        }

        // Averages are integer divisions by the run count in column 26, 0 when there are no runs;
        // a CPU total of 900 over 4 runs gives 225.
        long totalRuns = rsWorkspace.getLong(26);
        long totalElapsedTime = rsWorkspace.getLong(23);
        long totalCpuTime = rsWorkspace.getLong(24);
        long totalPeakMemUsage = rsWorkspace.getLong(25);
        long avgElapsedTime = totalRuns > 0L ? totalElapsedTime / totalRuns : 0L;
        long avgCpuTime = totalRuns > 0L ? totalCpuTime / totalRuns : 0L;
        long avgPeakMemUsage = totalRuns > 0L ? totalPeakMemUsage / totalRuns : 0L;

        return new FMEWorkspace(workspaceID,
                rsWorkspace.getString(3), rsWorkspace.getString(5), rsWorkspace.getString(6), true,
                rsWorkspace.getLong(7), rsWorkspace.getString(8), rsWorkspace.getString(9),
                rsWorkspace.getString(10), rsWorkspace.getString(11), rsWorkspace.getString(12),
                rsWorkspace.getString(13), rsWorkspace.getString(14), rsWorkspace.getLong(15),
                rsWorkspace.getString(16), db_.getUuid(rsWorkspace, 21), rsWorkspace.getString(20),
                rsWorkspace.getTimestamp(22), totalElapsedTime, totalCpuTime, totalPeakMemUsage,
                avgElapsedTime, avgCpuTime, avgPeakMemUsage, totalRuns,
                destinationDatasets, destinationFeatureTypes, parameters,
                sourceDatasets, sourceFeatureTypes, propAccessor, resources);
    }

    /**
     * Any case-insensitive match conflicts, and the message names both the requested and the
     * stored spelling; addRepository runs the exact-name check first.
     */
    private void ensureValidRepositoryName(String repositoryName) throws SQLException, FMEServerException {
        try (ResultSet rs = db_.getRepositoryNameCaseInsensitive(repositoryName);) {
            if (rs.next()) {
                String repositoryNameInDB = rs.getString(1);
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.CONFLICT, resBundle_.getMessage(kResRepInvalidRepoName, new Object[]{repositoryName, repositoryNameInDB}));
            }
        }
    }

    /**
     * Exact-name check that throws NOT_FOUND.
     */
    private void ensureRepositoryExists(String repositoryName) throws SQLException, FMEServerException {
        if (!db_.getRepositoryExists(repositoryName)) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResRepNotExist, new Object[]{repositoryName}));
        }
    }

    /**
     * Throws CONFLICT when any item in the repository matches ignoring case, naming the stored
     * spelling.
     */
    private void ensureValidItemName(String repositoryName, String itemName) throws SQLException, FMEServerException {
        long repositoryID = getRepositoryIDHelper(repositoryName);
        try (ResultSet rs = db_.getItemNameCaseInsensitive(repositoryID, itemName);) {
            if (rs.next()) {
                String itemNameInDB = rs.getString(1);
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.CONFLICT, resBundle_.getMessage(kResRepInvalidItemName, new Object[]{itemName, itemNameInDB}));
            }
        }
    }

    /**
     * NOT_FOUND covers both a missing item and a missing repository, since itemExistsHelper
     * reports false for either.
     */
    private void ensureItemExists(String repositoryName, String itemName) throws SQLException, FMEServerException {
        if (!itemExistsHelper(repositoryName, itemName)) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResRepItemNotExist, new Object[]{itemName}));
        }
    }

    /**
     * Throws CONFLICT when a resource of the item matches ignoring case, naming the stored
     * spelling.
     */
    private void ensureValidItemResourceName(String repositoryName, String itemName, String resourceName) throws SQLException, FMEServerException {
        try (ResultSet rs = db_.getItemResNameCaseInsensitive(repositoryName, itemName, resourceName);) {
            if (rs.next()) {
                String itemResNameInDB = rs.getString(1);
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.CONFLICT, resBundle_.getMessage(kResRepInvalidItemResName, new Object[]{resourceName, itemResNameInDB}));
            }
        }
    }

    /**
     * Legality is decided by FMEServerUtils.isLegalName; the character string is only placed in
     * the message.
     */
    private void ensureLegalName(String name) throws FMEServerException {
        if (!FMEServerUtils.isLegalName(name)) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, resBundle_.getMessage(kResRepContainsInvalidCharacter, new Object[]{name, "\\/:*?\"<>|&='+%#"}));
        }
    }

    private void ensureItemResourceExists(String repositoryName, String itemName, String resourceName) throws SQLException, FMEServerException {
        if (!itemResourceExistsHelper(repositoryName, itemName, resourceName)) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResRepItemResourceDoesNotExist, new Object[]{itemName}));
        }
    }

    /**
     * Owner name comes from column 11 and owner ID from column 12; stored properties are set onto
     * the service's accessor, which is cast to FMEPropertyAccessor. Services with a config bundle
     * then get their schema labels overridden.
     */
    private IFMEService getServiceFromResultSet(ResultSet rs, IFMEIdentity identity, boolean isPermittedToShare) throws SQLException {
        long serviceID = rs.getLong(1);
        String owner = rs.getString(11);
        UUID ownerID = db_.getUuid(rs, 12);
        String serviceName = rs.getString(2);
        boolean hasBundle = configBundles_.containsKey(serviceName);

        IFMEService service = new FMEService(
                serviceID,
                serviceName,
                rs.getString(3),
                rs.getString(4),
                rs.getString(5),
                rs.getBoolean(6),
                rs.getBoolean(7),
                rs.getBoolean(8),
                rs.getBoolean(9),
                rs.getBoolean(10),
                ownerID,
                owner,
                isShareable(identity, owner, isPermittedToShare));
        FMEPropertyAccessor propAccessor = (FMEPropertyAccessor) service.getPropertyAccessor();
        for (IFMEProperty property : db_.getServicePropsByID(serviceID)) {
            propAccessor.setProperty(property);
        }
        if (hasBundle) {
            overwriteServiceProperties(service);
        }

        return service;
    }

    /**
     * For each FMEUSERPROPSCHEMA property, a bundle key of its name plus "-gui_label" replaces the
     * gui_label attribute; "email" is looked up as "email-gui_label".
     */
    private void overwriteServiceProperties(IFMEService service) {
        PropertyResourceBundle configBundle = configBundles_.get(service.getName());
        for (IFMEProperty property : service.getPropertyAccessor().getAllPropertyObjects("FMEUSERPROPSCHEMA")) {
            try {
                // if it doesn't exist, property will remain the same.
                String value = configBundle.getString(property.getName() + "-gui_label");
                property.setAttribute("gui_label", value);
            } catch (MissingResourceException e) {
                // no override for the property, do nothing
            }
        }
    }

    /**
     * Maps each dataset name of the named item to its DATASET_DESCRIPTION property; a repeated
     * dataset name keeps the last one read.
     */
    private Map<String, String> getDatasetDescriptions(long repositoryID, String workspaceName) throws SQLException {
        Map<String, String> datasetDescriptions = new HashMap<>();
        try (ResultSet rsWorkspaceId = db_.getItemIDByName(repositoryID, workspaceName)) {
            while (rsWorkspaceId.next()) {
                try (ResultSet rsDataset = db_.getDatasets(rsWorkspaceId.getLong(1))) {
                    while (rsDataset.next()) {
                        String datasetName = rsDataset.getString(2);
                        datasetDescriptions.put(
                                datasetName,
                                db_.getDatasetPropsByID(rsDataset.getLong(1))
                                        .getProperty("DATASET_DESCRIPTION", datasetName));
                    }
                }
            }
        }
        return datasetDescriptions;
    }

    /**
     * Returns the UUID in the "id" column of the first matching row.
     */
    private UUID getDataVirtualizationApiIdHelper(String namespace) throws SQLException, FMEServerException {
        // namespace lookup ignores case
        try (ResultSet rs = db_.getDVApiIdByNamespaceCaseInsensitive(namespace)) {
            if (!rs.next()) {
                // the namespace must already exist
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, resBundle_.getMessage(kResRepPublishDVWorkspaceNoDatasetInfo));
            }
            return db_.getUuid(rs, "id");
        }
    }
}
