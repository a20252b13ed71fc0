/*
 * Coordinates license installation, online license requests and refreshes, status reporting and
 * expiry notifications for one server node. Every operation that changes the license first takes a
 * shared database lock named license_change_operation, so only one such change runs at a time
 * across nodes. Uploaded files release the lock in a finally block, while license-server requests
 * release it later from a listener's onCleanup once their background work ends. After a new
 * license file arrives, this node reloads its security object and then asks each other core node
 * to reload over an internal session. The status getters read persisted state through the status
 * helper and use the same lock to detect a stale REQUESTING entry. init must run before the other
 * methods, since it sets the file paths, security helper and file system they depend on.
 */
package COM.elrolix.fmeserver.licensing;

import COM.elrolix.fmeserver.Configuration;
import COM.elrolix.fmeserver.FMEFileSystem;
import COM.elrolix.fmeserver.ITransformationManager;
import COM.elrolix.fmeserver.InternalClient;
import COM.elrolix.fmeserver.Utils;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerResourceHelper;
import COM.elrolix.fmeserver.api.FMEServerTCPIPChannel;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.fmeserver.api.event.IFMESystemEventConfig;
import COM.elrolix.fmeserver.api.licensing.FMELicenseServerRequestStatus;
import COM.elrolix.fmeserver.api.licensing.FMELicenseStatus;
import COM.elrolix.fmeserver.api.licensing.IFMEDynamicEngineConfig;
import COM.elrolix.fmeserver.api.licensing.IFMEDynamicEngineCredit;
import COM.elrolix.fmeserver.api.licensing.IFMEDynamicEngineUsageFileInfo;
import COM.elrolix.fmeserver.api.licensing.IFMELicenseServerRequestStatus;
import COM.elrolix.fmeserver.api.licensing.IFMELicenseStatus;
import COM.elrolix.fmeserver.api.licensing.IFMELicensingManager;
import COM.elrolix.fmeserver.api.management.transformation.IFMEEngineManagerNodeInfo;
import COM.elrolix.fmeserver.api.notification.FMENotificationManager;
import COM.elrolix.fmeserver.database.DatabaseLock;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessorDB;
import COM.elrolix.fmeserver.events.ISystemEventManager;
import COM.elrolix.fmeserver.internal.api.events.FMESystemEventClient;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.security.crc.IFMESecurity;
import COM.elrolix.utility.DaemonThreadFactory;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.io.File;
import java.nio.channels.SocketChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.LocalDate;

/**
 * Fields assigned in the constructor are final; those assigned in init stay null or false until
 * init reaches them.
 */
public class LicensingManager implements ILicensingManager, IFMEServerInternalConstants, IUtilityConstants
{    
    private final FMEServerDBConnectionPool                        dbPool_;
    private final IFMEResourceBundle                               resBundle_;
    private final MessageLogger                                    logger_;
    private FMEFileSystem                                          fileSys_                              = null;
    private final IFMESecurity                                     security_;
    private LicensingSecurityHelper                                securityHelper_;
    private boolean                                                isApisDisabled_;
    private ITransformationManager                                 transformationManager_;
    private ISystemEventManager                                    systemEventManager_;
    private PAYGLicensingManager                                   payg_; 
    /**
     * Tasks submitted here run one at a time in submit order: cluster reloads after uploads,
     * license-server requests and user-started refreshes.
     */
    private final ExecutorService                                  executor_                  = Executors.newSingleThreadExecutor();
    /**
     * Separate executor for expiry-driven refreshes, so a scheduled refresh does not wait behind
     * user-started work queued on executor_.
     */
    private final ExecutorService executorAutoRefresh_;
    private final IFMEEncryptionKeyAccessorDB                      keyAccessor_;
    private String                                                 licensingPath_;
    private boolean                                                licensingAutoRefresh_;
    private String                                                 licenseFilePath_;
    private String                                                 paygLicenseFilePath_;
    private String                                                 licenseServerURI_;
    private String                                                 fmeBuildVersion_;
    private String                                                 nodeName_;
    /**
     * Reads the persisted REQUEST, REFRESH and PAYG statuses and resets remote engine configs; it
     * is built in the constructor, so it works even before init.
     */
    private final LicensingStatusHelper                            statusHelper_;
    private boolean licensingRemoteEngineEnabled_;

