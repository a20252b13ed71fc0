/*
 * Represents one server job and converts it to and from a JOB XML element. A job holds its ID,
 * lifecycle timestamps, engine name and host, status, user, and the transformation request and
 * result attached to it. The Node constructor reads attributes and hands the same node to
 * FMETransformationRequest and FMETransformationResult to decode the nested parts. addElement
 * writes the matching attributes, nests the result only for a finished status, and then nests the
 * request. getJobfromNode and getJobsFromNode pick JOB children out of a container node, and the
 * log file name is derived from the job ID alone.
 */
package COM.elrolix.fmeserver.api;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

public class FMEJob
	implements IFMEJob, IFMEServerMessageConstants
{
	/**
	 * Timestamps start null; a job read from a node holds whatever parseDateValue returns for each
	 * date attribute.
	 */
	private long jobID_;
	private Date dateDelivered_ = null;
	private Date dateFinished_ = null;
	private Date dateQueued_ = null;
	private Date dateStarted_ = null;
	private Date dateSubmitted_ = null;
	private Date dateRequestedRun_ = null;
	private String description_ = null;
	private String fmeEngineName_ = null;
	private String fmeEngineHost_ = null;

	private String userName_ = null;

	private IFMEServerAPIConstants.FMEServerJobStatus jobStatus_ = null;
	private IFMETransformationRequest transformationRequest_ = null;
	private String transformationRequestString_ = null;
	private IFMETransformationResult transformationResult_ = null;

	public FMEJob(long jobID,
		   Date dateDelivered,
		   Date dateFinished,
		   Date dateQueued,
		   Date dateStarted,
		   Date dateSubmitted,
		   Date dateRequestedRun,
		   String description,
		   String transformationRequestString,
		   String fmeEngineName,
		   String fmeEngineHost,
		   IFMEServerAPIConstants.FMEServerJobStatus jobStatus,
		   IFMETransformationRequest transformationRequest,
		   IFMETransformationResult transformationResult,
		   String userName)
	{
		this.jobID_ = jobID; 
		this.dateDelivered_ = dateDelivered;
		this.dateFinished_ = dateFinished;
		this.dateQueued_ = dateQueued;
		this.dateStarted_ = dateStarted;
		this.dateSubmitted_ = dateSubmitted;
		this.dateRequestedRun_ = dateRequestedRun;
		this.description_ = description;
		this.transformationRequestString_ = transformationRequestString;
		this.fmeEngineName_ = fmeEngineName;
		this.fmeEngineHost_ = fmeEngineHost;
		this.jobStatus_ = jobStatus;
		this.transformationRequest_ = transformationRequest;
		this.transformationResult_ = transformationResult;
		this.userName_ = userName;
	}

	public FMEJob(Node node)
	{
		// A missing job_id attribute gives the empty string, so Long.valueOf throws
		// NumberFormatException; the attribute is required.
		this.jobID_ = Long.valueOf(node.valueOf("@job_id")).longValue();
		this.description_ = node.valueOf("@description");
		this.transformationRequestString_ = node.valueOf("@request");
		this.fmeEngineName_ = node.valueOf("@fmeengine_name");
		this.fmeEngineHost_ = node.valueOf("@fmeengine_host");
		// Enum.valueOf needs the exact constant name, so a missing or unrecognised job_status
		// throws IllegalArgumentException. addElement writes the status with toString, which must
		// keep producing that name for the round trip.
		this.jobStatus_ = Enum.valueOf(IFMEServerAPIConstants.FMEServerJobStatus.class,
									   node.valueOf("@job_status"));

		this.dateDelivered_ = FMEServerUtils.parseDateValue(node.valueOf("@date_delivered"));
		this.dateFinished_ = FMEServerUtils.parseDateValue(node.valueOf("@date_finished"));
		this.dateQueued_ = FMEServerUtils.parseDateValue(node.valueOf("@date_queued"));
		this.dateStarted_ = FMEServerUtils.parseDateValue(node.valueOf("@date_started"));
		this.dateSubmitted_ = FMEServerUtils.parseDateValue(node.valueOf("@date_submitted"));
		this.dateRequestedRun_  = FMEServerUtils.parseDateValue(node.valueOf("@date_requested_run"));
		// Both nested parts are decoded from this JOB node itself, matching addElement, which
		// appends their elements inside the JOB element.
		this.transformationRequest_ = FMETransformationRequest.getTransformationRequestFromNode(node, true);
		this.transformationResult_ = FMETransformationResult.getTransformationResultFromNode(node);
		this.userName_ = node.valueOf("@username");
	}

	public long getID()
	{
		return this.jobID_;
	}

	public Date getDateDelivered()
	{
		return this.dateDelivered_;
	}

	public Date getDateFinished()
	{
		return this.dateFinished_;
	}

	public Date getDateQueued()
	{
		return this.dateQueued_;
	}

	public Date getDateStarted()
	{
		return this.dateStarted_;
	}

	public Date getDateSubmitted()
	{
		return this.dateSubmitted_;
	}

	public String getDescription()
	{
		return FMEServerUtils.prettyUpString(this.description_);
	}

	public IFMEServerAPIConstants.FMEServerJobStatus getJobStatus()
	{
		return this.jobStatus_;
	}

	public Date getDateRequested()
	{
		return this.dateRequestedRun_;
	}

	public IFMETransformationRequest getTransformationRequest()
	{
		return this.transformationRequest_;
	}

	public IFMETransformationResult getTransformationResult()
	{
		return this.transformationResult_;
	}

	public String getRequest()
	{
		return FMEServerUtils.prettyUpString(this.transformationRequestString_);
	}

	public String getFMEEngineName()
	{
		return FMEServerUtils.prettyUpString(this.fmeEngineName_);
	}

	public String getFMEEngineHost()
	{
		return FMEServerUtils.prettyUpString(this.fmeEngineHost_);
	}

	public String getLogFileName()
	{
		return FMEJob.getLogFileBaseNameFromJobID(this.getID());  // call the static procedure below
	}

	public String getUserName()
	{
		return FMEServerUtils.prettyUpString(this.userName_);
	}

	public static String getLogFileBaseNameFromJobID(long jobID)
	{
		// Depends only on the ID, so the name can be computed without a job object: ID 42 gives
		// job_42.log.
		return ("job_" + String.valueOf(jobID) + ".log");
	}

	public static IFMEJob getJobfromNode(Node jobNode)
	{
		FMEJob job = null;

		// Only the first direct JOB child is used; with none, the result is null rather than an
		// exception.
		Node node = jobNode.selectSingleNode("./JOB");
		if (node != null)
		{
			job = new FMEJob(node);
		}

		return job;
	}


	public static ArrayList<IFMEJob> getJobsFromNode(Node jobsNode)
	{
		ArrayList<IFMEJob> jobs = new ArrayList<IFMEJob>();

		// The raw list's entries are cast to Node one by one; a node without JOB children gives an
		// empty list.
		List<?> nodes = jobsNode.selectNodes("./JOB");
		for (Object obj : nodes)
		{
			Node node = (Node)obj;
			FMEJob job = new FMEJob(node);
			jobs.add(job);
		}

		return jobs;
	}

	public static Element addElement(IFMEJob job, Element root)
			throws FMEServerException
	{
		Element elem = root.addElement("JOB");
		elem.addAttribute("job_id", String.valueOf(job.getID()));
		elem.addAttribute("date_delivered", FMEServerUtils.formatDate(job.getDateDelivered()));
		elem.addAttribute("date_finished", FMEServerUtils.formatDate(job.getDateFinished()));
		elem.addAttribute("date_queued", FMEServerUtils.formatDate(job.getDateQueued()));
		elem.addAttribute("date_started", FMEServerUtils.formatDate(job.getDateStarted()));
		elem.addAttribute("date_submitted", FMEServerUtils.formatDate(job.getDateSubmitted()));
		elem.addAttribute("date_requested_run", FMEServerUtils.formatDate(job.getDateRequested()));
		elem.addAttribute("description", job.getDescription());
		elem.addAttribute("request", job.getRequest());
		elem.addAttribute("fmeengine_name", job.getFMEEngineName());
		elem.addAttribute("fmeengine_host", job.getFMEEngineHost());
		// The status must be non-null here, since toString is called on it directly.
		elem.addAttribute("job_status", job.getJobStatus().toString());

		elem.addAttribute("username", job.getUserName());

		if (jobFinished(job.getJobStatus()))	// the transformation result is only added once the job has finished
		{
			IFMETransformationResult xFormResult = job.getTransformationResult();
			FMETransformationResult.addElement(xFormResult, elem);
		}

		IFMETransformationRequest xFormRequest = job.getTransformationRequest();
		// The request element is always appended, and it comes after the result element whenever
		// one was written.
		FMETransformationRequest.addElement(xFormRequest, elem);

		return elem;
	}

	private static boolean jobFinished(IFMEServerAPIConstants.FMEServerJobStatus status)
	{
		// Exactly these four statuses count as finished; any other constant is treated as still
		// pending, so its job gets no result element.
		return (status == IFMEServerAPIConstants.FMEServerJobStatus.SUCCESS ||
				status == IFMEServerAPIConstants.FMEServerJobStatus.ABORTED ||
				status == IFMEServerAPIConstants.FMEServerJobStatus.FME_FAILURE || 
				status == IFMEServerAPIConstants.FMEServerJobStatus.JOB_FAILURE);
	}
}
