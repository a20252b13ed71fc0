/*
 * Holds one process-wide engine configuration built from a Properties object and a message logger,
 * and answers lookups for host, per-session request ports, notification topics, paths and pool
 * expiry. init must run before configuration() is used, and each later call replaces the shared
 * instance. Integer settings that are absent or not numeric fall back to a built-in default with a
 * warning. The resource path is required and throws when unset.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.utility.MessageLogger;

import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/**
 * Provides configuration details for the running engine.
 */
public class Configuration {

    public enum SessionType {
        Core, Connections, Notifier, Relayer, Resources, Cleanup, Scheduler, Configuration
    }

    public enum EventType {
        JobSuccess, JobFailure, MigrationSuccess, MigrationFailure
    }

    /**
     * Replaces any earlier instance; until the first call, configuration() returns null.
     */
    public static void init(Properties properties, MessageLogger logger) {
        configuration = new Configuration(properties, logger);
    }

    public static Configuration configuration() {
        return configuration;
    }

    private Configuration(Properties properties, MessageLogger logger) {
        properties_ = properties;
        logger_ = logger;
    }

    public MessageLogger logger() {
        return logger_;
    }

    public String host() {
        return properties_.getProperty("FME_SERVER_HOST_NAME", "localhost");
    }

    /**
     * Each session type reads its own key and falls back to its own port, so Scheduler with no
     * SCHEDULER_REQUEST_PORT set returns 7073.
     */
    public int port(SessionType type) {
        switch (type) {
        case Core:
            return getProperty("REQUEST_PORT", 7071);
        case Connections:
            return getProperty("CONNECTION_REQUEST_PORT", 7069);
        case Notifier:
            return getProperty("NOTIFIER_REQUEST_PORT", 7072);
        case Relayer:
            return getProperty("RELAYER_REQUEST_PORT", 7075);
        case Resources:
            return getProperty("SHAREDRESOURCE_REQUEST_PORT", 7079);
        case Cleanup:
            return getProperty("CLEANUP_REQUEST_PORT", 7081);
        case Scheduler:
            return getProperty("SCHEDULER_REQUEST_PORT", 7073);
        case Configuration:
            return getProperty("CONFIGURATION_REQUEST_PORT", 7077);
        default:
            throw new IllegalArgumentException(type.toString());
        }
    }

    public String securityCluster() {
        return properties_.getProperty("SECURITY_FME_SERVER_CLUSTER", "DEFAULT");
    }

    public String resourcePath() {
        return getProperty("RESOURCE_PATH");
    }

    public int connectionExpiryInSeconds() {
        return getProperty("CONNECTIONPOOL_EXPIRY", 300);
    }

    /**
     * Job topics have no default and come back null when unset, while migration topics fall back
     * to fixed names.
     */
    public String topic(EventType type) {
        switch (type) {
        case JobSuccess:
            return properties_.getProperty("NOTIFY_JOB_SUCCESS");
        case JobFailure:
            return properties_.getProperty("NOTIFY_JOB_FAILURE");
        case MigrationSuccess:
            return properties_.getProperty("CONFIGURATION_MIGRATION_SUCCESS_TOPIC", "MIGRATION_ASYNC_JOB_SUCCESS");
        case MigrationFailure:
            return properties_.getProperty("CONFIGURATION_MIGRATION_FAILURE_TOPIC", "MIGRATION_ASYNC_JOB_FAILURE");
        default:
            throw new IllegalArgumentException(type.toString());
        }
    }

    String webHost() {
        return properties_.getProperty("FME_SERVER_WEB_URL");
    }

    public String logHome() {
        return properties_.getProperty("LOGS_HOME");
    }

    /**
     * Missing or empty values are logged as error 401805 and then thrown as a RuntimeException
     * carrying the same message text.
     */
    private String getProperty(String key) {
        String value = properties_.getProperty(key);
        if (StringUtils.isEmpty(value)) {
            logger_.error(401805, key);
            throw new RuntimeException(logger_.getMessage(401805, key));
        }
        return value;
    }

    /**
     * An unset key passes null to parseInt, which throws NumberFormatException just as a
     * non-numeric value does. Both cases log warning 401881 and return the default, so "abc" or "
     * 80" with a space yields the fallback.
     */
    private int getProperty(String key, int _default) {
        try {
            return Integer.parseInt(properties_.getProperty(key));
        } catch (NumberFormatException e) {
            logger_.warn(401881, key, _default);
        }
        return _default;
    }

    private final Properties properties_;
    private final MessageLogger logger_;
    /**
     * Shared instance, assigned only by init.
     */
    private static Configuration configuration;
}
