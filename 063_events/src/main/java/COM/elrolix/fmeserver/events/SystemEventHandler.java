package COM.elrolix.fmeserver.events;

import COM.elrolix.fmeserver.SubscriberManager;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEProperty;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.event.IFMESystemEvent;
import COM.elrolix.fmeserver.api.event.IFMESystemEventConfig;
import COM.elrolix.fmeserver.api.event.IFMESystemEventConstants;
import COM.elrolix.fmeserver.api.notification.FMENotification;
import COM.elrolix.fmeserver.api.notification.IFMENotification;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.schedule.FMEScheduleJob;
import COM.elrolix.fmeserver.schedule.FMEStandbyScheduler;
import COM.elrolix.fmeserver.security.FMEAuthorizationHelper;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.ds.FormattedDate;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.quartz.SchedulerException;

/**
 * Handler for processing system events to pseudo-notifications delivered by the
 * SubscriberManager, and for executing any internal operations mapped to system
 * events.
 */
public class SystemEventHandler extends SystemEventManager implements IFMEServerInternalConstants, IFMESystemEventConstants
{
	private final SubscriberManager subscriberManager_;
	private final FMEStandbyScheduler scheduler_;

	/**
	 * All three schedules share one category and differ by job type name. Each setup method
	 * unschedules by this pair before scheduling, so repeated setup leaves one job per type.
	 */
	private final String licExpScheduleCategory = SystemEventManager.class.getName();
	private final String licExpScheduleName = FMEScheduleJob.JobType.SystemEventLicenseExpiry.toString();
	private final String licLowCreditScheduleCategory = SystemEventManager.class.getName();
	private final String licLowCreditScheduleName = FMEScheduleJob.JobType.SystemEventLicenseLowCredit.toString();
	private final String broadcastSystemCheckScheduleCategory = SystemEventManager.class.getName();
	private final String broadcastSystemCheckScheduleName = FMEScheduleJob.JobType.BroadcastSystemCheck.toString();

	public SystemEventHandler(FMEServerDBConnectionPool db, MessageLogger messageLogger, IFMEResourceBundle resourceBundle, SubscriberManager subscriberManager, FMEStandbyScheduler scheduler)
	{
		super(db, messageLogger, resourceBundle);

		subscriberManager_ = subscriberManager;
		scheduler_ = scheduler;
	}

	/**
	 * helper to build a base notification for a system event
	 * @param event system event that was submitted
	 * @param topicName topic name string to register the notification under
	 * @return base notification object for the event
	 */
	private IFMENotification buildNotification(IFMESystemEvent event, String topicName) {
		List<String> topics = new ArrayList<>();
		topics.add(topicName);
		// The header is copied, so adding "message" leaves the event's own header unchanged. A
		// null or empty body adds no "message" entry.
		Map<String, String> message = new HashMap<>(event.getHeader());
		if(StringUtils.isNotEmpty(event.getBody())) {
			message.put("message", event.getBody());
		}
		return new FMENotification(topics, message);
	}

	/**
	 * helper to build a notification for emailer with the configuration options properly setup
	 * @param event system event that was submitted
	 * @param propertyAccessor property accessor object to look up configuration options
	 * @return fully initialized notification object ready to be submitted
	 */
	private IFMENotification buildEmailNotification(IFMESystemEvent event, IFMEPropertyAccessor propertyAccessor) {
		IFMENotification n = buildNotification(event, "systemTopic.SystemEmail");
		Map<String, String> message = n.getMessage();
		// Email settings come from the config's "eventconfigparamvalue" properties; whatever
		// getProperty returns for an absent key is stored as is.
		message.put("email.to", propertyAccessor.getProperty("eventconfigparamvalue", "EMAIL_TO"));
		message.put("email.cc", propertyAccessor.getProperty("eventconfigparamvalue", "EMAIL_CC"));
		message.put("email.bcc", propertyAccessor.getProperty("eventconfigparamvalue", "EMAIL_BCC"));
		message.put("email.subject", propertyAccessor.getProperty("eventconfigparamvalue", "EMAIL_SUBJECT"));
		message.put("email.contentType", propertyAccessor.getProperty("eventconfigparamvalue", "EMAIL_CONTENT_TYPE"));
		message.put("email.body", propertyAccessor.getProperty("eventconfigparamvalue", "EMAIL_TEMPLATE"));
		return n;
	}


