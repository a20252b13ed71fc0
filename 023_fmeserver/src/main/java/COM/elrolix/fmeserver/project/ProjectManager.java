/*
 * Stores and manages projects, which are named groups of references to other server items such as
 * repositories, workspaces, schedules, topics, shared resources, tokens, apps and streams, with
 * the project rows and their item links kept in the database behind db_. init must run first: it
 * builds the collaborating managers and the temp file system that the item-level operations rely
 * on. Adding, updating and importing a project all go through one validation sequence before the
 * project row is written and each item is resolved to a database ID and linked. Removal can
 * cascade into the listed items, asking each owning manager to delete them and recursing into
 * child projects. testProject only reports problems (permissions, missing items, unsupported
 * resource types), and getProjectDependencies walks stored dependency rows recursively from a
 * workspace, schedule, app, app suite, automation or stream.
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
import COM.elrolix.fmeserver.api.management.security.FMETokenType;
import COM.elrolix.fmeserver.api.management.security.IFMEUserAccount;
import COM.elrolix.fmeserver.api.management.security.IFMEUserToken;
import COM.elrolix.fmeserver.api.namedconnection.FMENamedConnectionParameterType;
import COM.elrolix.fmeserver.api.project.FMEProject;
import COM.elrolix.fmeserver.api.project.FMEProjectDeleteResult;
import COM.elrolix.fmeserver.api.project.FMEProjectDependencyItem;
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
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessorDB;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.namedconnection.NamedConnectionManager;
import COM.elrolix.fmeserver.schedule.FMEScheduleUtils;
import COM.elrolix.fmeserver.schedule.ScheduleManager;
import COM.elrolix.fmeserver.security.FMEAuthorizationHelper;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.fmeserver.security.IFMESecurityConstants;
import COM.elrolix.fmeserver.sharedresource.FMESharedResourceClient;
import COM.elrolix.fmeserver.streams.StreamManager;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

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
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Implements IProjectManager and provides various project management operations.
 */
public class ProjectManager extends FMEServerManagerBase implements IProjectManager, IFMEServerInternalConstants, IFMESecurityConstants {
    /**
     * Every collaborator field from here to fileSys_ stays null until init assigns it.
     * removeProjectItems, testProject, the dependency lookups for named connections and
     * insertProjectItems (through getNamedConnectionID and the stream check) all call into these
     * fields, so those paths need init to have run and returned true.
     */
    private NamedConnectionManager connectionManager_;
    private SharedResourceManager srManager_;
    private SharedResourceFileSystemManager srFileSysManager_;
    private RepositoryManager repositoryManager_;
    private ScheduleManager scheduleManager_;
    private NotificationManager notificationManager_;
    private RelayManager relayManager_;
    private CleanupManager cleanupManager_;
    private COM.elrolix.fmeserver.SecurityManager securityManager_;
    private AutomationManager automationManager_;
    private ServerAppsManager appsManager_;
    private StreamManager streamManager_;
    /**
     * Set once in the constructor and never read directly afterwards; init hands it to the named
     * connection, shared resource, notification, relay, automation and apps managers as they are
     * built.
     */
    private final IFMEEncryptionKeyAccessorDB keyAccessor_;
    /**
     * Supplies the temporary folders and the socket file send and receive used by the icon
     * transfer methods; it is the last object init creates.
     */
    private SystemTempFileSystem fileSys_;

    /**
     * Creates an instance
     */
    public ProjectManager(FMEServerDBConnectionPool db, IFMEAuthorizationProvider authorizationProvider,
                          MessageLogger messageLogger, IFMEResourceBundle resourceBundle, IFMEEncryptionKeyAccessorDB keyAccessor) {
        // Only the key accessor is kept by this class itself; everything else is handed to the
        // base class, and no collaborator manager exists until init is called.
        super(db, messageLogger, resourceBundle, authorizationProvider);
        this.keyAccessor_ = keyAccessor;
    }

    /**
     * @return Boolean true if successfully initialized; false otherwise.
     */
    public boolean init(Properties configProperties, String resourcePath) {
        // Managers are built in a fixed order, and the first one whose own init reports false
        // makes this method log a fatal message and return false at once, so every field assigned
        // after that point remains null. Only the named connection, repository, notification and
        // relay managers have an init step checked here; the others are constructed without one.
        connectionManager_ = new NamedConnectionManager(dbPool_, authorizationProvider_, msgLogger_, resBundle_);
        if (!connectionManager_.init(keyAccessor_)) {
            msgLogger_.fatal(408902);

            return false;
        }

        msgLogger_.inform(408904);

        // The shared resource manager must exist before the file system manager below, because
        // that manager is constructed around it and uses it to resolve resource names.
        srManager_ = new SharedResourceManager(dbPool_, msgLogger_, resBundle_, configProperties, authorizationProvider_, keyAccessor_);
        srFileSysManager_ = new SharedResourceFileSystemManager(srManager_, msgLogger_, resBundle_, resourcePath, configProperties);

        repositoryManager_ = new RepositoryManager(dbPool_, msgLogger_, resBundle_, authorizationProvider_);
        // Returning false here leaves the schedule, notification, relay, cleanup, security,
        // automation, apps and stream managers unassigned, so a caller must not use this object
        // after a false result.
        if (!repositoryManager_.init(configProperties, resourcePath)) {
            msgLogger_.fatal(405401);

            return false;
        }

        msgLogger_.inform(403495);

        // Constructed without an init step, unlike the managers just above, so nothing is logged
        // for it and it cannot fail this method.
        scheduleManager_ = new ScheduleManager(dbPool_, msgLogger_, resBundle_, authorizationProvider_);

        notificationManager_ = new NotificationManager(dbPool_, authorizationProvider_, msgLogger_, resBundle_, keyAccessor_);
        if (!notificationManager_.init(resourcePath)) {
            msgLogger_.fatal(407073);

            return false;
        }
        msgLogger_.inform(407097);

        relayManager_ = new RelayManager(dbPool_, msgLogger_, resBundle_, authorizationProvider_, keyAccessor_);
        if (!relayManager_.init()) {
            msgLogger_.fatal(408208);

            return false;
        }
        msgLogger_.inform(408220);

        cleanupManager_ = new CleanupManager(dbPool_, msgLogger_, resBundle_);

        // The fully qualified name keeps this project type apart from java.lang.SecurityManager;
        // it is created before the apps manager because that manager takes it as a constructor
        // argument.
        securityManager_ = new COM.elrolix.fmeserver.SecurityManager(dbPool_, msgLogger_, resBundle_);

        automationManager_ = new AutomationManager(dbPool_, msgLogger_, resBundle_, keyAccessor_);

        appsManager_ = new ServerAppsManager(dbPool_, authorizationProvider_, msgLogger_, resBundle_, securityManager_, keyAccessor_);
        msgLogger_.inform(411012);

        // The job router manager is a local variable used only to construct the stream manager;
        // this class keeps no reference to it.
        JobRouterManager jobRouterManager_ = new JobRouterManager(dbPool_, msgLogger_, resBundle_);
        streamManager_ = new StreamManager(dbPool_, msgLogger_, resBundle_, jobRouterManager_);

        try {
            // The channel helper gets a resource helper built from the bundle's locale and the
            // resource path, is initialised with two null arguments, and is then passed into the
            // temp file system that the icon transfers use.
            FMEServerTCPIPChannel channelHelper = new FMEServerTCPIPChannel(new FMEServerResourceHelper(resBundle_.getLocale(), resourcePath));
            channelHelper.init(null, null);
            msgLogger_.inform(409141);

            // The temp file system depends on both the channel helper and the shared resource
            // manager, so it has to be the last object built.
            fileSys_ = new SystemTempFileSystem(resBundle_, msgLogger_, channelHelper, srManager_, configProperties);
            fileSys_.init(null);
            msgLogger_.inform(409142);

            return true;
        }
        catch (FMEServerException e) {
            // A failure in this last block is logged through error rather than fatal, using the
            // exception's localized text instead of a message key, and still makes init report
            // false.
            msgLogger_.error(e.getLocalizedMessage());

            return false;
        }
    }

    /**
     * Checks to see if a specified project exists.
     */
    @Override
    public boolean projectExists(final String projectName) throws FMEServerException {
        // Runs the plain existence query through the inherited execute helper; internal callers
        // that are already inside an execute block call projectExistsHelper directly instead.
        return execute(() -> projectExistsHelper(projectName));
    }

    /**
     * A project counts as existing when the ID-by-name query returns at least one row; the result
     * set is closed by try-with-resources whether or not a row is found.
     */
    private boolean projectExistsHelper(final String projectName) throws SQLException {
        try (ResultSet rs = db_.getProjectIDByName(projectName)) {
            return rs.next();
        }
    }

