/*
 * Keeps one PushNotificationManagerPool per Apple notification server, created on the first
 * checkOut for that server and given the shared idle time. Each public method is synchronized on
 * this instance, which serializes pool lookup and creation across calling threads.
 */
package COM.elrolix.fmeserver.notification.plugin.apns;

import java.util.Hashtable;

import javapns.notification.AppleNotificationServer;
import javapns.notification.PushNotificationManager;

public class ApnsConnectionPool {

	private long maxIdleTime_;
	private Hashtable<AppleNotificationServer, PushNotificationManagerPool> pools_ =
			new Hashtable<AppleNotificationServer, PushNotificationManagerPool>();
	
	public ApnsConnectionPool(long maxIdleTime) {
		maxIdleTime_ = maxIdleTime;
	}
	
	public synchronized PushNotificationManager checkOut(AppleNotificationServer server) {
		PushNotificationManagerPool pool = pools_.get(server);
		if (pool == null) {
			pool = new PushNotificationManagerPool();
			pool.init(server, maxIdleTime_);
			pools_.put(server, pool);
		}
		return pool.checkOut();
	}
	
	public synchronized void checkIn(AppleNotificationServer server, PushNotificationManager manager) {
		PushNotificationManagerPool pool = pools_.get(server);
		// No pool exists if clear ran after the checkout, so the manager is stopped rather than
		// pooled; stop errors are ignored.
		if (pool == null) {
			try {
				manager.stopConnection();
			} catch (Exception e) {
			}
			return;
		}
		pool.checkIn(manager);
	}
	
	public synchronized void clear() {
		for (PushNotificationManagerPool pool : pools_.values()) {
			pool.stopCleanUpThread();
		}
		// The pools are stopped first; a later checkOut builds a fresh pool.
		pools_.clear();
	}
}