    LicensingManager(FMEServerDBConnectionPool db, MessageLogger messageLogger, IFMEResourceBundle resourceBundle, IFMESecurity security, IFMEEncryptionKeyAccessorDB keyAccessor) {
        dbPool_ = db;
        resBundle_ = resourceBundle;
        logger_ = messageLogger;
        security_ = security;
        keyAccessor_ = keyAccessor;
        statusHelper_ = new LicensingStatusHelper(db, messageLogger, resourceBundle, keyAccessor_);
        executorAutoRefresh_ = buildAutoRefreshExecutor();
    }
    
    /**
     * One thread and a queue that holds one task, so at most one refresh runs and one waits. If
     * another arrives while both slots are taken, DiscardOldestPolicy drops the waiting task and
     * queues the new one, and the running task is left alone. The zero keep-alive has no effect
     * because the core and maximum pool sizes are equal.
     */
    private ThreadPoolExecutor buildAutoRefreshExecutor()
    {
        // Daemon threads with this name prefix, so they do not keep the JVM alive at shutdown.
        ThreadFactory threadFactory = DaemonThreadFactory.createWithPrefix("license-autorefresh-");
        RejectedExecutionHandler handler = new ThreadPoolExecutor.DiscardOldestPolicy();
        
        return new ThreadPoolExecutor(
            1, // corePoolSize
            1, // maximumPoolSize
            0L, // keepAliveTime
            TimeUnit.MILLISECONDS, // keepAliveTime unit
            new LinkedBlockingQueue<Runnable>(1), // workQueue
            threadFactory, // threadFactory
            handler); // rejectedExecutionHandler
    }

    /**
     * Initializes the licensing paths and settings from the configuration and sets up
     * the file system used to receive license files.
     * @param transformationManager The transformation manager used to look up engine manager nodes.
     * @param systemEventManager The system event manager used to look up event configurations.
     * @param paygLicensingManager The PAYG licensing manager.
     * @param configProperties The configuration properties. 
     * @param resourcePath Path to the fmeserver resource.xml file
     * @param fmeBuildVersion The FME build version.
     * @return True if the method was successfully initialized, false otherwise.
     */
    public boolean init(ITransformationManager transformationManager, ISystemEventManager systemEventManager, PAYGLicensingManager paygLicensingManager, Properties configProperties, String resourcePath,String fmeBuildVersion)
    {          
        // The collaborators are stored before any configuration is read, so they are set even if
        // init later returns false.
        transformationManager_ = transformationManager;
        systemEventManager_ = systemEventManager;
        payg_ = paygLicensingManager;
        fmeBuildVersion_ = fmeBuildVersion;

        Configuration configuration = Configuration.configuration();
        try
        {
            licensingPath_ = configuration.getString(Configuration.PropertyKey.LICENSING_PATH);
            // The PAYG file path is the same in every mode; only the regular license file name
            // changes below.
            paygLicenseFilePath_ = licensingPath_ + File.separator + "fme_server_license.dynlic";

            licensingRemoteEngineEnabled_ = configuration.getOptBooleanOrDefault(Configuration.PropertyKey.LICENSING_REMOTEENGINE_ENABLED, false);

            // Remote engine mode uses the .rlic file name, so installLicense and both
            // license-server clients write a different file than in normal mode.
            if (licensingRemoteEngineEnabled_)
            {
                licenseFilePath_ = licensingPath_ + File.separator + "fme_remoteengine_license.rlic";
            }
            else
            {
                licenseFilePath_ = licensingPath_ + File.separator + "fme_server_license.fmelic";
            }

            // getLicenseStatus reads through this helper, so it stays null until init gets this
            // far.
            securityHelper_ = new LicensingSecurityHelper(security_, licensingRemoteEngineEnabled_);

            // The server URI and the auto-refresh flag fall back to defaults when they are unset;
            // auto refresh is on unless it is configured off.
            licenseServerURI_ = configuration.getOptStringOrDefault(Configuration.PropertyKey.LICENSING_SERVER_URI, "https://licensing.vendor.example");
            licensingAutoRefresh_ = configuration.getOptBooleanOrDefault(Configuration.PropertyKey.LICENSING_AUTO_REFRESH, true);

            // nodeName_ is compared case-insensitively in distributedReloadLicense to skip this
            // node.
            nodeName_ = configuration.getString(Configuration.PropertyKey.NODE_NAME);

            // This channel helper is handed to the file system that installLicense uses to receive
            // uploaded license files; both are initialised with null arguments.
            FMEServerTCPIPChannel channelHelper = new FMEServerTCPIPChannel(new FMEServerResourceHelper(resBundle_.getLocale(), resourcePath));
            channelHelper.init(null, null);
            fileSys_ = new FMEFileSystem(resBundle_, logger_, channelHelper, configProperties);
            fileSys_.init(null);
        }
        catch (FMEServerException e)
        {
            // Any configuration or file system failure is logged and init reports false; fields
            // assigned before the failure keep their values.
            logger_.error(e.getLocalizedMessage());
            return false;
        }
        
        // This is read only after the try block succeeds, so after a failure isApisDisabled_ stays
        // false and isApisEnabled reports true.
        isApisDisabled_ = configuration.getOptBooleanOrDefault(Configuration.PropertyKey.LICENSING_APIS_DISABLED,false);

        return true;
    }

