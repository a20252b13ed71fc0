package COM.elrolix.fmeserver.notification.plugin.apns;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.notification.plugin.FMESubscriberPluginAPNS;
import COM.elrolix.fmeserver.notification.plugin.IFMESubscriberPluginAPNSConstants;
import COM.elrolix.fmeserver.plugin.ResultCallback;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javapns.communication.exceptions.KeystoreException;
import javapns.devices.Device;
import javapns.devices.Devices;
import javapns.notification.AppleNotificationServer;
import javapns.notification.AppleNotificationServerBasicImpl;
import javapns.notification.Payload;
import javapns.notification.PushNotificationManager;
import javapns.notification.PushNotificationPayload;
import javapns.notification.PushedNotification;
import javapns.notification.ResponsePacket;
import javapns.org.json.JSONException;
import javapns.org.json.JSONObject;

import org.apache.commons.collections.keyvalue.MultiKey;
import org.apache.commons.collections.map.MultiKeyMap;
import org.apache.commons.lang.StringUtils;

/**
 * Dispatches APNS pushes on a fixed thread pool. One server object is reused per keystore,
 * password and production flag, with pooled connection managers per server.
 */
public class ApnsNotifier implements IFMESubscriberPluginAPNSConstants, IUtilityConstants {

	private MessageLogger messageLogger_ = null;
	// APNS server objects shared by keystore, password and production flag
	private MultiKeyMap servers_ = new MultiKeyMap();
	// pool of PushNotificationManager objects since they can open and close connection to each APNS server
	private ApnsConnectionPool pool_ = null;
	//pool of threads used for dispatching APNS messages
	private ExecutorService executor_ = null;
	private int maxSendAttempts_;
	
	// sets up the logger, dispatch threads and connection pool
	public void init(MessageLogger messageLogger, 
					 int maxThreads, 
					 int maxIdleTime, 
					 int maxSendAttempts) {
		// init must run before sending, because the other methods use the executor, pool and
		// logger set here.
		messageLogger_ = messageLogger;
		executor_ = Executors.newFixedThreadPool(maxThreads);
		maxSendAttempts_ = maxSendAttempts;
		// maxIdleTime is passed on as each manager pool's expiration time in seconds.
		pool_ = new ApnsConnectionPool(maxIdleTime);
	}

	// the heart of making push notifications
	public void sendPushNotification(FMESubscriberPluginAPNS.APNSConfig configuration, 
									 String title, 
									 String message, 
									 String location,
									 ResultCallback callback) throws FMEServerException {
		try {
			// get the APNS server from the keystore
			AppleNotificationServer server = getServer(configuration);
			if (server == null) {
				throw new FMEServerException("Could not connect to Apple push notification server");
			}
			PushNotificationPayload payload = new PushNotificationPayload();
			boolean debugEnabled = false;
			// A message containing this marker produces a simulation-only payload and turns on
			// debug logging of host, port, payload and tokens in the task.
			if (message.contains("Message: Debugging Enabled")) {
				payload = (PushNotificationPayload) payload.asSimulationOnly();
				debugEnabled = true;
			}
			if (StringUtils.isNotEmpty(title)) {
				payload.addCustomDictionary("title", title);
			}
			if (StringUtils.isNotEmpty(location)) {
				payload.addCustomDictionary("location", location);
			}

			// message can be empty to serve as a silent push (also used to wake up app in background)
			if (StringUtils.isEmpty(message)) {
				// Silent push: an empty sound, with content-available set to 1 inside aps.
				payload.addSound("");
				JSONObject aps = payload.getPayload().optJSONObject("aps");
				if (aps != null) {
					aps.put("content-available", 1);
				}
			// otherwise handle as normal push notification
			} else {
				payload.addAlert(message);
			}

			// friendly message in case no devices are registered.
			int deviceCount = configuration.deviceTokens_.length;
			// With no tokens the task still runs. Its loop then never records a failure, so the
			// callback receives onSuccess.
			if (deviceCount == 0) {
				messageLogger_.warn(kResWarnPushNoDevices);
			// otherwise, device count is a good thing to know.
			} else {
				messageLogger_.inform(kResOnPayloadSending, deviceCount);
			}

			List<String> deviceTokens = Arrays.asList(configuration.deviceTokens_);
			try {
				// create and dispatch the thread
				PushNotificationTask task = new PushNotificationTask(pool_, server, deviceTokens, payload, maxSendAttempts_, messageLogger_, debugEnabled, callback);
				// Sending happens asynchronously, so the callback, not this method, reports the
				// result. Exceptions here, such as a rejection once the executor is shut down,
				// become FMEServerException.
				executor_.execute(task);
			} catch (Exception e) {
				throw new FMEServerException(e);
			}
		} catch (JSONException e) {
			reportException(e);
			messageLogger_.error(kResFailedPayloadCreate, new Object[] {e.getLocalizedMessage()});
			throw new FMEServerException(e);
		} 
	}
	
	// hard reset everything
	public void reset() {
		servers_.clear();
		pool_.clear();
	}
	