    /**
     * Guard used at the start of get, update, remove and every icon operation so that an unknown
     * name surfaces as a NOT_FOUND exception carrying the project name rather than as an empty
     * result.
     */
    private void ensureProjectExists(final String projectName) throws FMEServerException, SQLException {
        if (!projectExistsHelper(projectName)) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                                         resBundle_.getMessage(409106,
                                                               projectName));
        }
    }

    /**
     * @return the number of projects that exist on the server.
     *         If username is not null, it returns the number of projects that exist on the server created by the user 'username'.
     */
    @Override
    public long getNumProjects(final String userName) throws FMEServerException {
        // The count query is expected to return exactly one row whose first column is the count;
        // if it returns no row the method throws an exception that has no explicit type, unlike
        // the NOT_FOUND and CONFLICT errors used elsewhere.
        return execute(() -> {
            try (ResultSet rs = db_.getNumProjects(userName)) {
                if (rs.next()) {
                    return rs.getLong(1);
                }
                else {
                    throw new FMEServerException(resBundle_.getMessage(409101));
                }
            }
        });
    }

    /**
     * @return the number of projects that are owned by the 'owner'.
     */
    @Override
    public long getNumProjectsByOwner(final String owner) throws FMEServerException {
        // Same single-row count pattern as getNumProjects, but the query is filtered by owner
        // instead of by creating user.
        return execute(() -> {
            try (ResultSet rs = db_.getNumProjectsByOwner(owner)) {
                if (rs.next()) {
                    return rs.getLong(1);
                }
                else {
                    throw new FMEServerException(resBundle_.getMessage(409101));
                }
            }
        });
    }

    /**
     * @return a List of all the projects that exist on the server.
     *         If username is not null, it returns the projects that exist on the server created by the user 'username'.
     */
    @Override
    public List<IFMEProject> getProjectsAll(IFMEIdentity identity, boolean includeItems, final String userName) throws FMEServerException {
        // The projects list is built by extractProjectsFromResultSet; when includeItems is true
        // that helper runs a separate set of item queries for every project row, so large listings
        // cost many additional queries.
        return execute(() -> {
            try (ResultSet rs = db_.getProjectsAll(userName)) {
                return extractProjectsFromResultSet(identity, rs, includeItems);
            }
        });
    }

    /**
     * @return a List of all the projects, up to the 'numResults' limit, that exist on the server.
     *         It excludes the first 'startIndex' of total records.
     *         If username is not an empty string, it returns the projects that exist on the server created by the user 'username'.
     */
    @Override
    public List<IFMEProject> getProjectsAllWithLimit(IFMEIdentity identity, boolean includeItems, final long startIndex, final long numResults,
                                                     final String userName) throws FMEServerException {
        return execute(() -> {
            // Paging is left entirely to the database query; startIndex and numResults are passed
            // through unchanged and not validated here.
            try (ResultSet rs = db_.getProjectsAllWithLimit(userName, startIndex, numResults)) {
                return extractProjectsFromResultSet(identity, rs, includeItems);
            }
        });
    }

    /**
     * @return a List of all the projects that are owned by the 'owner' user that exist on the server.
     */
    @Override
    public List<IFMEProject> getProjectsByOwner(IFMEIdentity identity, boolean includeItems, final String owner)
            throws FMEServerException {
        return execute(() -> {
            // Same as getProjectsAll apart from the owner filter; a result with no rows yields an
            // empty list rather than an error.
            try (ResultSet rs = db_.getProjectsByOwner(owner)) {
                return extractProjectsFromResultSet(identity, rs, includeItems);
            }
        });
    }

    /**
     * Obtains a List of all the projects, up to the 'numResults' limit, that are owned by the 'owner' user that exist on the server.
     * It excludes the first 'startIndex' of total records.
     */
    @Override
    public List<IFMEProject> getProjectsByOwnerWithLimit(IFMEIdentity identity, boolean includeItems, final String owner,
                                                         final long startIndex, final long numResults) throws FMEServerException {
        return execute(() -> {
            try (ResultSet rs = db_.getProjectsByOwnerWithLimit(owner, startIndex, numResults)) {
                return extractProjectsFromResultSet(identity, rs, includeItems);
            }
        });
    }

    /**
     * @return a List of all the recent projects for a given username.
     */
    @Override
    public List<IFMEProject> getRecentProjectsByUser(IFMEIdentity identity, boolean includeItems, final String userName)
            throws FMEServerException {
        return execute(() -> {
            // Recent-project selection is done by the query; this method only maps each returned
            // row to a project object.
            try (ResultSet rs = db_.getRecentProjectsByUser(userName)) {
                return extractProjectsFromResultSet(identity, rs, includeItems);
            }
        });
    }

    /**
     * Obtains a List of recent projects by user, up to the 'numResults' limit, that exist on the server.
     * It excludes the first 'startIndex' of total records.
     */
    @Override
    public List<IFMEProject> getRecentProjectsByUserWithLimit(IFMEIdentity identity, boolean includeItems, final String userName,
                                                              final long startIndex, final long numResults) throws FMEServerException {
        return execute(() -> {
            try (ResultSet rs = db_.getRecentProjectsByUserWithLimit(userName, startIndex, numResults)) {
                return extractProjectsFromResultSet(identity, rs, includeItems);
            }
        });
    }

    /**
     * @return the number of recent projects by user.
     */
    @Override
    public long getNumRecentProjectsByUser(final String userName) throws FMEServerException {
        // The count comes from db_.getNumProjectsByUser, the same single-row pattern as the other
        // count methods, and throws the untyped exception when no row is returned.
        return execute(() -> {
            try (ResultSet rs = db_.getNumProjectsByUser(userName)) {
                if (rs.next()) {
                    return rs.getLong(1);
                }
                else {
                    throw new FMEServerException(resBundle_.getMessage(409101));
                }
            }
        });
    }

    /**
     * Maps the current row of any project query to a project object: column 2 is the name, 3
     * through 7 are strings passed in that order, 8 a timestamp, 9 a string, 10 the owner, 11 a
     * boolean, and 12 and 13 UUIDs read through db_.getUuid. Column 1, the numeric ID, is left for
     * callers that need to load items. The sharing flag comes from isShareable using the identity,
     * the row's owner and a permission flag the caller computed once.
     */
    private IFMEProject getProjectHelper(final ResultSet rs, final IFMEIdentity identity, final boolean isPermittedToShare) throws SQLException {
        String owner = rs.getString(10);
        String projectName = rs.getString(2);
        return new FMEProject(projectName, rs.getString(3), rs.getString(4), rs.getString(5), rs.getString(6),
                              rs.getString(7), rs.getTimestamp(8), db_.getUuid(rs, 12), rs.getString(9), db_.getUuid(rs, 13),
                              owner, isShareable(identity, owner, isPermittedToShare), rs.getBoolean(11));
    }

    /**
     * @return the project with the specified name; throws if the project doesn't exist.
     */
    @Override
    public IFMEProject getProject(final IFMEIdentity identity, final String projectName) throws FMEServerException {
        // Existence is checked first so an unknown name raises NOT_FOUND; the null return below is
        // reached only if the second query finds no row even though the first one did.
        return execute(() -> {
            ensureProjectExists(projectName);

            try (ResultSet rs = db_.getProjectByName(projectName)) {
                if (rs.next()) {
                    // The numeric ID is needed because all item link queries in getProjectItems
                    // are keyed by project ID, not by name.
                    long projectID = rs.getLong(1);

                    IFMEProject project = getProjectHelper(rs, identity, isPermittedToShare(identity));
                    // getProjectItems adds the items to the project object in place, so the object
                    // returned includes the complete item list.
                    getProjectItems(project, projectID);

                    return project;
                }
                else {
                    return null;
                }
            }
        });
    }

    /**
     * Adds a project.
     */
    @Override
    public void addProject(final IFMEProject project, final IFMEIdentity owner) throws FMEServerException {
        // The owner identity's ID is used as both the last save user and the owner, and the save
        // date is the current time.
        execute(() -> addProjectHelper(project, new Date(), owner.getId(), owner.getId()));
    }

    /**
     * Updates a project. Sets these other project fields to the values specified in the FMEProject object.
     */
    @Override
    public void updateProject(final String originalName, final IFMEProject project, final UUID lastSaveUser) throws FMEServerException {
        // The save date is always the current time; originalName locates the stored row while the
        // project object may carry a new name, which makes this the rename path.
        execute(() -> updateProjectHelper(originalName, project, new Date(), lastSaveUser));
    }

    /**
     * Adds the project specified in the IFMEProject object.
     * Includes the lastSaveDate, lastSaveUser, owner values in the import.
     */
    @Override
    public void importProject(final IFMEProject project, final Date lastSaveDate, final UUID lastSaveUser, final UUID owner) throws FMEServerException {
        // Unlike addProject, the caller supplies the save date, save user and owner, so imported
        // values are stored as given instead of being replaced by the current time and caller.
        execute(() -> addProjectHelper(project, lastSaveDate, lastSaveUser, owner));
    }

    /*
     * Updates the project specified in the IFMEProject object.
     * Includes the lastSaveDate and lastSaveUser values in the import.
     * Does NOT update owner.
     */
    @Override
    public void importUpdateProject(final IFMEProject project, final Date lastSaveDate, final UUID lastSaveUser) throws FMEServerException {
        // The project's own name is passed as the original name, so this path cannot rename a
        // project; a project with that name must already exist or ensureProjectExists throws
        // NOT_FOUND.
        execute(() -> updateProjectHelper(project.getName(), project, lastSaveDate, lastSaveUser));
    }

    /**
     * Extracts project version, or return the default version "1.0.0" if user version is not provided in the project.
     */
    private String extractVersion(final IFMEProject project) {
        // StringUtils.isEmpty treats both null and the empty string as empty, so either one is
        // stored as "1.0.0"; any non-empty value, including whitespace, is stored unchanged.
        String version = project.getVersion();
        if (StringUtils.isEmpty(version)) {
            version = "1.0.0";
        }
        return version;
    }

    /**
     * Every check runs before anything is written: name conflict, name legality, project UID,
     * publisher UID, and duplicate shared resource paths. Only after all of them pass is the row
     * inserted and the items linked.
     */
    private void addProjectHelper(final IFMEProject project, final Date lastSaveDate, final UUID lastSaveUser, final UUID owner)
            throws SQLException, FMEServerException {

        String projectName = project.getName();

        // The conflict check comes first, so a request reusing an existing name gets CONFLICT even
        // if that name would also fail the legality check below.
        if (projectExistsHelper(projectName)) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.CONFLICT,
                                         resBundle_.getMessage(409102, projectName));
        }
        // The character list passed as the second message argument is only display text for the
        // error; the legality decision itself is made by FMEServerUtils.isLegalName.
        if (!FMEServerUtils.isLegalName(projectName)) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                                         resBundle_.getMessage(403479,
                                                               projectName, "\\/:*?\"<>|&='+%#"));

        }
        // isLegalUid accepts an empty or null UID, so both UID fields are optional; a non-empty
        // value must satisfy the length and character rules in that method.
        if (!isLegalUid(project.getUid())) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                                         resBundle_.getMessage(409131));
        }
        if (!isLegalUid(project.getFmeHubPublisherUid())) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                                         resBundle_.getMessage(409130));
        }

        // Only duplicate shared resource paths are rejected here; repeated items of other types
        // are not checked on this path.
        ensureNoDuplicateSharedResourcePaths(project);

        try {
            db_.insertProject(projectName, project.getUid(), project.getFmeHubPublisherUid(),
                              project.getDescription(), project.getReadme(), extractVersion(project), lastSaveDate, lastSaveUser);

            // The generated ID is read right after the insert so that every item link and the
            // following permission step refer to the row just created.
            long projectID = db_.getProjectLastInsertID();

            // Each item is resolved to its database ID; the first item that cannot be found throws
            // NOT_FOUND and stops the remaining inserts, which the catch below turns into
            // UNPROCESSABLE_REQUEST.
            insertProjectItems(project, projectID);

            // Add FME Server permissions for the project
            FMEAuthorizationHelper.addSecurityPermissions(db_, "Projects",
                                                          projectName, owner);
        }
        catch (FMEServerException e) {
            // Report any failure while storing the project as an unprocessable request
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, e.getLocalizedMessage());
        }
    }

    /**
     * Renaming is supported: the stored row is found by originalName, while uniqueness and
     * legality checks apply to the new name carried by the project object.
     */
    private void updateProjectHelper(final String originalName, final IFMEProject project, final Date lastSaveDate, final UUID lastSaveUser)
            throws SQLException, FMEServerException {

        // The original project must exist before anything else is checked, so an update of an
        // unknown project reports NOT_FOUND rather than a conflict or validation error.
        ensureProjectExists(originalName);

        String projectName = project.getName();

        // The conflict test is skipped when the name is unchanged, otherwise a project would
        // always conflict with itself. Example: renaming "A" to "B" fails only if a project "B"
        // already exists.
        if (!projectName.equals(originalName) && projectExistsHelper(projectName)) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.CONFLICT,
                                         resBundle_.getMessage(409102, projectName));
        }

        if (!FMEServerUtils.isLegalName(projectName)) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                                         resBundle_.getMessage(403479,
                                                               projectName, "\\/:*?\"<>|&='+%#"));
        }
        if (!isLegalUid(project.getUid())) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                                         resBundle_.getMessage(409131));
        }
        if (!isLegalUid(project.getFmeHubPublisherUid())) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                                         resBundle_.getMessage(409130));
        }

        ensureNoDuplicateSharedResourcePaths(project);

        try {
            // The ID is looked up by the original name because the stored row still carries that
            // name until updateProject below changes it.
            long projectID = getProjectID(originalName);

            db_.updateProject(projectID, projectName, project.getUid(), project.getFmeHubPublisherUid(),
                              project.getDescription(), project.getReadme(), extractVersion(project),
                              lastSaveDate, lastSaveUser);

            // Delete all project items, and then insert the new project items
            deleteProjectItems(projectID);
            insertProjectItems(project, projectID);

            // The permission resource under the "Projects" type is renamed from the original name
            // to the new one; when the name has not changed the same name is passed in every
            // position.
            FMEAuthorizationHelper.updateResourceName(db_, "Projects",
                                                      originalName, projectName, projectName, projectName);

            // The cycle check runs after the new sub-project links are inserted so it walks the
            // updated graph; its exception is caught below and reported as UNPROCESSABLE_REQUEST
            // like the other failures.
            ensureNoCircularDependency(projectID, projectName);
        }
        catch (FMEServerException e) {
            // Report any failure while storing the project as an unprocessable request
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, e.getLocalizedMessage());
        }
    }

    /**
     * Removes a project from the set of all projects.
     */
    @Override
    public IFMEProjectDeleteResult removeProject(final String projectName, final boolean deleteContents, final IFMEIdentity identity)
            throws FMEServerException {

        // With deleteContents the project and its items are loaded before the database rows go
        // away, because afterwards the item list could no longer be read; getProject also throws
        // NOT_FOUND for an unknown name at this point.
        FMEProjectDeleteResult result = new FMEProjectDeleteResult();
        IFMEProject project = null;

        if (deleteContents) {
            // A null identity is passed because only the item list is used here, not the sharing
            // flag computed from the identity.
            project = getProject(null, projectName);
        }

        boolean deleted = execute(() -> {
            ensureProjectExists(projectName);

            // The ID is read before the project row is deleted so that the sub-project links can
            // still be removed by ID afterwards.
            long projectID = getProjectID(projectName);
            boolean d = db_.deleteProjectByName(projectName);
            // Links under this project's ID are removed with it, and the "Projects" permission
            // entries for the name are dropped; the returned flag reflects only the deletion of
            // the project row.
            db_.deleteSubProjectsByID(projectID);
            FMEAuthorizationHelper.removeSecurityPermissions(db_, "Projects", projectName);

            return d;
        });
        result.setIsProjectDeleted(deleted);

        // Contents are removed only after the project row was actually deleted and only when
        // requested; item failures never undo the project deletion and appear solely in the
        // result.
        if (deleted && deleteContents) {
            removeProjectItems(result, project, identity);
        }

        return result;
    }

    /**
     * Walks the loaded items in order, deletes each through the manager that owns its type, and
     * records every item that could not be removed. Items that no longer exist are skipped without
     * being recorded, and child projects are collected for a second pass.
     */
    private void removeProjectItems(final FMEProjectDeleteResult result, final IFMEProject project, final IFMEIdentity identity)
            throws FMEServerException {
        List<IFMEProjectItem> childProjects = new ArrayList<>();

        for (IFMEProjectItem item : project.getItems()) {

            // The permission test runs before the existence test, so an unpermitted item is
            // reported as not deleted even if it no longer exists on the server.
            if (!hasPermissionToDeleteItem(identity, item)) {
                // If user has insufficient authorization, can't proceed to deleting
                result.addItemNotDeleted(item);
                continue;
            }

            switch (item.getType()) {
                case APP: {
                    String appName = item.getItemName();
                    if (appsManager_.serverAppExists(appName)) {
                        if (!appsManager_.removeServerApp(appName)) {
                            result.addItemNotDeleted(item);
                        }
                    }
                    break;
                }

                case APPSUITE: {
                    String suiteName = item.getItemName();
                    if (appsManager_.serverAppSuiteExists(suiteName)) {
                        if (!appsManager_.removeServerAppSuite(suiteName)) {
                            result.addItemNotDeleted(item);
                        }
                    }
                    break;
                }

                case AUTOMATION: {
                    // The item name holds the automation's ID as text and is converted to a UUID;
                    // successfully removed automations are listed separately in the result, unlike
                    // any other item type.
                    UUID automationID = Utils.toAutomationUuid(item.getItemName(), resBundle_);
                    if (automationManager_.automationExists(automationID)) {
                        if (automationManager_.removeAutomation(automationID)) {
                            result.addAutomationDeleted(automationID);
                        }
                        else {
                            result.addItemNotDeleted(item);
                        }
                    }
                    break;
                }

                case CLEANUPTASK: {
                    // For cleanup tasks the item's scope carries the task category and the item
                    // name the task name; both are needed to identify the task.
                    String category = item.getScope();
                    String taskName = item.getItemName();
                    if (cleanupManager_.taskExists(category, taskName)) {
                        if (!cleanupManager_.removeTask(category, taskName)) {
                            result.addItemNotDeleted(item);
                        }
                    }
                    break;
                }

                case CUSTOMFORMAT:
                case CUSTOMTRANSFORM:
                case TEMPLATE:
                case WORKSPACE: {
                    // These four types all live in a repository: the scope is the repository name
                    // and the item name is the file inside it, so one branch handles them all.
                    String repoName = item.getScope();
                    String itemName = item.getItemName();
                    if (repositoryManager_.itemExists(repoName, itemName)) {
                        if (!repositoryManager_.removeItem(repoName, itemName)) {
                            result.addItemNotDeleted(item);
                        }
                    }
                    break;
                }

                case NAMEDCONNECTION: {
                    String connectionName = item.getItemName();
                    if (connectionManager_.namedConnectionExists(connectionName)) {
                        if (!connectionManager_.removeNamedConnection(connectionName)) {
                            result.addItemNotDeleted(item);
                        }
                    }
                    break;
                }

                case PROJECT: {
                    // Child projects are removed after all other items
                    childProjects.add(item);
                    break;
                }

                case PUBLICATION: {
                    String publication = item.getItemName();
                    if (relayManager_.publicationExists(publication)) {
                        // Publications are removed through a separate internal session of type
                        // Relayer instead of relayManager_, which is only used for the existence
                        // check; the session is closed in finally even if removal throws.
                        IFMEServerSession session = null;
                        try {
                            session = InternalClient.connect(Configuration.SessionType.Relayer);
                            if (!session.getRelayManager().removePublication(publication)) {
                                result.addItemNotDeleted(item);
                            }
                        }
                        finally {
                            if (session != null) {
                                session.close();
                            }
                        }
                    }
                    break;
                }

                case REPOSITORY: {
                    String repoName = item.getItemName();
                    if (repositoryManager_.repositoryExists(repoName)) {
                        if (!repositoryManager_.removeRepository(repoName)) {
                            result.addItemNotDeleted(item);
                        }
                    }
                    break;
                }

                case SCHEDULE: {
                    // As with cleanup tasks, the scope is the category; removal goes through an
                    // internal Scheduler session that is closed in finally whatever happens.
                    String category = item.getScope();
                    String taskName = item.getItemName();
                    if (scheduleManager_.taskExists(category, taskName)) {
                        IFMEServerSession session = null;
                        try {
                            session = InternalClient.connect(Configuration.SessionType.Scheduler);
                            if (!session.getScheduleManager().removeTask(category, taskName)) {
                                result.addItemNotDeleted(item);
                            }
                        }
                        finally {
                            if (session != null) {
                                session.close();
                            }
                        }
                    }
                    break;
                }

                case SHAREDRESOURCE: {
                    String resourceName = item.getItemName();
                    if (srManager_.sharedResourceExists(resourceName)) {
                        if (!srManager_.removeSharedResource(resourceName)) {
                            result.addItemNotDeleted(item);
                        }
                    }
                    break;
                }

                case SHAREDRESOURCEPATH: {
                    // The scope names the shared resource and the item name is the path inside it,
                    // wrapped in a path object for the existence check and the delete call.
                    String resourceName = item.getScope();
                    IFMEPath resourcePath = new FMEPath(item.getItemName());
                    if (srFileSysManager_.exists(resourceName, resourcePath)) {
                        if (!srFileSysManager_.delete(resourceName, resourcePath, true)) {
                            result.addItemNotDeleted(item);
                        }
                    }
                    break;
                }

                case STREAM: {
                    // The item name is parsed as a stream UUID; the stream is handed to
                    // markForDeletion, and only a false return from that call is reported.
                    UUID streamId = Utils.toUuid(item.getItemName(), resBundle_, 411314);
                    if (streamManager_.streamExists(streamId)) {
                        if (!streamManager_.markForDeletion(streamId)) {
                            result.addItemNotDeleted(item);
                        }
                    }
                    break;
                }

                case SUBSCRIPTION: {
                    String subscription = item.getItemName();
                    if (notificationManager_.subscriptionExists(subscription)) {
                        if (!notificationManager_.removeSubscription(subscription)) {
                            result.addItemNotDeleted(item);
                        }
                    }
                    break;
                }

                case TOPIC: {
                    String topicName = item.getItemName();
                    if (notificationManager_.topicExists(topicName)) {
                        if (!notificationManager_.removeTopic(topicName)) {
                            result.addItemNotDeleted(item);
                        }
                    }
                    break;
                }

                case USERACCOUNT: {
                    String userName = item.getItemName();
                    // The caller's own account is never removed and is always reported as not
                    // deleted; this check comes before the existence check.
                    if (userName.equals(identity.getUserName())) {
                        result.addItemNotDeleted(item);
                        break;
                    }

                    if (securityManager_.userAccountExists(userName)) {
                        // The caller's user name is passed as the first argument; a null return
                        // from removeUserAccount, not a boolean, signals failure here.
                        IFMEUserAccount account = securityManager_.removeUserAccount(identity.getUserName(), userName);
                        if (account == null) {
                            result.addItemNotDeleted(item);
                        }
                    }
                    break;
                }

                case USERROLE: {
                    String roleName = item.getItemName();
                    // A role the caller currently holds is never removed, so the caller cannot
                    // take away their own role through project deletion.
                    if (identity.getRoles().contains(roleName)) {
                        result.addItemNotDeleted(item);
                        break;
                    }

                    if (securityManager_.userRoleExists(roleName)) {
                        if (!securityManager_.removeUserRole(roleName)) {
                            result.addItemNotDeleted(item);
                        }
                    }
                    break;
                }

                case USERTOKEN: {
                    // Tokens are identified by the owning user name in the scope plus the token
                    // name.
                    String userName = item.getScope();
                    String tokenName = item.getItemName();
                    if (securityManager_.userTokenExists(userName, tokenName)) {
                        if (!securityManager_.removeUserToken(userName, tokenName)) {
                            result.addItemNotDeleted(item);
                        }
                    }
                    break;
                }
            }
        }

        // Each child is removed recursively with deleteContents set to true, so its own items and
        // grandchildren go too. The existence check skips a child that an earlier iteration
        // already deleted, for example one listed twice, instead of failing on it.
        for (IFMEProjectItem childProject : childProjects) {
            String projectName = childProject.getItemName();
            if (projectExists(projectName)) {
                IFMEProjectDeleteResult childProjectDeleteResult = removeProject(projectName, true, identity);
                if (!childProjectDeleteResult.isProjectDeleted()) {
                    result.addItemNotDeleted(childProject);
                }
                // Items the child could not delete are copied into this result, so the top-level
                // caller sees failures from every level of nesting in one list.
                for (IFMEProjectItem itemNotDeleted : childProjectDeleteResult.getItemsNotDeleted()) {
                    result.addItemNotDeleted(itemNotDeleted);
                }
            }
        }
    }

    /**
     * Decides deletion rights per item: user accounts and roles need superuser rights, a token may
     * be removed by its owner or a superuser, and every other type is mapped to a resource type,
     * resource name and remove action for the authorization provider. Example: a WORKSPACE in
     * repository "Samples" becomes resource ("repository", "Samples") with action
     * "REP_REMOVE_ITEM".
     */
    private boolean hasPermissionToDeleteItem(final IFMEIdentity identity, final IFMEProjectItem item) {
        String securityResourceType = "";
        String securityResourceName = "";
        String securityAction = "";

        String itemName = item.getItemName();
        String scope = item.getScope();

        // These three types return before the switch, so the switch never sees them and has no
        // cases for them.
        if (item.getType() == IFMEProjectItem.FMEProjectItemType.USERACCOUNT ||
                item.getType() == IFMEProjectItem.FMEProjectItemType.USERROLE) {
            return authorizationProvider_.isSuperUser(identity);
        }
        else if (item.getType() == IFMEProjectItem.FMEProjectItemType.USERTOKEN) {
            // The token's scope holds the owning user name, which is compared with the caller's
            // user name.
            return scope.equals(identity.getUserName()) || authorizationProvider_.isSuperUser(identity);
        }

        switch (item.getType()) {
            case APP: {
                securityResourceType = "serverapp";
                securityResourceName = itemName;
                securityAction = "APP_REMOVE";
                break;
            }

            case APPSUITE: {
                securityResourceType = "serverappsuite";
                securityResourceName = itemName;
                securityAction = "APP_SUITE_REMOVE";
                break;
            }

            case AUTOMATION: {
                securityResourceType = "automation";
                securityResourceName = itemName;
                securityAction = "AUTOMATION_REMOVE";
                break;
            }

            case CLEANUPTASK: {
                // Cleanup tasks are checked against the fixed category "Cleanup" regardless of the
                // task's own scope.
                securityResourceType = "category";
                securityResourceName = "Cleanup";
                securityAction = "CU_REMOVETASK";
                break;
            }

            case CUSTOMFORMAT:
            case CUSTOMTRANSFORM:
            case TEMPLATE:
            case WORKSPACE: {
                securityResourceType = "repository";
                // Repository items are authorised on their containing repository (the scope), not
                // on the individual file name.
                securityResourceName = scope;
                securityAction = "REP_REMOVE_ITEM";
                break;
            }

            case NAMEDCONNECTION: {
                securityResourceType = "namedconnection";
                securityResourceName = itemName;
                securityAction = "NC_NAMEDCONNECTION_REMOVE";
                break;
            }

            case PROJECT: {
                securityResourceType = "project";
                securityResourceName = itemName;
                securityAction = "PROJ_REMOVEPROJECT";
                break;
            }

            case PUBLICATION: {
                securityResourceType = "publication";
                securityResourceName = itemName;
                securityAction = "RM_REMOVE_PUBLISHERCONFIG";
                break;
            }

            case REPOSITORY: {
                securityResourceType = "repository";
                securityResourceName = itemName;
                securityAction = "REP_REMOVE_REPOSITORY";
                break;
            }

            case SCHEDULE: {
                securityResourceType = "schedule";
                // Schedules are authorised by a combined name built from category and task name,
                // which must match how schedule permissions are named.
                securityResourceName = FMEScheduleUtils.getNameID(scope, itemName);
                securityAction = "SCHEDULE_REMOVE_TASK";
                break;
            }

            case SHAREDRESOURCE: {
                securityResourceType = "sharedresource";
                securityResourceName = itemName;
                securityAction = "SR_REMOVE_SR";
                break;
            }

            case SHAREDRESOURCEPATH: {
                securityResourceType = "sharedresource";
                // Paths are authorised on the shared resource named by the scope, using the delete
                // action rather than the action used to remove a whole resource.
                securityResourceName = scope;
                securityAction = "SR_DELETE";
                break;
            }

            case STREAM: {
                securityResourceType = "stream";
                securityResourceName = itemName;
                securityAction = "STREAM_REMOVE";
                break;
            }

            case SUBSCRIPTION: {
                securityResourceType = "subscription";
                securityResourceName = itemName;
                securityAction = "NM_REMOVE_CONFIG";
                break;
            }

            case TOPIC: {
                securityResourceType = "topic";
                securityResourceName = itemName;
                securityAction = "NM_REMOVE_TOPIC";
                break;
            }
        }

        try {
            // Any authorization exception is treated as a denial, so the item ends up reported as
            // not deleted rather than aborting the whole removal.
            return authorizationProvider_.isPermitted(identity, Arrays.asList(securityResourceType, securityResourceName),
                                                      Collections.singletonList(securityAction));
        }
        catch (FMEServerAuthorizationException e) {
            return false;
        }
    }

    /**
     * Retrieves the icon for the project with the specified name.
     */
    @Override
    public void getProjectIcon(final String projectName, final SocketChannel channel, final boolean enableCRCChecking)
            throws FMEServerException {
        // Streams the stored icon bytes to the channel by writing them to an "icon.png" file in a
        // fresh temp folder and sending that file; the folder is deleted in finally whether the
        // send succeeds or not.
        execute(() -> {
            ensureProjectExists(projectName);

            try (ResultSet rs = db_.getProjectIcon(projectName)) {
                if (rs.next()) {
                    byte[] iconBytes = rs.getBytes(1);
                    // A project row with no stored icon yields NOT_FOUND with the icon-specific
                    // message, while a missing project row yields the general project message
                    // further down.
                    if (iconBytes == null) {
                        throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                                                     resBundle_.getMessage(409132, projectName));
                    }

                    String tmpFolder = null;
                    try {
                        tmpFolder = fileSys_.getTempFolder();
                        File file = new File(tmpFolder, "icon.png");
                        FileUtils.writeByteArrayToFile(file, iconBytes);

                        fileSys_.sendFile(channel, file.getPath(), enableCRCChecking);
                    }
                    catch (IOException e) {
                        // IOExceptions from writing the temp file are wrapped in a server
                        // exception so execute only has to deal with server and SQL exceptions.
                        throw new FMEServerException(e);
                    }
                    finally {
                        if (tmpFolder != null) {
                            fileSys_.deleteTempFolder(tmpFolder);
                        }
                    }
                }
                else {
                    throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                                                 resBundle_.getMessage(409106, projectName));
                }
            }
        });
    }

    /**
     * Updates the project icon to the file received on the given channel.
     *
     * @param projectName The name of the project to update the icon for.
     * @param channel A channel on which we'll receive the file bytes.
     * @param enableCRCChecking the boolean true to enables CRC.
     */
    @Override
    public void updateProjectIcon(final String projectName, final SocketChannel channel, final boolean enableCRCChecking)
            throws FMEServerException {
        // Receives the uploaded file into a temp folder, validates it, and stores its bytes; a
        // validation failure throws before the database is touched, and the temp folder is removed
        // in every case.
        execute(() -> {
            ensureProjectExists(projectName);

            String tmpFolder = null;
            try {
                tmpFolder = fileSys_.getTempFolder();
                File file = new File(tmpFolder, "icon.png");
                fileSys_.receiveFile(channel, file.getPath(), enableCRCChecking);

                // Validation runs on the received file rather than the channel, so size and image
                // checks see exactly what would be stored.
                ensureValidProjectIcon(file);
                db_.updateProjectIcon(projectName, FileUtils.readFileToByteArray(file));
            }
            catch (IOException e) {
                throw new FMEServerException(e);
            }
            finally {
                if (tmpFolder != null) {
                    fileSys_.deleteTempFolder(tmpFolder);
                }
            }
        });
    }

    /**
     * Exports the project icon to the specified file.
     */
    @Override
    public boolean exportProjectIcon(final String projectName, final File targetFile) throws FMEServerException {
        // Returns true only when icon bytes were written to targetFile; a project with no icon
        // returns false rather than throwing, unlike getProjectIcon.
        return execute(() -> {
            ensureProjectExists(projectName);

            try (ResultSet rs = db_.getProjectIcon(projectName)) {
                if (rs.next()) {
                    byte[] iconBytes = rs.getBytes(1);

                    if (iconBytes != null) {
                        try {
                            FileUtils.writeByteArrayToFile(targetFile, iconBytes);
                            return true;
                        }
                        catch (IOException e) {
                            throw new FMEServerException(e);
                        }
                    }
                }
            }

            // If no icon stored for this project, return false
            return false;
        });
    }

    /**
     * Imports the project icon from the specified file.
     */
    @Override
    public void importProjectIcon(final String projectName, final File sourceFile) throws FMEServerException {
        // Applies the same size, format and shape checks as an upload before reading the file and
        // replacing the stored icon.
        execute(() -> {
            ensureProjectExists(projectName);

            ensureValidProjectIcon(sourceFile);

            try {
                db_.updateProjectIcon(projectName, FileUtils.readFileToByteArray(sourceFile));
            }
            catch (IOException e) {
                throw new FMEServerException(e);
            }
        });
    }

    /**
     * Removes the project icon for the project with the specified name, if one exists.
     */
    @Override
    public void removeProjectIcon(final String projectName) throws FMEServerException {
        // The project must exist, but no check is made that an icon is stored, so removing a
        // missing icon is not reported as an error.
        execute(() -> {
            ensureProjectExists(projectName);

            db_.deleteProjectIcon(projectName);
        });
    }

    /**
     * @return a recursive list of dependencies for a given project item.
     * If the root type is not supported, an empty list will be returned.
     */
    @Override
    public List<IFMEProjectDependencyItem> getProjectDependencies(final String rootType, final String scope, final String name)
            throws FMEServerException {
        // rootType is also passed as the root context, and that context stays fixed through the
        // whole recursion so connection and token handling depend on where the walk started.
        return execute(() -> getProjectDependenciesHelper(rootType, scope, name, rootType));
    }

    /**
     * Dispatches on the root type to one of six lookups, each of which throws NOT_FOUND when its
     * root item does not exist. Every returned dependency is then expanded by recursing on its own
     * type. Example: a SCHEDULE root returns a WORKSPACE dependency, which is expanded into that
     * workspace's connections and shared resources.
     */
    private List<IFMEProjectDependencyItem> getProjectDependenciesHelper(final String rootType, final String scope, final String name,
                                                                         final String rootContext)
            throws FMEServerException, SQLException {
        List<IFMEProjectDependencyItem> dependencies;

        switch (rootType) {
            case "WORKSPACE": {
                dependencies = getProjectDependenciesForWorkspace(scope, name, rootContext);
                break;
            }
            case "AUTOMATION": {
                dependencies = getProjectDependenciesForAutomation(name, rootContext);
                break;
            }
            case "SCHEDULE": {
                dependencies = getProjectDependenciesForSchedule(scope, name, rootContext);
                break;
            }
            case "APP": {
                dependencies = getProjectDependenciesForApp(name, rootContext);
                break;
            }
            case "APPSUITE": {
                dependencies = getProjectDependenciesForAppSuite(name, rootContext);
                break;
            }
            case "STREAM": {
                dependencies = getProjectDependenciesForStream(name, rootContext);
                break;
            }
            default:
                // Unsupported root types end the walk with an empty list; this is also how the
                // recursion stops for dependency types that toRootType maps to "".
                return Collections.emptyList();
        }

        for (IFMEProjectDependencyItem dependency : dependencies) {
            // only dependencies of type APP, SCHEDULE or WORKSPACE have further dependencies of their own
            dependency.addDependencies(getProjectDependenciesHelper(toRootType(dependency.getType()), dependency.getScope(), dependency.getItemName(), rootContext));
        }

        return dependencies;
    }

    /**
     * Any type other than the three listed maps to "", which getProjectDependenciesHelper turns
     * into an empty list.
     */
    private String toRootType(final IFMEProjectDependencyItem.FMEProjectDependencyItemType type) {
        switch (type) {
            case APP:
                return "APP";
            case SCHEDULE:
                return "SCHEDULE";
            case WORKSPACE:
                return "WORKSPACE";
            default:
                return "";
        }
    }

    private List<IFMEProjectDependencyItem> getProjectDependenciesForAutomation(final String automationId, final String rootContext)
            throws FMEServerException, SQLException {
        // The automation ID string is converted to a UUID and the automation must exist before its
        // dependency rows are read.
        UUID uuid = Utils.toAutomationUuid(automationId, resBundle_);
        if (!db_.getAutomation(uuid).isPresent()) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                                         resBundle_.getMessage(410103));
        }
        try (ResultSet rs = db_.getAllDependenciesForAutomation(uuid)) {
            return extractProjectDependencyItems(rs, rootContext);
        }
    }

    private List<IFMEProjectDependencyItem> getProjectDependenciesForSchedule(final String category, final String name, final String rootContext)
            throws FMEServerException, SQLException {
        // This lookup signals a missing schedule with -1 rather than an exception, so the sentinel
        // is checked explicitly here.
        long taskId = db_.getScheduleTaskID(category, name);
        if (taskId == -1L) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                                         resBundle_.getMessage(406420, category, name));
        }
        try (ResultSet rs = db_.getAllDependenciesForSchedule(taskId)) {
            return extractProjectDependencyItems(rs, rootContext);
        }
    }

    private List<IFMEProjectDependencyItem> getProjectDependenciesForApp(final String name, final String rootContext)
            throws FMEServerException, SQLException {
        // getAppID throws NOT_FOUND through extractId when no app has this name, so no separate
        // existence check is needed.
        long appID = getAppID(name);
        try (ResultSet rs = db_.getAllDependenciesForApp(appID)) {
            return extractProjectDependencyItems(rs, rootContext);
        }
    }

    private List<IFMEProjectDependencyItem> getProjectDependenciesForAppSuite(final String name, final String rootContext)
            throws FMEServerException, SQLException {
        long suiteID = getAppSuiteID(name);
        try (ResultSet rs = db_.getAllDependenciesForAppSuite(suiteID)) {
            return extractProjectDependencyItems(rs, rootContext);
        }
    }

    private List<IFMEProjectDependencyItem> getProjectDependenciesForStream(final String streamId, final String rootContext)
            throws FMEServerException, SQLException {
        // The stream ID is parsed to a UUID, and the stream must exist before its dependency rows
        // are read.
        UUID uuid = Utils.toUuid(streamId, resBundle_, 411314);
        if (!db_.getStream(uuid).isPresent()) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                                         resBundle_.getMessage(411315, uuid));
        }
        try (ResultSet rs = db_.getAllDependenciesForStream(uuid)) {
            return extractProjectDependencyItems(rs, rootContext);
        }
    }

    private List<IFMEProjectDependencyItem> getProjectDependenciesForWorkspace(final String repoName, final String workspaceName, final String rootContext)
            throws FMEServerException, SQLException {
        // Two lookups resolve the workspace: the repository ID by name, then the item ID inside
        // that repository; either can throw NOT_FOUND.
        long repoID = getRepositoryID(repoName);
        long workspaceID = getItemID(repoID, workspaceName);
        try (ResultSet rs = db_.getAllDependenciesForWorkspace(workspaceID)) {
            return extractProjectDependencyItems(rs, rootContext);
        }
    }

    /*
     * Extracts the dependency items described by the rows of the result set.
     */
    private List<IFMEProjectDependencyItem> extractProjectDependencyItems(final ResultSet rs, final String rootContext) throws SQLException, FMEServerException {
        // Each row gives a dependency type in column 1 and an identifier in column 2. Known types
        // are resolved to items, with unresolvable ones producing null and being skipped; unknown
        // types are ignored entirely. Shared resource paths and user tokens may each contribute
        // several items.
        List<IFMEProjectDependencyItem> dependencies = new ArrayList<>();
        while (rs.next()) {

            IFMEProjectDependencyItem item = null;

            String dependencyType = rs.getString(1);
            String dependencyId = rs.getString(2);
            switch (dependencyType) {
                case "WORKSPACE": {
                    item = getDependentWorkspaceItem(dependencyId);
                    break;
                }
                case "TOPIC": {
                    item = getDependentTopicItem(dependencyId);
                    break;
                }
                case "CONNECTION": {
                    item = getDependentConnectionItem(rs, dependencyId, rootContext);
                    break;
                }
                case "SHAREDRESOURCEPATH": {
                    List<IFMEProjectDependencyItem> items = getDependentSharedResources(dependencyId);
                    dependencies.addAll(items);
                    break;
                }
                case "SERVERAPP": {
                    item = getDependentServerAppItem(dependencyId);
                    break;
                }
                case "USERTOKEN": {
                    // The token identifier must be a valid UUID string; UUID.fromString throws
                    // IllegalArgumentException otherwise.
                    List<IFMEProjectDependencyItem> items = getDependentUserTokenItems(UUID.fromString(dependencyId), rootContext);
                    dependencies.addAll(items);
                    break;
                }
                case "USERACCOUNT": {
                    item = getDependentUserAccountItem(dependencyId);
                    break;
                }
            }

            if (item != null) {
                dependencies.add(item);
            }
        }

        // remove any duplicate shared resource connection dependencies
        removeDuplicateResourceConnections(dependencies);

        return dependencies;
    }

    /**
     * Keeps the first SHAREDRESOURCECONNECTION item for each name and removes later ones, leaving
     * items of other types untouched. Example: two workspace rows both referring to a resource
     * "Data" of a non-file type produce two connection items named "Data", and only the first
     * remains.
     */
    private void removeDuplicateResourceConnections(final List<IFMEProjectDependencyItem> dependencyItems) {
        Set<String> resourceConnections = new HashSet<>();
        Iterator<IFMEProjectDependencyItem> dependencyItemsIterator = dependencyItems.iterator();
        while (dependencyItemsIterator.hasNext()) {
            IFMEProjectDependencyItem dependencyItem = dependencyItemsIterator.next();
            if (dependencyItem.getType().equals(IFMEProjectDependencyItem.FMEProjectDependencyItemType.SHAREDRESOURCECONNECTION)) {
                String resourceConnection = dependencyItem.getItemName();
                if (resourceConnections.contains(resourceConnection)) {
                    dependencyItemsIterator.remove();
                }
                else {
                    resourceConnections.add(resourceConnection);
                }
            }
        }
    }

    private IFMEProjectDependencyItem getDependentConnectionItem(final ResultSet rs, final String dependencyId, final String rootContext)
            throws FMEServerException, SQLException {
        // Connection rows are dropped when the walk started at an app, app suite or automation;
        // app roots pick up named connections through their tokens instead.
        boolean isAppDependencyRoot = rootContext.equals("APP") || rootContext.equals("APPSUITE");
        if (isAppDependencyRoot || rootContext.equals("AUTOMATION")) {
            return null;
        }

        // skip named connections that are not known to this server
        if (!connectionManager_.namedConnectionExists(dependencyId)) {
            return null;
        }

        // Column 3 is used as an index into the parameter type enum's values, and that constant's
        // name becomes the item's scope.
        int dependencyParameterType = rs.getInt(3);
        String scope = FMENamedConnectionParameterType.values()[dependencyParameterType].name();
        return new FMEProjectDependencyItem(IFMEProjectDependencyItem.FMEProjectDependencyItemType.CONNECTION, scope, dependencyId);
    }

    /**
     * Collects the named connections a server app token gives access to; a null token ID yields an
     * empty list, and rows of any other category are ignored.
     */
    private List<IFMEProjectDependencyItem> getServerAppTokenDependencies(final UUID tokenID) throws SQLException {
        List<IFMEProjectDependencyItem> dependencies = new ArrayList<>();

        // A server app may declare a token but not use any resources.
        if (tokenID != null) {
            // Only the named connection resources of the token are tracked as dependencies.
            try (ResultSet rs = db_.getAppResourcesByTokenID(tokenID)) {
                while (rs.next()) {
                    String appResourceName = rs.getString(1);
                    String categoryName = rs.getString(2);
                    if (categoryName.equals("NamedConnections")) {
                        // These connection items are built with no scope, unlike the ones from
                        // getDependentConnectionItem, which carry the parameter type name.
                        dependencies.add(new FMEProjectDependencyItem(IFMEProjectDependencyItem.FMEProjectDependencyItemType.CONNECTION, appResourceName));
                    }
                }
            }
        }

        return dependencies;
    }

    private IFMEProjectDependencyItem getDependentTopicItem(final String topicID) throws SQLException {
        // The identifier is parsed as a long, so a non-numeric value throws NumberFormatException;
        // a missing topic returns null and is dropped by the caller.
        try (ResultSet rs = db_.getTopicNameByID(Long.parseLong(topicID))) {
            if (rs.next()) {
                String topicName = rs.getString(1);
                return new FMEProjectDependencyItem(IFMEProjectDependencyItem.FMEProjectDependencyItemType.TOPIC, null, topicName);
            }
            return null;
        }
    }

    private IFMEProjectDependencyItem getDependentWorkspaceItem(final String itemID) throws SQLException {
        // Column 1 is the repository name, used as the scope, and column 2 the workspace name.
        try (ResultSet rs = db_.getItemNameAndRepositoryByID(Long.parseLong(itemID))) {
            if (rs.next()) {
                String repositoryName = rs.getString(1);
                String itemName = rs.getString(2);
                return new FMEProjectDependencyItem(IFMEProjectDependencyItem.FMEProjectDependencyItemType.WORKSPACE, repositoryName, itemName);
            }
            return null;
        }
    }

    /*
     * Extracts shared resource dependency items from a resourcePath.
     * For file-based shared resources, a shared resource path item is returned (e.g., Samples/datasets/camera.tab).
     * For other types of shared resource, a shared resource connection item is returned.
     */
    private List<IFMEProjectDependencyItem> getDependentSharedResources(final String resourcePath) throws SQLException {
        // Splits the stored path into resource name and subpath; if it cannot be split, or the
        // resource is unknown, nothing is returned. A resource of type "FILE" yields a path item
        // scoped by the resource name; any other type yields a single connection item named after
        // the resource.
        List<IFMEProjectDependencyItem> dependencyItems = new ArrayList<>();

        String[] sharedResourceParts = FMESharedResourceClient.getSharedResourcePartsFromUnresolvedPath(resourcePath);
        if (sharedResourceParts != null) {
            String resourceName = sharedResourceParts[0];
            String subpath = sharedResourceParts[1];

            try (ResultSet rs = db_.getSharedResourceTypeByResourceName(resourceName)) {
                if (rs.next()) {
                    String resourceType = rs.getString(1);

                    if (resourceType.equals("FILE")) {
                        IFMEProjectDependencyItem resourcePathItem = new FMEProjectDependencyItem(IFMEProjectDependencyItem.FMEProjectDependencyItemType.SHAREDRESOURCEPATH, resourceName, subpath);
                        dependencyItems.add(resourcePathItem);
                    }
                    else {
                        IFMEProjectDependencyItem resourceConnectionItem = new FMEProjectDependencyItem(IFMEProjectDependencyItem.FMEProjectDependencyItemType.SHAREDRESOURCECONNECTION, resourceName);
                        dependencyItems.add(resourceConnectionItem);
                    }
                }
            }
        }

        return dependencyItems;
    }

    private IFMEProjectDependencyItem getDependentUserAccountItem(final String userIdString) throws SQLException, FMEServerException {
        // The ID string is converted to a user account UUID; if no account has that ID the
        // Optional is empty and null is returned, so the caller skips it.
        UUID userID = Utils.toUserAccountUuid(userIdString, resBundle_);
        return db_.getUserAccountName(userID)
                .map(userName -> new FMEProjectDependencyItem(IFMEProjectDependencyItem.FMEProjectDependencyItemType.USERACCOUNT, null, userName))
                .orElse(null);
    }

    /**
     * Adds the token itself and, when the walk started at an app or app suite, the named
     * connections that the token grants; a token that cannot be found contributes nothing.
     */
    private List<IFMEProjectDependencyItem> getDependentUserTokenItems(final UUID tokenID, final String rootContext) throws SQLException {
        List<IFMEProjectDependencyItem> tokenItems = new ArrayList<>();
        IFMEProjectDependencyItem tokenItem = getUserTokenDependencyItem(tokenID);

        if (tokenItem != null) {
            tokenItems.add(tokenItem);

            // When tracking server app dependencies, need to track into the server app token dependencies also.
            boolean isAppDependencyRoot = rootContext.equals("APP") || rootContext.equals("APPSUITE");
            if (isAppDependencyRoot) {
                tokenItems.addAll(getServerAppTokenDependencies(tokenID));
            }
        }

        return tokenItems;
    }

    private IFMEProjectDependencyItem getUserTokenDependencyItem(final UUID tokenID) throws SQLException {
        // Column 1 is the owning user name, stored as the scope, and column 2 the token name.
        try (ResultSet rs = db_.getUserTokenNameByID(tokenID)) {
            if (rs.next()) {
                String userName = rs.getString(1);
                String tokenName = rs.getString(2);
                return new FMEProjectDependencyItem(IFMEProjectDependencyItem.FMEProjectDependencyItemType.USERTOKEN, userName, tokenName);
            }
            return null;
        }
    }

    private IFMEProjectDependencyItem getDependentServerAppItem(final String appID) throws SQLException {
        // The app ID string is parsed as a long; a missing app yields null and is dropped by the
        // caller.
        try (ResultSet rs = db_.getAppNameByID(Long.parseLong(appID))) {
            if (rs.next()) {
                String appName = rs.getString(1);
                return new FMEProjectDependencyItem(IFMEProjectDependencyItem.FMEProjectDependencyItemType.APP, null, appName);
            }
            return null;
        }
    }

    /**
     * Rejects an icon that is over 1048576 bytes, cannot be decoded as an image, is not square, or
     * has sides under 200 pixels. The size test runs first so oversized files are never decoded.
     * Example: a 256x256 image of 300 KB passes, 300x200 fails the square test, and 150x150 fails
     * the minimum size.
     */
    private void ensureValidProjectIcon(final File iconFile) throws FMEServerException {
        if (iconFile.length() > 1048576L) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                                         resBundle_.getMessage(409133));
        }

        BufferedImage icon;
        try {
            // ImageIO.read returns null when no installed reader recognises the format, so both
            // the exception and the null case below produce the same unreadable-image error.
            icon = ImageIO.read(iconFile);
        }
        catch (IOException e) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                                         resBundle_.getMessage(409136));
        }

        if (icon == null) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                                         resBundle_.getMessage(409136));
        }

        int height = icon.getHeight();
        int width = icon.getWidth();
        if (height != width) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                                         resBundle_.getMessage(409134));
        }

        if (height < 200) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                                         resBundle_.getMessage(409135));
        }
    }

    /**
     * @return The status of the tested project.
     */
    @Override
    public IFMEProjectStatus testProject(final IFMEProject project, final IFMEIdentity identity) throws FMEServerException {
        // Collects every problem found instead of stopping at the first: the success flag starts
        // true and any failed check sets it false and adds a message. Nothing is written, so this
        // is safe to call before add or update.
        FMEProjectStatus status = new FMEProjectStatus();
        status.setIsSuccess(true); // Assume success unless failure is detected

        String projectName = project.getName();

        if (projectName == null || projectName.isEmpty()) {
            status.setIsSuccess(false);
            status.addMessage(new FMEProjectStatusMessage(resBundle_.getMessage(409118), null));
        }

        if (!FMEServerUtils.isLegalName(projectName)) {
            status.setIsSuccess(false);
            status.addMessage(new FMEProjectStatusMessage(resBundle_.getMessage(403479,
                                                                                projectName, "\\/:*?\"<>|&='+%#"), null));
        }

        // Keys are built as type, scope and name joined by '/'. A null scope becomes the text
        // "null", so a child project "Sub" becomes "PROJECT/null/Sub". The value is false after
        // the first sighting and true once a duplicate has been reported, so three copies give one
        // message.
        Map<String, Boolean> itemTracking = new HashMap<>();
        char kSeparator = '/';
        for (IFMEProjectItem item : project.getItems()) {
            // Track the enumerated items and detect any duplicates
            String itemID = item.getType().toString() + kSeparator + item.getScope() + kSeparator + item.getItemName();
            if (itemTracking.containsKey(itemID)) {
                if (!(boolean) itemTracking.get(itemID)) {
                    status.setIsSuccess(false);
                    status.addMessage(new FMEProjectStatusMessage(resBundle_.getMessage(409116,
                                                                                        item.getScope() + kSeparator + item.getItemName(), item.getType().toString(), projectName), item));
                    //mark item as 'found' to prevent future warnings on this item
                    itemTracking.put(itemID, true);
                }
            }
            else {
                itemTracking.put(itemID, false);
            }

            // Items the caller may not access or that do not exist already have a message from
            // checkItemAccessible, so their type-specific checks are skipped.
            if (!checkItemAccessible(status, identity, item)) {
                continue;
            }

            switch (item.getType()) {
                case PROJECT: {
                    String childProjectName = item.getItemName();
                    // A project listing itself as a child is rejected here; longer cycles are only
                    // found by the cycle check during an update.
                    if (childProjectName.equals(projectName)) {
                        status.setIsSuccess(false);
                        status.addMessage(new FMEProjectStatusMessage(resBundle_.getMessage(409128), item));
                    }
                    break;
                }

                case SHAREDRESOURCE: {
                    String sharedResourceName = item.getItemName();
                    IFMESharedResource sharedResource = srManager_.getSharedResource(sharedResourceName);
                    if (sharedResource == null) {
                        status.setIsSuccess(false);
                        status.addMessage(new FMEProjectStatusMessage(resBundle_.getMessage(408616,
                                                                                            sharedResourceName), item));
                        break;
                    }

                    // Only shared resources of type "AWS_S3" or "NETWORK" are accepted as
                    // whole-resource items, and a "NETWORK" resource must also be updatable.
                    String type = sharedResource.getType();
                    boolean isS3OrNetworkType = type.equals("AWS_S3") ||
                                                type.equals("NETWORK");
                    if (!isS3OrNetworkType) {
                        status.setIsSuccess(false);
                        status.addMessage(new FMEProjectStatusMessage(resBundle_.getMessage(409123,
                                                                                            sharedResourceName), item));
                        break;
                    }

                    boolean isNetworkTypeAndNotUpdatable = type.equals("NETWORK") &&
                                                           !sharedResource.isUpdatable();
                    if (isNetworkTypeAndNotUpdatable) {
                        status.setIsSuccess(false);
                        status.addMessage(new FMEProjectStatusMessage(resBundle_.getMessage(409145,
                                                                                            sharedResourceName), item));
                    }
                    break;
                }

                /*
                 * Checks that the Shared Resource of a shared resource path exists, that it can be migrated,
                 * and that the path can be looked up in it.
                 */
                case SHAREDRESOURCEPATH: {
                    String sharedResourceName = item.getScope();
                    String sharedResourceFolder = item.getItemName();
                    IFMESharedResource sharedResource = srManager_.getSharedResource(sharedResourceName);

                    if (sharedResource == null) {
                        status.setIsSuccess(false);
                        status.addMessage(new FMEProjectStatusMessage(resBundle_.getMessage(408616, sharedResourceName), item));
                        break;
                    }

                    // A non-migratable resource picks one of two messages: the one for updatable
                    // resources whose type is not "FILE", or the general one. The path lookup
                    // below still runs afterwards.
                    if (!sharedResource.isMigratable()) {
                        status.setIsSuccess(false);

                        String errorMessage;
                        if (sharedResource.isUpdatable() && !sharedResource.getType().equals("FILE")) {
                            errorMessage = resBundle_.getMessage(409144, sharedResourceName);
                        }
                        else {
                            errorMessage = resBundle_.getMessage(409113, sharedResourceName);
                        }

                        status.addMessage(new FMEProjectStatusMessage(errorMessage, item));
                    }

                    try {
                        // The result is not used; the call only checks that the path resolves, and
                        // any server exception from it is reported as a missing path.
                        srFileSysManager_.getFileInfo(sharedResourceName, new FMEPath(sharedResourceFolder));
                    }
                    catch (FMEServerException e) {
                        status.setIsSuccess(false);
                        status.addMessage(new FMEProjectStatusMessage(resBundle_.getMessage(409115,
                                                                                            sharedResourceName, sharedResourceFolder), item));
                    }

                    break;
                }

                case USERTOKEN: {
                    String userName = item.getScope();
                    String tokenName = item.getItemName();
                    IFMEUserToken token = securityManager_.getUserToken(userName, tokenName);
                    if (token == null) {
                        status.setIsSuccess(false);
                        status.addMessage(new FMEProjectStatusMessage(resBundle_.getMessage(409139,
                                                                                            userName, tokenName), item));
                    }
                    else if (token.getTokenType() != FMETokenType.USER) {
                        status.setIsSuccess(false);
                        status.addMessage(new FMEProjectStatusMessage(resBundle_.getMessage(409138,
                                                                                            userName, tokenName), item));
                    }

                    break;
                }

                case USERROLE: {
                    String roleName = item.getItemName();
                    // The role name is compared with one fixed literal, and a project that lists
                    // that role fails the test.
                    if (roleName.equals("fmesuperuser")) {
                        status.setIsSuccess(false);
                        status.addMessage(new FMEProjectStatusMessage(resBundle_.getMessage(409127), item));
                    }
                    break;
                }
            }
        }

        return status;
    }

    /**
     * Permission comes first, then existence for the item's type; each failure records a message
     * and returns false. Types without a case here, such as USERROLE after the permission check,
     * fall through to true.
     */
    private boolean checkItemAccessible(final FMEProjectStatus status, final IFMEIdentity identity, final IFMEProjectItem item)
            throws FMEServerException {
        if (!checkItemPermission(status, identity, item)) {
            return false;
        }

        String itemName = item.getItemName();
        String scope = item.getScope();

        switch (item.getType()) {
            case APP: {
                if (!appsManager_.serverAppExists(itemName)) {
                    status.setIsSuccess(false);
                    status.addMessage(new FMEProjectStatusMessage(resBundle_.getMessage(411003, itemName), item));
                    return false;
                }
                break;
            }

            case APPSUITE: {
                if (!appsManager_.serverAppSuiteExists(itemName)) {
                    status.setIsSuccess(false);
                    status.addMessage(new FMEProjectStatusMessage(resBundle_.getMessage(411014, itemName), item));
                    return false;
                }
                break;
            }

            case AUTOMATION: {
                // Automation item names are converted to UUIDs the same way as on the removal path
                // before the existence check.
                if (!automationManager_.automationExists(Utils.toAutomationUuid(itemName, resBundle_))) {
                    status.setIsSuccess(false);
                    status.addMessage(new FMEProjectStatusMessage(resBundle_.getMessage(409129, itemName), item));
                    return false;
                }
                break;
            }

            case CLEANUPTASK: {
                if (!cleanupManager_.taskExists(scope, itemName)) {
                    status.setIsSuccess(false);
                    status.addMessage(new FMEProjectStatusMessage(resBundle_.getMessage(409111, scope, itemName), item));
                    return false;
                }
                break;
            }

            case CUSTOMFORMAT:
            case CUSTOMTRANSFORM:
            case TEMPLATE:
            case WORKSPACE: {
                // The repository is checked before the item so a missing repository gets its own
                // message rather than a missing-item message.
                if (!repositoryManager_.repositoryExists(scope)) {
                    status.setIsSuccess(false);
                    status.addMessage(new FMEProjectStatusMessage(resBundle_.getMessage(403414, scope), item));
                    return false;
                }
                if (!repositoryManager_.itemExists(scope, itemName)) {
                    status.setIsSuccess(false);
                    status.addMessage(new FMEProjectStatusMessage(resBundle_.getMessage(403439, itemName), item));
                    return false;
                }
                break;
            }

            case NAMEDCONNECTION: {
                if (!connectionManager_.namedConnectionExists(itemName)) {
                    status.setIsSuccess(false);
                    status.addMessage(new FMEProjectStatusMessage(resBundle_.getMessage(409112, itemName), item));
                    return false;
                }
                break;
            }

            case PROJECT: {
                if (!projectExists(itemName)) {
                    status.setIsSuccess(false);
                    status.addMessage(new FMEProjectStatusMessage(resBundle_.getMessage(409106, itemName), item));
                    return false;
                }
                break;
            }

            case PUBLICATION: {
                if (!relayManager_.publicationExists(itemName)) {
                    status.setIsSuccess(false);
                    status.addMessage(new FMEProjectStatusMessage(resBundle_.getMessage(409110, itemName), item));
                    return false;
                }
                break;
            }

            case REPOSITORY: {
                if (!repositoryManager_.repositoryExists(itemName)) {
                    status.setIsSuccess(false);
                    status.addMessage(new FMEProjectStatusMessage(resBundle_.getMessage(403414, itemName), item));
                    return false;
                }
                break;
            }

            case SCHEDULE: {
                if (!scheduleManager_.taskExists(scope, itemName)) {
                    status.setIsSuccess(false);
                    status.addMessage(new FMEProjectStatusMessage(resBundle_.getMessage(406420, scope, itemName), item));
                    return false;
                }
                break;
            }

            case SHAREDRESOURCE: {
                if (!srManager_.sharedResourceExists(itemName)) {
                    status.setIsSuccess(false);
                    status.addMessage(new FMEProjectStatusMessage(resBundle_.getMessage(408616, itemName), item));
                    return false;
                }
                break;
            }

            case SHAREDRESOURCEPATH: {
                if (!srManager_.sharedResourceExists(scope)) {
                    status.setIsSuccess(false);
                    status.addMessage(new FMEProjectStatusMessage(resBundle_.getMessage(408616, scope), item));

                    return false;
                }
                break;
            }

            case STREAM: {
                // Stream item names are parsed to UUIDs with the same message key as in removal
                // and insertion.
                if (!streamManager_.streamExists(Utils.toUuid(itemName, resBundle_, 411314))) {
                    status.setIsSuccess(false);
                    status.addMessage(new FMEProjectStatusMessage(resBundle_.getMessage(409143, itemName), item));
                    return false;
                }
                break;
            }

            case SUBSCRIPTION: {
                if (!notificationManager_.subscriptionExists(itemName)) {
                    status.setIsSuccess(false);
                    status.addMessage(new FMEProjectStatusMessage(resBundle_.getMessage(409109, itemName), item));
                    return false;
                }
                break;
            }

            case TOPIC: {
                if (!notificationManager_.topicExists(itemName)) {
                    status.setIsSuccess(false);
                    status.addMessage(new FMEProjectStatusMessage(resBundle_.getMessage(407035, itemName), item));
                    return false;
                }
                break;
            }

            case USERACCOUNT: {
                if (!securityManager_.userAccountExists(itemName)) {
                    status.setIsSuccess(false);
                    status.addMessage(new FMEProjectStatusMessage(resBundle_.getMessage(409117, itemName), item));
                    return false;
                }
                break;
            }

            case USERTOKEN: {
                // Token existence is checked by owning user, held in the scope, plus token name.
                if (!securityManager_.userTokenExists(scope, itemName)) {
                    status.setIsSuccess(false);
                    status.addMessage(new FMEProjectStatusMessage(resBundle_.getMessage(409139, scope, itemName), item));
                    return false;
                }
                break;
            }

            case USERROLE: {
                if (!securityManager_.userRoleExists(itemName)) {
                    status.setIsSuccess(false);
                    status.addMessage(new FMEProjectStatusMessage(resBundle_.getMessage(409125, itemName), item));
                    return false;
                }
                break;
            }
        }

        return true;
    }

    /**
     * The read-access counterpart of hasPermissionToDeleteItem: user accounts and tokens may be
     * exported by their owner or a superuser, roles only by a superuser, and other types are
     * checked with a "get" action. Each denial adds a status message built from the resource type
     * and name.
     */
    private boolean checkItemPermission(final FMEProjectStatus status, final IFMEIdentity identity, final IFMEProjectItem item) {
        String securityResourceType = "";
        String securityResourceName = "";
        String securityAction = "";
        String errorMessage = "";

        String itemName = item.getItemName();
        String scope = item.getScope();

        // Unlike the deletion check, which needs a superuser for any account, an account item may
        // be exported by the user it names.
        if (item.getType() == IFMEProjectItem.FMEProjectItemType.USERACCOUNT) {
            // Only the current user and superusers can export this item
            if (!itemName.equals(identity.getUserName()) &&
                !authorizationProvider_.isSuperUser(identity)) {
                status.setIsSuccess(false);
                status.addMessage(new FMEProjectStatusMessage(resBundle_.getMessage(409124, itemName), item));
                return false;
            }

            return true;
        }
        else if (item.getType() == IFMEProjectItem.FMEProjectItemType.USERTOKEN) {
            // Only the current user and superusers can export this item
            if (!scope.equals(identity.getUserName()) &&
                !authorizationProvider_.isSuperUser(identity)) {
                status.setIsSuccess(false);
                status.addMessage(new FMEProjectStatusMessage(resBundle_.getMessage(409140, scope, itemName), item));
                return false;
            }

            return true;
        }
        else if (item.getType() == IFMEProjectItem.FMEProjectItemType.USERROLE) {
            // Only superusers can export user roles
            if (!authorizationProvider_.isSuperUser(identity)) {
                status.setIsSuccess(false);
                status.addMessage(new FMEProjectStatusMessage(resBundle_.getMessage(409126, itemName), item));
                return false;
            }

            return true;
        }

        switch (item.getType()) {
            case APP: {
                securityResourceType = "serverapp";
                securityResourceName = itemName;
                securityAction = "APP_GET";

                errorMessage = resBundle_.getMessage(409119, securityResourceName, securityResourceType);
                break;
            }

            case APPSUITE: {
                securityResourceType = "serverappsuite";
                securityResourceName = itemName;
                securityAction = "APP_SUITE_GET";

                errorMessage = resBundle_.getMessage(409119, securityResourceName, securityResourceType);
                break;
            }

            case AUTOMATION: {
                securityResourceType = "automation";
                securityResourceName = itemName;
                securityAction = "AUTOMATION_GET";

                errorMessage = resBundle_.getMessage(409119, securityResourceName, securityResourceType);
                break;
            }

            case CLEANUPTASK: {
                securityResourceType = "category";
                securityResourceName = "Cleanup";
                securityAction = "CU_GETTASK";
                // The cleanup message takes only the fixed category name, unlike the other types,
                // which pass both resource name and resource type.
                errorMessage = resBundle_.getMessage(409120, securityResourceName);
                break;
            }

            case CUSTOMFORMAT:
            case CUSTOMTRANSFORM:
            case TEMPLATE:
            case WORKSPACE: {
                securityResourceType = "repository";
                securityResourceName = scope;
                // Repository items and whole repositories share the same "get repository" action
                // on the repository name, so access to a repository covers every file listed in
                // it.
                securityAction = "REP_GET_REPOSITORY";
                errorMessage = resBundle_.getMessage(409119, securityResourceName, securityResourceType);
                break;
            }

            case NAMEDCONNECTION: {
                securityResourceType = "namedconnection";
                securityResourceName = itemName;
                securityAction = "NC_NAMEDCONNECTION_GET";
                errorMessage = resBundle_.getMessage(409119, securityResourceName, securityResourceType);
                break;
            }

            case PROJECT: {
                securityResourceType = "project";
                securityResourceName = itemName;
                securityAction = "PROJ_GETPROJECT";
                errorMessage = resBundle_.getMessage(409119, securityResourceName, securityResourceType);
                break;
            }

            case PUBLICATION: {
                securityResourceType = "publication";
                securityResourceName = itemName;
                securityAction = "RM_GET_PUBLISHERCONFIG";
                errorMessage = resBundle_.getMessage(409119, securityResourceName, securityResourceType);
                break;
            }

            case REPOSITORY: {
                securityResourceType = "repository";
                securityResourceName = itemName;
                securityAction = "REP_GET_REPOSITORY";
                errorMessage = resBundle_.getMessage(409119, securityResourceName, securityResourceType);
                break;
            }

            case SCHEDULE: {
                securityResourceType = "schedule";
                securityResourceName = FMEScheduleUtils.getNameID(scope, itemName);
                securityAction = "SCHEDULE_GET_TASK";
                errorMessage = resBundle_.getMessage(409119, securityResourceName, securityResourceType);
                break;
            }

            case SHAREDRESOURCE: {
                securityResourceType = "sharedresource";
                securityResourceName = itemName;
                securityAction = "SR_GET_SHAREDRESOURCE";
                errorMessage = resBundle_.getMessage(409119, securityResourceName, securityResourceType);
                break;
            }

            case SHAREDRESOURCEPATH: {
                securityResourceType = "sharedresource";
                securityResourceName = scope;
                // Paths reuse the whole-resource read action, checked against the resource named
                // in the scope.
                securityAction = "SR_GET_SHAREDRESOURCE";
                errorMessage = resBundle_.getMessage(409119, securityResourceName, securityResourceType);
                break;
            }

            case STREAM: {
                securityResourceType = "stream";
                securityResourceName = itemName;
                securityAction = "STREAM_GET";

                errorMessage = resBundle_.getMessage(409119, securityResourceName, securityResourceType);
                break;
            }

            case SUBSCRIPTION: {
                securityResourceType = "subscription";
                securityResourceName = itemName;
                securityAction = "NM_GET_CONFIG";
                errorMessage = resBundle_.getMessage(409119, securityResourceName, securityResourceType);
                break;
            }

            case TOPIC: {
                securityResourceType = "topic";
                securityResourceName = itemName;
                securityAction = "NM_GET_TOPIC";
                errorMessage = resBundle_.getMessage(409119, securityResourceName, securityResourceType);
                break;
            }
        }

        try {
            // A denial and an authorization exception are reported identically, both recording the
            // message prepared in the switch.
            if (authorizationProvider_.isPermitted(identity, Arrays.asList(securityResourceType, securityResourceName),
                                                   Collections.singletonList(securityAction))) {
                return true;
            }
            else {
                status.setIsSuccess(false);
                status.addMessage(new FMEProjectStatusMessage(errorMessage, item));
                return false;
            }
        }
        catch (FMEServerAuthorizationException e) {
            status.setIsSuccess(false);
            status.addMessage(new FMEProjectStatusMessage(errorMessage, item));
            return false;
        }
    }

    /**
     * Ensures that all of the shared resource paths defined in the project are unique.
     *
     * @param project The project to be tested.
     */
    private void ensureNoDuplicateSharedResourcePaths(final IFMEProject project) throws FMEServerException {
        // Only SHAREDRESOURCEPATH items are checked. The key is resource name and path joined by
        // '/', so "Data" with "in/a.csv" becomes "Data/in/a.csv", and the first repeated key
        // throws UNPROCESSABLE_REQUEST.
        Set<String> sharedResPaths = new HashSet<>();
        char kSeparator = '/';

        for (IFMEProjectItem item : project.getItems()) {
            if (item.getType() == IFMEProjectItem.FMEProjectItemType.SHAREDRESOURCEPATH) {
                String sharedResourceName = item.getScope();
                String sharedResourceFolder = item.getItemName();

                String sharedResPath = sharedResourceName + kSeparator + sharedResourceFolder;

                if (sharedResPaths.contains(sharedResPath)) {
                    throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                                                 resBundle_.getMessage(409116,
                                                                       sharedResPath, item.getType().toString(), project.getName()));
                }
                else {
                    // Add the shared resource path to the tracking set
                    sharedResPaths.add(sharedResPath);
                }
            }
        }
    }

    /**
     * Wraps the project ID query with extractId so that a missing project becomes NOT_FOUND
     * carrying the project name.
     */
    private long getProjectID(final String projectName) throws SQLException, FMEServerException {
        try (ResultSet rs = db_.getProjectIDByName(projectName)) {
            return extractId(rs, 409106, projectName, null);
        }
    }

    private long getRepositoryID(final String repositoryName) throws SQLException, FMEServerException {
        try (ResultSet rs = db_.getRepositoryIDByName(repositoryName)) {
            return extractId(rs, 403414, repositoryName, null);
        }
    }

    private long getItemID(final long repositoryID, final String itemName) throws SQLException, FMEServerException {
        try (ResultSet rs = db_.getItemIDByName(repositoryID, itemName)) {
            return extractId(rs, 403439, itemName, null);
        }
    }

    /**
     * The category is passed as the scope so the NOT_FOUND message gets both task name and
     * category; this differs from db_.getScheduleTaskID in the dependency code, which returns -1
     * instead of throwing.
     */
    private long getScheduleID(final String category, final String scheduleName) throws SQLException, FMEServerException {
        try (ResultSet rs = db_.getScheduleTaskIDByName(category, scheduleName)) {
            return extractId(rs, 406420, scheduleName, category);
        }
    }

    private long getTopicID(final String topicName) throws SQLException, FMEServerException {
        try (ResultSet rs = db_.getTopicIDByName(topicName)) {
            return extractId(rs, 407035, topicName, null);
        }
    }

    private long getSubscriptionID(final String subscriptionName) throws SQLException, FMEServerException {
        try (ResultSet rs = db_.getSubscriptionIDByName(subscriptionName)) {
            return extractId(rs, 409109, subscriptionName, null);
        }
    }

    private long getPublicationID(final String publicationName) throws SQLException, FMEServerException {
        try (ResultSet rs = db_.getPublicationIDByName(publicationName)) {
            return extractId(rs, 409110, publicationName, null);
        }
    }

    private long getSharedResourceID(final String sharedResName) throws SQLException, FMEServerException {
        try (ResultSet rs = db_.getSharedResourceIDByName(sharedResName)) {
            return extractId(rs, 408616, sharedResName, null);
        }
    }

    private long getCleanupTaskID(final String category, final String taskName) throws SQLException, FMEServerException {
        try (ResultSet rs = db_.getCleanupTaskIDByName(category, taskName)) {
            return extractId(rs, 409111, taskName, category);
        }
    }

    /**
     * The named connection manager returns the ID as a string, which is parsed to a long; a null
     * result means the connection is unknown and becomes NOT_FOUND.
     */
    private long getNamedConnectionID(final String ncName) throws FMEServerException {
        String connectionID = connectionManager_.getNamedConnectionID(ncName);
        if (connectionID == null) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                                         resBundle_.getMessage(409112, ncName));
        }
        return Long.parseLong(connectionID);
    }

    private UUID getUserAccountID(final String userName) throws SQLException, FMEServerException {
        // These account, token and role lookups return Optionals, so they map absence to NOT_FOUND
        // with orElseThrow instead of going through extractId.
        return db_.getUserAccountID(userName)
                .orElseThrow(() -> new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                                                          resBundle_.getMessage(409117,
                                                                                userName)));
    }

    private UUID getUserTokenID(final String userName, final String tokenName) throws SQLException, FMEServerException {
        return db_.getUserTokenIDByName(userName, tokenName)
                .orElseThrow(() -> new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                                                          resBundle_.getMessage(409139,
                                                                                userName, tokenName)));
    }

    private UUID getUserRoleID(final String roleName) throws SQLException, FMEServerException {
        return db_.getUserRoleIDByName(roleName)
                .orElseThrow(() -> new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                                                          resBundle_.getMessage(409125,
                                                                                roleName)));
    }

    private long getAppID(final String appName) throws SQLException, FMEServerException {
        try (ResultSet rs = db_.getAppIDByName(appName)) {
            return extractId(rs, 411003, appName, null);
        }
    }

    private long getAppSuiteID(final String suiteName) throws SQLException, FMEServerException {
        try (ResultSet rs = db_.getAppSuiteIDByName(suiteName)) {
            return extractId(rs, 411014, suiteName, null);
        }
    }

    /**
     * Returns column 1 of the first row. With no row it throws NOT_FOUND using the given message
     * key, with the item name alone or followed by the scope. Example: a cleanup task "purge" in
     * category "Daily" with no row gives the message for that key with arguments "purge" and
     * "Daily".
     */
    private long extractId(final ResultSet rs, final int messageKey, final String item, final String scope)
            throws SQLException, FMEServerException {

        if (rs.next()) {
            return rs.getLong(1);
        }

        if (scope == null) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                                         resBundle_.getMessage(messageKey, item));
        }

        throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                                     resBundle_.getMessage(messageKey, item, scope));
    }

    /**
     * Loads every item kind in this fixed order, so a loaded project lists its items grouped by
     * type in this order and, within a type, in the order the rows come back.
     */
    private void getProjectItems(final IFMEProject project, final long projectID) throws SQLException, FMEServerException {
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
        getStreams(project, projectID);
    }

    private void getSubProjects(final IFMEProject project, final long projectID) throws SQLException {
        try (ResultSet rs = db_.getProjectSubProjects(projectID)) {
            while (rs.next()) {
                project.addItem(IFMEProjectItem.FMEProjectItemType.PROJECT, null, rs.getString(1));
            }
        }
    }

    private void getRepos(final IFMEProject project, final long projectID) throws SQLException {
        try (ResultSet rs = db_.getProjectRepos(projectID)) {
            while (rs.next()) {
                project.addItem(IFMEProjectItem.FMEProjectItemType.REPOSITORY, null, rs.getString(1));
            }
        }
    }

    /**
     * Repository items come back as a numeric file type that is mapped to one of four item types;
     * any other value is logged as a warning and skipped, so the loaded project can hold fewer
     * items than were stored.
     */
    private void getRepoItems(final IFMEProject project, final long projectID) throws SQLException {
        try (ResultSet rs = db_.getProjectRepoItems(projectID)) {
            while (rs.next()) {
                String repositoryName = rs.getString(1);
                String itemName = rs.getString(2);
                // The int column is widened to a long so it can be compared with the values
                // returned by getFileType.
                long fileType = rs.getInt(3);

                IFMEProjectItem.FMEProjectItemType itemType;
                if (fileType == RepositoryManager.FMEFileType.WORKSPACE.getFileType()) {
                    itemType = IFMEProjectItem.FMEProjectItemType.WORKSPACE;
                }
                else if (fileType == RepositoryManager.FMEFileType.CUSTOMFORMAT.getFileType()) {
                    itemType = IFMEProjectItem.FMEProjectItemType.CUSTOMFORMAT;
                }
                else if (fileType == RepositoryManager.FMEFileType.CUSTOMTRANSFORMER.getFileType()) {
                    itemType = IFMEProjectItem.FMEProjectItemType.CUSTOMTRANSFORM;
                }
                else if (fileType == RepositoryManager.FMEFileType.TEMPLATE.getFileType()) {
                    itemType = IFMEProjectItem.FMEProjectItemType.TEMPLATE;
                }
                else {
                    // Unexpected item type: skip it and log a warning.
                    msgLogger_.warn(resBundle_.getMessage(409107,
                                                          project.getName(), itemName));
                    continue;
                }

                project.addItem(itemType, repositoryName, itemName);
            }
        }
    }

    private void getSchedules(final IFMEProject project, final long projectID) throws SQLException {
        try (ResultSet rs = db_.getProjectSchedules(projectID)) {
            while (rs.next()) {
                project.addItem(IFMEProjectItem.FMEProjectItemType.SCHEDULE, rs.getString(1), rs.getString(2));
            }
        }
    }

    private void getTopics(final IFMEProject project, final long projectID) throws SQLException {
        try (ResultSet rs = db_.getProjectTopics(projectID)) {
            while (rs.next()) {
                project.addItem(IFMEProjectItem.FMEProjectItemType.TOPIC, null, rs.getString(1));
            }
        }
    }

    private void getSubscriptions(final IFMEProject project, final long projectID) throws SQLException {
        try (ResultSet rs = db_.getProjectSubscriptions(projectID)) {
            while (rs.next()) {
                project.addItem(IFMEProjectItem.FMEProjectItemType.SUBSCRIPTION, null, rs.getString(1));
            }
        }
    }

    private void getPublications(final IFMEProject project, final long projectID) throws SQLException {
        try (ResultSet rs = db_.getProjectPublications(projectID)) {
            while (rs.next()) {
                project.addItem(IFMEProjectItem.FMEProjectItemType.PUBLICATION, null, rs.getString(1));
            }
        }
    }

    private void getSharedResources(final IFMEProject project, final long projectID) throws SQLException {
        try (ResultSet rs = db_.getProjectSharedResources(projectID)) {
            while (rs.next()) {
                project.addItem(IFMEProjectItem.FMEProjectItemType.SHAREDRESOURCE, null, rs.getString(1));
            }
        }
    }

    private void getSharedResourcePaths(final IFMEProject project, final long projectID) throws SQLException {
        try (ResultSet rs = db_.getProjectSharedResourcePaths(projectID)) {
            while (rs.next()) {
                project.addItem(IFMEProjectItem.FMEProjectItemType.SHAREDRESOURCEPATH, rs.getString(1), rs.getString(2));
            }
        }
    }

    private void getCleanupTasks(final IFMEProject project, final long projectID) throws SQLException {
        try (ResultSet rs = db_.getProjectCleanupTasks(projectID)) {
            while (rs.next()) {
                project.addItem(IFMEProjectItem.FMEProjectItemType.CLEANUPTASK, rs.getString(1), rs.getString(2));
            }
        }
    }

    /**
     * Named connections are stored by ID, so the full ID-to-name map is fetched once from the
     * connection manager and each linked ID is translated; the TreeSet removes repeated names and
     * sorts them before they are added.
     */
    private void getNamedConnections(final IFMEProject project, final long projectID) throws SQLException, FMEServerException {
        Map<Long, String> namedConnections = connectionManager_.getNamedConnections();

        Set<String> ncNames = new TreeSet<>();
        try (ResultSet rs = db_.getProjectNamedConnectionIDs(projectID)) {
            while (rs.next()) {
                long ncID = rs.getLong(1);
                String ncName = namedConnections.get(ncID);
                ncNames.add(ncName);
            }
        }

        for (String ncName : ncNames) {
            project.addItem(IFMEProjectItem.FMEProjectItemType.NAMEDCONNECTION, null, ncName);
        }
    }

    private void getUserAccounts(final IFMEProject project, final long projectID) throws SQLException {
        try (ResultSet rs = db_.getProjectUserAccounts(projectID)) {
            while (rs.next()) {
                // The account name is read from column 2; column 1 is not used here, and roles
                // below follow the same layout.
                project.addItem(IFMEProjectItem.FMEProjectItemType.USERACCOUNT, null, rs.getString(2));
            }
        }
    }

    private void getUserTokens(final IFMEProject project, final long projectID) throws SQLException {
        try (ResultSet rs = db_.getProjectUserTokens(projectID)) {
            while (rs.next()) {
                project.addItem(IFMEProjectItem.FMEProjectItemType.USERTOKEN, rs.getString(1), rs.getString(2));
            }
        }
    }

    private void getUserRoles(final IFMEProject project, final long projectID) throws SQLException {
        try (ResultSet rs = db_.getProjectRoles(projectID)) {
            while (rs.next()) {
                project.addItem(IFMEProjectItem.FMEProjectItemType.USERROLE, null, rs.getString(2));
            }
        }
    }

    private void getAutomations(final IFMEProject project, final long projectID) throws SQLException {
        try (ResultSet rs = db_.getProjectAutomations(projectID)) {
            while (rs.next()) {
                // Automations use their UUID from column 1 as the item name and column 2 as the
                // scope, the same layout that streams use.
                project.addItem(IFMEProjectItem.FMEProjectItemType.AUTOMATION, rs.getString(2), db_.getUuid(rs, 1).toString());
            }
        }
    }

    private void getApps(final IFMEProject project, final long projectID) throws SQLException {
        try (ResultSet rs = db_.getProjectApps(projectID)) {
            while (rs.next()) {
                project.addItem(IFMEProjectItem.FMEProjectItemType.APP, null, rs.getString(1));
            }
        }
    }

    private void getAppSuites(final IFMEProject project, final long projectID) throws SQLException {
        try (ResultSet rs = db_.getProjectAppSuites(projectID)) {
            while (rs.next()) {
                project.addItem(IFMEProjectItem.FMEProjectItemType.APPSUITE, null, rs.getString(1));
            }
        }
    }

    private void getStreams(final IFMEProject project, final long projectID) throws SQLException {
        try (ResultSet rs = db_.getProjectStreams(projectID)) {
            while (rs.next()) {
                project.addItem(IFMEProjectItem.FMEProjectItemType.STREAM, rs.getString(2), db_.getUuid(rs, 1).toString());
            }
        }
    }

    /**
     * Resolves each item to its database ID and inserts one link row. Any item that cannot be
     * resolved throws NOT_FOUND immediately, leaving earlier links in place and later items
     * unprocessed. Item types without a case here are skipped.
     */
    private void insertProjectItems(final IFMEProject project, final long projectID) throws SQLException, FMEServerException {
        List<IFMEProjectItem> items = project.getItems();

        for (IFMEProjectItem item : items) {
            switch (item.getType()) {
                case APP: {
                    long appID = getAppID(item.getItemName());
                    db_.insertProjectApp(projectID, appID);
                    break;
                }

                case APPSUITE: {
                    long suiteID = getAppSuiteID(item.getItemName());
                    db_.insertProjectAppSuite(projectID, suiteID);
                    break;
                }

                case AUTOMATION: {
                    UUID automationID = Utils.toAutomationUuid(item.getItemName(), resBundle_);
                    // Automation and stream items are plain UUIDs with no ID-by-name query, so
                    // their existence is checked explicitly before linking.
                    if (!db_.automationExists(automationID)) {
                        throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                                                     resBundle_.getMessage(409129, item.getItemName()));
                    }
                    db_.insertProjectAutomation(projectID, automationID);
                    break;
                }

                case CLEANUPTASK: {
                    long cleanupTaskID = getCleanupTaskID(item.getScope(), item.getItemName());
                    db_.insertProjectCleanupTask(projectID, cleanupTaskID);
                    break;
                }

                case CUSTOMFORMAT:
                case CUSTOMTRANSFORM:
                case TEMPLATE:
                case WORKSPACE: {
                    long repositoryID = getRepositoryID(item.getScope());
                    long itemID = getItemID(repositoryID, item.getItemName());
                    db_.insertProjectRepoItem(projectID, itemID);
                    break;
                }

                case NAMEDCONNECTION: {
                    long namedConnID = getNamedConnectionID(item.getItemName());
                    db_.insertProjectNamedConnection(projectID, namedConnID);
                    break;
                }

                case PROJECT: {
                    long itemID = getProjectID(item.getItemName());
                    db_.insertProjectSubProject(projectID, itemID);
                    break;
                }

                case PUBLICATION: {
                    long publicationID = getPublicationID(item.getItemName());
                    db_.insertProjectPublication(projectID, publicationID);
                    break;
                }

                case REPOSITORY: {
                    long repositoryID = getRepositoryID(item.getItemName());
                    db_.insertProjectRepo(projectID, repositoryID);
                    break;
                }

                case SCHEDULE: {
                    long scheduleID = getScheduleID(item.getScope(), item.getItemName());
                    db_.insertProjectSchedule(projectID, scheduleID);
                    break;
                }

                case SHAREDRESOURCE: {
                    long sharedResID = getSharedResourceID(item.getItemName());
                    db_.insertProjectSharedResource(projectID, sharedResID);
                    break;
                }

                case SHAREDRESOURCEPATH: {
                    long sharedResID = getSharedResourceID(item.getScope());
                    // The path is stored as given alongside the resource ID and is not checked to
                    // exist on this path.
                    db_.insertProjectSharedResourcePath(projectID, sharedResID, item.getItemName());
                    break;
                }

                case STREAM: {
                    UUID streamID = Utils.toUuid(item.getItemName(), resBundle_, 411314);
                    if (!streamManager_.streamExists(streamID)) {
                        throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                                                     resBundle_.getMessage(409143, item.getItemName()));
                    }
                    db_.insertProjectStream(projectID, streamID);
                    break;
                }

                case SUBSCRIPTION: {
                    long subscriptionID = getSubscriptionID(item.getItemName());
                    db_.insertProjectSubscription(projectID, subscriptionID);
                    break;
                }

                case TOPIC: {
                    long topicID = getTopicID(item.getItemName());
                    db_.insertProjectTopic(projectID, topicID);
                    break;
                }

                case USERACCOUNT: {
                    UUID userAccountID = getUserAccountID(item.getItemName());
                    db_.insertProjectUserAccount(projectID, userAccountID);
                    break;
                }

                case USERTOKEN: {
                    UUID userTokenID = getUserTokenID(item.getScope(), item.getItemName());
                    db_.insertProjectUserToken(projectID, userTokenID);
                    break;
                }

                case USERROLE: {
                    UUID roleID = getUserRoleID(item.getItemName());
                    db_.insertProjectRole(projectID, roleID);
                    break;
                }
            }
        }
    }

    /**
     * Clears every link table for the project; this list mirrors getProjectItems and
     * insertProjectItems, so an item type added there must also be removed here or its old links
     * would survive an update.
     */
    private void deleteProjectItems(final long projectID) throws SQLException {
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
        db_.deleteProjectStreams(projectID);
    }

    /**
     * Starts a depth-first walk at the updated project with an empty path; the same name is used
     * for the root so the error message can name it.
     */
    private void ensureNoCircularDependency(final long projectID, final String projectName) throws SQLException, FMEServerException {
        checkCycle(projectID, projectName, projectName, new LinkedHashMap<>());
    }

    private void checkCycle(final long projectID, final String projectName, final String rootProjectName, final LinkedHashMap<Long, String> visitedNodes)
            throws SQLException, FMEServerException {

        // The map holds only the current path, because entries are removed on the way back, so two
        // children sharing a grandchild is not a cycle. Example: A to B to C back to A finds A
        // already on the path and reports the root with "[A, B, C]", in insertion order.
        if (visitedNodes.containsKey(projectID)) {
            throw new FMEServerException(resBundle_.getMessage(409108, rootProjectName, visitedNodes.values().toString()));
        }
        else {
            visitedNodes.put(projectID, projectName);

            // Each child is loaded from the database one level at a time; the exception thrown at
            // any depth ends the whole walk.
            for (Map.Entry<Long, String> subProject : getSubProjectIDs(projectID).entrySet()) {
                checkCycle(subProject.getKey(), subProject.getValue(), rootProjectName, visitedNodes);
            }

            visitedNodes.remove(projectID);
        }
    }

    /**
     * Maps each direct child's ID (column 1) to its name (column 2) so the walk can recurse by ID
     * while keeping names for the message.
     */
    private Map<Long, String> getSubProjectIDs(final long projectID) throws SQLException {
        Map<Long, String> projectIDs = new HashMap<>();

        try (ResultSet rs = db_.getProjectSubProjectIDs(projectID)) {
            while (rs.next()) {
                projectIDs.put(rs.getLong(1), rs.getString(2));
            }
        }

        return projectIDs;
    }

    /**
     * The sharing permission is computed once per listing and reused for every row; the numeric ID
     * in column 1 is read only when items are requested.
     */
    private List<IFMEProject> extractProjectsFromResultSet(final IFMEIdentity identity, final ResultSet rs, final boolean includeItems)
        throws SQLException, FMEServerException {
        List<IFMEProject> projects = new ArrayList<>();
        boolean isPermittedToShare = isPermittedToShare(identity);
        while (rs.next()) {
            IFMEProject project = getProjectHelper(rs, identity, isPermittedToShare);
            if (includeItems) {
                getProjectItems(project, rs.getLong(1));
            }
            projects.add(project);
        }

        return projects;
    }

    /**
     * Accepts null or empty, otherwise requires 3 to 32 characters drawn from lowercase letters,
     * digits and hyphens, with no hyphen at either end. Examples: "my-proj" passes, "ab" is too
     * short, "My-proj" fails on the uppercase letter, "-abc" fails on the leading hyphen, and
     * "a--b" passes because inner repeated hyphens are allowed.
     */
    private boolean isLegalUid(final String uid) {
        if (StringUtils.isEmpty(uid)) {
            return true;
        }

        // a project UID must be between 3 and 32 characters long
        if (uid.length() < 3 || uid.length() > 32) {
            return false;
        }

        // only lowercase characters, digits, and the hyphen ("-") are allowed
        if (!uid.matches("^[a-z\\d-]+$")) {
            return false;
        }

        // hyphen must not start or end the UID
        return !uid.startsWith("-") && !uid.endsWith("-");
    }
}
