package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEJob;
import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.FMETransformationRequest;
import COM.elrolix.fmeserver.api.FMETransformationResult;
import COM.elrolix.fmeserver.api.IFMEServerAPIConstants;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.IFMETransformationRequest;
import COM.elrolix.fmeserver.api.automation.FMERetryPolicy;
import COM.elrolix.fmeserver.api.automation.IFMERetryPolicy;
import COM.elrolix.fmeserver.api.management.distributed.FMEEngineType;
import COM.elrolix.fmeserver.database.FMEServerDBUtils;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.utility.JsonHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Encapsulation of a job request in a request queue.
 */
public class JobRequest implements IFMEServerInternalConstants, IFMEServerAPIConstants, IFMEServerMessageConstants,
		Comparable<JobRequest>{

	/**
	 * The unique job identifier.
	 */
	private long jobID_;

	/**
	 * The date and time that the job was queued.
	 */
	private Date dateQueued_;


	/**
	 * The hash of the date and time that the job was queued.
	 */
	private long dateQueuedHash_;


	/**
	 * The date and time that the job was started.
	 */
	private Date dateStarted_;

	/**
	 * The date and time that the job was finished.
	 */
	private Date dateFinished_;

	/**
	 * The status code for this request.
	 */
	private FMEServerJobStatus jobStatus_;

	/**
	 * The (optional) text description for this job.
	 */
	private String description_;

	/**
	 * The number of retries.
	 */
	private int numRetries_;

	/**
	 * The request keyword.
	 */
	private String keyword_;

	/**
	 * The Workspace Request.
	 */
	private String request_;

	/**
	 * The job priority.
	 */
	private int priority_;

	/**
	 * The job's time to live.
	 */
	private long ttl_;

	/**
	 * The job's time to cancel.
	 */
	private long ttc_;

	/**
	 * Whether the cancellation by the requester is allowed or not.
	 */
	private boolean rtc_;

	/**
	 * The job's tag.
	 */
	private String tag_;

	/**
	 * The notification map/directives for this job.
	 */
	private Map<String, String> nmDirectives_;

	/**
	 * The result message for this job.
	 */
	private String result_;

	/**
	 * The port and host of the requester.
	 */
	private int requesterResultPort_;
	private String requesterResultHost_;


	/**
	 * Unique engine name which the job was allocated to.
	 */
	private String engineName_;

    /**
     * Host running the engine.
     */
    private String engineHost_;

	/**
	 * Host running the engine manager that the job/engine was allocated to.
	 */
	private String engineMgrHost_;

	/**
	 * ID of the user who submitted the job.
	 */
	private UUID userID_;

	/**
	 * Name of the user who submitted the job.
	 */
	private String userName_;

	/**
	 * Result mode that the job was submitted with.
	 */
	private IFMETransformationRequest.ResultMode resultMode_;

	/**
	 * ID of the job context.
	 */
	private String contextID_;

	/**
	 * Name of the repository that the workspace is located under.
	 */
	private String repositoryName_;

	/**
	 * Name of the workspace that was submitted.
	 */
	private String workspaceName_;

	/**
	 * Type of the source that submitted the job, i.e WEBHOOKS, AUTOMATIONS, etc.
	 */
	private String sourceType_;

	/**
	 * ID of the source that submitted the job, 
	 * i.e webhook id if sourceType_ is WEBHOOKS, automation name if sourceType_ is AUTOMATIONS, etc.
	 */
	private String sourceID_;

	/**
	 * Type of the pool/engine that the job was allocated to run on.
	 */
	private FMEEngineType engineType_;

	/**
	 * Elapsed time.
	 */
	private long elapsedTime_;

	/**
	 * Cpu time.
	 */
	private long cpuTime_;

	/**
	 * Peak memory usage.
	 */
	private long peakMemUsage_;
	
	/**
	 * Number of features parsed
	 */
	private long numLines_;
	
	/**
	 * Number of warnings
	 */
	private long numWarnings_;
	
	/**
	 * Number of errors
	 */
	private long numErrors_;
	


	/**
	 * Key strings for the JSON object.
	 */
	private static final String kJobID = "jobID";
	private static final String kJobStatus = "jobStatus";
	private static final String kDescription = "description";
	private static final String kNumRetries = "numRetries";
	private static final String kKeyword = "keyword";
	private static final String kRequest = "request";
	private static final String kPriority = "priority";
	private static final String kDateQueuedHash = "dateQueuedHash";
	private static final String kTTL = "ttl";
	private static final String kTTC = "ttc";
	private static final String kRTC = "rtc";
	private static final String kTag = "tag";
	private static final String kNMDirectives = "nmDirectives";
	private static final String kResult = "result";
	private static final String kRequesterResultPort = "requesterResultPort";
	private static final String kRequesterResultHost = "requesterResultHost";
	private static final String kEngineInstance = "engineInstance";
	private static final String kEngineHost = "engineHost";
	private static final String kEngineMgrHost = "engineMgrHost";
	private static final String kUserID = "userID";
	private static final String kUserName = "userName";
	private static final String kResultMode = "resultMode";
	private static final String kRepositoryName = "repositoryName";
	private static final String kWorkspaceName = "workspaceName";
	private static final String kSourceType = "sourceType";
	private static final String kSourceID = "sourceID";



	/**
	 * JobRequest constructor.
	 *
	 * @param dateQueued
	 *            - date and time at which this job was queued
	 * @param dateStarted
	 *            - date and time at which this job was started
	 * @param dateFinished
	 *            - date and time at which this job was finished
	 * @param jobStatus
	 *            - job status code
	 * @param description
	 *            - system or user generated description for this job
	 * @param keyword
	 *            - request keyword
	 * @param request
	 *            - workspace request
	 * @param priority
	 *            - job priority
	 * @param ttl
	 *            - time to live
	 * @param ttc
	 *            - time to cancel
	 * @param rtc
	 *            - allow cancellation by requester
	 * @param tag
	 *            - job tag
	 * @param nmDirectives
	 *            - the notification map/directives for this job
	 * @param result
	 *            - result string
	 * @param requesterResultPort
	 *            - port at which the requester waits for the result
	 * @param requesterResultHost
	 *            - host machine running the requester
	 * @param userID
	 *            - ID of the user who submitted the job
	 * @param userName
	 *            - name of the user who submitted the job
	 * @param mode
	 *            - result mode that the job was submitted with
	 * @param engineName
	 *            - unique engine name which the job was allocated to
	 * @param engineHost
	 *            - host running the engine
	 * @param engineMgrHost
	 *            - host running the engine manager that the job was allocated to
	 * @param contextID
	 *            - ID of the job context
	 * @param repositoryName
	 *            - name of the repository that the workspace is located under
	 * @param workspaceName
	 *            - name of the workspace that was submitted
	 * @param sourceType
	 *            - type of the source that submitted the job, i.e WEBHOOKS, AUTOMATIONS, etc.
	 * @param sourceID
	 *            - ID of the source that submitted the job, i.e webhook id if sourceType is WEBHOOKS,
	 *            automation name if sourceType is AUTOMATIONS, etc.
	 * @param engineType
	 *            - type of the pool/engine that the job was allocated to run on
	 * @param elapsedTime
	 *            - elapsed time
	 * @param cpuTime
	 *            - cpu time
	 * @param peakMemUsage
	 *            - peak memory usage
	 */
	public JobRequest(final Date dateQueued, final Date dateStarted, final Date dateFinished,
			FMEServerJobStatus jobStatus, final String description, final String keyword, final String request,
			int priority, long ttl, long ttc, boolean rtc, final String tag, final Map<String, String> nmDirectives,
			final String result, final int requesterResultPort, final String requesterResultHost,
			final String engineName, final String engineHost, final UUID userID, final String userName,
			IFMETransformationRequest.ResultMode mode, final String engineMgrHost, final String contextID, String repositoryName,
			String workspaceName, final String sourceType, final String sourceID, final FMEEngineType engineType,
			long elapsedTime, long cpuTime, long peakMemUsage, long numLines, long numWarnings, long numErrors) {

		// Starts at -1 until setJobID assigns the real ID. Every instance still at -1 is equal to
		// every other under equals and compareTo.
		jobID_ = -1L;
		dateQueued_ = dateQueued;
		// The hash is the queue time in epoch milliseconds, or -1 when there is no date. For
		// example, a date at 1000 ms gives 1000. fromJSON reads -1 back as a null date.
		dateQueuedHash_ = dateQueued_ != null ? dateQueued_.getTime() : -1L;
		dateStarted_ = dateStarted;
		dateFinished_ = dateFinished;
		jobStatus_ = jobStatus;
		description_ = description;
		numRetries_ = 0;
		keyword_ = keyword;
		request_ = request;
		priority_ = priority;
		ttl_ = ttl;
		ttc_ = ttc;
		rtc_ = rtc;
		tag_ = tag;
		// A null map becomes an empty Hashtable so getCorrelationId and the retry and notification
		// lookups never dereference null. Hashtable rejects null keys and values.
		nmDirectives_ = nmDirectives == null ? new Hashtable<>() : nmDirectives;
		result_ = result;
		requesterResultPort_ = requesterResultPort;
		requesterResultHost_ = requesterResultHost;
		engineName_ = engineName;
		engineHost_ = engineHost;
		engineMgrHost_ = engineMgrHost;
		userID_ = userID;
		userName_ = userName;
		resultMode_ = mode;
		contextID_ = contextID;
		repositoryName_ = repositoryName;
		workspaceName_ = workspaceName;
		// Never null, so submittedByAutomation can call equals on it directly.
		sourceType_ = sourceType == null ? "" : sourceType;
		sourceID_ = sourceID == null ? "" : sourceID;
		engineType_ = engineType;
		elapsedTime_ = elapsedTime;
		cpuTime_ = cpuTime;
		peakMemUsage_ = peakMemUsage;
		numLines_ = numLines;
		numWarnings_ = numWarnings;
		numErrors_ = numErrors;
	}

	/**
	 * @param rs the resultSet from which the job is read
	 * @throws SQLException
	 *             - error on call to getXXX field from the result set
	 */
	 public JobRequest(ResultSet rs, UUID userID) throws SQLException {
		// The user ID comes from the caller, not from the row.
		jobID_ = rs.getLong("job_id");
		dateQueued_ = rs.getTimestamp("date_queued");
		dateStarted_ = rs.getTimestamp("date_started");
		dateFinished_ = rs.getTimestamp("date_finished");
		// The status is stored as an int and mapped to an enum name here. valueOf throws
		// IllegalArgumentException if that name is not a constant.
		jobStatus_ = FMEServerJobStatus
				.valueOf(FMEServerDBUtils.jobStatusIntegerToString(rs.getInt("job_status")));
		description_ = rs.getString("description");
		numRetries_ = rs.getInt("num_retries");
		keyword_ = rs.getString("keyword");
		request_ = rs.getString("request");
		priority_ = rs.getInt("priority");
		dateQueuedHash_ = rs.getLong("datequeuedhash");
		ttl_ = rs.getLong("ttl");
		ttc_ = rs.getLong("ttc");
		rtc_ = rs.getBoolean("rtc");
		tag_ = rs.getString("tag");
		nmDirectives_ = FMEServerUtils.base64EncodedStringToMap(rs.getString("notifmsg"));
		result_ = rs.getString("result");
		// A stored port of 0 is mapped to -1, the value getRequesterResultPort documents for "no
		// port". JDBC getInt also returns 0 for SQL NULL, so a missing port becomes -1 too.
		requesterResultPort_ = (rs.getInt("client_result_port") == 0 ? -1 : rs.getInt("client_result_port"));
		requesterResultHost_ = rs.getString("client_result_host");
		engineName_ = rs.getString("engine_instance");
		engineHost_ = rs.getString("engine_host");
		engineMgrHost_ = rs.getString("enginemgr_host");
		userID_ = userID;
		userName_ = rs.getString("username");
		resultMode_ = FMETransformationRequest.intToResultMode(rs.getInt("result_mode"));
		contextID_ = rs.getString("context_id");
		repositoryName_ = rs.getString("repository_name");
		workspaceName_ = rs.getString("workspace_name");
		String sourceType = rs.getString("source_type");
		sourceType_ = sourceType == null ? "" : sourceType;
		String sourceID = rs.getString("source_id");
		sourceID_ = sourceID == null ? "" : sourceID;
		String engineType = rs.getString("engine_type");
		// A null or empty column gives no engine type. Any other value must exactly match a
		// constant name, or valueOf throws.
		engineType_ = engineType == null || engineType.isEmpty() ? null : FMEEngineType.valueOf(engineType);
		Long elapsedTime = rs.getLong("elapsedtime");
		elapsedTime_ = elapsedTime == null ? 0L : elapsedTime.longValue();
		Long cpuTime = rs.getLong("cputime");
		cpuTime_ = cpuTime == null ? 0L : cpuTime.longValue();
		Long peakMemUsage = rs.getLong("peakmemusage");
		peakMemUsage_ = peakMemUsage == null ? 0L : peakMemUsage.longValue();
		// These counts are read as ints and widened to long. SQL NULL reads as 0.
		numLines_ = rs.getInt("num_lines");
		numWarnings_ = rs.getInt("num_warnings");
		numErrors_ = rs.getInt("num_errors");
	} 

	/**
	 * JobRequest constructor.
	 *
	 * @param jsonString
	 *            - string containing request fields in JSON (JavaScript Object
	 *            Notation) format
	 */
	public JobRequest(String jsonString) {
		fromJSON(jsonString);
	}

	@Override
	public int compareTo(JobRequest that) {
		// Orders by job ID only, which matches equals. Long.compare avoids the overflow that
		// subtracting two longs could cause.
		return Long.compare(this.getJobID(), that.getJobID());
	}

	@Override
	public int hashCode() {
		// Keeps only the low 32 bits of the ID. For example, 4294967297L hashes to 1, the same as
		// 1L, and equals still tells them apart. Changing the ID with setJobID while the object
		// sits in a hashed collection leaves it under its old hash.
		return (int) jobID_;
	}


	@Override
	public boolean equals(Object other) {
		if (other == this) {
			return true;
		}

		if (other == null) {
			return false;
		}

		// An exact class match, so a subclass instance is never equal to a plain JobRequest.
		if (this.getClass() != other.getClass()) {
			return false;
		}

		JobRequest otherJobRequest = (JobRequest) other;
		return jobID_ == otherJobRequest.jobID_;
	}

	/**
	 * Populates a job request object with the elements of an equivalent JSON
	 * string.
	 *
	 * @param jsonString
	 *            - a string representing this object in JSON (JavaScript
	 *            Object Notation) format
	 */
	// Note: this is supposed to undo what toJson() does
	private void fromJSON(String jsonString) {
		// Throws JSONException on malformed input, before any field is changed.
		JSONObject json = new JSONObject(jsonString); // The JSON representing
		// this object. Ctor checks
		// if syntax is correct.

		jobID_ = json.getLong(kJobID);
		// The date is rebuilt from the stored milliseconds, and -1 restores a null date. This
		// mirrors the constructor and setDateQueued.
		dateQueuedHash_ = json.getLong(kDateQueuedHash);
		if (dateQueuedHash_ == -1L) {
			dateQueued_ = null;
		} else {
			dateQueued_ = new Date(dateQueuedHash_);
		}
		// Start and finish dates are never written by toJson, so a parsed request always has them
		// null.
		dateStarted_ = null;
		dateFinished_ = null;
		jobStatus_ = FMEServerJobStatus.valueOf(json.getString(kJobStatus));
		// isNull is true both for a JSON null and for an absent key. org.json's put drops a key
		// whose value is null, so fields written as null by toJson come back here as null.
		description_ = json.isNull(kDescription) ? null : json.getString(kDescription);
		numRetries_ = json.getInt(kNumRetries);
		// getString throws JSONException if the key is absent. Keyword, request, tag, host,
		// repository, workspace and source fields must therefore be non-null when toJson runs, or
		// the round trip fails.
		keyword_ = json.getString(kKeyword);
		request_ = json.getString(kRequest);
		priority_ = json.getInt(kPriority);
		ttl_ = json.getLong(kTTL);
		ttc_ = json.getLong(kTTC);
		rtc_ = json.getBoolean(kRTC);
		tag_ = json.getString(kTag);
		nmDirectives_ = JsonHelper.toStringMap(json.getJSONObject(kNMDirectives));
		// toJson never writes the result or the engine instance and host fields, so these are
		// always null after parsing.
		result_ = json.isNull(kResult) ? null : json.getString(kResult);
		requesterResultPort_ = json.getInt(kRequesterResultPort);
		requesterResultHost_ = json.getString(kRequesterResultHost);
		engineName_ = json.isNull(kEngineInstance) ? null : json.getString(kEngineInstance);
		engineHost_ = json.isNull(kEngineHost) ? null : json.getString(kEngineHost);
		engineMgrHost_ = json.isNull(kEngineMgrHost) ? null : json.getString(kEngineMgrHost);
		// toJson writes the UUID object, and it is parsed back with UUID.fromString. A malformed
		// value throws IllegalArgumentException.
		userID_ = json.isNull(kUserID) ? null : UUID.fromString(json.getString(kUserID));
		userName_ = json.isNull(kUserName) ? null : json.getString(kUserName);
		// Reads the enum name written by toJson. toJson calls name() on it, so the result mode
		// must be non-null before serialising.
		resultMode_ = IFMETransformationRequest.ResultMode.valueOf(json.getString(kResultMode));
		repositoryName_ = json.getString(kRepositoryName);
		workspaceName_ = json.getString(kWorkspaceName);
		sourceType_ = json.getString(kSourceType);
		sourceID_ = json.getString(kSourceID);
		

		// Elapsed, cpu and memory usage stats are not carried in the JSON format
		elapsedTime_ = 0L;
		cpuTime_ = 0L;
		peakMemUsage_ = 0L;
	}

	/**
	 * Convert the job request to a JSON string.
	 *
	 * @return a string representing this object in JSON (JavaScript Object
	 *         Notation) format
	 */
	// Note: this is supposed to undo what fromJSON() does
	public String toJson() {
		// Writes the subset of fields that fromJSON reads back. The key constants above are the
		// format, so renaming one breaks parsing of JSON written before the change.
		JSONObject json = new JSONObject();

		json.put(kJobID, jobID_);
		json.put(kDateQueuedHash, dateQueuedHash_);
		// jobStatus_ must be non-null here, or name() throws NullPointerException.
		json.put(kJobStatus, jobStatus_.name());
		json.put(kDescription, getDescription());
		json.put(kNumRetries, numRetries_);
		json.put(kKeyword, getKeyword());
		json.put(kRequest, getRequest());
		json.put(kPriority, priority_);
		json.put(kTTL, ttl_);
		json.put(kTTC, ttc_);
		json.put(kRTC, rtc_);
		json.put(kTag, getTag());
		// The cast selects the put(String, Object) overload for the converted map.
		json.put(kNMDirectives, (Object) JsonHelper.toJSON(nmDirectives_));
		json.put(kRequesterResultPort, requesterResultPort_);
		json.put(kRequesterResultHost, getRequesterHost());
		// A null user ID or user name leaves the key out entirely, and fromJSON treats a missing
		// key as null.
		json.put(kUserID, getUserID());
		json.put(kUserName, getUserName());
		json.put(kResultMode, resultMode_.name());
		json.put(kRepositoryName, repositoryName_);
		json.put(kWorkspaceName, workspaceName_);
		json.put(kSourceType, sourceType_);
		json.put(kSourceID, sourceID_);
		

		return json.toString();
	}

	/**
	 * Build the result message string from the job state for a job. Used to
	 * pass the state of a job to another system component.
	 *
	 * @return string containing the info about the runtime for a job
	 */
	public String buildJobResultString() {
		// Builds key=value pairs separated by NUL characters, with no separator after the last
		// pair (description). For example: "id=5\0jobStatus=...\0...description=x". serviceMsg is
		// always empty. resultSuccess is false only for JOB_FAILURE, and serviceSuccess is false
		// only for FME_FAILURE, so each flag tracks a different failure status.
		String resultMsg = new StringBuilder().append("id=").append(getJobID()).append("\0")
				.append("jobStatus=").append(getJobStatus()).append("\0").append("result=")
				.append(getResult()).append("\0").append("resultSuccess=")
				.append(getJobStatus() != FMEServerJobStatus.JOB_FAILURE).append("\0").append("serviceMsg=")
				.append("\0").append("serviceSuccess=")
				.append(getJobStatus() != FMEServerJobStatus.FME_FAILURE).append("\0")
				.append("timeRequested=").append(Utils.formatDate(getDateQueued())).append("\0")
				.append("timeStarted=").append(Utils.formatDate(getDateStarted())).append("\0")
				.append("timeFinished=").append(Utils.formatDate(getDateFinished())).append("\0")
				.append("requesterResultPort=").append(getRequesterResultPort()).append("\0")
				.append("requesterHost=").append(getRequesterHost()).append("\0")
				.append("request=").append(getRequest()).append("\0").append("requestKeyword=")
				.append(getKeyword()).append("\0").append("priority=")
				.append(getPriority()).append("\0").append("description=")
				.append(getDescription()).toString();

		return resultMsg;

	}

	/**
	 * Get the request keyword.
	 *
	 * @return the keyword
	 */
	public String getKeyword() {
		return FMEServerUtils.prettyUpString(keyword_);
	}

	/**
	 * Get the Workspace Request.
	 *
	 * @return the request
	 */
	public String getRequest() {
		return FMEServerUtils.prettyUpString(request_);
	}

	/**
	 * Get the Workspace Request suitable for logging purpose.
	 *
	 * @return the request
	 */
	public String getRequestForLogging() {
		// Only requests mentioning the parameter marker (case-sensitive) or "password" (any case)
		// are masked. All others are returned through getRequest unchanged.
		if (!request_.contains("FME_SERVER_REQUEST_PARAMETERS")
				&& !request_.toUpperCase().contains("PASSWORD")) {
			return getRequest();
		}
		// The non-greedy pattern masks each parameter block separately. A greedy match would also
		// swallow the text between two blocks.
		String requestParamRegex = "<PUBLISHED_PARAMETER name=\"FME_SERVER_REQUEST_PARAMETERS\">.+?</PUBLISHED_PARAMETER>";

		String requestParamReplacement = "<PUBLISHED_PARAMETER name=\"FME_SERVER_REQUEST_PARAMETERS\">***</PUBLISHED_PARAMETER>";

		// The masked branch works on the raw request_ and does not pass the result through
		// prettyUpString.
		String requestForLogging = request_.replaceAll(requestParamRegex, requestParamReplacement);

		// Replaces the whole call, name included, up to the first closing parenthesis. For
		// example, "fme_decrypt(abc)" becomes "***".
		String encryptValueRegex = "fme_decrypt\\(.+?\\)";

		String encryptValueReplacement = "***";

		requestForLogging = requestForLogging.replaceAll(encryptValueRegex, encryptValueReplacement);

		return requestForLogging;
	}

	/**
	 * Get the job priority.
	 *
	 * @return the priority of this job
	 */
	public int getPriority() {
		return priority_;
	}

	/**
	 * Get the job time-to-live.
	 *
	 * @return the time-to-live for this job
	 */
	public long getTTL() {
		return ttl_;
	}

	/**
	 * Get the job time-to-cancel.
	 *
	 * @return the time-to-cancel for this job
	 */
	public long getTTC() {
		return ttc_;
	}

	/**
	 * Get whether the cancellation by the requester is allowed or not.
	 *
	 * @return allow or not
	 */
	public boolean getRTC() {
		return rtc_;
	}

	/**
	 * Get the job description.
	 *
	 * @return the description
	 */
	public String getDescription() {
		return FMEServerUtils.prettyUpString(description_);
	}

    /**
     * Get the job tag.
     *
     * @return the tag
     */
    public String getTag() {
        return FMEServerUtils.prettyUpString(tag_);
    }

    /**
     * Set the job tag.
     * @param tag the tag
     */
    public void setTag(String tag) {
        tag_ = tag;
    }

	/**
	 * Get the job ID.
	 *
	 * @return the ID
	 */
	public long getJobID() {
		return jobID_;
	}

	/**
	 * Set the job ID.
	 *
	 * @param jobID
	 *            - ID of job being queued
	 */
	public void setJobID(long jobID) {
		jobID_ = jobID;
	}

	/**
	 * Get the date that this job was queued.
	 *
	 * @return the date
	 */
	public Date getDateQueued() {
		return dateQueued_;
	}

	/**
	 * Set the date that this job was queued.
	 *
	 * @param queued
	 *            - the date that the job was queued
	 */
	public void setDateQueued(Date queued) {
		dateQueued_ = queued;
		// Keeps the hash in step with the date, using -1 for null, so toJson and fromJSON agree
		// with the date.
		dateQueuedHash_ = dateQueued_ != null ? dateQueued_.getTime() : -1L;
	}
	/**
	 * Get the date that this job was queued hash.
	 *
	 * @return the date
	 */
	public long getDateQueuedHash() {
		return dateQueuedHash_;
	}

	/**
	 * Get number of retries for this job request.
	 *
	 * @return the numRetries
	 */
	public int getNumRetries() {
		return numRetries_;
	}

	/**
	 * Set the number of retries.
	 *
	 * @param numRetries
	 *            the number of times the job should retry
	 */
	public void setNumRetries(int numRetries) {
		numRetries_ = numRetries;
	}

	/**
	 * Set the result port and host returned to the job requester.
	 *
	 * @param host
	 *            host to set
	 * @param port
	 *            port the port to set
	 */
	public void setRequester(String host, int port) {
		requesterResultHost_ = host;
		// Use -1 for the port when the requester does not wait for the result.
		requesterResultPort_ = port;
	}

	/**
	 * Get the port on which the requester waits for job completion. This
	 * may be -1.
	 *
	 * @return the requesterResultPort
	 */
	public int getRequesterResultPort() {
		return requesterResultPort_;
	}

	/**
	 * Get the host on which the requester runs.
	 *
	 * @return the requesterResultHost
	 */
	public String getRequesterHost() {
		return FMEServerUtils.prettyUpString(requesterResultHost_);
	}

	/**
	 * Get the result message file/string.
	 *
	 * @return the result
	 */
	public String getResult() {
		return FMEServerUtils.prettyUpString(result_);
	}

	/**
	 * Set the result message file/string.
	 *
	 * @param result
	 *            the result to set
	 */
	public void setResult(String result) {
		result_ = result;
	}

	/**
	 * Get the status code for this request.
	 *
	 * @return the status
	 */
	public FMEServerJobStatus getJobStatus() {
		return jobStatus_;
	}

	/**
	 * Set the job status code for this request.
	 *
	 * @param jobStatus
	 *            the status to set
	 */
	public void setJobStatus(FMEServerJobStatus jobStatus) {
		jobStatus_ = jobStatus;
	}

	/**
	 * Get the date this job started.
	 *
	 * @return the date started
	 */
	public Date getDateStarted() {
		return dateStarted_;
	}

	/**
	 * Set the date this job started.
	 *
	 * @param started
	 *            the date to set as being started
	 */
	public void setDateStarted(Date started) {
		dateStarted_ = started;
	}

	/**
	 * Get the date this job finished.
	 *
	 * @return the date finished
	 */
	public Date getDateFinished() {
		return dateFinished_;
	}

	/**
	 * Set the date this job finished.
	 *
	 * @param finished
	 *            the date to set as finished
	 */
	public void setDateFinished(Date finished) {
		dateFinished_ = finished;
	}

	/**
	 * Get the notification directives for this job request.
	 *
	 * @return the notification directives
	 */
	public Map<String, String> getNMDirectives() {
		// Returns the live map, so changes made by the caller alter this job's directives.
		return nmDirectives_;
	}

	/**
	 * Get the name of the engine which the job was allocated to.
	 *
	 * @return the engine instance
	 */
	public String getEngineName() {
		return FMEServerUtils.prettyUpString(engineName_);
	}

	/**
	 * Set the name of the engine which the job was allocated to.
	 *
	 * @param engineName Name of the engine that the job was allocated to.
	 */
	public void setEngineName(String engineName) {
		engineName_ = engineName;
	}

	/**
	 * Get the host that the engine runs on.
	 *
	 * @return the engine host
	 */
	public String getEngineHost() {
		return FMEServerUtils.prettyUpString(engineHost_);
	}

	/**
	 * Set the host that the engine runs on.
	 *
	 * @param engineHost Name of the host that the engine runs on.
	 */
	public void setEngineHost(String engineHost) {
		engineHost_ = engineHost;
	}

	/**
	 * Get the ID of the user who submitted the job.
	 *
	 * @return the ID of the user who submitted the job
	 */
	public UUID getUserID() {
		return userID_;
	}

	/**
	 * Get the name of the user who submitted the job.
	 *
	 * @return the userName
	 */
	public String getUserName() {
		return userName_;
	}

	/**
	 * Get the result mode that the job was submitted with.
	 *
	 * @return Result mode that job was submitted with
	 */
	public IFMETransformationRequest.ResultMode getResultMode() {
		return resultMode_;
	}

	/**
	 * Get the name of the host running the engine manager that the job was allocated to.
	 *
	 * @return the engineMgrHost
	 */
	public String getEngineMgrHost() {
		return FMEServerUtils.prettyUpString(engineMgrHost_);
	}

	/**
	 * Set the name of the host running the engine manager that the job was allocated to.
	 *
	 * @param engineMgrHost The name of the host running the engine manager.
	 */
	public void setEngineMgrHost(String engineMgrHost) {
		engineMgrHost_ = engineMgrHost;
	}

	/**
	 * Get the ID of the job context that submitted this job.
	 *
	 * @return the context ID
	 */
	public String getContextID() {
		return FMEServerUtils.prettyUpString(contextID_);
	}

	/**
	 * Set the ID of the job context that submitted this job.
	 *
	 * @param contextID the context ID
	 */
	public void setContextID(String contextID) {
		// Adds the "context-id-" prefix, so "42" is stored as "context-id-42". Passing a value
		// read from getContextID back in would add the prefix a second time. The constructors
		// store the ID as given, without the prefix.
		contextID_ = "context-id-" + contextID;
	}

	/**
	 * Get the repository name that the workspace is submitted under.
	 *
	 * @return name of the repository that the workspace is located under
	 */
	public String getRepositoryName() {
		return FMEServerUtils.prettyUpString(repositoryName_);
	}

	/**
	 * Get the workspace name that was submitted for this request.
	 *
	 * @return name of the workspace that was submitted
	 */
	public String getWorkspaceName() {
		return FMEServerUtils.prettyUpString(workspaceName_);
	}

	public String getSourceType() {
		return FMEServerUtils.prettyUpString(sourceType_);
	}

	public String getSourceID() {
		return FMEServerUtils.prettyUpString(sourceID_);
	}

	public FMEEngineType getEngineType() {
		return engineType_;
	}

	public void setEngineType(FMEEngineType engineType) {
		engineType_ = engineType;
	}

	public long getElapsedTime() {
		return elapsedTime_;
	}

	public void setElapsedTime(long elapsedTime) {
		elapsedTime_ = elapsedTime;
	}

	public long getCpuTime() {
		return cpuTime_;
	}

	public void setCpuTime(long cpuTime) {
		cpuTime_ = cpuTime;
	}

	public long getPeakMemUsage() {
		return peakMemUsage_;
	}

	public void setPeakMemUsage(long peakMemUsage) {
		peakMemUsage_ = peakMemUsage;
	}

	boolean submittedByAutomation() {
		// An exact, case-sensitive match. sourceType_ is never null after any constructor.
		return sourceType_.equals("AUTOMATIONS");
	}

	// User-defined correlation ID taken from the notification directives
	String getCorrelationId() {
		// Returns null when the directives hold no correlation ID.
		return nmDirectives_.get("correlation_id");
	}

	Map<String, String> getInputNotification() {
		return FMEJob.getInputNotification(nmDirectives_);
	}

	IFMERetryPolicy getRetryPolicy() {
		// Falls back to a policy with no retries when the directives define none.
		return FMEJob.getRetryPolicy(nmDirectives_).orElse(FMERetryPolicy.none());
	}

	/**
	 * Uses the trimmed StatusMessage entry of the parsed result. A message that is blank after
	 * trimming gives an empty Optional.
	 */
	Optional<String> getResultString() {
		String resultString = getResult();
		String statusMessage = FMETransformationResult.parseResultString(resultString)
				.get("StatusMessage")
				.trim();
		return Optional.of(statusMessage).filter(string -> !string.isEmpty());
	}

	public long getNumLines() {
		return numLines_;
	}

	public long getNumWarnings() {
		return numWarnings_;
	}

	public long getNumErrors() {
		return numErrors_;
	}
	
	public void setNumLines(long numLines) {
		numLines_ = numLines;
	}

	public void setNumWarnings(long numWarnings) {
		numWarnings_ = numWarnings;
	}

	public void setNumErrors(long numErrors) {
		numErrors_ = numErrors;
	}

}
