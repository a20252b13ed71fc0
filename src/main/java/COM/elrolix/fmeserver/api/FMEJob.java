/*
 * Holds one job's record in final fields, filled either from explicit constructor values or from a
 * JOB XML element through the private constructor, which getJobFromNode and getJobsFromNode call.
 * addElement writes a job back as a JOB element using the same attribute names, so reading and
 * writing must change together. The string getters pass stored text through
 * FMEServerUtils.prettyUpString. The static helpers read notification settings (input
 * notification, event id, correlation ids, retry policy) out of the NM directive map that
 * getNMDirectives returns on the transformation request; instance methods reuse them on this job's
 * request.
 */
package COM.elrolix.fmeserver.api;

import COM.elrolix.fmeserver.api.automation.FMERetryPolicy;
import COM.elrolix.fmeserver.api.automation.IFMERetryPolicy;
import COM.elrolix.utility.JsonHelper;
import COM.elrolix.utility.ds.FormattedDate;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.dom4j.Element;
import org.json.JSONObject;

/**
 * FMEJob is a local representation of a job that FMEServer manages.
 * 
 */
public class FMEJob implements IFMEJob, IFMEServerMessageConstants {
    /**
     * Instantiate a job
     * 
     * @param jobID
     * @param dateDelivered
     * @param dateFinished
     * @param dateQueued
     * @param dateStarted
     * @param dateSubmitted
     * @param dateRequestedRun
     * @param description
     * @param fmeEngineName
     * @param fmeEngineHost
     * @param jobStatus
     * @param transformationRequest
     * @param transformationResult
     * @param userName
     * @param runtimeUserName
     * @param runtimeUserID
     * @param fmeEngineMgrHost
     * @param repositoryName
     * @param workspaceName
     * @param sourceType
     * @param sourceID
     * @param sourceName
     */
    public FMEJob(long jobID, Date dateDelivered, Date dateFinished, Date dateQueued, Date dateStarted, Date dateSubmitted,
            Date dateRequestedRun, String description, String fmeEngineName, String fmeEngineHost,
            IFMEServerAPIConstants.FMEServerJobStatus jobStatus,
            IFMETransformationRequest transformationRequest, IFMETransformationResult transformationResult, String userName,
            String runtimeUserName, UUID runtimeUserID, String fmeEngineMgrHost, String repositoryName, String workspaceName, String sourceType, String sourceID,
            String sourceName, long elapsedTime, long cpuTime, long peakMemUsage, long numLines, long numWarnings,
            long numErrors) {
        // Every argument is stored as given, with no null checks. The Date objects are kept by
        // reference, so if a caller later changes one of them, this job's value changes too.
        jobID_ = jobID;
        dateDelivered_ = dateDelivered;
        dateFinished_ = dateFinished;
        dateQueued_ = dateQueued;
        dateStarted_ = dateStarted;
        dateSubmitted_ = dateSubmitted;
        dateRequestedRun_ = dateRequestedRun;
        description_ = description;
        fmeEngineName_ = fmeEngineName;
        fmeEngineHost_ = fmeEngineHost;
        fmeEngineMgrHost_ = fmeEngineMgrHost;
        jobStatus_ = jobStatus;
        transformationRequest_ = transformationRequest;
        transformationResult_ = transformationResult;
        userName_ = userName;
        runtimeUserName_ = runtimeUserName;
        runtimeUserID_ = runtimeUserID;
        repositoryName_ = repositoryName;
        workspaceName_ = workspaceName;
        sourceType_ = sourceType;
        sourceID_ = sourceID;
        sourceName_ = sourceName;
        elapsedTime_ = elapsedTime;
        cpuTime_ = cpuTime;
        peakMemUsage_ = peakMemUsage;
        numLines_ = numLines;
        numWarnings_ = numWarnings;
        numErrors_ = numErrors;
    }

