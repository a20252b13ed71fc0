/*
 * Holds one process-wide set of server settings, built from a Properties object and a message
 * logger that are passed to init, and read back through configuration(). Typed getters look each
 * setting up by the exact name of a PropertyKey constant and convert the raw string with a parse
 * function. There are three lookup styles. Required getters throw FMEServerException when a key is
 * absent. Defaulted getters return the caller's fallback, logging a warning unless they are the
 * Opt variants. Optional getters return an empty Optional. Convenience accessors map session types
 * to listening ports and event types to notification topic names, with built-in fallbacks.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.utility.MessageLogger;

import java.util.Optional;
import java.util.Properties;
import java.util.function.Function;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

public class Configuration {

    /**
     * The name of each constant, via the default enum toString, is the literal property key looked
     * up in the Properties object, so renaming a constant changes which setting it reads.
     */
    public enum PropertyKey {
        MAX_PENDING_CONNECT_REQUESTS,
        CHANNEL_READ_BUFFER_SIZE,
        ROOT_PATH,
        SERVER_PATH,
        RESOURCE_PATH,
        LOCALE_CONFIG_PATH,
        LOG_CONFIG_PATH,
        TEMPORARY_DIRECTORY,
        NODE_NAME,
        NODE_ENGINE_ADMIN_PORT,
        NODE_CORE_ADMIN_PORT,
        SECURITY_FME_SERVER_CLUSTER,
        DEFAULT_OWNER,
        KEY_PATH,
        QUEUE_MAXNUMCLIENT,
        QUEUE_PASSWORD,
        QUEUE_PORT,
        SERVICE_REGISTRATION_PORT,
        REQUEST_PORT,
        NOTIFIER_REQUEST_PORT,
        NOTIFIER_REGISTRATION_PORT,
        SCHEDULER_REQUEST_PORT,
        RELAYER_REQUEST_PORT,
        RELAYER_REGISTRATION_PORT,
        CONFIGURATION_REQUEST_PORT,
        CLEANUP_REQUEST_PORT,
        FME_SERVER_PORT_POOL,
        FME_SERVER_HOST_NAME,
        FME_SERVER_WEB_URL,
        CONNECTION_REQUEST_PORT,
        SHAREDRESOURCE_REQUEST_PORT,
        ENABLE_PUBLISHED_PARAMETER_ENCRYPTION,
        ENABLE_REGISTRATION_RESPONSE_TRANSACTIONHOST,
        REMOVE_ENGINETAGS_ONDISCONNECT,
        ENGINE_RESULTS_PATH,
        MAX_TRANSACTION_RESULT_SUCCESSES,
        MAX_TRANSACTION_RESULT_FAILURES,
        MAX_REGISTRATION_READ_ATTEMPTS,
        REGISTRATION_READ_RETRY_WAIT,
        MAINTENANCE_IDLE_WAIT,
        TRANSACTION_DB_RETRY_WAIT,
        MAX_UTILITYENGINE_RESPONSE_TIMEOUT,
        ARE_YOU_THERE_MSG,
        SUCCESSFUL_RESULT_PREFIX,
        CONNECTIONPOOL_EXPIRY,
        SOCKET_HANDSHAKE_TIMEOUT,
        LICENSING_PATH,
        LICENSING_AUTO_REFRESH,
        REPOSITORY_HOME,
        NOTIFIER_MAX_PENDING_NOTIFICATIONS,
        NOTIFIER_MAX_NOTIFICATION_RESULT_SUCCESSES,
        NOTIFIER_MAX_NOTIFICATION_RESULT_FAILURES,
        NOTIFIER_MAX_SUBSCRIBER_ACCEPT_ATTEMPTS,
        RELAYER_MAX_PUBLISHER_ACCEPT_ATTEMPTS,
        RELAYER_MAX_PENDING_RELAYS,
        CONFIGURATION_INSTALLER_PATH,
        CONFIGURATION_PASSWORDCHANGE_FIRSTLOGIN,
        CONFIGURATION_BROADCASTCHECK_ENABLED,
        CONFIGURATION_BROADCAST_DOMAIN,
        LOGS_HOME,
        ENABLE_AUTOMATION_LOG_CLEANUP,
        MAX_NUM_AUTOMATION_DEBUG_LOGS,
        AUTOMATION_DEBUG_CLEANUP_INTERVAL,
        MIGRATION_TASK_LOG_FILE_NAME_PREFIX,
        LICENSING_APIS_DISABLED,
        REMOTE_ENGINE_MODE,
        REMOTE_ENGINE_CLIENT_PROXYWAIT,
        REMOTE_ENGINE_CLIENT_CONNFAILLOGWAIT,
        REMOTE_ENGINE_CLIENT_CONNTESTWAIT,
        REMOTE_ENGINE_CLIENT_MAXRESULTCOUNT,
        REMOTE_ENGINE_CLIENT_NOTIFICATIONTIMEOUT,
        REMOTE_ENGINE_CLIENT_MAX_FAILED_JOB_RETRIES,
        REMOTE_ENGINE_CLIENT_SOCKET_TIMEOUT,
        REMOTE_ENGINE_CLIENT_POST_MULTI_SOCKET_TIMEOUT,
        LICENSING_REMOTEENGINE_ENABLED,
        ENABLE_NODE_HEALTH_CHECK,
        ENGINERULE_REFRESH_TIMEOUT,
        ENGINEDB_STATUS_UPDATE_TIMEOUT,
        ENGINEDB_EXPIREDENGINE_CHECK_TIMEOUT,
        ENABLE_ENGINE_REGISTRATION_THREAD,
        ENGINE_REGISTRATION_TASK_QUEUE_SIZE,
        NODE_ADMIN_PORT,
        WEBSOCKET_REQUEST_PORT,
        WEBSOCKET_ENABLE_SSL,
        WEBSOCKET_KEYSTORE_FILE_PATH,
        WEBSOCKET_KEYSTORE_FILE_PASSWORD,
        WEBSOCKET_WRITEBUFFER_LIMITED,
        WEBSOCKET_WRITEBUFFER_HIGH_MARK,
        WEBSOCKET_WRITEBUFFER_LOW_MARK,
        WEBSOCKET_LOG_VERBOSE,
        WEBSOCKET_LOG_DISCARD_ENABLED,
        WEBSOCKET_LOG_DISCARD_RESET_LIMIT,
        AUTOMATION_LOG_DOWNLOADLIMIT,
        LICENSING_SERVER_URI,
        ENABLE_ENGINEPROXY,
        SERVICES_USING_FAULT_TOLERATOR,
        FME_SERVER_PORT_POOL_VALIDATION,
        ENABLE_PROFILING,
        WEBSOCKET_KEY_MANAGER_ALGORITHM,
        WEBSOCKET_KEY_PASSWORD,
        ENABLE_TRANSACTION_QUEUE_TIMEOUT,
        ENABLE_DYNAMIC_CONFIG,
        DUPLICATE_JOB_GUARD_ENABLED
    }

    /**
     * Each constant selects one request-port setting and its fallback port in port().
     */
    public enum SessionType {
        Core, Connections, Notifier, Relayer, Resources, Cleanup, Scheduler, Configuration
    }

    /**
     * Each constant selects one notification topic setting in topic().
     */
    public enum EventType {
        JobSuccess, JobFailure, MigrationSuccess, MigrationFailure
    }

    /**
     * Each call replaces the shared instance, so code that called configuration() earlier still
     * holds the old object.
     */
    public static void init(final Properties properties, MessageLogger logger) {
        configuration = new Configuration(properties, logger);
    }

    /**
     * Returns null until init has run at least once.
     */
    public static Configuration configuration() {
        return configuration;
    }

    private Configuration(final Properties properties, MessageLogger logger) {
        properties_ = properties;
        logger_ = logger;
    }

    public MessageLogger logger() {
        return logger_;
    }

    /**
     * When FME_SERVER_HOST_NAME is unset, this logs a missing-parameter warning and returns
     * "localhost".
     */
    public String host() {
        return getStringOrDefault(PropertyKey.FME_SERVER_HOST_NAME, "localhost");
    }

    /**
     * Resolves the request port for one session type through getIntOrDefault, so a missing or
     * non-numeric value falls back with a warning. For example, Core with no REQUEST_PORT yields
     * 7071, and a Scheduler value of "x" also logs a warning and yields 7073. The default branch
     * is reached only by a constant that has no case above.
     */
    public int port(final SessionType type) {
        switch (type) {
            case Core:
                return getIntOrDefault(PropertyKey.REQUEST_PORT, 7071);
            case Connections:
                return getIntOrDefault(PropertyKey.CONNECTION_REQUEST_PORT, 7069);
            case Notifier:
                return getIntOrDefault(PropertyKey.NOTIFIER_REQUEST_PORT, 7072);
            case Relayer:
                return getIntOrDefault(PropertyKey.RELAYER_REQUEST_PORT, 7075);
            case Resources:
                return getIntOrDefault(PropertyKey.SHAREDRESOURCE_REQUEST_PORT, 7079);
            case Cleanup:
                return getIntOrDefault(PropertyKey.CLEANUP_REQUEST_PORT, 7081);
            case Scheduler:
                return getIntOrDefault(PropertyKey.SCHEDULER_REQUEST_PORT, 7073);
            case Configuration:
                return getIntOrDefault(PropertyKey.CONFIGURATION_REQUEST_PORT, 7077);
            default:
                throw new IllegalArgumentException(type.toString());
        }
    }

    /**
     * Falls back to "DEFAULT", with a warning, when the cluster setting is absent.
     */
    public String securityCluster() {
        return getStringOrDefault(PropertyKey.SECURITY_FME_SERVER_CLUSTER, "DEFAULT");
    }

    /**
     * Unlike most accessors here, this one has no fallback: a missing RESOURCE_PATH raises
     * FMEServerException.
     */
    public String resourcePath() throws FMEServerException {
        return getString(PropertyKey.RESOURCE_PATH);
    }

    /**
     * The value is used as seconds; 300 applies, with a warning, when unset or not an integer.
     */
    public int connectionExpiryInSeconds() {
        return getIntOrDefault(PropertyKey.CONNECTIONPOOL_EXPIRY, 300);
    }

    /**
     * The two job topics are read by raw key, with no PropertyKey, and return null when unset,
     * with no warning. The migration topics silently fall back to fixed topic names.
     */
    public String topic(final EventType type) {
        switch (type) {
            case JobSuccess:
                return properties_.getProperty("NOTIFY_JOB_SUCCESS");
            case JobFailure:
                return properties_.getProperty("NOTIFY_JOB_FAILURE");
            case MigrationSuccess:
                return properties_.getProperty("CONFIGURATION_MIGRATION_SUCCESS_TOPIC", "MIGRATION_ASYNC_JOB_SUCCESS" );
            case MigrationFailure:
                return properties_.getProperty("CONFIGURATION_MIGRATION_FAILURE_TOPIC", "MIGRATION_ASYNC_JOB_FAILURE" );
            default:
                throw new IllegalArgumentException(type.toString());
        }
    }

    /**
     * Reads the raw key directly, so an unset value returns null without any warning.
     */
    public String webHost() {
        return properties_.getProperty("FME_SERVER_WEB_URL");
    }

    /**
     * Returns null without a warning when LOGS_HOME is not set.
     */
    public String logHome() {
        return properties_.getProperty("LOGS_HOME");
    }

    public String getString(final PropertyKey key) throws FMEServerException {
        return getValue(key, Function.identity());
    }

    /**
     * Logs a warning when the key is missing. The Opt variant below returns the same fallback
     * silently.
     */
    public String getStringOrDefault(final PropertyKey key, final String defaultValue) {
        return getValueOrDefault(key, defaultValue, true, Function.identity());
    }

    public String getOptStringOrDefault(final PropertyKey key, final String defaultValue) {
        return getValueOrDefault(key, defaultValue, false, Function.identity());
    }

    /**
     * Boolean.parseBoolean never throws. Any value other than a case-insensitive "true", such as
     * "yes" or "1", yields false rather than the default.
     */
    public boolean getOptBooleanOrDefault(final PropertyKey key, final boolean defaultValue) {
        return getValueOrDefault(key, defaultValue, false, Boolean::parseBoolean);
    }

    /**
     * Both failure modes surface as FMEServerException. A missing key fails inside getValue; a
     * value such as "80a" raises NumberFormatException, which is rewrapped with the key name and
     * raw value in the message.
     */
    public int getInt(final PropertyKey key) throws FMEServerException {
        try {
            return getValue(key, Integer::parseInt);
        } catch (final NumberFormatException e) {
            throw new FMEServerException(logger_.getMessage(IFMEServerInternalConstants.kResConfigParamNumericValue, new Object[]{key.toString(), properties_.getProperty(key.toString())}));
        }
    }

    /**
     * A missing key returns the default silently. A malformed number still logs a warning before
     * returning the default.
     */
    public long getOptLongOrDefault(final PropertyKey key, final long defaultValue) {
        try {
            return getValueOrDefault(key, defaultValue, false, Long::parseLong);
        } catch (final NumberFormatException e) {
            logger_.warn(IFMEServerInternalConstants.kResConfigParamNumericValueUsingDefault, new Object[]{key.toString(), properties_.getProperty(key.toString()), defaultValue});
            return defaultValue;
        }
    }

    /**
     * Warns in both cases, whether the key is missing or its value fails Long.parseLong, and then
     * returns the default.
     */
    public long getLongOrDefault(final PropertyKey key, final long defaultValue) {
        try {
            return getValueOrDefault(key, defaultValue, true, Long::parseLong);
        } catch (final NumberFormatException e) {
            logger_.warn(IFMEServerInternalConstants.kResConfigParamNumericValueUsingDefault, new Object[]{key.toString(), properties_.getProperty(key.toString()), defaultValue});
            return defaultValue;
        }
    }

    public int getOptIntOrDefault(final PropertyKey key, final int defaultValue) {
        return getIntOrDefault(key, defaultValue, false);
    }

    public int getIntOrDefault(final PropertyKey key, final int defaultValue) {
        return getIntOrDefault(key, defaultValue, true);
    }

    /**
     * Shared by both int getters. The logWarning flag only governs the missing-key warning, while
     * a parse failure always warns. For example, a value "abc" with default 7071 logs the
     * numeric-value warning and returns 7071.
     */
    private int getIntOrDefault(final PropertyKey key, final int defaultValue, boolean logWarning) {
        try {
            return getValueOrDefault(key, defaultValue,logWarning,  Integer::parseInt);
        } catch (final NumberFormatException e) {
            logger_.warn(IFMEServerInternalConstants.kResConfigParamNumericValueUsingDefault, new Object[]{key.toString(), properties_.getProperty(key.toString()), defaultValue});
            return defaultValue;
        }
    }

    /**
     * Throws only when the key is missing, because any present value converts without error, with
     * non-"true" text becoming false.
     */
    public boolean getBoolean(final PropertyKey key) throws FMEServerException {
        return getValue(key, Boolean::parseBoolean);
    }

    /**
     * An empty result distinguishes "not configured" from an explicit false.
     */
    public Optional<Boolean> getOptBoolean(final PropertyKey key) {
        return getOptValueOrDefault(key, Boolean::parseBoolean);
    }

    public boolean getBooleanOrDefault(final PropertyKey key, final boolean defaultValue) {
        return getValueOrDefault(key, defaultValue, true, Boolean::parseBoolean);
    }

    /**
     * The converter runs only on a non-null value, and any exception it throws propagates
     * unchanged to the caller.
     */
    private <T> T getValue(final PropertyKey key, final Function<String, T> converter) throws FMEServerException {
        final String value = properties_.getProperty(key.toString());
        if (value == null) {
            throw new FMEServerException(logger_.getMessage(IFMEServerInternalConstants.kResConfigParamMissing, new Object[]{key.toString()}));
        }
        return converter.apply(value);
    }

    /**
     * Only an absent key counts as missing. A present but blank value is still handed to the
     * converter, so numeric parsers can throw NumberFormatException here, which callers catch to
     * apply their own fallback.
     */
    private <T> T getValueOrDefault(final PropertyKey key, final T defaultValue, boolean withWarning, final Function<String, T> converter) {
        final String value = properties_.getProperty(key.toString());
        if (value == null) {
            if (withWarning) {
                logger_.warn(IFMEServerInternalConstants.kResConfigParamMissingUsingDefault, new Object[]{key.toString(), defaultValue});
            }
            return defaultValue;
        }
        return converter.apply(value);
    }

    /**
     * Wraps the converted value with Optional.of, so the converter must not return null.
     */
    private <T> Optional<T> getOptValueOrDefault(final PropertyKey key, final Function<String, T> converter) {
        final String value = properties_.getProperty(key.toString());
        if (value == null) {
            return Optional.empty();
        }
        return Optional.of(converter.apply(value));
    }

    /**
     * Stores the exact reference given to init, so later changes to that Properties object are
     * seen by every lookup.
     */
    private final Properties properties_;
    private final MessageLogger logger_;

    /**
     * Set only by init; configuration() returns this field.
     */
    private static Configuration configuration;
}
