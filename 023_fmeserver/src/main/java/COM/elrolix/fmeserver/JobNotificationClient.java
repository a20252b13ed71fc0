/*
 * Turns a finished JobRequest into a notification and sends it through FMENotificationClient.
 * submitNotification(JobRequest) first picks topics from the job status: a topic from
 * Configuration, plus any topics named in the job's NM directives. It then takes one of two paths.
 * Automation jobs get a MessageBuilder message holding the original input notification. Other jobs
 * get a flat key/value map of job times, directives, log URL and result properties. The configured
 * topics and web host are read once in the constructor and reused for every job.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.FMETransformationResult;
import COM.elrolix.fmeserver.api.IFMEServerAPIConstants;
import COM.elrolix.fmeserver.api.automation.MessageBuilder;
import COM.elrolix.fmeserver.api.notification.FMENotificationManager;
import COM.elrolix.fmeserver.notifications.FMENotificationClient;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 *  This class is responsible for formatting job result information and submitting it
 *  as notifications.
 */
class JobNotificationClient {

	/**
	 * These are directive keys, not topic names. getTopicsToNotify looks them up in the job's NM
	 * directives, either exactly or with an index suffix such as "{0}".
	 */
	private static final String kJobSuccessTopic = "jobsuccess_topic";
	private static final String kJobFailureTopic = "jobfailure_topic";

	private String logPath_;
	private String configPropNotifyJobSuccess_;
	private String configPropNotifyJobFailure_;
	private String webServerHostname_;

	/**
	 * Configuration is read here, once per instance. Later configuration changes are not picked up
	 * by an existing client.
	 */
	JobNotificationClient(String logPath) {
		Configuration configuration = Configuration.configuration();

		logPath_ = logPath;
		configPropNotifyJobSuccess_ = configuration.topic(Configuration.EventType.JobSuccess);
		configPropNotifyJobFailure_ = configuration.topic(Configuration.EventType.JobFailure);
		webServerHostname_ = configuration.webHost();
	}


	void submitNotification(JobRequest job) throws FMEServerException {

		List<String> topicNames = getTopicsToNotify(job.getJobStatus(), job.getNMDirectives());

		if (job.submittedByAutomation()) {
			submitAutomationNotification(topicNames, job);
		} else {
			submitNotification(topicNames, job);
		}
	}
	
	private boolean validProp(String prop) {
		return prop != null && prop.length() != 0;
	}

	/**
	 * Sends nothing when no topic was found.
	 */
	private void submitNotification(List<String> topicNames, JobRequest job) throws FMEServerException {

		Map<String, String> nmDirectives = job.getNMDirectives();

		if (topicNames.size() > 0) {
			// Add job information to notification message.
			Map<String, String> notificationMsg = new Hashtable<String, String>();

			notificationMsg.put("id", String.valueOf(job.getJobID()));
			notificationMsg.put("requestKeyword", job.getKeyword());
			notificationMsg.put("timeRequested", Utils.formatDate(job.getDateQueued()));
			notificationMsg.put("timeStarted", Utils.formatDate(job.getDateStarted()));
			notificationMsg.put("timeFinished", Utils.formatDate(job.getDateFinished()));
			notificationMsg.put("logHome", logPath_);
			notificationMsg.put("repository", job.getRepositoryName());
			notificationMsg.put("workspace", job.getWorkspaceName());

			
			// Copy the NM directives into the notification message.
			// For failed workspace subscriber jobs the "subscriber_folder" entry is removed.

			for (Map.Entry<String, String> nmDirectiveElement : nmDirectives.entrySet()) {
				notificationMsg.put(nmDirectiveElement.getKey(), nmDirectiveElement.getValue());
			}
			
			// This removal runs before the result properties are merged. A NotificationLocation in
			// the result therefore still puts "subscriber_folder" back.
			if (job.getKeyword().equals("WORKSPACE_SUBSCRIBER") && (job.getJobStatus() != IFMEServerAPIConstants.FMEServerJobStatus.SUCCESS) )
			{
				notificationMsg.remove("subscriber_folder");
			}

			// Should be in the form: http(s)://<webserver hostname>/fmerest/v3/transformations/jobs/id/12345/log
			long jobId = job.getJobID();
			String url = MessageFormat.format("{0}/fmerest/v3/transformations/jobs/id/{1}/log", webServerHostname_, Long.toString(jobId));
			notificationMsg.put("logUrl", url);

			String resultString = job.getResult();
			// The "result=" prefix makes the raw result string parse as a "result" property. The
			// loop below skips that property and merges every other one, overwriting earlier keys.
			FMETransformationResult fmeResult = new FMETransformationResult("result=" + resultString);
			Map<String, String> resultProps = fmeResult.getAllProperties();
			for (Map.Entry<String, String> resultPropsElement : resultProps.entrySet()) {
				String resultKey = resultPropsElement.getKey();
				if (resultKey.equalsIgnoreCase("result")) {
					continue;
				} else if (resultKey.equalsIgnoreCase("NotificationLocation")) {
					notificationMsg.put("subscriber_folder", resultPropsElement.getValue());
				} else {
					notificationMsg.put(resultKey, resultPropsElement.getValue());
				}
			}

			FMENotificationClient.submitNotification(topicNames, notificationMsg);
		}
	}


