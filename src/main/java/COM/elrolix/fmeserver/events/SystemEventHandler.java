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
import COM.elrolix.fmeserver.schedule.FMEStandbyScheduler;
import COM.elrolix.fmeserver.security.FMEAuthorizationHelper;
import COM.elrolix.quartz.jobs.JobType;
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

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.quartz.SchedulerException;

/**
 * Sends configured system events as topic notifications and optional emails, stores each sent
 * event, and keeps the scheduled checks for license expiry, low credit and broadcast running.
 */
public class SystemEventHandler extends SystemEventManager implements IFMEServerInternalConstants,IFMESystemEventConstants{
	
	private final SubscriberManager subscriberManager_;
	private final FMEStandbyScheduler scheduler_;	
	/**
	 * All three schedules share one category; the job type names alone keep them apart, so they
	 * must stay distinct.
	 */
	private final String licExpScheduleCategory = SystemEventManager.class.getName();
	private final String licExpScheduleName = JobType.SystemEventLicenseExpiry.toString();
	private final String licLowCreditScheduleCategory = SystemEventManager.class.getName();
	private final String licLowCreditScheduleName = JobType.SystemEventLicenseLowCredit.toString();
	private final String broadcastSystemCheckScheduleCategory = SystemEventManager.class.getName();
	private final String broadcastSystemCheckScheduleName = JobType.BroadcastSystemCheck.toString();
	
	public SystemEventHandler(FMEServerDBConnectionPool db, MessageLogger messageLogger, IFMEResourceBundle resourceBundle, 
			SubscriberManager subscriberManager, FMEStandbyScheduler scheduler) {
		super(db, messageLogger, resourceBundle);
		
		subscriberManager_ = subscriberManager;
		scheduler_ = scheduler;
	}
	
	/**
	 * Build a FMENotification of a system event
	 * 
	 * @param event IFMESystemEvent the system event object
	 * @param topicName String the name of the topic
	 */
	private IFMENotification buildNotification(IFMESystemEvent event, String topicName){
		List<String> topics = new ArrayList<String>();
		topics.add(topicName);
		
		//Create the notification object
		Map<String,String> message = new HashMap<String,String> (event.getHeader());
		
		// The "message" key is left out, not set empty, when the body is null or empty.
		if (StringUtils.isNotEmpty(event.getBody())) {
			message.put("message", event.getBody());
		}
		
		return new FMENotification(topics, message);
	}
	
	/**
	 * Build a FMENotification of a email with system event information
	 * 
	 * @param event IFMESystemEvent the system event object
	 * @param propertyAccessor IFMEPropertyAccessor the properties for system event config
	 */
	private IFMENotification buildEmailNotification(IFMESystemEvent event, IFMEPropertyAccessor propertyAccessor){
		//Create a system email object
		IFMENotification baseNotification = buildNotification(event, "systemTopic.SystemEmail");
		
		Map<String, String> message = baseNotification.getMessage();
		
		//Put event information into email dynamic fields.
		message.put("email_to", propertyAccessor.getProperty("eventconfigparamvalue","EMAIL_TO"));
		message.put("email_cc", propertyAccessor.getProperty("eventconfigparamvalue","EMAIL_CC"));
		message.put("email_bcc", propertyAccessor.getProperty("eventconfigparamvalue","EMAIL_BCC"));
		message.put("email_subject", propertyAccessor.getProperty("eventconfigparamvalue","EMAIL_SUBJECT"));
		message.put("email.contentType", propertyAccessor.getProperty("eventconfigparamvalue","EMAIL_CONTENT_TYPE"));
		message.put("email.body", propertyAccessor.getProperty("eventconfigparamvalue","EMAIL_TEMPLATE"));
		
		return baseNotification;
	}

