/*
 * Runs a publisher plugin process that watches an Amazon S3 location for each publication. Each
 * publication's stored properties become an S3WatchConfig, which is handed to one shared
 * S3WatchServer together with a per-publication log callback and the publisher-wide proxy
 * settings; that server does the polling and raises notifications. Startup creates the server and
 * then configures it, reconfiguring stops every watcher and re-adds all publications, add and
 * remove start or stop one watcher by publication name, and shutdown stops them all. Test builds a
 * short-lived S3 client from the same settings to check that the bucket and path are reachable.
 */
package COM.elrolix.fmeserver.relay.plugin;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.relay.IFMEPublication;
import COM.elrolix.fmeserver.api.relay.IFMEPublisher;
import COM.elrolix.fmeserver.api.relay.IFMERelay;
import COM.elrolix.fmeserver.api.relay.IFMERelayConstants;
import COM.elrolix.fmeserver.api.relay.publisher.FMEPublisherStatus;
import COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherConfig;
import COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherListener;
import COM.elrolix.fmeserver.plugin.AwsErrorMessageParser;
import COM.elrolix.fmeserver.plugin.FMEPublisherPluginBase;
import COM.elrolix.fmeserver.plugin.IFMEPublisherPluginConstants;
import COM.elrolix.fmeserver.plugin.s3.S3Util;
import COM.elrolix.fmeserver.proxy.AwsNetworkProxyHelper;
import COM.elrolix.fmeserver.relay.plugin.s3watch.S3WatchConfig;
import COM.elrolix.fmeserver.relay.plugin.s3watch.S3WatchServer;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.LogCallback;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3Object;