	private void submitAutomationNotification(List<String> topicNames, JobRequest job) throws FMEServerException {

		String logFilePath = "$(FME_SHAREDRESOURCE_LOG)" + FMEServerUtils.getLogFileNameFromJobID(job.getJobID());
		// This is null when the result has no StatusMessage.
		String statusMessage = (String) FMETransformationResult.parseResultString(job.getResult()).get("StatusMessage");
		
		MessageBuilder builder = MessageBuilder.create("job").addOriginal(job.getInputNotification())
				.addContent(FMENotificationManager.createJobMessage(
						job.getJobID(), 
						job.getDateQueued(), 
						job.getDateStarted(),
						job.getDateFinished(), 
						job.getJobStatus().toString(), 
						statusMessage, 
						job.getRepositoryName(),
						job.getWorkspaceName(), 
						logFilePath));

		// Any status other than SUCCESS, including ABORTED, marks the message with a DeadLetter
		// error.
		if (!job.getJobStatus().equals(IFMEServerAPIConstants.FMEServerJobStatus.SUCCESS)) {
			builder.addError("DeadLetter", statusMessage);
		}

		// UUID.fromString throws IllegalArgumentException if the correlation ID is not in UUID
		// form, so nothing is sent.
		UUID correlationId = UUID.fromString(job.getCorrelationId());
		FMENotificationClient.submitAutomationNotification(topicNames, builder.build(), correlationId);
	}


	private List<String> getTopicsToNotify(IFMEServerAPIConstants.FMEServerJobStatus jobStatus,
			Map<String, String> nmDirectives) {

		List<String> topics = new ArrayList<String>();

		String topicKeyword = null;

		// Statuses not listed here leave topicKeyword null, so no topics are returned at all, not
		// even from directives.
		switch (jobStatus) {
		case SUCCESS:
			topicKeyword = kJobSuccessTopic;
			if (validProp(configPropNotifyJobSuccess_)) {
				topics.add(configPropNotifyJobSuccess_);
			}
			break;
		case FME_FAILURE:
		case JOB_FAILURE:
		case ABORTED:
			topicKeyword = kJobFailureTopic;
			if (validProp(configPropNotifyJobFailure_)) {
				topics.add(configPropNotifyJobFailure_);
			}
			break;
		default:
			break;
		}

		// Check NM Directives for the parameters.
		if ((topicKeyword != null) && (nmDirectives.size() > 0)) {
			String topicValue = nmDirectives.get(topicKeyword);
			if (topicValue != null) {
				topics.add(topicValue);
			} else {
				// Check for variants on the topic to get multiple topics.
				int i = 0;
				// An exact key wins over indexed keys. Otherwise "jobfailure_topic{0}", "{1}" and
				// so on are read until the first missing index. With {0} and {2} set but not {1},
				// only {0} is added. A directive topic equal to the configured one is added twice.
				do {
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