	/**
	 * Create the topic and its security permissions if it doesn't exist
	 * 
	 * @param topic String name of the topic
	 */
	private void initTopicHelper(String topic, UUID owner, boolean enabled) throws FMEServerException, SQLException {
		// A topic that already exists keeps its enabled flag and permissions; the owner and
		// enabled arguments only apply on first creation.
		try (ResultSet rs = db_.getTopicIDByName(topic)){
			if (!rs.next()) {
				db_.insertTopic(topic, topic, enabled);
				FMEAuthorizationHelper.addSecurityPermissions(db_, "Topics", topic, owner);
			}
		}
	}
	
	/**
	 * check is the system event config exists
	 * 
	 * @param name String name of the system event
	 */
	private boolean systemEventConfigExistsHelper(String name) throws SQLException{
		try (ResultSet rs = db_.getSystemEventConfigByName(name)){
			if (!rs.next()){
				return false;
			} else {
				return true;
			}
		}
	}
	
	/**
	 * Insert System Event Config information into database
	 * 
	 * @param config IFMESystemEventConfig system event config object
	 */
	private void insertSystemEventConfigHelper(IFMESystemEventConfig config) throws FMEServerException, SQLException{
			
		db_.insertSystemEventConfig(config.getName(), config.getTitle(), config.getDescription(), config.getIsEnabled(), config.getIsSendEmail(), getTopicIDHelper(config.getTopic()));
		// This must follow the insert in the same transaction so it yields the id of the row just
		// written.
		long systemEventConfigID = db_.getSystemEventConfigLastInsertID();
		
		//Iterate over the properties object
		IFMEPropertyAccessor propertyAccessor = config.getPropertyAccessor();
		// Clears any properties already stored under this id, so the loop never leaves a mix of
		// old and new values.
		db_.deleteSystemEventConfigPropsByID(systemEventConfigID);
		for (IFMEProperty property : propertyAccessor.getAllPropertyObjects()){
			addSystemEventConfigPropertyHelper(systemEventConfigID, property);
		}
	}
	
	/**
	 * Submit a notification of an event which connects with a system event config
	 * 
	 * @param event IFMESystemEvent the system event object
	 */
	public void submitEvent(IFMESystemEvent event) throws FMEServerException{	
		
		IFMESystemEventConfig config;

		try{
			config = getEventConfig(event.getName());

		} catch (FMEServerException e){
			// Events with no config are dropped without error; any other failure reaches the
			// caller.
			if(e.getExceptionType() == FMEServerException.FMEServerExceptionType.NOT_FOUND){
				return;
			}
			else {
				throw e;
			}
		}
		
		// A disabled config sends nothing and stores nothing.
		if(config.getIsEnabled()){
			// The title and description are set before the notification is built and the header is
			// serialized, so both carry them.
			event.setHeader("systemEvent.title", config.getTitle());
			event.setHeader("systemEvent.description", config.getDescription());
			
			IFMENotification systemEventNotification = buildNotification(event, config.getTopic());
			subscriberManager_.submitNotification(systemEventNotification);
			
			// The stored event time comes from the event's "time" header, not from when this call
			// runs.
			Date eventTime = FormattedDate.parseDateInput(event.getHeader().get("time"));
			JSONObject jsonHeader = new JSONObject(event.getHeader());
			final String msgHeader = jsonHeader.toString();
			final String msgBody = event.getBody();
			
			execute((ManagerBase.TransactionWithoutReturn) () -> db_.insertCompletedSystemEvent(eventTime, event.getName(), msgHeader, msgBody));
			
			//If send email, create a new Notification and push into subscriberManager
			if(config.getIsSendEmail() && config.getPropertyAccessor() != null){
				IFMENotification systemEmailNotification = buildEmailNotification(event, config.getPropertyAccessor());
				subscriberManager_.submitNotification(systemEmailNotification);
			}
		}
	}
	
