package COM.elrolix.fmeserver.project;

import COM.elrolix.fmeserver.FMEServerClientRequest;
import COM.elrolix.fmeserver.FMEServerMessageDecoder;
import COM.elrolix.fmeserver.FMEServerMessageDecoderException;
import COM.elrolix.fmeserver.FMEServerMessageEncoder;
import COM.elrolix.fmeserver.FMEServerMessageEncoderException;
import COM.elrolix.fmeserver.FMEServerRequestCredential;
import COM.elrolix.fmeserver.FMEServerRequestsDispatcherBase;
import COM.elrolix.fmeserver.ParamType;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.project.IFMEProject;
import COM.elrolix.fmeserver.api.project.IFMEProjectDeleteResult;
import COM.elrolix.fmeserver.api.project.IFMEProjectStatus;
import COM.elrolix.fmeserver.apps.IServerAppsManager;
import COM.elrolix.fmeserver.automation.AutomationAssemblerResources;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessorDB;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.schedule.ScheduleManager;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.fmeserver.security.IFMESecurityConstants;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;

/**
 * Handles all project-specific requests by parsing, authorizing, dispatching, and sending a response.
 *
 */
public class ProjectRequestsDispatcher extends FMEServerRequestsDispatcherBase
   implements IFMEServerMessageConstants, IFMEServerInternalConstants, IUtilityConstants, IFMESecurityConstants {

   // Member Variables
   private final IFMEAuthorizationProvider authorizationProvider_;
   private final IFMEResourceBundle        resBundle_;
   private final MessageLogger             logger_;
   private IProjectManager                 projectManager_;
   private AutomationAssemblerResources    assembler_;
   private ScheduleManager                 scheduleManager_;
   private IServerAppsManager              serverAppsManager_;

   /**
    * Constructor
    *
    * @param authorizationProvider Used for checking authorization on incoming requests.
    * @param resBundle             Resource bundle for retrieving localized messages and configuration parameters.
    * @param messageLogger         Message logger for logging
    */
   public ProjectRequestsDispatcher(final IFMEAuthorizationProvider authorizationProvider, final IFMEResourceBundle resBundle,
                                    final MessageLogger messageLogger) {
      // The bundle goes to the base class and is also kept here for the messages and managers that
      // need it.
      super(resBundle);
      authorizationProvider_ = authorizationProvider;
      resBundle_ = resBundle;
      logger_ = messageLogger;
   }

   /**
    * Initialize the dispatcher
    *
    * @param db The database connection pool
    * @param configProperties The configuration properties for the server.
    * @param resourcePath The directory where the ProjectManager can store any files it needs to.
    * @param keyAccessor Encryption key accessor
    * @param assembler The automation assembler
    * @param serverAppsManager The server apps manager.
    * @return True if it was successful, and false otherwise. In the case of failure the reason is logged.
    */
   public boolean init(final FMEServerDBConnectionPool db, final Properties configProperties, final String resourcePath,
                       final IFMEEncryptionKeyAccessorDB keyAccessor, final AutomationAssemblerResources assembler,
                       final IServerAppsManager serverAppsManager) {

      // Create the schedule manager.
      scheduleManager_ = new ScheduleManager(db, logger_, resBundle_, authorizationProvider_);

      // Save a reference to the server apps manager.
      serverAppsManager_ = serverAppsManager;

      // Create the project manager instance and intitialize it.
      final ProjectManager projectManager = new ProjectManager(db, authorizationProvider_, logger_, resBundle_, keyAccessor);
      // The project manager is stored in the field only after its own init succeeds.
      // executeRequest dereferences projectManager_ and assembler_, so it must only run after this
      // method has returned true. The schedule and apps managers are already set at this point,
      // even when false is returned.
      if (!projectManager.init(configProperties, resourcePath, scheduleManager_)) {
         // The reason for the failure is logged here, which is why the method only returns false.
         logger_.fatal(kResProjManagerInitFailed, new Object[0]);
         return false;
      }

      // initialization successful
      projectManager_ = projectManager;

      assembler_ = assembler;

      return true;
   }

   /**
    * Execute and dispatch the client's request.
    *
    * @param clientRequest The FMEServer client request.
    * @return A String containing the response.
    * @throws FMEServerMessageDecoderException Thrown if problems occur when decoding the message.
    * @throws FMEServerMessageEncoderException Thrown if problems occur when encoding the message.
    * @throws FMEServerAuthorizationException Thrown if there are any authorization problems.
    * @throws FMEServerException Thrown when a non-permission problem arises, e.g. an unknown request type.
    */
   public String executeRequest(final FMEServerClientRequest clientRequest)
      throws FMEServerMessageDecoderException, FMEServerMessageEncoderException, FMEServerAuthorizationException,
             FMEServerException {

      final FMEServerMessageDecoder decoder = new FMEServerMessageDecoder(clientRequest);
      final FMEServerMessageEncoder encoder = new FMEServerMessageEncoder(clientRequest);
      final String requestType = clientRequest.getRequestType();

      // A switch on a null String throws NullPointerException, so the request type must be set.
      // Unknown types fall through to the default and raise an exception.
      switch (requestType) {
         case "PROJ_GETNUMPROJECTS": {
            // Get the total number of projects.
            final long numProjects = projectManager_.getNumProjects(decoder.getRequestCredential().getIdentity());
            // The identity comes from the request credential here, the same one the authorization
            // checks use.
            return encoder.encodeLong(numProjects);
         }

         case "PROJ_GETNUMPROJECTSBYOWNER": {
            // Get the number of projects owned by the given user.
            decoder.setParam("username", ParamType.STRING);
            // Counts are taken for the name that userAuthorizationCheck returns.
            final String userName =
               userAuthorizationCheck(authorizationProvider_, decoder.getStringNullable("username"), decoder.getIdentity());
            return encoder.encodeLong(projectManager_.getNumProjectsByOwner(userName));
         }

         case "PROJ_GETPROJECTS": {
            // Get all the projects.

            decoder.setParam("projectLimit", ParamType.STRING);
            decoder.setParam("projectIncludeItems", ParamType.STRING);

            final String includeItemsString = decoder.getStringNullable("projectIncludeItems");
            final String limitFilter = decoder.getStringNullable("projectLimit");

            final boolean includeItems = parseIncludeItemsParam(includeItemsString);

            final IFMEIdentity identity = decoder.getIdentity();
            // This case has no username parameter, so the caller's own user name is always used.
            final List<IFMEProject> projects =
               limitFilterNotExist(limitFilter) ? projectManager_.getProjectsAll(identity, includeItems, identity.getUserName()) :
               projectManager_.getProjectsAllWithLimit(identity, includeItems, parseLimitFilterParams(limitFilter)[0],
                                            parseLimitFilterParams(limitFilter)[1], identity.getUserName());
            return encoder.encode(projects);
         }

         case "PROJ_GETPROJECTSBYOWNER": {
            // Get all the projects owned by the given user.

            decoder.setParam("projectLimit", ParamType.STRING);
            decoder.setParam("username", ParamType.STRING);
            decoder.setParam("projectIncludeItems", ParamType.STRING);

            final String includeItemsString = decoder.getStringNullable("projectIncludeItems");
            final String limitFilter = decoder.getStringNullable("projectLimit");
            // The name returned by userAuthorizationCheck is used rather than the raw username
            // parameter, which may be null.
            final String userName =
               userAuthorizationCheck(authorizationProvider_, decoder.getStringNullable("username"), decoder.getIdentity());

            final boolean includeItems = parseIncludeItemsParam(includeItemsString);

            final IFMEIdentity identity = decoder.getIdentity();
            final List<IFMEProject> projects =
               limitFilterNotExist(limitFilter) ? projectManager_.getProjectsByOwner(identity, includeItems, userName) :
               projectManager_.getProjectsByOwnerWithLimit(identity, includeItems, userName, parseLimitFilterParams(limitFilter)[0],
                                               parseLimitFilterParams(limitFilter)[1]);
            return encoder.encode(projects);
         }

         case "PROJ_GETRECENTPROJECTSBYUSER": {
            // Get all the projects recently accessed by the given user.
            decoder.setParam("projectLimit", ParamType.STRING);
            decoder.setParam("username", ParamType.STRING);
            decoder.setParam("projectIncludeItems", ParamType.STRING);

            final String includeItemsString = decoder.getStringNullable("projectIncludeItems");
            final String limitFilter = decoder.getStringNullable("projectLimit");
            final String userName =
               userAuthorizationCheck(authorizationProvider_, decoder.getStringNullable("username"), decoder.getIdentity());

            final boolean includeItems = parseIncludeItemsParam(includeItemsString);

            final IFMEIdentity identity = decoder.getIdentity();
            final List<IFMEProject> projects =
               limitFilterNotExist(limitFilter) ? projectManager_.getRecentProjectsByUser(identity, includeItems, userName) :
               projectManager_.getRecentProjectsByUserWithLimit(identity, includeItems, userName,
                                                    parseLimitFilterParams(limitFilter)[0], parseLimitFilterParams(limitFilter)[1]);
            return encoder.encode(projects);
         }

         case "PROJ_GETNUMRECENTPROJECTSBYUSER": {
            // Get the number of projects recently accessed by the given user.
            decoder.setParam("username", ParamType.STRING);
            final String userName =
               userAuthorizationCheck(authorizationProvider_, decoder.getStringNullable("username"), decoder.getIdentity());
            return encoder.encodeLong(projectManager_.getNumRecentProjectsByUser(userName));
         }

         case "PROJ_GETPROJECT": {
            // Get a single project.
            decoder.setParam("projectName", ParamType.STRING);

            final String projectName = decoder.getString("projectName");

            // Set the authorization parameter
            final String projectID = getProjectIDSecurityParam(projectName);
            decoder.setSecurityParam("project", projectID);

            // The security parameter must be set before isPermitted, because the check reads it
            // from the credential.
            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
               throwAuthorizationException(decoder.getRequestCredential());
            }

            return encoder.encode(projectManager_.getProject(decoder.getIdentity(), projectName));
         }

         case "PROJ_ADDPROJECT": {
            // Add a new project.
            decoder.setParam("projectObject", ParamType.IFMEPROJECT);

            // Set the authorization category parameter
            decoder.setSecurityParam("category", "Projects");

            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
               throwAuthorizationException(decoder.getRequestCredential());
            }

            // Add the project.
            final IFMEProject project = (IFMEProject)decoder.getParam("projectObject");
            projectManager_.addProject(project, decoder.getRequestCredential().getIdentity());

            return encoder.encodeVoid();
         }

         case "PROJ_UPDATEPROJECT": {
            // Update the project with the given IFMEProject.
            decoder.setParam("projectName", ParamType.STRING);
            decoder.setParam("projectObject", ParamType.IFMEPROJECT);

            final String originalName = decoder.getString("projectName");
            final IFMEProject project = (IFMEProject)decoder.getParam("projectObject");

            // Set the authorization project ID
            final Optional<UUID> optionalProjectID = projectManager_.getProjectID(originalName);
            // projectID stays null when no project has originalName. The security parameter is
            // then an empty string, and updateProject receives the null ID.
            UUID projectID = null;
            if (optionalProjectID.isPresent()) {
               projectID = optionalProjectID.get();
               decoder.setSecurityParam("project", projectID.toString());
            }
            else {
               decoder.setSecurityParam("project", "");
            }

            final FMEServerRequestCredential credential = decoder.getRequestCredential();
            if (!authorizationProvider_.isPermitted(credential)) {
               throwAuthorizationException(credential);
            }

            projectManager_.updateProject(projectID, project, credential.getIdentity().getId());
            return encoder.encodeVoid();
         }

         case "PROJ_REMOVEPROJECT": {
            // Remove the given project.
            decoder.setParam("projectName", ParamType.STRING);
            decoder.setParam("projectDeleteItems", ParamType.BOOLEAN);
            decoder.setParam("delegatedUserIdentity", ParamType.IFMEIDENTITY);
            decoder.setParam("projectDeleteDependencies", ParamType.BOOLEAN);

            final String projectName = decoder.getString("projectName");
            final boolean deleteItems = decoder.getBoolean("projectDeleteItems");
            // A request without this flag leaves dependencies in place, because the default is
            // false.
            final boolean deleteDependencies = decoder.getBooleanOptional("projectDeleteDependencies", false);

            // Set the authorization parameter
            final String projectID = getProjectIDSecurityParam(projectName);
            decoder.setSecurityParam("project", projectID);

            // Authorization runs against the caller's own credential. The delegated identity below
            // is swapped in only afterwards, so the delegated user is not checked here.
            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
               throwAuthorizationException(decoder.getRequestCredential());
            }

            IFMEIdentity identity = decoder.getIdentity();

            // If the current user is the internal super user then detect delegated user and replace identity with his.
            if (authorizationProvider_.isInternalSuperUser(identity)) {
               final IFMEIdentity delegatedIdentity = (IFMEIdentity)decoder.getParamNullable("delegatedUserIdentity");
               if (delegatedIdentity != null) {
                  identity = delegatedIdentity;
               }
            }

            // The identity passed here may be the delegated one, not the one that was authorized
            // above.
            final IFMEProjectDeleteResult result = projectManager_.removeProject(projectName, deleteItems, identity, deleteDependencies);

            // Stop running all deleted automations.
            for (final UUID id : result.getAutomationsDeleted()) {
               assembler_.stopAutomation(id, false);
            }

            return encoder.encode(result);
         }

         case "PROJ_EXISTSPROJECT": {
            // Checks if the given project exists.
            decoder.setParam("projectName", ParamType.STRING);
            final String projectName = decoder.getString("projectName");

            // Set the authorization parameter
            final String projectID = getProjectIDSecurityParam(projectName);
            decoder.setSecurityParam("project", projectID);

            // Unlike the other project cases, a denied check returns false instead of throwing. A
            // caller therefore sees the same answer for a project that is missing and one it may
            // not see.
            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
               return encoder.encodeBoolean(false);
            }

            return encoder.encodeBoolean(projectManager_.projectExists(projectName));
         }

         case "PROJ_TESTPROJECT": {
            // Test the given project.
            decoder.setParam("projectObject", ParamType.IFMEPROJECT);

            // Set the authorization category parameter
            decoder.setSecurityParam("category", "Projects");

            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
               throwAuthorizationException(decoder.getRequestCredential());
            }

            // Test the project.
            final IFMEProject project = (IFMEProject)decoder.getParam("projectObject");
            // The status of the test is returned to the client, so the project is not stored by
            // this request.
            final IFMEProjectStatus status = projectManager_.testProject(project, decoder.getRequestCredential().getIdentity());

            return encoder.encode(status);
         }

         case "PROJ_UPDATEPROJECTICON": {
            // Update the project icon using data on the client channel.
            decoder.setParam("projectName", ParamType.STRING);
            decoder.setParam("projectIconCRCCheckingEnabled", ParamType.STRING);

            final String projectName = decoder.getString("projectName");
            // getString is used here, not getStringNullable, so this parameter is required for the
            // icon requests.
            final String projectIconCRCCheckingEnabled = decoder.getString("projectIconCRCCheckingEnabled");

            // Set the authorization parameter
            final String projectID = getProjectIDSecurityParam(projectName);
            decoder.setSecurityParam("project", projectID);

            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
               throwAuthorizationException(decoder.getRequestCredential());
            }

            // The CRC flag is compared case-sensitively, so "TRUE" or "True" turn checking off.
            // includeItems, by contrast, ignores case. The icon data is read from the client
            // channel, and the encoded reply carries nothing.
            projectManager_.updateProjectIcon(projectName, clientRequest.getChannel(), projectIconCRCCheckingEnabled.equals("true"));

            return encoder.encodeVoid();
         }

         case "PROJ_GETPROJECTICON": {
            // Get the project icon for the given project and transfer that to the client
            decoder.setParam("projectName", ParamType.STRING);
            decoder.setParam("projectIconCRCCheckingEnabled", ParamType.STRING);

            final String projectName = decoder.getString("projectName");
            final String projectIconCRCCheckingEnabled = decoder.getString("projectIconCRCCheckingEnabled");

            // Set the authorization parameter
            final String projectID = getProjectIDSecurityParam(projectName);
            decoder.setSecurityParam("project", projectID);

            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
               throwAuthorizationException(decoder.getRequestCredential());
            }

            // Send project icon data to client.
            projectManager_.getProjectIcon(projectName, clientRequest.getChannel(), projectIconCRCCheckingEnabled.equals("true"));

            return encoder.encodeVoid();
         }

         case "PROJ_REMOVEPROJECTICON": {
            // Remove the icon for this project.
            decoder.setParam("projectName", ParamType.STRING);

            final String projectName = decoder.getString("projectName");

            // Set the authorization parameter
            final String projectID = getProjectIDSecurityParam(projectName);
            decoder.setSecurityParam("project", projectID);

            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
               throwAuthorizationException(decoder.getRequestCredential());
            }

            projectManager_.removeProjectIcon(projectName);
            return encoder.encodeVoid();
         }

         case "PROJ_GETDEPENDENCIES": {
            decoder.setParam("projectItemType", ParamType.STRING);
            decoder.setParam("projectItemName", ParamType.STRING);
            decoder.setParam("projectItemScope", ParamType.STRING);

            final String rootType = decoder.getString("projectItemType");
            // The scope is optional in the request. Only the SCHEDULE and WORKSPACE checks use it.
            final String scope = decoder.getStringNullable("projectItemScope");
            final String name = decoder.getString("projectItemName");
            // Permission is checked on the root item the dependency walk starts from, before any
            // dependencies are read.
            checkRootItemPermission(rootType, scope, name, decoder.getIdentity());

            return encoder.encode(projectManager_.getProjectItemDependencies(rootType, scope, name));
         }

         default:
            throw new FMEServerException(resBundle_.getMessage(kResProjManagerUnsupportedRequest,
                                                               new Object[] {clientRequest.getRequestType()}));
      }
   }

   /**
    * Parse string value of include project items parameter
    *
    * @param includeItemsString ProjectIncludeItems from client request
    * @return True if includes project items otherwise false
    */
   private boolean parseIncludeItemsParam(final String includeItemsString)
      throws FMEServerException {

      // A missing parameter means items are included. The match ignores case, so "true" and
      // "False" both parse. Any other value, such as "yes", is rejected with an exception.
      if (includeItemsString == null) {
         return true;
      }

      if (includeItemsString.equalsIgnoreCase("TRUE")) {
         return true;
      }

      if (includeItemsString.equalsIgnoreCase("FALSE")) {
         return false;
      }

      throw new FMEServerException(resBundle_.getMessage(kResSecInvalidArgs, new Object[]{includeItemsString}));
   }

   /**
    * Check permissions to get dependencies
    * @param rootType The project item type
    * @param scope The scope of the item, e.g. the repository of a workspace
    * @param name The name of the item
    * @param identity This identity will be checked
    *
    */
   private void checkRootItemPermission(final String rootType, final String scope, final String name, final IFMEIdentity identity)
   throws FMEServerAuthorizationException, FMEServerException {

      // AUTOMATION, APPAUTOMATION and STREAM are checked by name as given. SCHEDULE, APP and
      // APPSUITE first resolve the name to a UUID, and an unresolved name becomes "".
      switch (rootType) {

         case "AUTOMATION": {
            // check AUTOMATION_GET security operator
            if (!authorizationProvider_.isPermitted(identity, Arrays.asList("automation", name), Collections.singletonList("AUTOMATION_GET"))) {
               throwAuthorizationException(identity);
            }
            break;
         }

         case "SCHEDULE": {
            // check SCHEDULE_GET_TASK security operator
            String taskID = scheduleManager_.getTaskID(scope, name).map(UUID::toString).orElse("");
            if (!authorizationProvider_.isPermitted(identity, Arrays.asList("schedule", taskID), Collections.singletonList("SCHEDULE_GET_TASK"))) {
               throwAuthorizationException(identity);
            }
            break;
         }

         case "APP": {
            // check APP_GET security operator
            String appID = serverAppsManager_.getServerAppID(name).map(UUID::toString).orElse("");
            if (!authorizationProvider_.isPermitted(identity, Arrays.asList("serverapp", appID), Collections.singletonList("APP_GET"))) {
               throwAuthorizationException(identity);
            }
            break;
         }

         case "APPSUITE": {
            // check APP_SUITE_GET security operator
            String suiteID = serverAppsManager_.getServerAppSuiteID(name).map(UUID::toString).orElse("");
            if (!authorizationProvider_.isPermitted(identity, Arrays.asList("serverappsuite", suiteID), Collections.singletonList("APP_SUITE_GET"))) {
               throwAuthorizationException(identity);
            }
            break;
         }

         case "APPAUTOMATION": {
            // check APP_AUTOMATION_GET security operator
            if (!authorizationProvider_.isPermitted(identity, Arrays.asList("serverautomationapp", name), Collections.singletonList("APP_AUTOMATION_GET"))) {
               throwAuthorizationException(identity);
            }
            break;
         }

         case "STREAM": {
            // check STREAM_GET security operator
            if (!authorizationProvider_.isPermitted(identity, Arrays.asList("stream", name), Collections.singletonList("STREAM_GET"))) {
               throwAuthorizationException(identity);
            }
            break;
         }

         case "WORKSPACE": {
            // check REP_GET_WORKSPACEVIEW security operator on the repository
            if (!authorizationProvider_.isPermitted(identity, Arrays.asList("repository", scope), Collections.singletonList("REP_GET_WORKSPACEVIEW"))) {
               throwAuthorizationException(identity);
            }
            break;
         }

         default:
            break;
      }
   }

   /**
    * Return ProjectId, which is used in permission check
    * @param projectName project name
    */
   private String getProjectIDSecurityParam(final String projectName)
      throws FMEServerException {
      // An unknown project name yields "" instead of an exception, so callers always get a
      // non-null value to pass to setSecurityParam.
      return projectManager_.getProjectID(projectName).map(UUID::toString).orElse("");
   }
}
