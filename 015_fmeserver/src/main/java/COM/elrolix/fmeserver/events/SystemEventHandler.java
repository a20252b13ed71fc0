/*
 * Turns system events into notifications and keeps each event's stored configuration and recurring
 * scheduler jobs in place. submitEvent looks up the configuration by event name and returns
 * without action when none exists or it is disabled. Otherwise it stamps the title and description
 * into the event header, notifies the configured topic, records the completed event in one
 * transaction, and may send a second notification for e-mail. setupSystemEventConfig creates the
 * topic if missing and inserts or updates the configuration in one transaction. It then
 * reschedules the matching license job and the broadcast system check.
 */
package COM.elrolix.fmeserver.events;

import COM.elrolix.fmeserver.SubscriberManager;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerUtils;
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
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.quartz.SchedulerException;

/**
 * SystemEventHandler centralizes the system event handling.
 * It can: 
 *   1) set up a system event configuration together with its scheduled jobs
 *   2) submit system events as notifications (and optionally as e-mail)
 */
public class SystemEventHandler extends SystemEventManager implements IFMEServerInternalConstants, IFMESystemEventConstants {
	
	/**
	 * Receives every notification built here; it is set only by the constructor.
	 */
	private SubscriberManager subscriberManager_;
	/**
	 * Jobs are identified by a category and name pair, and each setup unschedules that same pair
	 * before scheduling it again.
	 */
	private FMEStandbyScheduler scheduler_;
	
	// hard-code definition of scheduled jobs that sending system event
	private final String licExpScheduleCategory = SystemEventManager.class.getName();
	/**
	 * All three categories use SystemEventManager's class name, so the jobs are told apart by
	 * name, which is also the job type string put in the job data.
	 */
	private final String licExpScheduleName = FMEScheduleJob.JobType.SystemEventLicenseExpiry.toString();
	
	private final String licLowCreditScheduleCategory = SystemEventManager.class.getName();
	private final String licLowCreditScheduleName = FMEScheduleJob.JobType.SystemEventLicenseLowCredit.toString();

	private final String broadcastSystemCheckScheduleCategory = SystemEventManager.class.getName();
	private final String broadcastSystemCheckScheduleName = FMEScheduleJob.JobType.BroadcastSystemCheck.toString();
	

	public SystemEventHandler(FMEServerDBConnectionPool db, MessageLogger messageLogger, IFMEResourceBundle resourceBundle, 
			SubscriberManager subscriberManager, FMEStandbyScheduler scheduler) 
	{
		super(db, messageLogger, resourceBundle);
		subscriberManager_ = subscriberManager;
		scheduler_ = scheduler;
	}

	/**
	 * The header is copied into a fresh HashMap, so later puts on the notification map leave the
	 * event's header unchanged. The body goes under "message" only when it is non-empty. For an
	 * empty body, the message holds just the header keys.
	 */
	private IFMENotification buildNotification(IFMESystemEvent event, String topicName) {
		List<String> topics = new ArrayList<String>();
		topics.add(topicName);
		
		Map<String, String> message = new HashMap<String, String>(event.getHeader());
		
		if(StringUtils.isNotEmpty(event.getBody())) {
			message.put("message", event.getBody());
		}
		
		IFMENotification notification = new FMENotification(topics, message);
		
		return notification;
	}

	/**
	 * Routes the copy to the fixed topic "systemTopic.SystemEmail" and adds the recipients,
	 * subject, content type and template. These are read from the configuration's
	 * "eventconfigparamvalue" properties and written into the map that getMessage returns on the
	 * same notification.
	 */
	private IFMENotification buildEmailNotification(IFMESystemEvent event, IFMEPropertyAccessor propertyAccessor) {
		IFMENotification baseNotification = buildNotification(event, "systemTopic.SystemEmail");
		
		Map<String, String> message = baseNotification.getMessage();
		
		message.put("email.to", propertyAccessor.getProperty("eventconfigparamvalue", "EMAIL_TO"));
		message.put("email.cc", propertyAccessor.getProperty("eventconfigparamvalue", "EMAIL_CC"));
		message.put("email.bcc", propertyAccessor.getProperty("eventconfigparamvalue", "EMAIL_BCC"));
		message.put("email.subject", propertyAccessor.getProperty("eventconfigparamvalue", "EMAIL_SUBJECT"));
		message.put("email.contentType", propertyAccessor.getProperty("eventconfigparamvalue", "EMAIL_CONTENT_TYPE"));
		message.put("email.body", propertyAccessor.getProperty("eventconfigparamvalue", "EMAIL_TEMPLATE"));
		
		return baseNotification;

	}
	
