/*
 * Builds and publishes notifications about finished jobs. The constructor reads the configured
 * success and failure topics and the web host once. The public submitNotification first picks
 * topics from the job status and the job's NM directives, then branches. Jobs submitted by
 * automation get a MessageBuilder-based AutomationNotification, which goes to the job router's
 * remote engine queue in remote engine mode and to FMENotificationClient otherwise. Other jobs get
 * a flat key/value map of job fields, directives and parsed result properties. The static
 * checkMergeGroupCompletion separately forwards correlation data for automation jobs that carry a
 * correlation ID.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.FMETransformationResult;
import COM.elrolix.fmeserver.api.IFMEServerAPIConstants.FMEServerJobStatus;
import COM.elrolix.fmeserver.api.automation.MessageBuilder;
import COM.elrolix.fmeserver.api.notification.FMENotificationManager;
import COM.elrolix.fmeserver.automation.AutomationNotification;
import COM.elrolix.fmeserver.notifications.FMENotificationClient;
import COM.elrolix.fmeserver.remoteengine.RemoteEngineAutomationNotification;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class JobNotificationClient {

	/**
	 * These are NM directive keys, not topic names. getTopicsToNotify also tries indexed forms
	 * such as jobsuccess_topic{0}.
	 */
	private final static String kJobSuccessTopic = "jobsuccess_topic";
	private final static String kJobFailureTopic = "jobfailure_topic";
	private final String logPath;
	private final boolean remoteEngineMode;
	private final FMEServerJobRouter jobRouter;
	private final String configPropNotifyJobSuccess;
	private final String configPropNotifyJobFailure;
	private final String webServerHostname;

	/**
	 * Configuration is read once here, so these final fields keep the values current at
	 * construction.
	 */
	JobNotificationClient (String logPath, boolean remoteEngineMode, FMEServerJobRouter jobRouter){
		Configuration configuration = Configuration.configuration();
		this.logPath = logPath;
		this.remoteEngineMode = remoteEngineMode;
		this.jobRouter = jobRouter;
		this.configPropNotifyJobSuccess = configuration.topic(Configuration.EventType.JobSuccess);
		this.configPropNotifyJobFailure = configuration.topic(Configuration.EventType.JobFailure);
		this.webServerHostname = configuration.webHost();
	}

 	/**
 	 * Topics are computed before branching. The plain path sends nothing when the list is empty,
 	 * but the automation path still builds and submits its notification.
 	 */
 	public void submitNotification (JobRequest job) throws FMEServerException {
		List<String> topicNames = getTopicsToNotify(job.getJobStatus(), job.getNMDirectives());
		if (job.submittedByAutomation()) {
			submitAutomationNotification(topicNames, job);
		} else {
			submitNotification(topicNames, job);
		}
	}

	/**
	 * A null or empty configured topic is skipped instead of being added as a topic.
	 */
	private boolean validProp(String prop) {
		return (prop != null && prop.length() != 0);
	}

	private void submitNotification (List<String> topicNames, JobRequest job) throws FMEServerException {
		Map<String,String> nmDirectives = job.getNMDirectives();
		if (topicNames.size() > 0) {
			// Hashtable rejects null keys and values, so a null keyword, repository, workspace or
			// formatted date here throws NullPointerException.
			Map<String,String> notificationMsg = new Hashtable<String,String>();
			notificationMsg.put("id", String.valueOf(job.getJobID()));
			notificationMsg.put("requestKeyword", job.getKeyword());
			notificationMsg.put("timeRequested", Utils.formatDate(job.getDateQueued()));
			notificationMsg.put("timeStarted", Utils.formatDate(job.getDateStarted()));
			notificationMsg.put("timeFinished", Utils.formatDate(job.getDateFinished()));
			notificationMsg.put("logHome", this.logPath);
			notificationMsg.put("repository",job.getRepositoryName());
			notificationMsg.put("workspace",job.getWorkspaceName());
			// Directives are copied after the fixed fields, so a directive named, for example,
			// "id" overwrites the job ID. Result properties copied later can overwrite both.
			for(Map.Entry<String, String> nmDirectiveElement : nmDirectives.entrySet()) {
				notificationMsg.put(nmDirectiveElement.getKey(),nmDirectiveElement.getValue());
			}

			// only send workspace information to local subscriber if job is successful
			if (job.getKeyword().equals("WORKSPACE_SUBSCRIBER") && job.getJobStatus() != FMEServerJobStatus.SUCCESS) {
				notificationMsg.remove("subscriber_folder");
			}
			long jobId = job.getJobID();

			// Long.toString keeps MessageFormat from applying locale grouping, which would turn
			// job 12345 into "12,345". For host HOST and job 42 the result is
			// HOST/fmerest/v3/transformations/jobs/id/42/log.
			String url = MessageFormat.format(
					"{0}/fmerest/v3/transformations/jobs/id/{1}/log", webServerHostname, Long.toString(jobId));

			notificationMsg.put("logUrl", url);

			String resultString = job.getResult();
			// Prefixing "result=" makes the raw result string parse as the value of a result key.
			// The loop then skips that key, compared case-insensitively, and keeps the remaining
			// properties.
			FMETransformationResult fmeResult = new FMETransformationResult("result=" + resultString);
			Map<String,String> resultProps = fmeResult.getAllProperties();
			for (Map.Entry<String, String> resultPropsElement : resultProps.entrySet()) {
				String resultKey = resultPropsElement.getKey();
				if (!resultKey.equalsIgnoreCase("result")) {
					// A NotificationLocation result property is stored as subscriber_folder. This
					// can put the key back even after the failed WORKSPACE_SUBSCRIBER case above
					// removed it.
					if (resultKey.equalsIgnoreCase("NotificationLocation")) {
						notificationMsg.put("subscriber_folder", resultPropsElement.getValue());
					} else {
						notificationMsg.put(resultKey, resultPropsElement.getValue());
					}
				}
			}

			FMENotificationClient.submitNotification(topicNames, notificationMsg);
		}
	}

	public static AutomationNotification createAutomationNotification(List<String> topicNames, JobRequest job)
			throws FMEServerException {
		// The log path keeps the FME_SHAREDRESOURCE_LOG placeholder unexpanded and appends a file
		// name derived from the job ID.
		String logFilePath = "$(FME_SHAREDRESOURCE_LOG)" + FMEServerUtils.getLogFileNameFromJobID(job.getJobID());
		String statusMessage = FMETransformationResult.parseResultString(job.getResult()).get("StatusMessage");
		MessageBuilder builder = MessageBuilder.create("job")

				// Keep the original notification from the submitted job.
				.addOriginal(job.getInputNotification())

				.addContent(FMENotificationManager.createJobMessage(job.getJobID(), job.getDateQueued(),
						job.getDateStarted(), job.getDateFinished(), job.getJobStatus().toString(),
						statusMessage, job.getRepositoryName(), job.getWorkspaceName(), logFilePath));

		// Any status other than SUCCESS, including ABORTED, marks the message with a DeadLetter
		// error carrying the result's StatusMessage.
		if (!job.getJobStatus().equals(FMEServerJobStatus.SUCCESS)) {
			builder.addError("DeadLetter", statusMessage);
		}

		Map<String, String> message = builder.build();
		UUID eventId = job.getEventId();
		UUID correlationId = job.getCorrelationId().orElse(null);
		List<UUID> correlationIds = job.getCorrelationIds();
		// The notification waits only when the job has a correlation ID; checkMergeGroupCompletion
		// applies the same rule.
		boolean wait = correlationId != null;

		return new AutomationNotification(topicNames, message, eventId, correlationId, correlationIds, wait);
	}

	private void submitAutomationNotification(List<String> topicNames, JobRequest job)
			throws FMEServerException {

		AutomationNotification jobNotification = createAutomationNotification(topicNames, job);

		Map<String, String> message = jobNotification.getMessage();
		UUID eventId = jobNotification.getEventId();
		UUID correlationId = jobNotification.getCorrelationId();
		List<UUID> correlationIds = jobNotification.getCorrelationIds();
		boolean wait = jobNotification.isWait();

		// The wait flag is not passed to RemoteEngineAutomationNotification. In remote mode it
		// only decides whether the source job directive is copied into the message.
		if (remoteEngineMode) {
			if (wait) {
				// Carry the source job NM directive over into the message.
				message.put("remoteengine.sourceJob",
						job.getNMDirectives().get("remoteengine.sourceJob"));
			}

			jobRouter.getRemoteEngineNotificationQueue().submitNotification(new RemoteEngineAutomationNotification(
					topicNames, message, eventId, correlationId, correlationIds));
		} else {
			FMENotificationClient.submitAutomationNotification(topicNames, message, eventId, correlationId, correlationIds, wait);
		}
	}

	/**
	 * Returns without doing anything for jobs not submitted by automation and for jobs without a
	 * correlation ID. UUID.fromString throws IllegalArgumentException when the source ID is not in
	 * UUID form.
	 */
	public static void checkMergeGroupCompletion(JobRequest job) throws FMEServerException {
		if (!job.submittedByAutomation()) {
			return;
		}

		UUID correlationId = job.getCorrelationId().orElse(null);
		boolean wait = correlationId != null;
		if (!wait) {
			return;
		}

		UUID sourceId = UUID.fromString(job.getSourceID());
		String sourceType = job.getSourceType();
		UUID eventId = job.getEventId();
		List<UUID> correlationIds = job.getCorrelationIds();

		FMENotificationClient.checkMergeGroupCompletion(sourceId, sourceType, eventId, correlationId, correlationIds);
	}

	private List<String> getTopicsToNotify (FMEServerJobStatus jobStatus, Map<String,String> nmDirectives) {
		List<String> topics = new ArrayList<String>();

		// Check for NM directives in the request on what topic to publish the notification for
		String topicKeyword = null;
		// Statuses other than the four listed leave topicKeyword null, so the result is always an
		// empty list for them.
		switch(jobStatus) {
			case SUCCESS:
				topicKeyword = kJobSuccessTopic;
				if (validProp(this.configPropNotifyJobSuccess)) {
					topics.add(this.configPropNotifyJobSuccess);
				}
				break;
			case FME_FAILURE:
			case JOB_FAILURE:
			case ABORTED:
				topicKeyword = kJobFailureTopic;
				if (validProp(this.configPropNotifyJobFailure)) {
					topics.add(this.configPropNotifyJobFailure);
				}
				break;
			default:
				break;
		}
		// A plain directive such as jobfailure_topic wins, and the indexed forms are then ignored.
		// Duplicates are not removed, so a directive naming the configured topic sends it twice.
		if (topicKeyword != null && nmDirectives.size() > 0) {
			String topic = nmDirectives.get(topicKeyword);
			if (topic != null) {
				topics.add(topic);
			} else {
				int i = 0;
				String topicValue;
				do {
					// The scan starts at {0} and stops at the first missing index. With {0}, {1}
					// and {3} set, it adds {0} and {1}, fails on {2}, and never reaches {3}.
					topicValue = nmDirectives.get(topicKeyword + "{" + i + "}");
					if (topicValue != null) {
						topics.add(topicValue);
					}

					i++;
				} while (topicValue != null);
			}
		}

		return topics;
	}

}
