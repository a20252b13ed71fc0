/*
 * Holds one job's queued, running and finished state: request text, routing tag, requester
 * address, engine, users, source and metrics. The state arrives in one of three ways: from
 * constructor arguments, from one database ResultSet row, or from a JSON string that toJson writes
 * and the String constructor reads back. Identity, ordering and hashing rest on the job ID alone,
 * which is -1 until setJobID assigns it. Automation details, event and correlation IDs and the
 * retry policy are not stored. They are derived on demand, either by rebuilding a transformation
 * request from the request text or by reading the directives map through FMEJob.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEJob;
import COM.elrolix.fmeserver.api.FMEJobRouterTagType;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.FMETransformationRequest;
import COM.elrolix.fmeserver.api.FMETransformationResult;
import COM.elrolix.fmeserver.api.IFMEServerAPIConstants;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.IFMETransformationRequest;
import COM.elrolix.fmeserver.api.automation.FMEAutomationLoggingMode;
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
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class JobRequest implements IFMEServerInternalConstants,
	IFMEServerAPIConstants, IFMEServerMessageConstants,
	Comparable<JobRequest> {

	// general queued / running job info
	private long jobID_;
	private Date dateQueued_;
	/**
	 * Millisecond time of dateQueued_, or -1 when there is no queue date; the first constructor
	 * and setDateQueued keep it in step, and fromJSON rebuilds dateQueued_ from it.
	 */
	private long dateQueuedHash_;
	private Date dateStarted_;
	private Date dateFinished_;
	private FMEServerJobStatus jobStatus_;
	private String description_;
	private int numRetries_;
	private String keyword_;
	private String request_;
	private int priority_;
	private long ttl_;
	private long ttc_;
	private boolean rtc_;
	private String tag_;
	private FMEJobRouterTagType tagType_;
	/**
	 * Source map for the event, correlation, input notification and retry policy getters, which
	 * all read it through FMEJob.
	 */
	private Map<String, String> nmDirectives_;
	private String result_;

	// requester info
	private int requesterResultPort_;
	private String requesterResultHost_;

	// engine info
	private String engineName_;
	private String engineHost_;
	private String engineMgrHost_;

	// user info
	private UUID userID_;
	private String userName_;

	// run-time user info
	private UUID runtimeUserID_;
	private String runtimeUserName_;

	// result mode
	private IFMETransformationRequest.ResultMode resultMode_;

	// transformation source
	private String contextID_;
	private String repositoryName_;
	private String workspaceName_;
	private String sourceType_;
	private String sourceID_;
	private FMEEngineType engineType_;

	// metrics
	private long elapsedTime_;
	private long cpuTime_;
	private long peakMemUsage_;
	private long numLines_;
	private long numWarnings_;
	private long numErrors_;

	/**
	 * Start as empty strings and change only through their setters; no constructor, toJson or
	 * fromJSON touches them.
	 */
	private String remoteEngineName_ = "";
	private String remoteEngineJobLogUrl_ = "";

	// JSON keys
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
	private static final String kTagType = "tagType";
	private static final String kNMDirectives = "nmDirectives";
	/**
	 * kResult and the three engine keys below are only read by fromJSON; toJson never writes them.
	 */
	private static final String kResult = "result";
	private static final String kRequesterResultPort = "requesterResultPort";
	private static final String kRequesterResultHost = "requesterResultHost";
	private static final String kEngineInstance = "engineInstance";
	private static final String kEngineHost = "engineHost";
	private static final String kEngineMgrHost = "engineMgrHost";
	private static final String kUserID = "userID";
	private static final String kUserName = "userName";
	private static final String kRuntimeUserName = "runtimeUserName";
	private static final String kRuntimeUserID = "runtimeUserID";
	private static final String kResultMode = "resultMode";
	private static final String kRepositoryName = "repositoryName";
	private static final String kWorkspaceName = "workspaceName";
	private static final String kSourceType = "sourceType";
	private static final String kSourceID = "sourceID";

	// construct based on param values
	public JobRequest(Date dateQueued, Date dateStarted, Date dateFinished,
		FMEServerJobStatus jobStatus, String description, String keyword,
		String request, int priority, long ttl, long ttc, boolean rtc,
		String tag, FMEJobRouterTagType tagType, Map<String, String> nmDirectives,
		String result, int requesterResultPort, String requesterResultHost,
		String engineName, String engineHost, UUID userID, String userName,
		UUID runtimeUserID, String runtimeUserName, IFMETransformationRequest.ResultMode mode,
		String engineMgrHost, String contextID, String repositoryName,
		String workspaceName, String sourceType, String sourceID, FMEEngineType engineType, long elapsedTime,
		long cpuTime, long peakMemUsage, long numLines, long numWarnings, long numErrors) {

		// The job ID stays -1 until it is assigned
		jobID_ = -1;

		// general job info
		dateQueued_ = dateQueued;
		// -1 marks a missing queue date, the value fromJSON turns back into a null date.
		dateQueuedHash_ = (null != dateQueued_ ? dateQueued_.getTime() : -1);
		dateStarted_ = dateStarted;
		dateFinished_ = dateFinished;
		jobStatus_ = jobStatus;
		description_ = description; // possibly null and that is OK!
		numRetries_ = 0;
		keyword_ = keyword;
		request_ = request;
		priority_ = priority;
		ttl_ = ttl;
		ttc_ = ttc;
		rtc_ = rtc;
		tag_ = tag;
		tagType_ = tagType;
		// A null argument becomes an empty Hashtable, so the FMEJob lookups always receive a map;
		// a Hashtable rejects null keys and values.
		nmDirectives_ = (nmDirectives != null ? nmDirectives : new Hashtable<String, String>());
		result_ = result;

		// requester related info
		requesterResultPort_ = requesterResultPort;
		requesterResultHost_ = requesterResultHost;

		// engine related info
		engineName_ = engineName; // may be null and that is OK!
		engineHost_ = engineHost; // may be null and that is OK!
		engineMgrHost_ = engineMgrHost;

		// user related info
		userID_ = userID;
		userName_ = userName;
		runtimeUserID_ = runtimeUserID;
		runtimeUserName_ = runtimeUserName;
		resultMode_ = mode;

		// context ID
		contextID_ = contextID;

		// repository and workspace
		repositoryName_ = repositoryName;
		workspaceName_ = workspaceName;

		// transformation source
		sourceType_ = (sourceType != null ? sourceType : "");
		sourceID_ = (sourceID != null ? sourceID : "");

		// engine type
		engineType_ = engineType;

		// metrics
		elapsedTime_ = elapsedTime;
		cpuTime_ = cpuTime;
		peakMemUsage_ = peakMemUsage;
		numLines_ = numLines;
		numWarnings_ = numWarnings;
		numErrors_ = numErrors;
	}

	// construct from the ResultSet
	public JobRequest(ResultSet rs, UUID userID, UUID runtimeUserID) throws SQLException {
		// Reads the current row by column name, so the cursor must already be on it; the two user
		// IDs come from the caller while their names come from the row.
		jobID_ = rs.getLong("job_id");
		dateQueued_ = rs.getTimestamp("date_queued");
		dateStarted_ = rs.getTimestamp("date_started");
		dateFinished_ = rs.getTimestamp("date_finished");
		// The status column holds an integer that is turned into a constant name first; valueOf
		// throws IllegalArgumentException if that name is not a FMEServerJobStatus constant.
		jobStatus_ = FMEServerJobStatus.valueOf(FMEServerDBUtils.jobStatusIntegerToString(rs.getInt("job_status")));
		description_ = rs.getString("description");
		numRetries_ = rs.getInt("num_retries");
		keyword_ = rs.getString("keyword");
		request_ = rs.getString("request");
		priority_ = rs.getInt("priority");
		// The hash comes from its own column rather than from date_queued, so both are taken as
		// the row stores them.
		dateQueuedHash_ = rs.getLong("datequeuedhash");
		ttl_ = rs.getLong("ttl");
		ttc_ = rs.getLong("ttc");
		rtc_ = rs.getBoolean("rtc");
		tag_ = rs.getString("tag");
		tagType_ = FMEJobRouterTagType.fromInteger(rs.getInt("tag_type"));
		nmDirectives_ = FMEServerUtils.base64EncodedStringToMap(rs.getString("notifmsg"));
		result_ = rs.getString("result");
		// getInt returns 0 for SQL NULL as well as for a stored 0, and both cases become -1, e.g.
		// a row with no requester port.
		requesterResultPort_ = (rs.getInt("client_result_port") == 0 ? -1 : rs.getInt("client_result_port"));
		requesterResultHost_ = rs.getString("client_result_host");
		engineName_ = rs.getString("engine_instance");
		engineHost_ = rs.getString("engine_host");
		engineMgrHost_ = rs.getString("enginemgr_host");
		userID_ = userID;
		userName_ = rs.getString("username");
		runtimeUserID_ = runtimeUserID;
		runtimeUserName_ = rs.getString("runtime_user_name");
		resultMode_ = FMETransformationRequest.intToResultMode(rs.getInt("result_mode"));
		contextID_ = rs.getString("context_id");
		repositoryName_ = rs.getString("repository_name");
		workspaceName_ = rs.getString("workspace_name");
		String sourceType = rs.getString("source_type");
		sourceType_ = sourceType == null ? "" : sourceType;
		String sourceID = rs.getString("source_id");
		sourceID_ = sourceID == null ? "" : sourceID;
		String engineType = rs.getString("engine_type");
		// A null or empty column gives no engine type; any other text must match a constant name
		// exactly, or valueOf throws.
		engineType_ = engineType == null || engineType.isEmpty() ? null : FMEEngineType.valueOf(engineType);
		// getLong yields 0 for SQL NULL, so metrics that were never recorded read as 0.
		Long elapsedTime = rs.getLong("elapsedtime");
		elapsedTime_ = elapsedTime;
		Long cpuTime = rs.getLong("cputime");
		cpuTime_ = cpuTime;
		Long peakMemUsage = rs.getLong("peakmemusage");
		peakMemUsage_ = peakMemUsage;
		// Counts are read with getInt and widened into the long fields.
		numLines_ = rs.getInt("num_lines");
		numWarnings_ = rs.getInt("num_warnings");
		numErrors_ = rs.getInt("num_errors");
	}

	// construct from JSON
	public JobRequest(String jsonString) {
		// Every field comes from fromJSON; fields it skips keep their Java defaults.
		fromJSON(jsonString);
	}

	// JobRequests are compared based on their (unique) IDs only
	@Override
	public int compareTo(JobRequest that) {
		// Orders by job ID alone, e.g. job 5 against job 9 gives a negative result; this agrees
		// with equals, so two jobs that both still have ID -1 compare as equal.
		return Long.compare(getJobID(), that.getJobID());
	}

	@Override
	public int hashCode() {
		// The cast keeps the low 32 bits, e.g. ID 4294967297 hashes to 1; equal IDs still give
		// equal hashes, which is what equals requires.
		return (int) this.jobID_;
	}

	@Override
	public boolean equals(Object other) {
		if (other == this) {
			return true;
		}

		if (other == null) {
			return false;
		}

		// Comparing classes means a subclass instance never equals a plain JobRequest with the
		// same ID.
		if (this.getClass() != other.getClass()) {
			return false;
		}

		final JobRequest otherJobRequest = (JobRequest) other;
		return this.jobID_ == otherJobRequest.jobID_;
	}

	// serialization / deserialization
	private void fromJSON(String jsonString) {
		// Reads the layout toJson writes. getString, getLong and getInt throw JSONException when a
		// required key is absent, while isNull is true both for an absent key and for JSON null,
		// so the nullable fields go through isNull first.
		JSONObject json = new JSONObject(jsonString);
		jobID_ = json.getLong(kJobID);
		dateQueuedHash_ = json.getLong(kDateQueuedHash);
		// Reverses the -1 convention, so a job written without a queue date reads back with
		// dateQueued_ null.
		if (dateQueuedHash_ == -1) {
			dateQueued_ = null;
		}
		else {
			dateQueued_ = new Date(dateQueuedHash_);
		}
		// Start and finish dates are not in the JSON, so a job rebuilt from JSON has neither.
		dateStarted_ = null;
		dateFinished_ = null;
		jobStatus_ = FMEServerJobStatus.valueOf(json.getString(kJobStatus));
		description_ = json.isNull(kDescription) ? null : json.getString(kDescription);
		numRetries_ = json.getInt(kNumRetries);
		keyword_ = json.getString(kKeyword);
		request_ = json.getString(kRequest);
		priority_ = json.getInt(kPriority);
		ttl_ = json.getLong(kTTL);
		ttc_ = json.getLong(kTTC);
		rtc_ = json.getBoolean(kRTC);
		tag_ = json.getString(kTag);
		tagType_ = FMEJobRouterTagType.fromInteger(json.getInt(kTagType));
		// The directives travel as a nested JSON object and come back as a string map.
		nmDirectives_ = JsonHelper.toStringMap(json.getJSONObject(kNMDirectives));
		result_ = json.isNull(kResult) ? null : json.getString(kResult);
		requesterResultPort_ = json.getInt(kRequesterResultPort);
		requesterResultHost_ = json.getString(kRequesterResultHost);
		// toJson never writes these keys, so after a toJson round trip the engine fields are null.
		engineName_ = json.isNull(kEngineInstance) ? null : json.getString(kEngineInstance);
		engineHost_ = json.isNull(kEngineHost) ? null : json.getString(kEngineHost);
		engineMgrHost_ = json.isNull(kEngineMgrHost) ? null : json.getString(kEngineMgrHost);
		userID_ = json.isNull(kUserID) ? null : UUID.fromString(json.getString(kUserID));
		userName_ = json.isNull(kUserName) ? null : json.getString(kUserName);
		runtimeUserID_ = json.isNull(kRuntimeUserID) ? null : UUID.fromString(json.getString(kRuntimeUserID));
		runtimeUserName_ = json.isNull(kRuntimeUserName) ? null : json.getString(kRuntimeUserName);
		// Parsed by constant name, matching the name() that toJson writes.
		resultMode_ = IFMETransformationRequest.ResultMode.valueOf(json.getString(kResultMode));
		repositoryName_ = json.getString(kRepositoryName);
		workspaceName_ = json.getString(kWorkspaceName);
		sourceType_ = json.getString(kSourceType);
		// contextID_, engineType_ and the line, warning and error counts are never assigned here
		// and keep their defaults, null and 0.
		sourceID_ = json.getString(kSourceID);
		// Metrics are not part of the JSON form and start at zero.
		elapsedTime_ = 0;
		cpuTime_ = 0;
		peakMemUsage_ = 0;
	}

	/**
	 * Writes the fields fromJSON requires plus the nullable ones. org.json's put drops a key whose
	 * value is null, and fromJSON's isNull reads such a missing key back as null.
	 */
	public String toJson() {
		JSONObject json = new JSONObject();
		json.put(kJobID, jobID_);
		json.put(kDateQueuedHash, dateQueuedHash_);
		// jobStatus_, tagType_ and resultMode_ must be non-null here, since name() and asInteger()
		// are called on them directly.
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
		json.put(kTagType, getTagType().asInteger());
		json.put(kNMDirectives, JsonHelper.toJSON(nmDirectives_));
		json.put(kRequesterResultPort, requesterResultPort_);
		json.put(kRequesterResultHost, getRequesterHost());
		// UUID values are written as their quoted toString text, which fromJSON parses again with
		// UUID.fromString.
		json.put(kUserID, getUserID());
		json.put(kUserName, getUserName());
		json.put(kRuntimeUserID, getRuntimeUserID());
		json.put(kRuntimeUserName, getRuntimeUserName());
		json.put(kResultMode, resultMode_.name());
		json.put(kRepositoryName, repositoryName_);
		json.put(kWorkspaceName, workspaceName_);
		json.put(kSourceType, sourceType_);
		json.put(kSourceID, sourceID_);

		return json.toString();
	}

	// helper methods

	// build the result string to be sent back to the client
	public String buildJobResultString() {

		// Fields are NUL-separated name=value pairs; the service message is always sent empty.

		String resultMsg = "id=" + getJobID() + '\0'
			+ "jobStatus=" + getJobStatus() + '\0' + "result="
			+ getResult() + '\0' + "resultSuccess="
			+ (getJobStatus() != FMEServerJobStatus.JOB_FAILURE)
			+ '\0' + "serviceMsg="
			+ '\0' + "serviceSuccess="
			+ (getJobStatus() != FMEServerJobStatus.FME_FAILURE)
			+ '\0' + "timeRequested="
			+ Utils.formatDate(getDateQueued()) + '\0' + "timeStarted="
			+ Utils.formatDate(getDateStarted()) + '\0' + "timeFinished="
			+ Utils.formatDate(getDateFinished()) + '\0'
			+ "requesterResultPort=" + getRequesterResultPort() + '\0'
			+ "requesterHost=" + getRequesterHost() + '\0'
			+ "request=" + getRequest() + '\0' + "requestKeyword="
			+ getKeyword() + '\0' + "priority=" + getPriority()
			+ '\0' + "description=" + getDescription();

		// Success flags follow the status: JOB_FAILURE gives resultSuccess=false and
		// serviceSuccess=true, FME_FAILURE gives the reverse, and any other status gives true for
		// both.
		return resultMsg;
	}

	// set/ get methods

	public String getKeyword() {
		return FMEServerUtils.prettyUpString(keyword_);
	}

	public String getRequest() {
		return FMEServerUtils.prettyUpString(request_);
	}

	/**
	 * @param request the request to set
	 */
	public void setRequest(String request) {
		this.request_ = request;
	}

	public String getRequestForLogging() {
		// request_ must be non-null here, because contains is called on it directly; masking works
		// on the raw request_, while the unmasked path returns getRequest.
		if (request_.contains("FME_SERVER_REQUEST_PARAMETERS") ||
			request_.toUpperCase().contains("PASSWORD")) {
			// The lazy .+? stops at the first closing tag, so only this parameter's value becomes
			// *** rather than everything up to the last closing tag.
			final String requestParamRegex = "<PUBLISHED_PARAMETER name=\"FME_SERVER_REQUEST_PARAMETERS\">.+?</PUBLISHED_PARAMETER>";
			final String requestParamReplacement = "<PUBLISHED_PARAMETER name=\"FME_SERVER_REQUEST_PARAMETERS\">***</PUBLISHED_PARAMETER>";
			String requestForLogging = request_.replaceAll(requestParamRegex, requestParamReplacement);

			// Each fme_decrypt(...) call, parentheses included, is replaced, e.g. "a
			// fme_decrypt(xyz) b" becomes "a *** b"; the lazy match ends at the first closing
			// parenthesis.
			final String encryptValueRegex = "fme_decrypt\\(.+?\\)";
			final String encryptValueReplacement = "***";
			requestForLogging = requestForLogging.replaceAll(encryptValueRegex, encryptValueReplacement);
			return requestForLogging;
		}
		return getRequest();
	}

	public int getPriority() {
		return priority_;
	}

	public long getTTL() {
		return ttl_;
	}

	public long getTTC() {
		return ttc_;
	}

	public boolean getRTC() {
		return rtc_;
	}

	public String getDescription() {
		return FMEServerUtils.prettyUpString(description_);
	}

	public String getTag() {
		return FMEServerUtils.prettyUpString(tag_);
	}

	public FMEJobRouterTagType getTagType() {
		return tagType_;
	}

	public void setTag(String tag) {
		this.tag_ = tag;
	}

	public long getJobID() {
		return jobID_;
	}

	public void setJobID(long jobID) {
		this.jobID_ = jobID;
	}

	public Date getDateQueued() {
		return dateQueued_;
	}

	public void setDateQueued(Date queued) {
		this.dateQueued_ = queued;
		// Keeps the hash in step with the date, so a null date gives -1.
		this.dateQueuedHash_ = (null != dateQueued_ ? dateQueued_.getTime() : -1);
	}

	public long getDateQueuedHash() {
		return this.dateQueuedHash_;
	}

	public int getNumRetries() {
		return numRetries_;
	}

	public void setNumRetries(int numRetries) {
		this.numRetries_ = numRetries;
	}

	/**
	 * Host and port are always set together, as one requester address.
	 */
	public void setRequester(String host, int port) {
		this.requesterResultHost_ = host;
		this.requesterResultPort_ = port;
	}

	public int getRequesterResultPort() {
		return requesterResultPort_;
	}

	public String getRequesterHost() {
		return FMEServerUtils.prettyUpString(requesterResultHost_);
	}

	public String getResult() {
		return FMEServerUtils.prettyUpString(result_);
	}

	/**
	 * @param result the result to set
	 */
	public void setResult(String result) {
		this.result_ = result;
	}

	public FMEServerJobStatus getJobStatus() {
		return jobStatus_;
	}

	public void setJobStatus(FMEServerJobStatus jobStatus) {
		this.jobStatus_ = jobStatus;
	}

	public Date getDateStarted() {
		return dateStarted_;
	}

	public void setDateStarted(Date started) {
		this.dateStarted_ = started;
	}

	public Date getDateFinished() {
		return dateFinished_;
	}

	public void setDateFinished(Date finished) {
		this.dateFinished_ = finished;
	}

	/**
	 * Returns the stored map itself, so changes made through it change what the event, correlation
	 * and retry getters see.
	 */
	public Map<String, String> getNMDirectives() {
		return nmDirectives_;
	}

	/**
	 * @return the engineName
	 */
	public String getEngineName() {
		return FMEServerUtils.prettyUpString(engineName_);
	}

	/**
	 * @param engineName the engineName to set
	 */
	public void setEngineName(String engineName) {
		engineName_ = engineName;
	}

	/**
	 * @return the engineHost
	 */
	public String getEngineHost() {
		return FMEServerUtils.prettyUpString(engineHost_);
	}

	/**
	 * @param engineHost the engineHost to set
	 */
	public void setEngineHost(String engineHost) {
		engineHost_ = engineHost;
	}

	/**
	 * @return the userID
	 */
	public UUID getUserID() {
		return userID_;
	}

	/**
	 * @return the userName
	 */
	public String getUserName() {
		return userName_;
	}

	/**
	 * @return the runtime userID
	 */
	public UUID getRuntimeUserID() {
		return runtimeUserID_;
	}

	/**
	 * @return the runtime userName
	 */
	public String getRuntimeUserName() {
		return runtimeUserName_;
	}

	/**
	 * @return the result mode
	 */
	public IFMETransformationRequest.ResultMode getResultMode() {
		return resultMode_;
	}

	/**
	 * @return the engineMgrHost
	 */
	public String getEngineMgrHost() {
		return FMEServerUtils.prettyUpString(engineMgrHost_);
	}

	/**
	 * @param engineMgrHost the engineMgrHost to set
	 */
	public void setEngineMgrHost(String engineMgrHost) {
		engineMgrHost_ = engineMgrHost;
	}

	/**
	 * @return the contextID
	 */
	public String getContextID() {
		return FMEServerUtils.prettyUpString(contextID_);
	}

	/**
	 * @param contextID the contextID to set
	 */
	public void setContextID(String contextID) {
		// The prefix is added unless the value already carries it, so "42" is stored as
		// "context-id-42" and a value read back from the getter is stored unchanged.
		this.contextID_ = contextID.startsWith("context-id-") ? contextID : "context-id-" + contextID;
	}

	/**
	 * @return the repositoryName
	 */
	public String getRepositoryName() {
		return FMEServerUtils.prettyUpString(repositoryName_);
	}

	/**
	 * @return the workspaceName
	 */
	public String getWorkspaceName() {
		return FMEServerUtils.prettyUpString(workspaceName_);
	}

	/**
	 * @return the sourceType
	 */
	public String getSourceType() {
		return FMEServerUtils.prettyUpString(sourceType_);
	}

	/**
	 * @return the sourceID
	 */
	public String getSourceID() {
		return FMEServerUtils.prettyUpString(sourceID_);
	}

	/**
	 * @return the engineType
	 */
	public FMEEngineType getEngineType() {
		return engineType_;
	}

	/**
	 * @param engineType the engineType to set
	 */
	public void setEngineType(FMEEngineType engineType) {
		engineType_ = engineType;
	}

	/**
	 * @return the elapsed time
	 */
	public long getElapsedTime() {
		return elapsedTime_;
	}

	/**
	 * @param elapsedTime the elapsed time to be set
	 */
	public void setElapsedTime(long elapsedTime) {
		elapsedTime_ = elapsedTime;
	}

	/**
	 * @return the CPU time
	 */
	public long getCpuTime() {
		return cpuTime_;
	}

	/**
	 * @param cpuTime the CPU time to be set
	 */
	public void setCpuTime(long cpuTime) {
		cpuTime_ = cpuTime;
	}

	/**
	 * @return the peak memory usage
	 */
	public long getPeakMemUsage() {
		return peakMemUsage_;
	}

	/**
	 * @param peakMemUsage the peak memory usage to be set
	 */
	public void setPeakMemUsage(long peakMemUsage) {
		peakMemUsage_ = peakMemUsage;
	}

	/**
	 * Returns {@code true} if the job has been submitted by automation
	 */
	public boolean submittedByAutomation() {
		// sourceType_ is non-null after every constructor, so equals is called on it without a
		// check.
		return sourceType_.equals("AUTOMATIONS") ||
			sourceType_.equals("AUTOMATION_APPS");
	}

	/**
	 * Returns the automation id for a job that has been submitted by automation
	 */
	public Optional<UUID> getAutomationId() throws FMEServerException {
		// For AUTOMATIONS the source ID is the automation UUID; AUTOMATION_APPS and all other
		// sources fall through to the published parameter. UUID.fromString throws
		// IllegalArgumentException on malformed text.
		if (sourceType_.equals("AUTOMATIONS")) {
			return Optional.of(UUID.fromString(getSourceID()));
		}

		final String automationId = getPublishedParameterFromRequest("FME_AUTOMATION_ID");
		// isBlank covers null, empty and whitespace-only values, all of which give an empty
		// Optional.
		if (StringUtils.isBlank(automationId)) {
			return Optional.empty();
		}

		return Optional.of(UUID.fromString(automationId));
	}

	/**
	 * @return the automation logging mode for jobs that has been submitted by
	 *         automation
	 */
	public Optional<FMEAutomationLoggingMode> getAutomationLoggingMode() throws FMEServerException {
		String loggingMode = getPublishedParameterFromRequest("FME_AUTOMATION_LOGGING_MODE");
		if (StringUtils.isBlank(loggingMode)) {
			return Optional.empty();
		}
		// The parameter must match a FMEAutomationLoggingMode constant name exactly, or valueOf
		// throws IllegalArgumentException.
		return Optional.of(FMEAutomationLoggingMode.valueOf(loggingMode));

	}

	/**
	 * @return the automation name for jobs that has been submitted by automation
	 */
	public String getAutomationName() throws FMEServerException {
		return getPublishedParameterFromRequest(
			"FME_AUTOMATION_NAME");
	}

	/**
	 * Returns the value of a specified published parameter.
	 *
	 * @param parameter the published parameter name
	 * @return published parameter value with specified name
	 */
	public String getPublishedParameterFromRequest(String parameter) throws FMEServerException {
		// Each call builds a new transformation request from the request text, so repeated lookups
		// repeat that work.
		return getTransformationRequest().getPublishedParameter(parameter);
	}

	/**
	 * Returns the published parameters of the request.
	 *
	 * @return the published parameters by name
	 * @throws FMEServerException
	 */
	public Map<String, String> getPublishedParametersFromRequest() throws FMEServerException {
		return getTransformationRequest().getPublishedParameters();
	}

	/**
	 * Returns the transformation request.
	 */
	public IFMETransformationRequest getTransformationRequest() throws FMEServerException {
		// Built from the getters, so the job ID passed in is -1 until setJobID has run.
		return new FMETransformationRequest(getRequest(), getKeyword(), getJobID(), getDescription(),
			getPriority(), getRequesterHost(), getRequesterResultPort(), getTag(), getRTC(), getTTL(),
			getTTC(), getNMDirectives(), false);
	}

	/**
	 * Event ID for the job request.
	 */
	public UUID getEventId() {
		// Combines the job ID with the directives, so the result can change once the ID is
		// assigned.
		return FMEJob.getEventId(jobID_, nmDirectives_);
	}

	/**
	 * The optional correlation ID of the job request.
	 */
	public Optional<UUID> getCorrelationId() {
		return FMEJob.getCorrelationId(nmDirectives_);
	}

	/**
	 * The correlation IDs of the job request.
	 */
	public List<UUID> getCorrelationIds() {
		return FMEJob.getCorrelationIds(nmDirectives_);
	}

	/**
	 * InputNotification for the job request.
	 */
	public Map<String, String> getInputNotification() {
		return FMEJob.getInputNotification(nmDirectives_);
	}

	/**
	 * RetryPolicy for the job request.
	 */
	IFMERetryPolicy getRetryPolicy() {
		// When the directives carry no retry policy, FMERetryPolicy.none() is returned instead of
		// an empty value.
		return FMEJob.getRetryPolicy(nmDirectives_).orElse(FMERetryPolicy.none());
	}

	/**
	 * Returns the StatusMessage from the result string, if it is not empty.
	 */
	Optional<String> getResultString() {
		final String resultString = getResult();
		final Map<String, String> resultObject = FMETransformationResult.parseResultString(resultString);
		// Takes the StatusMessage entry of the parsed result and trims it.
		final String statusMessage = resultObject.get("StatusMessage").trim();
		// A message that is empty after trimming, e.g. "   ", gives an empty Optional.
		return Optional.of(statusMessage).filter(string -> !string.isEmpty());
	}

	/**
	 * These counts come only from the first two constructors and the setters; the JSON form does
	 * not carry them.
	 */
	public long getNumLines() {
		return this.numLines_;
	}

	public long getNumWarnings() {
		return this.numWarnings_;
	}

	public long getNumErrors() {
		return this.numErrors_;
	}

	public void setNumLines(long numLines) {
		this.numLines_ = numLines;
	}

	public void setNumWarnings(long numWarnings) {
		this.numWarnings_ = numWarnings;
	}

	public void setNumErrors(long numErrors) {
		this.numErrors_ = numErrors;
	}

	public void setRemoteEngineName(String remoteEngineName) {
		remoteEngineName_ = remoteEngineName;
	}

	public String getRemoteEngineName() {
		// Before any setter call this reads the initial empty string rather than null.
		return FMEServerUtils.prettyUpString(remoteEngineName_);
	}

	public void setRemoteEngineJobLogUrl(String remoteEngineJobLogUrl) {
		remoteEngineJobLogUrl_ = remoteEngineJobLogUrl;
	}

	public String getRemoteEngineJobLogUrl() {
		return FMEServerUtils.prettyUpString(remoteEngineJobLogUrl_);
	}
}
