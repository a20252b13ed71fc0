/*
 * Runs pay-as-you-go licensing for the server. On init it seeds the credit-tracking job statistics
 * and tuning defaults, once across all servers sharing the database, guarded by a config flag and
 * a database lock. It builds request clients for startup, scheduled, threshold, install and
 * shutdown messages and queues them on an executor. It also compares remaining credit with a
 * configurable threshold to raise a low-credit system event at most once per day. Database work
 * goes through the base class's execute transactions, and init must run first because it sets the
 * URI and build version that every request client receives.
 */
package COM.elrolix.fmeserver.licensing;

import COM.elrolix.fmeserver.Utils;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.event.IFMESystemEventConfig;
import COM.elrolix.fmeserver.api.licensing.FMEDynamicEngineConfig;
import COM.elrolix.fmeserver.api.licensing.FMEDynamicEngineCredit;
import COM.elrolix.fmeserver.api.licensing.IFMEDynamicEngineConfig;
import COM.elrolix.fmeserver.api.licensing.IFMEDynamicEngineCredit;
import COM.elrolix.fmeserver.api.notification.FMENotificationManager;
import COM.elrolix.fmeserver.database.DatabaseLock;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.JobStatType;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessorDB;
import COM.elrolix.fmeserver.events.SystemEventManager;
import COM.elrolix.fmeserver.internal.api.events.FMESystemEventClient;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.security.crc.IFMESecurity;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

public class PAYGLicensingManager extends ManagerBase implements IFMEServerInternalConstants, IUtilityConstants {

    private final IFMEResourceBundle resBundle_;
    private final MessageLogger logger_;
    private String licenseServerURI_;
    private String fmeBuildVersion_;
    private final IFMESecurity security_;
    /**
     * Startup, update and shutdown requests share this single thread, so they run one at a time in
     * the order they were submitted; install requests use the executor the caller passes in.
     */
    private final ExecutorService executor_ = Executors.newSingleThreadExecutor();
    private IFMEEncryptionKeyAccessorDB keyAccessor_;
    private Locale locale_;
    private SystemEventManager systemEventManager_;

    public PAYGLicensingManager(FMEServerDBConnectionPool db, MessageLogger logger, IFMEResourceBundle bundle,
            IFMESecurity security, IFMEEncryptionKeyAccessorDB keyAccessor, Locale locale, SystemEventManager systemEventManager) {
        super(db, logger, bundle);
        resBundle_ = bundle;
        logger_ = logger;
        security_ = security;
        keyAccessor_ = keyAccessor;
        locale_ = locale;
        systemEventManager_ = systemEventManager;
    }

