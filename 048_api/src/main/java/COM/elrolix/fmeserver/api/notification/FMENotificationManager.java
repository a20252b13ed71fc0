package COM.elrolix.fmeserver.api.notification;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerResourceHelper;
import COM.elrolix.fmeserver.api.IFMEProperty;
import COM.elrolix.fmeserver.api.IFMEServerChannel;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.IFMEServerRequestMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This object defines a Notification manager. It allows you to install a channel helper. 
 * <P>This object implementation is not intended to be sub-classed.
 */
public class FMENotificationManager implements IFMENotificationManager, IFMEServerMessageConstants, IFMENotificationConstants 
{
	/** The channel for connection purposes.*/
	private IFMEServerChannel	channel_ = null;
	
	/** The resource helper	*/
	private FMEServerResourceHelper	resourceHelper_ = null;
    
    /**
	 * Constructs a Notification Manager.
	 *  
	 * @param resourceHelper The resource helper
	 * @param channelHelper The channel helper
	 * @throws FMEServerException Default exception
	 */
	public FMENotificationManager(FMEServerResourceHelper resourceHelper, IFMEServerChannel channelHelper)
			throws FMEServerException {
		// Neither argument is checked. Every request method below dereferences channel_, and the
		// validation paths use resourceHelper_.
		this.resourceHelper_ = resourceHelper;
		this.channel_ = channelHelper;
	}

	/**
	 * Creates a notification topic.
	 * 
	 * @param name name of the new topic.
	 * @param description description of the new topic.
	 * @return Notification topic.
	 */
	public IFMETopic createTopic(String name, String description) {
		return new FMETopic(name, description);
	}

	/**
	 * Creates a notification subscription.
	 * 
	 * @param name name of the new subscription.
	 * @param subscriberName name of the subscriber.
	 * @param assignedTopics list of assigned topics.
	 * @return Notification subscription.
	 */
	public IFMESubscription createSubscription(String name, String subscriberName, List<String> assignedTopics) {
		// A new subscription gets two fresh empty lists of its own, in addition to the assigned
		// topics.
		return new FMESubscription(name, subscriberName, assignedTopics, new ArrayList(), new ArrayList());
	}

	/**
	 * Creates a subscriber.
	 * 
	 * @param name name of the new subscriber.
	 * @param displayName the display name of the subscriber.
	 * @return subscriber.
	 */
	public IFMESubscriber createSubscriber(String name, String displayName) {
		return new FMESubscriber(name, displayName);
	}

	/**
	 * Creates a notification.
	 * 
	 * @param topicName name of the topic.
	 * @param message the notification message
	 * @return Notification.
	 */
	public IFMENotification createNotification(String topicName, Map<String,String> message) {
		return new FMENotification(topicName, message);
	}
		
	/**
     * Publish a notification.
	 * 
	 * @param notification The notification
	 * @throws FMEServerException Default exception
     */	
   public void publishNotification(IFMENotification notification) throws FMEServerException {
		// A null notification is rejected before any request is built, so nothing reaches the
		// channel.
		if (notification == null)
			throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", "notification", null));

		// The reply is not read. Errors surface only as exceptions from genericRequest.
		IFMEServerRequestMessage request = channel_.createRequestMessage("NM_PUBLISH");
        request.append("notificationObject", notification);
        channel_.genericRequest(request);
    }

	/**
     * Test if a notification topic exists.
	 * 
	 * @param name The notification topic name.
	 * @return boolean <B>true</B> if the notification topic exists.
	 * @throws FMEServerException Default exception
     */	
   public boolean topicExists(String name) throws FMEServerException {
		// Both null and empty names are rejected here. getTopic rejects only null.
		if (name == null || name.length()==0)
			throw new FMEServerException(resourceHelper_.getMessageResourceString(
					"QSInvalidParameter", new Object[] {"name", name}));

		IFMEServerRequestMessage request = channel_.createRequestMessage("NM_TOPIC_EXISTS");
        request.appendString("topicName", name);
		return channel_.genericRequest(request).getBoolean();
    }