    @Override
    public IFMELicenseStatus installLicense(IFMELicensingManager.LicenseFileType fileType, SocketChannel channel, boolean enableCRC) throws FMEServerException
    {
        // If another license change holds the lock, this throws a CONFLICT FMEServerException
        // before any file is written.
        DatabaseLock lock = ensureNoRunningLicenseChangeOperation();

        try {
            // save file
            fileSys_.receiveFile(
                channel,
                (fileType == IFMELicensingManager.LicenseFileType.dynlic) ? paygLicenseFilePath_ : licenseFilePath_,
                enableCRC);

            // reload this node and distribute to other nodes
            List<IFMEEngineManagerNodeInfo> nodeInfos = getNodeInfos();
            // The node infos are fetched before the local reload and captured by the lambda below.
            // The synchronous reload makes the status returned at the end reflect the new file,
            // and distributedReloadLicense then reloads this node once more in the background.
            reloadLicense();
            
            // The cluster reload runs on executor_ and may still be running after this method
            // returns and finally has released the lock.
            executor_.submit(() -> distributedReloadLicense(nodeInfos));

            // A dynlic upload was written to the PAYG file and reports its status from the PAYG
            // fields of security_; every other type reports through getLicenseStatus.
            if (fileType == IFMELicensingManager.LicenseFileType.dynlic){
                payg_.licenseInstalledUploadPAYGRequest(fileType, security_.getPAYGOffline());
                return new FMELicenseStatus(security_.isPAYGLicensed(), security_.getPAYGExpiryDate(), security_.getMaximumEngines(), security_.isPAYGLicenseExpired(), security_.getSerialNumber(), security_.getMaximumAuthors());
            }else{
                //If the PAYG online mode was enabled then release all of the allocated credits, before switching from online to offline 
                if(payg_.isOnlineMode()){
                    // When PAYG is online and a regular license is installed, the PAYG license is
                    // disabled first and offline mode is set after it.
                    payg_.disablePAYGLicense();
                    payg_.setMode(false);
                }
                
                return getLicenseStatus();
            }            
        }
        finally {
            // This runs whether the upload succeeded or threw; the remote engine configs are reset
            // before the lock is released.
            statusHelper_.resetAllRemoteEngineConfigs();
            lock.release();
        }
    }

    @Override
    public IFMELicenseStatus installRemoteEngineServiceLicense(SocketChannel channel,  boolean enableCRC) throws FMEServerException
    {
        // The whole install, lock handling included, is delegated with the fmelic type, so the
        // file lands at licenseFilePath_.
        IFMELicenseStatus licenseStatus = installLicense(IFMELicensingManager.LicenseFileType.fmelic, channel, enableCRC);

        // Starts a PAYG refresh on executor_ with no listener, after installLicense has already
        // released its lock.
        payg_.licenseInstalledRefreshPAYGRequest( security_.getSerialNumber(), security_.getProductName(), security_.getMachineUuid(), security_.getMachineKeyString(), executor_ , null );

        return licenseStatus;
    }
    
    @Override
    public Map<String, String> getLicenseFileCapabilities()
    {
        // Builds a new map whose keys pass through format and whose values are unchanged; if two
        // keys format to the same string, the later one in iteration order wins.
        Map<String, String> capabilities = new HashMap<String,String>();
        for(Map.Entry<String, String> capability: security_.getCapabilities().entrySet())
        {
            capabilities.put(format(capability.getKey()), capability.getValue());
        }
        return capabilities;
    }
    
