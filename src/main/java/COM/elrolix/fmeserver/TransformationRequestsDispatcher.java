/*
 * Routes transformation-related client requests to the transformation manager, after decoding
 * their parameters and applying authorization rules, and encodes each reply as a string. init
 * builds the collaborators in a fixed order (encryption key manager, repository manager,
 * transformation manager, remote engine client manager), and executeRequest and the other entry
 * points call through fields that only a successful init sets. Each branch of executeRequest
 * follows the same pattern: declare the expected parameters on a fresh decoder, set the security
 * category, check permission, then read values and call the manager. Job-level reads are granted
 * to the job's owner, to holders of read permission on the job's source, or to holders of the
 * general category permission. A few requests are limited to super users or to the internal super
 * user.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEIdentity;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.IFMEJobMetrics;
import COM.elrolix.fmeserver.api.IFMEServerAPIConstants;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.management.security.IFMEUserAccount;
import COM.elrolix.fmeserver.api.management.transformation.IFMEEngineManagerNodeInfo;
import COM.elrolix.fmeserver.api.management.transformation.IFMEHealthInfo;
import COM.elrolix.fmeserver.api.management.transformation.IFMEQueueNodeInfo;
import COM.elrolix.fmeserver.api.management.transformation.IFMEQueueNodeStatus;
import COM.elrolix.fmeserver.automation.AutomationAssemblerResources;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.encryption.EncryptionKeyManager;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessorDB;
import COM.elrolix.fmeserver.licensing.PAYGLicensingManager;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.plugin.AutomationsLogger;
import COM.elrolix.fmeserver.remoteengineclient.RemoteEngineClientManager;
import COM.elrolix.fmeserver.schedule.FMEStandbyScheduler;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.fmeserver.security.IFMESecurityConstants;
import COM.elrolix.fmeserver.security.crc.IFMESecurity;
import COM.elrolix.fmeserver.security.module.FMEServerResources;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.nio.channels.SocketChannel;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.quartz.SchedulerException;

/**
 * This class dispatches the client requests that pertain to the
 * transformation subsystem: job submission, job queries, aborting and deleting
 * jobs, engine and queue node management and reporting, as well as runtime
 * configuration of the transformation subsystem.
 */
