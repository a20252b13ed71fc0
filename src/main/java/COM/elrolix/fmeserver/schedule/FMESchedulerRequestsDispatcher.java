/*
 * Handles scheduler client requests by request type: each case declares the parameters it expects
 * on the decoder, decodes them, sets a security parameter, checks the caller against the
 * authorization provider, then calls the schedule manager and/or the FMEScheduler and encodes the
 * reply. The schedule manager and scheduler are shared fields created in init, so init must run
 * before executeRequest or shutdown. Add, update and remove requests go through the schedule
 * manager and hand it a callback that applies the same change to the scheduler. Load queries build
 * time blocks and ask the scheduler for per-task estimates over them, which the schedule manager
 * aggregates.
 */
package COM.elrolix.fmeserver.schedule;

import COM.elrolix.fmeserver.FMEServerClientRequest;
import COM.elrolix.fmeserver.FMEServerMessageDecoder;
import COM.elrolix.fmeserver.FMEServerMessageDecoderException;
import COM.elrolix.fmeserver.FMEServerMessageEncoder;
import COM.elrolix.fmeserver.FMEServerRequestsDispatcherBase;
import COM.elrolix.fmeserver.ParamType;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.IFMETransformationRequest;
import COM.elrolix.fmeserver.api.schedule.FMETask;
import COM.elrolix.fmeserver.api.schedule.FMETaskKey;
import COM.elrolix.fmeserver.api.schedule.IFMETask;
import COM.elrolix.fmeserver.api.schedule.IFMETaskConfig;
import COM.elrolix.fmeserver.api.schedule.IFMETransformationTaskConfig;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.plugin.AutomationsLogger;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.fmeserver.security.IFMEInternalSecurityConstants;
import COM.elrolix.fmeserver.security.IFMESecurityConstants;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.ds.PathObj;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;

import org.threeten.extra.Interval;