    /**
     * Strips trailing whitespace and a colon that follows it: "Max Engines :" becomes "Max
     * Engines", while "Engines:" stays unchanged because at least one whitespace character must
     * come before the colon.
     */
    private static String format(String string)
    {
        return string.replaceAll("\\s+:?$", "");
    }

    @Override
    public void installLicenseFromLicenseServer(String firstName, String lastName, String email, 
                                                String serialNumber, String company, String industry, boolean subscribeToUpdates,  
                                                String fmeServerUri, String publicIp, String jobTitle) throws FMEServerException
    {
        // The lock taken here is still held when this method returns; the listener's onCleanup
        // releases it once the background work finishes.
        DatabaseLock lock = ensureNoRunningLicenseChangeOperation();

        // The listener captures this list, so onComplete reloads the nodes that were known when
        // the request began.
        List<IFMEEngineManagerNodeInfo> nodeInfos = getNodeInfos();
        LicensingListener listener = new LicensingListener() {
            @Override
            public void onComplete() {
                distributedReloadLicense(nodeInfos);
            }

            @Override
            public void onCleanup() {
                // Removes every dynlic file in the licensing folder and resets the remote engine
                // configs, logging any failure instead of throwing, so the lock release at the end
                // is still reached.
                deletePAYGFile();

                //Clean up any previously allocated DynamicEngineConfig or DynamicEngineUsageFileInfo used for the APIs
                try {
                    statusHelper_.resetAllRemoteEngineConfigs();
                } catch (FMEServerException e) {
                    logger_.error(e.getLocalizedMessage());
                }

                lock.release();
            }
        };

        // The machine code and key identify this machine to the license server and are passed to
        // both the request client and the PAYG request.
        String machineCode = security_.getMachineUuid();
        String machineKey = security_.getMachineKeyString();

        LicenseRequestClient fmeLicenseClient = new LicenseRequestClient(
            dbPool_,
            logger_, resBundle_, 
            machineCode, machineKey, 
            licenseFilePath_, licenseServerURI_, 
            firstName, lastName, email, 
            serialNumber, company, industry, subscribeToUpdates, 
            fmeServerUri, fmeBuildVersion_, publicIp, jobTitle,
            listener,
            keyAccessor_);

        // The request client runs on executor_; the PAYG request below receives the same executor
        // and the same listener.
        executor_.submit(fmeLicenseClient);

        payg_.licenseInstalledNewPAYGRequest(serialNumber, machineCode, machineKey, firstName, lastName, email, executor_, listener);
    }

    @Override
    public IFMELicenseServerRequestStatus getLicenseServerRequestStatus()
    {
        IFMELicenseServerRequestStatus status = null;
        try {
            // A read failure is logged and treated as no status, which returns UNINITIALIZED.
            status = statusHelper_.getStatus(LicensingStatusHelper.StatusType.REQUEST);
        } catch (FMEServerException ex){
            logger_.error(ex.getLocalizedMessage());
        }
        if (status == null) {
            return new FMELicenseServerRequestStatus(IFMELicenseServerRequestStatus.StatusCode.UNINITIALIZED, "No license request initiated.");
        }

        // handle getting stuck in a requesting state, if it dies before resetting back to a completed state.
        if (status.getStatusCode() == IFMELicenseServerRequestStatus.StatusCode.REQUESTING) {
            // Probe: if the lock can be taken, no license change holds it, so the stored
            // REQUESTING status is stale and UNINITIALIZED is reported. The probe releases the
            // lock at once. If acquiring throws, a request is still running and the stored status
            // is returned unchanged.
            boolean licenseRequestInProgress = true;

            try {
                DatabaseLock lock = ensureNoRunningLicenseChangeOperation();
                lock.release();
                licenseRequestInProgress = false;
            }
            catch (FMEServerException e1) { /* ok not running */ }

            if (!licenseRequestInProgress) {
                return new FMELicenseServerRequestStatus(IFMELicenseServerRequestStatus.StatusCode.UNINITIALIZED, "No license request initiated.");
            }
        }

        return status;
    }

