/*
 * Fills in the ObjectPool hooks for PushNotificationManager objects bound to one server: creation
 * opens a connection, validation accepts every manager, and expiry stops the connection on a
 * background thread. init must run before the pool creates or expires managers, because create
 * reads server_ and expire uses executor_.
 */
package COM.elrolix.fmeserver.notification.plugin.apns;

import COM.elrolix.fmeserver.plugin.util.ObjectPool;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javapns.communication.exceptions.CommunicationException;
import javapns.communication.exceptions.KeystoreException;
import javapns.notification.AppleNotificationServer;
import javapns.notification.PushNotificationManager;

// Extension of the ObjectPool class that describes how our 
// push notification managers should be validated and expired
// through their lifecycle 
public class PushNotificationManagerPool extends ObjectPool<PushNotificationManager> {

	private AppleNotificationServer server_ = null;
	private Executor executor_= null;

	// init method to set the server and expiration time of the object
	public void init(AppleNotificationServer server, long expirationTimeInSeconds) {
		super.init(expirationTimeInSeconds);
		server_ = server;
		executor_ = Executors.newCachedThreadPool();
	}

	@Override
	protected PushNotificationManager create() {
		PushNotificationManager manager = null;
		// A keystore or communication failure is swallowed, so the caller gets the manager even if
		// its connection was not opened.
		try {
			manager = new PushNotificationManager();
			manager.initializeConnection(server_);
		} catch (KeystoreException ignore) {
		} catch (CommunicationException ignore) {
		}
		return manager;
	}

	@Override
	protected boolean validate(PushNotificationManager manager) {
		return true;
	}

	@Override
	protected void expire(PushNotificationManager manager) {
		// Stopping runs on the executor, so the pool's own caller does not wait for the connection
		// to close.
		executor_.execute(new ExpireTask(manager));
	}

	private static class ExpireTask implements Runnable {

		private PushNotificationManager manager_;

		public ExpireTask(PushNotificationManager manager) {
			manager_ = manager;
		}

		public void run() {
			try {
				manager_.stopConnection();
			} catch (KeystoreException e) {
			} catch (CommunicationException e) {
			}
		}
	}
}
