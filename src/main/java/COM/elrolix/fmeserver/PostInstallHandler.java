/*
 * Runs one-time setup of a new server in the background. run() takes a database lock named
 * post_install_lock and reads the post_install_init config value. Only when that value is NO does
 * it wait for the internal servers to accept connections, run a fixed sequence of installer
 * utilities, and then set the value to YES. The constructor reads the connection details from
 * Properties once into string fields. Each build...Args method puts the shared host, user,
 * security cluster and request port into a fresh map and then adds its own ports and paths. The
 * lock is held for the whole run and released in finally, even when a step throws.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerSessionConnectionPool;
import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.fmeserver.database.DatabaseLock;
import COM.elrolix.fmeserver.database.DatabaseLockRenewer;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.installer.CleanupTaskAdder;
import COM.elrolix.installer.DataCollectionInitializer;
import COM.elrolix.installer.DefaultTagStatisticsInitializer;
import COM.elrolix.installer.EncryptionKeyGenerator;
import COM.elrolix.installer.IUtilityInstallConstants;
import COM.elrolix.installer.PublisherAdder;
import COM.elrolix.installer.SAMLConfigAdder;
import COM.elrolix.installer.SubscriberAdder;
import COM.elrolix.installer.SystemEventAdder;
import COM.elrolix.installer.WorkspaceServiceInstaller;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Inherits dbPool_, db_, msgLogger_, resBundle_ and the execute helper from ManagerBase; as a
 * Runnable its whole job happens in run() on whatever thread the caller starts.
 */
public class PostInstallHandler extends ManagerBase implements Runnable, IUtilityInstallConstants, IFMEServerInternalConstants
{
    /**
     * Stays null until run() has the lock and knows the work is needed; runPostInstallScript hands
     * it to the installer steps, so it must be created before that call.
     */
    private FMEServerSessionConnectionPool pool_ = null;
    /**
     * These raw property values are null when their key is missing, and they go unchecked into the
     * argument maps (HashMap accepts null values).
     */
    private String defaultOwner;
    private String serverHost;
    private String securityFMEServerCluster;
    private String resourcePath;
    private String clientsPath;
    private String requestPort;
    private String schedulerPort;
    private String configurationPort;
    private String cleanupPort;
    private String notifierPort;
    private String relayerPort;
    private String nodePort;
    private String serverConfig;

    /**
     * Reads all properties up front, so later changes to configProperties do not reach run().
     */
    PostInstallHandler(FMEServerDBConnectionPool database, MessageLogger messageLogger, IFMEResourceBundle resourceBundle, Properties configProperties)
    {
        super(database, messageLogger, resourceBundle);

        populatePostInstallScriptArguments(configProperties);
    }

    @Override
    public void run()
    {
        // The lock has an expiry time of 60000, so long work must renew it; the renewer below and
        // the retry loop in createPostInstallConnectionPool both do so.
        DatabaseLock lock = DatabaseLock.createDatabaseLockWithExpiryTime(dbPool_, resBundle_, msgLogger_,
                "post_install_lock", 60000);

        try {
            msgLogger_.inform(kResPostInstallThreadStarted);
            // Retries with no pause until the lock is acquired, so a caller that finds the lock
            // held waits here; once it gets the lock, it will normally read YES and skip the work.
            while(!lock.acquire()) {}
            // Checked only while the lock is held, so two holders cannot both read NO and run the
            // installers twice.
            if (shouldExecutePostInstall()) {
                // The renewer is closed by try-with-resources before lock.release() runs in
                // finally.
                try (DatabaseLockRenewer ignored = new DatabaseLockRenewer(lock)) {
                    pool_ = new FMEServerSessionConnectionPool(300L, msgLogger_);
                    List<Configuration.SessionType> serverConnections = buildPostInstallConnectionTypes();
                    // Must succeed before the script, because the installers use pool_ to reach
                    // these servers; if it throws, steps 68 and 69 are skipped and the flag stays
                    // NO for the next run.
                    createPostInstallConnectionPool(serverConnections, lock);
                    runPostInstallScript();
                    // Set last, so a failure in any earlier step leaves the flag at NO and the
                    // whole sequence runs again next time.
                    markPostInstallFlag();
                }
            }
            msgLogger_.inform(kResPostInstallThreadEnded);

        } catch (Exception e) {
            // Failures are only logged with their message; run() does not rethrow, so the thread
            // ends normally.
            msgLogger_.warn(kResPostInstallErrorOccurred , new Object[] {e.getMessage()});
        } finally {
            lock.release();
        }
    }