    /**
     * Instantiate a job from the given job node
     * 
     * @param node
     *            the job element whose attributes describe the job
     */
    private FMEJob(Element node) {
        // Each attribute name here must match the one addElement writes. A missing or non-numeric
        // job_id makes Long.parseLong throw NumberFormatException, which aborts construction of
        // the whole job.
        jobID_ = Long.parseLong((node.attributeValue("job_id")));
        description_ = node.attributeValue("description");
        fmeEngineName_ = node.attributeValue("fmeengine_name");
        fmeEngineHost_ = node.attributeValue("fmeengine_host");
        fmeEngineMgrHost_ = node.attributeValue("fmeenginemgr_host");
        // The attribute must spell an enum constant exactly. An unknown name throws
        // IllegalArgumentException, and a missing attribute throws NullPointerException.
        jobStatus_ = Enum.valueOf(IFMEServerAPIConstants.FMEServerJobStatus.class, node.attributeValue("job_status"));
        dateDelivered_ = FormattedDate.parseDateValue(node.attributeValue("date_delivered"));
        dateFinished_ = FormattedDate.parseDateValue(node.attributeValue("date_finished"));
        dateQueued_ = FormattedDate.parseDateValue(node.attributeValue("date_queued"));
        dateStarted_ = FormattedDate.parseDateValue(node.attributeValue("date_started"));
        dateSubmitted_ = FormattedDate.parseDateValue(node.attributeValue("date_submitted"));
        dateRequestedRun_ = FormattedDate.parseDateValue(node.attributeValue("date_requested_run"));

        // The request and the result are read from the same JOB element that carries the
        // attributes. addElement writes them as children of that element.
        transformationRequest_ = FMETransformationRequest.getTransformationRequestFromNode(node, true);
        transformationResult_ = FMETransformationResult.getTransformationResultFromNode(node);
        userName_ = node.attributeValue("username");
        // The runtime user fields have no XML attributes, so any job read from a node has null for
        // both. addElement does not write them either.
        runtimeUserName_ = null;
        runtimeUserID_ = null;
        repositoryName_ = node.attributeValue("repository_name");
        workspaceName_ = node.attributeValue("workspace_name");
        sourceType_ = node.attributeValue("source_type");
        sourceID_ = node.attributeValue("source_id");
        sourceName_ = node.attributeValue("source_name");
        // These three attribute names use camel case, unlike the others. They must stay identical
        // to the names in addElement, or parsing throws.
        elapsedTime_ = Long.parseLong((node.attributeValue("elapsedTime")));
        cpuTime_ = Long.parseLong((node.attributeValue("cpuTime")));
        peakMemUsage_ = Long.parseLong((node.attributeValue("peakMemUsage")));
        // The counts are parsed as int and then widened into long fields. A missing attribute
        // throws NumberFormatException.
        numLines_ = Integer.parseInt(node.attributeValue("num_lines"));
        numWarnings_ = Integer.parseInt(node.attributeValue("num_warnings"));
        numErrors_ = Integer.parseInt(node.attributeValue("num_errors"));
    }

    @Override
    public long getID() {
        return jobID_;
    }

    @Override
    public Date getDateDelivered() {
        return dateDelivered_;
    }

    @Override
    public Date getDateFinished() {
        return dateFinished_;
    }

    @Override
    public Date getDateQueued() {
        return dateQueued_;
    }

    @Override
    public Date getDateStarted() {
        return dateStarted_;
    }

    @Override
    public Date getDateSubmitted() {
        return dateSubmitted_;
    }

    @Override
    public String getDescription() {
        // The stored text goes through prettyUpString on every call. addElement serialises this
        // processed value, not the raw field.
        return FMEServerUtils.prettyUpString(description_);
    }

    @Override
    public IFMEServerAPIConstants.FMEServerJobStatus getJobStatus() {
        return jobStatus_;
    }

    @Override
    public Date getDateRequested() {
        return dateRequestedRun_;
    }

    @Override
    public IFMETransformationRequest getTransformationRequest() {
        return transformationRequest_;
    }

    @Override
    public IFMETransformationResult getTransformationResult() {
        return transformationResult_;
    }

    @Override
    public String getFMEEngineName() {
        return FMEServerUtils.prettyUpString(fmeEngineName_);
    }

    @Override
    public String getFMEEngineHost() {
        return FMEServerUtils.prettyUpString(fmeEngineHost_);
    }

    @Override
    public String getFMEEngineMgrHost() {
        return FMEServerUtils.prettyUpString(fmeEngineMgrHost_);
    }

    @Override
    public String getLogFileName() {
        // The name comes from the id alone. For example, id 42 gives "job_42.log".
        return getLogFileBaseNameFromJobID(getID());
    }

    @Override
    public String getUserName() {
        return FMEServerUtils.prettyUpString(userName_);
    }

    @Override
    public String getRepositoryName() {
        return FMEServerUtils.prettyUpString(repositoryName_);
    }

    @Override
    public String getWorkspaceName() {
        return FMEServerUtils.prettyUpString(workspaceName_);
    }

    @Override
    public String getSourceType() {
        return FMEServerUtils.prettyUpString(sourceType_);
    }

    @Override
    public String getSourceID() {
        return FMEServerUtils.prettyUpString(sourceID_);
    }

    @Override
    public String getSourceName() {
        return FMEServerUtils.prettyUpString(sourceName_);
    }