    @Override
    public String getLicenseServerJsonRequest(String firstName, String lastName, String email, String serialNumber, String company, String industry, boolean subscribeToUpdates, String fmeServerUri, String publicIp,String jobTitle) {
        // Only builds the request body with this machine's code and key; it takes no lock and
        // submits no task.
        String machineCode = security_.getMachineUuid();
        String machineKey = security_.getMachineKeyString();

        return LicenseRequestClient.createLicenseFileRequestJson(
                firstName, lastName, email, machineCode, machineKey,
                serialNumber, company, industry, subscribeToUpdates,
                fmeServerUri, publicIp, fmeBuildVersion_,jobTitle);
    }
    
    @Override
    public String getMachineKey()
    {
        return security_.getMachineKeyString();
    }
    
    @Override
    public String getMachineUuid()
    {
        return security_.getMachineUuid();
    }

    @Override
    public IFMELicenseStatus getLicenseStatus()
    {
        // Every field except the author limit comes through securityHelper_, so init must have run
        // first; the author limit is read from security_ directly.
        return new FMELicenseStatus(securityHelper_.isLicensed(),
                                    securityHelper_.getExpiryDate(),
                                    securityHelper_.getMaximumEngines(),
                                    securityHelper_.isLicenseExpired(),
                                    securityHelper_.getSerialNumber(),
                                    security_.getMaximumAuthors());
    }

    @Override
    public void refreshLicenseFromLicenseServer() throws FMEServerException
    {
        // User-started refreshes share executor_ with uploads and license-server requests.
        refreshLicenseFromLicenseServer(executor_);
    }
           
    private void autoRefreshLicenseFromLicenseServer() throws FMEServerException
    {
        refreshLicenseFromLicenseServer(executorAutoRefresh_);
    }
    
    private void refreshLicenseFromLicenseServer(ExecutorService executor) throws FMEServerException
    {
        // If still in offline mode nothing special is required
        if(!payg_.isOnlineMode()){
            // In offline mode the REFRESH status and the PAYG status are both set to success, and
            // no lock is taken and no client is started.
            statusHelper_.setStatus(new FMELicenseServerRequestStatus(
                    IFMELicenseServerRequestStatus.StatusCode.SUCCESS,logger_.getMessageResourceString(kResLicMgrPAYGNoLicenseChanges)), LicensingStatusHelper.StatusType.REFRESH);
           
            //Still in Offline mode, set the PAYG status to success
            payg_.setSuccessStatus();
            logger_.inform(kResLicMgrPAYGNoLicenseChanges);
            return;
        }
        

        // From here the lock stays held until paygListener.onCleanup runs at the end of a
        // two-stage chain.
        DatabaseLock lock = ensureNoRunningLicenseChangeOperation();

        List<IFMEEngineManagerNodeInfo> nodeInfos = getNodeInfos();
        // Second stage: it runs after the PAYG refresh, deleting the dynlic files, resetting the
        // remote engine configs and releasing the lock.
        LicensingListener paygListener = new LicensingListener() {
            @Override
            public void onComplete() {
                // nothing to do 
            }
                        
            @Override
            public void onCleanup() {
                deletePAYGFile();

                //Clean up any previously allocated DynamicEngineConfig or DynamicEngineUsageFileInfo used for the APIs
                try {
                    statusHelper_.resetAllRemoteEngineConfigs();
                } catch (FMEServerException e) {
                    logger_.error(e.getLocalizedMessage());
                }

                lock.release();
            }
        };
        
        // First stage: onComplete reloads the license on all nodes, and onCleanup starts the PAYG
        // refresh on the executor passed in, handing it paygListener.
        LicensingListener refreshListener = new LicensingListener() {
            @Override
            public void onComplete() {
                distributedReloadLicense(nodeInfos);
            }
            
            @Override
            public void onCleanup()
            {
                // The serial number and product name are read through securityHelper_ here, while
                // installRemoteEngineServiceLicense reads them from security_.
                payg_.licenseInstalledRefreshPAYGRequest( securityHelper_.getSerialNumber(), securityHelper_.getProductName(), security_.getMachineUuid(), security_.getMachineKeyString(), executor, paygListener);
                // lock released by paygListener.onCleanup
            }
        };
        
        LicenseRefreshClient refreshClient = new LicenseRefreshClient(dbPool_,
            logger_, resBundle_, 
            security_.getMachineUuid(),
            security_.getMachineKeyString(), 
            licenseFilePath_,
            licenseServerURI_, 
            fmeBuildVersion_, 
            refreshListener,
            keyAccessor_);

        // Returns as soon as the client is queued, without waiting for it to finish.
        executor.submit(refreshClient);
    }
    
