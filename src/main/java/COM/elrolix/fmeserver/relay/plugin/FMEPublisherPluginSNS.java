/*
 * Runs a publisher plugin process that forwards relayed Amazon SNS messages. Each publication
 * names a subscription ARN, and an incoming relay is matched by its subscriptionArn field to every
 * publication registered for that ARN, then resubmitted as a notification to each of those
 * publications' assigned topics. Two maps hold the shared state: arnToPublications_ indexes
 * publication names by ARN for routing, and configDict_ holds each publication's ARN, topics and
 * message-format flag by name. The add, remove and reconfigure callbacks update both maps along
 * with the base-class dictionaries; there is no external server to start or stop.
 */
package COM.elrolix.fmeserver.relay.plugin;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.notification.FMENotificationManager;
import COM.elrolix.fmeserver.api.relay.FMEPublicationStatus;
import COM.elrolix.fmeserver.api.relay.IFMEPublication;
import COM.elrolix.fmeserver.api.relay.IFMEPublicationStatus;
import COM.elrolix.fmeserver.api.relay.IFMEPublisher;
import COM.elrolix.fmeserver.api.relay.IFMERelay;
import COM.elrolix.fmeserver.api.relay.IFMERelayConstants;
import COM.elrolix.fmeserver.api.relay.publisher.FMEPublisherStatus;
import COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherConfig;
import COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherListener;
import COM.elrolix.fmeserver.plugin.FMEPublisherPluginBase;
import COM.elrolix.fmeserver.plugin.IFMEPublisherPluginConstants;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.LogCallback;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FMEPublisherPluginSNS extends FMEPublisherPluginBase implements IFMEPublisherListener,
		IFMEPublisherPluginConstants, IFMEPublisherPluginSNSConstants, IUtilityConstants, IFMERelayConstants {

	/**
	 * Per-publication settings captured when the publication is added; useAutomationSchema selects
	 * the notification format in createNotification.
	 */
	private static class SNSConfig {
		String arn;
		public List<String> topicNames;
		boolean useAutomationSchema;
	}

	/**
	 * Maps a subscription ARN to the names of the publications that use it; removePublication
	 * drops a key once its set becomes empty.
	 */
	private Map<String, Set<String>> arnToPublications_ = new HashMap<>();
	/**
	 * Maps a publication name to its settings; onRelay looks up each name found under the ARN
	 * here.
	 */
	private Map<String, SNSConfig> configDict_ = new HashMap<>();

	public FMEPublisherPluginSNS() {
		super();
	}

	/**
	 * Process entry point; the instance is its own listener, and any start-up exception prints its
	 * stack trace and exits with status 1.
	 */
	public static void main(String[] args) {
		try {
			FMEPublisherPluginSNS publisher = new FMEPublisherPluginSNS();
			publisher.init(args, publisher);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	@Override
	public FMEPublisherStatus onStartup(IFMEPublisherConfig p_config) {
		IFMEPublisher publisher = p_config.getPublisher();
		messageLogger_.inform(kResOnStartup, new Object[] { publisher.getName() });
		configPublisher(p_config);
		return new FMEPublisherStatus(FMEPublisherStatus.Status.SUCCESS);
	}

	/**
	 * With the automation schema, FMENotificationManager builds the message for the "sns" type and
	 * receives the subject as the sns.subject argument. Otherwise a plain map is built, and
	 * sns_subject is added only for a non-null subject. For example, a null subject with content
	 * "hi" gives two entries: fns_type=sns_publisher and sns_publisher_content=hi.
	 */
	private Map<String, String> createNotification(boolean useAutomationSchema, String content, String subject) {
		if (useAutomationSchema) {
			String[] args = { "sns.subject", subject };
			return FMENotificationManager.createMessage("sns", content, args);
		} else {
			Map<String, String> notificationContent = new HashMap<>();
			notificationContent.put("fns_type", "sns_publisher");
			if (subject != null) {
				notificationContent.put("sns_subject", subject);
			}
			notificationContent.put("sns_publisher_content", content);
			return notificationContent;
		}
	}

	@Override
	public FMEPublisherStatus onRelay(IFMERelay p_relay) {
		Map<String, String> msgContent = p_relay.getMessage();
		String subscriptionArn = msgContent.get("subscriptionArn");
		String subject = null;
		if (msgContent.containsKey("subject")) {
			subject = msgContent.get("subject");
		}

		String message = msgContent.get("message");
		// Publications under the ARN are notified one at a time. The first FMEServerException
		// sends a failure notification for that publication and returns ERROR, so publications
		// later in the set get nothing for this message. An unknown ARN is logged as an error but
		// still reports SUCCESS.
		if (arnToPublications_.containsKey(subscriptionArn)) {
			Set<String> publications = arnToPublications_.get(subscriptionArn);
			for (String publication : publications) {
				SNSConfig config = configDict_.get(publication);
				try {
					Map<String, String> notificationContent = createNotification(config.useAutomationSchema, message, subject);
					// notify
					submitNotification(config.topicNames, notificationContent);
				} catch (FMEServerException e) {
					submitFailureNotification(publication, e.getLocalizedMessage());
					return new FMEPublisherStatus(FMEPublisherStatus.Status.ERROR, e.getLocalizedMessage());
				}
			}
		} else {
			messageLogger_.error(kResOnNoArnFound, new Object[] { subscriptionArn });
		}
		return new FMEPublisherStatus(FMEPublisherStatus.Status.SUCCESS);
	}

	@Override
	public FMEPublisherStatus onAddPublication(IFMEPublication p_publication) {
		addPublication(p_publication);
		return new FMEPublisherStatus(FMEPublisherStatus.Status.SUCCESS);
	}

	@Override
	public FMEPublisherStatus onRemovePublication(IFMEPublication p_publication) {
		removePublication(p_publication);
		return new FMEPublisherStatus(FMEPublisherStatus.Status.SUCCESS);
	}

	@Override
	public FMEPublisherStatus onConfigure(IFMEPublisherConfig p_config) {
		configPublisher(p_config);
		return new FMEPublisherStatus(FMEPublisherStatus.Status.SUCCESS);
	}

	@Override
	public FMEPublisherStatus onTest(IFMEPublication p_publication) {
		// Nothing to check
		return validStatus();
	}

	@Override
	public FMEPublisherStatus onShutdown() {
		// Clear dicts
		messageLogger_.inform(kResOnShutdown, new Object[0]);
		// Shutdown empties both local maps and the base dictionaries; no other resources are held.
		arnToPublications_.clear();
		configDict_.clear();
		clearPublicationDicts();

		return new FMEPublisherStatus(FMEPublisherStatus.Status.SUCCESS);
	}

	/**
	 * Rebuilds routing from the given publications. The ARN index and base dictionaries are
	 * cleared first, while each configDict_ entry is replaced by name as its publication is
	 * re-added.
	 */
	public void configPublisher(IFMEPublisherConfig p_config) {
		// (Re)configure the publications
		messageLogger_.inform(kResOnConfigure, new Object[] { p_config.getPublisher().getName() });

		// clear the old configuration data
		arnToPublications_.clear();
		clearPublicationDicts();

		// add the publications to finalize the config (to ensure no indices are stale)
		for (IFMEPublication publication : p_config.getPublications()) {
			addPublication(publication);
		}
	}

	private void addPublication(IFMEPublication p_publication) {
		// Add the new publication to the config
		messageLogger_.inform(kResOnAddPublication, new Object[] { p_publication.getName() });
		LogCallback log = createLogCallback(p_publication);

		// load the publication config
		IFMEPropertyAccessor propAcc = p_publication.getPropertyAccessor();
		String subscriptionArn = propAcc.getProperty("FMEPUBLISHERDATA", "SUBSCRIPTION_ARN");
		SNSConfig configuration = new SNSConfig();
		configuration.arn = subscriptionArn;
		configuration.topicNames = p_publication.getAssignedTopics();
		configuration.useAutomationSchema = p_publication.isAutomationComponent();
		// put replaces any earlier settings stored under the same publication name.
		configDict_.put(p_publication.getName(), configuration);

		// add the publication to the dictionary
		Set<String> publications = arnToPublications_.computeIfAbsent(subscriptionArn, k -> new HashSet<>());
		publications.add(p_publication.getName());

		// add the publication to the dictionaries
		addPublicationToDicts(p_publication);
		addLogCallback(p_publication, log);

		// mark the publication as valid
		setStatus(p_publication.getName(), new FMEPublicationStatus(IFMEPublicationStatus.Type.Valid));
	}

	/**
	 * Finds the ARN through the settings still held in configDict_ and returns quietly when the
	 * publication, or the set for its ARN, is unknown.
	 */
	private void removePublication(IFMEPublication p_publication) {
		removeLogCallback(p_publication);
		// Remove the publication from the config
		messageLogger_.inform(kResOnRemovePublication, new Object[] { p_publication.getName() });

		// remove the publication configuration
		removePublicationFromDict(p_publication);
		SNSConfig config = configDict_.get(p_publication.getName());
		if (null == config) {
			return;
		}

		Set<String> publications = arnToPublications_.get(config.arn);
		if (null == publications) {
			return;
		}

		// Example: with ARN X mapped to {A, B}, removing A leaves {B}; removing B then empties the
		// set, and X is dropped from the index.
		publications.remove(p_publication.getName());
		if (!publications.isEmpty()) {
			return;
		}

		// Last publication for this ARN - stop tracking it
		arnToPublications_.remove(config.arn);
	}

}