	public void submitEvent(IFMESystemEvent event) throws FMEServerException {
		
		// get the configuration based on the name
		final IFMESystemEventConfig config;
			
		try {
			config = getEventConfig(event.getName());
		} catch(FMEServerException fme) {
			// NOT_FOUND means the event has no stored configuration, so it is dropped silently;
			// any other lookup failure reaches the caller.
			if(fme.getExceptionType() == FMEServerException.FMEServerExceptionType.NOT_FOUND) {
				//Event not registered, just stop here
				return;
			} else {
				throw fme;
			}
		}
		
		// no need to do more if the event configuation is set to disabled.
		if(config.getIsEnabled()) {
		
			//First set some header information
			event.setHeader("systemEvent.title", config.getTitle());
			// Both headers are set before the notifications are built and the header is
			// serialized, so the topic notification, the e-mail and the stored record all carry
			// them.
			event.setHeader("systemEvent.description", config.getDescription());
			
			//Build notification and submit it to subscriber manager
			final IFMENotification systemEventNotification = buildNotification(event, config.getTopic());
			// The topic notification goes out before the database record is written, so a failed
			// insert does not withdraw it.
			this.subscriberManager_.submitNotification(systemEventNotification);
			
			// The "time" header must be a String that parseDateInput accepts; the cast fails on
			// any other type.
			final Date eventTime = FMEServerUtils.parseDateInput((String)event.getHeader().get("time"));
			// The whole header, including the title and description added above, is stored as JSON
			// text.
			final JSONObject jsonHeader = new JSONObject(event.getHeader());
			final String msgHeader = jsonHeader.toString();
			final String msgBody = event.getBody();
			
			// Record the completed system event
			execute(new ManagerBase.TransactionWithoutReturn() {
				@Override
				public void execute() throws FMEServerException, SQLException {
					// Runs inside ManagerBase's transaction helper; the captured final locals let
					// the anonymous class reach the values.
					db_.insertCompletedSystemEvent(eventTime, event.getName(), msgHeader, msgBody);
				}
			});
			
			//Build email notification and submit it to subscriber manager
			if(config.getIsSendEmail() && config.getPropertyAccessor() != null) {
				// Sent only when the config asks for e-mail and has properties to read recipients
				// from, and only after the record was written.
				final IFMENotification systemEmailNotification = buildEmailNotification(event, config.getPropertyAccessor());
				this.subscriberManager_.submitNotification(systemEmailNotification);
			}
			
		}
	}
	
	/**
	 * The config is matched by name, so calling this again with the same name updates the stored
	 * row instead of adding one.
	 */
	public void setupSystemEventConfig(final IFMESystemEventConfig config, final String user) throws FMEServerException {
		
		final String topic = config.getTopic();
		final String name = config.getName();
		
		// insert the required topic 
		// insert system event config
		execute(new ManagerBase.TransactionWithoutReturn() {
			@Override
			public void execute() throws FMEServerException, SQLException {
				// The topic must exist first because the config insert looks up its topic ID. The
				// enabled flag applies only when the topic is newly created.
				initTopicHelper(topic, user, config.getIsEnabled());//topic is set up before the event config
				
				// An existing name means update, otherwise insert, which keeps one row per event
				// name.
				if(!systemEventConfigExistsHelper(name)) {
					insertSystemEventConfigHelper(config);
				} else {
					updateSystemEventConfigHelper(config);
				}

			}
		});
		
		//Now set up schedule
		setupSystemEventScheduledAction(config);
		
		//Also set up broadcast system check
		setupBroadcastScheduledAction();
		
	}
	
	
	/**
	 * Only the two license event names get a job; any other name falls through to the default
	 * case. A scheduler failure becomes an FMEServerException built from message 410409 with the
	 * job name and the scheduler's text.
	 */
	private void setupSystemEventScheduledAction(IFMESystemEventConfig config) throws FMEServerException {
		
		final String name = config.getName();
		
		switch(name) {
		case "SYSTEMEVENT_LICENSE_EXPIRY":
		{
			//every day fire the license monitor event
			Map<String, String> jobData = new HashMap<String, String>();
			jobData.put("fme_job_type", FMEScheduleJob.JobType.SystemEventLicenseExpiry.toString());
			
			try {
				scheduler_.unscheduleTask(licExpScheduleCategory, licExpScheduleName);
				// 24*3600 gives 86,400 seconds between runs.
				final int secondsInDay = 24*3600;				
				scheduler_.scheduleRepeatForeverTask(licExpScheduleCategory, licExpScheduleName, secondsInDay, jobData);
				msgLogger_.inform(410407);
			} catch (SchedulerException se) {
				throw new FMEServerException(msgLogger_.getMessageResourceString(410409, new Object[]{licExpScheduleName, se.getLocalizedMessage()}));
			}
			
			break;
		}
		case "SYSTEMEVENT_LICENSE_LOWCREDIT":
		{
			//every hour fire the credit monitor event
			Map<String, String> jobData = new HashMap<String, String>();
			jobData.put("fme_job_type", FMEScheduleJob.JobType.SystemEventLicenseLowCredit.toString());
			
			try {
				scheduler_.unscheduleTask(licLowCreditScheduleCategory, licLowCreditScheduleName);
				// 3,600 seconds gives an hourly run.
				final int secondsInHour = 3600;				
				scheduler_.scheduleRepeatForeverTask(licLowCreditScheduleCategory, licLowCreditScheduleName, secondsInHour, jobData);
				msgLogger_.inform(410408);
			} catch (SchedulerException se) {
				throw new FMEServerException(msgLogger_.getMessageResourceString(410409, new Object[]{licLowCreditScheduleName, se.getLocalizedMessage()}));
			}
			
			break;
		}
		// Other event names need no recurring job of their own.
		default:
		{
			//do nothing
			break;	
		}
		}
		
	}
	