	/**
	 * Add the topic limit filter to the request
	 * @param request             Request
	 * @param directives          Directives
	 * @throws FMEServerException Default exception
	 */
	private void appendTopicLimitFilter(IFMEServerRequestMessage request, Map<String, String> directives) throws FMEServerException 
	{
		// With no directives, topicLimit is still sent, as an empty string, so the request always
		// carries the parameter.
		if (directives == null) {
			request.appendString("topicLimit","");
			return;
		} 
		
		// A non-null map must contain TOPIC_LIMIT. An empty map is rejected, and any other keys
		// are ignored.
		if (!directives.containsKey("TOPIC_LIMIT"))
			throw new FMEServerException(resourceHelper_.getMessageResourceString(
					"QSInvalidParameter", new Object[] {"directives", directives}));
		
		// A key that is present but mapped to null is also rejected. The value is passed through
		// as text and is not parsed as a number here.
		String directiveValue = (String)directives.get("TOPIC_LIMIT");
		if (directiveValue == null)
			throw new FMEServerException(resourceHelper_.getMessageResourceString(
					"QSInvalidParameter", new Object[] {"directives", directives}));

		request.appendString("topicLimit", directiveValue);
	}
	
	/**
     * Returns a list of available notification topics.
	 * 
	 * @param directives The list of directives to limit the returned list:
	 * <UL>
	 * <LI><B>TOPIC_LIMIT</B>: the value is the maximum number of objects to obtain.</LI>
	 * </UL>
	 * 
	 * @return A list of installed topics.
	 * @throws FMEServerException Default exception
     */	
   public List<IFMETopic> getTopics(Map<String, String> directives) throws FMEServerException {

		IFMEServerRequestMessage request = channel_.createRequestMessage("NM_GET_TOPICS");

		// The limit is added after the request is created, and after any user name (see
		// getTopicsOwned).
		appendTopicLimitFilter(request, directives);
		
		return channel_.genericRequest(request).getTopics();
    }	
    
    /**
     * Return the number of notification topics available. 
	 * 
	 * @param directives not used
	 * 
	 * @throws FMEServerException Default exception
	 * @return Number of Topics.
     */
    public long getNumTopics(Map<String, String> directives) throws FMEServerException {
        // The directives are not consulted, so the count always covers all topics.
        IFMEServerRequestMessage request = channel_.createRequestMessage("NM_GET_NUMTOPICS");        
        return channel_.genericRequest(request).getNumber();
    }

	/**
     * Returns the specified notification topic.
	 * 
	 * @param name The notification topic name.
	 * @return The notification topic.
	 * @throws FMEServerException Default exception
     */	
   public IFMETopic getTopic(String name) throws FMEServerException {
		// Only null is rejected. An empty name is passed on to the server.
		if (name == null)
			throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", "name", null));

		IFMEServerRequestMessage request = channel_.createRequestMessage("NM_GET_TOPIC");
        request.appendString("topicName", name);
		return channel_.genericRequest(request).getTopic();
    }

	/**
     * Add a new notification topic.
	 * 
	 * @param topic The new topic
	 * @throws FMEServerException Default exception
     */	
   public void addTopic(IFMETopic topic) throws FMEServerException {
		if (topic == null)
			throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", "topic", null));

		IFMEServerRequestMessage request = channel_.createRequestMessage("NM_ADD_TOPIC");
        request.append("topicObject", topic);
        channel_.genericRequest(request);
    }

	/**
     * Update a notification topic.
	 * 
	 * @param topic the topic
	 * @throws FMEServerException Default exception
     */	
   public void updateTopic(IFMETopic topic) throws FMEServerException {
		if (topic == null)
			throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", "topic", null));

		IFMEServerRequestMessage request = channel_.createRequestMessage("NM_UPDATE_TOPIC");
        request.append("topicObject", topic);
        channel_.genericRequest(request);
    }