    /**
     * For example, with clientsPath "/opt/clients" the -config entry becomes
     * "/opt/clients/utilities/serviceWorkspaceDefs.xml", added to the four base keys.
     */
    private Map<String, String> buildWorkspaceServiceAdderArgs()
    {
        Map<String, String> args = buildBaseAdderArgs();
        args.put("-sc_port", schedulerPort);
        args.put("-config_port", configurationPort);
        args.put("-config", clientsPath + "/utilities/serviceWorkspaceDefs.xml");

        return args;
    }

    /**
     * Same key set as the publisher map except for the port key: -nm_port here and -rm_port there;
     * -configd points at the subscribers subfolder of resourcePath.
     */
    private Map<String, String> buildSubscriberAdderArgs()
    {
        Map<String, String> args = buildBaseAdderArgs();
        args.put("-nm_port", notifierPort);
        args.put("-configd", resourcePath + "/subscribers");
        args.put("-node_port", nodePort);
        args.put("-server_config", serverConfig);

        return args;
    }

    private Map<String, String> buildPublisherAdderArgs()
    {
        Map<String, String> args = buildBaseAdderArgs();
        args.put("-rm_port", relayerPort);
        args.put("-configd", resourcePath + "/publishers");
        args.put("-node_port", nodePort);
        args.put("-server_config", serverConfig);

        return args;
    }

    private Map<String, String> buildCleanupTaskAdderArgs()
    {
        Map<String, String> args = buildBaseAdderArgs();
        args.put("-cm_port", cleanupPort);
        args.put("-config", clientsPath + "/utilities/cleanupTaskDefs.xml");

        return args;
    }

    private Map<String, String> buildSystemEventAdderArgs()
    {
        Map<String, String> args = buildBaseAdderArgs();
        args.put("-nm_port", notifierPort);
        args.put("-config", clientsPath + "/utilities/systemEventConfigs.xml");

        return args;
    }

    private Map<String, String> buildSAMLConfigAdderArgs()
    {
        Map<String, String> args = buildBaseAdderArgs();
        args.put("-config_port", configurationPort);

        return args;
    }

    /**
     * A new HashMap on each call lets every caller add its own keys without affecting the others.
     */
    private Map<String,String> buildBaseAdderArgs()
    {
        Map<String,String> baseArgs = new HashMap<>();
        baseArgs.put("-host", serverHost);
        baseArgs.put("-user", defaultOwner);
        baseArgs.put("-security_cluster", securityFMEServerCluster);
        baseArgs.put("-port", requestPort);
        return baseArgs;
    }

    /**
     * createPostInstallConnectionPool probes the servers in this order and logs each port as it
     * connects.
     */
    private List<Configuration.SessionType> buildPostInstallConnectionTypes()
    {
        return List.of(Configuration.SessionType.Core, Configuration.SessionType.Notifier, Configuration.SessionType.Relayer,
                Configuration.SessionType.Cleanup, Configuration.SessionType.Scheduler, Configuration.SessionType.Configuration);
    }

    /**
     * getProperty gives no defaults, so each missing key leaves its field null.
     */
    private void populatePostInstallScriptArguments(Properties configProperties)
    {
        defaultOwner = configProperties.getProperty("DEFAULT_OWNER");
        resourcePath = configProperties.getProperty("RESOURCE_PATH");
        clientsPath = configProperties.getProperty("CLIENTS_PATH");
        serverHost = configProperties.getProperty("FME_SERVER_HOST_NAME");
        securityFMEServerCluster = configProperties.getProperty("SECURITY_FME_SERVER_CLUSTER");
        requestPort = configProperties.getProperty("REQUEST_PORT");
        schedulerPort = configProperties.getProperty("SCHEDULER_REQUEST_PORT");
        configurationPort = configProperties.getProperty("CONFIGURATION_REQUEST_PORT");
        cleanupPort = configProperties.getProperty("CLEANUP_REQUEST_PORT");
        notifierPort = configProperties.getProperty("NOTIFIER_REQUEST_PORT");
        relayerPort = configProperties.getProperty("RELAYER_REQUEST_PORT");
        nodePort = configProperties.getProperty("NODE_CORE_ADMIN_PORT");
        serverConfig = configProperties.getProperty("SERVER_CONFIG_FILE_NAME");
    }