    public boolean init(Properties configProperties, String fmeBuildVersion) {
        fmeBuildVersion_ = fmeBuildVersion;
        // When the property is absent, the built-in default URI is used.
        licenseServerURI_ = configProperties.getProperty("LICENSING_SERVER_URI", "https://licensing-server.example");
        if (licenseServerURI_ == null) {
            logger_.error(401805, new Object[]{"LICENSING_SERVER_URI"});

            return false;
        }
        try {
            // The flag check, the lock and all stat inserts run inside one transaction.
            execute((TransactionWithoutReturn) () -> {
                // Seeding happens only when the "license_payg_init" config row exists and reads NO
                // (case-insensitive); a missing row or any other value skips it.
                if (shouldExecuteConfigAdder()) {
                    // The named database lock stops two servers sharing the database from seeding
                    // at the same time.
                    DatabaseLock lock = new DatabaseLock(dbPool_, resBundle_, msgLogger_,
                            "license_payg_init_lock", 5000,
                            15000);
                    try {
                        // If the lock is not acquired, nothing is seeded and the flag stays NO, so
                        // a later init can try again.
                        if (lock.acquire()) {
                            logger_.inform(409060, new Object[0]);

                            // addJobStat inserts a stat only when no row of that type exists, so
                            // counters that are already present keep their values on a re-run.
                            addJobStat(JobStatType.TOTAL_CREDITSUSED, "0");
                            addJobStat(JobStatType.AVAILABLE_CREDITS, "0");
                            addJobStat(JobStatType.DELTA_CREDITSUSED, "0");
                            addJobStat(JobStatType.NUM_ERROR, "0");
                            addJobStat(JobStatType.DELTA_ENGINEUPTIME, "0");

                            addJobStat(JobStatType.UPDATEINTERVAL, "86400");  //  The interval at which credit usage updates should occur
                            addJobStat(JobStatType.MAXNUMERROR_UPDATEINTERVAL, "7");
                            addJobStat(JobStatType.UPDATECREDITTHRESHOLD, "3600");    //  A limit to credit usage deltas that trigger an immediate update
                            addJobStat(JobStatType.ALLOWNEGATIVECREDIT, "false");    //  Prevents negative usage cumulative sums
                            addJobStat(JobStatType.TIMEPRECISION, "100");    //  Servers are only expected to achieve their local system time within an error of at most /timePrecision/ milliseconds
                            addJobStat(JobStatType.MAXNUMENGINES, "-1");    //  An unlimited number of simultaneous dynamic engines shall be allowed

                            // The flag is set only after every stat has been added in the same
                            // transaction, so an exception part-way through leaves the flag at NO.
                            setConfigAdderDone();
                            logger_.inform(409061, new Object[0]);
                        }
                    } catch (InterruptedException ex) {
                        // interrupted while acquiring the lock; skip initialization
                        return;
                    }  finally {
                        // This runs whether acquire returned false, succeeded or was interrupted.
                        lock.release();
                    }
                }
            });
            // Returns true even when seeding was skipped; only an FMEServerException from the
            // transaction yields false.
            return true;

        } catch (FMEServerException ex) {
            logger_.error(ex.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Reads the flag value from the second column of the first matching config row.
     */
    private boolean shouldExecuteConfigAdder() throws SQLException {
        try (ResultSet rs = db_.getConfig("license_payg_init")) {
            if (rs.next()) {
                String init = rs.getString(2);
                if (init.equalsIgnoreCase("NO")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Any row for the type counts as existing; the row's value is not examined.
     */
    private boolean jobStatExists(JobStatType jobStatType) throws SQLException {
        try (ResultSet rs = db_.getJobStatByType(jobStatType)) {
            if (rs.next())
            {
                return true;
            }
            return false;
        }
    }

    private void addJobStat(JobStatType jobStatType, String newStat) throws SQLException {
        if (!jobStatExists(jobStatType)) {
            db_.addJobStat(jobStatType, newStat);
        }        
    }

    private void setConfigAdderDone() throws SQLException {
        db_.updateConfig("license_payg_init", "YES");
    }

    /**
     * The new client id and the reset of the total used credits commit together, so the running
     * total restarts for the new id.
     */
    private void generateNewClientId() throws FMEServerException {
        execute((TransactionWithoutReturn) () -> {
            String clientId = LicensePAYGClient.generateClientId();
            db_.updateConfig("license_payg_clientid", clientId);
            db_.setJobStat(JobStatType.TOTAL_CREDITSUSED, 0L);
        });
    }

    public boolean isPAYGLicenseEnabled() throws FMEServerException {
        return execute((Transaction<Boolean>) () -> db_.isPAYGLicenseEnabled());
    }

    /**
     * Disabling also zeroes the available-credit stat in the same transaction.
     */
    public void disablePAYGLicense() throws FMEServerException {
        execute((TransactionWithoutReturn) () -> {
            db_.disablePAYGLicense();
            db_.setJobStat(JobStatType.AVAILABLE_CREDITS, 0L);
        });
    }

    /**
     * Install requests wait for the response and may set status, run on the caller's executor, and
     * report to the given listener.
     */
    public void licenseInstalledNewPAYGRequest(String serialNumber, String machineCode, String machineKey, ExecutorService executor, LicensingListener listener) {
        paygRequest(LicensePAYGMsgType.LicenseInstalledNew, true, true, serialNumber, machineCode, machineKey, executor, listener);
    }

    public void licenseInstalledRefreshPAYGRequest(String serialNumber, String machineCode, String machineKey, ExecutorService executor, LicensingListener listener) {
        paygRequest(LicensePAYGMsgType.LicenseInstalledRefresh, true, true, serialNumber, machineCode, machineKey, executor, listener);
    }

    public void licenseInstalledUploadPAYGRequest(String serialNumber, String machineCode, String machineKey, ExecutorService executor, LicensingListener listener) {
        // Only this request type passes true for disableErrorLog.
        paygRequest(LicensePAYGMsgType.LicenseInstalledUpload, true, true, serialNumber, machineCode, machineKey, executor, listener, true);
    }

    /**
     * When a new client id cannot be stored, the license is disabled and no startup message is
     * sent. An exception from disablePAYGLicense itself propagates to the caller.
     */
    public void startupPAYGRequest() throws FMEServerException {
        try {
            generateNewClientId();
        } catch (FMEServerException ex) {
            logger_.error(ex.getLocalizedMessage());
            logger_.warn(409050, new Object[0]);
            disablePAYGLicense();
            return; // exit without sending startup message
        }
        String serialNumber = security_.getSerialNumber();
        String machineCode = security_.getMachineUuid();
        String machineKey = security_.getMachineKeyString();

        paygRequest(LicensePAYGMsgType.LicenseStartup, true, false, serialNumber, machineCode, machineKey, executor_, null);
    }

    public void updateSchedulePAYGRequest() {
        String serialNumber = security_.getSerialNumber();
        String machineCode = security_.getMachineUuid();
        String machineKey = security_.getMachineKeyString();

        paygRequest(LicensePAYGMsgType.LicenseUpdateSchedule, true, false, serialNumber, machineCode, machineKey, executor_, null);
    }

    public void updateThresholdPAYGRequest() {
        String serialNumber = security_.getSerialNumber();
        String machineCode = security_.getMachineUuid();
        String machineKey = security_.getMachineKeyString();

        paygRequest(LicensePAYGMsgType.LicenseUpdateThreshold, true, false, serialNumber, machineCode, machineKey, executor_, null);
    }

    /**
     * The shutdown message is queued without waiting for a response. The executor is then shut
     * down, which lets already queued requests finish. After 8 seconds, any that remain are
     * interrupted.
     */
    public void shutdownPAYGRequest() {
        String serialNumber = security_.getSerialNumber();
        String machineCode = security_.getMachineUuid();
        String machineKey = security_.getMachineKeyString();

        paygRequest(LicensePAYGMsgType.LicenseShutdown, false, false, serialNumber, machineCode, machineKey, executor_, null);

        // let the shutdown request finish, then stop the executor
        executor_.shutdown();
        try {
            if (!executor_.awaitTermination(8, TimeUnit.SECONDS)) {
                executor_.shutdownNow();
            }
        } catch (InterruptedException ex) {
            executor_.shutdownNow();
            // Restores the interrupt flag that awaitTermination cleared, so callers further up
            // still see the interrupt.
            Thread.currentThread().interrupt();
        }
    }

    private void paygRequest(LicensePAYGMsgType msgType, boolean waitForResponse, boolean enableSetStatus,
            String serialNumber, String machineCode, String machineKey, ExecutorService executor, LicensingListener listener) {
        paygRequest(msgType, waitForResponse, enableSetStatus, serialNumber, machineCode, machineKey, executor, listener, false);
    }

    /**
     * Each call builds a fresh client from the current fields. waitForResponse and enableSetStatus
     * are passed straight through.
     */
    private void paygRequest(LicensePAYGMsgType msgType, boolean waitForResponse, boolean enableSetStatus,
            String serialNumber, String machineCode, String machineKey, ExecutorService executor, LicensingListener listener, boolean disableErrorLog) {
        LicensePAYGRequestClient fmePAYGClient = new LicensePAYGRequestClient(dbPool_, logger_, resBundle_, listener, keyAccessor_,
                licenseServerURI_, msgType, machineCode, machineKey, serialNumber, fmeBuildVersion_, locale_, waitForResponse, enableSetStatus, disableErrorLog);
        executor.submit(fmePAYGClient);
    }
    
    
    /**
     * Sends the event under the SYSTEMEVENT_LICENSE_LOWCREDIT name, with a header created for a
     * "system-event" message.
     */
    private void submitLicenseLowCreditSystemEvent(String msg) {
        Map<String,String> header = FMENotificationManager.createMessage("system-event");
        FMESystemEventClient.submitSystemEvent("SYSTEMEVENT_LICENSE_LOWCREDIT", header, msg, logger_ );
    }

    public long getCreditsRemaining() throws FMEServerException {
        return execute((Transaction<Long>) () -> db_.getCreditsRemaining());
    }

    
    /**
     * Checks run in this order: the one-day cooldown, then whether the license is enabled, then
     * whether the event is enabled. Credit is compared in milliseconds. With the default threshold
     * of 100 hours the limit is 360,000,000 ms, so 3,600,000 ms of remaining credit triggers a
     * notice and 400,000,000 ms does not.
     */
    public void systemEventForLicenseLowCredit() {
        try {
            // 24 × 60 × 60 × 1000 = 86,400,000 ms.
            long kLowCreditNotificationTimeThreshold = 24 * 60 * 60 * 1000;  // 1 day
            long timeNow = System.currentTimeMillis();
            // A stored time of 0, which is also returned when reading fails, makes the difference
            // large, so the check passes.
            if(timeNow - getTimeLastLowCreditNotification() <= kLowCreditNotificationTimeThreshold) {
                return;
            }
            
            if(isPAYGLicenseEnabled() == false)  {
                return;
            }
                        
            IFMESystemEventConfig config = systemEventManager_.getEventConfig("SYSTEMEVENT_LICENSE_LOWCREDIT");
            if (!config.getIsEnabled()) {
                return;
            }
            logger_.inform(409052, new Object[0]);
            long creditsRemaining = getCreditsRemaining();
            // Converts the configured hours to milliseconds: 100 × 3,600,000 = 360,000,000.
            long creditRemainingThreshold = getLicenseCreditHoursRemainingProperty(config) * 60 * 60 * 1000;  // default 100 hours, 4 days
            
            // Zero or negative credit always gets the run-out message, whatever the threshold.
            if(creditsRemaining <= 0) {  // credit has run out
                logger_.inform(409053, new Object[0]);
                String msg = resBundle_.getMessage(409053, new Object[0]);                
                submitLicenseLowCreditSystemEvent(msg);                                
                setTimeLastLowCreditNotification(timeNow);
            } else if(creditsRemaining <= creditRemainingThreshold) {
                // The rounded hour count chooses between the message that states the hours left
                // and the generic one for under two hours.
                long creditsRemainingHoursCeiling = Utils.millisecondsToHoursCeiling(creditsRemaining);                                
                if(creditsRemainingHoursCeiling >= 2) {  // two hours or more left
                    logger_.inform(409054, new Object[] {creditsRemainingHoursCeiling});
                    submitLicenseLowCreditSystemEvent(resBundle_.getMessage(409054, 
                                                                  new Object[] {creditsRemainingHoursCeiling})); 
                } else {  // If less than two hours of useful dynamic engine time remains
                    logger_.inform(409062, new Object[0]);
                    submitLicenseLowCreditSystemEvent(resBundle_.getMessage(409062, new Object[0]));
                }
                // The timestamp is stored only when an event was sent, so a server above the
                // threshold is checked again on the next call.
                setTimeLastLowCreditNotification(timeNow);
            }
            
        } catch (FMEServerException fsx) {
            logger_.error(fsx.getLocalizedMessage());                    
        }
        
    }
    
    
    public IFMEDynamicEngineCredit getDynamicEngineCredit() throws FMEServerException {
        return new FMEDynamicEngineCredit(getCreditsRemaining());
    }

    public IFMEDynamicEngineConfig getDynamicEngineConfig() throws FMEServerException {
        return new FMEDynamicEngineConfig(getMaxNumberDynamicEngines(), isPAYGLicenseEnabled());
    }

    private long getMaxNumberDynamicEngines() throws FMEServerException {
        // The Integer from the database is widened to the long return type.
        return execute((Transaction<Integer>) () -> db_.getMaxNumberDynamicEngines()).intValue();
    }

    private long getTimeLastLowCreditNotification() {
        try {
            // The time is stored as a decimal string of epoch milliseconds and parsed back here.
            return execute((Transaction<Long>) () -> Long.parseLong(db_.getConfigValue("license_payg_lastlowcreditnotification")));
        } catch (FMEServerException fsx) {
            logger_.error(fsx.getLocalizedMessage());
            return (long) 0;
        }     
    }
    
    /**
     * Stores the same decimal millisecond format that getTimeLastLowCreditNotification parses.
     */
    private void setTimeLastLowCreditNotification(long timeLastLowCreditNotification) throws FMEServerException {
        execute((TransactionWithoutReturn) () -> db_.updateConfig("license_payg_lastlowcreditnotification", 
                String.valueOf(timeLastLowCreditNotification)));          
    }    
 
    /**
     * A blank or non-numeric "creditHoursRemaining" property falls back to 100 hours. Any value
     * that parses, negative ones included, is returned unchanged.
     */
    private long getLicenseCreditHoursRemainingProperty(IFMESystemEventConfig config) {
        IFMEPropertyAccessor propertyAccessor = config.getPropertyAccessor();
        String creditHoursRemainingProp = propertyAccessor.getProperty("eventconfigparamvalue", "creditHoursRemaining");
        if(StringUtils.isNotBlank(creditHoursRemainingProp)) {
            try {
                return Long.parseLong(creditHoursRemainingProp);
            } catch (NumberFormatException e) {
                return 100;
            }
        } else {
            return 100;
        }
    }
}