public class FMESchedulerRequestsDispatcher extends FMEServerRequestsDispatcherBase implements IFMEServerMessageConstants,
    IUtilityConstants,
    IFMEServerInternalConstants,
    IFMEInternalSecurityConstants,
    IFMESecurityConstants
{

  /**
   * Callback type with one abstract method, so a lambda can implement it; unlike Runnable, execute
   * may throw the checked FMEServerException.
   */
  public interface SchedulerAction
  {
    void execute() throws FMEServerException;
  }

  /**
   * Null until init assigns it; the repository-permission error message is read from it.
   */
  private MessageLogger msgLogger_;
  /**
   * Created in init; every request case other than a few scheduler-only ones goes through it.
   */
  private IScheduleManager scheduleManager_;
  /**
   * Created in init from the schedule manager and started there; it holds the running schedules
   * that the add, update, remove and trigger paths change.
   */
  private FMEScheduler scheduler_;
  private final IFMEAuthorizationProvider authorizationProvider_;
  private final IFMEResourceBundle resBundle_;

  /**
   * Leaves the manager, scheduler and logger null, so init has to succeed before any request is
   * dispatched or shutdown is called.
   */
  public FMESchedulerRequestsDispatcher( IFMEAuthorizationProvider authorizationProvider, IFMEResourceBundle resourceBundle ) {
    super( resourceBundle );
    msgLogger_ = null;
    scheduleManager_ = null;
    scheduler_ = null;
    authorizationProvider_ = authorizationProvider;
    resBundle_ = resourceBundle;
  }

  /**
   * Returns false when the scheduler's own init reports failure or when building either object
   * throws FMEServerException; any other exception propagates. On failure, fields assigned before
   * the failing step stay set.
   */
  public boolean init( FMEServerDBConnectionPool db, Properties configProperties, MessageLogger msgLogger, AutomationsLogger automationsLogger ) {
    msgLogger_ = msgLogger;
    try {
      scheduleManager_ = new ScheduleManager( db, msgLogger_, resBundle_, authorizationProvider_ );
      scheduler_ = new FMEScheduler( scheduleManager_, automationsLogger );
      if( !scheduler_.init( configProperties, msgLogger_, db.getDbParams() ) ) {
        return false;
      }
      // Started only after its init succeeded, so a failed configuration never leaves a running
      // scheduler behind.
      scheduler_.start();
    }
    catch( FMEServerException e ) {
      return false;
    }
    return true;
  }

  /**
   * Stops only the scheduler; it relies on init having created it.
   */
  public void shutdown() {
    scheduler_.shutdown();
  }

  /**
   * Each case calls setParam for a name before reading it, because the decoder only returns
   * parameters it has been told to expect and their types. Authorization is checked before any
   * change is made, and an unknown request type falls through to the default case.
   */
  public String executeRequest( FMEServerClientRequest clientRequest )
      throws FMEServerException,
      FMEServerMessageDecoderException,
      FMEServerAuthorizationException
  {
    FMEServerMessageDecoder decoder = new FMEServerMessageDecoder( clientRequest );
    FMEServerMessageEncoder encoder = new FMEServerMessageEncoder( clientRequest );
    final String requestType = clientRequest.getRequestType();
    switch( requestType ) {
      case "SCHEDULE_GET_TASK_CATEGORIES": {
        decoder.setParam( "taskCategoryLimit", ParamType.STRING );
        decoder.getIdentity().getUserName();
        final String limitFilter = decoder.getString( "taskCategoryLimit" );
        // With no limit given, the range runs from 0 to the total category count, so every
        // category is returned.
        if( limitFilterNotExist( limitFilter ) ) {
          return encoder.encodeStringList( scheduleManager_.getTaskCategories( decoder.getIdentity(), 0, scheduleManager_.getNumTaskCategories( decoder.getIdentity() ) ) );
        }
        // The two parsed values fill the same two range arguments that the unlimited branch fills
        // with 0 and the total count.
        final long[] limitFilterParams = parseLimitFilterParams( limitFilter );
        return encoder.encodeStringList( scheduleManager_.getTaskCategories( decoder.getIdentity(), limitFilterParams[0], limitFilterParams[1] ) );
      }
      case "SCHEDULE_GET_NUM_TASK_CATEGORIES": {
        return encoder.encodeLong( scheduleManager_.getNumTaskCategories( decoder.getIdentity() ) );
      }
      case "SCHEDULE_GET_TASK": {
        decoder.setParam( "taskcategory", ParamType.STRING );
        decoder.setParam( "taskname", ParamType.STRING );
        final String category = decoder.getString( "taskcategory" );
        final String name = decoder.getString( "taskname" );

        // Resolves the task's UUID so permission is checked against the task's ID rather than its
        // category and name.
        final String taskID = getTaskIDSecurityParam( category, name );
        decoder.setSecurityParam( "schedule", taskID );

        if( !authorizationProvider_.isPermitted( decoder.getRequestCredential() ) ) {
          throwAuthorizationException( decoder.getRequestCredential() );
        }
        return encoder.encode( scheduleManager_.getTask( decoder.getIdentity(), category, name ) );
      }
      // Authorization uses the task UUID directly, and the reply is the schedule ID that the
      // manager maps to that task ID.
      case "SCHEDULE_GET_TASK_BY_ID": {
        decoder.setParam( "taskID", ParamType.UUID );
        final UUID taskID = (UUID) decoder.getParam( "taskID" );
        decoder.setSecurityParam( "schedule", taskID.toString() );
        if( !authorizationProvider_.isPermitted( decoder.getRequestCredential() ) ) {
          throwAuthorizationException( decoder.getRequestCredential() );
        }
        return encoder.encodeId( scheduleManager_.getScheduleIDByTaskID( decoder.getIdentity(), taskID ) );
      }
      case "SCHEDULE_REMOVE_TASK": {
        decoder.setParam( "taskcategory", ParamType.STRING );
        decoder.setParam( "taskname", ParamType.STRING );
        final String category = decoder.getString( "taskcategory" );
        final String name = decoder.getString( "taskname" );

        final String taskID = getTaskIDSecurityParam( category, name );
        decoder.setSecurityParam( "schedule", taskID );

        if( !authorizationProvider_.isPermitted( decoder.getRequestCredential() ) ) {
          throwAuthorizationException( decoder.getRequestCredential() );
        }
        return encoder.encodeBoolean( removeTask( category, name ) );
      }
      // The task does not exist yet, so permission is checked at the category level rather than
      // per task, followed by the repository run check on its workspace. The owner comes from the
      // optional ownerId via computeOwnerId, and that one UUID is passed as both user and owner.
      case "SCHEDULE_TASK": {
        decoder.setParam( "taskObject", ParamType.IFMETASK );
        decoder.setParam( "ownerId", ParamType.UUID );
        final IFMETask task = (IFMETask) decoder.getParam( "taskObject" );
        decoder.setSecurityParam( "category", "Schedules" );

        if( !authorizationProvider_.isPermitted( decoder.getRequestCredential() ) ) {
          throwAuthorizationException( decoder.getRequestCredential() );
        }
        ensureRepositoryRunPermissions( task, decoder );
        final UUID owner = computeOwnerId( authorizationProvider_, decoder.getIdentity(), (UUID) decoder.getParamNullable( "ownerId" ) );

        return encoder.encodeString( addTask( task, owner, owner ) );
      }
      // Category and name are read from the submitted task itself, so the permission check targets
      // whatever existing task they name. When none exists, the security parameter is empty, and
      // updateTask later throws NOT_FOUND.
      case "SCHEDULE_UPDATE_TASK": {
        decoder.setParam( "taskObject", ParamType.IFMETASK );
        final IFMETask task = (IFMETask) decoder.getParam( "taskObject" );
        final String category = task.getTaskConfig().getCategory();
        final String name = task.getTaskConfig().getName();
        final String taskID = getTaskIDSecurityParam( category, name );
        decoder.setSecurityParam( "schedule", taskID );

        if( !authorizationProvider_.isPermitted( decoder.getRequestCredential() ) ) {
          throwAuthorizationException( decoder.getRequestCredential() );
        }

        ensureRepositoryRunPermissions( task, decoder );

        final IFMEIdentity identity = decoder.getIdentity();
        // The caller's own ID becomes the updating user and is also the user the scheduler
        // reschedules the task under.
        return encoder.encodeString( updateTask( task, identity.getId() ) );
      }
      // Only the internal super user may record a trigger time, so no per-task security parameter
      // is needed.
      case "SCHEDULE_UPDATE_LAST_TRIGGERED": {
        decoder.setParam( "taskID", ParamType.UUID );

        final UUID id = (UUID) decoder.getParam( "taskID" );
        if( !authorizationProvider_.isInternalSuperUser( decoder.getIdentity() ) ) {
          throwAuthorizationException( decoder.getRequestCredential() );
        }

        scheduleManager_.updateTaskLastTriggered( id );
        return encoder.encodeVoid();
      }
      // Changes only the live scheduler and leaves the stored task alone; the task runs under the
      // user ID it carries. The check is the internal super user test, which reads the identity
      // and not the category parameter set just above.
      case "SCHEDULE_ADD_TO_SCHEDULER": {
        decoder.setParam( "taskObject", ParamType.IFMETASK );
        final IFMETask task = (IFMETask) decoder.getParam( "taskObject" );
        decoder.setSecurityParam( "category", "Schedules" );

        if( !authorizationProvider_.isInternalSuperUser( decoder.getIdentity() ) ) {
          throwAuthorizationException( decoder.getRequestCredential() );
        }
        scheduler_.scheduleTask( task, task.getUserID() );
        return encoder.encodeVoid();
      }
      // Removes the task from the live scheduler only; the stored task is left in place.
      // Restricted to the internal super user.
      case "SCHEDULE_REMOVE_FROM_SCHEDULER": {
        decoder.setParam( "taskcategory", ParamType.STRING );
        decoder.setParam( "taskname", ParamType.STRING );
        final String category = decoder.getString( "taskcategory" );
        final String name = decoder.getString( "taskname" );

        final String taskID = getTaskIDSecurityParam( category, name );
        decoder.setSecurityParam( "schedule", taskID );

        if( !authorizationProvider_.isInternalSuperUser( decoder.getIdentity() ) ) {
          throwAuthorizationException( decoder.getRequestCredential() );
        }
        scheduler_.removeTask( category, name );
        return encoder.encodeVoid();
      }
      // Disables the task through the schedule manager; the scheduler is not called here.
      case "SCHEDULE_DISABLE_TASK": {
        decoder.setParam( "taskcategory", ParamType.STRING );
        decoder.setParam( "taskname", ParamType.STRING );
        final String category = decoder.getString( "taskcategory" );
        final String name = decoder.getString( "taskname" );

        final String taskID = getTaskIDSecurityParam( category, name );
        decoder.setSecurityParam( "schedule", taskID );

        if( !authorizationProvider_.isPermitted( decoder.getRequestCredential() ) ) {
          throwAuthorizationException( decoder.getRequestCredential() );
        }
        scheduleManager_.disableTask( category, name );
        return encoder.encodeVoid();
      }
      // A caller without permission gets false instead of an authorization error, so the reply
      // does not tell a missing task apart from one the caller may not see.
      case "SCHEDULE_TASK_EXISTS": {
        decoder.setParam( "taskcategory", ParamType.STRING );
        decoder.setParam( "taskname", ParamType.STRING );
        final String category = decoder.getString( "taskcategory" );
        final String name = decoder.getString( "taskname" );

        final String taskID = getTaskIDSecurityParam( category, name );
        decoder.setSecurityParam( "schedule", taskID );

        if( !authorizationProvider_.isPermitted( decoder.getRequestCredential() ) ) {
          return encoder.encodeBoolean( false );
        }
        return encoder.encodeBoolean( scheduleManager_.taskExists( category, name ) );
      }
      // Without a taskLimit, the range defaults to 0 and 100 through getLimitFilter. The sort
      // order may be null, and excluding transformation requests defaults to false. The filter is
      // checked first, because it can name another owner or ask for automations.
      case "SCHEDULE_GET_TASKS": {
        decoder.setParam( "taskLimit", ParamType.STRING );
        decoder.setParam("scheduleExcludeRequest", ParamType.BOOLEAN );
        decoder.setParam( "scheduleSort", ParamType.STRING );
        decoder.setParam( "scheduleFilter", ParamType.STRINGMAP );
        final boolean excludeTransformationRequest = decoder.getBooleanOptional( "scheduleExcludeRequest", false );

        final String sortOrder = decoder.getStringNullable( "scheduleSort" );
        @SuppressWarnings( "unchecked" )
        final Map<String, String> scheduleFilter = (Map<String, String>) decoder.getParam( "scheduleFilter" );
        checkScheduleFilteringAuthorization( scheduleFilter, decoder );

        final long[] limitFilter = getLimitFilter( decoder.getString( "taskLimit" ) );

        return encoder.encode( scheduleManager_.getTasks( scheduleFilter, sortOrder, decoder.getIdentity(), limitFilter[0], limitFilter[1], excludeTransformationRequest ) );
      }
      // Applies the same filter authorization as the list request, so the count and the list agree
      // on what the caller may see.
      case "SCHEDULE_GET_NUMTASKS": {
        decoder.setParam( "scheduleFilter", ParamType.STRINGMAP );
        @SuppressWarnings( "unchecked" )
        final Map<String, String> scheduleFilter = (Map<String, String>) decoder.getParam( "scheduleFilter" );
        checkScheduleFilteringAuthorization( scheduleFilter, decoder );
        return encoder.encodeLong( scheduleManager_.getNumTasks( scheduleFilter, decoder.getIdentity() ) );
      }
      // userAuthorizationCheck turns the optional user name and the caller's identity into the
      // owner name to query, throwing when the caller may not query that user.
      case "SCHEDULE_GET_TASKS_BYOWNER": {
        decoder.setParam( "username", ParamType.STRING );
        decoder.setParam( "scheduleExcludeRequest", ParamType.BOOLEAN );
        decoder.setParam( "taskLimit", ParamType.STRING );

        final String userName = userAuthorizationCheck( authorizationProvider_, decoder.getStringNullable( "username" ), decoder.getIdentity() );
        final boolean excludeTransformationRequest = decoder.getBooleanOptional( "scheduleExcludeRequest", false );
        final long[] limitFilter = getLimitFilter( decoder.getString( "taskLimit" ) );
        return encoder.encode( scheduleManager_.getTasksByOwner( decoder.getIdentity(), userName, limitFilter[0], limitFilter[1], excludeTransformationRequest ) );
      }
      case "SCHEDULE_GET_NUMTASKS_BYOWNER": {
        decoder.setParam( "username", ParamType.STRING );
        final String userName = userAuthorizationCheck( authorizationProvider_, decoder.getStringNullable( "username" ), decoder.getIdentity() );
        return encoder.encodeLong( scheduleManager_.getNumTasksByOwner( userName ) );
      }
      // The runtime user name and ID come from the request rather than the caller's identity. The
      // task is loaded with the caller's identity and then handed to the scheduler to run.
      case "SCHEDULE_TRIGGER_SCHEDULE": {
        decoder.setParam( "taskcategory", ParamType.STRING );
        decoder.setParam( "taskname", ParamType.STRING );
        decoder.setParam( "taskRuntimeUserName", ParamType.STRING );
        decoder.setParam( "taskRuntimeUserID", ParamType.UUID );
        final String category = decoder.getString( "taskcategory" );
        final String name = decoder.getString( "taskname" );
        final String runtimeUserName = decoder.getString( "taskRuntimeUserName" );
        final UUID runtimeUserID = (UUID) decoder.getParam( "taskRuntimeUserID" );

        final String taskID = getTaskIDSecurityParam( category, name );
        decoder.setSecurityParam( "schedule", taskID );

        if( !authorizationProvider_.isPermitted( decoder.getRequestCredential() ) ) {
          throwAuthorizationException( decoder.getRequestCredential() );
        }

        triggerSchedule( decoder.getIdentity(), category, name, runtimeUserName, runtimeUserID );
        return encoder.encodeVoid();
      }
      // Resetting job metrics means deleting the stored metrics for the task; the reply is the
      // manager's boolean result.
      case "SCHEDULE_RESET_JOBMETRICS": {
        decoder.setParam( "taskcategory", ParamType.STRING );
        decoder.setParam( "taskname", ParamType.STRING );
        final String category = decoder.getString( "taskcategory" );
        final String name = decoder.getString( "taskname" );

        final String taskID = getTaskIDSecurityParam( category, name );
        decoder.setSecurityParam( "schedule", taskID );

        if( !authorizationProvider_.isPermitted( decoder.getRequestCredential() ) ) {
          throwAuthorizationException( decoder.getRequestCredential() );
        }
        return encoder.encodeBoolean( scheduleManager_.removeJobMetrics( category, name ) );
      }
      // The offset is in whole hours. ZoneOffset.ofHours throws DateTimeException outside -18 to
      // +18, and that exception, like any DateTimeException from building the month's blocks,
      // becomes an UNPROCESSABLE_REQUEST. Reply keys are written at the requested offset: with an
      // offset of 2, an instant at midnight UTC is written as 02:00+02:00.
      case "SCHEDULE_GET_MONTHLY_LOAD": {
        decoder.setParam( "calendarYear", ParamType.INT );
        decoder.setParam( "calendarMonth", ParamType.INT );
        decoder.setParam( "calendarOffset", ParamType.INT );
        // The int casts unbox the decoded values, so a missing value would raise an exception that
        // this catch does not handle.
        try {
          final int year = (int) decoder.getParam( "calendarYear" );
          final int month = (int) decoder.getParam( "calendarMonth" );
          final ZoneOffset offset = ZoneOffset.ofHours( (int) decoder.getParam( "calendarOffset" ) );
          final List<Interval> blocks = FMEStandbyScheduler.getBlocks( year, month, offset );
          final Map<Instant, Double> map = scheduleManager_.getHeatMap( task -> scheduler_.getHeatMapData( task, blocks ) );
          return encoder.encodeToStringMap( map, t -> t.atOffset( offset ).toString(), Objects::toString );
        }
        catch( DateTimeException e ) {
          throw new FMEServerException( FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, e.getLocalizedMessage() );
        }
      }
      // Both bounds must be ISO-8601 date-times with an offset. A parse failure throws
      // DateTimeParseException, a subclass of DateTimeException, and Interval.of throws
      // DateTimeException when end is before start, so both are reported as UNPROCESSABLE_REQUEST.
      // The range is cut into blocks by the interval value, and keys are written in UTC.
      case "SCHEDULE_GET_INTERVAL_LOAD": {
        decoder.setParam( "startDateTime", ParamType.STRING );
        decoder.setParam( "endDateTime", ParamType.STRING );
        decoder.setParam( "interval", ParamType.INT );
        try {
          final Instant start = OffsetDateTime.parse( (CharSequence) decoder.getParam( "startDateTime" ) ).toInstant();
          final Instant end = OffsetDateTime.parse( (CharSequence) decoder.getParam( "endDateTime" ) ).toInstant();
          final int interval = (int) decoder.getParam( "interval" );
          final Interval range = Interval.of( start, end );
          final List<Interval> blocks = FMEStandbyScheduler.getBlocks( range, interval );
          final Map<Instant, Double> map = scheduleManager_.getHeatMap( task -> scheduler_.getHeatMapData( task, blocks ) );
          return encoder.encodeToStringMap( map, t -> t.atOffset( ZoneOffset.UTC ).toString(), Objects::toString );
        }
        catch( DateTimeException e ) {
          throw new FMEServerException( FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, e.getLocalizedMessage() );
        }
      }
      // A single block spans the whole range. The manager picks up to the given number of task
      // keys using each task's estimated load over that block, then loads those tasks with the
      // caller's identity.
      case "SCHEDULE_GET_INTERVAL_TASKS": {
        decoder.setParam( "startDateTime", ParamType.STRING );
        decoder.setParam( "endDateTime", ParamType.STRING );
        decoder.setParam( "taskLimit", ParamType.INT );
        try {
          final Instant start = OffsetDateTime.parse( (CharSequence) decoder.getParam( "startDateTime" ) ).toInstant();
          final Instant end = OffsetDateTime.parse( (CharSequence) decoder.getParam( "endDateTime" ) ).toInstant();
          final int limit = (int) decoder.getParam( "taskLimit" );
          final Interval block = Interval.of( start, end );
          final List<FMETaskKey> taskKeys = scheduleManager_.getTaskKeys( limit, task -> scheduler_.computeEstimatedLoad( block, task ) );
          return encoder.encode( scheduleManager_.getTasks( taskKeys, decoder.getIdentity() ) );
        }
        catch( DateTimeException e ) {
          throw new FMEServerException( FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, e.getLocalizedMessage() );
        }
      }
      // Deleting a tag needs only the Schedules category permission; no individual schedule is
      // checked.
      case "SCHEDULE_DELETE_TAG": {
        decoder.setParam( "tagName", ParamType.STRING );
        final String name = decoder.getString( "tagName" );
        decoder.setSecurityParam( "category", "Schedules" );

        if( !authorizationProvider_.isPermitted( decoder.getRequestCredential() ) ) {
          throwAuthorizationException( decoder.getRequestCredential() );
        }
        scheduleManager_.removeTag(name);
        return encoder.encodeVoid();
      }
      // Any request type not listed above is rejected with a localized message.
      default:
        throw new FMEServerException( resBundle_.getMessage( kResUnsupportedSchedulerRequest, new Object[]{} ) );
    }
  }

  /**
   * The manager receives the scheduler removal as a callback, so the stored and live copies are
   * changed from one place.
   */
  private boolean removeTask( final String category, final String name ) throws FMEServerException {
    return scheduleManager_.removeTask( category, name, () -> scheduler_.removeTask( category, name ) );
  }

  /**
   * Looks up the stored task's UUID by category and name and writes it onto the submitted task so
   * the update targets the existing record. A missing task gives NOT_FOUND before anything
   * changes. The cast requires the decoded task to be an FMETask.
   */
  private String updateTask( final IFMETask task, UUID user ) throws FMEServerException {
    final String category = task.getTaskConfig().getCategory();
    final String name = task.getTaskConfig().getName();
    final UUID taskID = scheduleManager_.getTaskID( category, name ).orElseThrow(
        () -> new FMEServerException( FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage( kResScheduleTaskDoestNotExist, new Object[]{category, name} ) )
    );
    ((FMETask) task).setID( taskID );
    // The scheduler callback reschedules under the same user that is recorded as the updater.
    return scheduleManager_.updateTask( task, user, () -> scheduler_.scheduleTask( task, user ) );
  }

  /**
   * User and owner are separate parameters, but the only caller shown passes the same UUID for
   * both.
   */
  private String addTask( IFMETask task, UUID user, UUID owner ) throws FMEServerException {
    return scheduleManager_.addTask( task, user, owner, () -> scheduler_.scheduleTask( task, user ) );
  }

  /**
   * The task is read through the schedule manager with the caller's identity, so the scheduler
   * fires the stored definition rather than one supplied by the client.
   */
  private void triggerSchedule( IFMEIdentity identity, String category, String name, String runtimeUserName, UUID runtimeUserID ) throws FMEServerException {
    final IFMETask task = scheduleManager_.getTask( identity, category, name );
    scheduler_.triggerSchedule( task, runtimeUserName, runtimeUserID );
  }

  /**
   * A SCHEDULE_OWNER entry goes through the same user check as the by-owner requests, and its
   * result is ignored because only a thrown exception matters. SCHEDULE_INCLUDE_AUTOMATIONS is
   * true only when its value equals "true" ignoring case. A missing key parses as false.
   */
  private void checkScheduleFilteringAuthorization( Map<String, String> scheduleFilter, FMEServerMessageDecoder decoder )
      throws FMEServerAuthorizationException, FMEServerMessageDecoderException {
    if( scheduleFilter.containsKey( "SCHEDULE_OWNER" ) ) {
      userAuthorizationCheck( authorizationProvider_, scheduleFilter.get( "SCHEDULE_OWNER" ), decoder.getIdentity() );
    }
    //if we are asking for the automations also then the user needs to be super user
    final boolean includeAutomations = Boolean.parseBoolean( scheduleFilter.get( "SCHEDULE_INCLUDE_AUTOMATIONS" ) );
    if( includeAutomations && !authorizationProvider_.isSuperUser( decoder.getIdentity() ) ) {
      throwAuthorizationException( decoder.getIdentity() );
    }
  }

  /**
   * Falls back to the first 100 entries, range 0 and 100, when no limit is supplied.
   */
  private long[] getLimitFilter( String limitFilter ) throws FMEServerException {
    if( limitFilterNotExist( limitFilter ) ) {
      return new long[]{0L, 100L};
    }
    else {
      return parseLimitFilterParams( limitFilter );
    }
  }

  /**
   * Only transformation task configs are checked; other task kinds pass through. The internal
   * super user skips the check. Everyone else needs REPOSITORY_EXECUTE on the repository the
   * workspace path starts with, or the request fails with a message naming that repository.
   */
  private void ensureRepositoryRunPermissions( IFMETask task, FMEServerMessageDecoder decoder )
      throws FMEServerAuthorizationException, FMEServerMessageDecoderException, FMEServerException {
    final IFMETaskConfig taskConfig = task.getTaskConfig();
    if( taskConfig instanceof IFMETransformationTaskConfig ) {
      final IFMETransformationRequest request = ((IFMETransformationTaskConfig) taskConfig).getTransformationRequest();
      final String path = request.getWorkspacePath();
      final String repository = getRepositoryFromPath( path );
      final IFMEIdentity identity = decoder.getIdentity();
      if( !authorizationProvider_.isInternalSuperUser( identity )
          && !authorizationProvider_.isResourcePermitted( identity.getUserName(), "REPOSITORY_EXECUTE", "Repositories", repository ) ) {
        throw new FMEServerAuthorizationException( msgLogger_.getMessageResourceString( kResSchedMissingRunRepoPermission, new Object[]{repository} ) );
      }
    }
  }

  /**
   * The repository is taken to be the first element of the workspace path as PathObj parses it.
   */
  private String getRepositoryFromPath( String workspacePath ) {
    return PathObj.of( workspacePath ).at( 0 ).toString();
  }

  // Empty string when no task exists for the category and name
  private String getTaskIDSecurityParam( String category, String name ) throws FMEServerException {
    // Every per-task case uses this value, so permission checks are keyed by the task's UUID
    // string and not by its category and name.
    return scheduleManager_.getTaskID( category, name ).map( UUID::toString ).orElse( "" );
  }
}
