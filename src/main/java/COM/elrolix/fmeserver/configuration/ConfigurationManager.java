/*
 * Reads and writes server settings kept as named properties in the database, each access wrapped
 * in the inherited execute. The settings cover system email, proxy, password expiry and reuse,
 * queue and retry limits, and data collection. It also rewrites the public web URL in a
 * configuration file on disk. It queues broadcast checks on a one-thread executor built in the
 * constructor. init must run first, because it sets the root path used by updatePublicHostname and
 * the flag that broadcastCheck tests.
 */
package COM.elrolix.fmeserver.configuration;

import COM.elrolix.fmeserver.Configuration;
import COM.elrolix.fmeserver.EmailSubscriptionUtils;
import COM.elrolix.fmeserver.FMEServerInternalSessionManager;
import COM.elrolix.fmeserver.FMEServerVersionInfo;
import COM.elrolix.fmeserver.IFMEServerConfigurationConstants;
import COM.elrolix.fmeserver.IFMEServerInternalSession;
import COM.elrolix.fmeserver.IRepositoryManager;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.configuration.FMESystemEmail;
import COM.elrolix.fmeserver.api.configuration.IFMEPasswordExpirationConfig;
import COM.elrolix.fmeserver.api.configuration.IFMEPasswordReuseCheckConfig;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyCredentials;
import COM.elrolix.fmeserver.api.configuration.IFMESystemEmail;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessorDB;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.utility.DaemonThreadFactory;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ConfigurationManager extends ManagerBase
        implements IFMEServerMessageConstants, IFMEServerInternalConstants, IUtilityConstants,
        IFMEServerConfigurationConstants, IConfigurationManager, IConfigurationConstants {

    private final IFMEResourceBundle resBundle_;

    /**
     * Set by init from ROOT_PATH; updatePublicHostname builds the configuration file path from it.
     */
    private String rootPath_;
    /**
     * Stays false until init sets it, so broadcastCheck queues nothing before init has run.
     */
    private boolean broadcastCheckEnabled_;

    private final IFMEEncryptionKeyAccessorDB keyAccessor_;
    private final FMEServerVersionInfo versionInfo_;
    /**
     * Built once in the constructor; each broadcastCheck submits a new BroadcastCheckWorker to it.
     */
    private final ExecutorService broadcastCheckExecutor_;
    private final IRepositoryManager repositoryManager_;

    public ConfigurationManager(FMEServerDBConnectionPool db, IFMEResourceBundle resourceBundle,
            MessageLogger msgLogger, IRepositoryManager repositoryManager, IFMEEncryptionKeyAccessorDB keyAccessor,
            FMEServerVersionInfo versionInfo) {

        super(db, msgLogger, resourceBundle);
        resBundle_ = resourceBundle;
        repositoryManager_ = repositoryManager;
        keyAccessor_ = keyAccessor;
        versionInfo_ = versionInfo;

        broadcastCheckExecutor_ = buildBroadcastCheckExecutor();
    }

    /**
     * The broadcast flag defaults to true when unset. If reading configuration throws, the error
     * is logged and false is returned, and any field not yet assigned keeps its old value.
     */
    public boolean init() {
        try {
            rootPath_ = configuration_.getString(Configuration.PropertyKey.ROOT_PATH);
            broadcastCheckEnabled_ = configuration_.getBooleanOrDefault(
                    Configuration.PropertyKey.CONFIGURATION_BROADCASTCHECK_ENABLED, true);
            if (broadcastCheckEnabled_) {
                msgLogger_.inform(kResBroadcastCheckEnabled);
            } else {
                msgLogger_.inform(kResBroadcastCheckDisabled);
            }
            return true;
        } catch (FMEServerException ex) {
            msgLogger_.error(ex.getLocalizedMessage());
        }
        return false;
    }

    // Single worker with a queue of one; older pending checks are discarded in favour of newer ones
    private ThreadPoolExecutor buildBroadcastCheckExecutor() {
        ThreadFactory threadFactory = DaemonThreadFactory.createWithPrefix("broadcast-check-");
        RejectedExecutionHandler handler = new ThreadPoolExecutor.DiscardOldestPolicy();

        // With one thread and a queue capacity of one, at most one check runs and one waits. For
        // example, while A runs with B waiting, submitting C drops B and queues C, and A keeps
        // running.
        return new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(1),
                threadFactory, handler);
    }

    @Override
    public void updatePublicHostname(URL hostname) throws FMEServerException {

        String path = rootPath_ + "/Server/fmeFlowConfig.txt";

        // The file is rewritten before the repository services are told; if the file update
        // throws, the services are not updated.
        updateFmeServerConfigHostname(hostname, new File(path));
        repositoryManager_.updateServicesHostname(hostname);
    }

    @Override
    public String getConfigProperty(final String propName) throws FMEServerException {
        return execute(() -> {
            // The result set is closed by try-with-resources; column 2 holds the value, and a
            // missing row raises an error that names the property.
            try (ResultSet results = db_.getConfigProp(propName)) {
                if (!results.next()) {
                    throw new FMEServerException(resBundle_.getMessage(kResConfPropNotExist, propName));
                }
                return results.getString(2);
            }
        });
    }

    @Override
    public void updateConfigProperty(final String propName, final String propValue) throws FMEServerException {
        execute((Transaction) () -> db_.updateConfigProp(propName, propValue));
    }

    @Override
    public IFMESystemEmail getSystemEmail() throws FMEServerException {
        return (IFMESystemEmail) execute(() -> {
            IFMEPropertyAccessor properties = EmailSubscriptionUtils.getEmailSubscriptionPropertiesHelper(db_,
                    "systemSubscription.SystemEmail");
            // A null result means the system email subscription properties are not stored, which
            // is reported as an error rather than returning null.
            if (properties == null) {
                throw new FMEServerException(resBundle_.getMessage(kResConfSystemEmailPropertiesNotExist));
            }
            return new FMESystemEmail(properties);
        });
    }

    @Override
    public void updateSystemEmail(final IFMESystemEmail systemEmail) throws FMEServerException {
        execute(() -> {
            boolean success = EmailSubscriptionUtils.updateEmailSubscriptionPropertiesHelper(db_, keyAccessor_,
                    "systemSubscription.SystemEmail", systemEmail.getProperties());
            // The helper returns false when it cannot update, and that raises the same not-found
            // error as the getter.
            if (!success) {
                throw new FMEServerException(resBundle_.getMessage(kResConfSystemEmailPropertiesNotExist));
            }
        });
    }

    @Override
    public boolean isSystemEmailDefined() throws FMEServerException {
        // getSystemEmail throws when the properties are absent, so this method throws in that case
        // instead of returning false.
        IFMEPropertyAccessor props = getSystemEmail().getProperties();
        return EmailSubscriptionUtils.isEmailSubscriptionDefined(props);
    }

    @Override
    public boolean isProxyEnabled() throws FMEServerException {
        return execute(() -> {
            try (ResultSet results = db_.getConfigProp("PROXY_IS_ENABLED")) {
                if (!results.next()) {
                    return false;
                }
                // Boolean.valueOf is true only for "true" in any letter case, so any other stored
                // text counts as disabled, like a missing row.
                return Boolean.valueOf(results.getString(2));
            }
        });
    }

    @Override
    public IFMEProxyConfig getProxyConfig() throws FMEServerException {
        return execute(() -> {
            return db_.getProxyConfig(keyAccessor_);
        });
    }

    @Override
    public void updateIsProxyEnabled(boolean isProxyEnabled) throws FMEServerException {
        execute(() -> {
            db_.updateConfigProp("PROXY_IS_ENABLED", String.valueOf(isProxyEnabled));
        });
    }

    @Override
    public void updateProxyConfig(IFMEProxyConfig proxyConfig) throws FMEServerException {
        // All proxy properties are written inside one execute call.
        execute(() -> {
            db_.updateConfigProp("PROXY_IS_ENABLED",
                    String.valueOf(proxyConfig.getIsProxyEnabled()));
            db_.updateConfigProp("PROXY_HOST", proxyConfig.getHost());
            // Bypass hosts are joined with "|", so ["a.local", "b.local"] is stored as
            // "a.local|b.local".
            db_.updateConfigProp("PROXY_BYPASS_HOSTS",
                    String.join("|", proxyConfig.getNonProxyHosts()));
            db_.updateConfigProp("PROXY_PORT", String.valueOf(proxyConfig.getPort()));
            db_.updateConfigProp("PROXY_SCHEME", proxyConfig.getScheme());
            db_.updateConfigProp("PROXY_REQUIRES_AUTHENTICATION",
                    String.valueOf(proxyConfig.getRequiresAuthentication()));
            IFMEProxyCredentials pc = proxyConfig.getAuthenticationCredentials();
            // Without credentials, username, password and method are each stored as empty strings,
            // which clears any earlier values.
            db_.updateConfigProp("PROXY_AUTHENTICATION_USERNAME",
                    pc == null ? "" : pc.getUserName());
            db_.updateConfigProp("PROXY_AUTHENTICATION_PASSWORD",
                    pc == null ? "" 
                            : db_.getEncryptionKeys(keyAccessor_).aesEncrypt(pc.getPassword()));
            db_.updateConfigProp("PROXY_AUTHENTICATION_METHOD",
                    pc == null ? "" : pc.getAuthenticationMethod().toString());
        });
        // Refresh proxy data for each service
        try (IFMEServerInternalSession session = FMEServerInternalSessionManager
                .getInternalSession(Configuration.SessionType.Core);) {
            // Runs after the database writes, so each service reads the new values. Core and
            // Connections reload their runtime, while Relayer, Notifier and Resources reload only
            // the proxy. Each session is closed by try-with-resources, and if one step throws, the
            // services after it are not refreshed.
            session.refreshRuntime();
        }
        try (IFMEServerInternalSession session = FMEServerInternalSessionManager
                .getInternalSession(Configuration.SessionType.Connections);) {
            session.refreshRuntime();
        }
        try (IFMEServerInternalSession session = FMEServerInternalSessionManager
                .getInternalSession(Configuration.SessionType.Relayer);) {
            session.refreshProxy();
        }
        try (IFMEServerInternalSession session = FMEServerInternalSessionManager
                .getInternalSession(Configuration.SessionType.Notifier);) {
            session.refreshProxy();
        }
        try (IFMEServerInternalSession session = FMEServerInternalSessionManager
                .getInternalSession(Configuration.SessionType.Resources);) {
            session.refreshProxy();
        }
    }

    public void updateFmeServerConfigHostname(URL hostname, File configFile) throws FMEServerException {

        // A missing file is reported before any read is attempted.
        if (!configFile.exists()) {
            throw new FMEServerException(resBundle_.getMessage(kResConfFmeServerMissingFile, configFile.getPath()));
        }

        try {
            Charset charset = StandardCharsets.UTF_8;
            String content = Files.readString(configFile.toPath(), charset);
            // "." does not match line ends, so on every line starting with the key the rest of
            // that line is replaced by hostname.toString(); every occurrence in the file changes.
            content = content.replaceAll("FME_SERVER_WEB_URL=.*", "FME_SERVER_WEB_URL=" + hostname.toString());
            // The whole file is read and written back as UTF-8, and an IOException in either step
            // is wrapped with the file path.
            Files.writeString(configFile.toPath(), content, charset);
        } catch (IOException ex) {
            throw new FMEServerException(resBundle_
                    .getMessage(kResConfFmeServerUnableWriteFile, configFile.getPath(), ex.getLocalizedMessage()));
        }
    }

    @Override
    public IFMEPasswordExpirationConfig getPasswordExpirationConfig() throws FMEServerException {
        return (IFMEPasswordExpirationConfig) execute((Transaction) db_::getPasswordExpirationConfig);
    }

    @Override
    public void updatePasswordExpirationConfig(IFMEPasswordExpirationConfig config) throws FMEServerException {

        // The allowed range is 1 to 365 inclusive; 0 or 366 is rejected as UNPROCESSABLE_REQUEST
        // before any property is written.
        if (config.getDaysUntilExpiration() < 1 || config.getDaysUntilExpiration() > 365) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    msgLogger_.getMessage(kResDaysUntilPasswordExpirationInvalid, 1, 365));
        }

        execute(() -> {
            db_.updateConfigProp("PASSWORD_EXPIRATION_ENABLED",
                    String.valueOf(config.getIsPasswordExpirationEnabled()));
            db_.updateConfigProp("DAYS_UNTIL_PASSWORD_EXPIRATION",
                    String.valueOf(config.getDaysUntilExpiration()));
        });
    }

    @Override
    public void updatePasswordReuseCheckConfig(IFMEPasswordReuseCheckConfig config) throws FMEServerException {

        // No range check here; both values are stored as given within one execute call.
        execute(() -> {
            db_.updateConfigProp("PASSWORD_REUSE_CHECK_ENABLED",
                    String.valueOf(config.isPasswordReuseCheckEnabled()));
            db_.updateConfigProp("NUM_PASSWORDS_INELIGIBLE_FOR_REUSE",
                    String.valueOf(config.getNumPasswordsIneligibleForReuse()));
        });
    }

    @Override
    public void broadcastCheck() throws FMEServerException {
        String buildString = versionInfo_.getBuildString();
        String buildNumber = versionInfo_.getBuildNumber();
        String platform = versionInfo_.getPlatform();
        broadcastCheck(buildString, buildNumber, platform);
    }

    @Override
    public void broadcastCheck(String buildString, String buildNumber, String platform) throws FMEServerException {
        // When disabled, this silently does nothing. The proxy configuration is read at submit
        // time, so the worker uses the settings current then, and a read failure throws before
        // anything is queued.
        if (broadcastCheckEnabled_) {
            broadcastCheckExecutor_.submit(new BroadcastCheckWorker(dbPool_, msgLogger_, resBundle_, platform,
                    buildString, buildNumber, getProxyConfig()));
        }
    }

    @Override
    public void installDefaultSAMLConfig() throws FMEServerException {
        execute((TransactionWithoutReturn) db_::addDefaultSAMLConfig);
    }

    @Override
    public boolean isMaxQueueCountEnabled() throws FMEServerException {
        return execute(() -> {
            // -1 means no limit: empty gives false, "5" gives true and "-1" gives false.
            // Non-numeric text throws from parseInt.
            String maxQueueCount = db_.getConfigPropHelper("ENGINES_MAXNUMQUEUES");
            if (maxQueueCount.isEmpty()) {
                return false;
            }
            return Integer.parseInt(maxQueueCount) != -1;
        });
    }

    @Override
    public long getMaxQueueCount() throws FMEServerException {
        return execute(() -> {
            String maxQueueCount = db_.getConfigPropHelper("ENGINES_MAXNUMQUEUES");
            if (maxQueueCount.isEmpty()) {
                // Empty gives -1, which matches the disabled meaning used by
                // isMaxQueueCountEnabled.
                return -1L;
            }
            return Long.valueOf(maxQueueCount);
        });
    }

    @Override
    public void updateMaxQueueCount(long maxQueueCount) throws FMEServerException {
        execute(() -> {
            // Stored unchecked; writing -1 turns the queue limit off as read by
            // isMaxQueueCountEnabled.
            db_.updateConfigProp("ENGINES_MAXNUMQUEUES", String.valueOf(maxQueueCount));
        });
    }

    @Override
    public boolean isMaxJobRetriesEnabled() throws FMEServerException {
        return execute(() -> {
            String maxJobRetries = db_.getConfigPropHelper("ENGINES_MAXJOBRETRIES");
            if (maxJobRetries.isEmpty()) {
                return false;
            }
            // 0 means retries are off, so "3" gives true and "0" gives false.
            return Integer.parseInt(maxJobRetries) != 0;
        });
    }

    @Override
    public int getMaxJobRetries() throws FMEServerException {
        return execute(() -> {
            String maxJobRetries = db_.getConfigPropHelper("ENGINES_MAXJOBRETRIES");
            if (maxJobRetries.isEmpty()) {
                // Empty gives 0, which agrees with isMaxJobRetriesEnabled reporting retries off.
                return 0;
            }
            return Integer.valueOf(maxJobRetries);
        });
    }

    @Override
    public void updateMaxJobRetries(int maxJobRetries) throws FMEServerException {
        execute(() -> {
            db_.updateConfigProp("ENGINES_MAXJOBRETRIES", String.valueOf(maxJobRetries));
        });
    }

    @Override
    public IFMEPasswordReuseCheckConfig getPasswordReuseCheckConfig() throws FMEServerException {
        return (IFMEPasswordReuseCheckConfig) execute((Transaction) db_::getPasswordReuseCheckConfig);
    }

    @Override
    public boolean isPasswordReuseCheckEnabled() throws FMEServerException {
        // Loads the full reuse-check configuration from the database on each call just to read the
        // flag.
        return this.getPasswordReuseCheckConfig().isPasswordReuseCheckEnabled();
    }

    @Override
    public boolean isDataCollectionEnabled() throws FMEServerException {
        return execute(() -> {
            try (ResultSet results = db_.getConfigProp("DATA_COLLECTION_ENABLED")) {
                if (!results.next()) {
                    return false;
                }
                // Follows the same rules as isProxyEnabled: a missing row or any text other than
                // "true" means disabled.
                return Boolean.valueOf(results.getString(2));
            }
        });
    }

    @Override
    public void updateDataCollectionEnabled(boolean enabled) throws FMEServerException {
        execute(() -> {
            db_.updateConfigProp("DATA_COLLECTION_ENABLED", String.valueOf(enabled));
        });
    }
}
