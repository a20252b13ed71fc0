/*
 * Manages server projects: each is a stored row plus link tables that tie it to repositories,
 * workspaces, schedules, apps, automations, streams, notification items, shared resources,
 * security objects, packages, deployment parameters and other projects. Public methods wrap their
 * work in execute transactions and hand off to private helpers that query through db_, so the
 * queries of one request run inside a single execute call. init must succeed first, because it
 * builds every sub-manager and the temp file system that later calls use. Saving validates and
 * writes the row, then resolves each item to an ID and inserts a link. Reading rebuilds items
 * table by table, dependency queries recurse through references, and removal can cascade into the
 * owning managers.
 */
package COM.elrolix.fmeserver.project;

import COM.elrolix.fmeserver.CleanupManager;
import COM.elrolix.fmeserver.Configuration;
import COM.elrolix.fmeserver.FMEServerManagerBase;
import COM.elrolix.fmeserver.InternalClient;
import COM.elrolix.fmeserver.JobRouterManager;
import COM.elrolix.fmeserver.NotificationManager;
import COM.elrolix.fmeserver.RelayManager;
import COM.elrolix.fmeserver.RepositoryManager;
import COM.elrolix.fmeserver.SharedResourceFileSystemManager;
import COM.elrolix.fmeserver.SharedResourceManager;
import COM.elrolix.fmeserver.SystemTempFileSystem;
import COM.elrolix.fmeserver.Utils;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerResourceHelper;
import COM.elrolix.fmeserver.api.FMEServerTCPIPChannel;
import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.fmeserver.api.IFMEWorkspace;
import COM.elrolix.fmeserver.api.management.security.FMETokenType;
import COM.elrolix.fmeserver.api.management.security.IFMEUserAccount;
import COM.elrolix.fmeserver.api.management.security.IFMEUserToken;
import COM.elrolix.fmeserver.api.namedconnection.FMEWorkspaceDependencyUsage;
import COM.elrolix.fmeserver.api.project.FMEProject;
import COM.elrolix.fmeserver.api.project.FMEProjectDeleteResult;
import COM.elrolix.fmeserver.api.project.FMEProjectDependencyItem;
import COM.elrolix.fmeserver.api.project.FMEProjectItem;
import COM.elrolix.fmeserver.api.project.FMEProjectStatus;
import COM.elrolix.fmeserver.api.project.FMEProjectStatusMessage;
import COM.elrolix.fmeserver.api.project.IFMEProject;
import COM.elrolix.fmeserver.api.project.IFMEProjectDeleteResult;
import COM.elrolix.fmeserver.api.project.IFMEProjectDependencyItem;
import COM.elrolix.fmeserver.api.project.IFMEProjectItem;
import COM.elrolix.fmeserver.api.project.IFMEProjectStatus;
import COM.elrolix.fmeserver.api.sharedresource.FMEPath;
import COM.elrolix.fmeserver.api.sharedresource.IFMEPath;
import COM.elrolix.fmeserver.api.sharedresource.IFMESharedResource;
import COM.elrolix.fmeserver.apps.ServerAppsManager;
import COM.elrolix.fmeserver.automation.AutomationManager;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.deploymentparameters.DeploymentParameterManager;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessorDB;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.namedconnection.NamedConnectionManager;
import COM.elrolix.fmeserver.packages.PackageManager;
import COM.elrolix.fmeserver.schedule.ScheduleManager;
import COM.elrolix.fmeserver.security.FMEAuthorizationHelper;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.fmeserver.security.IFMESecurityConstants;
import COM.elrolix.fmeserver.sharedresource.FMESharedResourceClient;
import COM.elrolix.fmeserver.streams.StreamManager;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;
import COM.elrolix.utility.packages.PackageIdPair;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Sub-managers are created by init rather than the constructor, so every field below is null until
 * init reaches its creation step. Message keys such as kResProjNotExist are used unqualified, as
 * are db_, dbPool_, msgLogger_, resBundle_ and authorizationProvider_, because they come from the
 * base class or the implemented constant interfaces.
 */