    @Override
    public IFMELicenseServerRequestStatus getLicenseServerRefreshStatus()
    {
        IFMELicenseServerRequestStatus status = null;
        try {
            status = statusHelper_.getStatus(LicensingStatusHelper.StatusType.REFRESH);
        } catch (FMEServerException ex){
            logger_.error(ex.getLocalizedMessage());
        }

        if (status == null) {
            return new FMELicenseServerRequestStatus(IFMELicenseServerRequestStatus.StatusCode.UNINITIALIZED, "No license refresh initiated.");
        }

        // handle getting stuck in a requesting state, if it dies before resetting back to a completed state.
        if (status.getStatusCode() == IFMELicenseServerRequestStatus.StatusCode.REQUESTING) {
            // The same stale-REQUESTING probe as for license requests, with refresh wording in the
            // UNINITIALIZED message.
            boolean licenseRequestInProgress = true;

            try {
                DatabaseLock lock = ensureNoRunningLicenseChangeOperation();
                lock.release();
                licenseRequestInProgress = false;
            }
            catch (FMEServerException e1) { /* ok not running */ }

            if (!licenseRequestInProgress) {
                return new FMELicenseServerRequestStatus(IFMELicenseServerRequestStatus.StatusCode.UNINITIALIZED, "No license refresh initiated.");
            }
        }

        return status;
    }

    @Override
    public IFMELicenseServerRequestStatus getLicenseServerPAYGRequestStatus()
    {
        IFMELicenseServerRequestStatus status = null;
        try {
           status = statusHelper_.getStatus(LicensingStatusHelper.StatusType.PAYG);
        } catch (FMEServerException ex){
           logger_.error(ex.getLocalizedMessage());
        }
        if (status == null) {
           // Unlike the other two status getters, the UNINITIALIZED message here comes from a
           // message resource through the logger.
           return new FMELicenseServerRequestStatus(IFMELicenseServerRequestStatus.StatusCode.UNINITIALIZED, logger_.getMessage(kResLicMgrPAYGLicenseRequestNotInitiated));
        }

        // handle getting stuck in a requesting state, if it dies before resetting back to a completed state.
        if (status.getStatusCode() == IFMELicenseServerRequestStatus.StatusCode.REQUESTING) {
            boolean licenseRequestInProgress = true;

            try {
                DatabaseLock lock = ensureNoRunningLicenseChangeOperation();
                lock.release();
                licenseRequestInProgress = false;
            }
            catch (FMEServerException e1) { /* ok not running */ }

            if (!licenseRequestInProgress) {
               return new FMELicenseServerRequestStatus(IFMELicenseServerRequestStatus.StatusCode.UNINITIALIZED, logger_.getMessage(kResLicMgrPAYGLicenseRequestNotInitiated));
            }
        }
        return status;
    }


    @Override
    public boolean isApisEnabled() {
        return !isApisDisabled_;
    }


    /**
     * On failure this logs and returns an empty list, so the later reload reaches only this node.
     */
    private List<IFMEEngineManagerNodeInfo> getNodeInfos() {
        List<IFMEEngineManagerNodeInfo> nodeInfos = Collections.emptyList();
        try {
            nodeInfos = transformationManager_.getEngineManagerNodeInfos();
        } catch (FMEServerException e) {
            logger_.error(kResLicMgrCannotGetCoreNodesForReload, e.getLocalizedMessage());
        }
        return nodeInfos;
    }

    /**
     * Reloads this node first, then connects to each other core node by name and calls
     * reloadLicense there. A failure on one node is logged and the loop moves on to the next node.
     * Try-with-resources closes each session after its call.
     */
    private void distributedReloadLicense(List<IFMEEngineManagerNodeInfo> nodeInfos) {
        reloadLicense();

        for (IFMEEngineManagerNodeInfo nodeInfo : nodeInfos) {
            String otherNodeName = nodeInfo.getName();
            // Skips the entry for this node, matching names case-insensitively, because it was
            // reloaded above.
            if (nodeName_.equalsIgnoreCase(otherNodeName)) {
                continue;
            }

            logger_.inform(kResLicMgrReloadingLicenseOnCoreNode, otherNodeName);
            try (IFMEServerSession session = InternalClient.connect(Configuration.SessionType.Core, otherNodeName)) {
                session.getLicensingManager().reloadLicense();
            } catch (FMEServerException e) {
                logger_.error(kResLicMgrErrorReloadLicenseOnCoreNode, otherNodeName, e.getLocalizedMessage());
            }
        }
    }

