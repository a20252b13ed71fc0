/*
 * Routes notification, subscription, subscriber, aggregator and system-event client requests to
 * the managers that serve them. init builds a NotificationManager, an AggregatorManager, a
 * SubscriberManager wired to both, a started FMEStandbyScheduler and a SystemEventHandler that
 * takes the subscriber manager and the scheduler, and executeRequest relies on those fields, so
 * init has to have run first. executeRequest matches the request type against a long chain of
 * names, declares and decodes the parameters that branch expects, runs an authorization check,
 * calls one manager and returns the encoded reply. The pause, resume and proxy refresh hooks at
 * the end forward to the same managers.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.IFMEServerAPIConstants;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.event.IFMESystemEvent;
import COM.elrolix.fmeserver.api.event.IFMESystemEventConfig;
import COM.elrolix.fmeserver.api.notification.IFMEAggregator;
import COM.elrolix.fmeserver.api.notification.IFMENotification;
import COM.elrolix.fmeserver.api.notification.IFMESubscriber;
import COM.elrolix.fmeserver.api.notification.IFMESubscription;
import COM.elrolix.fmeserver.api.notification.IFMESubscriptionStatus;
import COM.elrolix.fmeserver.api.notification.IFMETopic;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessorDB;
import COM.elrolix.fmeserver.events.SystemEventHandler;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.plugin.AutomationsLogger;
import COM.elrolix.fmeserver.schedule.FMEStandbyScheduler;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.fmeserver.security.IFMESecurityConstants;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

/**
 * The helpers called below without a definition here (limitFilterNotExist, parseLimitFilterParams,
 * directiveNotExist, userAuthorizationCheck, computeOwner, throwAuthorizationException) come from
 * the supertypes.
 */