    @Override
    public Map<String, String> getInputNotification() {
        // The directive map is fetched fresh from the transformation request on each call, so this
        // needs a non-null request.
        return getInputNotification(transformationRequest_.getNMDirectives());
    }

    @Override
    public UUID getEventId() {
        // This passes the job id so that getEventId has a fallback when the directives carry no
        // event_id.
        return getEventId(jobID_, transformationRequest_.getNMDirectives());
    }
    @Override
    public Optional<UUID> getCorrelationId() {
        return getCorrelationId(transformationRequest_.getNMDirectives());
    }
    @Override
    public List<UUID> getCorrelationIds() {
        return getCorrelationIds(transformationRequest_.getNMDirectives());
    }
    @Override
    public long getElapsedTime() {
        return elapsedTime_;
    }

    @Override
    public long getCpuTime() {
        return cpuTime_;
    }

    @Override
    public double getCpuPct() {
        // Computes CPU time as a percentage of elapsed time. For example, cpuTime 1500 and
        // elapsedTime 3000 give 1500 / 3000.0 * 100 = 50.0. An elapsed time of zero or less
        // returns 0.0 instead of dividing by zero. The result can exceed 100 when CPU time is
        // larger than elapsed time.
        return getElapsedTime() > 0 ? getCpuTime() / (double) getElapsedTime() * 100.0 : 0.0;
    }

    @Override
    public long getPeakMemUsage() {
        return peakMemUsage_;
    }

    @Override
    public long getNumLines() {
        return numLines_;
    }

    @Override
    public long getNumWarnings() {
        return numWarnings_;
    }

    @Override
    public long getNumErrors() {
        return numErrors_;
    }

    public static Map<String, String> getInputNotification(Map<String, String> nmDirectives) {
        // The input_notification directive must hold JSON object text. org.json throws
        // JSONException when the text does not parse as an object.
        return JsonHelper.toStringMap(new JSONObject(nmDirectives.get("input_notification")));
    }

    /**
     * The "event_id" directive; without one, an id derived from the job id, the same on every call.
     */
    public static UUID getEventId(long jobID, Map<String, String> nmDirectives) {
        // A malformed event_id makes UUID.fromString throw IllegalArgumentException. The fallback
        // is a name-based (MD5, version 3) UUID of the id's decimal UTF-8 text; for id 42, that is
        // the bytes of "42".
        String eventId = nmDirectives.get("event_id");
        return eventId != null ? UUID.fromString(eventId)
                : UUID.nameUUIDFromBytes(String.valueOf(jobID).getBytes(StandardCharsets.UTF_8));
    }

    public static Optional<UUID> getCorrelationId(Map<String, String> nmDirectives) {
        // An absent correlation_id gives an empty Optional. A present but malformed one throws
        // IllegalArgumentException from UUID.fromString.
        return Optional.ofNullable(nmDirectives.get("correlation_id")).map(UUID::fromString);
    }

    public static List<UUID> getCorrelationIds(Map<String, String> nmDirectives) {
        // The list has zero or one element. Both Collections factories return unmodifiable lists,
        // so callers cannot add to the result.
        return getCorrelationId(nmDirectives).map(Collections::singletonList).orElse(Collections.emptyList());
    }

    public String getRuntimeUserName() {
        // The runtime user name and id are set only through the public constructor; they are null
        // for jobs parsed from XML.
        return runtimeUserName_;
    }

    public UUID getRuntimeUserID() {
        return runtimeUserID_;
    }

    public static Optional<IFMERetryPolicy> getRetryPolicy(Map<String, String> nmDirectives) {
        // An absent retry_policy directive hands FMERetryPolicy.create an empty map, and create
        // decides what Optional to return. A present directive must be JSON object text.
        return FMERetryPolicy.create(Optional.ofNullable(nmDirectives.get("retry_policy"))
                .map(map -> JsonHelper.toStringMap(new JSONObject(map)))
                .orElse(Collections.emptyMap()));
    }

    /**
     * Get name from jobID
     * 
     * @param jobID
     *            the job ID
     * @return the log file for the specified job
     */
    public static String getLogFileBaseNameFromJobID(long jobID) {
        // The job id is used unpadded. For example, 7 gives "job_7.log".
        return "job_" + jobID + ".log";
    }

    /**
     * Instantiates a job from a node according to the schema.
     * 
     * @param jobNode
     *            the node containing the single job
     * @return the job or null if no job was contained in the node
     */
    static IFMEJob getJobFromNode(Element jobNode) {
        // element returns only the first JOB child, so any further JOB children are ignored. When
        // there is no JOB child, the result is null.
        return Optional.ofNullable(jobNode.element("JOB")).map(FMEJob::new).orElse(null);
    }