	/**
     * Remove a notification topic.
	 * 
	 * @param name The notification topic name.
	 * @return boolean <B>true</B> if the notification was removed.
	 * @throws FMEServerException Default exception
     */	
   public boolean removeTopic(String name) throws FMEServerException {
		if (name == null || name.length()==0)
			throw new FMEServerException(resourceHelper_.getMessageResourceString(
					"QSInvalidParameter", new Object[] {"name", name}));

		IFMEServerRequestMessage request = channel_.createRequestMessage("NM_REMOVE_TOPIC");
        request.appendString("topicName", name);
		return channel_.genericRequest(request).getBoolean();
    }

	/**
     * Test if a notification subscription exists.
	 * 
	 * @param name The notification subscription name.
	 * @return boolean <B>true</B> if the notification subscription exists.
	 * @throws FMEServerException Default exception
     */	
   public boolean subscriptionExists(String name) throws FMEServerException {
		if (name == null || name.length()==0)
			throw new FMEServerException(resourceHelper_.getMessageResourceString(
					"QSInvalidParameter", new Object[] {"name", name}));

		// Subscriptions are called "config" in request names and parameter names.
		IFMEServerRequestMessage request = channel_.createRequestMessage("NM_CONFIG_EXISTS");
        request.appendString("configName", name);
		return channel_.genericRequest(request).getBoolean();
    }

	/**
     * Returns a list of available notification subscriptions.
	 * 
	 * @param directives The list of directives to limit the returned list:
	 * <UL>
	 * <LI><B>CONFIG_LIMIT</B>: the value is the maximum number of subscriptions to obtain.</LI>
	 * </UL>
	 * 
	 * @return A list of installed subscriptions.
	 * @throws FMEServerException Default exception
     */	
   public List<IFMESubscription> getSubscriptions(Map<String, String> directives) throws FMEServerException {

		IFMEServerRequestMessage request = channel_.createRequestMessage("NM_GET_CONFIGS");

		// Same rules as appendTopicLimitFilter, using CONFIG_LIMIT and configLimit: null sends an
		// empty limit, while a missing key or a null value throws.
		if (directives == null) {
			request.appendString("configLimit","");
		} else {
			if (!directives.containsKey("CONFIG_LIMIT"))
				throw new FMEServerException(resourceHelper_.getMessageResourceString(
						"QSInvalidParameter", new Object[] {"directives", directives}));
		
			String directiveValue = (String)directives.get("CONFIG_LIMIT");
			if (directiveValue == null)
				throw new FMEServerException(resourceHelper_.getMessageResourceString(
						"QSInvalidParameter", new Object[] {"directives", directives}));

			request.appendString("configLimit", directiveValue);
		}
		
		return channel_.genericRequest(request).getSubscriptions();
    }	
    
    /**
     * Return the number of notification subscriptions available. 
	 * 
	 * @param directives not used
	 * 
	 * @throws FMEServerException Default exception
	 * @return Number of Subscriptions.
     */
    public long getNumSubscriptions(Map<String, String> directives) throws FMEServerException {
        IFMEServerRequestMessage request = channel_.createRequestMessage("NM_GET_NUMCONFIGS");        
        return channel_.genericRequest(request).getNumber();
    }

	/**
     * Returns the specified notification subscription.
	 * 
	 * @param name The notification subscription name.
	 * @return The notification subscription.
	 * @throws FMEServerException Default exception
     */	
   public IFMESubscription getSubscription(String name) throws FMEServerException {
		if (name == null)
			throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", "name", null));

		IFMEServerRequestMessage request = channel_.createRequestMessage("NM_GET_CONFIG");
        request.appendString("configName", name);
		return channel_.genericRequest(request).getSubscription();
    }