	/**
	 * Used for registering/updating system event.
	 * 
	 * @param config IFMESystemEventConfig the system event config object
	 * @param user UUID the owner of the topic permissions
	 */
	public void setupSystemEventConfig(IFMESystemEventConfig config, UUID user) throws FMEServerException{
		
		String topic = config.getTopic(),
			   name = config.getName();
		
		// Initialize the Topic if it doesn't exist
		execute((ManagerBase.TransactionWithoutReturn) () -> {
			initTopicHelper(topic, user, config.getIsEnabled());
			
			//check if the system event config is already exist
			if(!systemEventConfigExistsHelper(name)){
				insertSystemEventConfigHelper(config);
			} else {
				updateSystemEventConfigHelper(config);
			}
		});

		//Setup the scheduled action if the job has been set up already, will reset to the new one
		setupSystemEventScheduledAction(config);
		// The broadcast check is rescheduled on every setup, whatever the event name.
		setupBroadcastScheduledAction();
	}

	private void setupSystemEventScheduledAction(IFMESystemEventConfig config) throws FMEServerException{
		
		// Names other than these two create no schedule.
		switch(config.getName()){

		case "SYSTEMEVENT_LICENSE_EXPIRY":
			Map<String,String> jobData = new HashMap<String,String>();
			jobData.put("fme_job_type",JobType.SystemEventLicenseExpiry.toString());
			try {
				// Unscheduling first makes repeated setup replace the job instead of adding a
				// second one.
				scheduler_.unscheduleTask(licExpScheduleCategory,licExpScheduleName);
				// 60 * 60 * 24 = 86400 seconds, one run a day.
				final int secondsInDay = 60 * 60 * 24;
				scheduler_.scheduleRepeatForeverTask(licExpScheduleCategory,
														licExpScheduleName,secondsInDay,jobData);
				msgLogger_.inform(kResSystemEventScheduledLicExpCheck);
			} 
			catch (SchedulerException e) {
				throw new FMEServerException(msgLogger_.getMessageResourceString(kResSystemEventScheduledTaskError, licExpScheduleName, e.getLocalizedMessage()));
			}
			break;
			
		case "SYSTEMEVENT_LICENSE_LOWCREDIT":
			jobData = new HashMap<String,String>();
			jobData.put("fme_job_type",JobType.SystemEventLicenseLowCredit.toString());
			try {
				scheduler_.unscheduleTask(licLowCreditScheduleCategory,licLowCreditScheduleName);
				// 60 * 60 = 3600 seconds, one run an hour.
				final int secondsInHour = 60 * 60;
				scheduler_.scheduleRepeatForeverTask(licLowCreditScheduleCategory,
														licLowCreditScheduleName,secondsInHour,jobData);
				msgLogger_.inform(kResSystemEventScheduledLicLowCreditCheck);
			} 
			catch (SchedulerException e) {
				throw new FMEServerException(msgLogger_.getMessageResourceString(kResSystemEventScheduledTaskError, licLowCreditScheduleName, e.getLocalizedMessage()));
			}
			break;
		}
	}
	
	private void setupBroadcastScheduledAction() throws FMEServerException{
		Map<String,String> jobData = new HashMap<String,String>();
		jobData.put("fme_job_type",JobType.BroadcastSystemCheck.toString());
		try {
			scheduler_.unscheduleTask(broadcastSystemCheckScheduleCategory,broadcastSystemCheckScheduleName);
			// 43200 seconds is 12 hours, two runs a day.
			final int intervalInSeconds = 43200;
			scheduler_.scheduleRepeatForeverTask(broadcastSystemCheckScheduleCategory,
													broadcastSystemCheckScheduleName,intervalInSeconds,jobData);
			msgLogger_.inform(kResBroadcastCheckScheduled, intervalInSeconds);
		} 
		catch (SchedulerException e) {
			throw new FMEServerException(msgLogger_.getMessageResourceString(kResSystemEventScheduledTaskError, broadcastSystemCheckScheduleName, e.getLocalizedMessage()));
		}
	}
}