    /**
     * Instantiates all the jobs contained in the given job collection node according to the schema.
     * 
     * @param jobsNode
     *            the node containing the jobs
     * @return the list of jobs or an empty list if no jobs is contained in the schema
     */
    static List<IFMEJob> getJobsFromNode(Element jobsNode) {
        // Only direct JOB children are read, in document order. One malformed element throws
        // during construction, so no list is returned at all.
        return jobsNode.elements("JOB").stream().map(FMEJob::new).collect(Collectors.toList());
    }

    /**
     * Adds a job to the given root as described in the schema.
     * 
     * @param job
     *            the job
     * @param root
     *            the root
     * @return the XML element of the given job added to the root
     * @exception FMEServerException
     *                Whenever the given job cannot be encoded
     */
    public static Element addElement(IFMEJob job, Element root) throws FMEServerException {
        // Every attribute name below is read back by the private constructor, so renaming one here
        // breaks parsing.
        Element elem = root.addElement("JOB");
        elem.addAttribute("job_id", String.valueOf(job.getID()));
        elem.addAttribute("date_delivered", FormattedDate.formatDate(job.getDateDelivered()));
        elem.addAttribute("date_finished", FormattedDate.formatDate(job.getDateFinished()));
        elem.addAttribute("date_queued", FormattedDate.formatDate(job.getDateQueued()));
        elem.addAttribute("date_started", FormattedDate.formatDate(job.getDateStarted()));
        elem.addAttribute("date_submitted", FormattedDate.formatDate(job.getDateSubmitted()));
        elem.addAttribute("date_requested_run", FormattedDate.formatDate(job.getDateRequested()));
        elem.addAttribute("description", job.getDescription());
        elem.addAttribute("fmeengine_name", job.getFMEEngineName());
        elem.addAttribute("fmeengine_host", job.getFMEEngineHost());
        // The status is written with toString and read back with Enum.valueOf, so the two must
        // produce the same name. A null status throws NullPointerException here.
        elem.addAttribute("job_status", job.getJobStatus().toString());
        elem.addAttribute("username", job.getUserName());
        elem.addAttribute("fmeenginemgr_host", job.getFMEEngineMgrHost());
        elem.addAttribute("repository_name", job.getRepositoryName());
        elem.addAttribute("workspace_name", job.getWorkspaceName());
        elem.addAttribute("source_type", job.getSourceType());
        elem.addAttribute("source_id", job.getSourceID());
        elem.addAttribute("source_name", job.getSourceName());
        elem.addAttribute("elapsedTime", String.valueOf(job.getElapsedTime()));
        elem.addAttribute("cpuTime", String.valueOf(job.getCpuTime()));
        elem.addAttribute("peakMemUsage", String.valueOf(job.getPeakMemUsage()));
        elem.addAttribute("num_lines", String.valueOf(job.getNumLines()));
        elem.addAttribute("num_warnings", String.valueOf(job.getNumWarnings()));
        elem.addAttribute("num_errors", String.valueOf(job.getNumErrors()));

        // The result element is written only for finished statuses, while the request is always
        // written. A job that is not finished therefore round-trips without its result element.
        if (job.getJobStatus().isFinished()) {
            IFMETransformationResult xFormResult = job.getTransformationResult();
            FMETransformationResult.addElement(xFormResult, elem);
        }
        IFMETransformationRequest xFormRequest = job.getTransformationRequest();
        FMETransformationRequest.addElement(xFormRequest, elem);

        return elem;
    }

    /**
     * All fields are final and assigned exactly once by one of the two constructors.
     */
    private final long jobID_;
    private final Date dateDelivered_;
    private final Date dateFinished_;
    private final Date dateQueued_;
    private final Date dateStarted_;
    private final Date dateSubmitted_;
    private final Date dateRequestedRun_;
    private final String description_;
    private final String fmeEngineName_;
    private final String fmeEngineHost_;
    private final String fmeEngineMgrHost_;
    private final String userName_;
    private final String runtimeUserName_;
    private final UUID runtimeUserID_;
    private final String repositoryName_;
    private final String workspaceName_;
    private final String sourceType_;
    private final String sourceID_;
    private final String sourceName_;
    private final long elapsedTime_;
    private final long cpuTime_;
    private final long peakMemUsage_;
    private final IFMEServerAPIConstants.FMEServerJobStatus jobStatus_;
    private final IFMETransformationRequest transformationRequest_;
    private final IFMETransformationResult transformationResult_;
    private final long numLines_;
    private final long numWarnings_;
    private final long numErrors_;
}