public class ProjectManager extends FMEServerManagerBase implements IProjectManager,
        IFMEServerInternalConstants, IFMESecurityConstants
{

    // internal managers
    private NamedConnectionManager connectionManager_;
    /**
     * srManager_ answers existence and lookup for shared resources as a whole. srFileSysManager_
     * is built on top of it and handles files and folders inside one resource; removal and project
     * testing use both.
     */
    private SharedResourceManager srManager_;
    private SharedResourceFileSystemManager srFileSysManager_;
    private RepositoryManager repositoryManager_;
    /**
     * Not created here: init stores the instance its caller passes in, so schedule lookups and
     * existence checks go through the caller's manager.
     */
    private ScheduleManager scheduleManager_;
    private NotificationManager notificationManager_;
    private RelayManager relayManager_;
    private CleanupManager cleanupManager_;
    /**
     * Written with its package name because java.lang.SecurityManager is imported implicitly and
     * would otherwise take the plain name.
     */
    private COM.elrolix.fmeserver.SecurityManager securityManager_;
    private AutomationManager automationManager_;
    private ServerAppsManager appsManager_;
    private StreamManager streamManager_;
    private PackageManager packageManager_;
    private DeploymentParameterManager deploymentParameterManager_;

    /**
     * Set once in the constructor and handed to each sub-manager in init that needs access to
     * encryption keys.
     */
    private final IFMEEncryptionKeyAccessorDB keyAccessor_;
    /**
     * Provides temporary folders and socket file transfer for project icons. It stays null if init
     * fails before the temp file system step.
     */
    private SystemTempFileSystem fileSys_;

    /**
     * Only records collaborators. Item work depends on init having run and returned true.
     */
    public ProjectManager(FMEServerDBConnectionPool db,
                          IFMEAuthorizationProvider authorizationProvider,
                          MessageLogger messageLogger,
                          IFMEResourceBundle resourceBundle,
                          IFMEEncryptionKeyAccessorDB keyAccessor)
    {
        super(db, messageLogger, resourceBundle, authorizationProvider);
        keyAccessor_ = keyAccessor;
    }

    /**
     * Initialize the project manager and its dependency managers
     *
     * @param configProperties
     * @param resourcePath
     * @param scheduleManager
     * @return true if the initialization succeeds
     */
    public boolean init(Properties configProperties,
                        String resourcePath,
                        ScheduleManager scheduleManager)
    {
        // Create Named Connection Manager
        connectionManager_ = new NamedConnectionManager(dbPool_, authorizationProvider_, msgLogger_, resBundle_);
        // Each manager that has an init step is checked. On failure a fatal message is logged and
        // init returns false at once, leaving the later managers unset.
        if (!connectionManager_.init(keyAccessor_))
        {
            msgLogger_.fatal(kResNamedConnectionMgrInitFailed, new Object[0]);
            return false;
        }
        msgLogger_.inform(kResNamedConnectionMgrForProjInitOK, new Object[0]);

        // Create Shared Resource Manager
        srManager_ = new SharedResourceManager(dbPool_, msgLogger_, resBundle_, configProperties, authorizationProvider_, keyAccessor_);
        // The file system manager wraps srManager_, so it must be created after it; neither has an
        // init call here.
        srFileSysManager_ = new SharedResourceFileSystemManager(srManager_, msgLogger_, resBundle_, resourcePath, configProperties);

        // Create the Repository Manager
        repositoryManager_ = new RepositoryManager(dbPool_, msgLogger_, resBundle_, authorizationProvider_, keyAccessor_);
        if (!repositoryManager_.init(configProperties, resourcePath))
        {
            msgLogger_.fatal(kResRepMgrInitFailed, new Object[0]);
            return false;
        }
        msgLogger_.inform(kResRepositoryMgrForProjInitOK, new Object[0]);

        // retrieve schedule manager
        scheduleManager_ = scheduleManager;

        // Create Notification Manager
        notificationManager_ = new NotificationManager(dbPool_, authorizationProvider_, msgLogger_, resBundle_, keyAccessor_);
        if (!notificationManager_.init(resourcePath))
        {
            msgLogger_.fatal(kResNotificationManagerInitFailed, new Object[0]);
            return false;
        }
        msgLogger_.inform(kResNotificationMgrForProjInitOK, new Object[0]);

        // Create Relay Manager
        relayManager_ = new RelayManager(dbPool_, msgLogger_, resBundle_, authorizationProvider_, keyAccessor_);
        if (!relayManager_.init(configProperties))
        {
            msgLogger_.fatal(kResRelayManagerInitFailed, new Object[0]);
            return false;
        }
        msgLogger_.inform(kResRelayMgrForProjInitOK, new Object[0]);

        // Create Cleanup Manager
        cleanupManager_ = new CleanupManager(dbPool_, msgLogger_, resBundle_);

        // Create Security Manager
        securityManager_ = new COM.elrolix.fmeserver.SecurityManager(dbPool_, msgLogger_, resBundle_);

        // Create Automation Manager
        automationManager_ = new AutomationManager(dbPool_, msgLogger_, resBundle_, keyAccessor_);

        // Create Apps Manager
        appsManager_ = new ServerAppsManager(dbPool_, authorizationProvider_, msgLogger_, resBundle_, securityManager_, keyAccessor_);
        // The cleanup, security, automation and apps managers have no init step here. The apps
        // manager takes securityManager_, which is why that manager is built first.
        msgLogger_.inform(kResAppsMgrForProjInitOK, new Object[0]);

        // Create stream manager
        JobRouterManager jobRouterManager_ = new JobRouterManager(dbPool_, msgLogger_, resBundle_);
        streamManager_ = new StreamManager(dbPool_, msgLogger_, resBundle_, jobRouterManager_, configProperties, authorizationProvider_, keyAccessor_);

        // Create Package Manager
        packageManager_ = new PackageManager(dbPool_, msgLogger_, resBundle_, authorizationProvider_, keyAccessor_);
        // A failure here aborts init before the deployment parameter manager and the temp file
        // system exist, so fileSys_ stays null.
        if (!packageManager_.init(configProperties, resourcePath))
        {
            msgLogger_.fatal(kResPackageManagerInitFailed, new Object[0]);
            return false;
        }

        // Create Deployment Parameter Manager
        deploymentParameterManager_ = new DeploymentParameterManager(dbPool_, msgLogger_, resBundle_);

        // create the deployment parameter manager
        deploymentParameterManager_ = new DeploymentParameterManager(dbPool_, msgLogger_, resBundle_);

        // create the temp file system
        try
        {
            // The channel helper carries file transfers for the temp file system. It is built from
            // the bundle's locale and the resource path, and initialised with two null arguments.
            FMEServerTCPIPChannel channelHelper = new FMEServerTCPIPChannel(new FMEServerResourceHelper(resBundle_.getLocale(), resourcePath));
            channelHelper.init(null, null);
            msgLogger_.inform(kResCommHelperForProjInitOK, new Object[0]);

            // The temp file system needs both the channel helper and srManager_, so this step has
            // to follow both.
            fileSys_ =
                    new SystemTempFileSystem(resBundle_, msgLogger_, channelHelper, srManager_, configProperties);
            fileSys_.init(null);
            msgLogger_.inform(kResFileSystemForProjInitOK, new Object[0]);
        }
        catch (FMEServerException e)
        {
            // Unlike the manager failures above, this one is logged as an error rather than as
            // fatal, but init still returns false.
            msgLogger_.error(e.getLocalizedMessage());

            return false;
        }

        // Reached only after every manager and the temp file system were created.
        return true;
    }

    /**
     * Check if a project exists.
     *
     * @param projectID
     * @return true if the project exists, false otherwise.
     * @throws FMEServerException
     */
    @Override
    public boolean projectExists(final UUID projectID)
            throws FMEServerException
    {
        // Runs the lookup in its own transaction. The project exists when the query by ID returns
        // any row.
        return (boolean) execute((ManagerBase.Transaction<Boolean>) () -> projectExistsHelper(projectID));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean projectExists(final String projectName)
            throws FMEServerException
    {
        // Name-based twin of the UUID check, also run in its own transaction.
        return (boolean) execute((ManagerBase.Transaction<Boolean>) () -> projectExistsHelper(projectName));
    }

    /**
     * Same as {@link #projectExists(UUID)} but does not open a new database connection.
     */
    private boolean projectExistsHelper(UUID id)
            throws SQLException
    {
        // Only the presence of a row matters; the returned name is ignored, and try-with-resources
        // closes the result set.
        try (ResultSet rs = db_.getProjectNameByID(id))
        {
            return rs.next();
        }
    }

    /**
     * Used inside open transactions, such as by add and update, where a name clash must be found
     * before any write.
     */
    private boolean projectExistsHelper(String projectName)
            throws SQLException
    {
        try (ResultSet rs = db_.getProjectIDByName(projectName))
        {
            return rs.next();
        }
    }

    /**
     * Turns a missing project into a NOT_FOUND error that names it, so callers can assume the
     * project row exists afterwards.
     */
    private void ensureProjectExists(String projectName)
            throws FMEServerException, SQLException
    {
        if (!projectExistsHelper(projectName))
        {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                    resBundle_.getMessage(kResProjNotExist,
                            new Object[]{projectName}));
        }
    }

    /**
     * UUID form of the guard; the message argument is the ID itself.
     */
    private void ensureProjectExists(UUID id)
            throws FMEServerException, SQLException
    {
        if (!projectExistsHelper(id))
        {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                    resBundle_.getMessage(kResProjNotExist, new Object[]{id}));
        }
    }

    /**
     * Returns the number of projects in the database.
     *
     * @param identity containing the username.
     * @return the number of projects.
     * @throws FMEServerException
     */
    @Override
    public long getNumProjects(final IFMEIdentity identity)
            throws FMEServerException
    {
        // The count is the first column of the first row. The identity is passed to the database
        // query, and that query decides what is counted.
        return (long) execute((ManagerBase.Transaction<Long>) () -> {
            try (ResultSet rs = db_.getNumProjects(identity))
            {
                if (rs.next())
                {
                    return rs.getLong(1);
                }
                else
                { // this should never happen
                    throw new FMEServerException(resBundle_.getMessage(kResProjUnableGetNumberProjects, new Object[0]));
                }
            }
        });
    }

    /**
     * Returns the number of projects in the database by owner.
     *
     * @return the number of projects.
     * @throws FMEServerException
     */
    @Override
    public long getNumProjectsByOwner(final String owner)
            throws FMEServerException
    {
        // Same single-row count as getNumProjects, filtered by owner name instead of identity.
        return (long) execute((ManagerBase.Transaction<Long>) () -> {
            try (ResultSet rs = db_.getNumProjectsByOwner(owner))
            {
                if (rs.next())
                {
                    return rs.getLong(1);
                }
                else
                { // this should never happen
                    throw new FMEServerException(resBundle_.getMessage(kResProjUnableGetNumberProjects, new Object[0]));
                }
            }
        });
    }

    /**
     * Returns a list of all projects in the database.
     *
     * @param identity
     * @return a list of IFMEProject objects.
     * @throws FMEServerException
     * @see IFMEProject
     */
    @Override
    public List<IFMEProject> getProjectsAll(final IFMEIdentity identity, final boolean includeItems, final String userName)
            throws FMEServerException
    {
        // The identity both goes to the row query and decides each project's shareable flag. Item
        // lists are loaded only when includeItems is true.
        return execute((ManagerBase.Transaction<List<IFMEProject>>) () -> {
            try (ResultSet rs = db_.getProjectsAll(identity))
            {
                return extractProjectsFromResultSet(identity, rs, includeItems);
            }
        });
    }

    /**
     * startIndex and numResults go straight to the query for paging; shareability still depends on
     * the identity.
     */
    @Override
    public List<IFMEProject> getProjectsAllWithLimit(final IFMEIdentity identity, final boolean includeItems,
                                                     final long startIndex, final long numResults, final String userName)
            throws FMEServerException
    {
        return execute((ManagerBase.Transaction<List<IFMEProject>>) () -> {
            try (ResultSet rs = db_.getProjectsAllWithLimit(identity, startIndex, numResults))
            {
                return extractProjectsFromResultSet(identity, rs, includeItems);
            }
        });
    }

    /**
     * Rows are chosen by the owner string alone. The identity only feeds the shareable flag
     * computed for each project.
     */
    @Override
    public List<IFMEProject> getProjectsByOwner(final IFMEIdentity identity, final boolean includeItems, final String owner)
            throws FMEServerException
    {
        return execute((ManagerBase.Transaction<List<IFMEProject>>) () -> {
            try (ResultSet rs = db_.getProjectsByOwner(owner))
            {
                return extractProjectsFromResultSet(identity, rs, includeItems);
            }
        });
    }

    @Override
    public List<IFMEProject> getProjectsByOwnerWithLimit(final IFMEIdentity identity, final boolean includeItems,
                                                      final String owner, final long startIndex, final long numResults)
            throws FMEServerException
    {
        return execute((ManagerBase.Transaction<List<IFMEProject>>) () -> {
            try (ResultSet rs = db_.getProjectsByOwnerWithLimit(owner, startIndex, numResults))
            {
                return extractProjectsFromResultSet(identity, rs, includeItems);
            }
        });
    }

    /**
     * Projects are chosen by userName. The identity is used only when building each project's
     * sharing flag.
     */
    @Override
    public List<IFMEProject> getRecentProjectsByUser(final IFMEIdentity identity, final boolean includeItems, final String userName)
            throws FMEServerException
    {
        return execute((ManagerBase.Transaction<List<IFMEProject>>) () -> {
            try (ResultSet rs = db_.getRecentProjectsByUser(userName))
            {
                return extractProjectsFromResultSet(identity, rs, includeItems);
            }
        });
    }

    @Override
    public List<IFMEProject> getRecentProjectsByUserWithLimit(final IFMEIdentity identity, final boolean includeItems,
                                                    final String userName, final long startIndex, final long numResults)
            throws FMEServerException
    {
        return execute((ManagerBase.Transaction<List<IFMEProject>>) () -> {
            try (ResultSet rs = db_.getRecentProjectsByUserWithLimit(userName, startIndex, numResults))
            {
                return extractProjectsFromResultSet(identity, rs, includeItems);
            }
        });
    }

    /**
     * Counts through db_.getNumProjectsByUser, the query paired with the recent-projects listing.
     * It fails if no count row comes back.
     */
    @Override
    public long getNumRecentProjectsByUser(final String userName)
            throws FMEServerException
    {
        return (long) execute((ManagerBase.Transaction<Long>) () -> {
            try (ResultSet rs = db_.getNumProjectsByUser(userName))
            {
                if (rs.next())
                {
                    return rs.getLong(1);
                }
                else
                { // this should never happen
                    throw new FMEServerException(resBundle_.getMessage(kResProjUnableGetNumberProjects, new Object[0]));
                }
            }
        });
    }

    /**
     * Maps one project row by column position: 1 ID, 2 name, 3 UID, 4 hub publisher UID, 5
     * description, 6 readme, 7 version, 8 last accessed time, 9 summary, 10 owner, 11
     * job-submittable flag, 12 last accessed user, 13 creator. Every query that feeds it must
     * return its columns in this order. Items are not loaded here.
     */
    private IFMEProject getProjectHelper(ResultSet rs, IFMEIdentity identity, boolean isPermittedToShare)
            throws SQLException
    {
        // Owner is read first because the shareable flag is derived from it, together with the
        // identity and the caller's precomputed sharing permission.
        String owner = rs.getString(10);
        String projectName = rs.getString(2);
        return new FMEProject(db_.getUuid(rs, 1),   // project id
                projectName,             // project name
                rs.getString(3),  // project uid
                rs.getString(4),  // FME Hub publisher uid
                rs.getString(5),  // description
                rs.getString(6),  // readme
                rs.getString(7),  // version
                rs.getTimestamp(8),   // last accessed time
                db_.getUuid(rs, 12),  // last accessed usr
                rs.getString(9),  // summary
                db_.getUuid(rs, 13),  // creator
                owner,
                isShareable(identity, owner, isPermittedToShare),
                rs.getBoolean(11)); // job submittable
    }

    /**
     * Returns the project object for the given project name.
     *
     * @param identity
     * @param projectName
     * @return a IFMEProject object.
     * @throws FMEServerException
     * @see IFMEProject
     */
    @Override
    public IFMEProject getProject(final IFMEIdentity identity, final String projectName)
            throws FMEServerException
    {
        // The existence check runs first, so a missing name surfaces as NOT_FOUND. The row and its
        // items are then read in the same execute call.
        return execute((ManagerBase.Transaction<IFMEProject>) () -> {
            ensureProjectExists(projectName);
            try (ResultSet rs = db_.getProjectByName(projectName))
            {
                if (rs.next())
                {
                    UUID projectID = db_.getUuid(rs, 1);
                    // Sharing permission is evaluated once for this single project and passed in.
                    // The list readers instead evaluate it once and reuse it for every row.
                    IFMEProject project = getProjectHelper(rs, identity, isPermittedToShare(identity));
                    getProjectItems(project, projectID);
                    return project;
                }
                // Reached only if the row is gone between the existence check and this query.
                return null;
            }
        });
    }

    /**
     * Returns the project object for the given project id.
     *
     * @param identity
     * @param projectID
     * @return a IFMEProject object.
     * @throws FMEServerException
     * @see IFMEProject
     */
    @Override
    public IFMEProject getProjectByID(final IFMEIdentity identity, final UUID projectID)
            throws FMEServerException
    {
        // ID-based counterpart of getProject, with the same check-then-read order.
        return execute((ManagerBase.Transaction<IFMEProject>) () -> {
            ensureProjectExists(projectID);
            try (ResultSet rs = db_.getProjectByID(projectID))
            {
                if (rs.next())
                {
                    IFMEProject project = getProjectHelper(rs, identity, isPermittedToShare(identity));
                    getProjectItems(project, projectID);
                    return project;
                }
                return null;
            }
        });
    }

    /**
     * Returns an Optional that contains the ID of the project that matches with
     * the provided name. If the project is not found, an empty Optional will be returned.
     *
     * @param projectName
     * @return Optional that contains the ID of the project or an empty Optional
     * @throws FMEServerException
     */
    @Override
    public Optional<UUID> getProjectID(String projectName)
            throws FMEServerException
    {
        // Unlike getProject, a missing name is not an error here; callers get an empty Optional
        // and decide what to do.
        return execute((ManagerBase.Transaction<Optional<UUID>>) () -> {
            try (ResultSet rs = db_.getProjectIDByName(projectName))
            {
                if (rs.next())
                {
                    return Optional.of(db_.getUuid(rs, 1));
                }
                return Optional.empty();
            }
        });
    }

    /**
     * Returns an Optional that contains the name of the project that matches with
     * the provided ID. If the project is not found, an empty Optional will be returned.
     *
     * @param projectID
     * @return Optional that contains the name of the project or an empty Optional
     * @throws FMEServerException
     */
    @Override
    public Optional<String> getProjectName(UUID projectID)
            throws FMEServerException
    {
        // Reads the name from column 1 of the lookup by ID. No row gives an empty Optional rather
        // than an exception.
        return execute((ManagerBase.Transaction<Optional<String>>) () -> {
            try (ResultSet rs = db_.getProjectNameByID(projectID))
            {
                if (rs.next())
                {
                    return Optional.of(rs.getString(1));
                }
                return Optional.empty();
            }
        });
    }

    /**
     * Adds a new project to the database.
     *
     * @param project
     * @param owner
     * @throws FMEServerException
     * @see IFMEProject
     */
    @Override
    public void addProject(IFMEProject project, IFMEIdentity owner)
            throws FMEServerException
    {
        // A new project is stamped with the current time, and the owner's ID serves as both the
        // last save user and the security owner. isImport is false, so any item that cannot be
        // resolved fails the whole add.
        execute((ManagerBase.TransactionWithoutReturn) () ->
            addProjectHelper(project, new Date(), owner.getId(), owner.getId(), false, msgLogger_));
    }

    /**
     * Updates an existing project.
     *
     * @param projectID
     * @param project
     * @param lastSaveUser
     * @throws FMEServerException
     * @see IFMEProject
     */
    @Override
    public void updateProject(UUID projectID, IFMEProject project, UUID lastSaveUser)
            throws FMEServerException
    {
        // The projectID argument, not project.getID(), selects the row to change, so the project
        // object's own ID is not used here. The current time is recorded as the save date.
        execute((ManagerBase.TransactionWithoutReturn) () ->
                updateProjectHelper(projectID, project, new Date(), lastSaveUser, false, msgLogger_));
    }

    /**
     * Import a project to the database.
     *
     * @param project
     * @param lastSaveDate
     * @param lastSaveUser
     * @param owner        of the project
     * @param logger
     * @throws FMEServerException
     */
    @Override
    public void importProject(IFMEProject project,
                              Date lastSaveDate, UUID lastSaveUser, UUID owner, MessageLogger logger)
            throws FMEServerException
    {
        // Import keeps the caller's save date, last save user and owner. It passes isImport true,
        // so items missing on this server are logged to the given logger and skipped instead of
        // failing the save.
        execute((ManagerBase.TransactionWithoutReturn) () -> addProjectHelper(project, lastSaveDate, lastSaveUser, owner, true, logger));
    }

    /**
     * Import and update a project.
     *
     * @param project
     * @param lastSaveDate
     * @param lastSaveUser
     * @param logger
     * @throws FMEServerException
     */
    @Override
    public void importUpdateProject(IFMEProject project, Date lastSaveDate,
                                    UUID lastSaveUser, MessageLogger logger)
            throws FMEServerException
    {
        // Targets the row whose ID the project object carries and, like importProject, skips items
        // that are not found.
        execute((ManagerBase.TransactionWithoutReturn)
                () -> updateProjectHelper(project.getID(), project, lastSaveDate, lastSaveUser, true, logger));
    }

    /**
     * If no version is specified then default to version 1.0.0.
     *
     * @return the version to be inserted to the database
     */
    private String extractVersion(IFMEProject project)
    {

        // Example: null or "" becomes "1.0.0". A blank string such as " " is not empty to
        // StringUtils.isEmpty and is kept as given.
        String version = project.getVersion();

        if (StringUtils.isEmpty(version))
        {
            version = "1.0.0";
        }

        return version;
    }

    /**
     * All validation runs before any write, in this order: name clash (CONFLICT), illegal
     * characters, bad project UID, bad hub publisher UID, duplicate shared resource paths. Only
     * then are the row, the item links and the security permissions written. Exceptions from these
     * checks keep their own types because they are thrown outside the try below.
     */
    private void addProjectHelper(IFMEProject project, Date lastSaveDate,
                                  UUID lastSaveUser, UUID owner,
                                  boolean isImport, MessageLogger logger)
            throws SQLException, FMEServerException
    {
        String projectName = project.getName();
        // Checked inside the transaction, before any insert, so a clash throws before anything is
        // written.
        if (projectExistsHelper(projectName))
        {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.CONFLICT,
                    resBundle_.getMessage(kResProjExist, new Object[]{projectName}));
        }
        // The second message argument is the list of characters shown to the user; the test itself
        // is done by FMEServerUtils.isLegalName.
        if (!FMEServerUtils.isLegalName(projectName))
        {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    resBundle_.getMessage(kResRepContainsInvalidCharacter,
                            new Object[]{projectName, "\\/:*?\"<>|&='+%#"}));
        }
        // An empty UID passes; isLegalUid holds the length and character rules.
        if (!isLegalUid(project.getUid()))
        {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    resBundle_.getMessage(kResProjInvalidProjectUid, new Object[] {}));
        }
        if (!isLegalUid(project.getFmeHubPublisherUid()))
        {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    resBundle_.getMessage(kResProjInvalidFmeHubPublisherUid, new Object[] {}));
        }
        // Rejects two SHAREDRESOURCEPATH items with the same resource and path before anything is
        // inserted.
        ensureNoDuplicateSharedResourcePaths(project);

        try
        {
            UUID projectID = project.getID();
            // The version written is extractVersion's result, so an unset version is stored as
            // 1.0.0.
            db_.insertProject(projectID, projectName, project.getUid(),
                    project.getFmeHubPublisherUid(),
                    project.getDescription(),
                    project.getReadme(),
                    extractVersion(project),
                    lastSaveDate,
                    lastSaveUser);
            // Links are inserted against the ID just written. With isImport false, any unresolved
            // item aborts the add at this point.
            insertProjectItems(project, projectID, isImport, logger);
            // Registers the new project under the Projects security resource type for the given
            // owner, keyed by its ID and name.
            FMEAuthorizationHelper.addSecurityPermissions(db_, "Projects", projectID, projectName, owner);
        }
        catch (FMEServerException e)
        {
            // Any FMEServerException from the writes, including a NOT_FOUND from an item lookup,
            // reaches the caller as UNPROCESSABLE_REQUEST with the same message. SQLExceptions
            // pass through unchanged.
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, e.getLocalizedMessage());
        }
    }

    /**
     * Replaces a project's row and its whole item set. Validation matches addProjectHelper; then
     * the links are deleted and rebuilt, the security name is updated, and the sub-project graph
     * is checked for cycles.
     */
    private void updateProjectHelper(UUID originalID, IFMEProject project,
                                     Date lastSaveDate, UUID lastSaveUser,
                                     boolean isImport, MessageLogger logger)
            throws SQLException, FMEServerException
    {
        // The row being replaced must exist. Because this check sits outside the rewrap below, a
        // missing project stays NOT_FOUND and no validation of the new content runs.
        ensureProjectExists(originalID);
        String projectName = project.getName();
        // A clash only counts when the name belongs to another project. Example: renaming project
        // X to Y fails if Y exists with a different ID, but saving X under its own name passes
        // because the ID found equals originalID.
        if (projectExistsHelper(projectName) && !getProjectIDByName(projectName).equals(originalID))
        {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.CONFLICT,
                    resBundle_.getMessage(kResProjExist, new Object[]{projectName}));
        }
        if (!FMEServerUtils.isLegalName(projectName))
        {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    resBundle_.getMessage(kResRepContainsInvalidCharacter,
                            new Object[]{projectName, "\\/:*?\"<>|&='+%#"}));
        }
        if (!isLegalUid(project.getUid()))
        {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    resBundle_.getMessage(kResProjInvalidProjectUid, new Object[]{}));
        }
        if (!isLegalUid(project.getFmeHubPublisherUid()))
        {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    resBundle_.getMessage(kResProjInvalidFmeHubPublisherUid, new Object[]{}));
        }
        ensureNoDuplicateSharedResourcePaths(project);

        try
        {
            // The version again goes through extractVersion, so clearing it on update stores
            // 1.0.0.
            db_.updateProject(originalID,
                    projectName,
                    project.getUid(),
                    project.getFmeHubPublisherUid(),
                    project.getDescription(),
                    project.getReadme(),
                    extractVersion(project),
                    lastSaveDate,
                    lastSaveUser);
            // All old links are removed first, so items left out of the new project object are
            // dropped rather than kept.
            deleteProjectItems(originalID);
            insertProjectItems(project, originalID, isImport, logger);
            // Keeps the security entry's name in step with a rename. The ID string is passed as
            // both the old and the new resource key.
            FMEAuthorizationHelper.updateResourceName(db_, "Projects", originalID.toString(), originalID.toString(), projectName, projectName);
            // Runs after the new sub-project links are inserted, because the check walks the
            // stored links and must see the updated graph.
            ensureNoCircularDependency(originalID, projectName);
        }
        catch (FMEServerException e)
        {
            // As in add, item and cycle errors surface as UNPROCESSABLE_REQUEST.
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, e.getLocalizedMessage());
        }

    }

    /**
     * Removes a project from the database.
     * Will throw exception if anything goes wrong.
     *
     * @param projectName
     * @param deleteContents
     * @param identity
     * @param deleteDependencies
     * @return FMEProjectDeleteResult containing the status of the deletion and the items that were not deleted
     * @throws FMEServerException
     */
    @Override
    public IFMEProjectDeleteResult removeProject(final String projectName,
                                                 boolean deleteContents,
                                                 IFMEIdentity identity,
                                                 boolean deleteDependencies)
            throws FMEServerException
    {
        // Deletion has two phases. First the project row, its sub-project links and its security
        // permissions go in one transaction. Then, if asked, the contained items are removed one
        // by one through their managers, and any failures are collected in the result rather than
        // thrown.
        FMEProjectDeleteResult result = new FMEProjectDeleteResult();

        // Get the project so we know what's in it
        IFMEProject project = null;
        // Items must be read before the delete, because the project's links cannot be listed once
        // it is gone.
        if (deleteContents)
        {
            // Runs in its own transaction and throws NOT_FOUND if the project is missing. A null
            // identity is passed, so the sharing flag on this copy is not used for anything.
            project = getProject(null, projectName);
        }

        // Delete the project
        boolean deleted = (boolean) execute((ManagerBase.Transaction<Boolean>) () -> {
            // Checked inside the delete transaction, so a missing project throws NOT_FOUND even
            // when deleteContents was false.
            ensureProjectExists(projectName);
            // The ID is captured before the row is deleted, because the later link and permission
            // cleanups are keyed by it.
            UUID projectID = getProjectIDByName(projectName);
            // The boolean returned by the delete becomes the transaction's result and the result's
            // deleted flag.
            boolean d = db_.deleteProjectByName(projectName);
            db_.deleteSubProjectsByID(projectID);
            // Security permissions are removed by the project's ID string, matching how
            // addProjectHelper registered them.
            FMEAuthorizationHelper.removeSecurityPermissions(db_, "Projects", projectID.toString());
            return d;
        });
        // Contents are touched only when this flag reports that the row was deleted.
        result.setIsProjectDeleted(deleted);

        // Recursively delete the contents if the project was deleted
        if (deleted)
        {
            if (deleteContents)
            {
                removeProjectItems(result, project, identity, deleteDependencies);
            }
        }

        return result;
    }

    /**
     * Depth-first, each parent before its children. Example: A with child B, where B has child C,
     * followed by a sibling D, gives [A, B, C, D]. Each item also keeps its own nested list.
     */
    private List<IFMEProjectDependencyItem> flattenDependencies(List<IFMEProjectDependencyItem> dependencies)
    {
        List<IFMEProjectDependencyItem> flattenedDependencies = new ArrayList<>();
        for (IFMEProjectDependencyItem dependency : dependencies)
        {
            flattenedDependencies.add(dependency);
            flattenedDependencies.addAll(flattenDependencies(dependency.getDependencies()));
        }

        return flattenedDependencies;
    }

    /**
     * Returns a list of all the project dependencies for the given project
     *
     * @param project
     * @return list of IFMEProjectDependencyItems
     * @throws FMEServerException
     */
    @Override
    public List<IFMEProjectDependencyItem> getDependenciesForProject(IFMEProject project) throws FMEServerException {
        // Each item type that has a dependency lookup contributes its full dependency tree, and
        // repositories expand to every workspace in them. Types with no case here, such as topics
        // or user accounts, add nothing.
        List<IFMEProjectDependencyItem> dependencies = new ArrayList<>();

        for (IFMEProjectItem projectItem : project.getItems())
        {
            // The string passed as rootType must match a case in getProjectItemDependenciesHelper,
            // which is why each type is spelled out here.
            switch (projectItem.getType())
            {
                case WORKSPACE:
                    dependencies.addAll(getProjectItemDependencies("WORKSPACE", projectItem.getScope(), projectItem.getItemName()));
                    break;
                case REPOSITORY:
                    dependencies.addAll(getRepositoryDependencies(projectItem.getItemName()));
                    break;
                case STREAM:
                    dependencies.addAll(getProjectItemDependencies("STREAM", projectItem.getScope(), projectItem.getItemName()));
                    break;
                case SCHEDULE:
                    dependencies.addAll(getProjectItemDependencies("SCHEDULE", projectItem.getScope(), projectItem.getItemName()));
                    break;
                case APP:
                    dependencies.addAll(getProjectItemDependencies("APP", projectItem.getScope(), projectItem.getItemName()));
                    break;
                case APPSUITE:
                    dependencies.addAll(getProjectItemDependencies("APPSUITE", projectItem.getScope(), projectItem.getItemName()));
                    break;
                case AUTOMATION:
                    dependencies.addAll(getProjectItemDependencies("AUTOMATION", projectItem.getScope(), projectItem.getItemName()));
                    break;
                case APPAUTOMATION:
                    dependencies.addAll(getProjectItemDependencies("APPAUTOMATION", projectItem.getScope(), projectItem.getItemName()));
                    break;
                case APPAR:
                    dependencies.addAll(getProjectItemDependencies("APPAR", projectItem.getScope(), projectItem.getItemName()));
                    break;
            }
        }

        return dependencies;
    }

    /**
     * Helper method to recursively delete project components
     *
     * @param result
     * @param project
     * @param identity
     * @param deleteDependencies
     * @throws FMEServerException
     */
    private void removeProjectItems(FMEProjectDeleteResult result,
                                    IFMEProject project, IFMEIdentity identity,
                                    boolean deleteDependencies)
            throws FMEServerException
    {
        // Non-project items are removed in the first loop. Child projects are collected and
        // deleted afterwards through removeProject, which recurses.
        List<IFMEProjectItem> childProjects = new ArrayList<>();
        // Copied so that appending dependency items leaves the project's own list unchanged.
        List<IFMEProjectItem> items = new ArrayList<>(project.getItems());

        // With deleteDependencies, every item that the project's contents depend on, at any depth,
        // is added as a deletion target and goes through the same permission check.
        if (deleteDependencies) {
            List<IFMEProjectDependencyItem> dependencies = flattenDependencies(getDependenciesForProject(project));
            // Each dependency is turned into an ordinary project item so the switch below can
            // handle it. The list from toList is only read here, because items is a separate
            // ArrayList.
            List<IFMEProjectItem> dependencyItems = dependencies.stream().map(IFMEProjectDependencyItem::toProjectItem).toList();
            items.addAll(dependencyItems);
        }

        for (IFMEProjectItem item : items)
        {
            // Items the caller may not delete are reported as not deleted and left in place.
            if (!hasPermissionToDeleteItem(identity, item))
            {
                result.addItemNotDeleted(item);
                continue;
            }
            // PACKAGE, and any other type without a case below, passes through with no action and
            // no report, even after passing the permission check.
            switch (item.getType())
            {
                case WORKSPACE:
                case CUSTOMFORMAT:
                case CUSTOMTRANSFORM:
                case TEMPLATE:
                    String repoName = item.getScope();
                    String itemName = item.getItemName();
                    // Items that no longer exist are skipped without being reported; only a failed
                    // removal of an existing item is recorded.
                    if (repositoryManager_.itemExists(repoName, itemName))
                    {
                        if (!repositoryManager_.removeItem(repoName, itemName))
                        {
                            result.addItemNotDeleted(item);
                        }
                    }
                    break;
                case REPOSITORY:
                    repoName = item.getItemName();
                    if (repositoryManager_.repositoryExists(repoName))
                    {
                        if (!repositoryManager_.removeRepository(repoName))
                        {
                            result.addItemNotDeleted(item);
                        }
                    }
                    break;
                case STREAM:
                    // Streams are marked for deletion rather than removed at once, and a false
                    // return counts as not deleted.
                    UUID streamId = Utils.toStreamUuid(item.getItemName(), resBundle_);
                    if (streamManager_.streamExists(streamId))
                    {
                        if (!streamManager_.markForDeletion(streamId))
                        {
                            result.addItemNotDeleted(item);
                        }
                    }
                    break;
                case SCHEDULE:
                    String category = item.getScope();
                    String taskName = item.getItemName();
                    if (scheduleManager_.taskExists(category, taskName))
                    {
                        // Called client-side API so operation can be forwarded to the scheduler server
                        try (IFMEServerSession session = InternalClient.connect(Configuration.SessionType.Scheduler))
                        {
                            if (!session.getScheduleManager().removeTask(category, taskName))
                            {
                                result.addItemNotDeleted(item);
                            }
                        }
                    }
                    break;
                case APP:
                    String appName = item.getItemName();
                    if (appsManager_.serverAppExists(appName))
                    {
                        if (!appsManager_.removeServerApp(appName))
                        {
                            result.addItemNotDeleted(item);
                        }
                    }
                    break;
                case APPSUITE:
                    String suiteName = item.getItemName();
                    if (appsManager_.serverAppSuiteExists(suiteName))
                    {
                        if (!appsManager_.removeServerAppSuite(suiteName))
                        {
                            result.addItemNotDeleted(item);
                        }
                    }
                    break;
                // Unlike other types, successful automation deletions are also recorded by ID in
                // the result.
                case AUTOMATION:
                    UUID automationID = Utils.toAutomationUuid(item.getItemName(), resBundle_);
                    if (automationManager_.automationExists(automationID))
                    {
                        if (automationManager_.removeAutomation(automationID))
                        {
                            result.addAutomationDeleted(automationID);
                        }
                        else
                        {
                            result.addItemNotDeleted(item);
                        }
                    }
                    break;
                case APPAUTOMATION:
                    UUID appId = Utils.toAutomationAppUuid(item.getItemName(), resBundle_);
                    if (appsManager_.serverAutomationAppExists(appId))
                    {
                        if (!appsManager_.removeServerAutomationApp(appId))
                        {
                            result.addItemNotDeleted(item);
                        }
                    }
                    break;
                case APPAR:
                    appName = item.getItemName();
                    if (appsManager_.serverARAppExists(appName))
                    {
                        if (!appsManager_.removeServerARApp(appName))
                        {
                            result.addItemNotDeleted(item);
                        }
                    }
                    break;
                // Child projects wait until every other item has been handled.
                case PROJECT:
                    childProjects.add(item);
                    break;
                case TOPIC:
                    String topicName = item.getItemName();
                    if (notificationManager_.topicExists(topicName))
                    {
                        if (!notificationManager_.removeTopic(topicName))
                        {
                            result.addItemNotDeleted(item);
                        }
                    }
                    break;
                case SUBSCRIPTION:
                    String subscription = item.getItemName();
                    if (notificationManager_.subscriptionExists(subscription))
                    {
                        if (!notificationManager_.removeSubscription(subscription))
                        {
                            result.addItemNotDeleted(item);
                        }
                    }
                    break;
                case PUBLICATION:
                    String publication = item.getItemName();
                    if (relayManager_.publicationExists(publication))
                    {
                        // Called client-side API so operation can be forwarded to the relayer server
                        try (IFMEServerSession session = InternalClient.connect(Configuration.SessionType.Relayer))
                        {
                            if (!session.getRelayManager().removePublication(publication))
                            {
                                result.addItemNotDeleted(item);
                            }
                        }
                    }
                    break;
                case SHAREDRESOURCE:
                    String resourceName = item.getItemName();
                    if (srManager_.sharedResourceExists(resourceName))
                    {
                        if (!srManager_.removeSharedResource(resourceName))
                        {
                            result.addItemNotDeleted(item);
                        }
                    }
                    break;
                // For a path item, the scope holds the resource name and the item name holds the
                // path inside it.
                case SHAREDRESOURCEPATH:
                    resourceName = item.getScope();
                    // The item name is wrapped as an FMEPath for both the existence test and the
                    // delete.
                    IFMEPath resourcePath = new FMEPath(item.getItemName());
                    if (srFileSysManager_.exists(resourceName, resourcePath))
                    {
                        boolean deleted = false;
                        try
                        {
                            deleted = srFileSysManager_.delete(resourceName, resourcePath, true);
                        }
                        catch (FMEServerException e)
                        {
                            // A delete error is logged as a warning and leaves deleted false, so
                            // the path is reported as not deleted instead of aborting the loop.
                            msgLogger_.warn(resBundle_.getMessage(kResMPDeleteRootException, new Object[0]));
                        }
                        if (!deleted)
                        {
                            result.addItemNotDeleted(item);
                        }
                    }
                    break;
                case CLEANUPTASK:
                    category = item.getScope();
                    taskName = item.getItemName();
                    if (cleanupManager_.taskExists(category, taskName))
                    {
                        if (!cleanupManager_.removeTask(category, taskName))
                        {
                            result.addItemNotDeleted(item);
                        }
                    }
                    break;
                case NAMEDCONNECTION:
                    String connectionName = item.getItemName();
                    if (connectionManager_.namedConnectionExists(connectionName))
                    {
                        if (!connectionManager_.removeNamedConnection(connectionName))
                        {
                            result.addItemNotDeleted(item);
                        }
                    }
                    break;
                case USERACCOUNT:
                    String userName = item.getItemName();
                    // The caller's own account is never removed; it is reported as not deleted
                    // instead.
                    if (userName.equals(identity.getUserName()))
                    {
                        result.addItemNotDeleted(item);
                        break;
                    }
                    if (securityManager_.userAccountExists(userName))
                    {
                        // Removal is made in the caller's name, and a null account coming back
                        // means it failed.
                        IFMEUserAccount account = securityManager_.removeUserAccount(identity.getUserName(), userName);
                        if (account == null)
                        {
                            result.addItemNotDeleted(item);
                        }
                    }
                    break;
                case USERTOKEN:
                    userName = item.getScope();
                    String tokenName = item.getItemName();
                    if (securityManager_.userTokenExists(userName, tokenName))
                    {
                        boolean success = securityManager_.removeUserToken(userName, tokenName);
                        if (!success)
                        {
                            result.addItemNotDeleted(item);
                        }
                    }
                    break;
                case USERROLE:
                    String roleName = item.getItemName();
                    // A role that the caller holds is kept and reported as not deleted.
                    if (identity.getRoles().contains(roleName))
                    {
                        result.addItemNotDeleted(item);
                        break;
                    }
                    if (securityManager_.userRoleExists(roleName))
                    {
                        boolean success = securityManager_.removeUserRole(roleName);
                        if (!success)
                        {
                            result.addItemNotDeleted(item);
                        }
                    }
                    break;
                case DEPLOYMENTPARAMETER:
                    String deploymentParameterName = item.getItemName();
                    if (deploymentParameterManager_.deploymentParameterExists(deploymentParameterName))
                    {
                        boolean deleted = deploymentParameterManager_.deleteDeploymentParameter(deploymentParameterName);
                        if (!deleted)
                        {
                            result.addItemNotDeleted(item);
                        }
                    }
                    break;
            }
        }

        // A child whose item name is not a UUID, or whose name lookup comes back empty, is
        // reported as not deleted.
        for (IFMEProjectItem childProject : childProjects)
        {
            UUID projectID;
            try
            {
                projectID = UUID.fromString(childProject.getItemName());
            }
            catch (IllegalArgumentException e)
            {
                result.addItemNotDeleted(childProject);
                continue;
            }
            // Each check opens its own transaction. A child that is already gone, for example one
            // removed earlier in this recursion, is skipped without a report.
            if (projectExists(projectID))
            {
                Optional<String> projectName = getProjectName(projectID);
                if (projectName.isEmpty()) // this should never happen
                {
                    result.addItemNotDeleted(childProject);
                    continue;
                }
                // The child is removed with its contents and the same deleteDependencies choice.
                // Its failures are merged into this result, and the child item itself is added
                // when its row was not deleted.
                IFMEProjectDeleteResult childProjectDeleteResult =
                        removeProject(projectName.get(), true, identity, deleteDependencies);
                if (!childProjectDeleteResult.isProjectDeleted())
                {
                    result.addItemNotDeleted(childProject);
                }
                for (IFMEProjectItem itemNotDeleted : childProjectDeleteResult.getItemsNotDeleted())
                {
                    result.addItemNotDeleted(itemNotDeleted);
                }
            }
        }
    }

    /**
     * Helper method to check if an item should be deleted
     *
     * @param identity
     * @param item
     * @return true if the user has permission to delete the item, false otherwise
     * @throws FMEServerException
     */
    private boolean hasPermissionToDeleteItem(IFMEIdentity identity, IFMEProjectItem item)
            throws FMEServerException
    {
        // Maps an item to a resource type, a resource name and a remove action, then asks the
        // authorization provider; user objects follow superuser rules instead. A type without a
        // case keeps all three strings empty for the permission query.
        String securityResourceType = "";
        String securityResourceName = "";
        String securityAction = "";
        String itemName = item.getItemName();
        String scope = item.getScope();
        if (item.getType() == IFMEProjectItem.FMEProjectItemType.USERACCOUNT
                || item.getType() == IFMEProjectItem.FMEProjectItemType.USERROLE)
        {
            // superusers can delete user accounts/roles
            return authorizationProvider_.isSuperUser(identity);
        }
        if (item.getType() == IFMEProjectItem.FMEProjectItemType.USERTOKEN)
        {
            // superusers can delete user tokens of other users
            return scope.equals(identity.getUserName()) || authorizationProvider_.isSuperUser(identity);
        }

        // Repository contents are checked against their repository (the scope), while most other
        // types use their own name.
        switch (item.getType())
        {
            case WORKSPACE:
            case CUSTOMFORMAT:
            case CUSTOMTRANSFORM:
            case TEMPLATE:
                securityResourceType = "repository";
                securityResourceName = scope;
                securityAction = "REP_REMOVE_ITEM";
                break;
            case REPOSITORY:
                securityResourceType = "repository";
                securityResourceName = itemName;
                securityAction = "REP_REMOVE_REPOSITORY";
                break;
            case STREAM:
                securityResourceType = "stream";
                securityResourceName = itemName;
                securityAction = "STREAM_REMOVE";
                break;
            case SCHEDULE:
                securityAction = "SCHEDULE_REMOVE_TASK";
                // Schedules, apps, app suites and AR apps are secured by ID, so the name is
                // resolved first; an unknown name yields an empty resource name for the check.
                securityResourceName = scheduleManager_.getTaskID(scope, itemName).map(UUID::toString).orElse("");
                securityResourceType = "schedule";
                break;
            case APP:
                securityResourceType = "serverapp";
                securityResourceName = appsManager_.getServerAppID(itemName).map(UUID::toString).orElse("");
                securityAction = "APP_REMOVE";
                break;
            case APPSUITE:
                securityResourceType = "serverappsuite";
                securityResourceName = appsManager_.getServerAppSuiteID(itemName).map(UUID::toString).orElse("");
                securityAction = "APP_SUITE_REMOVE";
                break;
            case AUTOMATION:
                securityResourceType = "automation";
                securityResourceName = itemName;
                securityAction = "AUTOMATION_REMOVE";
                break;
            case APPAUTOMATION:
                securityResourceType = "serverautomationapp";
                securityResourceName = itemName;
                securityAction = "APP_AUTOMATION_REMOVE";
                break;
            case APPAR:
                securityResourceType = "serverarapp";
                securityResourceName = appsManager_.getServerARAppID(itemName).map(UUID::toString).orElse("");
                securityAction = "APP_AR_REMOVE";
                break;
            case PROJECT:
                securityResourceType = "project";
                // Project items carry the ID string. Utils.toProjectUuid converts it, and its
                // string form is used as the resource name.
                securityResourceName = Utils.toProjectUuid(itemName, resBundle_).toString();
                securityAction = "PROJ_REMOVEPROJECT";
                break;
            case TOPIC:
                securityResourceType = "topic";
                securityResourceName = itemName;
                securityAction = "NM_REMOVE_TOPIC";
                break;
            case SUBSCRIPTION:
                securityResourceType = "subscription";
                securityResourceName = itemName;
                securityAction = "NM_REMOVE_CONFIG";
                break;
            case PUBLICATION:
                securityResourceType = "publication";
                securityResourceName = itemName;
                securityAction = "RM_REMOVE_PUBLISHERCONFIG";
                break;
            case SHAREDRESOURCE:
                securityResourceType = "sharedresource";
                securityResourceName = itemName;
                securityAction = "SR_REMOVE_SR";
                break;
            case SHAREDRESOURCEPATH:
                securityResourceType = "sharedresource";
                securityResourceName = scope;
                securityAction = "SR_DELETE";
                break;
            // Cleanup tasks and packages are checked at category level (Cleanup, Packages), not
            // per item.
            case CLEANUPTASK:
                securityResourceType = "category";
                securityResourceName = "Cleanup";
                securityAction = "CU_REMOVETASK";
                break;
            case NAMEDCONNECTION:
                securityResourceType = "namedconnection";
                securityResourceName = itemName;
                securityAction = "NC_NAMEDCONNECTION_REMOVE";
                break;
            case PACKAGE:
                securityResourceType = "category";
                securityResourceName = "Packages";
                securityAction = "PACKAGE_REMOVE_PACKAGE";
                break;
            case DEPLOYMENTPARAMETER:
                securityResourceType = "deploymentparameter";
                securityResourceName = itemName;
                securityAction = "DEPLOYMENT_PARAMETER_REMOVE";
                break;
        }

        try
        {
            // The resource is given as a two-element path, type then name, together with a single
            // action.
            return authorizationProvider_.isPermitted(identity, Arrays.asList(securityResourceType, securityResourceName), Collections.singletonList(securityAction));
        }
        catch (FMEServerAuthorizationException e)
        {
            // An authorization failure from the provider counts as no permission rather than as an
            // error.
            return false;
        }
    }

    /**
     * Sends a given projects icon using the given channel and temporary file system.
     * Throws an exception if the project does not exist or the icon is missing.
     *
     * @param projectName
     * @param channel
     * @param enableCRCChecking
     * @throws FMEServerException
     */
    @Override
    public void getProjectIcon(final String projectName, final SocketChannel channel, final boolean enableCRCChecking)
        throws FMEServerException
    {
        // The icon bytes are written to icon.png in a fresh temp folder and sent over the channel.
        // The folder is removed in finally whether the send succeeds or not.
        execute((ManagerBase.TransactionWithoutReturn) () -> {
            ensureProjectExists(projectName);
            // retrieve the icon data
            try (ResultSet rs = db_.getProjectIcon(projectName))
            {
                if (rs.next())
                {
                    // Column 1 holds the raw image bytes as stored by updateProjectIcon or
                    // importProjectIcon.
                    byte[] iconBytes = rs.getBytes(1);
                    // A project without an icon has a null column, which becomes NOT_FOUND naming
                    // the project.
                    if (iconBytes == null)
                    {
                        throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                                                     resBundle_.getMessage(kResProjIconNotExist, new Object[]{projectName}));
                    }

                    String tmpFolder = null;
                    try
                    {
                        tmpFolder = fileSys_.getTempFolder();
                        File file = new File(tmpFolder, "icon.png");
                        FileUtils.writeByteArrayToFile(file, iconBytes);
                        fileSys_.sendFile(channel, file.getPath(), enableCRCChecking);
                    }
                    catch (IOException e)
                    {
                        // IO failures while writing or sending are rethrown as an
                        // FMEServerException that wraps the cause.
                        throw new FMEServerException(e);
                    }
                    finally
                    {
                        if (tmpFolder != null)
                        {
                            fileSys_.deleteTempFolder(tmpFolder);
                        }
                    }
                }
                else
                {
                    // Reached only if the project disappears between the existence check and this
                    // query.
                    throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                            resBundle_.getMessage(kResProjNotExist, new Object[]{projectName}));
                }
            }
        });
    }

    /**
     * Update a given projects icon using the given channel and temporary file system.
     * Expects the icon to be a square image that is 200x200 pixels or larger.
     * Throws an exception if the project does not exist or the icon fails validation.
     *
     * @param projectName
     * @param channel
     * @param enableCRCChecking
     * @throws FMEServerException
     */
    @Override
    public void updateProjectIcon(final String projectName, final SocketChannel channel, final boolean enableCRCChecking)
            throws FMEServerException
    {
        // Receives the file into a temp folder, validates it, then stores its bytes. A failed
        // validation throws before the database is touched, and the temp folder is deleted either
        // way.
        execute((ManagerBase.TransactionWithoutReturn) () -> {
            ensureProjectExists(projectName);
            String tmpFolder = null;
            try
            {
                tmpFolder = fileSys_.getTempFolder();
                File file = new File(tmpFolder, "icon.png");
                fileSys_.receiveFile(channel, file.getPath(), enableCRCChecking);
                // Checks file size, decodability, squareness and minimum size on the received file
                // before it is stored.
                ensureValidProjectIcon(file);
                db_.updateProjectIcon(projectName, FileUtils.readFileToByteArray(file));
            }
            catch (IOException e)
            {
                throw new FMEServerException(e);
            }
            finally
            {
                if (tmpFolder != null)
                {
                    fileSys_.deleteTempFolder(tmpFolder);
                }
            }
        });
    }

    @Override
    public boolean exportProjectIcon(final String projectName, final File targetFile)
            throws FMEServerException
    {
        // Export path: a missing icon gives false instead of an error, and only write failures
        // throw.
        return (boolean) execute((ManagerBase.Transaction<Boolean>) () -> {
            ensureProjectExists(projectName);
            // retrieve the icon data
            try (ResultSet rs = db_.getProjectIcon(projectName))
            {
                if (rs.next())
                {
                    byte[] iconBytes = rs.getBytes(1);
                    if (iconBytes == null)
                    {
                        return false;
                    }

                    try
                    {
                        FileUtils.writeByteArrayToFile(targetFile, iconBytes);
                        return true;
                    }
                    catch (IOException e)
                    {
                        throw new FMEServerException(e);
                    }
                }
            }
            // No icon row at all also yields false.
            return false;
        });
    }

    @Override
    public void importProjectIcon(final UUID projectID, final File sourceFile)
            throws FMEServerException
    {
        // Import counterpart of updateProjectIcon. It works from a local file and a project ID,
        // and validates the file before its bytes are read and stored.
        execute((ManagerBase.TransactionWithoutReturn) () -> {
            ensureProjectExists(projectID);
            ensureValidProjectIcon(sourceFile);
            try
            {
                db_.updateProjectIcon(projectID, FileUtils.readFileToByteArray(sourceFile));
            }
            catch (IOException e)
            {
                throw new FMEServerException(e);
            }
        });
    }

    /**
     * Removes the given projects icon.
     * Throws an exception if the project does not exist.
     * Does not check to see if the icon exists before attempting to remove it.
     *
     * @param projectName
     * @throws FMEServerException
     */
    @Override
    public void removeProjectIcon(final String projectName)
            throws FMEServerException
    {
        execute((ManagerBase.TransactionWithoutReturn) () -> {
            ensureProjectExists(projectName);
            db_.deleteProjectIcon(projectName);
        });
    }

    /**
     * Returns the dependencies of a given project item, e.g. workspace, schedule, app, appsuite, automation.
     *
     * @param rootType inputted project item type
     * @param scope    inputted project item scope
     * @param name     inputted project item name
     * @return a list describing the dependencies of the specified project item
     * @throws FMEServerException
     */
    @Override
    public List<IFMEProjectDependencyItem> getProjectItemDependencies(String rootType, String scope, String name)
            throws FMEServerException
    {
        // The root type is also passed as the initial root context and current context strings,
        // which later decide which kinds of dependency are kept.
        return execute((ManagerBase.Transaction<List<IFMEProjectDependencyItem>>)
                () -> getProjectItemDependenciesHelper(rootType, scope, name, rootType, rootType));
    }

    /**
     * Recursive. It looks up the direct dependencies for the given type, then recurses for each
     * one using that dependency's type and attaches the results under it. Recursion stops at types
     * that toRootType maps to an empty string, because they fall into the default branch.
     * rootContext is carried along unchanged; currentContext is the type of the item whose
     * dependencies are being read.
     */
    private List<IFMEProjectDependencyItem> getProjectItemDependenciesHelper(String rootType, String scope, String name, String rootContext, String currentContext)
            throws FMEServerException, SQLException
    {
        List<IFMEProjectDependencyItem> dependencies;
        switch (rootType)
        {
            case "AUTOMATION":
                dependencies = getProjectDependenciesForAutomation(name, rootContext, currentContext);
                break;
            case "SCHEDULE":
                dependencies = getProjectDependenciesForSchedule(scope, name, rootContext, currentContext);
                break;
            case "APP":
                dependencies = getProjectDependenciesForApp(name, rootContext, currentContext);
                break;
            case "APPSUITE":
                dependencies = getProjectDependenciesForAppSuite(name, rootContext, currentContext);
                break;
            case "APPAUTOMATION":
                dependencies = getProjectDependenciesForAutomationApp(name, rootContext, currentContext);
                break;
            case "APPAR":
                dependencies = getProjectDependenciesForARApp(name, rootContext, currentContext);
                break;
            case "STREAM":
                dependencies = getProjectDependenciesForStream(name, rootContext, currentContext);
                break;
            case "WORKSPACE":
                dependencies = getProjectDependenciesForWorkspace(scope, name, rootContext, currentContext);
                break;
            // Types without a lookup yield an immutable empty list, so the loop below does nothing
            // for them.
            default:
                dependencies = Collections.emptyList();
                break;
        }

        // Dependencies are grown in place: each one gets its own subtree attached through
        // addDependencies, so the returned list is a tree, not a flat list.
        for (IFMEProjectDependencyItem dependency : dependencies)
        {
            // The dependency's type string becomes the next currentContext, which is how
            // connection usage, packages and deployment parameters below a workspace or automation
            // are recognised by extractProjectDependencyItems.
            dependency.addDependencies(getProjectItemDependenciesHelper(toRootType(dependency.getType()), dependency.getScope(), dependency.getItemName(), rootContext, dependency.getType().toString()));
        }

        return dependencies;
    }

    /**
     * Returns the dependencies of the given repository.
     * Considers all workspaces in the repository.
     *
     * @param repoName
     * @return the array of dependencies
     */
    @Override
    public List<IFMEProjectDependencyItem> getRepositoryDependencies(String repoName) throws FMEServerException
    {
        // A repository has no dependencies of its own. It gets the union of its workspaces'
        // dependency trees, and a missing repository yields an empty list. Each workspace lookup
        // goes through getProjectItemDependencies and so runs in its own execute call.
        List<IFMEProjectDependencyItem> dependencies = new ArrayList<>();
        if (repositoryManager_.repositoryExists(repoName))
        {
            for (IFMEWorkspace item : repositoryManager_.getWorkspacesView(repoName, "All"))
            {
                dependencies.addAll(getProjectItemDependencies("WORKSPACE", repoName, item.getName()));
            }
        }

        return dependencies;
    }

    /**
     * Given a project item dependency type,
     * returns a string representation of the type that can be used as a valid project item.
     *
     * @param type
     * @return a string representing the inputted project item dependency type
     */
    private String toRootType(IFMEProjectDependencyItem.FMEProjectDependencyItemType type)
    {
        // Only dependency types that can themselves have dependencies are mapped. Anything else,
        // for instance a topic or a user account, returns an empty string, so the recursion ends
        // there.
        switch (type)
        {
            case APP:
                return "APP";
            case SCHEDULE:
                return "SCHEDULE";
            case WORKSPACE:
                return "WORKSPACE";
            case AUTOMATION:
                return "AUTOMATION";
            case APPAUTOMATION:
                return "APPAUTOMATION";
            case APPAR:
                return "APPAR";
            default:
                return "";
        }
    }

    /**
     * Retrieves an array of project dependencies for a given automation.
     *
     * @param automationId
     * @return an array containing the automation's dependencies
     */
    private List<IFMEProjectDependencyItem> getProjectDependenciesForAutomation(final String automationId, final String rootContext, final String currentContext)
            throws FMEServerException, SQLException
    {
        // need to check if the automation exists
        UUID uuid = Utils.toAutomationUuid(automationId, resBundle_);
        // Unlike the name-based lookups, an automation is checked by fetching it. A missing one
        // throws NOT_FOUND, which stops the whole dependency walk.
        if (db_.getAutomation(uuid).isEmpty())
        {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                    resBundle_.getMessage(kResAutomationNotFound, new Object[]{}));
        }

        try (ResultSet rs = db_.getAllDependenciesForAutomation(uuid))
        {
            return extractProjectDependencyItems(rs, rootContext, currentContext);
        }
    }

    /**
     * Retrieves an array of project dependencies for a given schedule.
     *
     * @param category
     * @param name
     * @return an array containing the schedule's dependencies
     */
    private List<IFMEProjectDependencyItem> getProjectDependenciesForSchedule(final String category, final String name, final String rootContext, final String currentContext)
            throws FMEServerException, SQLException
    {
        // need to check if the task exists
        UUID taskId = getScheduleID(category, name);

        // getScheduleID throws NOT_FOUND for a missing task, so this query only runs for an
        // existing schedule.
        try (ResultSet rs = db_.getAllDependenciesForSchedule(taskId))
        {
            return extractProjectDependencyItems(rs, rootContext, currentContext);
        }
    }

    /**
     * Retrieves an array of project dependencies for a given app.
     *
     * @param name
     * @return an array containing the app's dependencies
     */
    private List<IFMEProjectDependencyItem> getProjectDependenciesForApp(final String name, final String rootContext, final String currentContext)
            throws FMEServerException, SQLException
    {
        // need to check if the app exists
        UUID appID = getAppID(name);

        // getAppID throws NOT_FOUND first when no app has this name.
        try (ResultSet rs = db_.getAllDependenciesForApp(appID))
        {
            return extractProjectDependencyItems(rs, rootContext, currentContext);
        }
    }

    /**
     * Retrieves an array of project dependencies for a given app suite.
     *
     * @param name
     * @return an array containing the app suite's dependencies
     */
    private List<IFMEProjectDependencyItem> getProjectDependenciesForAppSuite(final String name, final String rootContext, final String currentContext)
            throws FMEServerException, SQLException
    {
        // need to check if the app suite exists
        UUID suiteID = getAppSuiteID(name);

        // getAppSuiteID throws NOT_FOUND first when no suite has this name.
        try (ResultSet rs = db_.getAllDependenciesForAppSuite(suiteID))
        {
            return extractProjectDependencyItems(rs, rootContext, currentContext);
        }
    }

    /**
     * Retrieves an array of project dependencies for a given automation app.
     *
     * @param id
     * @return an array containing the automation app's dependencies
     */
    private List<IFMEProjectDependencyItem> getProjectDependenciesForAutomationApp(final String id, final String rootContext, final String currentContext)
            throws FMEServerException, SQLException
    {
        // need to check if the automation app exists
        UUID uuid = Utils.toAutomationAppUuid(id, resBundle_);
        // The ID string is converted to a UUID and must name an existing automation app; otherwise
        // NOT_FOUND ends the walk.
        if (db_.getAutomationAppNameByID(uuid).isEmpty())
        {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                    resBundle_.getMessage(kResAutomationAppNotExist, new Object[]{}));
        }

        try (ResultSet rs = db_.getAllDependenciesForAutomationApp(uuid))
        {
            return extractProjectDependencyItems(rs, rootContext, currentContext);
        }
    }

    /**
     * Retrieves an array of project dependencies for a given direct access app.
     *
     * @param name
     * @return an array containing the direct access app's dependencies
     */
    private List<IFMEProjectDependencyItem> getProjectDependenciesForARApp(final String name, final String rootContext, final String currentContext)
            throws FMEServerException, SQLException
    {
        // need to check if the ar app exists
        UUID appID = getARAppID(name);

        // getARAppID throws NOT_FOUND first when no AR app has this name.
        try (ResultSet rs = db_.getAllDependenciesForARApp(appID))
        {
            return extractProjectDependencyItems(rs, rootContext, currentContext);
        }
    }

    /**
     * Retrieves an array of project dependencies for a given stream.
     *
     * @param streamId
     * @return an array containing the stream's dependencies
     */
    private List<IFMEProjectDependencyItem> getProjectDependenciesForStream(final String streamId, final String rootContext, final String currentContext)
            throws FMEServerException, SQLException
    {
        // need to check if the stream exists
        UUID uuid = Utils.toStreamUuid(streamId, resBundle_);
        // A stream ID with no stream behind it throws NOT_FOUND, and the message carries the
        // converted UUID.
        if (db_.getStream(uuid).isEmpty())
        {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                    resBundle_.getMessage(kResStreamNotFound, new Object[]{uuid}));
        }

        try (ResultSet rs = db_.getAllDependenciesForStream(uuid))
        {
            return extractProjectDependencyItems(rs, rootContext, currentContext);
        }
    }

    /**
     * Retrieves an array of project dependencies for a given workspace.
     *
     * @param repoName
     * @param workspaceName
     * @return an array containing the workspaces's dependencies
     */
    private List<IFMEProjectDependencyItem> getProjectDependenciesForWorkspace(final String repoName, final String workspaceName, final String rootContext, final String currentContext)
            throws FMEServerException, SQLException
    {
        // need to check if the workspace and repo exist and get their ids
        long repoID = getRepositoryID(repoName);
        // Both the repository and the workspace within it must exist; either lookup throws
        // NOT_FOUND before the dependency query runs.
        long workspaceID = getItemID(repoID, workspaceName);

        try (ResultSet rs = db_.getAllDependenciesForWorkspace(workspaceID))
        {
            return extractProjectDependencyItems(rs, rootContext, currentContext);
        }
    }

    /**
     * Each row gives a dependency type in column 1 and an ID or path in column 2, plus a usage
     * code in column 3 for connections. Each row is resolved to a named item. Rows whose target no
     * longer exists, or whose type is not listed, are dropped. Shared resource connections are
     * then reduced to one per name.
     */
    private List<IFMEProjectDependencyItem> extractProjectDependencyItems(ResultSet rs, String rootContext, final String currentContext)
            throws SQLException, FMEServerException
    {
        List<IFMEProjectDependencyItem> dependencies = new ArrayList<>();
        while (rs.next())
        {
            IFMEProjectDependencyItem item = null;
            String dependencyType = rs.getString(1);
            String dependencyId = rs.getString(2);
            switch (dependencyType)
            {
                case "TOPIC":
                    item = getDependentTopicItem(dependencyId);
                    break;
                case "WORKSPACE":
                    item = getDependentWorkspaceItem(dependencyId);
                    break;
                // A shared resource path can add zero or one item directly, so it bypasses the
                // single-item handling below.
                case "SHAREDRESOURCEPATH":
                    List<IFMEProjectDependencyItem> items = getDependentSharedResources(dependencyId);
                    dependencies.addAll(items);
                    break;
                case "USERACCOUNT":
                    item = getDependentUserAccountItem(dependencyId);
                    break;
                case "USERTOKEN":
                    // These IDs must be UUID strings; UUID.fromString throws
                    // IllegalArgumentException otherwise.
                    item = getDependentUserTokenItem(UUID.fromString(dependencyId));
                    break;
                case "SERVERAPP":
                    item = getDependentServerAppItem(UUID.fromString(dependencyId));
                    break;
                case "CONNECTION":
                    // The row itself is passed so that the connection's usage column can be read
                    // when the context is a workspace.
                    item = getDependentConnectionItem(rs, dependencyId, currentContext);
                    break;
                case "AUTOMATION":
                    item = getDependentAutomationItem(UUID.fromString(dependencyId));
                    break;
                case "AUTOMATIONAPP":
                    item = getDependentServerAutomationAppItem(UUID.fromString(dependencyId));
                    break;
                case "PACKAGE":
                    item = getDependentPackageItem(dependencyId, currentContext);
                    break;
                case "DEPLOYMENTPARAMETER":
                    item = getDependentDeploymentParameterItem(dependencyId, currentContext);
                    break;
                case "ARAPP":
                    item = getDependentServerARAppItem(UUID.fromString(dependencyId));
                    break;
            }
            if (item != null)
            {
                dependencies.add(item);
            }
        }
        removeDuplicateResourceConnections(dependencies);

        return dependencies;
    }

    /**
     * Remove duplicate shared resource connections from list of dependency items
     *
     * @param dependencyItems
     */
    private void removeDuplicateResourceConnections(List<IFMEProjectDependencyItem> dependencyItems)
    {
        // Keeps the first SHAREDRESOURCECONNECTION item for each resource name and removes the
        // later ones; other item types are never removed. Example: two path rows into the same
        // non-file resource both become connection items, and only the first survives.
        Set<String> resourceConnections = new HashSet<>();
        Iterator<IFMEProjectDependencyItem> dependencyItemsIterator = dependencyItems.iterator();
        while (dependencyItemsIterator.hasNext())
        {
            IFMEProjectDependencyItem dependencyItem = dependencyItemsIterator.next();
            if (dependencyItem.getType().equals(IFMEProjectDependencyItem.FMEProjectDependencyItemType.SHAREDRESOURCECONNECTION))
            {
                String resourceConnection = dependencyItem.getItemName();
                if (resourceConnections.contains(resourceConnection))
                {
                    dependencyItemsIterator.remove();
                }
                else
                {
                    resourceConnections.add(resourceConnection);
                }
            }
        }
    }

    /**
     * Creates a new named connection dependency item
     *
     * @param rs
     * @param dependencyId
     * @param currentContext
     * @return a new named connection dependency item
     * @throws SQLException
     */
    private IFMEProjectDependencyItem getDependentConnectionItem(ResultSet rs, String dependencyId, String currentContext)
            throws FMEServerException, SQLException
    {
        // Connections are referenced by name, and a name no longer known to the connection manager
        // drops the dependency.
        if (!connectionManager_.namedConnectionExists(dependencyId))
        {
            return null;
        }

        String scope = null;
        // Only workspace rows carry a usage code; in other contexts the scope stays null.
        if (currentContext.equals("WORKSPACE"))
        {
            int dependencyParameterType = rs.getInt(3);
            // The integer in column 3 is used as an index into
            // FMEWorkspaceDependencyUsage.values(), so the stored codes must match the enum's
            // declaration order, and the constant's name becomes the scope. A code outside the
            // enum's range throws ArrayIndexOutOfBoundsException.
            scope = FMEWorkspaceDependencyUsage.values()[dependencyParameterType].name();
        }

        return new FMEProjectDependencyItem(IFMEProjectDependencyItem.FMEProjectDependencyItemType.CONNECTION,
                scope,
                dependencyId);
    }

    /**
     * Creates a new package dependency item
     *
     * @param dependencyId
     * @param currentContext
     * @return a new package dependency item, or null if not found
     * @throws FMEServerException
     */
    private IFMEProjectDependencyItem getDependentPackageItem(String dependencyId, String currentContext) throws FMEServerException
    {
        if (!currentContext.equals("WORKSPACE"))
        {
            return null; // Packages can only be children of workspaces
        }

        // The item keeps the full ID string. Parsing only confirms that the string splits into a
        // package ID pair, and an unparsable ID drops the dependency.
        return PackageIdPair.fromFullId(dependencyId)
                .map(pair -> new FMEProjectDependencyItem(IFMEProjectDependencyItem.FMEProjectDependencyItemType.PACKAGE,
                                                          null,
                                                          dependencyId))
                .orElse(null);
    }

    /**
     * Creates a new deployment parameter dependency item
     *
     * @param dependencyID
     * @param currentContext
     * @return a new deployment parameter dependency item, or null if not found
     * @throws FMEServerException
     */
    private IFMEProjectDependencyItem getDependentDeploymentParameterItem(String dependencyID, String currentContext)
            throws FMEServerException
    {
        if (!currentContext.equals("WORKSPACE") && !currentContext.equals("AUTOMATION"))
        {
            return null; // Deployment Parameters can only be children of workspaces and automations
        }

        // A parameter deleted since the reference was stored drops the dependency.
        if (!deploymentParameterManager_.deploymentParameterExists(dependencyID))
        {
            return null;
        }

        return new FMEProjectDependencyItem(IFMEProjectDependencyItem.FMEProjectDependencyItemType.DEPLOYMENTPARAMETER,
                                            null,
                                            dependencyID);
    }

    /**
     * Creates a new topic dependency item
     *
     * @param topicID
     * @return a new topic dependency item
     * @throws SQLException
     */
    private IFMEProjectDependencyItem getDependentTopicItem(String topicID)
            throws SQLException
    {
        // Topic IDs are numeric strings parsed with Long.parseLong, which throws
        // NumberFormatException for anything else. A missing topic gives null.
        try (ResultSet rs = db_.getTopicNameByID(Long.parseLong(topicID)))
        {
            if (rs.next())
            {
                String topicName = rs.getString(1);
                return new FMEProjectDependencyItem(IFMEProjectDependencyItem.FMEProjectDependencyItemType.TOPIC,
                                                    null,
                                                    topicName);
            }
            else
            {
                return null;
            }
        }
    }

    /**
     * Creates a new workspace dependency item
     *
     * @param itemID
     * @return a new workspace dependency item
     * @throws SQLException
     */
    private IFMEProjectDependencyItem getDependentWorkspaceItem(String itemID)
            throws SQLException
    {
        // Resolves a numeric item ID to its repository (the scope) and its workspace name,
        // matching the scope and name shape used by WORKSPACE project items.
        try (ResultSet rs = db_.getItemNameAndRepositoryByID(Long.parseLong(itemID)))
        {
            if (rs.next())
            {
                String repositoryName = rs.getString(1);
                String itemName = rs.getString(2);
                return new FMEProjectDependencyItem(IFMEProjectDependencyItem.FMEProjectDependencyItemType.WORKSPACE,
                                                    repositoryName,
                                                    itemName);
            }
            else
            {
                return null;
            }
        }
    }

    /**
     * Creates dependency items for a single SharedResourcePath dependency
     * These can be of two types:
     * <p>
     * 1. A shared resource connection (the shared resource is of any type other than FILE)
     * -> FMEProjectDependencyItemType.SHAREDRESOURCECONNECTION
     * <p>
     * 2. A shared resource path (the shared resource is of type FILE)
     * -> FMEProjectDependencyItemType.SHAREDRESOURCEPATH
     *
     * @param resourcePath
     * @return The shared resource connection or shared resource path item
     * @throws SQLException
     */
    private List<IFMEProjectDependencyItem> getDependentSharedResources(String resourcePath)
        throws SQLException
    {
        List<IFMEProjectDependencyItem> dependencyItems = new ArrayList<>();

        // The unresolved path is split into a resource name and a subpath. A null result means the
        // path does not name a shared resource, and no item is produced.
        String [] sharedResourceParts = FMESharedResourceClient.getSharedResourcePartsFromUnresolvedPath(resourcePath);

        if (sharedResourceParts != null)
        {
            String resourceName = sharedResourceParts[0];
            String subpath = sharedResourceParts[1];

            // The resource's type decides the item: a FILE resource yields a path item scoped by
            // the resource name, and any other type yields a connection item that names only the
            // resource. No type row yields an empty list.
            try (ResultSet rs = db_.getSharedResourceTypeByResourceName(resourceName))
            {
                if (rs.next())
                {
                    String resourceType = rs.getString(1);
                    if (resourceType.equals("FILE"))
                    {
                        IFMEProjectDependencyItem resourcePathItem = new FMEProjectDependencyItem(
                                IFMEProjectDependencyItem.FMEProjectDependencyItemType.SHAREDRESOURCEPATH,
                                resourceName,
                                subpath);
                        dependencyItems.add(resourcePathItem);
                    } else {
                        IFMEProjectDependencyItem resourceConnectionItem = new FMEProjectDependencyItem(
                                IFMEProjectDependencyItem.FMEProjectDependencyItemType.SHAREDRESOURCECONNECTION,
                                resourceName);
                        dependencyItems.add(resourceConnectionItem);
                    }
                }
            }
        }
        return dependencyItems;
    }

    /**
     * Creates a new user account dependency item
     *
     * @param userIdString
     * @return a new user account dependency item, or null if not found
     * @throws FMEServerException
     */
    private IFMEProjectDependencyItem getDependentUserAccountItem(String userIdString) throws SQLException, FMEServerException
    {
        // The ID string is converted with Utils.toUserAccountUuid and then resolved to the account
        // name, because project items identify accounts by name.
        UUID userID = Utils.toUserAccountUuid(userIdString, resBundle_);

        return db_.getUserAccountName(userID)
                  .map(userName -> new FMEProjectDependencyItem(IFMEProjectDependencyItem.FMEProjectDependencyItemType.USERACCOUNT,
                                    null,
                                    userName))
                  .orElse(null);
    }

    /**
     * Creates a new user token dependency item
     *
     * @param itemID
     * @return a new user token dependency item
     * @throws SQLException
     */
    private IFMEProjectDependencyItem getDependentUserTokenItem(UUID itemID)
            throws SQLException
    {
        // Token items are scoped by owner name, matching how getUserTokens and the permission
        // checks read them.
        try (ResultSet rs = db_.getUserTokenNameByID(itemID))
        {
            if (rs.next())
            {
                String userName = rs.getString(1);
                String tokenName = rs.getString(2);
                return new FMEProjectDependencyItem(IFMEProjectDependencyItem.FMEProjectDependencyItemType.USERTOKEN,
                                                    userName,
                                                    tokenName);
            }
            else
            {
                return null;
            }
        }
    }

    /**
     * Creates a new server app dependency item
     *
     * @param appID
     * @return a new server app dependency item
     * @throws SQLException
     */
    private IFMEProjectDependencyItem getDependentServerAppItem(UUID appID)
            throws SQLException
    {
        try (ResultSet rs = db_.getAppNameByID(appID))
        {
            if (rs.next())
            {
                String appName = rs.getString(1);
                return new FMEProjectDependencyItem(IFMEProjectDependencyItem.FMEProjectDependencyItemType.APP,
                                                    null,
                                                    appName);
            }
            else
            {
                return null;
            }
        }
    }

    /**
     * Creates a new automation dependency item
     *
     * @param automationID
     * @return a new automation dependency item
     * @throws SQLException
     */
    private IFMEProjectDependencyItem getDependentAutomationItem(UUID automationID)
            throws SQLException
    {
        // Shaped like AUTOMATION project items: the automation's name goes in the scope and its
        // UUID string in the item name.
        return db_.getAutomation(automationID)
            .map(automation -> new FMEProjectDependencyItem(IFMEProjectDependencyItem.FMEProjectDependencyItemType.AUTOMATION,
                                                            automation.getName(),
                                                            automationID.toString()))
                  .orElse(null);
    }

    /**
     * Creates a new server automation app dependency item
     *
     * @param appID
     * @return a new server automation app dependency item
     * @throws SQLException
     */
    private IFMEProjectDependencyItem getDependentServerAutomationAppItem(UUID appID)
            throws SQLException
    {
        // Same shape as automations: the name goes in the scope and the UUID string becomes the
        // item name.
        return db_.getAutomationAppNameByID(appID)
                  .map(name -> new FMEProjectDependencyItem(IFMEProjectDependencyItem.FMEProjectDependencyItemType.APPAUTOMATION,
                                                            name,
                                                            appID.toString()))
                  .orElse(null);
    }

    /**
     * Creates a new ar app dependency item
     *
     * @param appID
     * @return a new ar app dependency item
     * @throws SQLException
     */
    private IFMEProjectDependencyItem getDependentServerARAppItem(UUID appID)
            throws SQLException
    {
        // AR apps are identified by name in project items, so the ID is resolved to that name; no
        // row gives null.
        try (ResultSet rs = db_.getARAppName(appID))
        {
            if (rs.next())
            {
                String appName = rs.getString(1);
                return new FMEProjectDependencyItem(IFMEProjectDependencyItem.FMEProjectDependencyItemType.APPAR,
                                                    null,
                                                    appName);
            }
            else
            {
                return null;
            }
        }
    }

    /**
     * Validate the file given is a valid project icon.
     * Throws an exception if the validation fails.
     *
     * @param iconFile
     * @throws FMEServerException
     */
    private void ensureValidProjectIcon(File iconFile)
            throws FMEServerException
    {
        // Example: a file of 1,048,577 bytes is rejected, while one of exactly 1,048,576 bytes
        // passes. The size check runs before any decoding.
        if (iconFile.length() > 1048576L)
        {  // icon file is larger than 1MB
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    resBundle_.getMessage(kResProjIconTooLarge, new Object[]{}));
        }

        BufferedImage icon = null;
        try
        {
            // ImageIO.read returns null when no installed reader recognises the format, and that
            // case is handled below; only read errors land in this catch.
            icon = ImageIO.read(iconFile);
        }
        catch (IOException e)
        {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    resBundle_.getMessage(kResProjIconInvalidImage, new Object[]{}));
        }
        if (icon == null)
        {  // icon file could not be read as an image
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    resBundle_.getMessage(kResProjIconInvalidImage, new Object[]{}));
        }

        int height = icon.getHeight();
        int width = icon.getWidth();
        // Example: a 300 by 299 image fails here even though both of its sides exceed the minimum.
        if (height != width)
        {  // icon file isn't square
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    resBundle_.getMessage(kResProjIconNotSquare, new Object[]{}));
        }
        // Height equals width at this point, so this single test enforces the minimum on both
        // sides. Example: 199 by 199 fails and 200 by 200 passes.
        if (height < 200)
        {  // icon file isn't large enough
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    resBundle_.getMessage(kResProjIconTooSmall, new Object[]{}));
        }
    }

    /**
     * Checks a project for anything that would prevent it from being imported successfully.
     *
     * @param project
     * @param identity for the current user.
     * @return an FMEProjectStatus object detailing the status of the test
     * @throws FMEServerException
     */
    @Override
    public IFMEProjectStatus testProject(IFMEProject project, IFMEIdentity identity)
            throws FMEServerException
    {
        // Collects every problem instead of stopping at the first. Success starts true, and any
        // failed check sets it false and adds a message, usually tied to the offending item.
        FMEProjectStatus status = new FMEProjectStatus();
        status.setIsSuccess(true);
        String projectName = project.getName();
        // An empty name is reported, and the legality test below still runs on it, so one name may
        // produce two messages.
        if (projectName == null || projectName.isEmpty())
        {
            status.setIsSuccess(false);
            status.addMessage(new FMEProjectStatusMessage(resBundle_.getMessage(kResProjNameMustBeSupplied, new Object[]{}), null));
        }
        if (!FMEServerUtils.isLegalName(projectName))
        {
            status.setIsSuccess(false);
            status.addMessage(new FMEProjectStatusMessage(resBundle_.getMessage(kResRepContainsInvalidCharacter,
                    new Object[]{projectName, "\\/:*?\"<>|&='+%#"}), null));
        }
        // Keep track of any duplicate items
        Map<String, Boolean> itemTracking = new HashMap<>();
        final char kSeparator = '/';
        for (IFMEProjectItem item : project.getItems())
        {
            // Duplicates are keyed by type, scope and name joined with '/'. Example: a TOPIC item
            // with a null scope and name alerts gets the key TOPIC/null/alerts, because string
            // concatenation turns null into "null".
            String itemID = item.getType().toString() + kSeparator +
                    item.getScope() + kSeparator + item.getItemName();
            // The map value records whether this key's duplicate has already been reported. It is
            // false on first sight and true after the first repeat, so a third copy adds no second
            // message.
            if (itemTracking.containsKey(itemID))
            {
                // Only want to show duplicate item error one time
                // (check if it's already been saved to be true to avoid adding multiple duplicate error messages)
                if (!itemTracking.get(itemID))
                {
                    status.setIsSuccess(false);
                    status.addMessage(new FMEProjectStatusMessage(resBundle_.getMessage(kResProjItemDuplicated, new Object[]{
                            item.getScope() + kSeparator + item.getItemName(), item.getType().toString(), projectName}), item));
                    itemTracking.put(itemID, true);
                }
            }
            else
            {
                itemTracking.put(itemID, false);
            }

            // Items that fail the permission or existence checks already have a message, and the
            // type-specific checks below are skipped for them.
            if (!checkItemAccessible(status, identity, item)) {
                continue;
            }

            switch (item.getType())
            {
                case PROJECT:
                    String childProjectID = item.getItemName();
                    // Looked up by ID in its own transaction; an unknown ID gives an empty name.
                    String childProjectName = getProjectName(UUID.fromString(childProjectID)).orElse("");
                    // update item to include project name for legacy import processing
                    item = new FMEProjectItem(IFMEProjectItem.FMEProjectItemType.PROJECT, null, childProjectID, childProjectName);

                    // prevent upload cycles
                    if (childProjectName.equals(projectName))
                    {
                        status.setIsSuccess(false);
                        status.addMessage(new FMEProjectStatusMessage(resBundle_.getMessage(kResProjCannotContainItself, new Object[]{}), item));
                    }
                    break;
                case SHAREDRESOURCE:
                    String sharedResourceName = item.getItemName();
                    IFMESharedResource sharedResource = srManager_.getSharedResource(sharedResourceName);
                    if (sharedResource == null)
                    {
                        status.setIsSuccess(false);
                        status.addMessage(new FMEProjectStatusMessage(resBundle_.getMessage(kResMPDoesNotExist, new Object[]{sharedResourceName}), item));
                    }
                    else
                    {
                        String type = sharedResource.getType();
                        // Only AWS_S3 and NETWORK resources may be included as whole shared
                        // resources; anything else is reported as an invalid connection type.
                        boolean isS3OrNetworkType = type.equals("AWS_S3") || type.equals("NETWORK");
                        if (!isS3OrNetworkType)
                        {
                            status.setIsSuccess(false);
                            status.addMessage(new FMEProjectStatusMessage(resBundle_.getMessage(kResProjInvalidSharedResConnType, new Object[]{sharedResourceName}), item));
                        }
                        else
                        {
                            // A NETWORK resource must also be updatable; S3 resources skip this
                            // test.
                            boolean isNetworkTypeAndNotUpdatable = type.equals("NETWORK") && !sharedResource.isUpdatable();
                            if (isNetworkTypeAndNotUpdatable)
                            {
                                status.setIsSuccess(false);
                                status.addMessage(new FMEProjectStatusMessage(resBundle_.getMessage(kResProjInvalidSharedResNotUpdatable, new Object[]{sharedResourceName}), item));
                            }
                        }
                    }
                    break;
                case SHAREDRESOURCEPATH:
                    // For path items the resource name is the scope and the folder is the item
                    // name.
                    sharedResourceName = item.getScope();
                    String sharedResourceFolder = item.getItemName();
                    sharedResource = srManager_.getSharedResource(sharedResourceName);
                    if (sharedResource == null)
                    {
                        status.setIsSuccess(false);
                        status.addMessage(new FMEProjectStatusMessage(resBundle_.getMessage(kResMPDoesNotExist, new Object[]{sharedResourceName}), item));
                    }
                    else
                    {
                        // Both the migratable test and the path lookup below run, so one item can
                        // add two messages.
                        if (!sharedResource.isMigratable())
                        {
                            status.setIsSuccess(false);

                            String errorMessage;
                            // Resources that are updatable and not of FILE type get a different
                            // message from the other non-migratable ones.
                            if (sharedResource.isUpdatable() && !sharedResource.getType().equals("FILE"))
                            {
                                errorMessage = resBundle_.getMessage(kResProjInvalidFolderSharedResNotMigratableUpdatable, new Object[]{sharedResourceName});
                            } else {
                                errorMessage = resBundle_.getMessage(kResProjInvalidFolderSharedResNotMigratable, new Object[]{sharedResourceName});
                            }

                            status.addMessage(new FMEProjectStatusMessage(errorMessage, item));
                        }

                        try
                        {
                            // Only the exception matters: if file info for the folder cannot be
                            // fetched, the path is reported as missing.
                            srFileSysManager_.getFileInfo(sharedResourceName, new FMEPath(sharedResourceFolder));
                        }
                        catch (FMEServerException e)
                        {
                            status.setIsSuccess(false);
                            status.addMessage(new FMEProjectStatusMessage(
                                    resBundle_.getMessage(kResProjCannotFindSharedResPath, new Object[]{sharedResourceName, sharedResourceFolder}), item));
                        }
                    }
                    break;
                case USERTOKEN:
                    String userName = item.getScope();
                    String tokenName = item.getItemName();
                    // Only tokens of type USER may be included; a missing token or a token of any
                    // other type is reported.
                    IFMEUserToken token = securityManager_.getUserToken(userName, tokenName);
                    if (token == null)
                    {
                        status.setIsSuccess(false);
                        status.addMessage(new FMEProjectStatusMessage(
                                resBundle_.getMessage(kResProjUserTokenNotExist, new Object[]{userName, tokenName}), item));
                    }
                    else if (token.getTokenType() != FMETokenType.USER)
                    {
                        status.setIsSuccess(false);
                        status.addMessage(new FMEProjectStatusMessage(
                                resBundle_.getMessage(kResProjInvalidUserTokenType, new Object[]{userName, tokenName}), item));
                    }
                    break;
                case USERROLE:
                    String roleName = item.getItemName();
                    // The fmesuperuser role is refused outright, even for superusers who passed
                    // the permission check.
                    if (roleName.equals("fmesuperuser"))
                    {
                        status.setIsSuccess(false);
                        status.addMessage(new FMEProjectStatusMessage(
                                resBundle_.getMessage(kResProjCannotContainSuperUserRole, new Object[]{}), item));
                    }
                    break;
            }
        }
        return status;
    }

    /**
     * Checks a project item for anything that would prevent it from being imported successfully.
     *
     * @param status for the warnings/errors of importing the item
     * @param item to test
     * @param identity for the current user.
     * @return true if the item is accessible
     * @throws FMEServerException
     */
    @Override
    public boolean testProjectItem(IFMEProjectStatus status, IFMEProjectItem item, IFMEIdentity identity)
            throws FMEServerException
    {
        // Callers must pass an FMEProjectStatus, because the status is cast to that class.
        // Messages are appended to it the same way testProject does.
        return checkItemAccessible((FMEProjectStatus) status, identity, item);
    }

    /**
     * Permission is checked before existence, and the first failing check adds one message and
     * returns false. A type with no case below passes the existence step.
     */
    private boolean checkItemAccessible(FMEProjectStatus status, IFMEIdentity identity, IFMEProjectItem item) throws FMEServerException {
        if (!checkItemPermission(status, identity, item)) {
            return false;
        }

        String itemName = item.getItemName();
        String scope = item.getScope();
        switch (item.getType()) {
            case WORKSPACE:
            case CUSTOMFORMAT:
            case CUSTOMTRANSFORM:
            case TEMPLATE:
                // Repository contents need both their repository (the scope) and the item in it.
                // The repository is tested first, so the message names what is actually missing.
                if (!repositoryManager_.repositoryExists(scope)) {
                    status.setIsSuccess(false);
                    status.addMessage(new FMEProjectStatusMessage(
                            resBundle_.getMessage(kResRepNotExist,
                                    new Object[]{scope}),
                            item));
                    return false;
                }

                if (!repositoryManager_.itemExists(scope, itemName)) {
                    status.setIsSuccess(false);
                    status.addMessage(new FMEProjectStatusMessage(
                            resBundle_.getMessage(kResRepItemNotExist,
                                    new Object[]{itemName}),
                            item));
                    return false;
                }
                break;
            case REPOSITORY:
                if (!repositoryManager_.repositoryExists(itemName)) {
                    status.setIsSuccess(false);
                    status.addMessage(new FMEProjectStatusMessage(
                            resBundle_.getMessage(kResRepNotExist,
                                    new Object[]{itemName}),
                            item));
                    return false;
                }
                break;
            case STREAM:
                // Stream, automation and automation-app names are converted to UUIDs with the
                // Utils helpers before the existence check.
                if (!streamManager_.streamExists(Utils.toStreamUuid(itemName, resBundle_))) {
                    status.setIsSuccess(false);
                    status.addMessage(new FMEProjectStatusMessage(
                            resBundle_.getMessage(kResProjStreamNotExist,
                                    new Object[]{itemName}),
                            item));
                    return false;
                }
                break;
            case SCHEDULE:
                if (!scheduleManager_.taskExists(scope, itemName)) {
                    status.setIsSuccess(false);
                    status.addMessage(new FMEProjectStatusMessage(
                            resBundle_.getMessage(kResScheduleTaskDoestNotExist,
                                    new Object[]{scope, itemName}),
                            item));
                    return false;
                }
                break;
            case APP:
                if (!appsManager_.serverAppExists(itemName)) {
                    status.setIsSuccess(false);
                    status.addMessage(new FMEProjectStatusMessage(
                            resBundle_.getMessage(kResAppsNotExist,
                                    new Object[]{itemName}),
                            item));
                    return false;
                }
                break;
            case APPSUITE:
                if (!appsManager_.serverAppSuiteExists(itemName)) {
                    status.setIsSuccess(false);
                    status.addMessage(new FMEProjectStatusMessage(
                            resBundle_.getMessage(kResAppSuiteNotExist,
                                    new Object[]{itemName}),
                            item));
                    return false;
                }
                break;
            case AUTOMATION:
                if (!automationManager_.automationExists(Utils.toAutomationUuid(itemName, resBundle_))) {
                    status.setIsSuccess(false);
                    status.addMessage(new FMEProjectStatusMessage(
                            resBundle_.getMessage(kResProjAutomationNotExist,
                                    new Object[]{itemName}),
                            item));
                    return false;
                }
                break;
            case APPAUTOMATION:
                if (!appsManager_.serverAutomationAppExists(Utils.toAutomationAppUuid(itemName, resBundle_))) {
                    status.setIsSuccess(false);
                    status.addMessage(new FMEProjectStatusMessage(
                            resBundle_.getMessage(kResProjAutomationAppNotExist,
                                    new Object[]{itemName}),
                            item));
                    return false;
                }
                break;
            case APPAR:
                if (!appsManager_.serverARAppExists(itemName)) {
                    status.setIsSuccess(false);
                    status.addMessage(new FMEProjectStatusMessage(
                            resBundle_.getMessage(kResProjARAppNotExist,
                                    new Object[]{itemName}),
                            item));
                    return false;
                }
                break;
            case PROJECT:
                // Child project items are checked by ID through projectExists, which opens its own
                // transaction.
                if (!projectExists(Utils.toProjectUuid(itemName, resBundle_))) {
                    status.setIsSuccess(false);
                    status.addMessage(new FMEProjectStatusMessage(
                            resBundle_.getMessage(kResProjNotExist,
                                    new Object[]{itemName}),
                            item));
                    return false;
                }
                break;
            case TOPIC:
                if (!notificationManager_.topicExists(itemName)) {
                    status.setIsSuccess(false);
                    status.addMessage(new FMEProjectStatusMessage(
                            resBundle_.getMessage(kResTopicNotExist,
                                    new Object[]{itemName}),
                            item));
                    return false;
                }
                break;
            case SUBSCRIPTION:
                if (!notificationManager_.subscriptionExists(itemName)) {
                    status.setIsSuccess(false);
                    status.addMessage(new FMEProjectStatusMessage(
                            resBundle_.getMessage(kResProjSubscriptionNotExist,
                                    new Object[]{itemName}),
                            item));
                    return false;
                }
                break;
            case PUBLICATION:
                if (!relayManager_.publicationExists(itemName)) {
                    status.setIsSuccess(false);
                    status.addMessage(new FMEProjectStatusMessage(
                            resBundle_.getMessage(kResProjPublicationNotExist,
                                    new Object[]{itemName}),
                            item));
                    return false;
                }
                break;
            case SHAREDRESOURCE:
                if (!srManager_.sharedResourceExists(itemName)) {
                    status.setIsSuccess(false);
                    status.addMessage(new FMEProjectStatusMessage(
                            resBundle_.getMessage(kResMPDoesNotExist, new Object[]{itemName}), item));
                    return false;
                }
                break;
            case SHAREDRESOURCEPATH:
                if (!srManager_.sharedResourceExists(scope)) {
                    status.setIsSuccess(false);
                    status.addMessage(new FMEProjectStatusMessage(
                            resBundle_.getMessage(kResMPDoesNotExist, new Object[]{scope}), item));
                    return false;
                }
                break;
            case CLEANUPTASK:
                if (!cleanupManager_.taskExists(scope, itemName)) {
                    status.setIsSuccess(false);
                    status.addMessage(new FMEProjectStatusMessage(
                            resBundle_.getMessage(kResProjCleanupTaskNotExist,
                                    new Object[]{scope, itemName}),
                            item));
                    return false;
                }
                break;
            case NAMEDCONNECTION:
                if (!connectionManager_.namedConnectionExists(itemName)) {
                    status.setIsSuccess(false);
                    status.addMessage(new FMEProjectStatusMessage(
                            resBundle_.getMessage(kResProjNamedConnNotExist,
                                    new Object[]{itemName}),
                            item));
                    return false;
                }
                break;
            case USERACCOUNT:
                if (!securityManager_.userAccountExists(itemName)) {
                    status.setIsSuccess(false);
                    status.addMessage(new FMEProjectStatusMessage(
                            resBundle_.getMessage(kResProjUserAccountNotExist,
                                    new Object[]{itemName}),
                            item));
                    return false;
                }
                break;
            case USERTOKEN:
                if (!securityManager_.userTokenExists(scope, itemName)) {
                    status.setIsSuccess(false);
                    status.addMessage(new FMEProjectStatusMessage(
                            resBundle_.getMessage(kResProjUserTokenNotExist,
                                    new Object[]{scope, itemName}),
                            item));
                    return false;
                }
                break;
            case USERROLE:
                if (!securityManager_.userRoleExists(itemName)) {
                    status.setIsSuccess(false);
                    status.addMessage(new FMEProjectStatusMessage(
                            resBundle_.getMessage(kResProjUserRoleNotExist,
                                    new Object[]{itemName}),
                            item));
                    return false;
                }
                break;
            case PACKAGE:
                // A package item name is a full ID string; one that cannot be parsed is reported
                // the same way as an unknown package.
                PackageIdPair pair = PackageIdPair.fromFullId(itemName).orElse(null);
                if (pair == null
                        || packageManager_.getPackage(pair.uid, pair.publisherUid).isEmpty()) {
                    status.setIsSuccess(false);
                    status.addMessage(new FMEProjectStatusMessage(
                            resBundle_.getMessage(kResProjPackageNotExist,
                                    new Object[]{itemName}),
                            item));
                    return false;
                }
                break;
            case DEPLOYMENTPARAMETER:
                if (!deploymentParameterManager_.deploymentParameterExists(itemName)) {
                    status.setIsSuccess(false);
                    status.addMessage(new FMEProjectStatusMessage(
                            resBundle_.getMessage(kResProjDeploymentParameterNotExist,
                                    new Object[]{itemName}),
                            item));
                    return false;
                }
                break;
        }

        return true;
    }

    /**
     * Read-side twin of hasPermissionToDeleteItem. It uses the same resource mapping with GET
     * actions, but a denial adds a prepared message to the status. User accounts, tokens and roles
     * are decided by superuser rules before the switch.
     */
    private boolean checkItemPermission(FMEProjectStatus status, IFMEIdentity identity, IFMEProjectItem item)
            throws FMEServerException
    {
        String securityResourceType = "";
        String securityResourceName = "";
        String securityAction = "";
        String errorMessage = "";

        String itemLegacyName = item.getItemLegacyName();
        String itemName = item.getItemName();
        String scope = item.getScope();

        // A user may include their own account; anyone else's account needs a superuser.
        if (item.getType() == IFMEProjectItem.FMEProjectItemType.USERACCOUNT)
        {
            // non-superusers can't access other users
            if (!itemName.equals(identity.getUserName()) && !authorizationProvider_.isSuperUser(identity))
            {
                status.setIsSuccess(false);
                status.addMessage(new FMEProjectStatusMessage(
                        resBundle_.getMessage(kResProjUserAccountRequireSuperUser,
                                new Object[]{itemName}),
                        item));
                return false;
            }
            return true;
        }
        // Tokens belong to the user named in the scope. A user may include their own tokens;
        // including another user's tokens needs a superuser.
        if (item.getType() == IFMEProjectItem.FMEProjectItemType.USERTOKEN)
        {
            // non-superusers can't access other user tokens
            if (!scope.equals(identity.getUserName()) && !authorizationProvider_.isSuperUser(identity))
            {
                status.setIsSuccess(false);
                status.addMessage(new FMEProjectStatusMessage(
                        resBundle_.getMessage(kResProjUserTokenRequireSuperUser,
                                new Object[]{scope, itemName}),
                        item));
                return false;
            }
            return true;
        }
        if (item.getType() == IFMEProjectItem.FMEProjectItemType.USERROLE)
        {
            // only superusers can access user roles
            if (!authorizationProvider_.isSuperUser(identity))
            {
                status.setIsSuccess(false);
                status.addMessage(new FMEProjectStatusMessage(
                        resBundle_.getMessage(kResProjUserRoleRequireSuperUser,
                                new Object[]{itemName}),
                        item));
                return false;
            }
            return true;
        }

        // The error message is built before the permission call, so it is ready for both the
        // denied path and the exception path.
        switch (item.getType())
        {
            case WORKSPACE:
            case CUSTOMFORMAT:
            case CUSTOMTRANSFORM:
            case TEMPLATE:
                securityResourceType = "repository";
                securityResourceName = scope;
                securityAction = "REP_GET_REPOSITORY";
                errorMessage = resBundle_.getMessage(kResProjRepoItemNotAccessible,
                        new Object[]{itemName, scope});
                break;
            case REPOSITORY:
                securityResourceType = "repository";
                securityResourceName = itemName;
                securityAction = "REP_GET_REPOSITORY";
                errorMessage = resBundle_.getMessage(kResProjItemNotAccessible,
                        new Object[]{securityResourceName, securityResourceType});
                break;
            case STREAM:
                securityResourceType = "stream";
                securityResourceName = itemName;
                securityAction = "STREAM_GET";
                // Stream, automation and automation-app items carry an ID as their name, so the
                // message shows the scope followed by the ID. Example: scope Sensors and ID 42
                // give "Sensors (ID: 42)".
                String logString = scope + " (ID: " + itemName + ")";
                errorMessage = resBundle_.getMessage(kResProjItemNotAccessible,
                        new Object[]{logString, securityResourceType});
                break;
            case SCHEDULE:
                securityResourceType = "schedule";
                // An unknown schedule, app, suite or AR app name resolves to an empty resource
                // name, and the permission check is made against that empty name.
                securityResourceName = scheduleManager_.getTaskID(scope, itemName).map(UUID::toString).orElse("");
                securityAction = "SCHEDULE_GET_TASK";
                errorMessage = resBundle_.getMessage(kResProjItemNotAccessible,
                        new Object[]{itemName, securityResourceType});
                break;
            case APP:
                securityResourceType = "serverapp";
                securityResourceName = appsManager_.getServerAppID(itemName).map(UUID::toString).orElse("");
                securityAction = "APP_GET";
                errorMessage = resBundle_.getMessage(kResProjItemNotAccessible,
                        new Object[]{itemName, securityResourceType});
                break;
            case APPSUITE:
                securityResourceType = "serverappsuite";
                securityResourceName = appsManager_.getServerAppSuiteID(itemName).map(UUID::toString).orElse("");
                securityAction = "APP_SUITE_GET";
                errorMessage = resBundle_.getMessage(kResProjItemNotAccessible,
                        new Object[]{itemName, securityResourceType});
                break;
            case AUTOMATION:
                securityResourceType = "automation";
                securityResourceName = itemName;
                securityAction = "AUTOMATION_GET";
                logString = scope + " (ID: " + itemName + ")";
                errorMessage = resBundle_.getMessage(kResProjItemNotAccessible,
                        new Object[]{logString, securityResourceType});
                break;
            case APPAUTOMATION:
                securityResourceType = "serverautomationapp";
                securityResourceName = itemName;
                securityAction = "APP_AUTOMATION_GET";
                logString = scope + " (ID: " + itemName + ")";
                errorMessage = resBundle_.getMessage(kResProjItemNotAccessible,
                        new Object[]{logString, securityResourceType});
               break;
            case APPAR:
                securityResourceType = "serverarapp";
                securityResourceName = appsManager_.getServerARAppID(itemName).map(UUID::toString).orElse("");
                securityAction = "APP_AR_GET";
                errorMessage = resBundle_.getMessage(kResProjItemNotAccessible,
                        new Object[]{securityResourceName, securityResourceType});
               break;
            case PROJECT:
                securityResourceType = "project";
                securityResourceName = itemName;
                securityAction = "PROJ_GETPROJECT";
                // Without a legacy name only the ID is shown; with one, the form is name (ID: id).
                logString = itemLegacyName.isBlank() ? itemName : itemLegacyName + " (ID: " + itemName + ")";
                errorMessage = resBundle_.getMessage(kResProjItemNotAccessible,
                        new Object[]{logString, securityResourceType});
               break;
            case TOPIC:
                securityResourceType = "topic";
                securityResourceName = itemName;
                securityAction = "NM_GET_TOPIC";
                errorMessage = resBundle_.getMessage(kResProjItemNotAccessible,
                        new Object[]{securityResourceName, securityResourceType});
               break;
            case SUBSCRIPTION:
                securityResourceType = "subscription";
                securityResourceName = itemName;
                securityAction = "NM_GET_CONFIG";
                errorMessage = resBundle_.getMessage(kResProjItemNotAccessible,
                        new Object[]{securityResourceName, securityResourceType});
               break;
            case PUBLICATION:
                securityResourceType = "publication";
                securityResourceName = itemName;
                securityAction = "RM_GET_PUBLISHERCONFIG";
                errorMessage = resBundle_.getMessage(kResProjItemNotAccessible,
                        new Object[]{securityResourceName, securityResourceType});
               break;
            case SHAREDRESOURCE:
                securityResourceType = "sharedresource";
                securityResourceName = itemName;
                securityAction = "SR_GET_SHAREDRESOURCE";
                errorMessage = resBundle_.getMessage(kResProjItemNotAccessible,
                        new Object[]{securityResourceName, securityResourceType});
                break;
            case SHAREDRESOURCEPATH:
                securityResourceType = "sharedresource";
                securityResourceName = scope;
                securityAction = "SR_GET_SHAREDRESOURCE";
                errorMessage = resBundle_.getMessage(kResProjSharedResourcePathNotAccessible,
                        new Object[]{itemName, scope});
                break;
            case CLEANUPTASK:
                securityResourceType = "category";
                securityResourceName = "Cleanup";
                securityAction = "CU_GETTASK";
                errorMessage = resBundle_.getMessage(kResProjItemTypeNotAccessible,
                        new Object[]{itemName, securityResourceName});
                break;
            case NAMEDCONNECTION:
                securityResourceType = "namedconnection";
                securityResourceName = itemName;
                securityAction = "NC_NAMEDCONNECTION_GET";
                errorMessage = resBundle_.getMessage(kResProjItemNotAccessible,
                        new Object[]{securityResourceName, securityResourceType});
                break;
            case PACKAGE:
                securityResourceType = "category";
                securityResourceName = "Packages";
                securityAction = "PACKAGE_GET_PACKAGE";
                errorMessage = resBundle_.getMessage(kResProjItemTypeNotAccessible,
                        new Object[]{itemName, securityResourceName});
                break;
            case DEPLOYMENTPARAMETER:
                securityResourceType = "deploymentparameter";
                securityResourceName = itemName;
                securityAction = "DEPLOYMENT_PARAMETER_GET";
                errorMessage = resBundle_.getMessage(kResProjItemNotAccessible,
                        new Object[]{securityResourceName, securityResourceType});
                break;
        }

        try
        {
            if (authorizationProvider_.isPermitted(identity, Arrays.asList(securityResourceType, securityResourceName), Collections.singletonList(securityAction)))
            {
                return true;
            }
            // A denial and an authorization exception are treated alike: one message, success set
            // false, and a false return.
            status.setIsSuccess(false);
            status.addMessage(new FMEProjectStatusMessage(errorMessage, item));
            return false;
        }
        catch (FMEServerAuthorizationException e)
        {
            status.setIsSuccess(false);
            status.addMessage(new FMEProjectStatusMessage(errorMessage, item));
            return false;
        }
    }

    /**
     * Checks the project for duplicate shared resource folders by concatenating the shared resource name and its path and stores them in a Set. A duplicate shared resource path
     * means there's a duplicate entry in the Set. If a duplicate exists, then throw an exception.
     */
    private void ensureNoDuplicateSharedResourcePaths(IFMEProject project)
            throws FMEServerException
    {
        // The key joins the resource name and the folder with '/'. Example: resource Data and
        // folder in/x give Data/in/x, and a second item with the same pair throws
        // UNPROCESSABLE_REQUEST naming that key.
        Set<String> sharedResPaths = new HashSet<>();
        final char kSeparator = '/';

        for (IFMEProjectItem item : project.getItems())
        {
            if (item.getType() != IFMEProjectItem.FMEProjectItemType.SHAREDRESOURCEPATH)
            {
                continue;
            }

            String sharedResourceName = item.getScope();
            String sharedResourceFolder = item.getItemName();
            String sharedResPath = sharedResourceName + kSeparator + sharedResourceFolder;

            if (sharedResPaths.contains(sharedResPath))
            {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                        resBundle_.getMessage(kResProjItemDuplicated, new Object[]{sharedResPath, item.getType().toString(), project.getName()}));
            }
            else
            {
                sharedResPaths.add(sharedResPath);
            }
        }
    }

    /**
     * Called inside a transaction. A missing name throws NOT_FOUND with kResProjNotExist instead
     * of returning null.
     */
    private UUID getProjectIDByName(String projectName)
            throws SQLException, FMEServerException
    {
        try (ResultSet rs = db_.getProjectIDByName(projectName))
        {
            return extractUUID(rs, kResProjNotExist, projectName, null);
        }
    }

    /**
     * Repository and item IDs are numeric, so they go through extractLongId rather than
     * extractUUID.
     */
    private long getRepositoryID(String repositoryName)
            throws SQLException, FMEServerException
    {
        try (ResultSet rs = db_.getRepositoryIDByName(repositoryName))
        {
            return extractLongId(rs, kResRepNotExist, repositoryName, null);
        }
    }

    private long getItemID(long repositoryID, String itemName)
            throws SQLException, FMEServerException
    {
        try (ResultSet rs = db_.getItemIDByName(repositoryID, itemName))
        {
            return extractLongId(rs, kResRepItemNotExist, itemName, null);
        }
    }

    /**
     * The error names both the task and the category, because a scope is passed to extractUUID.
     */
    private UUID getScheduleID(String category, String scheduleName)
            throws SQLException, FMEServerException
    {
        try (ResultSet rs = db_.getScheduleTaskIDByName(category, scheduleName))
        {
            return extractUUID(rs, kResScheduleTaskDoestNotExist, scheduleName, category);
        }
    }

    private long getTopicID(String topicName)
            throws SQLException, FMEServerException
    {
        try (ResultSet rs = db_.getTopicIDByName(topicName))
        {
            return extractLongId(rs, kResTopicNotExist, topicName, null);
        }
    }

    private long getSubscriptionID(String subscriptionName)
            throws SQLException, FMEServerException
    {
        try (ResultSet rs = db_.getSubscriptionIDByName(subscriptionName))
        {
            return extractLongId(rs, kResProjSubscriptionNotExist, subscriptionName, null);
        }
    }

    private long getPublicationID(String publicationName)
            throws SQLException, FMEServerException
    {
        try (ResultSet rs = db_.getPublicationIDByName(publicationName))
        {
            return extractLongId(rs, kResProjPublicationNotExist, publicationName, null);
        }
    }

    private long getSharedResourceID(String sharedResName)
            throws SQLException, FMEServerException
    {
        try (ResultSet rs = db_.getSharedResourceIDByName(sharedResName))
        {
            return extractLongId(rs, kResMPDoesNotExist, sharedResName, null);
        }
    }

    private long getCleanupTaskID(String category, String taskName)
            throws SQLException, FMEServerException
    {
        try (ResultSet rs = db_.getCleanupTaskIDByName(category, taskName))
        {
            return extractLongId(rs, kResProjCleanupTaskNotExist, taskName, category);
        }
    }

    /**
     * The connection manager returns the ID as a string, or null. Null becomes NOT_FOUND, and a
     * non-numeric string makes Long.parseLong throw NumberFormatException.
     */
    private long getNamedConnectionID(String ncName)
            throws FMEServerException
    {
            String connectionID = connectionManager_.getNamedConnectionID(ncName);
        if (connectionID == null)
        {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                    resBundle_.getMessage(kResProjNamedConnNotExist, new Object[]{ncName}));
        }
        return Long.parseLong(connectionID);
    }

    /**
     * User account, token and role lookups return Optional, so NOT_FOUND is raised through
     * orElseThrow instead of through a result set helper.
     */
    private UUID getUserAccountID(String userName)
            throws SQLException, FMEServerException
    {
        return db_.getUserAccountID(userName)
            .orElseThrow(() -> new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                           resBundle_.getMessage(kResProjUserAccountNotExist, new Object[]{userName})));
    }

    private UUID getUserTokenID(String userName, String tokenName)
            throws SQLException, FMEServerException
    {
        return db_.getUserTokenIDByName(userName, tokenName)
                  .orElseThrow(() -> new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                                     resBundle_.getMessage(kResProjUserTokenNotExist, new Object[]{userName, tokenName})));
    }

    private UUID getUserRoleID(String roleName)
            throws SQLException, FMEServerException
    {
        return db_.getUserRoleIDByName(roleName)
                  .orElseThrow(() -> new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                        resBundle_.getMessage(kResProjUserRoleNotExist, new Object[]{roleName})));
    }

    private UUID getAppID(String appName)
            throws SQLException, FMEServerException
    {
        try (ResultSet rs = db_.getAppIDByName(appName))
        {
            return extractUUID(rs, kResAppsNotExist, appName, null);
        }
    }

    private UUID getAppSuiteID(String suiteName)
            throws SQLException, FMEServerException
    {
        try (ResultSet rs = db_.getAppSuiteIDByName(suiteName))
        {
            return extractUUID(rs, kResAppSuiteNotExist, suiteName, null);
        }
    }

    private UUID getARAppID(String appName)
            throws SQLException, FMEServerException
    {
        try (ResultSet rs = db_.getARAppID(appName))
        {
            return extractUUID(rs, kResARAppNotExist, appName, null);
        }
    }

    /**
     * Reads column 1 of the first row as a UUID. With no row it throws NOT_FOUND, and the scope
     * decides the message arguments: {item} when the scope is null, {item, scope} otherwise.
     * Example: getScheduleID(category, name) with no match formats the message with the name and
     * then the category.
     */
    private UUID extractUUID(ResultSet rs, int messageKey, String item, String scope)
            throws SQLException, FMEServerException
    {
        if (rs.next()) {
            return db_.getUuid(rs, 1);
        }
        if (scope == null) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                    resBundle_.getMessage(messageKey, new Object[]{item}));
        }
        throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                resBundle_.getMessage(messageKey, new Object[]{item, scope}));
    }

    /**
     * Long-ID version of extractUUID, with the same NOT_FOUND rules.
     */
    private long extractLongId(ResultSet rs, int messageKey, String item, String scope)
            throws SQLException, FMEServerException
    {
        if (rs.next()) {
            return rs.getLong(1);
        }
        if (scope == null) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                    resBundle_.getMessage(messageKey, new Object[]{item}));
        }
        throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                resBundle_.getMessage(messageKey, new Object[]{item, scope}));
    }

    /**
     * Appends the project's items from each link table in this fixed order, which becomes the
     * order of project.getItems(); each reader issues one query. deleteProjectItems clears the
     * same tables.
     */
    private void getProjectItems(IFMEProject project, UUID projectID)
            throws SQLException, FMEServerException
    {
        getSubProjects(project, projectID);
        getRepos(project, projectID);
        getRepoItems(project, projectID);
        getSchedules(project, projectID);
        getTopics(project, projectID);
        getSubscriptions(project, projectID);
        getPublications(project, projectID);
        getSharedResources(project, projectID);
        getSharedResourcePaths(project, projectID);
        getCleanupTasks(project, projectID);
        getNamedConnections(project, projectID);
        getUserAccounts(project, projectID);
        getUserTokens(project, projectID);
        getUserRoles(project, projectID);
        getAutomations(project, projectID);
        getApps(project, projectID);
        getAppSuites(project, projectID);
        getAutomationApps(project, projectID);
        getARApps(project, projectID);
        getStreams(project, projectID);
        getPackages(project, projectID);
        getDeploymentParameters(project, projectID);
    }

    /**
     * Reads links where this project is the parent: column 1 is the child ID and column 2 its
     * name.
     */
    private void getSubProjects(IFMEProject project, UUID projectID)
            throws SQLException
    {
        try (ResultSet rs = db_.getProjectSubProjectIDs(projectID))
        {
            while (rs.next())
            {
                // Sub-projects are stored by ID string, with the child's name from column 2 passed
                // as an extra argument.
                project.addItem(IFMEProjectItem.FMEProjectItemType.PROJECT, null, db_.getUuid(rs, 1).toString(), rs.getString(2));

            }
        }
    }

    private void getRepos(IFMEProject project, UUID projectID)
        throws SQLException
    {
        try (ResultSet rs = db_.getProjectRepos(projectID))
        {
            while (rs.next())
            {
                project.addItem(IFMEProjectItem.FMEProjectItemType.REPOSITORY, null, rs.getString(1));
            }
        }
    }

    private void getRepoItems(IFMEProject project, UUID projectID)
        throws SQLException
    {
        try (ResultSet rs = db_.getProjectRepoItems(projectID))
        {
            while (rs.next())
            {
                String repositoryName = rs.getString(1);
                String itemName = rs.getString(2);
                // The numeric file type from column 3 is compared with the
                // RepositoryManager.FMEFileType codes to pick the item type.
                long fileType = rs.getInt(3);

                IFMEProjectItem.FMEProjectItemType itemType;
                if (fileType == RepositoryManager.FMEFileType.WORKSPACE.getFileType())
                {
                    itemType = IFMEProjectItem.FMEProjectItemType.WORKSPACE;
                }
                else if (fileType == RepositoryManager.FMEFileType.CUSTOMFORMAT.getFileType())
                {
                    itemType = IFMEProjectItem.FMEProjectItemType.CUSTOMFORMAT;
                }
                else if (fileType == RepositoryManager.FMEFileType.CUSTOMTRANSFORMER.getFileType())
                {
                    itemType = IFMEProjectItem.FMEProjectItemType.CUSTOMTRANSFORM;
                }
                else if (fileType == RepositoryManager.FMEFileType.TEMPLATE.getFileType())
                {
                    itemType = IFMEProjectItem.FMEProjectItemType.TEMPLATE;
                }
                else
                {
                    // Rows with an unrecognised file type are logged as a warning and left out
                    // instead of failing the read.
                    msgLogger_.warn(resBundle_.getMessage(kResProjRepoItemUnknownType, new Object[]{project.getName(), itemName}));
                    continue;
                }

                project.addItem(itemType, repositoryName, itemName);
            }
        }
    }

    private void getSchedules(IFMEProject project, UUID projectID)
        throws SQLException
    {
        try (ResultSet rs = db_.getProjectSchedules(projectID))
        {
            while (rs.next())
            {
                project.addItem(IFMEProjectItem.FMEProjectItemType.SCHEDULE, rs.getString(1), rs.getString(2));
            }
        }
    }

    private void getTopics(IFMEProject project, UUID projectID)
        throws SQLException
    {
        try (ResultSet rs = db_.getProjectTopics(projectID))
        {
            while (rs.next())
            {
                project.addItem(IFMEProjectItem.FMEProjectItemType.TOPIC, null, rs.getString(1));
            }
        }
    }

    private void getSubscriptions(IFMEProject project, UUID projectID)
        throws SQLException
    {
        try (ResultSet rs = db_.getProjectSubscriptions(projectID))
        {
            while (rs.next())
            {
                project.addItem(IFMEProjectItem.FMEProjectItemType.SUBSCRIPTION, null, rs.getString(1));
            }
        }
    }

    private void getPublications(IFMEProject project, UUID projectID)
        throws SQLException
    {
        try (ResultSet rs = db_.getProjectPublications(projectID))
        {
            while (rs.next())
            {
                project.addItem(IFMEProjectItem.FMEProjectItemType.PUBLICATION, null, rs.getString(1));
            }
        }
    }

    private void getSharedResources(IFMEProject project, UUID projectID)
        throws SQLException
    {
        try (ResultSet rs = db_.getProjectSharedResources(projectID))
        {
            while (rs.next())
            {
                project.addItem(IFMEProjectItem.FMEProjectItemType.SHAREDRESOURCE, null, rs.getString(1));
            }
        }
    }

    private void getSharedResourcePaths(IFMEProject project, UUID projectID)
        throws SQLException
    {
        try (ResultSet rs = db_.getProjectSharedResourcePaths(projectID))
        {
            while (rs.next())
            {
                // Column 1 is the resource name, used as the scope, and column 2 is the path
                // inside it.
                project.addItem(IFMEProjectItem.FMEProjectItemType.SHAREDRESOURCEPATH, rs.getString(1), rs.getString(2));
            }
        }
    }

    private void getCleanupTasks(IFMEProject project, UUID projectID)
        throws SQLException
    {
        try (ResultSet rs = db_.getProjectCleanupTasks(projectID))
        {
            while (rs.next())
            {
                project.addItem(IFMEProjectItem.FMEProjectItemType.CLEANUPTASK, rs.getString(1), rs.getString(2));
            }
        }
    }

    private void getNamedConnections(IFMEProject project, UUID projectID)
        throws SQLException
    {
        try (ResultSet rs = db_.getProjectNamedConnections(projectID))
        {
            while (rs.next())
            {
                project.addItem(IFMEProjectItem.FMEProjectItemType.NAMEDCONNECTION, null, rs.getString(1));
            }
        }
    }

    private void getUserAccounts(IFMEProject project, UUID projectID)
        throws SQLException
    {
        try (ResultSet rs = db_.getProjectUserAccounts(projectID))
        {
            while (rs.next())
            {
                // Column 2 holds the account name; project items identify accounts by name, not by
                // ID.
                project.addItem(IFMEProjectItem.FMEProjectItemType.USERACCOUNT, null, rs.getString(2));
            }
        }
    }

    private void getUserTokens(IFMEProject project, UUID projectID)
        throws SQLException
    {
        try (ResultSet rs = db_.getProjectUserTokens(projectID))
        {
            while (rs.next())
            {
                project.addItem(IFMEProjectItem.FMEProjectItemType.USERTOKEN, rs.getString(1), rs.getString(2));
            }
        }
    }

    private void getUserRoles(IFMEProject project, UUID projectID)
        throws SQLException
    {
        try (ResultSet rs = db_.getProjectRoles(projectID))
        {
            while (rs.next())
            {
                project.addItem(IFMEProjectItem.FMEProjectItemType.USERROLE, null, rs.getString(2));
            }
        }
    }

    private void getAutomations(IFMEProject project, UUID projectID)
            throws SQLException
    {
        try (ResultSet rs = db_.getProjectAutomations(projectID))
        {
            while (rs.next())
            {
                // Automations keep their name as the scope and their UUID string as the item name,
                // the shape the dependency and deletion code expect.
                project.addItem(IFMEProjectItem.FMEProjectItemType.AUTOMATION, rs.getString(2), db_.getUuid(rs, 1).toString());

            }
        }
    }

    private void getApps(IFMEProject project, UUID projectID)
            throws SQLException
    {
        try (ResultSet rs = db_.getProjectApps(projectID))
        {
            while (rs.next())
            {
                project.addItem(IFMEProjectItem.FMEProjectItemType.APP, null, rs.getString(1));

            }
        }
    }

    private void getAppSuites(IFMEProject project, UUID projectID)
            throws SQLException
    {
        try (ResultSet rs = db_.getProjectAppSuites(projectID))
        {
            while (rs.next())
            {
                project.addItem(IFMEProjectItem.FMEProjectItemType.APPSUITE, null, rs.getString(1));
            }
        }
    }

    private void getAutomationApps(IFMEProject project, UUID projectID)
            throws SQLException
    {
        try (ResultSet rs = db_.getProjectAutomationApps(projectID))
        {
            while (rs.next())
            {
                project.addItem(IFMEProjectItem.FMEProjectItemType.APPAUTOMATION, rs.getString(2), db_.getUuid(rs, 1).toString());
            }
        }
    }

    private void getARApps(IFMEProject project, UUID projectID)
            throws SQLException
    {
        try (ResultSet rs = db_.getProjectARApps(projectID))
        {
            while (rs.next())
            {
                project.addItem(IFMEProjectItem.FMEProjectItemType.APPAR, null, rs.getString(1));
            }
        }
    }

    private void getStreams(IFMEProject project, UUID projectID)
            throws SQLException
    {
        try (ResultSet rs = db_.getProjectStreams(projectID))
        {
            while (rs.next())
            {
                // Streams use the same shape: the name as the scope and the UUID string as the
                // item name.
                project.addItem(IFMEProjectItem.FMEProjectItemType.STREAM, rs.getString(2), db_.getUuid(rs, 1).toString());
            }
        }
    }

    private void getPackages(IFMEProject project, UUID projectID) throws SQLException
    {
        try (ResultSet rs = db_.getProjectPackages(projectID))
        {
            while (rs.next())
            {
                // The stored columns are combined into the full package ID with
                // PackageIdPair.format, column 2 first and then column 1; insertProjectItems
                // parses that string back.
                project.addItem(IFMEProjectItem.FMEProjectItemType.PACKAGE, null,
                                PackageIdPair.format(rs.getString(2), rs.getString(1)));
            }
        }
    }

    private void getDeploymentParameters(IFMEProject project, UUID projectID) throws SQLException
    {
        try (ResultSet rs = db_.getProjectDeploymentParameters(projectID))
        {
            while (rs.next())
            {
                project.addItem(IFMEProjectItem.FMEProjectItemType.DEPLOYMENTPARAMETER, null, rs.getString(1));
            }
        }
    }

    /**
     * Resolves each item's name to its database ID and inserts one link row, and the lookups throw
     * NOT_FOUND when the target is missing. Items are processed in list order, so a failure comes
     * after the earlier links were already written in this transaction.
     */
    private void insertProjectItems(IFMEProject project, UUID projectID, boolean isImport, MessageLogger logger)
            throws SQLException, FMEServerException
    {
        List<IFMEProjectItem> items = project.getItems();
        for (IFMEProjectItem item : items)
        {
            try
            {
                switch (item.getType())
                {
                    case WORKSPACE:
                    case CUSTOMFORMAT:
                    case CUSTOMTRANSFORM:
                    case TEMPLATE:
                        // Repository contents need the repository ID first, because item IDs are
                        // looked up within it.
                        long repositoryID = getRepositoryID(item.getScope());
                        long itemID = getItemID(repositoryID, item.getItemName());
                        db_.insertProjectRepoItem(projectID, itemID);
                        break;
                    case REPOSITORY:
                        // A whole repository is linked by its own ID, looked up from the item name
                        // rather than from the scope.
                        long repoID = getRepositoryID(item.getItemName());
                        db_.insertProjectRepo(projectID, repoID);
                        break;
                    case STREAM:
                        UUID streamID = Utils.toStreamUuid(item.getItemName(), resBundle_);
                        // Streams, automations and automation apps are checked for existence
                        // explicitly, because the item already holds their ID and no name lookup
                        // would fail otherwise.
                        if (!streamManager_.streamExists(streamID))
                        {
                            throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                                    resBundle_.getMessage(kResProjStreamNotExist, new Object[]{item.getItemName()}));
                        }
                        db_.insertProjectStream(projectID, streamID);
                        break;
                    case SCHEDULE:
                        UUID scheduleID = getScheduleID(item.getScope(), item.getItemName());
                        db_.insertProjectSchedule(projectID, scheduleID);
                        break;
                    case APP:
                        UUID appID = getAppID(item.getItemName());
                        db_.insertProjectApp(projectID, appID);
                        break;
                    case APPSUITE:
                        UUID suiteID = getAppSuiteID(item.getItemName());
                        db_.insertProjectAppSuite(projectID, suiteID);
                        break;
                    case AUTOMATION:
                        UUID automationID = Utils.toAutomationUuid(item.getItemName(), resBundle_);
                        // The automation check goes through db_ directly, unlike streams and
                        // automation apps, which ask their managers.
                        if (!db_.automationExists(automationID))
                        {
                            throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                                    resBundle_.getMessage(kResProjAutomationNotExist, new Object[]{item.getItemName()}));
                        }
                        db_.insertProjectAutomation(projectID, automationID);
                        break;
                    case APPAUTOMATION:
                        UUID automationAppID = Utils.toAutomationAppUuid(item.getItemName(), resBundle_);
                        if (!appsManager_.serverAutomationAppExists(automationAppID))
                        {
                            throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                                    resBundle_.getMessage(kResProjAutomationAppNotExist, new Object[]{item.getItemName()}));
                        }
                        db_.insertProjectAutomationApp(projectID, automationAppID);
                        break;
                    case APPAR:
                        UUID arAppID = getARAppID(item.getItemName());
                        db_.insertProjectARApp(projectID, arAppID);
                        break;
                    case PROJECT:
                        // The sub-project must exist. Cycle checking is left to
                        // updateProjectHelper, which runs it after all links are inserted.
                        UUID subProjectID = Utils.toProjectUuid(item.getItemName(), resBundle_);
                        ensureProjectExists(subProjectID);
                        db_.insertProjectSubProject(projectID, subProjectID);
                        break;
                    case TOPIC:
                        long topicID = getTopicID(item.getItemName());
                        db_.insertProjectTopic(projectID, topicID);
                        break;
                    case SUBSCRIPTION:
                        long subscriptionID = getSubscriptionID(item.getItemName());
                        db_.insertProjectSubscription(projectID, subscriptionID);
                        break;
                    case PUBLICATION:
                        long publicationID = getPublicationID(item.getItemName());
                        db_.insertProjectPublication(projectID, publicationID);
                        break;
                    case SHAREDRESOURCE:
                        long sharedResID = getSharedResourceID(item.getItemName());
                        db_.insertProjectSharedResource(projectID, sharedResID);
                        break;
                    case SHAREDRESOURCEPATH:
                        // Shared resource paths link the resource's ID together with the path
                        // text, so the path itself is stored rather than resolved.
                        long pathSharedResID = getSharedResourceID(item.getScope());
                        db_.insertProjectSharedResourcePath(projectID, pathSharedResID, item.getItemName());
                        break;
                    case CLEANUPTASK:
                        long cleanupTaskID = getCleanupTaskID(item.getScope(), item.getItemName());
                        db_.insertProjectCleanupTask(projectID, cleanupTaskID);
                        break;
                    case NAMEDCONNECTION:
                        long namedConnID = getNamedConnectionID(item.getItemName());
                        db_.insertProjectNamedConnection(projectID, namedConnID);
                        break;
                    case USERACCOUNT:
                        UUID userAccountID = getUserAccountID(item.getItemName());
                        db_.insertProjectUserAccount(projectID, userAccountID);
                        break;
                    case USERTOKEN:
                        // Tokens are found by owner (the scope) and token name together.
                        UUID userTokenID = getUserTokenID(item.getScope(), item.getItemName());
                        db_.insertProjectUserToken(projectID, userTokenID);
                        break;
                    case USERROLE:
                        UUID roleID = getUserRoleID(item.getItemName());
                        db_.insertProjectRole(projectID, roleID);
                        break;
                    case PACKAGE:
                        // An unparsable package ID raises UNPROCESSABLE_REQUEST, so it is not
                        // skipped even during import.
                        PackageIdPair pair = PackageIdPair.fromFullId(item.getItemName())
                                .orElseThrow(() -> new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                                        resBundle_.getMessage(kResPackageInvalidId, new Object[]{item.getItemName()})));
                        long packageId = packageManager_.getPackageID(pair.uid, pair.publisherUid)
                                .orElseThrow(() -> new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                                        resBundle_.getMessage(kResProjPackageNotExist, new Object[]{item.getItemName()})));
                        db_.insertProjectPackage(projectID, packageId);
                        break;
                    case DEPLOYMENTPARAMETER:
                        // Missing packages and deployment parameters raise NOT_FOUND, so imports
                        // skip them like other missing targets.
                        long deploymentParameterId = deploymentParameterManager_.getDeploymentParameterId(item.getItemName())
                                .orElseThrow(() -> new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                                        resBundle_.getMessage(kResProjDeploymentParameterNotExist, new Object[]{item.getItemName()})));
                        db_.insertProjectDeploymentParameter(projectID, deploymentParameterId);
                        break;
                }
            }
            catch (FMEServerException e) // only skip items that are not found
            {
                // During import, an item missing on this server is logged to the supplied logger
                // and skipped. Any other error, or any error outside import, aborts the save.
                if (isImport && (e.getExceptionType() == FMEServerException.FMEServerExceptionType.NOT_FOUND))
                {
                    logger.warn(kResMigLogRemoveNotExistItemFromProject, new Object[]{project.getName(), item.getItemName(), item.getType().toString()});
                    continue;
                }
                throw e;
            }
        }
    }

    /**
     * Clears all link tables for the project, the same set getProjectItems reads, so
     * insertProjectItems can rebuild them from scratch.
     */
    private void deleteProjectItems(UUID projectID)
            throws SQLException
    {
        db_.deleteProjectSubProjects(projectID);
        db_.deleteProjectRepos(projectID);
        db_.deleteProjectRepoItems(projectID);
        db_.deleteProjectSchedules(projectID);
        db_.deleteProjectTopics(projectID);
        db_.deleteProjectSubscriptions(projectID);
        db_.deleteProjectPublications(projectID);
        db_.deleteProjectSharedResources(projectID);
        db_.deleteProjectSharedResourcePaths(projectID);
        db_.deleteProjectCleanupTasks(projectID);
        db_.deleteProjectNamedConnections(projectID);
        db_.deleteProjectUserAccounts(projectID);
        db_.deleteProjectUserTokens(projectID);
        db_.deleteProjectRoles(projectID);
        db_.deleteProjectAutomations(projectID);
        db_.deleteProjectApps(projectID);
        db_.deleteProjectAppSuites(projectID);
        db_.deleteProjectAutomationApps(projectID);
        db_.deleteProjectARApps(projectID);
        db_.deleteProjectStreams(projectID);
        db_.deleteProjectPackages(projectID);
        db_.deleteProjectDeploymentParameters(projectID);
    }

    /**
     * Starts a depth-first walk from the project with an empty path. A LinkedHashMap keeps the
     * path in visit order for the error message.
     */
    private void ensureNoCircularDependency(UUID projectID, String projectName)
            throws SQLException, FMEServerException
    {
        checkCycle(projectID, projectName, projectName, new LinkedHashMap<>());
    }

    /**
     * Throws when the walk reaches a project that is already on the current path. Example: A links
     * B and B links A; the path becomes {A, B}, then A is found again and the message lists [A, B]
     * by name. Each node is removed on the way back, so a shared child in a diamond (A links B and
     * C, and both link D) is not mistaken for a cycle.
     */
    private void checkCycle(UUID projectID, String projectName, String rootProjectName,
                            LinkedHashMap<UUID, String> visitedNodes)
            throws SQLException, FMEServerException
    {
        if (visitedNodes.containsKey(projectID))
        { // we have a cycle
            // No exception type is given here; updateProjectHelper rewraps the exception as
            // UNPROCESSABLE_REQUEST.
            throw new FMEServerException(resBundle_.getMessage(kResProjCircularDependency,
                    new Object[]{rootProjectName, visitedNodes.values().toString()}));

        }
        else
        {
            visitedNodes.put(projectID, projectName);
        }

        for (Map.Entry<UUID, String> subProject : getSubProjectIDs(projectID).entrySet())
        {
            checkCycle(subProject.getKey(), subProject.getValue(), rootProjectName, visitedNodes);

        }

        // Removing the node on return keeps visitedNodes limited to the current path.
        visitedNodes.remove(projectID);
    }

    /**
     * Keyed by child ID, with the child's name as the value. Because it is a HashMap, children are
     * visited in no fixed order.
     */
    private Map<UUID, String> getSubProjectIDs(UUID projectID)
            throws SQLException
    {
        Map<UUID, String> projectIDs = new HashMap<>();
        try (ResultSet rs = db_.getProjectSubProjectIDs(projectID))
        {
            while (rs.next())
            {
                projectIDs.put(db_.getUuid(rs, 1), rs.getString(2));

            }
        }

        return projectIDs;
    }

    /**
     * Sharing permission is evaluated once for the whole list. When includeItems is true, each row
     * also runs all the item queries while the outer result set is still open.
     */
    private List<IFMEProject> extractProjectsFromResultSet(IFMEIdentity identity, ResultSet rs, boolean includeItems)
            throws SQLException, FMEServerException
    {
        List<IFMEProject> projects = new ArrayList<>();
        boolean isPermittedToShare = isPermittedToShare(identity);
        while (rs.next())
        {
            IFMEProject project = getProjectHelper(rs, identity, isPermittedToShare);
            if (includeItems)
            {
                // Items are read by the row's ID from column 1, the same column getProjectHelper
                // uses for the project ID.
                getProjectItems(project, db_.getUuid(rs, 1));
            }
            projects.add(project);
        }
        return projects;
    }

    /**
     * Checks a project UID or a hub publisher UID. Example: "my-proj1" passes; "ab" fails the
     * length test, "My-Proj" fails the character test, and "-abc" and "abc-" fail the hyphen test.
     */
    private boolean isLegalUid(String uid)
    {
        // Null and empty are both accepted, so a project may leave either UID unset.
        if (StringUtils.isEmpty(uid))
        {
            // an empty UID is allowed
            return true;
        }
        // The length bounds are inclusive: 3 and 32 characters pass, 2 and 33 fail.
        if (uid.length() < 3 || uid.length() > 32)  // the string is between 3 and 32 characters long
        {
            return false;
        }
        // Uppercase letters, underscores and spaces all fail. Example: "abc_1" is rejected.
        if (!uid.matches("^[a-z\\d-]+$"))  // contains only lowercase letters, digits, and hyphens
        {
            return false;
        }
        if (uid.startsWith("-") || uid.endsWith("-"))  // doesn't start or end with a hyphen
        {
            return false;
        }
        return true;
    }
}