	/**
     * Add a new notification subscription.
	 * 
	 * @param subscription The new subscription
	 * @throws FMEServerException Default exception
     */	
   public void addSubscription(IFMESubscription subscription) throws FMEServerException {
		// The parameter name in the message is "configuration", not "subscription".
		if (subscription == null)
			throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", "configuration", null));

		// Process file uploads (ie: process subscription configuration properties with GUI Type of FILE_UPLOAD or FILE_OR_URL).
		this.processFileUploads(subscription);

		// By this point processFileUploads has already sent each file as its own request and
		// rewritten those property values in place on the caller's object. If this add fails, the
		// uploads already sent are not undone here.
		IFMEServerRequestMessage request = channel_.createRequestMessage("NM_ADD_CONFIG");
        request.append("configObject", subscription);
        channel_.genericRequest(request);
    }

	/**
     * Update a notification subscription.
	 * 
	 * @param subscription The subscription
	 * @throws FMEServerException Default exception
     */	
   public void updateSubscription(IFMESubscription subscription) throws FMEServerException {
		if (subscription == null)
			throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", "subscription", null));

		// Process file uploads (ie: process subscription configuration properties with GUI Type of FILE_UPLOAD or FILE_OR_URL).
		this.processFileUploads(subscription);
		
		// A property already rewritten to "$(FME_SUBSCRIPTION_DIR)..." normally names no local
		// file, so calling update again does not upload it a second time.
		IFMEServerRequestMessage request = channel_.createRequestMessage("NM_UPDATE_CONFIG");
        request.append("configObject", subscription);
        channel_.genericRequest(request);
    }

	/**
     * Remove a notification subscription.
	 * 
	 * @param name The notification subscription name.
	 * @return boolean <B>true</B> if the notification was removed.
	 * @throws FMEServerException Default exception
     */	
   public boolean removeSubscription(String name) throws FMEServerException {
		if (name == null || name.length()==0)
			throw new FMEServerException(resourceHelper_.getMessageResourceString(
					"QSInvalidParameter", new Object[] {"name", name}));

		IFMEServerRequestMessage request = channel_.createRequestMessage("NM_REMOVE_CONFIG");
        request.appendString("configName", name);
		return channel_.genericRequest(request).getBoolean();
    }

	/**
     * Test if a notification subscriber exists.
	 * 
	 * @param name The notification subscriber name.
	 * @return boolean <B>true</B> if the notification subscriber exists.
	 * @throws FMEServerException Default exception
     */	
   public boolean subscriberExists(String name) throws FMEServerException {
		if (name == null || name.length()==0)
			throw new FMEServerException(resourceHelper_.getMessageResourceString(
					"QSInvalidParameter", new Object[] {"name", name}));

		IFMEServerRequestMessage request = channel_.createRequestMessage("NM_SUBSCRIBER_EXISTS");
        request.appendString("subscriberName", name);
		return channel_.genericRequest(request).getBoolean();
    }

	/**
     * Returns a list of available notification subscribers.
	 * 
	 * @param directives The list of directives to limit the returned list:
	 * <UL>
	 * <LI><B>SUBSCRIBER_LIMIT</B>: the value is the maximum number of subscribers to obtain.</LI>
	 * </UL>
	 * 
	 * @return A list of installed subscribers.
	 * @throws FMEServerException Default exception
     */	
   public List<IFMESubscriber> getSubscribers(Map<String, String> directives) throws FMEServerException {

		IFMEServerRequestMessage request = channel_.createRequestMessage("NM_GET_SUBSCRIBERS");

		// Same rules as appendTopicLimitFilter, using SUBSCRIBER_LIMIT and subscriberLimit.
		if (directives == null) {
			request.appendString("subscriberLimit","");
		} else {
			if (!directives.containsKey("SUBSCRIBER_LIMIT"))
				throw new FMEServerException(resourceHelper_.getMessageResourceString(
						"QSInvalidParameter", new Object[] {"directives", directives}));
		
			String directiveValue = (String)directives.get("SUBSCRIBER_LIMIT");
			if (directiveValue == null)
				throw new FMEServerException(resourceHelper_.getMessageResourceString(
						"QSInvalidParameter", new Object[] {"directives", directives}));

			request.appendString("subscriberLimit", directiveValue);
		}
		
		return channel_.genericRequest(request).getSubscribers();
    }	
    