	/**
	 * check to see if a topic is present and insert it if it wasn't present
	 * @param topic name of topic to check
	 * @param owner user id of topic owner
	 * @param enabled enabled state of topic
	 * @throws FMEServerException when an error occurs checking for or inserting the topic
	 * @throws SQLException when an error occurs checking or inserting the topic
	 */
	private void initTopicHelper(String topic, UUID owner, boolean enabled) throws FMEServerException, SQLException {
		// A topic is inserted only when the name lookup returns no row. An existing topic keeps
		// its enabled state and permissions.
		try (ResultSet rs = db_.getTopicIDByName(topic)) {
			if (!rs.next()) {
				// topic does not exist, insert it
				db_.insertTopic(topic, topic, enabled);

				// add rbac permissions with specified owner
				FMEAuthorizationHelper.addSecurityPermissions(db_, "Topics", topic, owner);
			}
		}
	}

	/**
	 * check if a system event config exists
	 * @param name name of system event config to check
	 * @return true if event found, false if not found
	 * @throws SQLException if database query fails
	 */
	private boolean systemEventConfigExistsHelper(String name) throws SQLException {
		// Any row with this name counts as existing.
		try(ResultSet rs = db_.getSystemEventConfigByName(name)) {
			if(rs.next())
				return true;
			else
				return false;
		}
	}

	/**
	 * inserts a new system event config along with its configuration properties
	 * @param config system event config to insert
	 * @throws FMEServerException when the config topic cannot be resolved or stored
	 * @throws SQLException when a database operation fails
	 */
	private void insertSystemEventConfigHelper(IFMESystemEventConfig config) throws FMEServerException, SQLException {
		// The config's topic must already resolve to an ID; setupSystemEventConfig creates it
		// first in the same execute block.
		db_.insertSystemEventConfig(config.getName(), config.getTitle(),
				config.getDescription(), config.getIsEnabled(), config.getIsSendEmail(), getTopicIDHelper(config.getTopic()));

		// This must follow the insert directly so the last insert ID refers to the config just
		// added.
		long systemEventConfigID = db_.getSystemEventConfigLastInsertID();

		// config parameter values
		IFMEPropertyAccessor propertyAccessor = config.getPropertyAccessor();

		// clear out any previous properties that may exist
		db_.deleteSystemEventConfigPropsByID(systemEventConfigID);

		// parse prop obj, add config props rows, schemas based on prop type
		for (IFMEProperty property : propertyAccessor.getAllPropertyObjects())
			addSystemEventConfigPropertyHelper(systemEventConfigID, property);
	}

	/**
	 * builds a notification for the event and submits it to the SubscriberManager for
	 * processing, and stores the system event for persistence.
	 * @param event system event object
	 * @throws FMEServerException if notification of the event fails
	 */
	public void submitEvent(IFMESystemEvent event) throws FMEServerException {
		IFMESystemEventConfig config;
		try {
			// Only NOT_FOUND is swallowed, so unregistered events are dropped silently; other
			// lookup failures propagate.
			config = getEventConfig(event.getName());
		} catch (FMEServerException e) {
			// If we don't have this event registered, just ignore it. This way we won't fail and
			// throw errors everywhere when someone submits an unregistered system event.
			if (e.getExceptionType() == FMEServerException.FMEServerExceptionType.NOT_FOUND)
				return;
			throw e;
		}
		// A disabled config sends nothing and records no completed event.
		if (config.getIsEnabled()) {
			// grab the title and description from database as it should be more up-to-date
			event.setHeader("systemEvent.title", config.getTitle());
			event.setHeader("systemEvent.description", config.getDescription());

			// Build the system event notification and submit it to be queued.
			IFMENotification n = buildNotification(event, config.getTopic());
			subscriberManager_.submitNotification(n);

			// We immediately mark system events as completed to ensure that
			// the header and body get saved properly.
			Date eventTime = FormattedDate.parseDateInput((String) event.getHeader().get("time"));

			// convert it to json to insert into DB
			JSONObject jsonHeader = new JSONObject(event.getHeader());
			String msgHeader = jsonHeader.toString();
			final String msgBody = event.getBody();
			// The completed event is written after the notification is queued, so a failed insert
			// does not withdraw the notification.
			execute((ManagerBase.TransactionWithoutReturn) () -> {
                db_.insertCompletedSystemEvent(eventTime, event.getName(), msgHeader, msgBody);
            });
			
			// Build the system event for email and submit it to be queued.
			if (config.getIsSendEmail() && config.getPropertyAccessor() != null) {
				IFMENotification n2 = buildEmailNotification(event, config.getPropertyAccessor());
				subscriberManager_.submitNotification(n2);
			}
		}
	}

