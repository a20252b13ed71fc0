package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.IFMEServerAPIConstants;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.notification.FMESubscriptionStatus;
import COM.elrolix.fmeserver.api.notification.IFMENotification;
import COM.elrolix.fmeserver.api.notification.IFMESubscriber;
import COM.elrolix.fmeserver.api.notification.IFMESubscription;
import COM.elrolix.fmeserver.api.notification.IFMESubscriptionStatus;
import COM.elrolix.fmeserver.api.notification.IFMETopic;
import COM.elrolix.fmeserver.api.notification.subscriber.FMESubscriberStatus;
import COM.elrolix.fmeserver.api.notification.subscriber.IFMESubscriberConfig;
import COM.elrolix.fmeserver.database.FMEServerDBAccess;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.fmeserver.security.IFMESecurityConstants;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class NotificationRequestsDispatcher extends FMEServerRequestsDispatcherBase implements IFMEServerInternalConstants, IFMEServerAPIConstants, IUtilityConstants, IFMEServerMessageConstants, IFMESecurityConstants
{
	private final IFMEAuthorizationProvider authorizationProvider_;
	private final IFMEResourceBundle	resBundle_;
	private final MessageLogger msgLogger_;
	private SubscriberManager subscriberMgr_;
	private INotificationManager notificationManager_;
	
	NotificationRequestsDispatcher(IFMEAuthorizationProvider authorizationProvider, MessageLogger messageLogger, IFMEResourceBundle resourceBundle)
	{
		super(resourceBundle);
		authorizationProvider_ = authorizationProvider;
		msgLogger_ = messageLogger;
		resBundle_ = resourceBundle;
	}
				
	public boolean init(FMEServerDBAccess db, Properties configProperties, String resourcePath)
	{		
		logInitParamValues();
		
		//Setup Notification Manager
		NotificationManager notificationManager = new NotificationManager(db, authorizationProvider_, msgLogger_, resBundle_);
		if(!notificationManager.init(configProperties, resourcePath))
		{
			//logger message
			msgLogger_.fatal(407073, new Object[0]);
			return false;
		}
		notificationManager_ = notificationManager;
		
		//Setup Subscriber Manager
		subscriberMgr_ = new SubscriberManager(notificationManager_, resBundle_, msgLogger_);
		if(!subscriberMgr_.init(configProperties))
		{
			//logger message
			msgLogger_.fatal(407072, new Object[0]);
			return false;
		}
				
		return true;
	}
	
	private void logInitParamValues()
	{
		msgLogger_.inform(0, new Object[0]);
		msgLogger_.inform(407069, new Object[0]);
		msgLogger_.inform(0, new Object[0]);
		msgLogger_.inform(0, new Object[0]);
		msgLogger_.inform(401811, new Object[0]);
		msgLogger_.inform(0, new Object[0]);
	}
	
	public String executeRequest(FMEServerClientRequest clientRequest) throws FMEServerMessageDecoderException, FMEServerMessageEncoderException, FMEServerAuthorizationException, FMEServerException 
	{		
		FMEServerMessageDecoder decoder = new FMEServerMessageDecoder(clientRequest);
		FMEServerMessageEncoder encoder = new FMEServerMessageEncoder(clientRequest);
		
		if(clientRequest.matchRequestType("NM_PUBLISH")) // Submit Notification
		{
			// set up decoder
			decoder.setParam("notificationObject", ParamType.IFMENOTIFICATION); 
			IFMENotification fmeNotification = (IFMENotification)decoder.getParam("notificationObject");
			
			// set security credentials for authorization check
			decoder.setSecurityParam("topic", fmeNotification.getTopicName()); 
			
			if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) 
			{
			    throwAuthorizationException(decoder.getRequestCredential());
			}

			// process request
			return encoder.encodeLong(submitNotification(fmeNotification));
			
		}
		else if(clientRequest.matchRequestType("NM_TOPIC_EXISTS")) // Topic Exists
		{
			// set up decoder
			decoder.setParam("topicName", ParamType.STRING); 
			String name = decoder.getString("topicName");
			
			// set security credentials for authorization check
			decoder.setSecurityParam("topic", name); // topic
			
			// authorization check
			if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) 
			{
				return encoder.encodeBoolean(false);
			}

			// process request
			return encoder.encodeBoolean(notificationManager_.topicExists(name));
		}
		else if(clientRequest.matchRequestType("NM_GET_TOPICS")) // Get all topics
		{
			// set up decoder
			decoder.setParam("topicLimit", ParamType.STRING);
			
			// authorization check
			if (!authorizationProvider_.isPermitted(decoder.getRequestCredential()))
			{
			    throwAuthorizationException(decoder.getRequestCredential());
			}
			
			// process request
			String sessionUserName = decoder.getIdentity().getID();
			String limitFilter = decoder.getStringNullable("topicLimit");
			List<IFMETopic> topics;
			if (limitFilterNotExist(limitFilter))
			{
				// no limit filter was passed, so get all topics
				topics = notificationManager_.getTopics(decoder.getIdentity(), 0, notificationManager_.getNumTopics(sessionUserName));
			}
			else
			{
				// limit filter was passed, so only get requested topics
				long[] limitFilterParams = parseLimitFilterParams(limitFilter);
				topics = notificationManager_.getTopics(decoder.getIdentity(), limitFilterParams[0], limitFilterParams[1]);
			}
			return encoder.encode(topics);
		}
		else if(clientRequest.matchRequestType("NM_GET_NUMTOPICS")) // Get number of topics
		{
			// authorization check
			if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) 
			{
			    throwAuthorizationException(decoder.getRequestCredential());
			}
			
			// process request
			return encoder.encodeLong(notificationManager_.getNumTopics(decoder.getIdentity().getID()));
		}
		else if(clientRequest.matchRequestType("NM_GET_TOPICS_BYOWNER")) // Get topics owned by user
		{
			// set up decoder
			decoder.setParam("topicLimit", ParamType.STRING);
			decoder.setParam("username", ParamType.STRING);
			
			// process request
			String userName = userAuthorizationCheck(authorizationProvider_, decoder.getStringNullable("username"), decoder.getIdentity());
			String limitFilter = decoder.getStringNullable("topicLimit");
			List<IFMETopic> topics;
			if (limitFilterNotExist(limitFilter))
			{
				// no limit filter was passed, so get all topics
				topics = notificationManager_.getTopicsOwned(decoder.getIdentity(), userName, 0, notificationManager_.getNumTopics(userName));
			}
			else
			{
				// limit filter was passed, so only get requested topics
				long[] limitFilterParams = parseLimitFilterParams(limitFilter);
				topics = notificationManager_.getTopicsOwned(decoder.getIdentity(), userName, limitFilterParams[0], limitFilterParams[1]);
			}
			return encoder.encode(topics);
		}
		else if(clientRequest.matchRequestType("NM_GET_NUMTOPICS_BYOWNER")) // Get number of topics owned by user
		{
			// set up decoder
			decoder.setParam("username", ParamType.STRING);
			
			// authorization check
			String userName = userAuthorizationCheck(authorizationProvider_, decoder.getStringNullable("username"), decoder.getIdentity());
			
			// process request
			return encoder.encodeLong(notificationManager_.getNumTopicsOwned(userName));
		}
		else if(clientRequest.matchRequestType("NM_GET_TOPIC")) // Get topic by name
		{
			// set up decoder
			decoder.setParam("topicName", ParamType.STRING); 
			String topicName = decoder.getString("topicName");

			// set security credentials for authorization check
			decoder.setSecurityParam("topic", topicName); // topic
			
			// authorization check
			if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) 
			{
			    throwAuthorizationException(decoder.getRequestCredential());
			} 
							
			// process request
			return encoder.encode(notificationManager_.getTopic(decoder.getIdentity(), topicName));
		}
		else if(clientRequest.matchRequestType("NM_ADD_TOPIC")) // Add Topic
		{
			// set up decoder
			decoder.setParam("topicObject", ParamType.IFMETOPIC); 

			// set security credentials for authorization check
			decoder.setSecurityParam("category", "Topics"); // categoryName

			// authorization check
			if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) 
			{
			    throwAuthorizationException(decoder.getRequestCredential());
			} 

			// process request
			IFMETopic fmeTopic = (IFMETopic)decoder.getParam("topicObject");
			IFMEIdentity identity = decoder.getIdentity();
			return encoder.encodeString(notificationManager_.addTopic(identity.getID(), fmeTopic));
		}
		else if(clientRequest.matchRequestType("NM_UPDATE_TOPIC")) // Update topic
		{
			// set up decoder
			decoder.setParam("topicObject", ParamType.IFMETOPIC); 
			IFMETopic fmeTopic = (IFMETopic)decoder.getParam("topicObject");
			
			// set security credentials for authorization check
			decoder.setSecurityParam("topic", fmeTopic.getName()); // topic
			
			// authorization check
			if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) 
			{
			    throwAuthorizationException(decoder.getRequestCredential());
			} 
					
			// process request
			return encoder.encodeString(notificationManager_.updateTopic(fmeTopic));
		}
		else if(clientRequest.matchRequestType("NM_REMOVE_TOPIC")) // Remove topic
		{
			// set up decoder
			decoder.setParam("topicName", ParamType.STRING); 
			String topicName = decoder.getString("topicName");

			// set security credentials for authorization check
			decoder.setSecurityParam("topic", topicName); // topic
			boolean exists = notificationManager_.topicExists(topicName);
						
			if (!exists)
			{
				return encoder.encodeBoolean(false);
			} 
			
			// authorization check
			if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) 
			{
			    throwAuthorizationException(decoder.getRequestCredential());
			} 
	
			// process request
			return encoder.encodeBoolean(notificationManager_.removeTopic(topicName));
		}
		else if(clientRequest.matchRequestType("NM_CONFIG_EXISTS")) //Subscription exists
		{
			// set up decoder
			decoder.setParam("configName", ParamType.STRING); 
			String name = decoder.getString("configName");

			// set security credentials for authorization check
			decoder.setSecurityParam("subscription", name); // subscription
			
			// authorization check
			if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) 
			{
				return encoder.encodeBoolean(false);
			} 
					
			// process request
			return encoder.encodeBoolean(notificationManager_.subscriptionExists(name));
		}
		else if(clientRequest.matchRequestType("NM_GET_CONFIGS")) // Get subscription list
		{
			// set up decoder
			decoder.setParam("configLimit", ParamType.STRING);
			
			// authorization check
			if (!authorizationProvider_.isPermitted(decoder.getRequestCredential()))
			{
			    throwAuthorizationException(decoder.getRequestCredential());
			}
			
			// process request
			IFMEIdentity identity = decoder.getIdentity();
			String limitFilter = decoder.getStringNullable("configLimit");

			if (limitFilterNotExist(limitFilter))
			{
				// no limit filter was passed, so get all subscriptions
				return encoder.encode(notificationManager_.getSubscriptions(identity, 0, notificationManager_.getNumSubscriptions(identity.getID())));
			}
			else
			{
				// limit filter was passed, so only get requested subscriptions
				long[] limitFilterParams = parseLimitFilterParams(limitFilter);
				return encoder.encode(notificationManager_.getSubscriptions(identity, limitFilterParams[0], limitFilterParams[1]));
			}

		}
		else if(clientRequest.matchRequestType("NM_GET_NUMCONFIGS")) // Get number of subscriptions
		{
			// authorization check
			if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) 
			{
				throwAuthorizationException(decoder.getRequestCredential());
			}
			
			// process request
			return encoder.encodeLong(notificationManager_.getNumSubscriptions(decoder.getIdentity().getID()));
		}
		else if(clientRequest.matchRequestType("NM_GET_CONFIGS_BYOWNER")) // Get subscription list owned by user
		{
			// set up decoder
			decoder.setParam("configLimit", ParamType.STRING);
			decoder.setParam("username", ParamType.STRING);
			
			// process request
			String userName = userAuthorizationCheck(authorizationProvider_, decoder.getStringNullable("username"), decoder.getIdentity());
			String limitFilter = decoder.getStringNullable("configLimit");

			if (limitFilterNotExist(limitFilter))
			{
				// no limit filter was passed, so get all subscriptions
				return encoder.encode(notificationManager_.getSubscriptionsOwned(decoder.getIdentity(), userName, 0, notificationManager_.getNumSubscriptions(userName)));
			}
			else
			{
				// limit filter was passed, so only get requested subscriptions
				long[] limitFilterParams = parseLimitFilterParams(limitFilter);
				return encoder.encode(notificationManager_.getSubscriptionsOwned(decoder.getIdentity(), userName, limitFilterParams[0], limitFilterParams[1]));
			}
		}
		else if(clientRequest.matchRequestType("NM_GET_NUMCONFIGS_BYOWNER")) // Get number of subscriptions owned by user
		{
			// set up decoder
			decoder.setParam("username", ParamType.STRING);
			
			// authorization check
			String userName = userAuthorizationCheck(authorizationProvider_, decoder.getStringNullable("username"), decoder.getIdentity());
			
			// process request
			return encoder.encodeLong(notificationManager_.getNumSubscriptionsOwned(userName));
		}
		else if(clientRequest.matchRequestType("NM_GET_CONFIG")) // Get subscription by name
		{
			// set up decoder
			decoder.setParam("configName", ParamType.STRING); 
			String name = decoder.getString("configName");		
			
			// set security credentials for authorization check
			decoder.setSecurityParam("subscription", name); // subscription
			
			// authorization check
			if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) 
			{
			    throwAuthorizationException(decoder.getRequestCredential());
			} 
	
			// process request
			return encoder.encode(notificationManager_.getSubscription(decoder.getIdentity(), name));
		}
		else if(clientRequest.matchRequestType("NM_ADD_CONFIG")) // Add subscription
		{
			// set up decoder
			decoder.setParam("configObject", ParamType.IFMESUBSCRIPTION);
			
			// set security credentials for authorization check
			decoder.setSecurityParam("category", "Subscriptions"); // categoryName
						
			// authorization check
			if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) 
			{
			    throwAuthorizationException(decoder.getRequestCredential());
			}
			
			// process request
			IFMESubscription fmeConfig = (IFMESubscription)decoder.getParam("configObject");
			
			// get topics
			List<String> topicNames = fmeConfig.getAssignedTopics();
						
			// loop through the topics and make sure user has read rights to all
			for (String topicName : topicNames)
			{
				List<String> resource = new ArrayList<String>();
				resource.add("topic");
				resource.add(topicName);
				if (!authorizationProvider_.isPermitted(decoder.getRequestCredential().getIdentity(), resource, Collections.singletonList("NM_GET_TOPIC")))  
				{
				    throwAuthorizationException(decoder.getRequestCredential());
				}
			}
			
			String subscriptionName = notificationManager_.addSubscription(decoder.getIdentity().getID(), fmeConfig, true);
			refreshSubscriber(fmeConfig.getSubscriberName());
			return encoder.encodeString(subscriptionName);
		}
		else if(clientRequest.matchRequestType("NM_UPDATE_CONFIG")) // Update subscription
		{		
			// set up decoder
			decoder.setParam("configObject", ParamType.IFMESUBSCRIPTION);
			IFMESubscription subscription = (IFMESubscription)decoder.getParam("configObject");

			// get topics
			List<String> topicNames = subscription.getAssignedTopics();
						
			// loop through the topics and make sure user has read rights to all
			for (String topicName : topicNames)
			{
				List<String> resource = new ArrayList<String>();
				resource.add("topic");
				resource.add(topicName);
				if (!authorizationProvider_.isPermitted(decoder.getRequestCredential().getIdentity(), resource, Collections.singletonList("NM_GET_TOPIC")))
				{
				    throwAuthorizationException(decoder.getRequestCredential());
				}
			}		
			
			// retrieve the old config
			IFMESubscription oldConfig = notificationManager_.getSubscription(decoder.getIdentity(), subscription.getName());
			String oldSubscriber = "";
			if (oldConfig != null)
			{
				oldSubscriber = oldConfig.getSubscriberName();
			}

			// set security credentials for authorization check
			decoder.setSecurityParam("subscription", subscription.getName()); // subscription
			
			// authorization check
			if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) 
			{
			    throwAuthorizationException(decoder.getRequestCredential());
			}
			
			// process request
			String subscriptionName = notificationManager_.updateSubscription(subscription, true);
			refreshSubscriber(subscription.getSubscriberName());
			if (!oldSubscriber.equals(subscription.getSubscriberName()))
			{
				refreshSubscriber(oldSubscriber);
			}
			
			return encoder.encodeString(subscriptionName);
		}
		else if(clientRequest.matchRequestType("NM_REMOVE_CONFIG")) // Remove subscription
		{
			boolean success;
			
			// set up decoder
			decoder.setParam("configName", ParamType.STRING); 
			String name = decoder.getString("configName");

			IFMESubscription fmeConfig = notificationManager_.getSubscription(decoder.getIdentity(), name);
			if (fmeConfig != null)
			{

				// set security credentials for authorization check
				decoder.setSecurityParam("subscription", name); // subscription
				
				// authorization check
				if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) 
				{
				    throwAuthorizationException(decoder.getRequestCredential());
				} 

				// process request
				String subscriberName = fmeConfig.getSubscriberName();
				success = notificationManager_.removeSubscription(name);
				refreshSubscriber(subscriberName);
			}
			else
			{
				success = false;				
			}
			return encoder.encodeBoolean(success);
		}
		else if(clientRequest.matchRequestType("NM_SUBSCRIBER_EXISTS")) // Subscriber exists
		{
			// set up decoder
			decoder.setParam("subscriberName", ParamType.STRING); 
			String name = decoder.getString("subscriberName");
			
			return encoder.encodeBoolean(notificationManager_.subscriberExists(name));
		}			
		else if(clientRequest.matchRequestType("NM_GET_SUBSCRIBERS")) 	// Get subscribers
		{			
			// set up decoder
			decoder.setParam("subscriberLimit", ParamType.STRING);

			// process request
			String limitFilter = decoder.getStringNullable("subscriberLimit");
			if (limitFilterNotExist(limitFilter))
			{
				// no limit filter was passed, so get all subscribers
				return encoder.encode(notificationManager_.getSubscribers(0, notificationManager_.getNumSubscribers()));
			}
			else
			{
				// limit filter was passed, so only get requested subscribers
				long[] limitFilterParams = parseLimitFilterParams(limitFilter);
				return encoder.encode(notificationManager_.getSubscribers(limitFilterParams[0], limitFilterParams[1]));
			}
		}
		else if(clientRequest.matchRequestType("NM_GET_NUMSUBSCRIBERS")) 	// Get number of subscribers
		{
			return encoder.encodeLong(notificationManager_.getNumSubscribers());

		}	
		else if(clientRequest.matchRequestType("NM_GET_SUBSCRIBER")) // Get subscriber by name
		{			
			// set up decoder
			decoder.setParam("subscriberName", ParamType.STRING); 
			String name = decoder.getString("subscriberName");

			return encoder.encode(notificationManager_.getSubscriber(name));
		}
		else if(clientRequest.matchRequestType("NM_ADD_SUBSCRIBER")) // Add subscriber
		{
			// set up decoder
			decoder.setParam("subscriberObject", ParamType.IFMESUBSCRIBER); 
			IFMESubscriber fmeSubscriber = (IFMESubscriber)decoder.getParam("subscriberObject");
			
			// authorization check
			if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) 
			{
			    throwAuthorizationException(decoder.getRequestCredential());
			}

			// process the request
			String subscriberName = notificationManager_.addSubscriber(fmeSubscriber);
			refreshSubscriber(subscriberName);
	        return encoder.encodeString(subscriberName);
		}
		else if(clientRequest.matchRequestType("NM_UPDATE_SUBSCRIBER")) // Update subscriber
		{
			// set up decoder
			decoder.setParam("subscriberObject", ParamType.IFMESUBSCRIBER); 
			IFMESubscriber fmeSubscriber = (IFMESubscriber)decoder.getParam("subscriberObject");

			// authorization check
			if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) 
			{
			    throwAuthorizationException(decoder.getRequestCredential());
			}

			// process the request
			String subscriberName = notificationManager_.updateSubscriber(fmeSubscriber);
			refreshSubscriber(subscriberName);
			return encoder.encodeString(subscriberName);
		}
		else if(clientRequest.matchRequestType("NM_REMOVE_SUBSCRIBER")) //Remove subscriber
		{
			boolean result;
			// set up decoder
			decoder.setParam("subscriberName", ParamType.STRING); 
			String name = decoder.getString("subscriberName");

			// authorization check
			if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) 
			{
			    throwAuthorizationException(decoder.getRequestCredential());
			}

			result = notificationManager_.removeSubscriber(name);
			subscriberMgr_.removeSubscriberConfig(name);
			return encoder.encodeBoolean(result);
		}
		else if(clientRequest.matchRequestType("NM_ADD_CONFIGPROPDATAFILE")) // Add subscription property data file
		{
			// set up decoder
			decoder.setParam("subscriptionName", ParamType.STRING); 
			decoder.setParam("subscriptionPropertyName", ParamType.STRING); 
			decoder.setParam("subscriptionFileName", ParamType.STRING);
			decoder.setParam("subscriptionFileCRCCheckingEnabled", ParamType.STRING);
			String subscriptionName = decoder.getString("subscriptionName");
			String subscriptionPropertyName = decoder.getString("subscriptionPropertyName");
			String subscriptionFileName = decoder.getString("subscriptionFileName");
			String enableCRCChecking = decoder.getString("subscriptionFileCRCCheckingEnabled");

			// set security credentials for authorization check
			decoder.setSecurityParam("subscription", subscriptionName); // subscription

			// authorization check
			if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) 
			{
			    throwAuthorizationException(decoder.getRequestCredential());
			}

			// process request
			notificationManager_.addSubscriptionPropertyDataFile(subscriptionName, subscriptionPropertyName, subscriptionFileName, clientRequest.getChannel(), Boolean.valueOf(enableCRCChecking));
			return encoder.encodeBoolean(true);
		}
		else if(clientRequest.matchRequestType("NM_TEST_CONFIG")) // Test subscription
		{
			// set up decoder
			decoder.setParam("configObject", ParamType.IFMESUBSCRIPTION);
			decoder.setSecurityParam("category", "Subscriptions"); // categoryName
			IFMESubscription subscription = (IFMESubscription)decoder.getParam("configObject");		      

			// authorization check
			if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) 
			{
			    throwAuthorizationException(decoder.getRequestCredential());
			}

			if (subscription != null)
			{
				IFMESubscriptionStatus status = testSubscription(subscription);
				return encoder.encode(status);
			}
			else
			{
				IFMESubscriptionStatus status = new FMESubscriptionStatus(false, "Subscription is not valid");
				return encoder.encode(status);
			}
			   
		}
		else
		{
			throw new FMEServerException(resBundle_.getMessage(404616, new Object[0]));
		}
	}

	SubscriberManager getSubscriberManager()
	{
		return subscriberMgr_;
	}

	private boolean validNotification (IFMENotification notification)
	{
		if (notification.getTopicName() == null || notification.getMessage() == null)
		{
			return false;
		}
		return true;
	}

	private long submitNotification (IFMENotification notification)
	{
		if (validNotification(notification))
		{
			getSubscriberManager().submitNotification(notification);
			getSubscriberManager().wakeupAllSubscribers();
		}
		return 1;
	}
	
	private IFMESubscriptionStatus testSubscription(IFMESubscription subscription)
	{
		FMESubscriberStatus status = getSubscriberManager().testSubscription(subscription);
		boolean isSuccess = (status.getStatus() == FMESubscriberStatus.Status.SUCCESS);
		return new FMESubscriptionStatus(isSuccess, status.getMessage());
	}
	
	private void refreshSubscriber(String subscriberName) throws FMEServerException
	{
		subscriberMgr_.submitConfiguration(notificationManager_.getSubscriberConfig(subscriberName));
		subscriberMgr_.wakeupAllSubscribers();
	}
	
	boolean runtimeRefresh() throws FMEServerException
	{
		// Update encryption key
		notificationManager_.refreshEncryptionKey();
		Map<String, IFMESubscriberConfig> configs = notificationManager_.getAllSubscriberConfigs();
		for (String subscriber : configs.keySet())
		{
			IFMESubscriberConfig config = configs.get(subscriber);
			IFMEPropertyAccessor propAccessor = config.getSubscriber().getPropertyAccessor();
			propAccessor.setProperty("fmerefresh", "fmeencryptionkey", "true");
			subscriberMgr_.submitConfiguration(config);
		}
		subscriberMgr_.wakeupAllSubscribers();
		
		return true;
	}

	boolean runtimePause() throws FMEServerException
	{
		subscriberMgr_.stopSubscribers();
		return true;
	}

	boolean runtimeResume() throws FMEServerException
	{
		subscriberMgr_.startSubscribers();
		return true;
	}
	
}