    /**
     * Return the number of notification subscribers available. 
	 * 
	 * @param directives not used
	 * 
	 * @throws FMEServerException Default exception
	 * @return Number of subscribers.
     */
    public long getNumSubscribers(Map<String, String> directives) throws FMEServerException 
    {
        // The directives are not consulted.
        IFMEServerRequestMessage request = channel_.createRequestMessage("NM_GET_NUMSUBSCRIBERS");        
        return channel_.genericRequest(request).getNumber();
    }

	/**
     * Returns the specified notification subscriber.
	 * 
	 * @param name The notification subscriber name.
	 * @return The notification subscriber.
	 * @throws FMEServerException Default exception
     */	
   public IFMESubscriber getSubscriber(String name) throws FMEServerException {
		if (name == null)
			throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", "name", null));

		IFMEServerRequestMessage request = channel_.createRequestMessage("NM_GET_SUBSCRIBER");
        request.appendString("subscriberName", name);
		return channel_.genericRequest(request).getSubscriber();
    }

	/**
     * Add a new notification subscriber.
	 * 
	 * @param subscriber The new subscriber
	 * @throws FMEServerException Default exception
     */	
   public void addSubscriber(IFMESubscriber subscriber) throws FMEServerException {
		if (subscriber == null)
			throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", "subscriber", null));

		IFMEServerRequestMessage request = channel_.createRequestMessage("NM_ADD_SUBSCRIBER");
        request.append("subscriberObject", subscriber);
        channel_.genericRequest(request);
    }

	/**
     * Update a notification subscriber.
	 * 
	 * @param subscriber The subscriber
	 * @throws FMEServerException Default exception
     */	
   public void updateSubscriber(IFMESubscriber subscriber) throws FMEServerException {
		if (subscriber == null)
			throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", "subscriber", null));

		IFMEServerRequestMessage request = channel_.createRequestMessage("NM_UPDATE_SUBSCRIBER");
        request.append("subscriberObject", subscriber);
        channel_.genericRequest(request);
    }

	/**
     * Remove a notification subscriber.
	 * 
	 * @param name The notification subscriber name.
	 * @return boolean <B>true</B> if the notification was removed.
	 * @throws FMEServerException Default exception
     */	
   public boolean removeSubscriber(String name) throws FMEServerException {
		if (name == null || name.length()==0)
			throw new FMEServerException(resourceHelper_.getMessageResourceString(
					"QSInvalidParameter", new Object[] {"name", name}));

		IFMEServerRequestMessage request = channel_.createRequestMessage("NM_REMOVE_SUBSCRIBER");
        request.appendString("subscriberName", name);
		return channel_.genericRequest(request).getBoolean();
    }

	/**
     * Test a new notification subscription.
	 * 
	 * @param subscription The new subscription
	 * @throws FMEServerException Default exception
	 * 
	 * @return subscription status
     */	
   public IFMESubscriptionStatus testSubscription(IFMESubscription subscription) throws FMEServerException {
		if (subscription == null)
			throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", "subscription", null));

		// File properties are not processed here, so the subscription is sent with whatever
		// property values it currently holds.
		IFMEServerRequestMessage request = channel_.createRequestMessage("NM_TEST_CONFIG");
        request.append("configObject", subscription);
		return channel_.genericRequest(request).getSubscriptionStatus();
    }


	/**
     * Returns a list of notification topics owned by the specified user.  
	 * 
	 * @param userName Specified user.
	 * @param directives The list of directives to limit the returned list:
	 * <UL>
	 * <LI><B>TOPIC_LIMIT</B>: the value is the maximum number of objects to obtain.
	 * </UL>
	 * 
	 * @return A list of notification topics
	 * @throws FMEServerException Default exception
     */	
   public List<IFMETopic> getTopicsOwned(String userName, Map<String, String> directives) throws FMEServerException 
   {
		IFMEServerRequestMessage request = channel_.createRequestMessage("NM_GET_TOPICS_BYOWNER");
		// The user name is added first and only when it is non-null. The topic limit rules are
		// those of appendTopicLimitFilter.
		appendUserName(request, userName);
		appendTopicLimitFilter(request, directives);
		return channel_.genericRequest(request).getTopics();
   }