	// every 12 hours fire the broadcast system check
	private void setupBroadcastScheduledAction() throws FMEServerException {
		// Reset on every setup call, whichever event is being configured, with 12*3600 = 43,200
		// seconds between runs; the interval is also logged.
		Map<String, String> jobData = new HashMap<String, String>();
		jobData.put("fme_job_type", FMEScheduleJob.JobType.BroadcastSystemCheck.toString());
		
		try {
			scheduler_.unscheduleTask(broadcastSystemCheckScheduleCategory, broadcastSystemCheckScheduleName);
			final int intervalInSeconds = 12*3600;				
			scheduler_.scheduleRepeatForeverTask(broadcastSystemCheckScheduleCategory, broadcastSystemCheckScheduleName, intervalInSeconds, jobData);
			msgLogger_.inform(408835, intervalInSeconds);
		} catch (SchedulerException se) {
			throw new FMEServerException(msgLogger_.getMessageResourceString(410409, new Object[]{broadcastSystemCheckScheduleName, se.getLocalizedMessage()}));
		}
	}
	
	/**
	 * Creates the topic only when the name lookup returns no row, passing the name for both of
	 * insertTopic's first two arguments. Only then does the setup user get permissions on it; an
	 * existing topic keeps its enabled state and permissions.
	 */
	private void initTopicHelper(String topic, String user, boolean enableTopic) throws FMEServerException, SQLException {
		// insert the required topic
		try(ResultSet rs = db_.getTopicIDByName(topic)) {
			if(!rs.next()) {
				db_.insertTopic(topic, topic, enableTopic);
				//add the current user to the created topic
				FMEAuthorizationHelper.addSecurityPermissions(db_, "Topics", topic, user);
			}
		}
	}
	
	/**
	 * Any returned row counts as existing; the result set is closed by try-with-resources on both
	 * paths.
	 */
	private boolean systemEventConfigExistsHelper(String name) throws SQLException {
		try(ResultSet rs = db_.getSystemEventConfigByName(name)) {
			if(!rs.next()) {
				return false;
			}
	
			return true;
		}
	}
	
	/**
	 * The new row's ID is read right after the insert within the caller's transaction. Properties
	 * under that ID are cleared, then each property object is added back one by one.
	 */
	private void insertSystemEventConfigHelper(IFMESystemEventConfig config) throws FMEServerException, SQLException {
		
		db_.insertSystemEventConfig(
				config.getName(), 
				config.getTitle(), 
				config.getDescription(), 
				config.getIsEnabled(), 
				config.getIsSendEmail(), 
				getTopicIDHelper(config.getTopic()));
		
		long systemEventConfigID = db_.getSystemEventConfigLastInsertID();
		
		IFMEPropertyAccessor propertyAccessor = config.getPropertyAccessor();
		
		db_.deleteSystemEventConfigPropsByID(systemEventConfigID);
		
		for(IFMEProperty property : propertyAccessor.getAllPropertyObjects()) {
			addSystemEventConfigPropertyHelper(systemEventConfigID, property);
		}
	}
	
}