public class TransformationRequestsDispatcher extends FMEServerRequestsDispatcherBase
        implements IFMEServerMessageConstants,
        IFMEServerInternalConstants,
        IUtilityConstants,
        IFMEServerAPIConstants,
        IFMESecurityConstants {

    /**
     * Answers every permission question asked in this dispatcher: general category checks through
     * the request credential, resource-level checks, and the super-user and internal-super-user
     * tests.
     */
    private final IFMEAuthorizationProvider authorizationProvider_;
    private final MessageLogger msgLogger_;
    private final IFMEResourceBundle resBundle_;

    /**
     * Assigned only when the transformation manager's init succeeds, so it stays null before init
     * and after a failed init; every request branch calls through it.
     */
    private ITransformationManager xFormMgr_;
    /**
     * Used to resolve user accounts by ID or by name, for impersonation by the internal super user
     * and for username filters. Assigned in init only after the transformation manager has
     * initialized.
     */
    private ISecurityManager securityManager_;
    /**
     * Handed to the transformation manager and the remote engine client manager when init builds
     * them.
     */
    private final IFMESecurity security_;
    /**
     * Shared by the encryption key manager, the repository manager and the transformation manager
     * that init creates.
     */
    private final IFMEEncryptionKeyAccessorDB keyAccessor_;
    /**
     * Used only by resubmitJob, to schedule a resubmission that has a non-zero wait.
     */
    private final FMEStandbyScheduler scheduler_;
    /**
     * Created in init and passed to both the transformation manager and the remote engine client
     * manager.
     */
    private EncryptionKeyManager encryptionKeyManager_;
    private RepositoryManager repository_;
    /**
     * Set only when its init succeeds; TM_REFRESH_FMEREMOTEENGINES calls through it.
     */
    private RemoteEngineClientManager remoteEngineClientManager_;

    /**
     * Stores collaborators only. The managers that do the work are created in init, which must be
     * called and return true before requests are dispatched.
     */
    TransformationRequestsDispatcher(IFMEAuthorizationProvider authorizationProvider,
                                     MessageLogger messageLogger, IFMEResourceBundle resourceBundle,
                                     IFMESecurity security, IFMEEncryptionKeyAccessorDB keyAccessor,
                                     FMEStandbyScheduler scheduler) {
        super(resourceBundle);
        authorizationProvider_ = authorizationProvider;
        msgLogger_ = messageLogger;
        resBundle_ = resourceBundle;
        security_ = security;
        keyAccessor_ = keyAccessor;
        scheduler_ = scheduler;
    }

    /**
     * Handles internal initialization of this request dispatcher object.<P>
     * <p>
     * It creates and initializes the encryption key manager, the
     * RepositoryManager, the TransformationManager and the
     * RemoteEngineClientManager.
     *
     * @param db             the database connection pool to store and retrieve
     *                       job information
     * @param configProps    the collection of configuration properties
     * @param resourcePath   the String path-location passed to the
     *                       RepositoryManager
     * @param automationsLog an AutomationsLogger object for Job Automations
     *                       logging
     * @param aaResources    the AutomationAssemblerResources object passed to
     *                       the RemoteEngineClientManager
     * @param securityManager the ISecurityManager object that handles all
     *                        requests pertaining to users and roles
     * @param paygLicensingManager the PAYGLicensingManager object that handles all
     *                        requests pertaining to pay as you go licensing
     * @return <code>true</code> to indicate that the initialization was
     * successful; otherwise <code>false</code>.
     */
    public boolean init(
            FMEServerDBConnectionPool db,
            Properties configProps,
            String resourcePath,
            AutomationsLogger automationsLog,
            AutomationAssemblerResources aaResources,
            ISecurityManager securityManager,
            PAYGLicensingManager paygLicensingManager) {

        // Created first because both the transformation manager and the remote engine client
        // manager further down receive it.
        encryptionKeyManager_ = new EncryptionKeyManager(db, msgLogger_, keyAccessor_);
        // repository_ is assigned before its init result is checked, so after a failure here it
        // stays set while the later managers stay null.
        repository_ = new RepositoryManager(db, msgLogger_, resBundle_, authorizationProvider_, keyAccessor_);
        if (!repository_.init(configProps, resourcePath)) {
            msgLogger_.fatal(kResRepMgrInitFailed, new Object[0]);

            return false;
        }

        // Held in a local until its init succeeds, so xFormMgr_ never refers to a manager whose
        // init returned false.
        TransformationManager xformMgr = new TransformationManager(db,
                msgLogger_, automationsLog, resBundle_, security_,
                authorizationProvider_, keyAccessor_, paygLicensingManager,
                repository_, encryptionKeyManager_);
        if (xformMgr.init(configProps)) {
            xFormMgr_ = xformMgr;
        } else {
            msgLogger_.fatal(kResTxMgrInitFailed, new Object[0]);

            return false;
        }

        // Assigned only once the transformation manager is up; any early return above leaves it
        // null.
        securityManager_ = securityManager;

        // Receives xFormMgr_, which is why it must be built after the assignment above.
        RemoteEngineClientManager rm = new RemoteEngineClientManager(db,
                msgLogger_, resBundle_, encryptionKeyManager_, repository_, xFormMgr_,
                security_, aaResources);
        if (rm.init()) {
            remoteEngineClientManager_ = rm;
        } else {
            msgLogger_.fatal(kResRemoteEngineManagerUnableInitialize, new Object[0]);

            return false;
        }

        // Reached only when all three managers initialized; each failure above logs a fatal
        // message and returns false straight away.
        return true;
    }

    /**
     * This method provides the core dispatch logic for the transformation
     * requests that are sent to the server by clients. It looks at the
     * incoming requests, checks security, and passes the requests into
     * appropriate methods to be handled.
     *
     * @param clientRequest an FMEServerClientRequest object that encapsulates
     *                      the client request
     * @return the encoded String to be sent back to the client
     */
    public String executeRequest(FMEServerClientRequest clientRequest) throws FMEServerMessageDecoderException,
            FMEServerMessageEncoderException, FMEServerAuthorizationException, FMEServerException {

        // Each branch below either assigns this or throws, and an unmatched type throws at the
        // end.
        String result = "";

        // Both wrap the same request. Each branch declares the names and types it reads with
        // setParam before reading them, and sets the security category before the credential is
        // checked.
        FMEServerMessageDecoder decoder = new FMEServerMessageDecoder(clientRequest);
        FMEServerMessageEncoder encoder = new FMEServerMessageEncoder(clientRequest);

        // Job submission has its own method because it reads many more parameters than the other
        // branches.
        if (clientRequest.matchRequestType("JOB_REQUEST")) {
            result = handleJobRequest(decoder, encoder);
        } else if (clientRequest.matchRequestType("GET_JOB_RESULT_STRING")) {
            // The job ID is read as nullable so that a missing one produces the localized
            // missing-job-ID error below.
            decoder.setParam("jobID", ParamType.LONG);
            decoder.setSecurityParam("category", "Jobs");

            Long jobID = (Long) decoder.getParamNullable("jobID");

            if (jobID == null) {
                throw new FMEServerException(resBundle_.getMessage(kResConfigMissingRequestJobID, new Object[0]));
            }

            JobRequest job = xFormMgr_.getJobResultString(jobID);

            // A job that cannot be found is not an error here: the reply encodes null.
            if (job != null) {
                // Check if user running this request is allowed to view this job.
                UUID jobUserID = job.getUserID();
                UUID sessionUserID = decoder.getRequestCredential().getIdentity().getId();

                // The owner passes with no further check; anyone else needs the general Jobs
                // permission. Unlike TM_GET_JOB, read permission on the job's source is not
                // consulted here.
                if (!jobUserID.equals(sessionUserID)) {

                    if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                        throwAuthorizationException(decoder.getRequestCredential());
                    }
                }

                result = encoder.encodeString(job.buildJobResultString());
            } else {
                result = encoder.encodeString(null);
            }
        } else if (clientRequest.matchRequestType("ABORT_JOB_REQUEST")) {
            // Aborts a single job and echoes its ID back, whichever abort path runs.
            decoder.setParam("jobID", ParamType.LONG);
            decoder.setParam("jobAbortReason", ParamType.STRING);
            decoder.setSecurityParam("category", "Jobs");

            Long jobID = (Long) decoder.getParamNullable("jobID");

            if (jobID == null) {
                // Here the missing-ID message receives the request type as an argument, unlike the
                // other missing-ID errors in this method.
                throw new FMEServerException(resBundle_.getMessage(kResConfigMissingRequestJobID,
                        new Object[]{clientRequest.getRequestType()}));
            }

            // Requests without the general abort permission may only abort the user's own jobs.
            FMEServerRequestCredential cred = decoder.getRequestCredential();

            // Callers without the general permission are routed to the manager's per-user abort,
            // which is given the caller's ID and name along with the job ID.
            boolean abortOwnJobsOnly = false;
            if (!authorizationProvider_.isPermitted(cred)) {
                abortOwnJobsOnly = true;
            }

            UUID userID = cred.getIdentity().getId();
            String userName = cred.getIdentity().getUserName();
            // A missing reason becomes an empty string, so the manager never receives null.
            String abortReason = decoder.getStringOptional("jobAbortReason", "");
            if (abortOwnJobsOnly) {
                xFormMgr_.abortJobByUser(userID, userName, jobID, abortReason);
            } else {
                xFormMgr_.abortJob(jobID, abortReason);
            }

            result = encoder.encodeLong(jobID);
        } else if (clientRequest.matchRequestType("ABORT_UTILITY_ENGINE_JOB_REQUEST")) {
            // No category is set for this request; the only check is for the internal super user.
            decoder.setParam("utilityEngineRequestID", ParamType.STRING);

            // This request is only for the internal super user.
            if (!authorizationProvider_.isInternalSuperUser(decoder.getIdentity())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            // Read with getString rather than the nullable form, so the ID is treated as required.
            String utilityEngineRequestID = decoder.getString("utilityEngineRequestID");

            xFormMgr_.abortUtilityEngineJob(utilityEngineRequestID);

            result = encoder.encodeVoid();
        } else if (clientRequest.matchRequestType("TM_NOTIFY_JOB_FINISHED")) {
            // Called when a requester wants a job's result sent to it. The host and port are
            // always recorded, either on the finished job or with the manager.
            decoder.setParam("jobID", ParamType.LONG);
            decoder.setSecurityParam("category", "Jobs");
            decoder.setParam("requesterHost", ParamType.STRING);
            decoder.setParam("requesterResultPort", ParamType.INT);

            // jobID and the port are unboxed into primitives and the host is used unconditionally,
            // so all three are required.
            long jobID = (Long) decoder.getParam("jobID");
            String requesterHost = (String) decoder.getParam("requesterHost");
            int requesterResultPort = (Integer) decoder.getParam("requesterResultPort");


            JobRequest jobRequest = xFormMgr_.getJobRequest(jobID);

            // Check if user running this request is allowed to view this job.
            if (checkJobAuthorization(jobRequest, decoder)) {

                // Authorization failed, but it's possible this is a user who has a more general permission
                if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                    throwAuthorizationException(decoder.getRequestCredential());
                }
            }

            // Only callers that passed the checks above reach this not-found error.
            if (jobRequest == null) {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.GENERAL,
                        resBundle_.getMessage(kResTMgrFailedRetrieveDelayedJob, new Object[0]));
            }

            // We only need to send a response back if the job finished.
            if (jobRequest.getJobStatus().isFinished()) {

                // Set the requester and send the result to it.
                jobRequest.setRequester(requesterHost, requesterResultPort);
                // For a finished job the result is pushed to the given host and port right away;
                // otherwise the host and port are handed to the manager's updateResultClient
                // against the job ID.
                TransformationClient.submitResponse(resBundle_, msgLogger_, jobRequest);
            } else {
                xFormMgr_.updateResultClient(jobID,
                        requesterHost, requesterResultPort);
            }

            // The reply carries the job's result string in both cases, even when the job has not
            // finished.
            result = encoder.encodeString(jobRequest.buildJobResultString());
        } else if (clientRequest.matchRequestType("TM_GET_JOBS")) {
            // jobLimit arrives as a string and is parsed by parseLimitFilterParams into two longs,
            // passed as the first two limit arguments to getJobs.
            decoder.setParam("jobLimit", ParamType.STRING);
            decoder.setParam("jobExcludePubParams", ParamType.BOOLEAN);
            decoder.setParam("jobFilter", ParamType.STRINGMAP);
            decoder.setParam("jobSort", ParamType.STRING);
            decoder.setSecurityParam("category", "Jobs");

            Map<String, String> filterDirectives = (Map<String, String>) decoder.getParam("jobFilter");
            // Validation runs before authorization, so a malformed filter is rejected before any
            // permission is looked up.
            validateJobFilter(filterDirectives);
            // May rewrite the JOB_USER entry of this same map, and getJobs below receives the
            // rewritten map.
            checkJobFilteringAuthorization(filterDirectives, decoder);

            String limitFilter = decoder.getStringNullable("jobLimit");
            long[] limitParams = parseLimitFilterParams(limitFilter);

            // Defaults: public parameters are included and the sort field is an empty string.
            boolean excludePubParams = decoder.getBooleanOptional("jobExcludePubParams", false);
            String sortField = decoder.getStringOptional("jobSort", "");

            result = encoder.encodeJobs(xFormMgr_.getJobs(filterDirectives, limitParams[0],
                    limitParams[1], excludePubParams, sortField));
        } else if (clientRequest.matchRequestType("TM_GET_NUMJOBS")) {
            decoder.setSecurityParam("category", "Jobs");
            decoder.setParam("jobFilter", ParamType.STRINGMAP);

            // Applies the same validation and authorization as TM_GET_JOBS, so a count is allowed
            // exactly when the matching listing would be.
            Map<String, String> filterDirectives = (Map<String, String>) decoder.getParam("jobFilter");
            validateJobFilter(filterDirectives);
            checkJobFilteringAuthorization(filterDirectives, decoder);

            result = encoder.encodeLong(xFormMgr_.getNumJobs(filterDirectives));
        } else if (clientRequest.matchRequestType("TM_SCHEDULED_JOBS")) {
            // Scheduled-job queries are not served by this dispatcher; the request always fails
            // with the unsupported-scheduler message.
            throw new FMEServerException(resBundle_.getMessage(kResTMgrUnsupportedSchedulerMethod, new Object[0]));
        } else if (clientRequest.matchRequestType("TM_ABORT_JOBS")) {
            // Bulk abort of RUNNING or QUEUED jobs, selected by username, user ID, a
            // space-separated list of job IDs, an ID range, or no filter at all.
            decoder.setParam("jobIDs", ParamType.STRING);
            decoder.setParam("jobCategory", ParamType.STRING);
            decoder.setParam("username", ParamType.STRING);
            decoder.setParam("userID", ParamType.UUID);
            // USER names the user on whose behalf the internal super user acts; for any other
            // caller it is ignored.
            decoder.setParam("USER", ParamType.UUID);
            decoder.setParam("JOB_ID_MIN", ParamType.LONG);
            decoder.setParam("JOB_ID_MAX", ParamType.LONG);
            decoder.setSecurityParam("category", "Jobs");

            String jobCategory = decoder.getStringNullable("jobCategory");
            String username = decoder.getStringNullable("username");
            UUID userid = (UUID) decoder.getParamNullable("userID");
            UUID requesterUserId = (UUID) decoder.getParamNullable("USER");
            String jobIDs = decoder.getStringNullable("jobIDs");
            Long jobIDMin = (Long) decoder.getParamNullable("JOB_ID_MIN");
            Long jobIDMax = (Long) decoder.getParamNullable("JOB_ID_MAX");


            // The remaining values needed for the authorization checks.
            UUID userID;
            String userName;
            // Both conditions must hold; otherwise the credential's own identity is used, even if
            // USER was sent.
            if (authorizationProvider_.isInternalSuperUser(decoder.getIdentity()) && requesterUserId != null) {
                // The internal super user acts on behalf of the given requester
                userID = requesterUserId;
                // The acting user's name is looked up from the account so that the permission and
                // name checks below apply to that user rather than to the internal super user.
                userName = securityManager_.getUserAccount(requesterUserId).getUserName();
            } else {
                FMEServerRequestCredential credential = decoder.getRequestCredential();
                userID = credential.getIdentity().getId();
                userName = credential.getIdentity().getUserName();
            }

            // Some of the fields we need must not be null, so lets validate inputs
            if (jobCategory == null) {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                        resBundle_.getMessage(kResTMgrAbortJobsRequiresCategory, new Object[0]));
            }
            // Only the exact, case-sensitive values RUNNING and QUEUED pass; for example, running
            // is rejected.
            if (!(jobCategory.equals("RUNNING") || jobCategory.equals("QUEUED"))) {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                        resBundle_.getMessage(kResTMgrAbortJobsInvalidCategory, new Object[0]));
            }

            // If the user has the ADMIN_JOBS permission, then they can abort other
            // users jobs using any filters.
            if (authorizationProvider_.isCategoryPermitted(userName, "ADMIN_JOBS")) {
                // Precedence: username, then userid, then jobIDs, then both range bounds, then no
                // filter; the first that is present wins. A range with only one bound falls
                // through to aborting the whole category for all users.
                if (username != null) {

                    // A username was given, so lets check to see if it exists, and if so return the userID associated
                    // with that name.
                    UUID foundID = securityManager_.getUserAccountID(username).orElseThrow(() -> new FMEServerException(
                            FMEServerException.FMEServerExceptionType.NOT_FOUND,
                            resBundle_.getMessage(kResSecUserAccountNotExist, new Object[0])));

                    // An unknown name ends the request with a NOT_FOUND error instead of aborting
                    // nothing.
                    result = encoder.encodeBoolean(abortAllJobs(jobCategory, foundID));
                } else if (userid != null) {
                    result = encoder.encodeBoolean(abortAllJobs(jobCategory, userid));
                } else if (StringUtils.isNotBlank(jobIDs)) {
                    // jobIDs must be numbers separated by single spaces; see parseListJobIDParams.
                    long[] longArrJobIDs = parseListJobIDParams(jobIDs);
                    // For ADMIN_JOBS holders the ID list is aborted with no owner check.
                    result = encoder.encodeBoolean(xFormMgr_.abortJobs(longArrJobIDs, jobCategory));
                } else if (jobIDMin != null && jobIDMax != null) {
                    result = encoder.encodeBoolean(xFormMgr_.abortJobsByRange(jobIDMin, jobIDMax, jobCategory));
                } else {
                    // Abort all jobs in that category, regardless of user
                    if (jobCategory.equals("RUNNING")) {
                        result = encoder.encodeBoolean(xFormMgr_.abortAllRunningJobs());
                    } else {
                        result = encoder.encodeBoolean(xFormMgr_.abortAllQueuedJobs());
                    }
                }
            } else { // Check to see if the user is aborting their own jobs.
                // A non-admin may only name themselves: the username filter must equal the acting
                // user's name exactly, using case-sensitive String.equals.
                if (username != null) {
                    if (username.equals(userName)) {
                        result = encoder.encodeBoolean(abortAllJobs(jobCategory, userID));
                    } else {
                        // They're trying to abort another user's jobs with a username filter, which is not allowed.
                        throw new FMEServerAuthorizationException(resBundle_.getMessage(
                                kResUnauthorizedRequest, new Object[]{userName}));
                    }
                } else if (userid != null) {
                    // Lets make sure that it's the same as the users ID, otherwise we error.
                    if (userid.equals(userID)) {
                        // Compares against the acting user's ID, which is the represented user
                        // when the internal super user sent USER.
                        result = encoder.encodeBoolean(abortAllJobs(jobCategory, userID));
                    } else {
                        // They're trying to abort another user's jobs with a user ID filter, which is not allowed.
                        throw new FMEServerAuthorizationException(resBundle_.getMessage(
                                kResUnauthorizedRequest, new Object[]{userName}));
                    }
                } else if (StringUtils.isNotBlank(jobIDs)) {
                    // JOB_ID_MIN and JOB_ID_MAX are not consulted on this non-admin path, so a
                    // request that carries only a range aborts all of the acting user's jobs in
                    // the category.
                    long[] longArrJobIDs = parseListJobIDParams(jobIDs);
                    // Unlike the admin path, the manager receives the acting user's ID and name
                    // together with the list.
                    result = encoder.encodeBoolean(xFormMgr_.abortJobsByUser(userID, userName, longArrJobIDs, jobCategory));
                } else {
                    // Abort all of the requesting user's jobs in that category.
                    result = encoder.encodeBoolean(abortAllJobs(jobCategory, userID));
                }
            }
        } else if (clientRequest.matchRequestType("TM_DELETE_JOBS")) {
            // Deletion has no per-user fallback: the general Jobs permission is required before
            // any filter is read.
            decoder.setParam("jobIDs", ParamType.STRING);
            decoder.setParam("jobMaxAgeSeconds", ParamType.LONG);
            decoder.setParam("username", ParamType.STRING);
            decoder.setParam("JOB_ID_MIN", ParamType.LONG);
            decoder.setParam("JOB_ID_MAX", ParamType.LONG);
            decoder.setSecurityParam("category", "Jobs");

            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            String jobIDs = decoder.getStringNullable("jobIDs");
            Long jobMaxAgeSeconds = (Long) decoder.getParamNullable("jobMaxAgeSeconds");
            String username = decoder.getStringNullable("username");
            Long jobIDMin = (Long) decoder.getParamNullable("JOB_ID_MIN");
            Long jobIDMax = (Long) decoder.getParamNullable("JOB_ID_MAX");

            // Filters apply in this order: maximum age, non-empty jobIDs, both range bounds,
            // username, and otherwise every completed job. For example, a request carrying both
            // jobMaxAgeSeconds and username deletes by age only.
            if (jobMaxAgeSeconds != null) {
                result = encoder.encodeBoolean(xFormMgr_.deleteCompletedJobsByDate(jobMaxAgeSeconds));
            } else if (jobIDs != null && !jobIDs.equalsIgnoreCase("")) {
                long[] longArrJobIDs = parseListJobIDParams(jobIDs);
                result = encoder.encodeBoolean(xFormMgr_.deleteCompletedJobs(longArrJobIDs));
            } else if (jobIDMin != null && jobIDMax != null) {
                result = encoder.encodeBoolean(xFormMgr_.deleteCompletedJobsByRange(jobIDMin, jobIDMax));
            } else if (username != null) {
                // The username is passed straight to the manager, not resolved to a user ID as in
                // the abort branch.
                result = encoder.encodeBoolean(xFormMgr_.deleteCompletedJobsByUser(username));
            } else {
                result = encoder.encodeBoolean(xFormMgr_.deleteAllCompletedJobs());
            }
        } else if (clientRequest.matchRequestType("TM_GET_FMEENGINES")) {
            // Engine listing and engine count are gated by the Engines category.
            decoder.setSecurityParam("category", "Engines");

            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            result = encoder.encode(xFormMgr_.getRunningFMEEngines());
        } else if (clientRequest.matchRequestType("TM_GET_JOB")) {
            decoder.setParam("jobID", ParamType.LONG);
            decoder.setSecurityParam("category", "Jobs");

            Long jobID = (Long) decoder.getParamNullable("jobID");

            if (jobID == null) {
                throw new FMEServerException(resBundle_.getMessage(kResConfigMissingRequestJobID, new Object[0]));
            }

            // Uses the same denial rule as TM_NOTIFY_JOB_FINISHED: owner or source-read access,
            // otherwise the general permission. The job is then fetched again with getJob for
            // encoding, so a missing job reaches the encoder only for callers holding the general
            // permission.
            JobRequest job = xFormMgr_.getJobRequest(jobID);
            // Check if user running this request is allowed to view this job.
            if (checkJobAuthorization(job, decoder)) {
                // Authorization failed, but it's possible this is a user who has a more general permission
                if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                    throwAuthorizationException(decoder.getRequestCredential());
                }
            }

            result = encoder.encodeJob(xFormMgr_.getJob(jobID));
        } else if (clientRequest.matchRequestType("TM_GET_NUMSCHEDULEDJOBS")) {
            // Always rejected, like TM_SCHEDULED_JOBS.
            throw new FMEServerException(resBundle_.getMessage(kResTMgrUnsupportedSchedulerMethod, new Object[0]));
        } else if (clientRequest.matchRequestType("TM_RESTART_FMEENGINES")) {
            // Restart and refresh of engines are gated by the Jobs category, not by Engines.
            decoder.setSecurityParam("category", "Jobs");

            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            xFormMgr_.restartEngines();

            result = encoder.encodeVoid();
        } else if (clientRequest.matchRequestType("TM_REFRESH_FMEENGINES")) {
            decoder.setSecurityParam("category", "Jobs");
            decoder.setParam("engineMaxQueuedNotifyRequests", ParamType.LONG);

            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }
            Long engineMaxQueuedNotifyRequests =
                    (Long) decoder.getParamNullable("engineMaxQueuedNotifyRequests");
            // -1 is passed when engineMaxQueuedNotifyRequests is absent.
            xFormMgr_.refreshEngines(
                    engineMaxQueuedNotifyRequests != null ? engineMaxQueuedNotifyRequests : -1L);

            result = encoder.encodeVoid();
        } else if (clientRequest.matchRequestType("TM_GET_NUMFMEENGINES")) {
            decoder.setSecurityParam("category", "Engines");

            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            result = encoder.encodeLong(xFormMgr_.getNumRunningFMEEngines());
        } else if (clientRequest.matchRequestType("TM_PAUSE")) {
            decoder.setParam("pause", ParamType.STRING);
            decoder.setSecurityParam("category", "Jobs");

            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            // Boolean.parseBoolean returns true only for the text true in any letter case, so yes,
            // 1 or any other value passes false.
            xFormMgr_.pause(Boolean.parseBoolean(decoder.getString("pause")));

            result = encoder.encodeVoid();
        } else if (clientRequest.matchRequestType("TM_GET_ISPAUSED")) {
            decoder.setSecurityParam("category", "Jobs");

            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            result = encoder.encodeBoolean(xFormMgr_.getIsPaused());
        } else if (clientRequest.matchRequestType("TM_ADD_QUEUE_NODE")) {
            // Add, test and update take a decoded queue node description; remove, lookup and the
            // existence check take only the queue name.
            decoder.setParam("queueNode", ParamType.IFMEQUEUENODEINFO);
            decoder.setSecurityParam("category", "Engines");

            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            IFMEQueueNodeInfo queueNode = (IFMEQueueNodeInfo) decoder.getParam("queueNode");

            xFormMgr_.addQueueNode(queueNode);

            result = encoder.encodeVoid();
        } else if (clientRequest.matchRequestType("TM_TEST_QUEUE_NODE")) {
            decoder.setParam("queueNode", ParamType.IFMEQUEUENODEINFO);
            decoder.setSecurityParam("category", "Engines");

            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            IFMEQueueNodeInfo queueNode = (IFMEQueueNodeInfo) decoder.getParam("queueNode");

            // The test result is returned to the client as a status object rather than thrown as
            // an error.
            IFMEQueueNodeStatus status = xFormMgr_.testQueueNode(queueNode);

            result = encoder.encode(status);
        } else if (clientRequest.matchRequestType("TM_UPDATE_QUEUE_NODE")) {
            decoder.setParam("queueNode", ParamType.IFMEQUEUENODEINFO);
            decoder.setSecurityParam("category", "Engines");

            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            IFMEQueueNodeInfo queueNode = (IFMEQueueNodeInfo) decoder.getParam("queueNode");

            xFormMgr_.updateQueueNode(queueNode);

            result = encoder.encodeVoid();
        } else if (clientRequest.matchRequestType("TM_REMOVE_QUEUE_NODE")) {
            decoder.setParam("queueName", ParamType.STRING);
            decoder.setSecurityParam("category", "Engines");

            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            String queueNodeName = decoder.getString("queueName");

            xFormMgr_.removeQueueNode(queueNodeName);

            result = encoder.encodeVoid();
        } else if (clientRequest.matchRequestType("TM_GET_ACTIVE_QUEUE_NODE")) {
            decoder.setSecurityParam("category", "Engines");

            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            IFMEQueueNodeInfo queueNode = xFormMgr_.getActiveQueueNode();

            result = encoder.encode(queueNode);
        } else if (clientRequest.matchRequestType("TM_GET_QUEUE_NODE_BY_NAME")) {
            decoder.setParam("queueName", ParamType.STRING);
            decoder.setSecurityParam("category", "Engines");

            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            String queueName = decoder.getString("queueName");

            IFMEQueueNodeInfo queueNode = xFormMgr_.getQueueNode(queueName);

            result = encoder.encode(queueNode);
        } else if (clientRequest.matchRequestType("TM_GET_QUEUE_NODES")) {
            decoder.setSecurityParam("category", "Engines");

            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            List<IFMEQueueNodeInfo> queueNodes = xFormMgr_.getQueueNodes();

            result = encoder.encode(queueNodes);
        } else if (clientRequest.matchRequestType("TM_GET_LEADERENGINEMGR_NODE")) {
            decoder.setSecurityParam("category", "Engines");

            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            IFMEEngineManagerNodeInfo engineMgrNode = xFormMgr_.getLeaderEngineManagerNodeInfo();

            result = encoder.encode(engineMgrNode);
        } else if (clientRequest.matchRequestType("TM_GET_ENGINEMGR_NODES")) {
            decoder.setSecurityParam("category", "Engines");

            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            List<IFMEEngineManagerNodeInfo> engineMgrNodes = xFormMgr_.getEngineManagerNodeInfos();

            result = encoder.encode(engineMgrNodes);
        } else if (clientRequest.matchRequestType("SYS_RUNTIME_CONFIGURE")) {
            decoder.setParam("configuration", ParamType.STRINGMAP);

            // Requires a super user as decided by isSuperUser, which is a different test from the
            // internal-super-user check used for health, resubmission and remote engine refresh.
            // No category permission is consulted.
            if (!authorizationProvider_.isSuperUser(decoder.getIdentity())) {
                throw new FMEServerAuthorizationException(resBundle_.getMessage(kResUnauthorizedNotSuperuser,
                        new Object[]{decoder.getIdentity().getUserName()}));
            }

            Map<String, String> parameters = (Map<String, String>) decoder.getParam("configuration");
            // The whole string map is handed to the manager as given.
            xFormMgr_.configure(parameters);

            result = encoder.encodeVoid();
        } else if (clientRequest.matchRequestType("TM_QUEUE_NODE_EXISTS")) {
            decoder.setParam("queueName", ParamType.STRING);
            decoder.setSecurityParam("category", "Engines");

            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            String queueName = decoder.getString("queueName");
            result = encoder.encodeBoolean(xFormMgr_.queueNodeExists(queueName));
        } else if (clientRequest.matchRequestType("TM_GETHEALTHSTATUS")) {
            decoder.setParam("type", ParamType.STRING);

            // The internal-super-user check comes before the type parameter is read.
            ensureInternalSuperUser(decoder.getIdentity());
            String type = (String) decoder.getParam("type");
            IFMEHealthInfo info = xFormMgr_.getHealthInfo(type);
            result = encoder.encode(info);
        } else if (clientRequest.matchRequestType("TM_GET_JOB_METRICS")) {
            // Metrics are gated by their own category rather than Jobs or Engines.
            decoder.setSecurityParam("category", "Metrics");

            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            IFMEJobMetrics info = xFormMgr_.getJobMetrics();
            result = encoder.encode(info);
        } else if (clientRequest.matchRequestType("TM_RESUBMIT_JOB")) {
            decoder.setParam("jobID", ParamType.LONG);
            decoder.setParam("jobWaitDuration", ParamType.LONG);
            ensureInternalSuperUser(decoder.getIdentity());
            long jobId = (Long) decoder.getParam("jobID");
            // The wait is given in whole seconds: 0 resubmits at once, while 30 hands a 30-second
            // Duration to the scheduler; see resubmitJob.
            Duration wait = Duration.ofSeconds((Long) decoder.getParam("jobWaitDuration"));

            resubmitJob(jobId, wait);
            result = encoder.encodeVoid();
        } else if (clientRequest.matchRequestType("TM_REFRESH_FMEREMOTEENGINES")) {
            ensureInternalSuperUser(decoder.getIdentity());

            // Only the internal super user reaches this call, which goes through the remote engine
            // client manager built last in init.
            remoteEngineClientManager_.getRemoteEngineRegistrationManager()
                    .refreshAllRemoteEngineRegistrations();
            result = encoder.encodeVoid();
        } else {
            // Any request type not matched above ends here.
            throw new FMEServerException(resBundle_.getMessage(kResTxMgrUnsupportedCommand, new Object[0]));
        }

        return result;
    }

    /**
     * Submits a job. It declares all submission parameters, authorizes against the repository
     * named in the engine request, checks that submission is enabled, resolves the identity the
     * job will run as, builds the translation request and hands it to the manager. The reply is
     * the job ID, or the job's result string when returnJobResult is true.
     */
    private String handleJobRequest(FMEServerMessageDecoder decoder, FMEServerMessageEncoder encoder)
            throws FMEServerMessageDecoderException, FMEServerException, FMEServerAuthorizationException {

        decoder.setParam("request", ParamType.STRING);
        decoder.setParam("keyword", ParamType.STRING);
        decoder.setParam("description", ParamType.STRING);
        decoder.setParam("priority", ParamType.INT);
        decoder.setParam("ttl", ParamType.LONG);
        decoder.setParam("ttc", ParamType.LONG);
        decoder.setParam("tag", ParamType.STRING);
        decoder.setParam("rtc", ParamType.BOOLEAN);
        decoder.setParam("requesterHost", ParamType.STRING);
        decoder.setParam("requesterResultPort", ParamType.INT);
        decoder.setParam("notificationMsg", ParamType.NOTIFICATIONMSG);
        decoder.setParam("resultMode", ParamType.STRING);
        decoder.setParam("resultDatasetKeywords", ParamType.STRING);
        decoder.setParam("datasetPaths", ParamType.STRING);
        decoder.setParam("sourceType", ParamType.STRING);
        decoder.setParam("sourceID", ParamType.STRING);
        decoder.setParam("returnJobResult", ParamType.BOOLEAN);
        decoder.setParam("userID", ParamType.UUID);
        decoder.setParam("runtimeUserName", ParamType.STRING);
        decoder.setParam("runtimeUserID", ParamType.UUID);
        decoder.setParam("remoteEngineContext", ParamType.BOOLEAN);

        IFMEIdentity identity = decoder.getIdentity();
        String request = decoder.getString("request");

        // The repository name comes from the raw engine request text and becomes the repository
        // security parameter, so the permission check below is scoped to that repository.
        String reponame = Utils.parseRepositoryName(request);

        decoder.setSecurityParam("repository", reponame);
        // Checked against the caller's real identity, before any internal-super-user substitution
        // below replaces it.
        checkSecurityForTranslation(identity, decoder.getRequestCredential());

        // remoteEngineContext is passed as read, so it is null when the client omits it. A
        // disabled submission is reported as an AUTHORIZATION error.
        if (!xFormMgr_.isJobSubmissionEnabled((Boolean) decoder.getParamNullable("remoteEngineContext"))) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.AUTHORIZATION,
                    resBundle_.getMessage(kResRepUnsupportedRequest, new Object[0]));
        }

        // If the user is an internal super user, then the identity will need to be
        // modified to be the intended user for the job submission.
        if (authorizationProvider_.isInternalSuperUser(identity)) {
            // userID is read with getParam, so the internal super user must supply the target
            // user; the job is then attributed to that account's name and assigned roles.
            UUID userID = (UUID) decoder.getParam("userID");
            IFMEUserAccount user = securityManager_.getUserAccount(userID);
            identity = new FMEIdentity(userID, user.getUserName(), user.getAssignedUserRoles(), true);
        }

        // Optional fields are passed through as null when absent, and are left for the builder to
        // handle.
        TranslationRequestBuilder builder = new TranslationRequestBuilder(xFormMgr_, msgLogger_,
                securityManager_);

        TranslationRequest translationRequest = builder.identity(identity)
                .engineRequest(request)
                .description(decoder.getStringNullable("description"))
                .keyword(decoder.getStringNullable("keyword"))
                .priority((Integer) decoder.getParamNullable("priority"))
                .requestTag(decoder.getStringNullable("tag"))
                .requesterResultPort((Integer) decoder.getParamNullable("requesterResultPort"))
                .requesterHost(decoder.getStringNullable("requesterHost"))
                .ttl((Long) decoder.getParamNullable("ttl"))
                .ttc((Long) decoder.getParamNullable("ttc"))
                .rtc((Boolean) decoder.getParamNullable("rtc"))
                .notificationMsg((Map<String, String>) decoder.getParamNullable("notificationMsg"))
                .resultMode(decoder.getStringNullable("resultMode"))
                .sourceType(decoder.getStringNullable("sourceType"))
                .sourceID(decoder.getStringNullable("sourceID"))
                .runtimeUserName(decoder.getStringNullable("runtimeUserName"))
                .runtimeUserID((UUID) decoder.getParamNullable("runtimeUserID"))
                .resultKeywords(decoder.getStringNullable("resultDatasetKeywords"))
                .datasetPaths(decoder.getStringNullable("datasetPaths"))
                .build();

        JobRequest job = xFormMgr_.submitTranslationRequest(translationRequest);

        // It's possible someone will want the formatted string representation of the JobRequest.
        if (decoder.getBooleanOptional("returnJobResult", false)) {
            // A missing returnJobResult counts as false, so by default only the job ID is
            // returned.
            return encoder.encodeString(job.buildJobResultString());
        } else {
            return encoder.encodeLong(job.getJobID());
        }
    }

    /**
     * Checks the given identity against the resources and actions carried by the credential, with
     * the resources wrapped in FMEServerResources. A denial is reported with the identity rather
     * than the credential.
     */
    private void checkSecurityForTranslation(IFMEIdentity identity, FMEServerRequestCredential credential)
            throws FMEServerAuthorizationException {

        // We need to check to see if the user has permission for a workspace or repository
        FMEServerResources resources = new FMEServerResources(credential.getResource());
        List<String> action = credential.getAction();
        if (!authorizationProvider_.isPermitted(identity, resources, action)) {
            throwAuthorizationException(identity);
        }
    }

    /**
     * Rejects anyone but the internal super user, using the not-superuser message with the
     * caller's user name.
     */
    private void ensureInternalSuperUser(IFMEIdentity identity) throws FMEServerAuthorizationException {
        if (!authorizationProvider_.isInternalSuperUser(identity)) {
            throw new FMEServerAuthorizationException(resBundle_.getMessage(kResUnauthorizedNotSuperuser,
                    new Object[]{identity.getUserName()}));
        }
    }

    /**
     * Refreshes the encryption key and proxy configuration of the transformation manager.
     */
    boolean refreshRuntime() throws FMEServerException {
        // Returns true whenever the refresh does not throw.
        xFormMgr_.refreshEncryptionKeyAndProxyConfig();
        return true;
    }

    /**
     * Registers an FMEEngine with the transformation manager so that it can
     * be utilized for translations.
     *
     * @param socket a SocketChannel object that was left open by an
     *               FMEEngine while it waits for requests
     * @return <code>true</code> to indicate that the engine registration was
     * successful; otherwise <code>false</code>.
     */
    synchronized boolean registerFMEEngine(SocketChannel socket) {
        // Synchronized on this dispatcher, so concurrent engine registrations through it are
        // handled one at a time.
        return xFormMgr_.registerFMEEngine(socket);
    }

    /**
     * Splits a String of job IDs that are separated by spaces and returns
     * a long array by parsing each ID out.
     */
    private long[] parseListJobIDParams(String jobIDs) throws FMEServerException {
        // Splits on a single space: "12 15 20" gives {12, 15, 20}, while "12  15" with two spaces
        // yields an empty element whose parse failure is rethrown.
        String[] jobIDsStr = jobIDs.split(" ");
        long[] longArrJobIDs = new long[jobIDsStr.length];
        for (int i = 0; i < jobIDsStr.length; i++) {
            try {
                longArrJobIDs[i] = Long.parseLong(jobIDsStr[i]);
            } catch (NumberFormatException nfe) {
                // One bad element fails the whole list; no partial array is returned.
                throw new FMEServerException(nfe);
            }
        }
        return longArrJobIDs;
    }

    /*
    *  Provides access to the TransformationManager
    */
    ITransformationManager transformations() {
        // Returns null until init has succeeded.
        return xFormMgr_;
    }

    /**
     * JOB_STATUS is always required, JOB_WORKSPACE needs JOB_REPOSITORY, and JOB_SOURCE_ID needs
     * JOB_SOURCE_TYPE. For example, a filter holding only JOB_STATUS and JOB_WORKSPACE fails with
     * the no-repository error. Every failure is an UNPROCESSABLE_REQUEST.
     */
    private void validateJobFilter(Map<String, String> filter) throws FMEServerException {
        if (!filter.containsKey("JOB_STATUS")) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    resBundle_.getMessage(kResNoJobStatusSpecified, new Object[0]));
        }

        if (filter.containsKey("JOB_WORKSPACE")
                && !filter.containsKey("JOB_REPOSITORY")) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    resBundle_.getMessage(kResNoJobRepositorySpecified, new Object[0]));
        }

        if (filter.containsKey("JOB_SOURCE_ID") && !filter.containsKey("JOB_SOURCE_TYPE")) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    resBundle_.getMessage(kResNoJobSourceTypeSpecified, new Object[0]));
        }
    }

    /**
     * With a JOB_USER filter, the value is replaced by what the inherited check returns, and there
     * is no fallback to source access or the general permission on that path. Without one, read
     * access to the filtered job source is enough; otherwise the general Jobs permission is
     * required.
     */
    private void checkJobFilteringAuthorization(Map<String, String> filter, FMEServerMessageDecoder decoder)
            throws FMEServerAuthorizationException, FMEServerMessageDecoderException {

        if (filter.containsKey("JOB_USER")) {
            // put writes into the decoded parameter map itself, so the caller's later getJobs or
            // getNumJobs sees the replacement.
            String usernameFilter = userAuthorizationCheckCategoryPermission(authorizationProvider_, filter.get("JOB_USER"), decoder.getRequestCredential());
            // Replace the user filter with the value returned by the authorization check.
            filter.put("JOB_USER", usernameFilter);
        } else {
            // Without a user filter, check if the user has access to the job source.
            if (hasJobSourceAccess(filter.get("JOB_SOURCE_TYPE"), filter.get("JOB_SOURCE_ID"), decoder)) {
                return;
            } else {
                // Authorization failed, but it's possible this is a user who has a more general permission
                if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                    throwAuthorizationException(decoder.getRequestCredential());
                }
            }
        }
    }

    /**
     * Checks to see if the user has access to the specified job.
     *
     * @param jobRequest The job that requires authorization.
     * @param decoder    An FMEServer Message Decoder
     * @return <code>true</code> If the user does not have permission
     * <code>false</code> If the user has permission
     */
    private boolean checkJobAuthorization(JobRequest jobRequest, FMEServerMessageDecoder decoder) throws FMEServerMessageDecoderException, FMEServerAuthorizationException {
        if (jobRequest == null) {
            // There is no job to check against, so fall back to the general permission check.
            return true;
        }

        // Delegates with the job's owner and source fields, so a stored job and a filter are
        // judged by the same rules.
        return checkJobAuthorization(jobRequest.getUserID(), jobRequest.getSourceType(), jobRequest.getSourceID(), decoder);
    }

    /**
     * Checks to see if the user has access to the job based on the user and the job source.
     *
     * @param userID The user who ran the job
     * @param sourceType The source type of the job
     * @param sourceId The ID associated with the source of the job
     * @param decoder An FMEServer Message Decoder
     * @return <code>true</code> If the user does not have permission
     * <code>false</code> If the user has permission
     */
    private boolean checkJobAuthorization(UUID userID, String sourceType, String sourceId,
                                          FMEServerMessageDecoder decoder) throws FMEServerMessageDecoderException, FMEServerAuthorizationException {

        // Authorization can be granted in two ways:
        // by the permissions on the job source that triggered the job, or by being the user who ran it.
        //
        // Every user can access their own job
        if (isJobRunByRequester(userID, decoder)) {
            // Ownership is checked first, so an owner never triggers a source permission lookup.
            return false;
        }

        // Now if this job ID is tied to a job source we need to check the permissions
        // for that source
        if (hasJobSourceAccess(sourceType, sourceId, decoder)) {
            return false;
        }
        // Reached only when neither ownership nor source access grants the job; callers then try
        // the general permission.
        return true;
    }

    /**
     * Checks whether the job was run by the user making this request.
     */
    private boolean isJobRunByRequester(UUID jobUserID, FMEServerMessageDecoder decoder) throws FMEServerMessageDecoderException {
        UUID sessionUserID = decoder.getRequestCredential().getIdentity().getId();
        // The comparison starts from the session ID, so a job with a null owner ID simply does not
        // match.
        return sessionUserID.equals(jobUserID);
    }

    /**
     * Determines if the user has the permission to view the job source related to this job
     */
    private boolean hasJobSourceAccess(String sourceType, String sourceID, FMEServerMessageDecoder decoder) throws FMEServerMessageDecoderException, FMEServerAuthorizationException {
        // Only jobs with a source ID whose source type grants read permission are checked here.
        if (sourceID != null) {
            // Source types that the permission map does not mark for read permission never grant
            // access here, even when a source ID is present.
            if (JobSourcePermissionMap.useJobSourceForReadPermission(sourceType)) {
                // The resource is the two-element list of the type's resource type and the source
                // ID, checked against that type's read permission; for source ID s of a mapped
                // type T the list is [resourceType(T), s].
                return authorizationProvider_.isPermitted(decoder.getIdentity(),
                        Arrays.asList(JobSourcePermissionMap.getResourceType(sourceType), sourceID),
                        Collections.singletonList(JobSourcePermissionMap.getReadPermission(sourceType)));
            }
        }

        return false;
    }

    /**
     * Resubmits a stored job either immediately or later through the scheduler. Authorization is
     * left to the caller, which admits only the internal super user.
     */
    private void resubmitJob(long jobID, Duration wait) throws FMEServerException {
        JobRequest job = xFormMgr_.getJobRequest(jobID);
        // Uses the same failure message as TM_NOTIFY_JOB_FINISHED when the job cannot be found.
        if (job == null) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.GENERAL,
                    resBundle_.getMessage(kResTMgrFailedRetrieveDelayedJob, new Object[0]));
        }

        if (wait.isZero()) {
            // The new request copies the stored job's engine request, repository, workspace,
            // metadata and owner, and raises the retry count by one; for example, a job with 2
            // retries is resubmitted with 3.
            TranslationRequest request = new TranslationRequestBuilder(xFormMgr_, msgLogger_, securityManager_)
                    .parsedEngineRequest(job.getRequest(), job.getRepositoryName(), job.getWorkspaceName())
                    .description(job.getDescription())
                    .keyword(job.getKeyword())
                    .requestTag(job.getTag())
                    .priority(job.getPriority())
                    .ttl(job.getTTL())
                    .ttc(job.getTTC())
                    .rtc(job.getRTC())
                    .notificationMsg(job.getNMDirectives())
                    .user(job.getUserName(), job.getUserID())
                    .resultMode(job.getResultMode())
                    .sourceType(job.getSourceType())
                    .sourceID(job.getSourceID())
                    .runtimeUserName(job.getRuntimeUserName())
                    .runtimeUserID(job.getRuntimeUserID())
                    .numRetries(job.getNumRetries() + 1)
                    .build();

            xFormMgr_.submitTranslationRequest(request);
        } else {
            try {
                // Only the job ID and the wait are handed over; in this branch the job loaded
                // above is used only to confirm that it exists.
                scheduler_.scheduleResubmitJobTask(jobID, wait);
            } catch (SchedulerException e) {
                // A scheduler failure is rethrown as a GENERAL error carrying the scheduler's
                // localized message.
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.GENERAL,
                        e.getLocalizedMessage());
            }
        }
    }

    /**
     * Any value other than RUNNING is treated as QUEUED; callers have already limited the category
     * to those two values.
     */
    private boolean abortAllJobs(String jobCategory, UUID userID) throws FMEServerException {
        if (jobCategory.equals("RUNNING")) {
            return xFormMgr_.abortAllRunningJobsByUser(userID);
        } else {
            return xFormMgr_.abortAllQueuedJobsByUser(userID);
        }
    }
}