	/**
     * Returns the number of notification topics owned by the specified user. 
	 * 
	 * @param userName Specified user.
	 * @param directives not used
	 * 
	 * @return Number of notifications topics
	 * @throws FMEServerException Default exception
     */	
	public long getNumTopicsOwned(String userName, Map<String, String> directives) throws FMEServerException 
	{
		// The directives are not consulted. With a null user name, no username parameter is sent.
		IFMEServerRequestMessage request = channel_.createRequestMessage("NM_GET_NUMTOPICS_BYOWNER");
		appendUserName(request, userName);
		return channel_.genericRequest(request).getNumber();
	}

	/**
     * Returns a list of notification subscriptions owned by the specified user.  
	 * 
	 * @param userName Specified user.
	 * @param directives The list of directives to limit the returned list:
	 * <UL>
	 * <LI><B>CONFIG_LIMIT</B>: the value is the maximum number of objects to obtain.
	 * </UL>
	 * 
	 * @return A list of notification subscriptions
	 * @throws FMEServerException Default exception
     */	
   public List<IFMESubscription> getSubscriptionsOwned(String userName, Map<String, String> directives) throws FMEServerException 
   {
		// With a null user name, no username parameter is sent. The limit handling matches
		// getSubscriptions.
		IFMEServerRequestMessage request = channel_.createRequestMessage("NM_GET_CONFIGS_BYOWNER");
		appendUserName(request, userName);

		if (directives == null) {
			request.appendString("configLimit","");
		} else {
			if (!directives.containsKey("CONFIG_LIMIT"))
				throw new FMEServerException(resourceHelper_.getMessageResourceString(
						"QSInvalidParameter", new Object[] {"directives", directives}));
		
			String directiveValue = (String)directives.get("CONFIG_LIMIT");
			if (directiveValue == null)
				throw new FMEServerException(resourceHelper_.getMessageResourceString(
						"QSInvalidParameter", new Object[] {"directives", directives}));

			request.appendString("configLimit", directiveValue);
		}
		return channel_.genericRequest(request).getSubscriptions();
   }

	/**
     * Returns the number of notification subscriptions owned by the specified user. 
	 * 
	 * @param userName Specified user.
	 * @param directives not used
	 * 
	 * @return Number of notifications subscriptions
	 * @throws FMEServerException Default exception
     */	
	public long getNumSubscriptionsOwned(String userName, Map<String, String> directives) throws FMEServerException 
	{
		IFMEServerRequestMessage request = channel_.createRequestMessage("NM_GET_NUMCONFIGS_BYOWNER");
		appendUserName(request, userName);
		return channel_.genericRequest(request).getNumber();
	}
	
	/**
	 * Find all the properties of type "FMESUBSCRIBERDATA" with a gui_type attribute equal to "FILE_UPLOAD" or "FILE_OR_URL".
	 * These properties deal with filename (ie: file path).  For each of these properties:
	 *  1) Upload the file to the server side.
	 *  2) Change the value of the property to use the Subscription FME Macro (ie: "$(FME_SUBSCRIPTION_DIR)")
	 *     instead of the client side filename.
	 *     
	 * @param subscription the subscription
	 * @throws FMEServerException Default exception
	 */
	private void processFileUploads(IFMESubscription subscription) throws FMEServerException {
		// Only properties of type FMESUBSCRIBERDATA are inspected. Properties of any other type
		// are sent unchanged.
		List<IFMEProperty> props = subscription.getPropertyAccessor().getAllPropertyObjects("FMESUBSCRIBERDATA"); 
		
		// gui_type is compared without regard to case.
		for (IFMEProperty prop : props) {
			String propName = prop.getName();
			// Determine which properties refer to filenames (ie: file paths).
			if (prop.getAttribute("gui_type").equalsIgnoreCase("FILE_UPLOAD")
					|| prop.getAttribute("gui_type").equalsIgnoreCase("FILE_OR_URL")) {
				// upload the file(s) to the server side:
				String subscriptionFilePath = prop.getValue();
				// No server file name is passed, so the client file's own name is used, and CRC
				// checking is always requested. For example, /data/in/roads.csv is stored as
				// roads.csv.
				String subscriptionFileName = addSubscriptionPropertyDataFile(subscription.getName(), propName, null, subscriptionFilePath, "true");
				// Null means the path was empty or named no existing file, and the property keeps
				// its client value. Otherwise no separator is inserted, so roads.csv becomes
				// "$(FME_SUBSCRIPTION_DIR)roads.csv".
				if (subscriptionFileName != null) {
					// point the property at the uploaded file in the subscription directory
					prop.setValue("$(FME_SUBSCRIPTION_DIR)" + subscriptionFileName);
				}
			}
		}		
	}
	
