/*
 * Caches one Amazon S3 client per access and secret key pair so that repeated requests with the
 * same credentials reuse an already built client. getS3Client either builds and stores a client or
 * reuses the stored one, and in both cases sets its expiry to one hour from the call. A daemon
 * scheduler runs cleanup every hour, shutting down and removing clients whose expiry has passed.
 * Both methods are synchronized on the cache. A change in proxy configuration shuts down and
 * discards every cached client, so later clients are built with the new proxy settings.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerRuntimeException;
import COM.elrolix.fmeserver.api.configuration.FMEProxyConfig;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.proxy.AwsNetworkProxyHelper;
import COM.elrolix.utility.MessageLogger;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

public class S3ClientCache {

    final protected MessageLogger messageLogger;
    /**
     * Keyed by the access key followed directly by the secret key; each entry holds the client and
     * the epoch-millisecond time after which cleanup may drop it.
     */
    private Map<String, AwsS3Client> s3ClientDict_ = new ConcurrentHashMap<>();
    private IFMEProxyConfig proxyConfig_ = null;

    /**
     * A daemon thread, so the scheduled cleanup does not by itself keep the JVM running.
     */
    private final ScheduledExecutorService executor_ = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = Executors.defaultThreadFactory().newThread(runnable);
        thread.setDaemon(true);
        thread.setContextClassLoader(null); // Use just the boot class loader
        return thread;
    });
    /**
     * One hour: 60 minutes times 60 seconds times 1000 milliseconds gives 3,600,000.
     */
    private static final int kExpiryInMilliseconds = 60 * 60 * 1000;

    private static class AwsS3Client {
        AmazonS3 s3Client;
        long expiry;

        AwsS3Client(final AmazonS3 s3Client, long expiry) {
            this.s3Client = s3Client;
            this.expiry = expiry;
        }
    }

    public S3ClientCache(MessageLogger messageLogger) {
        this.messageLogger = messageLogger;
        final Runnable command = this::cleanup;
        // The first cleanup runs one hour after construction, then every hour after that.
        executor_.scheduleAtFixedRate(command, kExpiryInMilliseconds, kExpiryInMilliseconds, TimeUnit.MILLISECONDS);
    }

    public synchronized AmazonS3 getS3Client(String accessKey, String secretKey, IFMEProxyConfig proxyConfig) {
        if(StringUtils.isBlank(accessKey) || StringUtils.isBlank(secretKey)) {
            throw new FMEServerRuntimeException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    messageLogger.getMessage(IFMEServerInternalConstants.kResS3MissingCredentials, new Object[0]));
        }
        // Drop all cached clients when the proxy configuration changes
        if(FMEProxyConfig.changed(proxyConfig_, proxyConfig)) {
            // Clients built under the old proxy settings are shut down before being dropped, and
            // the new configuration is stored for the next comparison.
            s3ClientDict_.values().forEach(cached -> cached.s3Client.shutdown());
            s3ClientDict_.clear();
            proxyConfig_ = proxyConfig;
        }
        final String key = accessKey + secretKey;
        AwsS3Client client = s3ClientDict_.get(key);
        // Computed before the lookup so that a new client and a reused one both get an expiry of
        // now plus one hour.
        long expiresAt = System.currentTimeMillis() + kExpiryInMilliseconds;
        if(null == client) {
            ClientConfiguration clientConfiguration = AwsNetworkProxyHelper.getClientConfiguration(proxyConfig);

            AmazonS3ClientBuilder s3ClientBuilder = AmazonS3ClientBuilder.standard()
                    .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(accessKey, secretKey)))
                    .withClientConfiguration(clientConfiguration)
                    // Everything default except that we want S3 client to adapt to arbitrary bucket in arbitrary region
                    .withRegion(Regions.DEFAULT_REGION)
                    .withForceGlobalBucketAccessEnabled(true);

            AmazonS3 s3Client = s3ClientBuilder.build();
            client = new AwsS3Client(s3Client, expiresAt);
            s3ClientDict_.put(key, client);
            return s3Client;
        } else {
            // Each reuse pushes the expiry forward, so a client used within the hour before a
            // cleanup run survives that run.
            client.expiry = expiresAt;
            return client.s3Client;
        }
    }

    /**
     * Runs on the scheduler thread; being synchronized, it cannot interleave with getS3Client
     * while clients are shut down and removed.
     */
    private synchronized void cleanup() {
        final long currentTime = System.currentTimeMillis();
        for(final Iterator<String> it = s3ClientDict_.keySet().iterator(); it.hasNext();) {
            final String key = it.next();
            final long expiry = s3ClientDict_.get(key).expiry;
            // An expiry equal to the current time counts as expired; for example, an expiry of
            // 3,600,000 checked at 3,600,000 is removed.
            if(expiry > currentTime) {
                // Has not expired. Keep
                continue;
            }
            // Expired
            s3ClientDict_.get(key).s3Client.shutdown();
            // Removing through the key-set iterator deletes the entry from the map itself.
            it.remove();
        }
    }
}
