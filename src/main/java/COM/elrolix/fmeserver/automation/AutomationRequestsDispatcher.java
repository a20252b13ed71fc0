/*
 * Receives automation client requests, checks the caller's rights for each one, and passes the
 * work to an automation store or a runtime assembler before encoding the reply. One executeRequest
 * call builds a decoder and encoder for the request, declares every parameter type, then switches
 * on the request type string and returns the encoded result. Stored data such as nodes, links,
 * logs, tags and metrics goes through the AutomationManager. Starting, stopping, triggering and
 * validation go through AutomationAssemblerResources, whose pending results are later fetched by
 * the poll cases. setTransformationManager must run before any content-router request, because
 * that case reads jobs through it.
 */
package COM.elrolix.fmeserver.automation;

import COM.elrolix.fmeserver.Configuration;
import COM.elrolix.fmeserver.FMEServerClientRequest;
import COM.elrolix.fmeserver.FMEServerMessageDecoder;
import COM.elrolix.fmeserver.FMEServerMessageDecoderException;
import COM.elrolix.fmeserver.FMEServerMessageEncoder;
import COM.elrolix.fmeserver.FMEServerRequestCredential;
import COM.elrolix.fmeserver.FMEServerRequestsDispatcherBase;
import COM.elrolix.fmeserver.ITransformationManager;
import COM.elrolix.fmeserver.InternalClient;
import COM.elrolix.fmeserver.ParamType;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.IFMEJob;
import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.fmeserver.api.IFMETransformationRequest;
import COM.elrolix.fmeserver.api.automation.FMEAutomationLoggingMode;
import COM.elrolix.fmeserver.api.automation.IFMEAutomation;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationLink;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationLogEntry;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationManager;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationManualParameter;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationNode;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationNodeStatus;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationPort;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationStatus;
import COM.elrolix.fmeserver.api.automation.SchemaProperties;
import COM.elrolix.fmeserver.api.event.IFMESystemEventMessageSchema;
import COM.elrolix.fmeserver.api.notification.FMENotificationManager;
import COM.elrolix.fmeserver.automations.SubstitutorUtils;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.deploymentparameters.DeploymentParameterManager;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessorDB;
import COM.elrolix.fmeserver.plugin.AutomationsLogger;
import COM.elrolix.fmeserver.remoteengine.RemoteEngineContentRouterNotification;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Routes automation requests by type string. Authorization comes in three forms: a per-automation
 * check through getPermittedId, a category-wide check on "Automations", and an internal super-user
 * check for server-side calls.
 */
public class AutomationRequestsDispatcher extends FMEServerRequestsDispatcherBase {

  /**
   * Decides whether a request credential is permitted and whether an identity is a super user or
   * an internal super user.
   */
  private final IFMEAuthorizationProvider authorizationProvider_;
  /**
   * Source of the localized error texts and the titles and descriptions in the message schema.
   */
  private final IFMEResourceBundle resourceBundle_;
  /**
   * Store-side manager built in the constructor and exposed through getManager, so callers share
   * the dispatcher's instance.
   */
  private final AutomationManager automations_;
  /**
   * Resolves a user's deployment parameters, which feed node validation and the
   * deployment-parameter keys request.
   */
  private final DeploymentParameterManager deploymentParameters_;
  /**
   * Runtime side that starts, stops, triggers and validates automations and holds pending status
   * results keyed by request id.
   */
  private final AutomationAssemblerResources assembler_;
  private final MessageLogger logger_;
  /**
   * Read once at construction and never changed afterwards; it switches the content-router and
   * poll-request cases between their two behaviours.
   */
  private boolean remoteEngineMode_;
  /**
   * Null until setTransformationManager is called; the content-router case dereferences it to look
   * up jobs by id.
   */
  private ITransformationManager transformation_;

  /**
   * Builds the manager, deployment parameter manager and assembler over the same database pool and
   * logger. The assembler is given the manager, so both act on the same automation store.
   */
  public AutomationRequestsDispatcher(IFMEAuthorizationProvider authorizationProvider, MessageLogger messageLogger,
                                      IFMEResourceBundle resourceBundle, FMEServerDBConnectionPool database,
                                      IFMEEncryptionKeyAccessorDB keyAccessor, AutomationsLogger automationsLogger) {
    // Must run first, because the remote engine flag below is read from the configuration_ field
    // that the base class provides.
    super(resourceBundle);
    authorizationProvider_ = authorizationProvider;
    logger_ = messageLogger;
    resourceBundle_ = resourceBundle;
    automations_ = new AutomationManager(database, messageLogger, resourceBundle_, keyAccessor);
    deploymentParameters_ = new DeploymentParameterManager(database, logger_, resourceBundle);
    assembler_ = new AutomationAssemblerResources(messageLogger, automationsLogger, automations_);
    // Defaults to false when the property is absent, which selects the local (non-remote)
    // content-router and polling behaviour.
    remoteEngineMode_ = configuration_.getOptBooleanOrDefault(Configuration.PropertyKey.REMOTE_ENGINE_MODE, false);
  }

  /**
   * Late injection, separate from the constructor; until it is called, content-router requests
   * that reach the job lookup fail on a null reference.
   */
  public void setTransformationManager(ITransformationManager transformation) {
    transformation_ = transformation;
  }

  /**
   * Gives callers the dispatcher's own manager instance rather than a new one.
   */
  public AutomationManager getManager() {
    return automations_;
  }

  /**
   * Gives callers the dispatcher's own assembler, so statuses it holds can be polled through this
   * dispatcher.
   */
  public AutomationAssemblerResources getAssembler() {
    return assembler_;
  }