	/**
	 * setup notification topic and system event config information to ensure that defined
	 * events are pre-configured and that installed system events can be validated on submission.
	 * @param config required SystemEventConfig object
	 * @param user uuid of the user who created the config (used to track owner permissions)
	 * @throws FMEServerException when database operation fails
	 */
	public void setupSystemEventConfig(IFMESystemEventConfig config, UUID user) throws FMEServerException {
		String topic = config.getTopic();
		String name = config.getName();
		// Topic setup and the insert-or-update run in one execute block; scheduling happens
		// afterwards. A scheduling failure therefore throws after the config is stored.
		execute((ManagerBase.TransactionWithoutReturn) () -> {
            initTopicHelper(topic, user, config.getIsEnabled());

            // First lets see if we have this event in the database
            if (!systemEventConfigExistsHelper(name)) {
                // it doesn't, lets add it
                insertSystemEventConfigHelper(config);
            } else {
                // it exists so lets use it
                updateSystemEventConfigHelper(config);
            }
        });

		// The broadcast check is rescheduled on every call, whatever the config name.
		setupSystemEventScheduledAction(config);

		//Set up the Broadcast check scheduled Action
		setupBroadcastScheduledAction();
	}

	/**
	 * setup a scheduled action for a system event
	 * @param config system event config to schedule action for
	 * @throws FMEServerException when the action cannot be scheduled
	 */
	private void setupSystemEventScheduledAction(IFMESystemEventConfig config) throws FMEServerException {
		// Only these two names have scheduled jobs; any other name schedules nothing here.
		switch (config.getName()) {
			case "SYSTEMEVENT_LICENSE_EXPIRY":
				Map<String, String> jobData = new HashMap<>();
				jobData.put("fme_job_type", FMEScheduleJob.JobType.SystemEventLicenseExpiry.toString());
				try {

					//	unschedule first, we only want to have one job scheduled
					scheduler_.unscheduleTask(licExpScheduleCategory, licExpScheduleName);

					// 24 * 60 * 60 = 86400 seconds.
					int secondsInDay = 24 * 60 * 60;
					// run job every day
					scheduler_.scheduleRepeatForeverTask(licExpScheduleCategory, licExpScheduleName, secondsInDay, jobData);
					msgLogger_.inform(410407);
				} catch (SchedulerException e) {
					// Only SchedulerException is wrapped; message 410409 takes the schedule name
					// and the cause's message.
					throw new FMEServerException(msgLogger_.getMessageResourceString(410409, new Object[]{licExpScheduleName, e.getLocalizedMessage()}));
				}
				break;

			case "SYSTEMEVENT_LICENSE_LOWCREDIT":

				Map<String, String> licenseJobData = new HashMap<>();
				licenseJobData.put("fme_job_type", FMEScheduleJob.JobType.SystemEventLicenseLowCredit.toString());
				try {

					//	unschedule first, we only want to have one job scheduled
					scheduler_.unscheduleTask(licLowCreditScheduleCategory, licLowCreditScheduleName);

					// 60 * 60 = 3600 seconds.
					int secondsInHour = 60 * 60;
					// run job every hour
					scheduler_.scheduleRepeatForeverTask(licLowCreditScheduleCategory, licLowCreditScheduleName, secondsInHour, licenseJobData);
					msgLogger_.inform(410408);
				} catch (SchedulerException e) {
					throw new FMEServerException(msgLogger_.getMessageResourceString(410409, new Object[]{licLowCreditScheduleName, e.getLocalizedMessage()}));
				}
				break;
		}
	}

	/**
	 * sets up scheduled action for broadcast system check
	 * @throws FMEServerException on error when setting up schedule
	 */
	private void setupBroadcastScheduledAction() throws FMEServerException {
		Map<String, String> jobData = new HashMap<>();
		jobData.put("fme_job_type", FMEScheduleJob.JobType.BroadcastSystemCheck.toString());
		try {

			//	unschedule first, we only want to have one job scheduled
			scheduler_.unscheduleTask(broadcastSystemCheckScheduleCategory, broadcastSystemCheckScheduleName);

			// 12 * 60 * 60 = 43200 seconds.
			int intervalInSeconds = 12 * 60 * 60;
			// run job every twelve hours
			scheduler_.scheduleRepeatForeverTask(broadcastSystemCheckScheduleCategory, broadcastSystemCheckScheduleName, intervalInSeconds, jobData);
			// The interval is also passed to the log message.
			msgLogger_.inform(408835, intervalInSeconds);
		} catch (SchedulerException e) {
			throw new FMEServerException(msgLogger_.getMessageResourceString(410409, new Object[]{broadcastSystemCheckScheduleName, e.getLocalizedMessage()}));
		}
	}
}