public class NotificationRequestsDispatcher extends FMEServerRequestsDispatcherBase
		implements IFMEServerInternalConstants, IFMEServerAPIConstants, IUtilityConstants, IFMEServerMessageConstants,
		IFMESecurityConstants {

	/**
	 * Consulted for every permission decision in executeRequest and also handed to the
	 * NotificationManager, so both apply the same rules.
	 */
	private final IFMEAuthorizationProvider authorizationProvider_;
	private final IFMEResourceBundle resBundle_;
	private final MessageLogger msgLogger_;

	/**
	 * These four fields are assigned by init in dependency order and stay null until init reaches
	 * them; a failed init leaves every field after the failing step unset.
	 */
	private SubscriberManager subscriberMgr_;
	private INotificationManager notificationManager_;
	private AggregatorManager aggregator_;
	private SystemEventHandler systemEventManager_;

	/**
	 * Only stores collaborators; no manager exists until init is called.
	 */
	NotificationRequestsDispatcher(IFMEAuthorizationProvider authorizationProvider, MessageLogger messageLogger,
			IFMEResourceBundle resourceBundle) {
		// The resource bundle goes to the base class as well as to resBundle_, which supplies the
		// messages for exceptions raised in this class.
		super(resourceBundle);
		this.authorizationProvider_ = authorizationProvider;
		this.msgLogger_ = messageLogger;
		this.resBundle_ = resourceBundle;
	}

	/**
	 * Returns false after logging a fatal message at the first component that fails, and stops
	 * there without building the rest; returns true only once all five parts are in place.
	 */
	public boolean init(FMEServerDBConnectionPool db, Properties configProperties, String resourcePath,
			AutomationsLogger automationsLogger, IFMEEncryptionKeyAccessorDB keyAccessor) {
		// The informational lines are written before any component is built, so they appear even
		// when init fails.
		logInitParamValues();

		boolean isSuccessfulInit;

		// Built in a local and copied to the field only after its own init succeeds, so a failed
		// notification manager never becomes visible through notificationManager_.
		NotificationManager notificationManager = new NotificationManager(db, this.authorizationProvider_,
				msgLogger_, resBundle_, keyAccessor);
		if (!notificationManager.init(configProperties, resourcePath)) {
			msgLogger_.fatal(407073, new Object[0]);
			return false;
		}
		notificationManager_ = notificationManager;

		// The aggregator manager has no init step of its own here and is always created once the
		// notification manager is ready.
		aggregator_ = new AggregatorManager(db, msgLogger_, resBundle_, automationsLogger);

		// SubscriberManager receives both the notification and the aggregator managers, so it has
		// to be created after both.
		subscriberMgr_ = new SubscriberManager(notificationManager_, aggregator_, db, msgLogger_, resBundle_);
		isSuccessfulInit = subscriberMgr_.init();

		if (!isSuccessfulInit) {
			msgLogger_.fatal(407072, new Object[0]);
			return false;
		}

		// The scheduler is kept only as a local; after init it is reachable through the
		// SystemEventHandler it is handed to.
		FMEStandbyScheduler scheduler = new FMEStandbyScheduler();
		// Initialize and start the FMEServer Standby Scheduler
		isSuccessfulInit = scheduler.init(configProperties, msgLogger_, db.getDbParams()) && startScheduler(scheduler);
		if (!isSuccessfulInit) {
			msgLogger_.fatal(406433, new Object[0]);
			return false;
		}

		// Created last because it needs both the subscriber manager and the already running
		// scheduler.
		systemEventManager_ = new SystemEventHandler(db, msgLogger_, resBundle_, subscriberMgr_, scheduler);

		return true;
	}

	/**
	 * Turns a start failure into false. The caught exception is dropped here, so the fatal message
	 * that init logs is the only record of it.
	 */
	private boolean startScheduler(FMEStandbyScheduler scheduler) {
		try {
			scheduler.start();
		} catch (FMEServerException e) {
			return false;
		}

		return true;
	}

	/**
	 * Writes six informational lines from fixed message codes in a fixed order.
	 */
	private void logInitParamValues() {
		msgLogger_.inform(0, new Object[0]);
		msgLogger_.inform(407069, new Object[0]);
		msgLogger_.inform(0, new Object[0]);

		msgLogger_.inform(0, new Object[0]);
		msgLogger_.inform(401811, new Object[0]);
		msgLogger_.inform(0, new Object[0]);
	}

	/**
	 * Each branch declares the parameters it expects with setParam, reads them, checks permission,
	 * calls one manager and returns the encoded reply; a request type that matches no branch ends
	 * in the FMEServerException at the bottom.
	 */
	public String executeRequest(FMEServerClientRequest clientRequest) throws FMEServerMessageDecoderException,
			FMEServerMessageEncoderException, FMEServerAuthorizationException, FMEServerException {
		// Decoder and encoder are built from the same request, so the reply is encoded for the
		// request that was decoded.
		FMEServerMessageDecoder decoder = new FMEServerMessageDecoder(clientRequest);
		FMEServerMessageEncoder encoder = new FMEServerMessageEncoder(clientRequest);

		if (clientRequest.matchRequestType("NM_PUBLISH")) {
			decoder.setParam("notificationObject", ParamType.IFMENOTIFICATION);

			IFMENotification fmeNotification = (IFMENotification) decoder.getParam("notificationObject");
			// Each topic named in the notification is set as a security param before the single
			// isPermitted call, so the credential is judged with all of them in place; a null
			// topic list skips this and the check runs with no topic param.
			if (fmeNotification.getTopicNames() != null) {
				for (String topicName : fmeNotification.getTopicNames()) {
					decoder.setSecurityParam("topic", topicName);
				}
			}
			if (!this.authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
				throwAuthorizationException(decoder.getRequestCredential());
			}
			// submitNotification answers 1 whether or not the notification was forwarded to the
			// subscriber manager.
			return encoder.encodeLong(submitNotification(fmeNotification));
		} else if (clientRequest.matchRequestType("NM_TOPIC_EXISTS")) {

			decoder.setParam("topicName", ParamType.STRING);

			String name = decoder.getString("topicName");
			decoder.setSecurityParam("topic", name);
			// Refusal is reported as false instead of an exception, so a caller without permission
			// gets the same answer as for a topic that does not exist.
			if (!this.authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
				return encoder.encodeBoolean(false);
			}
			return encoder.encodeBoolean(this.notificationManager_.topicExists(name));
		} else if (clientRequest.matchRequestType("NM_GET_TOPICS")) {

			decoder.setParam("topicLimit", ParamType.STRING);

			if (!this.authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
				throwAuthorizationException(decoder.getRequestCredential());
			}

			// The unfiltered range below is sized with the count for the session user, while the
			// listing itself receives the full identity.
			String sessionUserName = decoder.getIdentity().getID();
			String limitFilter = decoder.getStringNullable("topicLimit");

			List<IFMETopic> topics;
			// With no limit filter the whole list is requested, from 0 up to the caller's current
			// topic count; otherwise the two values parsed from the filter take those two places.
			if (limitFilterNotExist(limitFilter)) {
				topics = this.notificationManager_.getTopics(decoder.getIdentity(), 0,
						this.notificationManager_.getNumTopics(sessionUserName));
			} else {
				long[] limitFilterParams = parseLimitFilterParams(limitFilter);
				topics = this.notificationManager_.getTopics(decoder.getIdentity(), limitFilterParams[0],
						limitFilterParams[1]);
			}
			return encoder.encode(topics);
		} else if (clientRequest.matchRequestType("NM_GET_NUMTOPICS")) {
			if (!this.authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
				throwAuthorizationException(decoder.getRequestCredential());
			}
			// The count is taken for the caller's own ID, matching what NM_GET_TOPICS lists when
			// no limit filter is given.
			return encoder.encodeLong(this.notificationManager_.getNumTopics(decoder.getIdentity().getID()));
		} else if (clientRequest.matchRequestType("NM_GET_TOPICS_BYOWNER")) {
			decoder.setParam("topicLimit", ParamType.STRING);
			decoder.setParam("username", ParamType.STRING);

			// userAuthorizationCheck resolves whose topics are listed from the optional username
			// param and the caller's identity; the resolved name also sizes the unfiltered range
			// below.
			String userName = userAuthorizationCheck(this.authorizationProvider_,
					decoder.getStringNullable("username"), decoder.getIdentity());

			String limitFilter = decoder.getStringNullable("topicLimit");

			List<IFMETopic> topics;
			if (limitFilterNotExist(limitFilter)) {
				topics = this.notificationManager_.getTopicsOwned(decoder.getIdentity(), userName, 0,
						this.notificationManager_.getNumTopics(userName));
			} else {
				long[] limitFilterParams = parseLimitFilterParams(limitFilter);
				topics = this.notificationManager_.getTopicsOwned(decoder.getIdentity(), userName, limitFilterParams[0],
						limitFilterParams[1]);
			}
			return encoder.encode(topics);
		} else if (clientRequest.matchRequestType("NM_GET_NUMTOPICS_BYOWNER")) {
			decoder.setParam("username", ParamType.STRING);
			// Same user resolution as NM_GET_TOPICS_BYOWNER, but the count comes from
			// getNumTopicsOwned.
			String userName = userAuthorizationCheck(this.authorizationProvider_,
					decoder.getStringNullable("username"), decoder.getIdentity());

			return encoder.encodeLong(this.notificationManager_.getNumTopicsOwned(userName));
		} else if (clientRequest.matchRequestType("NM_GET_TOPIC")) {
			decoder.setParam("topicName", ParamType.STRING);

			String topicName = decoder.getString("topicName");
			// The named topic becomes the security param, so permission is judged for that topic
			// alone.
			decoder.setSecurityParam("topic", topicName);

			if (!this.authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
				throwAuthorizationException(decoder.getRequestCredential());
			}
			return encoder.encode(this.notificationManager_.getTopic(decoder.getIdentity(), topicName));
		} else if (clientRequest.matchRequestType("NM_ADD_TOPIC")) {

			decoder.setParam("topicObject", ParamType.IFMETOPIC);
			// Adding is checked against the Topics category rather than a named topic.
			decoder.setSecurityParam("category", "Topics");
			if (!this.authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
				throwAuthorizationException(decoder.getRequestCredential());
			}
			IFMETopic fmeTopic = (IFMETopic) decoder.getParam("topicObject");

			IFMEIdentity identity = decoder.getIdentity();
			// computeOwner decides the stored owner from the caller's identity and the owner
			// requested in the topic object.
			String owner = computeOwner(this.authorizationProvider_, identity, fmeTopic.getOwner());
			return encoder.encodeString(this.notificationManager_.addTopic(owner, fmeTopic));
		} else if (clientRequest.matchRequestType("NM_UPDATE_TOPIC")) {
			decoder.setParam("topicObject", ParamType.IFMETOPIC);

			// The topic object has to be decoded before the permission check because its name is
			// the security param.
			IFMETopic fmeTopic = (IFMETopic) decoder.getParam("topicObject");
			decoder.setSecurityParam("topic", fmeTopic.getName());
			if (!this.authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
				throwAuthorizationException(decoder.getRequestCredential());
			}
			return encoder.encodeString(this.notificationManager_.updateTopic(fmeTopic));
		} else if (clientRequest.matchRequestType("NM_REMOVE_TOPIC")) {
			decoder.setParam("topicName", ParamType.STRING);

			String topicName = decoder.getString("topicName");
			decoder.setSecurityParam("topic", topicName);

			// Existence is tested before authorization: removing a missing topic returns false
			// with no permission check, and only an existing topic can raise an authorization
			// error.
			boolean exists = this.notificationManager_.topicExists(topicName);
			if (!exists) {
				return encoder.encodeBoolean(false);
			} else if (!this.authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
				throwAuthorizationException(decoder.getRequestCredential());
			}
			return encoder.encodeBoolean(this.notificationManager_.removeTopic(topicName));
		} else if (clientRequest.matchRequestType("NM_CONFIG_EXISTS")) {

			decoder.setParam("configName", ParamType.STRING);

			String name = decoder.getString("configName");
			decoder.setSecurityParam("subscription", name);
			// As with NM_TOPIC_EXISTS, a refused caller receives false instead of an exception.
			if (!this.authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
				return encoder.encodeBoolean(false);
			}
			return encoder.encodeBoolean(this.notificationManager_.subscriptionExists(name));
		} else if (clientRequest.matchRequestType("NM_GET_CONFIGS")) {
			decoder.setParam("configLimit", ParamType.STRING);

			if (!this.authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
				throwAuthorizationException(decoder.getRequestCredential());
			}

			IFMEIdentity identity = decoder.getIdentity();
			String limitFilter = decoder.getStringNullable("configLimit");
			// Without a limit filter the full range runs from 0 up to the caller's subscription
			// count; otherwise the parsed filter values replace both.
			if (limitFilterNotExist(limitFilter)) {
				return encoder.encode(this.notificationManager_.getSubscriptions(identity, 0,
						this.notificationManager_.getNumSubscriptions(identity.getID())));
			} else {
				long[] limitFilterParams = parseLimitFilterParams(limitFilter);
				return encoder.encode(this.notificationManager_.getSubscriptions(identity, limitFilterParams[0],
						limitFilterParams[1]));
			}
		} else if (clientRequest.matchRequestType("NM_GET_NUMCONFIGS")) {
			if (!this.authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
				throwAuthorizationException(decoder.getRequestCredential());
			}
			IFMEIdentity identity = decoder.getIdentity();
			return encoder.encodeLong(this.notificationManager_.getNumSubscriptions(identity.getID()));

		} else if (clientRequest.matchRequestType("NM_GET_CONFIGS_BYOWNER")) {
			decoder.setParam("configLimit", ParamType.STRING);
			decoder.setParam("username", ParamType.STRING);

			// The resolved user name both scopes the listing and sizes the unfiltered range
			// through getNumSubscriptions.
			String userName = userAuthorizationCheck(this.authorizationProvider_,
					decoder.getStringNullable("username"), decoder.getIdentity());

			String limitFilter = decoder.getStringNullable("configLimit");
			if (limitFilterNotExist(limitFilter)) {
				return encoder.encode(this.notificationManager_.getSubscriptionsOwned(decoder.getIdentity(), userName,
						0, this.notificationManager_.getNumSubscriptions(userName)));
			} else {
				long[] limitFilterParams = parseLimitFilterParams(limitFilter);
				return encoder.encode(this.notificationManager_.getSubscriptionsOwned(decoder.getIdentity(), userName,
						limitFilterParams[0], limitFilterParams[1]));
			}
		} else if (clientRequest.matchRequestType("NM_GET_NUMCONFIGS_BYOWNER")) {
			decoder.setParam("username", ParamType.STRING);
			String userName = userAuthorizationCheck(this.authorizationProvider_,
					decoder.getStringNullable("username"), decoder.getIdentity());

			return encoder.encodeLong(this.notificationManager_.getNumSubscriptionsOwned(userName));

		} else if (clientRequest.matchRequestType("NM_GET_CONFIGS_BYSUBSCRIBER")) {
			decoder.setParam("subscriberName", ParamType.STRING);

			if (!this.authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
				throwAuthorizationException(decoder.getRequestCredential());
			}

			String subscriber = decoder.getString("subscriberName");
			String user = decoder.getIdentity().getID();

			// Lists the subscriptions tied to the named subscriber, scoped to the caller's own ID;
			// the subscriber name is not part of the permission check.
			return encoder.encode(this.notificationManager_.getSubscriptionsSubscriber(subscriber, user));
		} else if (clientRequest.matchRequestType("NM_GET_NUMCONFIGS_BYSUBSCRIBER")) {
			decoder.setParam("subscriberName", ParamType.STRING);

			if (!this.authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
				throwAuthorizationException(decoder.getRequestCredential());
			}

			String subscriber = decoder.getString("subscriberName");
			String user = decoder.getIdentity().getID();

			return encoder.encodeLong(this.notificationManager_.getNumSubscriptionsSubscriber(subscriber, user));
		} else if (clientRequest.matchRequestType("NM_GET_CONFIG")) {

			decoder.setParam("configName", ParamType.STRING);

			String name = decoder.getString("configName");
			// The subscription name is set as the security param before the check, so permission
			// is per subscription.
			decoder.setSecurityParam("subscription", name);

			if (!this.authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
				throwAuthorizationException(decoder.getRequestCredential());
			}
			return encoder.encode(this.notificationManager_.getSubscription(decoder.getIdentity(), name));
		} else if (clientRequest.matchRequestType("NM_ADD_CONFIG")) {

			decoder.setParam("configObject", ParamType.IFMESUBSCRIPTION);
			// Creating a subscription is first checked against the Subscriptions category.
			decoder.setSecurityParam("category", "Subscriptions");
			if (!this.authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
				throwAuthorizationException(decoder.getRequestCredential());
			}
			IFMEIdentity identity = decoder.getIdentity();
			IFMESubscription fmeConfig = (IFMESubscription) decoder.getParam("configObject");
			String requestIdentity = computeOwner(this.authorizationProvider_, identity, fmeConfig.getOwner());

			List<String> topicNames = fmeConfig.getAssignedTopics();
			// Each assigned topic must also grant NM_GET_TOPIC to the caller's identity; the first
			// refused topic throws and nothing is added. Example: topics a and b with b refused
			// passes a, then throws at b before addSubscription runs.
			for (String topicName : topicNames) {
				List<String> resource = new ArrayList<String>();
				resource.add("topic");
				resource.add(topicName);
				if (!this.authorizationProvider_.isPermitted(decoder.getRequestCredential().getIdentity(), resource,
						Collections.singletonList("NM_GET_TOPIC"))) {
					throwAuthorizationException(decoder.getRequestCredential());
				}
			}

			String subscriptionName = this.notificationManager_.addSubscription(requestIdentity, fmeConfig, true);
			return encoder.encodeString(subscriptionName);
		} else if (clientRequest.matchRequestType("NM_UPDATE_CONFIG")) {

			decoder.setParam("configObject", ParamType.IFMESUBSCRIPTION);
			IFMESubscription subscription = (IFMESubscription) decoder.getParam("configObject");

			List<String> topicNames = subscription.getAssignedTopics();
			// Topic read permission is checked before subscription permission, so a refused topic
			// fails the request even when the caller may edit the subscription itself.
			for (String topicName : topicNames) {
				List<String> resource = new ArrayList<String>();
				resource.add("topic");
				resource.add(topicName);
				if (!this.authorizationProvider_.isPermitted(decoder.getRequestCredential().getIdentity(), resource,
						Collections.singletonList("NM_GET_TOPIC"))) {
					throwAuthorizationException(decoder.getRequestCredential());
				}
			}
			decoder.setSecurityParam("subscription", subscription.getName());
			if (!this.authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
				throwAuthorizationException(decoder.getRequestCredential());
			}
			String subscriptionName = this.notificationManager_.updateSubscription(subscription, true);
			return encoder.encodeString(subscriptionName);
		} else if (clientRequest.matchRequestType("NM_REMOVE_CONFIG")) {

			decoder.setParam("configName", ParamType.STRING);

			String name = decoder.getString("configName");
			// The subscription is looked up with the caller's identity; when none comes back the
			// answer is false and no permission check runs.
			IFMESubscription subscription = this.notificationManager_.getSubscription(decoder.getIdentity(), name);
			if (subscription != null) {
				decoder.setSecurityParam("subscription", name);
				if (!this.authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
					throwAuthorizationException(decoder.getRequestCredential());
				}
				boolean success = this.notificationManager_.removeSubscription(name);
				return encoder.encodeBoolean(success);
			}
			return encoder.encodeBoolean(false);

		} else if (clientRequest.matchRequestType("NM_SUBSCRIBER_EXISTS")) {
			decoder.setParam("subscriberName", ParamType.STRING);

			String name = decoder.getString("subscriberName");

			return encoder.encodeBoolean(this.notificationManager_.subscriberExists(name));
		} else if (clientRequest.matchRequestType("NM_GET_SUBSCRIBERS")) {
			decoder.setParam("subscriberLimit", ParamType.STRING);

			String limitFilter = decoder.getStringNullable("subscriberLimit");
			// Without a limit filter all subscribers are requested, from 0 up to
			// getNumSubscribers; otherwise the parsed filter values are used.
			if (limitFilterNotExist(limitFilter)) {
				return encoder.encode(this.notificationManager_.getSubscribers(0,
						this.notificationManager_.getNumSubscribers()));

			} else {
				long[] limitFilterParams = parseLimitFilterParams(limitFilter);
				return encoder
						.encode(this.notificationManager_.getSubscribers(limitFilterParams[0], limitFilterParams[1]));
			}
		} else if (clientRequest.matchRequestType("NM_GET_NUMSUBSCRIBERS")) {
			return encoder.encodeLong(this.notificationManager_.getNumSubscribers());
		} else if (clientRequest.matchRequestType("NM_GET_SUBSCRIBER")) {

			decoder.setParam("subscriberName", ParamType.STRING);

			String name = decoder.getString("subscriberName");

			return encoder.encode(this.notificationManager_.getSubscriber(name));
		} else if (clientRequest.matchRequestType("NM_ADD_SUBSCRIBER")) {

			decoder.setParam("subscriberObject", ParamType.IFMESUBSCRIBER);

			IFMESubscriber fmeSubscriber = (IFMESubscriber) decoder.getParam("subscriberObject");
			// The subscriber object is decoded before the check, but the check itself uses the
			// credential without any subscriber-specific security param.
			if (!this.authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
				throwAuthorizationException(decoder.getRequestCredential());
			}

			String subscriberName = this.notificationManager_.addSubscriber(fmeSubscriber);
			return encoder.encodeString(subscriberName);
		} else if (clientRequest.matchRequestType("NM_UPDATE_SUBSCRIBER")) {
			decoder.setParam("subscriberObject", ParamType.IFMESUBSCRIBER);

			IFMESubscriber fmeSubscriber = (IFMESubscriber) decoder.getParam("subscriberObject");
			if (!this.authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
				throwAuthorizationException(decoder.getRequestCredential());
			}

			String subscriberName = this.notificationManager_.updateSubscriber(fmeSubscriber);
			return encoder.encodeString(subscriberName);
		} else if (clientRequest.matchRequestType("NM_REMOVE_SUBSCRIBER")) {
			decoder.setParam("subscriberName", ParamType.STRING);

			String name = decoder.getString("subscriberName");
			// As with adding and updating, no security param is set, so the check is on the
			// request credential alone.
			if (!this.authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
				throwAuthorizationException(decoder.getRequestCredential());
			}

			boolean result = this.notificationManager_.removeSubscriber(name);

			// remove all subscription threads for this subscriber
			if (result) {
				this.subscriberMgr_.stopSubscriber(name);
			}

			return encoder.encodeBoolean(result);
		} else if (clientRequest.matchRequestType("NM_ADD_CONFIGPROPDATAFILE")) {
			decoder.setParam("subscriptionName", ParamType.STRING);
			decoder.setParam("subscriptionPropertyName", ParamType.STRING);
			decoder.setParam("subscriptionFileName", ParamType.STRING);
			decoder.setParam("subscriptionFileCRCCheckingEnabled", ParamType.STRING);

			String subscriptionName = decoder.getString("subscriptionName");
			String subscriptionPropertyName = decoder.getString("subscriptionPropertyName");
			String subscriptionFileName = decoder.getString("subscriptionFileName");
			String enableCRCChecking = decoder.getString("subscriptionFileCRCCheckingEnabled");

			// The CRC flag arrives as a string: Boolean.parseBoolean yields true only for "true"
			// in any letter case, so "yes" or a null value turns checking off. The request's
			// channel is handed over together with the three names.
			this.notificationManager_.addSubscriptionPropertyDataFile(subscriptionName, subscriptionPropertyName,
					subscriptionFileName, clientRequest.getChannel(), Boolean.parseBoolean(enableCRCChecking));

			// Answers true whenever the call returns; any failure reaches the caller as an
			// exception instead.
			return encoder.encodeBoolean(true);
		} else if (clientRequest.matchRequestType("NM_TEST_CONFIG")) {
			decoder.setParam("configObject", ParamType.IFMESUBSCRIPTION);
			decoder.setSecurityParam("category", "Subscriptions");
			if (!this.authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
				throwAuthorizationException(decoder.getRequestCredential());
			}

			IFMESubscription subscription = (IFMESubscription) decoder.getParam("configObject");
			// Returns the request ID produced by testSubscription; the client passes it back in
			// NM_POLL_CONFIG_STATUS to read the outcome.
			return encoder.encodeString(testSubscription(subscription));

		} else if (clientRequest.matchRequestType("NM_POLL_CONFIG_STATUS")) {

			decoder.setParam("subscriptionStatusRequestId", ParamType.STRING);

			String requestId = decoder.getString("subscriptionStatusRequestId");

			// Looks up the status recorded under the ID that NM_TEST_CONFIG handed out.
			IFMESubscriptionStatus status = this.subscriberMgr_.getSubscriptionStatus(requestId);
			return encoder.encode(status);
		} else if (clientRequest.matchRequestType("SE_SUBMIT")) {
			decoder.setParam("syseventObject", ParamType.IFMESYSTEMEVENT);

			// Submitting system events is limited to the internal super user, checked before the
			// event object is read.
			ensureInternalSuperUser(decoder.getIdentity());
			IFMESystemEvent event = (IFMESystemEvent) decoder.getParam("syseventObject");
			this.systemEventManager_.submitEvent(event);
			return encoder.encodeVoid();
		} else if (clientRequest.matchRequestType("SE_GET_ISENABLED")) {
			decoder.setParam("syseventName", ParamType.STRING);

			ensureAdminSystemEventsPermitted(decoder);
			String name = decoder.getString("syseventName");
			return encoder.encodeBoolean(this.systemEventManager_.eventEnabled(name));
		} else if (clientRequest.matchRequestType("SE_GET_SYSEVENTCONFIGS")) {
			decoder.setParam("syseventLimit", ParamType.STRING);

			ensureAdminSystemEventsPermitted(decoder);
			String limitFilter = decoder.getStringNullable("syseventLimit");
			if (limitFilterNotExist(limitFilter)) {
				// Without a limit filter all event configs are requested, from 0 up to
				// getNumEventConfigs; otherwise the parsed filter values are used.
				return encoder.encode(
						this.systemEventManager_.getEventConfigs(0, this.systemEventManager_.getNumEventConfigs()));

			} else {
				long[] limitFilterParams = parseLimitFilterParams(limitFilter);
				return encoder.encode(
						this.systemEventManager_.getEventConfigs(limitFilterParams[0], limitFilterParams[1]));
			}
		} else if (clientRequest.matchRequestType("SE_UPDATE_SYSEVENTCONFIG")) {
			decoder.setParam("syseventConfigObject", ParamType.IFMESYSTEMEVENTCONFIG);
			// The permission check runs before the config object is read or applied.
			ensureAdminSystemEventsPermitted(decoder);

			IFMESystemEventConfig config = (IFMESystemEventConfig) decoder.getParam("syseventConfigObject");

			this.systemEventManager_.updateSystemEventConfig(config);
			return encoder.encodeVoid();
		} else if (clientRequest.matchRequestType("SE_GET_NUMSYSEVENTCONFIGS")) {
			ensureAdminSystemEventsPermitted(decoder);
			return encoder.encodeLong(this.systemEventManager_.getNumEventConfigs());
		} else if (clientRequest.matchRequestType("SE_GET_SYSTEMEVENTCONFIG")) {
			decoder.setParam("syseventName", ParamType.STRING);

			ensureAdminSystemEventsPermitted(decoder);
			String name = decoder.getString("syseventName");
			return encoder.encode(this.systemEventManager_.getEventConfig(name));
		} else if (clientRequest.matchRequestType("SE_GET_SYSEVENTSCHEMAS")) {
			decoder.setParam("syseventLimit", ParamType.STRING);

			ensureAdminSystemEventsPermitted(decoder);
			String limitFilter = decoder.getStringNullable("syseventLimit");
			if (limitFilterNotExist(limitFilter)) {
				// Same range rule as the config listing, sized with getNumEventSchemas.
				return encoder.encode(
						this.systemEventManager_.getEventSchemas(0, this.systemEventManager_.getNumEventSchemas()));

			} else {
				long[] limitFilterParams = parseLimitFilterParams(limitFilter);
				return encoder.encode(
						this.systemEventManager_.getEventSchemas(limitFilterParams[0], limitFilterParams[1]));
			}
		} else if (clientRequest.matchRequestType("SE_GET_NUMSYSEVENTSCHEMAS")) {
			ensureAdminSystemEventsPermitted(decoder);
			return encoder.encodeLong(this.systemEventManager_.getNumEventSchemas());
		} else if (clientRequest.matchRequestType("SE_GET_SYSEVENTSCHEMA")) {
			decoder.setParam("syseventName", ParamType.STRING);

			ensureAdminSystemEventsPermitted(decoder);
			String name = decoder.getString("syseventName");
			return encoder.encode(this.systemEventManager_.getEventSchema(name));
		} else if (clientRequest.matchRequestType("SE_GET_SYSEVENTCONFIGPARAMSCHEMAS")) {
			decoder.setParam("syseventLimit", ParamType.STRING);
			ensureAdminSystemEventsPermitted(decoder);
			String limitFilter = decoder.getStringNullable("syseventLimit");
			if (limitFilterNotExist(limitFilter)) {
				// Same range rule, sized with getNumConfigParameterSchemas.
				return encoder.encode(this.systemEventManager_.getConfigParameterSchemas(0,
						this.systemEventManager_.getNumConfigParameterSchemas()));

			} else {
				long[] limitFilterParams = parseLimitFilterParams(limitFilter);
				return encoder.encode(this.systemEventManager_.getConfigParameterSchemas(limitFilterParams[0],
						limitFilterParams[1]));
			}
		} else if (clientRequest.matchRequestType("SE_GET_NUMSYSEVENTSCONFIGPARAMSCHEMAS")) {
			ensureAdminSystemEventsPermitted(decoder);
			return encoder.encodeLong(this.systemEventManager_.getNumConfigParameterSchemas());
		} else if (clientRequest.matchRequestType("SE_GET_SYSEVENTCONFIGPARAMSCHEMA")) {
			decoder.setParam("syseventName", ParamType.STRING);

			ensureAdminSystemEventsPermitted(decoder);
			String name = decoder.getString("syseventName");
			return encoder.encode(this.systemEventManager_.getConfigParameterSchema(name));
		} else if (clientRequest.matchRequestType("SE_GET_COMPLETEDSYSEVENTS")) {
			decoder.setParam("syseventLimit", ParamType.STRING);
			decoder.setParam("syseventFilterName", ParamType.STRING);

			ensureAdminSystemEventsPermitted(decoder);
			String filterName = decoder.getStringNullable("syseventFilterName");
			String limitFilter = decoder.getStringNullable("syseventLimit");
			// Four cases: the limit filter picks the range (0 to the total completed count when
			// absent) and a filter name, when present, selects the filtered getCompletedEvents
			// overload. The unfiltered total sets the range end even when a filter name narrows
			// the results.
			if (limitFilterNotExist(limitFilter)) {
				if (directiveNotExist(filterName)) {
					return encoder.encode(this.systemEventManager_.getCompletedEvents(0,
							this.systemEventManager_.getNumCompletedEvents()));
				} else {
					return encoder.encode(this.systemEventManager_.getCompletedEvents(filterName, 0,
							this.systemEventManager_.getNumCompletedEvents()));
				}
			} else {
				long[] limitFilterParams = parseLimitFilterParams(limitFilter);
				if (directiveNotExist(filterName)) {
					return encoder.encode(
							this.systemEventManager_.getCompletedEvents(limitFilterParams[0], limitFilterParams[1]));
				} else {
					return encoder
							.encode(this.systemEventManager_.getCompletedEvents(filterName, limitFilterParams[0], limitFilterParams[1]));
				}
			}
		} else if (clientRequest.matchRequestType("SE_GET_NUMCOMPLETEDSYSEVENTS")) {
			decoder.setParam("syseventFilterName", ParamType.STRING);

			ensureAdminSystemEventsPermitted(decoder);
			String filterName = decoder.getStringNullable("syseventFilterName");
			// A missing filter name counts all completed events; a present one counts only those
			// matching it.
			if (directiveNotExist(filterName)) {
				return encoder.encodeLong(this.systemEventManager_.getNumCompletedEvents());
			} else {
				return encoder.encodeLong(this.systemEventManager_.getNumCompletedEvents(filterName));
			}
		} else if (clientRequest.matchRequestType("SE_DELETE_COMPLETEDSYSEVENTS")) {
			decoder.setParam("syseventIDs", ParamType.STRING);
			decoder.setParam("syseventMaxAgeSeconds", ParamType.LONG);

			ensureAdminSystemEventsPermitted(decoder);
			String listSystemEventID = decoder.getStringNullable("syseventIDs");
			Long maxJobAgeSeconds = (Long) decoder.getParamNullable("syseventMaxAgeSeconds");
			// Precedence: a max age wins, then a non-empty ID list, and only when both are absent
			// or empty are all completed events deleted. Example: max age 3600 together with IDs
			// "4 5" deletes by age and ignores the IDs.
			if (maxJobAgeSeconds != null) {
				return encoder.encodeBoolean(this.systemEventManager_.deleteCompletedSystemEventsByDate(maxJobAgeSeconds));
			} else if (listSystemEventID != null  && !listSystemEventID.equalsIgnoreCase("")) {
				// The space-separated ID string is turned into longs by parseListIDParams, which
				// throws on any piece that is not a number.
				long[] systemEventIDs = parseListIDParams(listSystemEventID);
				return encoder.encodeBoolean(this.systemEventManager_.deleteCompletedSystemEvents(systemEventIDs));
			} else {
				return encoder.encodeBoolean(this.systemEventManager_.deleteAllCompletedSystemEvents());
			}
		} else if (clientRequest.matchRequestType("SE_ENABLE_SYSTEMEVENT")) {
			decoder.setParam("syseventName", ParamType.STRING);

			ensureAdminSystemEventsPermitted(decoder);
			String systemEventName = decoder.getString("syseventName");
			this.systemEventManager_.enableEvent(systemEventName);
			return encoder.encodeVoid();
		} else if (clientRequest.matchRequestType("SE_DISABLE_SYSTEMEVENT")) {
			decoder.setParam("syseventName", ParamType.STRING);

			ensureAdminSystemEventsPermitted(decoder);
			String systemEventName = decoder.getString("syseventName");
			this.systemEventManager_.disableEvent(systemEventName);
			return encoder.encodeVoid();
		} else if (clientRequest.matchRequestType("SE_SETUP_SYSEVENTCONFIG")) {
			decoder.setParam("syseventConfigObject", ParamType.IFMESYSTEMEVENTCONFIG);

			// Setting up an event config is restricted to the internal super user, and the
			// caller's ID is passed along with the config.
			ensureInternalSuperUser(decoder.getIdentity());

			IFMESystemEventConfig config = (IFMESystemEventConfig) decoder.getParam("syseventConfigObject");
			this.systemEventManager_.setupSystemEventConfig(config, decoder.getIdentity().getID());
			return encoder.encodeVoid();
		} else if (clientRequest.matchRequestType("NM_ADD_AGGREGATOR")) {
			decoder.setParam("aggregator", ParamType.IFMEAGGREGATOR);

			// Aggregator requests are open only to the internal super user.
			this.ensureInternalSuperUser(decoder.getIdentity());

			IFMEAggregator aggregator = (IFMEAggregator) decoder.getParam("aggregator");
			this.aggregator_.addAggregator(aggregator);
			return encoder.encodeVoid();
		} else if (clientRequest.matchRequestType("NM_GET_AGGREGATOR_COUNT")) {
			decoder.setParam("id", ParamType.STRING);
			
			this.ensureInternalSuperUser(decoder.getIdentity());

			// UUID.fromString throws IllegalArgumentException for a malformed id, which passes
			// through without being wrapped in FMEServerException.
			UUID automationId = UUID.fromString((String)decoder.getParam("id"));
			return encoder.encodeLong(this.aggregator_.getAggregatorCount(automationId));
		} else if (clientRequest.matchRequestType("NM_REMOVE_AGGREGATORS")) {
			decoder.setParam("id", ParamType.STRING);
			
			this.ensureInternalSuperUser(decoder.getIdentity());

			UUID automationId = UUID.fromString((String)decoder.getParam("id"));
			// Removes the aggregators stored under the parsed automation ID.
			this.aggregator_.removeAggregators(automationId);
			return encoder.encodeVoid();
		}
		// Reached only when no branch matched the request type.
		throw new FMEServerException(this.resBundle_.getMessage(404616, new Object[0]));
	}

	/**
	 * Unlike the isPermitted checks, this ignores any security params and accepts only the
	 * internal super user identity.
	 */
	private void ensureInternalSuperUser(IFMEIdentity identity) throws FMEServerAuthorizationException {
		if (!this.authorizationProvider_.isInternalSuperUser(identity)) {
			throwAuthorizationException(identity);
		}
	}

	/**
	 * Sets the SystemEvents category as the security param and then checks the credential; every
	 * SE_ branch except SE_SUBMIT and SE_SETUP_SYSEVENTCONFIG goes through it.
	 */
	private void ensureAdminSystemEventsPermitted(FMEServerMessageDecoder decoder)
			throws FMEServerMessageDecoderException, FMEServerAuthorizationException {
		decoder.setSecurityParam("category", "SystemEvents");
		if (!this.authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
			throwAuthorizationException(decoder.getRequestCredential());
		}
	}

	/**
	 * Exposes the subscriber manager built by init; it is null before init reaches that step.
	 */
	SubscriberManager getSubscriberManager() {
		return this.subscriberMgr_;
	}

	/**
	 * A notification counts as valid only with at least one topic name and a non-null message.
	 */
	private boolean validNotification(IFMENotification notification) {

		return notification.getTopicNames() != null && !notification.getTopicNames().isEmpty()
				&& notification.getMessage() != null;

	}

	/**
	 * Invalid notifications are dropped without an error; the caller sees 1 either way.
	 */
	private long submitNotification(IFMENotification notification) throws FMEServerException {
		if (validNotification(notification))
			this.subscriberMgr_.submitNotification(notification);
		return 1L;
	}

	/**
	 * Queues a TEST status request for the subscription, then wakes the subscriber named in it;
	 * the returned ID is what NM_POLL_CONFIG_STATUS takes.
	 */
	private String testSubscription(IFMESubscription subscription) throws FMEServerException {
		String requestId = this.subscriberMgr_.submitSubscriptionStatus(subscription,
				SubscriberRequest.SubscriberRequestType.TEST);
		String subscriber = subscription.getSubscriberName();
		this.subscriberMgr_.wakeup(subscriber);
		return requestId;

	}

	/**
	 * Has nothing to reload and always reports success.
	 */
	boolean runtimeRefresh() {
		return true;
	}

	/**
	 * Disables every subscriber through the subscriber manager; runtimeResume reverses it with
	 * enableAll.
	 */
	boolean runtimePause() throws FMEServerException {
		this.subscriberMgr_.disableAll();
		return true;
	}

	boolean runtimeResume() throws FMEServerException {
		this.subscriberMgr_.enableAll();
		return true;
	}

	/**
	 * Proxy settings are reloaded in the notification manager and then in the subscriber manager
	 * before live subscribers are woken, so the wakeup comes after both hold the new settings.
	 */
	boolean refreshProxy() throws FMEServerException {
		this.notificationManager_.refreshProxyConfig();
		this.subscriberMgr_.refreshProxyConfig();
		this.subscriberMgr_.wakeupAliveSubscribers();
		return true;
	}

	/**
	 * Splits on single spaces and parses each piece as a long. Example: "12 7 40" gives 12, 7 and
	 * 40; "12  7" with two spaces yields an empty piece, whose NumberFormatException is wrapped in
	 * FMEServerException. Null or empty input throws with a resource message that includes the
	 * input.
	 */
	private long[] parseListIDParams(String listID) throws FMEServerException {
		if(listID != null && !listID.equalsIgnoreCase("")) {
			String limitFilterParams[] = listID.split(" ");
			long[] identifiers = new long[limitFilterParams.length];
			for (int i = 0; i < limitFilterParams.length; i++) {
				try {
					identifiers[i] = Long.parseLong(limitFilterParams[i]);
				} catch (NumberFormatException e) {
					throw new FMEServerException(e);
				}
			}
	
			return identifiers;
		} else {
			throw new FMEServerException(this.resBundle_.getMessage(404615, new Object[] {listID } ));
		}
	}

}