public class FMEPublisherPluginS3Watch extends FMEPublisherPluginBase implements IFMEPublisherListener,
		IUtilityConstants, IFMERelayConstants, IFMEPublisherPluginConstants, IFMEPublisherPluginS3WatchConstants {
	/**
	 * Shared by every publication and created in onStartup, so configPublisher, addPublication and
	 * removePublication all rely on onStartup having run first.
	 */
	private S3WatchServer s3WatchServer_ = null;

	public FMEPublisherPluginS3Watch() {
		super();
	}

	/**
	 * Process entry point; the instance is passed to init as its own listener, and any exception
	 * during start-up prints its stack trace and exits with status 1.
	 */
	public static void main(String[] args) {
		try {
			FMEPublisherPluginS3Watch publisher = new FMEPublisherPluginS3Watch();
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

		// Store the network config from the publisher-wide configuration
		setProxyConfig(p_config.getProxyConfig());

		// Created before configPublisher, because that method calls stopAll on it straight away.
		s3WatchServer_ = new S3WatchServer(this);
		// Runs after setProxyConfig, so every watcher started here gets the current proxy settings
		// from getProxyConfig.
		configPublisher(p_config);
		return new FMEPublisherStatus(FMEPublisherStatus.Status.SUCCESS);
	}

	@Override
	public FMEPublisherStatus onRelay(IFMERelay p_relay) {
		// Do nothing intentionally. The S3WatchServer handles the notifications
		// for this plugin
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
		// Store the network config from the publisher-wide configuration
		setProxyConfig(p_config.getProxyConfig());
		configPublisher(p_config);
		return new FMEPublisherStatus(FMEPublisherStatus.Status.SUCCESS);
	}

	/**
	 * False for null or empty strings; a string of spaces still counts as valid.
	 */
	private boolean isParameterValid(String param) {
		return null != param && 0 != param.length();
	}

	@Override
	public FMEPublisherStatus onTest(IFMEPublication p_publication) {
		// Reads the same properties a running watcher would, but through a no-op log callback so
		// that poll-interval warnings are not logged during a test. Any exception, whether an
		// FMEServerException from reading properties or an AWS error, becomes an invalid status in
		// the outer catch.
		try {
			// Validate S3 settings
			S3WatchConfig s3config = configS3Properties(p_publication, LogCallback.noop(messageLogger_));
			String bucket = s3config.getBucketName();
			String path = s3config.getPath();
			String accessKeyID = s3config.getAccessKey();
			String secretAccessKey = s3config.getSecretKey();

			// Checks run in the order bucket, access key, secret key, and only the first missing
			// value is reported; the path is not required.
			if (!isParameterValid(bucket)) {
				return invalidStatus(messageLogger_.getMessageResourceString(kResBucketNotSpecified));
			} else if (!isParameterValid(accessKeyID)) {
				return invalidStatus(messageLogger_.getMessageResourceString(kResAccessKeyNotSpecified));
			} else if (!isParameterValid(secretAccessKey)) {
				return invalidStatus(messageLogger_.getMessageResourceString(kResSecretKeyNotSpecified));
			}

			// Built from the stored publisher-wide proxy settings, the same value addPublication
			// passes to the watcher.
			ClientConfiguration clientConfiguration = AwsNetworkProxyHelper.getClientConfiguration(getProxyConfig());
			AmazonS3Client client = new AmazonS3Client(
					new BasicAWSCredentials(accessKeyID, secretAccessKey), clientConfiguration);
			// The finally block shuts the client down on every exit, whether a status is returned
			// or an exception propagates to the outer catch.
			try {
			// if it is not subdir of a bucket
			if (path.equals("")) {
				// With an empty path this call only probes access. A failure throws and becomes an
				// invalid status, and a returned object is closed to release its content stream.
				S3Object obj = client.getObject(bucket, path);
				if (obj != null) {
					obj.close();
				}
			} else {
				// An empty first page of summaries means nothing exists under the prefix; for
				// example, path "data" in a bucket holding only "other/x" gives the path-not-found
				// message with both the path and the bucket.
				ObjectListing objectListing = client.listObjects(bucket, S3Util.formatPath(path));
				if (objectListing.getObjectSummaries().isEmpty()) {
					return invalidStatus(messageLogger_.getMessageResourceString(kResPathNotFound, new Object[] { path, bucket }));
				}
			}
			return validStatus();
			} finally {
				client.shutdown();
			}
		} catch (Exception e) {
			return invalidStatus(parseErrorMessage(e));
		}
	}

	/**
	 * Maps two recognised AWS credential errors to localized resource messages; every other
	 * service error and every other exception type falls back to the exception's own localized
	 * message.
	 */
	private String parseErrorMessage(Exception e) {
		if (e instanceof AmazonServiceException) {
			AwsErrorMessageParser.ErrorType errorType = AwsErrorMessageParser
					.getErrorType((AmazonServiceException) e);
			if (errorType.equals(AwsErrorMessageParser.ErrorType.IncorrectAccessKey)) {
				return messageLogger_.getMessageResourceString(kResIncorrectAccessKey);
			} else if (errorType.equals(AwsErrorMessageParser.ErrorType.IncorrectSecretKey)) {
				return messageLogger_.getMessageResourceString(kResIncorrectSecretKey);
			}
		}
		return e.getLocalizedMessage();
	}

	@Override
	public FMEPublisherStatus onShutdown() {
		messageLogger_.inform(kResOnShutdown, new Object[0]);
		// Null when shutdown arrives without a prior onStartup.
		if (s3WatchServer_ != null) {
			s3WatchServer_.stopAll();
		}
		return new FMEPublisherStatus(FMEPublisherStatus.Status.SUCCESS);
	}

	/**
	 * Every running watcher is stopped and the base dictionaries are cleared before the
	 * publications are re-added, so each publication in the new configuration starts from a
	 * cleared state. A publication whose properties fail to load is left out.
	 */
	private void configPublisher(IFMEPublisherConfig p_config) {
		// (Re)configure the publications
		messageLogger_.inform(kResOnConfigure, new Object[] { p_config.getPublisher().getName() });

		// stop all the servers for the publications
		s3WatchServer_.stopAll();

		// clear the old configuration data
		clearPublicationDicts();

		// add the publications to finalize the config, starting servers if needed
		for (IFMEPublication publication : p_config.getPublications()) {
			addPublication(publication);
		}
	}

	/**
	 * Properties are read before anything is registered. When configS3Properties throws, the
	 * publication gets no dictionary entry, no log callback and no watcher, and the error goes to
	 * the publication's own log. If start throws instead, the entry and the callback are already
	 * in place.
	 */
	private void addPublication(IFMEPublication p_publication) {
		// Add the new publication to the server
		messageLogger_.inform(kResOnAddPublication, new Object[] { p_publication.getName() });
		LogCallback log = createLogCallback(p_publication);
		try {
			// load the publication properties
			S3WatchConfig s3WatchConfig = configS3Properties(p_publication, log);

			// add the publication to the dictionaries
			addPublicationToDicts(p_publication);
			addLogCallback(p_publication, log);

			// start the relay server for the publication if needed
			s3WatchServer_.start(p_publication.getName(), s3WatchConfig, log, p_publication.isAutomationComponent(),
					getProxyConfig());
		} catch (FMEServerException e) {
			// invalid configuration - log it and don't start the publication
			log.logStackTrace(e);
			log.warn(kResErrorOccurred, new Object[] { e.getLocalizedMessage() });
		}
	}

	/**
	 * The log callback is removed first, then the dictionary entry, and finally the watcher is
	 * stopped by publication name.
	 */
	private void removePublication(IFMEPublication p_publication) {
		removeLogCallback(p_publication);
		// Remove the publication from the server
		messageLogger_.inform(kResOnRemovePublication, new Object[] { p_publication.getName() });
		// remove the publication configuration
		removePublicationFromDict(p_publication);
		// shutdown the relay server for the publication if needed
		s3WatchServer_.stop(p_publication.getName());
	}

	/**
	 * Every value comes from the FMEPUBLISHERDATA property group and is stored without checking,
	 * so missing bucket or key values are only detected by onTest.
	 */
	private S3WatchConfig configS3Properties(IFMEPublication p_config, LogCallback log) throws FMEServerException {
		// Get the publication's properties
		IFMEPropertyAccessor propAcc = p_config.getPropertyAccessor();
		S3WatchConfig s3WatchConfig = new S3WatchConfig();
		s3WatchConfig.setTopicNames(p_config.getAssignedTopics());

		String accessKey = propAcc.getProperty("FMEPUBLISHERDATA", "S3WATCH_ACCESSKEY");
		s3WatchConfig.setAccessKey(accessKey);

		// decrypt the obfuscated password
		String secretKey = decryptPassword(propAcc.getProperty("FMEPUBLISHERDATA", "S3WATCH_SECRETKEY"));
		s3WatchConfig.setSecretKey(secretKey);

		String bucketName = propAcc.getProperty("FMEPUBLISHERDATA", "S3WATCH_BUCKETNAME");
		s3WatchConfig.setBucketName(bucketName);

		String path = S3Util.formatPath(propAcc.getProperty("FMEPUBLISHERDATA", "S3WATCH_PATH"));
		s3WatchConfig.setPath(path);

		// The two callbacks let the helper report through this publication's log: the first logs
		// kResFrequentPollInterval and the second logs kResInvalidPollInterval, each with the
		// string the helper passes back.
		int pollInterval = Utility.toPollIntervalInSeconds(propAcc.getProperty("FMEPUBLISHERDATA", "S3WATCH_POLLINTERVAL"),
				s -> log.warn(kResFrequentPollInterval, new Object[] { s }), s -> log.warn(kResInvalidPollInterval, new Object[] { s }));
		s3WatchConfig.setPollInterval(pollInterval);

		String s3WatchRecursive = propAcc.getProperty("FMEPUBLISHERDATA", "S3WATCH_RECURSIVE");
		// Only a case-insensitive "Yes" enables recursion; null, "no" or "true" all give false.
		boolean recursive = s3WatchRecursive != null && s3WatchRecursive.equalsIgnoreCase("Yes");
		s3WatchConfig.setRecursive(recursive);

		String s3WatchFilter = propAcc.getProperty("FMEPUBLISHERDATA", "S3WATCH_FILTER");
		s3WatchConfig.setFilter(s3WatchFilter);

		return s3WatchConfig;
	}

}