	// tidy up shop
	public void onShutdown() {
		executor_.shutdown();
		try {
			// sync up with the executors
			executor_.awaitTermination(60, TimeUnit.SECONDS);
        } catch (InterruptedException ignore) { }
		reset();
	}
	
	// figure out if an server has already been instantiated and if it's production or not
	// this keeps us from creating extra servers when sending push notifications
	private AppleNotificationServer getServer(FMESubscriberPluginAPNS.APNSConfig configuration) throws FMEServerException {
		File keystore = new File(configuration.keystorePath_);
		String password = configuration.keystorePassword_;
		boolean production = configuration.isProduction_;
		// File equality compares path strings, so the same keystore reached through different
		// paths yields separate servers.
		MultiKey key = new MultiKey(keystore, password, production);
		AppleNotificationServer server = (AppleNotificationServer)servers_.get(key);
		if (server == null) {
			try {
				// A keystore failure is logged and rethrown and nothing is cached, so the next
				// call tries again.
				server = new AppleNotificationServerBasicImpl(keystore, password, production);
				servers_.put(key, server);
				messageLogger_.inform(kResOnKeystoreLoaded, keystore.getPath(), production);
			} catch (KeystoreException e) {
				reportException(e);
				messageLogger_.error(kResFailedKeystoreLoad, keystore.getPath());
				throw new FMEServerException(e);
			}
		}
		return server;
	}

	// common method to log exception detail
	private void reportException(Exception e) {
		messageLogger_.error(kResOnException, e.getLocalizedMessage());
	}

	// static runnable task the executor juggles; avoids holding onto this in case common objects 
	// are needed for Server, Payload, Message Logger, etc.
	private static class PushNotificationTask implements Runnable {
		private ApnsConnectionPool pool_;
		private AppleNotificationServer server_;
		private List<String> deviceTokens_;
		private Payload payload_;
		private int maxAttempts_;
		private MessageLogger messageLogger_;
		private boolean debugEnabled_;
		private ResultCallback callback_;
		
		public PushNotificationTask(ApnsConnectionPool pool, 
									AppleNotificationServer server, 
									List<String> deviceTokens,
								    Payload payload, 
								    int maxAttempts, 
								    MessageLogger messageLogger, 
								    boolean debugEnabled, ResultCallback callback) {
			pool_ = pool;
			server_ = server;
			deviceTokens_ = deviceTokens;
			payload_ = payload;
			maxAttempts_ = maxAttempts;
			messageLogger_ = messageLogger;
			debugEnabled_ = debugEnabled;
			callback_ = callback;
		}
		
		public void run() {
			// here we grab a connection manager from the pool which maintains a connection to our server.
			// doing so saves time on sending/opening TCP/SSL channels for every message.
			PushNotificationManager manager = pool_.checkOut(server_);
			boolean allSuccess = true;
			try {
			if (debugEnabled_) {
				messageLogger_.inform("Hostname :      " + server_.getNotificationServerHost());
				messageLogger_.inform("Port :          " + server_.getNotificationServerPort());
				messageLogger_.inform("Payload :       " + payload_.getPayload().toString());
				messageLogger_.inform("Device Tokens : " + StringUtils.join(deviceTokens_, ' '));
			}
			for (Device device : Devices.asDevices(deviceTokens_)) {
				// each device is tried up to maxAttempts_ times
				boolean success = false;
				// If maxAttempts_ is 0 or less, no attempt is made and every device counts as
				// failed.
				for (int tries = 0; tries < maxAttempts_; tries++) {
					try {
						// reset the connection after a failed attempt
						if (tries > 0) {
							messageLogger_.inform(kResOnRestartConnection);
							manager.restartConnection(server_);							
						}
						PushedNotification pushed = manager.sendNotification(device, payload_);
						if (pushed.isTransmissionCompleted() && pushed.isSuccessful()) {
							messageLogger_.inform(kResOnPayloadSent, device.getToken());
							success = true;
							break;
						}
						
						if (!pushed.isTransmissionCompleted()) {
							messageLogger_.error(kResFailedPayloadSendTransmission);
						}
						
						ResponsePacket response = pushed.getResponse();
						if (response != null) {
							messageLogger_.error(kResFailedPayloadSendResponse, response.getMessage());
						}
						
						Exception exception = pushed.getException();
						// A NullPointerException recorded on the notification is not rethrown.
						// That attempt still counts as failed and is retried.
						if (exception != null && !(exception instanceof NullPointerException)) {
							throw exception; // throw this exception to be caught by the handler right below. 
						}
					} catch (Exception e) {
						messageLogger_.error(kResOnException, e.getLocalizedMessage());
					}
				}
				if (!success) {
					messageLogger_.error(kResFailedPayloadSend);
				}
				// One failed device makes the whole task report onFailure, but the remaining
				// devices are still sent.
				allSuccess = allSuccess && success;
			}
			} catch (RuntimeException e) {
				messageLogger_.error(kResOnException, e.getLocalizedMessage());
				allSuccess = false;
			} finally {
				// return the connection manager to the pool so it can be used for another request
				pool_.checkIn(server_, manager);
			}
			if (allSuccess) {  
				callback_.onSuccess();
			} else {
				callback_.onFailure("failure");	
			}
		}		
	}
}
