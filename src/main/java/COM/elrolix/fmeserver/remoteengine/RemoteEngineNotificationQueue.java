/*
 * Pushes serialised notifications onto one Redis list, using the Redis pool, logger and error
 * handling it inherits from JobQueue. Both overloads append with rpush to the same fixed key, so
 * automation and content router messages share one list in submission order and are told apart
 * only by their msgType field. The queueName given to the constructor goes only to the parent and
 * does not change which list these methods write to.
 */
package COM.elrolix.fmeserver.remoteengine;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessorDB;
import COM.elrolix.fmeserver.jobs.JobQueue;
import COM.elrolix.fmeserver.jobs.queue.JobQueueNodeManager;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.util.Properties;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisException;

/**
 * Allows the Notification Queue Service to submit Notifications for the Remote Engine to pick up.
 */
public class RemoteEngineNotificationQueue extends JobQueue {

    /**
     * Fixed Redis key for the list, and any reader must use the same value.
     */
    private static final String NOTIFICATION_QUEUE_NAME = "_RemoteEngineNotificationQ_809fc000c3b4";

    public RemoteEngineNotificationQueue(JobQueueNodeManager jobQueueNodeManager, String queueName, FMEServerDBConnectionPool dbPool, MessageLogger msgLogger, IFMEResourceBundle resourceBundle, Properties configProperties, IFMEEncryptionKeyAccessorDB keyAccessorDB){
        super(jobQueueNodeManager, queueName, dbPool, msgLogger, resourceBundle, configProperties, keyAccessorDB);
    }

    public void submitNotification(RemoteEngineAutomationNotification notification) throws FMEServerException {
        // The try-with-resources block hands the connection back to the pool on success and on
        // failure alike.
        try(Jedis jedisInstance = pool_.getResource()) {
           jedisInstance.rpush(NOTIFICATION_QUEUE_NAME, notification.toJsonString());
        } catch (JedisException e) {
            // The inherited handler runs first, and then the Redis failure reaches the caller as
            // an FMEServerException with the localised queue-add message.
            handleJedisException(e);
            String errorMsg = msgLogger_.getMessageResourceString(kResQueueJobAddQueueError);
            throw new FMEServerException(errorMsg);
        }
    }

    public void submitNotification(RemoteEngineContentRouterNotification notification) throws FMEServerException {
        try(Jedis jedisInstance = pool_.getResource()) {
            jedisInstance.rpush(NOTIFICATION_QUEUE_NAME, notification.toJsonString());
        } catch (JedisException e) {
            handleJedisException(e);
            String errorMsg = msgLogger_.getMessageResourceString(kResQueueJobAddQueueError);
            throw new FMEServerException(errorMsg);
        }
    }
}