  /**
   * Handles one request and returns its encoded reply. Every case reads its parameters through the
   * shared decoder and encodes through the shared encoder. An unknown request type ends in the
   * default case's exception. Authorization failures surface as FMEServerAuthorizationException,
   * and not-yet-ready polls surface as an FMEServerException of type NOT_READY.
   */
  public String executeRequest(FMEServerClientRequest request)
    throws FMEServerMessageDecoderException, FMEServerException, FMEServerAuthorizationException {

    // Decoder and encoder are both bound to this request; the decoder also holds the security
    // parameters that later permission checks read through getRequestCredential.
    FMEServerMessageDecoder decoder = new FMEServerMessageDecoder(request);
    FMEServerMessageEncoder encoder = new FMEServerMessageEncoder(request);

    // Every parameter any case may read is declared up front with its type, so the cases below
    // only fetch by name. A new parameter used in a case must be registered here as well.
    decoder.setParam("id", ParamType.UUID);
    decoder.setParam("nodes", ParamType.IFMEAUTOMATIONNODES);
    decoder.setParam("node", ParamType.IFMEAUTOMATIONNODE);
    decoder.setParam("links", ParamType.IFMEAUTOMATIONLINKS);
    decoder.setParam("automationParameters", ParamType.STRINGMAP);
    decoder.setParam("name", ParamType.STRING);
    decoder.setParam("tags", ParamType.STRINGLIST);
    decoder.setParam("loggingMode", ParamType.STRING);
    decoder.setParam("enabled", ParamType.BOOLEAN);
    decoder.setParam("automation", ParamType.IFMEAUTOMATION);
    decoder.setParam("requestId", ParamType.UUID);
    decoder.setParam("thumbnail", ParamType.STRING);
    decoder.setParam("tag", ParamType.STRING);
    decoder.setParam("offset", ParamType.LONG);
    decoder.setParam("limit", ParamType.LONG);
    decoder.setParam("eventId", ParamType.UUID);
    decoder.setParam("logSeverity", ParamType.STRINGLIST);
    decoder.setParam("logSort", ParamType.STRING);
    decoder.setParam("nodeId", ParamType.UUID);
    decoder.setParam("portId", ParamType.UUID);
    decoder.setParam("ownership", ParamType.STRING);
    decoder.setParam("running", ParamType.STRING);
    decoder.setParam("routeName", ParamType.STRING);
    decoder.setParam("routeContent", ParamType.STRING);
    decoder.setParam("repositoryName", ParamType.STRING);
    decoder.setParam("workspaceName", ParamType.STRING);
    decoder.setParam("message", ParamType.STRINGMAP);
    decoder.setParam("userName", ParamType.STRING);
    decoder.setParam("hasJsonPrompt", ParamType.BOOLEAN);
    decoder.setParam("manualParameters", ParamType.IFMEAUTOMATIONMANUALPARAMETER);

    // Parameters used by the automation-app trigger, the deployment-parameter lookup, event
    // counting and schedule triggering.
    decoder.setParam("serverAutomationAppID", ParamType.UUID);
    decoder.setParam("serverAutomationAppName", ParamType.STRING);
    decoder.setParam("serverAutomationAppRuntimeUserToken", ParamType.STRING);
    decoder.setParam("username", ParamType.STRING);
    decoder.setParam("runtimeUserName", ParamType.STRING);
    decoder.setParam("topicName", ParamType.STRING);
    decoder.setParam("automationRuntimeUserName", ParamType.STRING);
    decoder.setParam("automationRuntimeUserID", ParamType.UUID);

    // The caller's identity, used for ownership defaults, super-user checks and the user name
    // given to new automations.
    IFMEIdentity identity = decoder.getIdentity();

    // Each case returns directly. Only AUTOMATION_GET_TAGS has no braces, and that is safe because
    // it declares no local variables.
    switch (request.getRequestType()) {
    case "AUTOMATION_GET_NODES": {
      // Reading nodes needs the per-automation permission; getPermittedId throws before the store
      // is touched when it is denied.
      UUID id = getPermittedId(decoder);
      return encoder.encode(automations_.getNodes(id));
    }
    case "AUTOMATION_GET_LINKS": {
      UUID id = getPermittedId(decoder);
      return encoder.encode(automations_.getLinks(id));
    }
    // Parameters come back as a flat string map and are encoded as one.
    case "AUTOMATION_GET_AUTOMATION_PARAMETERS": {
      UUID id = getPermittedId(decoder);
      return encoder.encodeStringMap(automations_.getAutomationParameters(id));
    }
    // Replaces the automation's graph in one call: nodes, links and automation-level parameters
    // are passed together to the manager's commit.
    case "AUTOMATION_COMMIT": {
      UUID id = getPermittedId(decoder);
      List<IFMEAutomationNode> nodes = decoder.getParam("nodes");
      List<IFMEAutomationLink> links = decoder.getParam("links");
      Map<String, String> automationParameters = decoder.getParam("automationParameters");
      automations_.commit(id, nodes, links, automationParameters);
      return encoder.encodeVoid();
    }
    // Creation has no automation id yet, so permission is checked against the "Automations"
    // category instead. An unknown logging mode name makes valueOf throw IllegalArgumentException
    // before the permission check.
    case "AUTOMATION_CREATE": {
      String name = decoder.getString("name");
      List<String> tags = decoder.getParam("tags");
      FMEAutomationLoggingMode loggingMode = FMEAutomationLoggingMode.valueOf(decoder.getString("loggingMode"));
      decoder.setSecurityParam("category", "Automations");
      checkPermissions(decoder.getRequestCredential());
      // The caller's identity is passed in, so the new automation is created for the requesting
      // user.
      return encoder.encode(automations_.createAutomation(name, tags, identity, loggingMode));
    }
    // Listing defaults to the caller's own automations. Asking for another user's list also
    // requires super-user rights, on top of the category permission checked first.
    case "AUTOMATION_GET_LIST": {
      decoder.setSecurityParam("category", "Automations");
      checkPermissions(decoder.getRequestCredential());
      String userName = decoder.getStringOptional("userName", identity.getUserName());
      if (!userName.equals(identity.getUserName())) {
        ensureSuperUserPermissions(decoder.getRequestCredential());
      }
      String tag = decoder.getStringNullable("tag");
      // Paging applies only when both offset and limit are present. If either is missing, the
      // unpaged overload returns the full filtered list; for example, offset 20 with no limit
      // returns everything.
      Long offset = decoder.getParamNullable("offset");
      Long limit = decoder.getParamNullable("limit");
      // Both filters are required enum names, and an unknown name throws IllegalArgumentException
      // from valueOf.
      IFMEAutomationManager.OwnershipFilter ownership =
        IFMEAutomationManager.OwnershipFilter.valueOf(decoder.getString("ownership"));
      IFMEAutomationManager.RunningFilter running =
        IFMEAutomationManager.RunningFilter.valueOf(decoder.getString("running"));
      if (offset != null && limit != null) {
        return encoder.encode(automations_.getAutomations(userName, offset, limit, tag, ownership, running));
      } else {
        return encoder.encode(automations_.getAutomations(userName, tag, ownership, running));
      }
    }
    // Counts with the same user, tag and filter rules as AUTOMATION_GET_LIST, without paging, so
    // list and count stay consistent.
    case "AUTOMATION_GET_LIST_COUNT": {
      decoder.setSecurityParam("category", "Automations");
      checkPermissions(decoder.getRequestCredential());
      String userName = decoder.getStringOptional("userName", identity.getUserName());
      if (!userName.equals(identity.getUserName())) {
        ensureSuperUserPermissions(decoder.getRequestCredential());
      }
      String tag = decoder.getStringNullable("tag");
      IFMEAutomationManager.OwnershipFilter ownership =
        IFMEAutomationManager.OwnershipFilter.valueOf(decoder.getString("ownership"));
      IFMEAutomationManager.RunningFilter running =
        IFMEAutomationManager.RunningFilter.valueOf(decoder.getString("running"));
      return encoder.encodeLong(automations_.getNumAutomations(userName, tag, ownership, running));
    }
    case "AUTOMATION_GET": {
      UUID id = getPermittedId(decoder);
      return encoder.encode(automations_.getAutomation(id));
    }
    // A denied caller gets false rather than an authorization error, so the reply is the same for
    // a forbidden automation and one that does not exist.
    case "AUTOMATION_EXISTS": {
      UUID id = decoder.getParam("id");
      decoder.setSecurityParam("automation", id.toString());
      if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
        return encoder.encodeBoolean(false);
      }
      return encoder.encodeBoolean(automations_.automationExists(id));
    }
    // Renames and retags in one call; the tag list replaces whatever the manager stores for this
    // automation.
    case "AUTOMATION_UPDATE": {
      UUID id = getPermittedId(decoder);
      String name = decoder.getString("name");
      List<String> tags = decoder.getParam("tags");
      automations_.updateAutomation(id, name, tags);
      return encoder.encodeVoid();
    }
    case "AUTOMATION_UPDATE_HAS_JSON_PROMPT": {
      UUID id = getPermittedId(decoder);
      boolean hasJsonPrompt = decoder.getBoolean("hasJsonPrompt");
      automations_.updateHasJsonPrompt(id, hasJsonPrompt);
      return encoder.encodeVoid();
    }
    // Enabling first resets run history (update time, log, log statistics, metrics, event counts)
    // and only then starts the automation, so a new run starts with empty counters. Disabling
    // skips all resets and just asks the assembler to stop it.
    case "AUTOMATION_ENABLE": {
      UUID id = getPermittedId(decoder);
      boolean enabled = decoder.getBoolean("enabled");
      if (enabled) {
        // Loaded before the resets so that its owner, name and stored logging mode are available
        // for the start call.
        IFMEAutomation automation = automations_.getAutomation(id);
        automations_.updateAutomationTime(id);
        automations_.clearAutomationLog(id);
        automations_.resetAutomationLogStats(id);
        automations_.resetAutomationMetrics(id);
        automations_.deleteAutomationEventCounts(id);
        // When an internal super user enables the automation, it runs as its owner, not as the
        // internal account. Anyone else runs it under their own user name.
        String user = authorizationProvider_.isInternalSuperUser(identity) ? automation.getOwner()
                                                                           : identity.getUserName();
        // The runtime user defaults to the user chosen above. For example, with no
        // automationRuntimeUserName given and the owner being the run-as user, both names are the
        // owner's.
        String runtimeUserName = decoder.getStringNullable("automationRuntimeUserName") == null ? user
                                                                                                : decoder.getString(
                                                                                                          "automationRuntimeUserName");
        String loggingModeString = decoder.getStringNullable("loggingMode");
        FMEAutomationLoggingMode currentLoggingMode = automation.getLoggingMode();
        // A blank or missing logging mode keeps the stored one. A different valid mode is saved
        // before starting, so the stored value and the running value agree.
        if (StringUtils.isNotBlank(loggingModeString)) {
          FMEAutomationLoggingMode newLoggingMode = FMEAutomationLoggingMode.valueOf(loggingModeString);
          if (newLoggingMode != currentLoggingMode) {
            automations_.updateAutomationLoggingMode(id, newLoggingMode);
            currentLoggingMode = newLoggingMode;
          }
        }
        // Returns the assembler's request id for the start, not the automation id; the result is
        // read later through a poll request.
        return encoder.encodeId(assembler_.startAutomation(id, automation.getName(), user, runtimeUserName,
                                                           currentLoggingMode));
      } else {
        return encoder.encodeId(assembler_.stopAutomation(id, true));
      }
    }
    // Removal is delegated to the manager; the assembler is not asked to stop it here.
    case "AUTOMATION_REMOVE": {
      UUID id = getPermittedId(decoder);
      automations_.removeAutomation(id);
      return encoder.encodeVoid();
    }
    // Returns the stored log statistics from the manager, not the live runtime state.
    case "AUTOMATION_GET_STATUS": {
      UUID id = getPermittedId(decoder);
      return encoder.encode(automations_.getAutomationLogStats(id));
    }
    // A null result means the assembler has not finished, and NOT_READY tells the client to poll
    // again. The request id must belong to an automation status result, or the cast fails.
    case "AUTOMATION_POLL_STATUS": {
      UUID requestId = decoder.getParam("requestId");
      IFMEAutomationStatus status = (IFMEAutomationStatus) assembler_.pollStatusRequest(requestId);
      if (status == null) {
        throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_READY);
      }
      return encoder.encode(status);
    }
    // Only the internal super user may call this, and no per-automation permission is checked. It
    // writes the enabled flag directly through the manager without calling the assembler.
    case "AUTOMATION_SET_STATUS": {
      if (!authorizationProvider_.isInternalSuperUser(identity)) {
        throwAuthorizationException(decoder.getRequestCredential());
      }
      UUID id = decoder.getParam("id");
      boolean enabled = decoder.getBoolean("enabled");
      automations_.enableAutomation(id, enabled);
      return encoder.encodeVoid();
    }
    // Same polling contract as AUTOMATION_POLL_STATUS, but the result must be a node status.
    case "AUTOMATION_POLL_NODE_STATUS": {
      UUID requestId = decoder.getParam("requestId");
      IFMEAutomationNodeStatus status = (IFMEAutomationNodeStatus) assembler_.pollStatusRequest(requestId);
      if (status == null) {
        throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_READY);
      }
      return encoder.encode(status);
    }
    // The branch is chosen by which parameters are present. Repository plus workspace selects the
    // workspace schema; otherwise an id selects the automation schema; with neither, the generic
    // schema is built. For example, a repository name without a workspace name but with an id
    // takes the id branch.
    case "AUTOMATION_GET_MESSAGE_SCHEMA": {
      Optional<String> repository = Optional.ofNullable(decoder.getStringNullable("repositoryName"));
      Optional<String> workspace = Optional.ofNullable(decoder.getStringNullable("workspaceName"));
      Optional<UUID> automationId = Optional.ofNullable(decoder.getParamNullable("id"));
      if (repository.isPresent() && workspace.isPresent()) {
        // The permission check here is scoped to the repository, not to an automation.
        decoder.setSecurityParam("repository", repository.get());
        checkPermissions(decoder.getRequestCredential());
        SchemaProperties properties = automations_.getWorkspaceMessageSchema(repository.get(), workspace.get());
        return encoder.encode(properties.getProperties());
      } else if (automationId.isPresent()) {
        UUID id = getPermittedId(decoder);
        // Automations used by an automation app also get the app attribute group (app.name,
        // app.id, app.user) in their schema.
        boolean isUsedInAutomationApp = automations_.isUsedInAutomationApp(decoder.getIdentity().getUserName(), id);
        SchemaProperties properties = getMessageSchema(isUsedInAutomationApp);
        return encoder.encode(properties.getProperties());
      } else {
        // With no automation context the app group is left out, the same as
        // getMessageSchema(false).
        SchemaProperties properties = getMessageSchema();
        return encoder.encode(properties.getProperties());
      }
    }
    case "AUTOMATION_GET_THUMBNAIL": {
      UUID id = getPermittedId(decoder);
      return encoder.encodeString(automations_.getThumbnail(id));
    }
    // The thumbnail string is stored as given; the decoder only requires it to be a string.
    case "AUTOMATION_UPDATE_THUMBNAIL": {
      UUID id = getPermittedId(decoder);
      String thumbnail = decoder.getString("thumbnail");
      automations_.updateThumbnail(id, thumbnail);
      return encoder.encodeVoid();
    }
    // Tags are managed at category level: any caller permitted on "Automations" may add, list or
    // remove tags, independent of any single automation.
    case "AUTOMATION_ADD_TAG": {
      decoder.setSecurityParam("category", "Automations");
      checkPermissions(decoder.getRequestCredential());
      String tag = decoder.getString("tag");
      automations_.createAutomationTag(tag);
      return encoder.encodeVoid();
    }
    case "AUTOMATION_GET_TAGS":
      decoder.setSecurityParam("category", "Automations");
      checkPermissions(decoder.getRequestCredential());
      return encoder.encodeStringList(automations_.getAutomationTags());
    case "AUTOMATION_REMOVE_TAG": {
      decoder.setSecurityParam("category", "Automations");
      checkPermissions(decoder.getRequestCredential());
      String tag = decoder.getString("tag");
      automations_.removeAutomationTag(tag);
      return encoder.encodeVoid();
    }
    // Offset and limit are required here, unlike the list request. A value of -1 in either one
    // resets both to the first 1000 entries; for example, offset 50 with limit -1 becomes offset
    // 0, limit 1000.
    case "AUTOMATION_GET_LOG": {
      UUID id = getPermittedId(decoder);
      long offset = decoder.getParam("offset");
      long limit = decoder.getParam("limit");
      // Each severity name must match an enum constant, otherwise valueOf throws
      // IllegalArgumentException. An empty list is passed on to the manager as an empty list.
      List<String> strings = decoder.getParam("logSeverity");
      List<IFMEAutomationLogEntry.Severity> severities = strings.stream()
        .map(IFMEAutomationLogEntry.Severity::valueOf)
        .collect(Collectors.toList());
      if (offset == -1 || limit == -1) {
        offset = 0;
        limit = 1000;
      }
      // The sort order may be null and is forwarded unchanged; how null is handled is up to the
      // manager.
      String sortOrder = decoder.getStringNullable("logSort");
      UUID eventId = decoder.getParamNullable("eventId");
      // Without an event id the whole automation log is paged; with one, the manager's overload
      // narrows it to that event.
      if (eventId == null) {
        return encoder.encode(automations_.getAutomationLog(id, severities, sortOrder, offset, limit));
      }
      return encoder.encode(automations_.getAutomationLog(id, eventId, severities, sortOrder, offset, limit));
    }
    case "AUTOMATION_GET_EVENT_IDS": {
      UUID id = getPermittedId(decoder);
      return encoder.encode(automations_.getAutomationEventIds(id));
    }
    // Uses the same severity conversion as AUTOMATION_GET_LOG but has no paging, so the generated
    // file covers every matching entry.
    case "AUTOMATION_GENERATE_LOG_FILE": {
      UUID id = getPermittedId(decoder);
      List<String> strings = decoder.getParam("logSeverity");
      List<IFMEAutomationLogEntry.Severity> severities = strings.stream()
        .map(IFMEAutomationLogEntry.Severity::valueOf)
        .collect(Collectors.toList());
      String sortOrder = decoder.getStringNullable("logSort");
      return encoder.encode(automations_.generateAutomationLogFile(id, severities, sortOrder));
    }
    // Clears only the log; statistics, metrics and event counts stay as they are, unlike the reset
    // done on enable.
    case "AUTOMATION_CLEAR_LOG_FILE": {
      UUID id = getPermittedId(decoder);
      automations_.clearAutomationLog(id);
      return encoder.encodeVoid();
    }
    // Validation is checked at category level, since the node may belong to an automation that has
    // not been saved yet. Missing automation parameters become an empty map, so the substitutor
    // never receives null.
    case "AUTOMATION_VALIDATE_NODE": {
      decoder.setSecurityParam("category", "Automations");
      checkPermissions(decoder.getRequestCredential());
      IFMEAutomationNode node = decoder.getParam("node");
      Map<String, String> automationParameters = decoder.getParamNullable("automationParameters");
      automationParameters = automationParameters == null ? Collections.emptyMap() : automationParameters;
      UUID automationId = decoder.getParamNullable("id");
      String automationName = decoder.getStringNullable("name");
      String userName = identity.getUserName();
      // Deployment parameters are resolved for the calling user, even when the id names an
      // automation owned by someone else.
      Map<String, String> deploymentParams = deploymentParameters_.getDeploymentParametersByUser(userName);

      // Without an id, only automation and deployment parameters are substituted. With an id, the
      // automation's name and id are also available to the substitutor.
      Function<String, String> substitutor = (automationId == null) ?
        SubstitutorUtils.createAutomationParametersSubstitutor(automationParameters,
                                                               deploymentParams) :
        SubstitutorUtils.createAutomationSubstitutor(automationParameters, deploymentParams, automationName,
                                                     automationId);

      // Trigger nodes are validated as publications; every other node type is validated as a
      // subscription. The encoded id comes from the assembler.
      if (node.getType().equals(IFMEAutomationNode.NodeType.Trigger)) {
        return encoder.encodeId(assembler_.validatePublication(node, substitutor));
      } else {
        return encoder.encodeId(assembler_.validateSubscription(node, substitutor));
      }
    }
    // The automation must be enabled, otherwise ensureAutomationEnabled throws. If the schedule
    // node id is not in the automation, nothing is triggered and the reply is still an empty
    // success.
    case "AUTOMATION_TRIGGER_SCHEDULE": {
      UUID automationId = getPermittedId(decoder);
      UUID scheduleId = decoder.getParam("nodeId");
      // Runtime user name and id are both required here and passed through unchanged to the
      // assembler.
      String runtimeUserName = decoder.getString("automationRuntimeUserName");
      UUID runtimeUserID = decoder.getParam("automationRuntimeUserID");
      IFMEAutomation automation = ensureAutomationEnabled(automationId);
      if (automations_.scheduleNodeExists(automationId, scheduleId)) {
        assembler_.triggerSchedule(automationId, automation.getName(), automation.getLoggingMode(),
                                   scheduleId, runtimeUserName, runtimeUserID);
      }
      return encoder.encodeVoid();
    }
    // The runtime user defaults to the user name on the request credential. The automation must be
    // enabled and contain a manual trigger node, or NOT_FOUND/UNPROCESSABLE_REQUEST is thrown.
    case "AUTOMATION_TRIGGER_MANUAL": {
      UUID automationId = getPermittedId(decoder);
      Map<String, String> message = decoder.getParam("message");
      String runtimeUserName = decoder.getStringOptional("runtimeUserName",
                                                         decoder.getRequestCredential().getIdentity().getUserName());
      IFMEAutomation automation = validateTriggerManual(automationId);
      assembler_.triggerManual(automationId, automation.getName(), automation.getLoggingMode(), message,
                               runtimeUserName);
      return encoder.encodeVoid();
    }
    // The event runs as the user behind the app's runtime token, not as the caller. An empty or
    // invalid token ends in UNPROCESSABLE_REQUEST before anything is triggered.
    case "AUTOMATION_TRIGGER_MANUAL_APP": {
      UUID automationId = getPermittedId(decoder);
      UUID automationAppId = decoder.getParam("serverAutomationAppID");
      String automationAppName = decoder.getString("serverAutomationAppName");
      String runtimeUserToken = decoder.getString("serverAutomationAppRuntimeUserToken");
      Map<String, String> message = decoder.getParam("message");
      // Checked before the token is authenticated, so a disabled automation or one without a
      // manual node fails without opening a token session.
      IFMEAutomation automation = validateTriggerManual(automationId);
      IFMEIdentity runtimeUserIdentity = getAuthenticatedAppRuntimeUserIdentity(runtimeUserToken);
      String runtimeUserName = runtimeUserIdentity.getUserName();
      assembler_.triggerManualApp(automationId, automation.getName(), automation.getLoggingMode(), automationAppId,
                                  automationAppName, runtimeUserName, message);
      return encoder.encodeVoid();
    }
    // In remote engine mode the notification is queued for the remote engine thread, with the job
    // id rewritten. Otherwise an internal super user triggers the matching content-router port on
    // the local assembler.
    case "AUTOMATION_SEND_CONTENT_ROUTER_NOTIFICATION": {
      if (remoteEngineMode_) {
        UUID automationId = decoder.getParam("id");
        UUID nodeId = decoder.getParam("nodeId");
        String routeName = decoder.getString("routeName");
        String routeContent = decoder.getString("routeContent");

        Map<String, String> content = FMENotificationManager.createRouteMessage(routeName, routeContent);

        // in remote engine mode the route content carries the source job id instead of the local one
        int jobId = Integer.parseInt(content.get("job.id"));
        // A job id with no matching local job is reported as NOT_FOUND with the id inserted into
        // the message.
        IFMEJob job = transformation_.getJob(jobId);
        if (job == null) {
          throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                                       resourceBundle_.getMessage(kResAutomationJobNotFound, new Object[] {jobId}));
        }
        // The local job's transformation request carries the remote source job id as an NM
        // directive under remoteengine.sourceJob.
        String sourceJobId = job.getTransformationRequest().getNMDirectives().get("remoteengine.sourceJob");

        // update routecontent jobid field
        routeContent = FMENotificationManager.updateRouteContentJobID(routeContent, sourceJobId);

        // send route notification to be handled by remote engine notification thread
        transformation_.getJobRouter()
          .getRemoteEngineNotificationQueue()
          .submitNotification(
                              new RemoteEngineContentRouterNotification(automationId, nodeId, routeName,
                                                                        routeContent));

        // This random id is not registered with the assembler; in remote mode
        // AUTOMATION_POLL_REQUEST does not poll, so polling it still returns success.
        return encoder.encodeId(UUID.randomUUID()); // dummy requestId
      } else {
        // In local mode only the internal super user may report content-router output.
        if (!authorizationProvider_.isInternalSuperUser(identity)) {
          throwAuthorizationException(decoder.getRequestCredential());
        }
        UUID automationId = decoder.getParam("id");
        UUID nodeId = decoder.getParam("nodeId");
        String routeName = decoder.getString("routeName");
        String routeContent = decoder.getString("routeContent");

        // The route name is converted to a port name and matched against the node's ports; the
        // first port with an equal name wins.
        String portName = FMENotificationManager.toContentRouterPortName(routeName);
        Optional<IFMEAutomationPort> port =
          automations_.getPorts(automationId, nodeId).stream()
            .filter(it -> it.getName().equals(portName))
            .findFirst();

        // A route with no matching port on this node is rejected as UNPROCESSABLE_REQUEST with the
        // route name in the message, before the job lookup.
        if (!port.isPresent()) {
          throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                                       resourceBundle_.getMessage(kResAutomationRouteNotFound, new Object[] {routeName}));
        }
        UUID portId = port.get().getId();
        Map<String, String> content = FMENotificationManager.createRouteMessage(routeName, routeContent);
        int jobId = Integer.parseInt(content.get("job.id"));

        IFMEJob job = transformation_.getJob(jobId);
        if (job == null) {
          throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                                       resourceBundle_.getMessage(kResAutomationJobNotFound, new Object[] {jobId}));
        }
        // The automation name and logging mode come from the job's TM directives rather than from
        // the store, so they describe the automation that submitted the job. Each value is cast,
        // so a directive of another type fails the cast.
        IFMETransformationRequest transformationRequest = job.getTransformationRequest();
        String automationName = (String) transformationRequest.getTMDirective("name");
        FMEAutomationLoggingMode loggingMode = (FMEAutomationLoggingMode) transformationRequest.getTMDirective(
                                                                                                               "loggingMode");
        // The assembler is told to wait only when the job has a correlation id.
        boolean wait = job.getCorrelationId().isPresent();
        return encoder.encodeId(assembler_.triggerContentRouter(automationId, automationName, loggingMode,
                                                                portId, content, job, wait));
      }
    }
    // In local mode it throws NOT_READY while the request is still pending; the status object
    // itself is not returned. In remote mode it returns success at once without checking.
    case "AUTOMATION_POLL_REQUEST": {
      if (!remoteEngineMode_) {
        UUID requestId = decoder.getParam("requestId");
        Object status = assembler_.pollStatusRequest(requestId);
        if (status == null) {
          throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_READY);
        }
      }
      return encoder.encodeVoid();
    }
    // This case runs no permission check. Existence, enabled state and the webhook node are
    // checked by validateTriggerWebhook, and each failure gives the same NOT_FOUND.
    case "AUTOMATION_TRIGGER_WEBHOOK": {
      UUID automationId = decoder.getParam("id");
      UUID nodeId = decoder.getParam("nodeId");
      Map<String, String> message = decoder.getParam("message");
      IFMEAutomation automation = validateTriggerWebhook(automationId, nodeId);
      assembler_.triggerWebhook(automationId, automation.getName(), automation.getLoggingMode(), nodeId, message);
      return encoder.encodeVoid();
    }
    // Runs only the per-automation permission check; the empty reply means permitted, and a denial
    // arrives as an authorization exception.
    case "AUTOMATION_TRIGGER_WEBHOOK_PERMITTED": {
      getPermittedId(decoder);
      return encoder.encodeVoid();
    }
    // Reports whether the webhook node needs authentication, with no permission check, so it can
    // be asked before deciding how to authorize the trigger.
    case "AUTOMATION_TRIGGER_WEBHOOK_AUTH": {
      UUID automationId = decoder.getParam("id");
      UUID nodeId = decoder.getParam("nodeId");
      return encoder.encodeBoolean(automations_.webhookRequiresAuth(automationId, nodeId));
    }
    case "AUTOMATION_GET_METRICS": {
      UUID automationId = getPermittedId(decoder);
      return encoder.encode(automations_.getAutomationMetrics(automationId));
    }
    // The whole manual parameter list is passed to the manager in one call.
    case "AUTOMATION_UPDATE_MANUAL_PARAMETERS": {
      UUID automationId = getPermittedId(decoder);
      List<IFMEAutomationManualParameter> manualParameters = decoder.getParam("manualParameters");
      automations_.updateAutomationManualParameters(automationId, manualParameters);
      return encoder.encodeVoid();
    }
    // Returns the manual parameters as JSON strings; the request below returns them as typed
    // objects.
    case "AUTOMATION_GET_MANUAL_PARAMETERS_JSON": {
      UUID automationId = getPermittedId(decoder);
      return encoder.encodeStringList(automations_.getAutomationManualParametersJsonById(automationId));
    }
    case "AUTOMATION_GET_MANUAL_PARAMETERS": {
      UUID automationId = getPermittedId(decoder);
      return encoder.encode(automations_.getAutomationManualParametersById(automationId));
    }
    // The selection of workspace nodes is made by the manager; this case only checks permission
    // and encodes the result.
    case "AUTOMATION_GET_UNIQUE_WORKSPACE_NODES": {
      UUID automationId = getPermittedId(decoder);
      return encoder.encode(automations_.getUniqueAutomationWorkspaceNodes(automationId));
    }
    // Unlike the list requests, username is required here. Reading another user's deployment
    // parameters needs super-user rights.
    case "AUTOMATION_GET_DEPLOYMENT_PARAMETER_KEYS": {
      String userName =
        decoder.getParam("username");
      if (!userName.equals(identity.getUserName())) {
        ensureSuperUserPermissions(decoder.getRequestCredential());
      }
      return encoder.encodeStringMap(deploymentParameters_.getDeploymentParametersByUser(userName));
    }
    // Records an event count for a topic on a node and port, with no permission check in this
    // case.
    case "AUTOMATION_INSERT_EVENT_COUNT": {
      UUID automationId = decoder.getParam("id");
      String topicName = decoder.getString("topicName");
      UUID nodeId = decoder.getParam("nodeId");
      UUID portId = decoder.getParam("portId");
      automations_.insertAutomationEventCount(automationId, topicName, nodeId, portId);
      return encoder.encodeVoid();
    }
    // Any request type not matched above ends here with the localized unsupported-request message.
    default:
      throw new FMEServerException(resourceBundle_.getMessage(kResAutomationUnsupportedRequest, new Object[0]));
    }
  }

  /**
   * All three failures (unknown automation, disabled automation, missing webhook node) throw the
   * same NOT_FOUND, so the reply does not reveal which check failed. Existence is checked first so
   * that getAutomation only runs for an id known to exist.
   */
  private IFMEAutomation validateTriggerWebhook(UUID automationId, UUID nodeId) throws FMEServerException {
    if (!automations_.automationExists(automationId)) {
      throwNoWebhookFoundException();
    }
    IFMEAutomation automation = automations_.getAutomation(automationId);
    if (!automation.getIsEnabled() || !automations_.webhookNodeExists(automationId, nodeId)) {
      throwNoWebhookFoundException();
    }
    return automation;
  }

  /**
   * The enabled check comes before the node check, so a disabled automation reports
   * UNPROCESSABLE_REQUEST even when it has no manual node.
   */
  private IFMEAutomation validateTriggerManual(UUID automationId) throws FMEServerException {
    IFMEAutomation automation = ensureAutomationEnabled(automationId);
    if (!automations_.manualNodeExists(automationId)) {
      throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                                   resourceBundle_.getMessage(kResAutomationManualNotFound, new Object[0]));
    }
    return automation;
  }

  /**
   * Shared by every webhook validation failure so they all carry identical type and text.
   */
  private void throwNoWebhookFoundException() throws FMEServerException {
    throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                                 resourceBundle_.getMessage(kResAutomationWebhookNotFound, new Object[0]));
  }

  /**
   * Loads the automation and rejects it with UNPROCESSABLE_REQUEST when disabled; callers reuse
   * the returned object for its name and logging mode.
   */
  private IFMEAutomation ensureAutomationEnabled(UUID automationId) throws FMEServerException {
    IFMEAutomation automation = automations_.getAutomation(automationId);
    if (!automation.getIsEnabled()) {
      throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                                   resourceBundle_.getMessage(kResAutomationCannotTriggerDisabled, new Object[0]));
    }
    return automation;
  }

  /**
   * Reads the required id and scopes the security check to that automation. The security parameter
   * is set before the credential is read, the same order every category check in this class
   * follows. A denied check throws, so callers only proceed with a permitted id.
   */
  private UUID getPermittedId(FMEServerMessageDecoder decoder)
    throws FMEServerMessageDecoderException, FMEServerAuthorizationException {

    UUID id = decoder.getParam("id");
    decoder.setSecurityParam("automation", id.toString());
    checkPermissions(decoder.getRequestCredential());
    return id;
  }

  /**
   * Throws through throwAuthorizationException when the provider denies the credential; on success
   * it returns normally.
   */
  private void checkPermissions(FMEServerRequestCredential requestCredential)
    throws FMEServerAuthorizationException {
    if (!authorizationProvider_.isPermitted(requestCredential)) {
      throwAuthorizationException(requestCredential);
    }
  }

  /**
   * Uses isSuperUser on the credential's identity, a broader test than the isInternalSuperUser
   * checks used for server-side requests.
   */
  private void ensureSuperUserPermissions(FMEServerRequestCredential requestCredential)
    throws FMEServerAuthorizationException {
    if (!authorizationProvider_.isSuperUser(requestCredential.getIdentity())) {
      throwAuthorizationException(requestCredential);
    }
  }

  /**
   * Schema without the automation app group.
   */
  private SchemaProperties getMessageSchema()
    throws FMEServerException {
    return getMessageSchema(false);
  }

  /**
   * Builds the schema of message attributes available to automation nodes. System event topics are
   * sorted into groups with full-match regexes, since String.matches must match the whole topic.
   * Because \w also matches underscores, a topic of the form SYSTEMEVENT_REPOSITORY_X_LOG falls
   * into both the repository list and the log list. A single list of schemas is fetched and shared
   * by every filter.
   */
  private SchemaProperties getMessageSchema(boolean isUsedInAutomationApp)
    throws FMEServerException {
    List<IFMESystemEventMessageSchema> systemEventSchemas = getSystemEventSchemas();

    List<String> repositoryTriggers = systemEventSchemas.stream()
      .map(IFMESystemEventMessageSchema::getTopic)
      .filter(it -> it.matches("SYSTEMEVENT_REPOSITORY_\\w+"))
      .collect(Collectors.toList());

    List<String> loginTriggers = systemEventSchemas.stream()
      .map(IFMESystemEventMessageSchema::getTopic)
      .filter(it -> it.matches("SYSTEMEVENT_LOGIN_\\w+"))
      .collect(Collectors.toList());

    List<String> systemEventMessageTriggers = systemEventSchemas.stream()
      .map(IFMESystemEventMessageSchema::getTopic)
      .filter(it -> it.matches("SYSTEMEVENT_\\w+_LOG"))
      .collect(Collectors.toList());

    List<String> userTriggers = systemEventSchemas.stream()
      .map(IFMESystemEventMessageSchema::getTopic)
      .filter(it -> it.matches("SYSTEMEVENT_USER_\\w+"))
      .collect(Collectors.toList());

    // Migration groups use fixed topic names rather than the fetched schemas, so they are present
    // even if the server reports no such topics.
    List<String> systemMigrationTriggers = new ArrayList<>();
    systemMigrationTriggers.add("SYSTEMEVENT_SYSTEM_BACKUP");
    systemMigrationTriggers.add("SYSTEMEVENT_SYSTEM_RESTORE");

    List<String> projectMigrationTriggers = new ArrayList<>();
    projectMigrationTriggers.add("SYSTEMEVENT_PROJECT_EXPORT");
    projectMigrationTriggers.add("SYSTEMEVENT_PROJECT_IMPORT");

    List<String> dbConnTriggers = systemEventSchemas.stream()
      .map(IFMESystemEventMessageSchema::getTopic)
      .filter(it -> it.matches("SYSTEMEVENT_DATABASE_CONNECTION_\\w+"))
      .collect(Collectors.toList());

    // The 30 failure outcomes (17 trigger failures, job-failure and 12 sender failures); the error
    // group is attached only to these.
    List<String> allFailureTriggers =
      Arrays.asList("trigger-dirwatch-failure", "trigger-dropboxwatch-failure", "trigger-ftpwatch-failure",
                    "trigger-s3watch-failure", "trigger-imap-failure", "trigger-email-failure", "trigger-sns-failure",
                    "trigger-eventgrid-failure", "trigger-websocket-failure", "trigger-jms-failure",
                    "trigger-sqs-failure", "trigger-udp-failure", "trigger-schedule-failure", "trigger-topic-failure",
                    "trigger-webhook-failure", "trigger-systemEvents-failure", "trigger-manual-failure", "job-failure",
                    "sender-httprequest-failure", "sender-sns-failure", "sender-eventgrid-failure",
                    "sender-topic-failure", "sender-jms-failure", "sender-websocket-failure", "sender-sqs-failure",
                    "sender-email-failure", "sender-s3-failure", "sender-dropbox-failure", "sender-ftp-failure",
                    "sender-sftp-failure");

    // The 60 success and failure outcomes of the 17 triggers, the job and the 12 senders. It holds
    // neither contentrouter nor any system event topic, so those get no event group attributes.
    List<String> allTriggers = Arrays.asList("trigger-dirwatch-success", "trigger-dropboxwatch-success",
                                             "trigger-ftpwatch-success", "trigger-s3watch-success",
                                             "trigger-imap-success", "trigger-email-success", "trigger-sns-success",
                                             "trigger-eventgrid-success", "trigger-websocket-success",
                                             "trigger-jms-success", "trigger-sqs-success", "trigger-udp-success",
                                             "trigger-schedule-success", "trigger-topic-success",
                                             "trigger-webhook-success", "trigger-systemEvents-success",
                                             "trigger-manual-success", "trigger-dirwatch-failure",
                                             "trigger-dropboxwatch-failure", "trigger-ftpwatch-failure",
                                             "trigger-s3watch-failure", "trigger-imap-failure", "trigger-email-failure",
                                             "trigger-sns-failure", "trigger-eventgrid-failure",
                                             "trigger-websocket-failure", "trigger-jms-failure", "trigger-sqs-failure",
                                             "trigger-udp-failure", "trigger-schedule-failure", "trigger-topic-failure",
                                             "trigger-webhook-failure", "trigger-systemEvents-failure",
                                             "trigger-manual-failure", "job-success", "job-failure",
                                             "sender-httprequest-success", "sender-httprequest-failure",
                                             "sender-sns-success", "sender-sns-failure", "sender-eventgrid-success",
                                             "sender-eventgrid-failure", "sender-topic-success", "sender-topic-failure",
                                             "sender-jms-success", "sender-jms-failure", "sender-websocket-success",
                                             "sender-websocket-failure", "sender-sqs-success", "sender-sqs-failure",
                                             "sender-email-success", "sender-email-failure", "sender-s3-success",
                                             "sender-s3-failure", "sender-dropbox-success", "sender-dropbox-failure",
                                             "sender-ftp-success", "sender-ftp-failure", "sender-sftp-success",
                                             "sender-sftp-failure");

    SchemaProperties schemaProperties = new SchemaProperties();
    // General attributes are registered without a trigger list, unlike every other group here.
    schemaProperties.setGeneralAttributes(
                                          resourceBundle_.getMessage(kResGeneralGroup, new Object[0]),
                                          Arrays.asList("automation.name", "automation.id"));

    // Event attributes such as "all" and event.id are offered for every listed outcome, error
    // attributes only for the failure outcomes.
    schemaProperties.setEventAttributes("eventGroup",
                                        resourceBundle_.getMessage(kResEventGroup, new Object[0]),
                                        Arrays.asList("all", "event.id", "time", "source"),
                                        allTriggers);
    schemaProperties.setErrorAttributes("errorGroup",
                                        resourceBundle_.getMessage(kResErrorGroup, new Object[0]),
                                        Arrays.asList("error.type", "error.message"),
                                        allFailureTriggers);
    // Added only for automations used in an app, matching the app-specific entries in the hide
    // list at the end.
    if (isUsedInAutomationApp) {
      schemaProperties.setAutomationAppAttributes(
                                                  resourceBundle_.getMessage(kResAutomationAppGroup, new Object[0]),
                                                  Arrays.asList("app.name", "app.id", "app.user"));
    }

    // Each setGroup gives a group key, a localized title, the attribute names and either one
    // trigger or a list of triggers that expose the group.
    schemaProperties.setGroup("dirwatchSuccessGroupTrigger",
                              resourceBundle_.getMessage(kResDirwatchGroup, new Object[0]),
                              Arrays.asList("file.event", "file.path", "file.rootName"),
                              "trigger-dirwatch-success");

    schemaProperties.setGroup("dropboxSuccessGroupTrigger",
                              resourceBundle_.getMessage(kResDropboxGroup, new Object[0]),
                              Arrays.asList("file.event", "file.path", "file.rootName", "dropbox.user"),
                              "trigger-dropboxwatch-success");

    schemaProperties.setGroup("ftpSuccessGroupTrigger",
                              resourceBundle_.getMessage(kResFtpGroup, new Object[0]),
                              Arrays.asList("file.event", "file.path", "file.rootName", "ftp.user", "ftp.host"),
                              "trigger-ftpwatch-success");

    schemaProperties.setGroup("s3SuccessGroupTrigger",
                              resourceBundle_.getMessage(kResS3Group, new Object[0]),
                              Arrays.asList("file.event", "file.path", "file.rootName", "s3.bucket"),
                              "trigger-s3watch-success");

    // IMAP and email triggers share one attribute group, so both offer the same email fields.
    schemaProperties.setGroup("emailSuccessGroupTrigger",
                              resourceBundle_.getMessage(kResEmailGroup, new Object[0]),
                              Arrays.asList("email.subject", "email.body", "email.attachment", "email.attachments",
                                            "email.sent", "email.received", "email.from", "email.to",
                                            "email.contentType"),
                              Arrays.asList("trigger-imap-success", "trigger-email-success"));

    schemaProperties.setGroup("snsSuccessGroupTrigger",
                              resourceBundle_.getMessage(kResSnsGroup, new Object[0]),
                              Arrays.asList("message", "sns.subject"),
                              "trigger-sns-success");

    schemaProperties.setGroup("eventGridSuccessGroupTrigger",
                              resourceBundle_.getMessage(kResEventGridGroup, new Object[0]),
                              Arrays.asList("message", "eventgrid.subject"),
                              "trigger-eventgrid-success");

    schemaProperties.setGroup("websocketSuccessGroupTrigger",
                              resourceBundle_.getMessage(kResWebsocketGroup, new Object[0]),
                              Collections.singletonList("message"),
                              "trigger-websocket-success");

    schemaProperties.setGroup("jmsSuccessGroupTrigger",
                              resourceBundle_.getMessage(kResJmsGroup, new Object[0]),
                              Arrays.asList("message", "jms.messageType"),
                              "trigger-jms-success");

    schemaProperties.setGroup("sqsSuccessGroupTrigger",
                              resourceBundle_.getMessage(kResSqsGroup, new Object[0]),
                              Arrays.asList("message", "sqs.md5", "sqs.messageId", "sqs.receipt"),
                              "trigger-sqs-success");

    schemaProperties.setGroup("udpSuccessGroupTrigger",
                              resourceBundle_.getMessage(kResUdpGroup, new Object[0]),
                              Collections.singletonList("message"),
                              "trigger-udp-success");
    schemaProperties.setGroup("webhookSuccessGroupTrigger",
                              resourceBundle_.getMessage(kResWebhookGroup, new Object[0]),
                              Arrays.asList("message", "webhook.headers", "webhook.method"),
                              "trigger-webhook-success");
    schemaProperties.setGroup("manualSuccessGroupTrigger",
                              resourceBundle_.getMessage(kResManualGroup, new Object[0]),
                              Arrays.asList("message", "manual.user"),
                              "trigger-manual-success");

    // System events triggers
    schemaProperties.setGroup("seRepositoryGroup",
                              resourceBundle_.getMessage(kResSeRepositoryGroup, new Object[0]),
                              Arrays.asList("repository.event", "repository.path", "user",
                                            "systemEvent.title", "systemEvent.description"),
                              repositoryTriggers);

    schemaProperties.setGroup("seAccountGroup",
                              resourceBundle_.getMessage(kResSeAccountGroup, new Object[0]),
                              Arrays.asList("account.event", "account.name", "account.fullName", "account.email",
                                            "account.enabled", "account.sharingEnabled", "account.roles",
                                            "user", "systemEvent.title", "systemEvent.description"),
                              userTriggers);

    schemaProperties.setGroup("seLoginGroup",
                              resourceBundle_.getMessage(kResSeLoginGroup, new Object[0]),
                              Arrays.asList("user", "systemEvent.title", "systemEvent.description", "message"),
                              loginTriggers);

    // Client verification failure is a single fixed topic, not one taken from the fetched schemas.
    schemaProperties.setGroup("seClientVerifyGroup",
                              resourceBundle_.getMessage(kResSeClientVerifyGroup, new Object[0]),
                              Arrays.asList("user", "systemEvent.title", "systemEvent.description", "message"),
                              "SYSTEMEVENT_CLIENT_VERIFY_FAILURE");

    schemaProperties.setGroup("seSystemMigrationGroup",
                              resourceBundle_.getMessage(kResSeSystemMigrationGroup, new Object[0]),
                              Arrays.asList("task.id", "task.status", "user", "task.settings",
                                            "systemEvent.title", "systemEvent.description"),
                              systemMigrationTriggers);

    schemaProperties.setGroup("seProjectMigrationGroup",
                              resourceBundle_.getMessage(kResSeProjectMigrationGroup, new Object[0]),
                              Arrays.asList("task.id", "task.status", "user", "task.settings",
                                            "projectName", "systemEvent.title", "systemEvent.description"),
                              projectMigrationTriggers);

    schemaProperties.setGroup("seDatabaseConnectionGroup",
                              resourceBundle_.getMessage(kResSeDatabaseConnectionGroup, new Object[0]),
                              Arrays.asList("databaseConnection.event", "databaseConnection.name", "databaseConnection.type",
                                            "user", "systemEvent.title", "systemEvent.description"),
                              dbConnTriggers);

    schemaProperties.setGroup("seLog",
                              resourceBundle_.getMessage(kResSeLogGroup, new Object[0]),
                              Arrays.asList("message", "systemEvent.title", "systemEvent.description"),
                              systemEventMessageTriggers);
    schemaProperties.setGroup("seSystemStartup",
                              resourceBundle_.getMessage(kResSeSystemStartupGroup, new Object[0]),
                              Arrays.asList("message", "systemEvent.title", "systemEvent.description"),
                              "SYSTEMEVENT_SERVER_STARTUP");
    schemaProperties.setGroup("seLicenseExpiry",
                              resourceBundle_.getMessage(kResSeLicenseExpiryGroup, new Object[0]),
                              Arrays.asList("message", "systemEvent.title", "systemEvent.description"),
                              "SYSTEMEVENT_LICENSE_EXPIRY");
    schemaProperties.setGroup("seLicenseLowCredit",
                              resourceBundle_.getMessage(kResSeLicenseLowCreditGroup, new Object[0]),
                              Arrays.asList("message", "systemEvent.title", "systemEvent.description"),
                              "SYSTEMEVENT_LICENSE_LOWCREDIT");

    // Job triggers
    schemaProperties.setGroup("jobGroup-2",
                              resourceBundle_.getMessage(kResJobGroup, new Object[0]),
                              Arrays.asList("job.timeSubmitted", "job.timeStarted", "job.timeFinished", "job.status",
                                            "job.statusMessage", "job.log", "job.repository", "job.workspace"),
                              Arrays.asList("job-success", "job-failure"));

    schemaProperties.setGroup("jobGroup",
                              resourceBundle_.getMessage(kResJobGroup, new Object[0]),
                              Collections.singletonList("job.id"),
                              Arrays.asList("job-success", "job-failure", "contentrouter"));
    schemaProperties.setGroup("jobGroup-1",
                              resourceBundle_.getMessage(kResJobGroup, new Object[0]),
                              Collections.singletonList("route.name"),
                              "contentrouter");

    // Action senders
    schemaProperties.setGroup("dropboxSuccessGroupSender",
                              resourceBundle_.getMessage(kResDropboxGroup, new Object[0]),
                              Collections.singletonList("file.path"),
                              "sender-dropbox-success");

    schemaProperties.setGroup("dropboxErrorGroupSender",
                              resourceBundle_.getMessage(kResDropboxErrorGroup, new Object[0]),
                              Collections.singletonList("dropbox.requestId"),
                              "sender-dropbox-failure");

    schemaProperties.setGroup("ftpSuccessGroupSender",
                              resourceBundle_.getMessage(kResFtpGroup, new Object[0]),
                              Collections.singletonList("file.path"),
                              "sender-ftp-success");

    schemaProperties.setGroup("httpSuccessGroupSender",
                              resourceBundle_.getMessage(kResHttpGroup, new Object[0]),
                              Arrays.asList("http.status", "http.headers", "http.body"),
                              "sender-httprequest-success");

    schemaProperties.setGroup("httpErrorGroupSender",
                              resourceBundle_.getMessage(kResHttpErrorGroup, new Object[0]),
                              Arrays.asList("http.status", "http.headers", "http.body"),
                              "sender-httprequest-failure");

    schemaProperties.setGroup("s3SuccessGroupSender",
                              resourceBundle_.getMessage(kResS3Group, new Object[0]),
                              Arrays.asList("file.path", "s3.etag"),
                              "sender-s3-success");

    schemaProperties.setGroup("s3ErrorGroupSender",
                              resourceBundle_.getMessage(kResS3ErrorGroup, new Object[0]),
                              Arrays.asList("aws.requestId", "aws.status", "aws.errorCode"),
                              "sender-s3-failure");

    schemaProperties.setGroup("sftpSuccessGroupSender",
                              resourceBundle_.getMessage(kResSftpGroup, new Object[0]),
                              Collections.singletonList("file.path"),
                              "sender-sftp-success");

    schemaProperties.setGroup("snsSuccessGroupSender",
                              resourceBundle_.getMessage(kResSnsGroup, new Object[0]),
                              Arrays.asList("aws.requestId", "aws.status", "sns.messageId"),
                              "sender-sns-success");

    schemaProperties.setGroup("snsErrorGroupSender",
                              resourceBundle_.getMessage(kResSnsErrorGroup, new Object[0]),
                              Arrays.asList("aws.requestId", "aws.status", "aws.errorCode"),
                              "sender-sns-failure");

    schemaProperties.setGroup("sqsSuccessGroupSender",
                              resourceBundle_.getMessage(kResSqsGroup, new Object[0]),
                              Arrays.asList("aws.requestId", "aws.status", "sqs.messageId", "sqs.md5"),
                              "sender-sqs-success");

    schemaProperties.setGroup("sqsErrorGroupSender",
                              resourceBundle_.getMessage(kResSqsErrorGroup, new Object[0]),
                              Arrays.asList("aws.requestId", "aws.status", "aws.errorCode"),
                              "sender-sqs-failure");

    // The array is a flat sequence of attribute key and localized description, two entries per
    // attribute. Adding or removing a single entry shifts every later key into a description slot.
    // The repeated "user" pairs all carry the same text.
    schemaProperties.setDescriptions(new String[] {
      "all",                     resourceBundle_.getMessage(kResEventAsJson, new Object[0]),
      "source",                  resourceBundle_.getMessage(kResEkSource, new Object[0]),
      "time",                    resourceBundle_.getMessage(kResEkTime, new Object[0]),
      "event.id",                resourceBundle_.getMessage(kResEkEventId, new Object[0]),
      "file.event",              resourceBundle_.getMessage(kResEkWatchEvent, new Object[0]),
      "file.path",               resourceBundle_.getMessage(kResEkWatchPath, new Object[0]),
      "file.rootName",           resourceBundle_.getMessage(kResEkWatchRootName, new Object[0]),
      "email.subject",           resourceBundle_.getMessage(kResEkEmailSubject, new Object[0]),
      "email.from",              resourceBundle_.getMessage(kResEkEmailFrom, new Object[0]),
      "email.to",                resourceBundle_.getMessage(kResEkEmailTo, new Object[0]),
      "email.sent",              resourceBundle_.getMessage(kResEkEmailSent, new Object[0]),
      "email.received",          resourceBundle_.getMessage(kResEkEmailReceived, new Object[0]),
      "email.body",              resourceBundle_.getMessage(kResEkEmailBody, new Object[0]),
      "email.attachment",        resourceBundle_.getMessage(kResEkEmailAttachment, new Object[0]),
      "email.attachments",       resourceBundle_.getMessage(kResEkEmailAttachments, new Object[0]),
      "email.contentType",       resourceBundle_.getMessage(kResEkEmailContentType, new Object[0]),
      "message",                 resourceBundle_.getMessage(kResEkMessage, new Object[0]),
      "job.id",                  resourceBundle_.getMessage(kResEkJobId, new Object[0]),
      "job.timeSubmitted",       resourceBundle_.getMessage(kResEkJobTimeSubmitted, new Object[0]),
      "job.timeStarted",         resourceBundle_.getMessage(kResEkJobTimeStarted, new Object[0]),
      "job.timeFinished", resourceBundle_.getMessage(kResEkJobTimeFinished, new Object[0]),
      "job.status",              resourceBundle_.getMessage(kResEkJobStatus, new Object[0]),
      "job.statusMessage",       resourceBundle_.getMessage(kResEkJobStatusMessage, new Object[0]),
      "job.repository",          resourceBundle_.getMessage(kResEkJobRepository, new Object[0]),
      "job.workspace",           resourceBundle_.getMessage(kResEkJobWorkspace, new Object[0]),
      "job.log",                 resourceBundle_.getMessage(kResEkJobLog, new Object[0]),
      "dropbox.user",            resourceBundle_.getMessage(kResEkDropboxUser, new Object[0]),
      "ftp.host",                resourceBundle_.getMessage(kResEkFtpHost, new Object[0]),
      "ftp.user",                resourceBundle_.getMessage(kResEkFtpUser, new Object[0]),
      "s3.bucket",               resourceBundle_.getMessage(kResEkS3Bucket, new Object[0]),
      "sns.subject",             resourceBundle_.getMessage(kResEkSnsSubject, new Object[0]),
      "eventgrid.subject",       resourceBundle_.getMessage(kResEkEventGridSubject, new Object[0]),
      "jms.messageType",         resourceBundle_.getMessage(kResEkJmsMessageType, new Object[0]),
      "sqs.md5",                 resourceBundle_.getMessage(kResEkSqsMd5, new Object[0]),
      "sqs.messageId",           resourceBundle_.getMessage(kResEkSqsMessageId, new Object[0]),
      "sqs.receipt",             resourceBundle_.getMessage(kResEkSqsReceipt, new Object[0]),
      "user",                    resourceBundle_.getMessage(kResEkPerformedBy, new Object[0]),
      "repository.event",        resourceBundle_.getMessage(kResEkRepositoryEvent, new Object[0]),
      "repository.path",         resourceBundle_.getMessage(kResEkRepositoryPath, new Object[0]),
      "user",                    resourceBundle_.getMessage(kResEkPerformedBy, new Object[0]),
      "account.event",           resourceBundle_.getMessage(kResEkAccountEvent, new Object[0]),
      "account.name",            resourceBundle_.getMessage(kResEkAccountName, new Object[0]),
      "account.fullName",        resourceBundle_.getMessage(kResEkAccountFullName, new Object[0]),
      "account.email",           resourceBundle_.getMessage(kResEkAccountEmail, new Object[0]),
      "account.enabled",         resourceBundle_.getMessage(kResEkAccountEnabled, new Object[0]),
      "account.sharingEnabled",  resourceBundle_.getMessage(kResEkAccountSharingEnabled, new Object[0]),
      "account.roles",           resourceBundle_.getMessage(kResEkAccountRoles, new Object[0]),
      "user",                    resourceBundle_.getMessage(kResEkPerformedBy, new Object[0]),
      "user",                    resourceBundle_.getMessage(kResEkPerformedBy, new Object[0]),
      "task.id",                 resourceBundle_.getMessage(kResEkMigrationId, new Object[0]),
      "task.status",             resourceBundle_.getMessage(kResEkMigrationStatus, new Object[0]),
      "task.settings",           resourceBundle_.getMessage(kResEkMigrationSettings, new Object[0]),
      "projectName",             resourceBundle_.getMessage(kResEkMigrationProjectName, new Object[0]),
      "user",                    resourceBundle_.getMessage(kResEkPerformedBy, new Object[0]),
      "databaseConnection.event", resourceBundle_.getMessage(kResEkDbConnEvent, new Object[0]),
      "databaseConnection.name", resourceBundle_.getMessage(kResEkDbConnName, new Object[0]),
      "databaseConnection.type", resourceBundle_.getMessage(kResEkDbConnType, new Object[0]),
      "systemEvent.title",       resourceBundle_.getMessage(kResEkSystemEventTitle, new Object[0]),
      "systemEvent.description", resourceBundle_.getMessage(kResEkSystemEventDesc, new Object[0]),
      "automation.name",         resourceBundle_.getMessage(kResAutomationName, new Object[0]),
      "automation.id",           resourceBundle_.getMessage(kResAutomationId, new Object[0]),
      "http.status",             resourceBundle_.getMessage(kResEkHttpStatusCode, new Object[0]),
      "http.headers",            resourceBundle_.getMessage(kResEkHttpHeaders, new Object[0]),
      "http.body",               resourceBundle_.getMessage(kResEkHttpBody, new Object[0]),
      "error.type",              resourceBundle_.getMessage(kResEkErrorType, new Object[0]),
      "error.message",           resourceBundle_.getMessage(kResEkErrorMessage, new Object[0]),
      "sns.messageId",           resourceBundle_.getMessage(kResEkSnsMessageId, new Object[0]),
      "aws.status",              resourceBundle_.getMessage(kResEkAwsStatusCode, new Object[0]),
      "aws.requestId",           resourceBundle_.getMessage(kResEkAwsRequestId, new Object[0]),
      "aws.errorCode",           resourceBundle_.getMessage(kResEkAwsErrorCode, new Object[0]),
      "s3.etag",                 resourceBundle_.getMessage(kResEkS3ETag, new Object[0]),
      "dropbox.requestId",       resourceBundle_.getMessage(kResEkDropboxRequestId, new Object[0]),
      "route.name",              resourceBundle_.getMessage(kResEkRouteName, new Object[0]),
      "manual.user",             resourceBundle_.getMessage(kResEkManualTriggerUser, new Object[0]),
      "app.name",                resourceBundle_.getMessage(kResEkAutomationAppName, new Object[0]),
      "app.id",                  resourceBundle_.getMessage(kResEkAutomationAppId, new Object[0]),
      "app.user",                resourceBundle_.getMessage(kResEkAutomationAppRuntimeUser, new Object[0]),
      "webhook.headers",         resourceBundle_.getMessage(kResEkWebhookHeaders, new Object[0]),
      "webhook.method",          resourceBundle_.getMessage(kResEkWebhookMethod, new Object[0])
    });

    // Called once every group and description has been set on the schema.
    schemaProperties.setGroups();
    // Lists attributes to hide in two schema contexts, for schema editing and for system event
    // email. The app keys are hidden only in the first.
    schemaProperties.setHideEditSchema(
                                       new String[] {"all", "automation.name", "automation.id", "event.id", "app.name",
                                                     "app.id", "app.user"});
    schemaProperties.setHideSystemEventEmail(new String[] {"all", "automation.name", "automation.id"});
    return schemaProperties;
  }

  /**
   * Opens a Notifier session for each call and closes it through try-with-resources, even when the
   * fetch throws. The returned list is used after the session has closed.
   */
  private List<IFMESystemEventMessageSchema> getSystemEventSchemas()
    throws FMEServerException {
    try (IFMEServerSession session = InternalClient.connect(Configuration.SessionType.Notifier)) {
      return session.getSystemEventManager().getEventSchemas(null);
    }
  }

  /**
   * An empty or null token and a failed token connection both give the same UNPROCESSABLE_REQUEST
   * message; the original connection exception is not attached. The identity is read while the
   * token session is still open.
   */
  private IFMEIdentity getAuthenticatedAppRuntimeUserIdentity(String runtimeUserToken)
    throws FMEServerException {
    if (!StringUtils.isEmpty(runtimeUserToken)) {
      try (
        IFMEServerSession runtimeUserSession = InternalClient.connectByToken(runtimeUserToken,
                                                                             Configuration.SessionType.Notifier)) {
        // Returned from inside the try, so the session closes after the identity has been read.
        return runtimeUserSession.getIdentity();
      } catch (FMEServerException e) {
        throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                                     resourceBundle_.getMessage(kResAutomationAppRuntimeTokenInvalid, new Object[0]));
      }
    } else {
      throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                                   resourceBundle_.getMessage(kResAutomationAppRuntimeTokenInvalid, new Object[0]));
    }
  }
}