    /**
     * This will run all the post install scripts
     * @throws FMEServerException
     */
    private void runPostInstallScript() throws FMEServerException
    {
        // Generate the encryption key
        EncryptionKeyGenerator.run(msgLogger_);

        // Each success message is logged after its step returns, so the last message in the log
        // shows how far the sequence got; an exception from any step stops the rest.
        msgLogger_.inform(kResPostInstallEncryptionKeyGeneratorSuccess);
        // Only the six installer and adder steps receive pool_; the key generator and the two
        // initializers get only the logger.
        WorkspaceServiceInstaller.run(buildWorkspaceServiceAdderArgs(), msgLogger_, pool_);

        msgLogger_.inform(kResPostInstallWorkspaceServiceInstallerSuccess);
        SubscriberAdder.run(buildSubscriberAdderArgs(), msgLogger_, pool_);

        msgLogger_.inform(kResPostInstallSubscriberAdderSuccess);
        PublisherAdder.run(buildPublisherAdderArgs(), msgLogger_, pool_);

        msgLogger_.inform(kResPostInstallPublisherAdderSuccess);
        SystemEventAdder.run(buildSystemEventAdderArgs(), msgLogger_, pool_);

        msgLogger_.inform(kResPostInstallSystemEventAdderSuccess);
        CleanupTaskAdder.run(buildCleanupTaskAdderArgs(), msgLogger_, pool_);

        msgLogger_.inform(kResPostInstallCleanupTaskAdderSuccess);
        SAMLConfigAdder.run(buildSAMLConfigAdderArgs(), msgLogger_, pool_);

        msgLogger_.inform(kResPostInstallSAMLConfigAdderSuccess);
        DefaultTagStatisticsInitializer.run(msgLogger_);

        msgLogger_.inform(kResPostInstallInitializeDefaultTagStatisticsSuccess);
        DataCollectionInitializer.run(msgLogger_);

        msgLogger_.inform(kResPostInstallInitializeDataInitializer);
    }

    private boolean shouldExecutePostInstall() throws FMEServerException
    {
        // Only the text NO, in any letter case, triggers the work; YES or any other value skips
        // it.
        return (Boolean) execute((Transaction) () ->
            db_.getConfigValue("post_install_init").equalsIgnoreCase("NO"));
    }

    private void markPostInstallFlag() throws FMEServerException
    {
        execute((TransactionWithoutReturn) () -> {
            // Re-reads the value inside its own execute call and writes YES only if it is still
            // NO.
            if (db_.getConfigValue("post_install_init").equalsIgnoreCase("NO")) {
                db_.updateConfig("post_install_init", "YES");
                msgLogger_.inform(kResPostInstallDBConfigUpdated);
            }
        });
    }

    /**
     * Waits until connections can be made to all the given internal servers, retrying up to 30 times.
     * @param sessionTypes the servers to connect to
     * @param lock the post install lock, renewed between attempts
     * @throws FMEServerException if the lock cannot be renewed or not all servers could be reached
     */
    private void createPostInstallConnectionPool(List<Configuration.SessionType> sessionTypes, DatabaseLock lock) throws FMEServerException
    {
        // Worst case is 30 failed rounds with a 10000 ms sleep after each, which is 300000 ms
        // (five minutes) plus the connection time.
        final int NUM_RETRIES = 30;
        final long WAIT_TIME = 10000L;
        int attempt = 0;
        boolean allConnected = false;

        // Connect to each server once to check that it is up.
        while (attempt < NUM_RETRIES && !allConnected) {
            try {
                // Any failure restarts the next round from the first type, so servers that were
                // already reached are connected again.
                for (Configuration.SessionType sessionType : sessionTypes) {
                    // Each session is closed at once; this loop only proves that every server
                    // accepts connections.
                    IFMEServerSession ignored = InternalClient.connect(sessionType);
                    if (ignored != null) {
                        ignored.close();
                    }
                    msgLogger_.inform(kResPostInstallConnectionOnPort,new Object[] {Configuration.configuration().port(sessionType)});
                }
                // Reached only when every type in the list connected without throwing.
                allConnected = true;
            } catch (FMEServerException e) {
                attempt++;
                try {
                    // Renewing between rounds keeps the 60000 expiry from running out during the
                    // waits; if renewal fails, the exception leaves the method, because this try
                    // only catches InterruptedException.
                    if (lock != null && !lock.renew()) {
                        throw new FMEServerException(resBundle_.getMessage(kResPostInstallUnableToRenewLock));
                    }
                    Thread.sleep(WAIT_TIME);
                } catch (InterruptedException interrupted) {
                    // Restores the interrupt flag and leaves the loop with allConnected false, so
                    // the method throws below.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        // All 30 attempts failed, or the wait was interrupted.
        if (!allConnected) {
            throw new FMEServerException(resBundle_.getMessage(kResPostInstallUnableToConnect));
        }
    }
}