    /**
     * Add a new notification subscription file.
     *
     * @param subscriptionName The subscription name
     * @param subscriptionPropertyName The property name.
     * @param subscriptionFileName The file name (optional).
     * @param subscriptionFilePath The full path of the file where to read the file.
     * @param subscriptionFileCRCCheckingEnabled if <B>true</B>, then the integrity of the file is verified when on the server side.
     * @return the file name used on the server, or <B>null</B> if no file was uploaded
     * @throws FMEServerException Default exception
     */ 
    private String addSubscriptionPropertyDataFile(String subscriptionName, String subscriptionPropertyName,
    		String subscriptionFileName, String subscriptionFilePath, String subscriptionFileCRCCheckingEnabled) throws FMEServerException 
    {
    	// check if the file path is empty:
    	if (subscriptionFilePath == null || subscriptionFilePath.length() <= 0)
    		// For filenames: if no path is present no file will be uploaded
    		return null;
		
    	// check if the client side file exists
		File subscriptionFile = new File(subscriptionFilePath);
		// Missing paths and directories are skipped without an exception, and the caller leaves
		// the property as it is.
		if (!subscriptionFile.exists() || !subscriptionFile.isFile())
			// For filenames: if file is not present no file will be uploaded.
			return null;

		// subscriptionFileName: If file name is not present, the filename is taken from the subscriptionFilePath.
        //  (ie: the client side filename is used as the server side filename)
		if (subscriptionFileName == null)
			subscriptionFileName = subscriptionFile.getName();
		
        // One request carries one file, along with the names that tell the server where it
        // belongs.
        IFMEServerRequestMessage request = channel_.createRequestMessage("NM_ADD_CONFIGPROPDATAFILE");
        request.appendString("subscriptionName", subscriptionName);
        request.appendString("subscriptionPropertyName", subscriptionPropertyName);
        request.appendString("subscriptionFileName", subscriptionFileName); // This is the file name on the server.
        // The flag goes to the server as text. The same text also switches checking on for the
        // request itself.
        request.appendString("subscriptionFileCRCCheckingEnabled", subscriptionFileCRCCheckingEnabled); 

        // Only the exact string "true" enables CRC checking. Any other value, including "TRUE",
        // leaves it off.
        request.setCRCChecking("true".equals(subscriptionFileCRCCheckingEnabled));

        request.appendFile(IFMEServerRequestMessage.FileDirection.SEND, subscriptionFile);
        channel_.genericRequest(request);  // upload the file to the server.
        // This name is what the caller joins onto the subscription directory macro, so it must be
        // the name that was sent.
        return subscriptionFileName;
    }

	/**
	 * Add the user name to the provided request if it is defined.
	 * @param request IFMEServerRequestMessage
	 * @param userName String
	 */
	private void appendUserName(IFMEServerRequestMessage request, String userName) {
		// A null user name omits the parameter entirely. An empty string is still sent.
		if (userName != null)
			request.appendString("username", userName);
	}

}