    private DatabaseLock ensureNoRunningLicenseChangeOperation() throws FMEServerException {
        // All callers use the same lock name, so uploads, license-server requests, refreshes and
        // status probes all compete for one lock.
        DatabaseLock lock = new DatabaseLock(dbPool_, resBundle_, logger_, "license_change_operation", 1000, 5*60*1000);

        try {
            // If acquire returns false, the caller gets CONFLICT and holds nothing; on success,
            // the caller owns the returned lock and must release it.
            if (!lock.acquire()) {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.CONFLICT,
                        resBundle_.getMessage(kResLicMgrErrorUnableToAcquireLock));
            }
        }
        catch (InterruptedException e) { /* Don't care */ }

        return lock;
    }

    @Override
    public void reloadLicense() {
        // Asks security_ to reload and then logs it; this runs locally and on remote nodes through
        // their sessions.
        security_.reload();
        logger_.inform(kResLicMgrReloaded);
    }


    @Override
    public void systemEventForLicenseExpiry()
    {
        logger_.inform(kResLicMgrCheckingLicExpiry);

        boolean isLicensed = security_.isLicensed();
        boolean isPAYGLicensed = security_.isPAYGLicensed();
        boolean isExpired = security_.isLicenseExpired();
        boolean isPAYGExpired = security_.isPAYGLicenseExpired();

        // There is nothing to report when neither license kind is present or expired.
        if (!isLicensed && !isExpired && !isPAYGLicensed && !isPAYGExpired) return;

        // The window uses only the regular expiry date. If daysDiff is 20, a refresh is queued on
        // the auto-refresh executor; if it is 41 or -16, nothing is queued. The call returns once
        // the client is queued.
        if (licensingAutoRefresh_) {
            try {
                int daysDiff = getDaysBetweenNowAndLicenseExpiry(security_.getExpiryDate());
                //automatically refresh the license from up to 40 days before until 15 days after expiry
                if (daysDiff >= -15 && daysDiff <= 40 ) {
                    logger_.inform(kResLicMgrBeginAutoLicenseRefresh);
                    autoRefreshLicenseFromLicenseServer();
                    logger_.inform(kResLicMgrFinishedAutoLicenseRefresh);
                }
            }
            catch (ParseException ex){ /* unparseable expiry date, skip auto refresh */}
            catch (FMEServerException ex){
                logger_.error(ex.getLocalizedMessage());
            }
        }

        IFMESystemEventConfig config;
        try {
            // If the event config cannot be read, the check ends with a warning and no expiry
            // event is sent.
            config = systemEventManager_.getEventConfig("SYSTEMEVENT_LICENSE_EXPIRY");
        } catch (FMEServerException e) {
            logger_.warn(kResLicMgrCannotGetLicExpSysEvent);
            return;
        }

        // A disabled event config stops here, after any auto refresh has already been queued.
        if (!config.getIsEnabled()) return;

        // An expired regular license submits one event and returns, so in that case the PAYG
        // checks below do not run.
        if (isLicensed || isExpired) {
            if (isExpired) {
                submitLicenseExpirySystemEvent(resBundle_.getMessage(kResLicMgrLicenseHasExpired));
                return;
            }

            // License is not expired, look for expiry
            checkLicenseExpiry(config, security_.getExpiryDate(), 
                                       409033, 
                                       409031);
        }

        // The PAYG checks run only when the regular license is absent or not expired, and they use
        // the PAYG expiry date and their own message ids.
        if (isPAYGLicensed || isPAYGExpired) {
            if (isPAYGExpired) {
                submitLicenseExpirySystemEvent(resBundle_.getMessage(kResLicMgrPAYGLicenseHasExpired));
                return;
            }

            // PAYG License is not expired, look for expiry
            checkLicenseExpiry(config, security_.getPAYGExpiryDate(), 
                                       409065, 
                                       409066);
        }
    }

    /**
     * Parses the date and counts days from today to it through Utils; checkLicenseExpiry treats a
     * negative count as past expiry.
     */
    private int getDaysBetweenNowAndLicenseExpiry(String expiryDateString) throws ParseException
    {
        LocalDate expiryDate = parseLicenseExpiry(expiryDateString);
        return Utils.calculateDaysBetween(LocalDate.now(), expiryDate);
    }

    /**
     * An unparseable date sends no event. With the default threshold of 7, daysDiff -2 sends the
     * expired message, 0 and 5 send the about-to-expire message with that count filled in, and 10
     * sends nothing.
     */
    private void checkLicenseExpiry(IFMESystemEventConfig config, String expiryDateString, int licenseHasExpiredResource, int licenseAboutToExpireResource)
    {
        int daysDiff = 0;
        try {
            daysDiff = getDaysBetweenNowAndLicenseExpiry(expiryDateString);
        } catch (ParseException ex){
            return;
        }
        
        int daysRemaining = getLicenseExpiryDaysRemainingProperty(config);

        if (daysDiff < 0) {
            // Already expired
            String msg = resBundle_.getMessage(licenseHasExpiredResource);
            submitLicenseExpirySystemEvent(msg);
        } else if (daysDiff <= daysRemaining) {
            // Nearing expiry
            String msg = resBundle_.getMessage(licenseAboutToExpireResource, daysDiff);
            submitLicenseExpirySystemEvent(msg);
        }
    }

    @Override
    public void systemEventForLicenseLowCredit() {
        payg_.systemEventForLicenseLowCredit();
    }

    @Override
    public IFMEDynamicEngineCredit getDynamicEngineCredit() throws FMEServerException {
        return payg_.getDynamicEngineCredit();
    }
    
    @Override
    public IFMEDynamicEngineConfig getDynamicEngineConfig() throws FMEServerException {
        return payg_.getDynamicEngineConfig();
    }
    
    @Override
    public IFMEDynamicEngineUsageFileInfo getDynamicEngineUsageFileInfo() throws FMEServerException {
        return payg_.getDynamicEngineUsageFileInfo();
    }

    /**
     * Removes the files with the dynlic extension directly inside the licensing folder; a
     * SecurityException is logged with its stack trace and not rethrown.
     */
    private void deletePAYGFile()
    {
        try {
            deleteFiles(new File(licensingPath_),new String[]{"dynlic"});

        } catch (SecurityException e) {
            logger_.error(e.getLocalizedMessage());
            logger_.logStackTrace(e);
        }
    }
    
    private void deleteFiles(File dir, String[] extensions) throws SecurityException 
    {
        // The listing is not recursive, and the extensions are given without the dot, as
        // commons-io expects.
        Collection<File> files = FileUtils.listFiles(dir, extensions, false);
        for (File file : files) {
            file.delete();
        }
    }

    private LocalDate parseLicenseExpiry(String expiry) throws ParseException
    {
        // A new formatter on each call avoids sharing a SimpleDateFormat, which is not
        // thread-safe, across threads; the pattern expects year, month and day digits with no
        // separators.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        // The parsed Date becomes a joda LocalDate in the default time zone, so the time of day is
        // dropped.
        return new LocalDate(formatter.parse(expiry));
    }

    /**
     * Reads daysRemaining from the event config; a blank or non-numeric value falls back to 7, so
     * "14" yields 14 and "two weeks" yields 7.
     */
    private int getLicenseExpiryDaysRemainingProperty(IFMESystemEventConfig config)
    {
        IFMEPropertyAccessor propertyAccessor = config.getPropertyAccessor();
        String daysRemainingProp = propertyAccessor.getProperty("eventconfigparamvalue", "daysRemaining");
        if (StringUtils.isNotBlank(daysRemainingProp)) {
            try {
                return Integer.parseInt(daysRemainingProp);
            }
            catch (NumberFormatException e) {
                // use default
            }
        }
        return 7;
    }

    private void submitLicenseExpirySystemEvent(String msg)
    {
        // Builds a system-event header and submits the given text under the license expiry event
        // name.
        Map<String, String> header = FMENotificationManager.createMessage("system-event");
        FMESystemEventClient.submitSystemEvent("SYSTEMEVENT_LICENSE_EXPIRY", header, msg, logger_);
    }
    
}
