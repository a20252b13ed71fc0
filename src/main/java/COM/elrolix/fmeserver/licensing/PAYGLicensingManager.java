/*
 * Keeps pay-as-you-go licensing state in the database and sends requests to a license server. init
 * seeds default job stats and client-session properties once, guarded by a config flag and a
 * database lock, and sets the server URI and build version that every later request client is
 * given. Each request method builds a LicensePAYGRequestClient and submits it to an executor: the
 * class's own single-thread executor for startup, scheduled, threshold and shutdown requests, or
 * one the caller supplies for install requests. The low-credit check compares remaining credit,
 * handled as milliseconds, with an hour threshold set on the event, and stores the last send time
 * in config to allow at most one event per 86400000 ms. Offline usage is exported as an encoded
 * file under the shared system resource.
 */
package COM.elrolix.fmeserver.licensing;

import COM.elrolix.fmeserver.Configuration;
import COM.elrolix.fmeserver.Utils;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.event.IFMESystemEventConfig;
import COM.elrolix.fmeserver.api.licensing.FMEDynamicEngineConfig;
import COM.elrolix.fmeserver.api.licensing.FMEDynamicEngineCredit;
import COM.elrolix.fmeserver.api.licensing.FMEDynamicEngineUsageFileInfo;
import COM.elrolix.fmeserver.api.licensing.FMELicenseServerRequestStatus;
import COM.elrolix.fmeserver.api.licensing.IFMEDynamicEngineConfig;
import COM.elrolix.fmeserver.api.licensing.IFMEDynamicEngineCredit;
import COM.elrolix.fmeserver.api.licensing.IFMEDynamicEngineUsageFileInfo;
import COM.elrolix.fmeserver.api.licensing.IFMELicenseServerRequestStatus;
import COM.elrolix.fmeserver.api.licensing.IFMELicensingManager;
import COM.elrolix.fmeserver.api.notification.FMENotificationManager;
import COM.elrolix.fmeserver.database.ClientSessionPropType;
import COM.elrolix.fmeserver.database.DatabaseLock;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.JobStatType;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessorDB;
import COM.elrolix.fmeserver.events.SystemEventManager;
import COM.elrolix.fmeserver.internal.api.events.FMESystemEventClient;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.security.crc.IFMESecurity;
import COM.elrolix.fmeserver.sharedresource.FMESharedResourceClient;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class PAYGLicensingManager extends ManagerBase implements IFMEServerInternalConstants, IUtilityConstants {
  private final IFMEResourceBundle resBundle_;
  /**
   * Null until init runs; every request client built by paygRequest is handed this value, so
   * requests sent before init carry no server address.
   */
  private String licenseServerURI_;
  /**
   * Set only by init and passed unchanged to each request client.
   */
  private String fmeBuildVersion_;
  private final IFMESecurity security_;
  private final LicensingSecurityHelper securityHelper_;
  /**
   * A single thread runs the internally issued requests one at a time, in the order they were
   * submitted. shutdownPAYGRequest shuts it down, and any later submit to it is rejected by the
   * executor.
   */
  private final ExecutorService executor_ = Executors.newSingleThreadExecutor();
  private IFMEEncryptionKeyAccessorDB keyAccessor_;
  private Locale locale_;
  private SystemEventManager systemEventManager_;

  public PAYGLicensingManager(FMEServerDBConnectionPool db, MessageLogger logger, IFMEResourceBundle resourceBundle, IFMESecurity security,
      IFMEEncryptionKeyAccessorDB keyAccessor, Locale locale, SystemEventManager systemEventManager) {
    super(db, logger, resourceBundle);
    resBundle_ = resourceBundle;
    security_ = security;
    keyAccessor_ = keyAccessor;
    locale_ = locale;
    systemEventManager_ = systemEventManager;
    // The remote-engine flag comes from configuration and is false when the key is unset. It
    // relies on configuration_ being ready once the super constructor returns.
    securityHelper_ = new LicensingSecurityHelper(security_,
        configuration_.getOptBooleanOrDefault(Configuration.PropertyKey.LICENSING_REMOTEENGINE_ENABLED, false));
  }

  /**
   * Returns false only when execute throws FMEServerException. A lock that is not acquired, or an
   * interrupt while waiting for it, still returns true with nothing seeded.
   */
  public boolean init(String fmeBuildVersion) {
    fmeBuildVersion_ = fmeBuildVersion;
    licenseServerURI_ = configuration_.getOptStringOrDefault(Configuration.PropertyKey.LICENSING_SERVER_URI,
        "https://licensing-server.example");
    try {
      execute((TransactionWithoutReturn) () -> {
        // The flag is read before the lock is taken. When it is not "NO" the lock is never created
        // and no defaults are written.
        if (shouldExecuteConfigAdder()) {
          DatabaseLock lock = new DatabaseLock(dbPool_, resBundle_,
                                               msgLogger_, "license_payg_init_lock", 5000,
                                               15000);
          try {
            // If another node holds the lock, this call skips seeding and the flag stays "NO", so
            // a later init can try again.
            if (lock.acquire()) {
              msgLogger_.inform(kResLicMgrPAYGInitSupport);
              // addJobStat and addClientSessionProp insert only when no row of that type exists,
              // so values already stored, such as real credit totals, are never reset to these
              // defaults.
              addJobStat(JobStatType.TOTAL_CREDITSUSED, "0");
              addJobStat(JobStatType.AVAILABLE_CREDITS, "0");
              addJobStat(JobStatType.DELTA_CREDITSUSED, "0");
              addJobStat(JobStatType.NUM_ERROR, "0");
              addJobStat(JobStatType.TOTAL_ENGINEUPTIME, "0");
              addJobStat(JobStatType.DELTA_ENGINEUPTIME, "0");
              addJobStat(JobStatType.TOTAL_ELAPSEDTIME, "0");
              addJobStat(JobStatType.DELTA_ELAPSEDTIME, "0");
              addJobStat(JobStatType.UPDATEINTERVAL, "86400");
              addJobStat(JobStatType.MAXNUMERROR_UPDATEINTERVAL, "7");
              addJobStat(JobStatType.UPDATECREDITTHRESHOLD, "3600");
              addJobStat(JobStatType.ALLOWNEGATIVECREDIT, "false");
              addJobStat(JobStatType.TIMEPRECISION, "100");
              addJobStat(JobStatType.MAXNUMENGINES, "-1");
              addJobStat(JobStatType.ONLINEMODE, "true");
              addJobStat(JobStatType.EXPIRYDATE, "PERMANENT");
              addClientSessionProp(ClientSessionPropType.BASECAPABILITY, "");
              addClientSessionProp(ClientSessionPropType.CAPABILITIES, "");
              addClientSessionProp(ClientSessionPropType.MAXNUMAUTHORS, "1");
              // The flag is set last. If an insert above throws, the flag stays "NO" and the next
              // init retries, and the existence checks skip the rows that were already written.
              setConfigAdderDone();
              msgLogger_.inform(kResLicMgrPAYGInitFinished);
            }
          } catch (InterruptedException ignore) {
            // interrupted while waiting for the lock; initialization is skipped
          } finally {
            // Runs whether or not acquire succeeded or was interrupted, so the release path must
            // accept a lock that was never held.
            lock.release();
          }
        }
      });
      return true;
    } catch (FMEServerException e) {
      msgLogger_.error(e.getLocalizedMessage());
      return false;
    }
  }

  /**
   * Returns true only when a license_payg_init row exists and its second column equals "NO",
   * ignoring case. A missing row yields false, so defaults are never seeded without that row.
   */
  private boolean shouldExecuteConfigAdder() throws SQLException {
    try (ResultSet rs = db_.getConfig("license_payg_init")) {
      if (!rs.next())
        return false;
      String init = rs.getString(2);
      if (!init.equalsIgnoreCase("NO"))
        return false;
      return true;
    }
  }

  /**
   * Any row of the given type counts as existing; its value is not inspected.
   */
  private boolean jobStatExists(JobStatType jobStatType) throws SQLException {
    try (ResultSet rs = db_.getJobStatByType(jobStatType)) {
      if (!rs.next())
        return false;
      return true;
    }
  }

  /**
   * The check and the insert run as two separate calls. Duplicate inserts are prevented only by
   * the lock that init holds around them.
   */
  private void addJobStat(JobStatType jobStatType, String newStat) throws SQLException {
    if (!jobStatExists(jobStatType))
      db_.addJobStat(jobStatType, newStat);
  }

  private boolean clientSessionPropExists(ClientSessionPropType clientSessionPropType) throws SQLException {
    try (ResultSet rs = db_.getClientSessionPropByType(clientSessionPropType)) {
      if (!rs.next())
        return false;
      return true;
    }
  }

  /**
   * Same check-then-insert pattern as addJobStat, applied to client-session properties.
   */
  private void addClientSessionProp(ClientSessionPropType clientSessionPropType, String newProp) throws SQLException {
    if (!clientSessionPropExists(clientSessionPropType))
      db_.addClientSessionProp(clientSessionPropType, newProp);
  }

  private void setConfigAdderDone() throws SQLException {
    db_.updateConfig("license_payg_init", "YES");
  }

  /**
   * Each call writes a fresh id over the stored one, so every startup registers under a new client
   * id.
   */
  private void generateNewClientId() throws FMEServerException {
    execute((TransactionWithoutReturn) () -> {
      String clientId = LicensePAYGClient.generateClientId();
      db_.updateConfig("license_payg_clientid", clientId);
    });
  }

  public boolean isOnlineMode() throws FMEServerException {
    return (boolean) execute((Transaction) () -> {
      return db_.isOnlineMode();
    });
  }

  public boolean isPAYGLicenseEnabled() throws FMEServerException {
    return (boolean) execute((Transaction) () -> {
      return db_.isPAYGLicenseEnabled();
    });
  }

  /**
   * Only the ONLINEMODE job stat changes. The license-enabled flag and the credit values are left
   * as they are.
   */
  public void setMode(boolean isOnlineMode) throws FMEServerException {
    execute((TransactionWithoutReturn) () -> {
      db_.setJobStat(JobStatType.ONLINEMODE, isOnlineMode);
    });
  }

  /**
   * Both writes share one execute call, so a disabled license is never left showing its old
   * available-credit figure.
   */
  public void disablePAYGLicense() throws FMEServerException {
    execute((TransactionWithoutReturn) () -> {
      db_.disablePAYGLicense();
      db_.setJobStat(JobStatType.AVAILABLE_CREDITS, 0L);
    });
  }

  /**
   * Waits for the response and lets the client set the request status. This call goes through the
   * overload that passes an empty product name.
   */
  public void licenseInstalledNewPAYGRequest(String serialNumber, String machineCode, String machineKey, String firstName, String lastName,
      String email, ExecutorService executor, LicensingListener listener) {
    paygRequest(LicensePAYGMsgType.LicenseInstalledNew, true, true, serialNumber, machineCode, machineKey, firstName, lastName, email,
        executor, listener);
  }

  /**
   * Uses the overload that passes null for first name, last name and email.
   */
  public void licenseInstalledRefreshPAYGRequest(String serialNumber, String productName, String machineCode, String machineKey,
      ExecutorService executor, LicensingListener listener) {
    paygRequest(LicensePAYGMsgType.LicenseInstalledRefresh, true, true, serialNumber, productName, machineCode, machineKey, executor,
        listener);
  }

  public void licenseInstalledUploadPAYGRequest(IFMELicensingManager.LicenseFileType fileType, boolean offline) throws FMEServerException {
    // A dynlic upload that is unlicensed or expired only disables the license and logs it. Nothing
    // from security_ is copied into the database.
    if (fileType == IFMELicensingManager.LicenseFileType.dynlic && (!security_.isPAYGLicensed() || security_.isPAYGLicenseExpired())) {
      execute((TransactionWithoutReturn) () -> {
        db_.disablePAYGLicense();
        msgLogger_.inform(kResLicMgrPAYGUploadedInvalidLicense);
      });
      return;
    }
    // A non-dynlic online upload, or a valid dynlic online upload, falls through and does nothing
    // here.
    if (offline) {
      String totalCreditsAvailable = security_.getPAYGMaxCredit();
      String maxNumEngines = security_.getPAYGMaxNumEngines();
      String allowNegativeCredit = String.valueOf(security_.getPAYGAllowNegativeCredit());
      String timePrecision = security_.getPAYGTimePrecision();
      String expiryDate = security_.getPAYGExpiryDate();
      // Limits are written and the license is enabled in two separate execute calls, so a failure
      // in the second leaves the new limits stored while the license stays disabled.
      execute((TransactionWithoutReturn) () -> LicensePAYGClient.updateOfflineDBHelper(db_, totalCreditsAvailable, maxNumEngines,
          allowNegativeCredit, timePrecision, expiryDate));
      execute((TransactionWithoutReturn) () -> db_.enablePAYGLicense());
      setSuccessStatus();
      // For example, a maxNumEngines of "-1" is logged as UNLIMITED, and "4" is logged as 4.
      boolean unlimitedEngines = maxNumEngines.equalsIgnoreCase("-1");
      msgLogger_.inform(kResLicMgrPAYGLicenseConfig,
          new Object[] { expiryDate, totalCreditsAvailable, unlimitedEngines ? "UNLIMITED" : maxNumEngines, allowNegativeCredit });
    }
  }

  public void setSuccessStatus() throws FMEServerException {
    // A new helper is built on each call. The status is recorded under the PAYG status type.
    LicensingStatusHelper statusHelper = new LicensingStatusHelper(dbPool_, msgLogger_, resBundle_, keyAccessor_);
    statusHelper.setStatus(new FMELicenseServerRequestStatus(IFMELicenseServerRequestStatus.StatusCode.SUCCESS,
        resBundle_.getMessage(kResLicMgrPAYGLicenseStatusSuccess)), LicensingStatusHelper.StatusType.PAYG);
  }

  public void startupPAYGRequest() throws FMEServerException {
    // In offline mode no client id is generated and no request is sent.
    if (!isOnlineMode())
      return;
    try {
      // The new client id must be stored before the request is built. If storing it fails, the
      // license is disabled and the startup request is skipped.
      generateNewClientId();
    } catch (FMEServerException e) {
      msgLogger_.error(e.getLocalizedMessage());
      msgLogger_.warn(kResLicMgrPAYGDisablingLicense);
      disablePAYGLicense();
      return;
    }
    String serialNumber = securityHelper_.getSerialNumber();
    String productName = securityHelper_.getProductName();
    String machineCode = security_.getMachineUuid();
    String machineKey = security_.getMachineKeyString();
    // Waits for a response but does not set status, and has no listener.
    paygRequest(LicensePAYGMsgType.LicenseStartup, true, false, serialNumber, productName, machineCode, machineKey, executor_, null);
  }

  public void updateSchedulePAYGRequest() throws FMEServerException {
    if (!isOnlineMode())
      return;
    String serialNumber = securityHelper_.getSerialNumber();
    String productName = securityHelper_.getProductName();
    String machineCode = security_.getMachineUuid();
    String machineKey = security_.getMachineKeyString();
    // Same inputs as startup except the message type. No new client id is generated here.
    paygRequest(LicensePAYGMsgType.LicenseUpdateSchedule, true, false, serialNumber, productName, machineCode, machineKey, executor_,
        null);
  }

  public void updateThresholdPAYGRequest() throws FMEServerException {
    if (!isOnlineMode())
      return;
    String serialNumber = securityHelper_.getSerialNumber();
    String productName = securityHelper_.getProductName();
    String machineCode = security_.getMachineUuid();
    String machineKey = security_.getMachineKeyString();
    paygRequest(LicensePAYGMsgType.LicenseUpdateThreshold, true, false, serialNumber, productName, machineCode, machineKey, executor_,
        null);
  }

  public void shutdownPAYGRequest() throws FMEServerException {
    if (!isOnlineMode())
      return;
    String serialNumber = securityHelper_.getSerialNumber();
    String productName = securityHelper_.getProductName();
    String machineCode = security_.getMachineUuid();
    String machineKey = security_.getMachineKeyString();
    // The shutdown request is not waited on, so that the executor can be drained next.
    paygRequest(LicensePAYGMsgType.LicenseShutdown, false, false, serialNumber, productName, machineCode, machineKey, executor_, null);
    // The shutdown request was submitted first, so it is queued before the executor stops taking
    // work. It then gets up to 8 seconds to finish before shutdownNow interrupts it.
    executor_.shutdown();
    try {
      if (!executor_.awaitTermination(8, TimeUnit.SECONDS))
        executor_.shutdownNow();
    } catch (InterruptedException ex) {
      executor_.shutdownNow();
      // Restores the interrupt flag that awaitTermination cleared, so callers further up can still
      // see it.
      Thread.currentThread().interrupt();
    }
  }

  private void paygRequest(LicensePAYGMsgType msgType, boolean waitForResponse, boolean enableSetStatus, String serialNumber,
      String productName, String machineCode, String machineKey, ExecutorService executor, LicensingListener listener) {
    // Fills first name, last name and email with null and leaves error logging on.
    paygRequest(msgType, waitForResponse, enableSetStatus, serialNumber, productName, machineCode, machineKey, null, null, null, executor,
        listener, false);
  }

  private void paygRequest(LicensePAYGMsgType msgType, boolean waitForResponse, boolean enableSetStatus, String serialNumber,
      String machineCode, String machineKey, String firstName, String lastName, String email, ExecutorService executor,
      LicensingListener listener) {
    // Fills the product name with an empty string and leaves error logging on.
    paygRequest(msgType, waitForResponse, enableSetStatus, serialNumber, "", machineCode, machineKey, firstName, lastName, email, executor,
        listener, false);
  }

  private void paygRequest(LicensePAYGMsgType msgType, boolean waitForResponse, boolean enableSetStatus, String serialNumber,
      String productName, String machineCode, String machineKey, String firstName, String lastName, String email, ExecutorService executor,
      LicensingListener listener, boolean disableErrorLog) {
    LicensePAYGRequestClient fmePAYGClient = new LicensePAYGRequestClient(dbPool_, msgLogger_, resBundle_, listener, keyAccessor_,
        licenseServerURI_, msgType, machineCode, machineKey, serialNumber, productName, fmeBuildVersion_, locale_, firstName, lastName,
        email, waitForResponse, enableSetStatus, disableErrorLog);
    // The returned Future is dropped, so an exception thrown inside the client's run stays in that
    // Future and does not reach this caller.
    executor.submit(fmePAYGClient);
  }

  private void submitLicenseLowCreditSystemEvent(String msg) {
    // The header comes from the notification manager's message builder for the system-event type.
    // The message text is passed separately.
    Map<String, String> header = FMENotificationManager.createMessage("system-event");
    FMESystemEventClient.submitSystemEvent("SYSTEMEVENT_LICENSE_LOWCREDIT", header, msg, msgLogger_);
  }

  public long getCreditsRemaining() throws FMEServerException {
    return (long) execute((Transaction) () -> {
      return db_.getCreditsRemaining();
    });
  }

  /*
   * Systems event notification uses the following logic w.r.t. 'creditsRemaining' and 'creditHoursRemaining':
   *
   * if ((negative credit is enabled) OR
   *     (not PAY_G licensed)
   *     { NO SYSTEM EVENTS }
   *
   * if (creditsRemaining <= 0)
   *       { SYSTEM EVENT - Licensing run out of credits }
   *
   * if (creditsRemaining <= user set creditHoursRemaing)
   *       { SYSTEM EVENT - Licensing low on credit (e.g.: remaining X hours) }
   *
   * otherwise { NO SYSTEM EVENTS }
   */

  public void systemEventForLicenseLowCredit() {
    try {
      // For example, a last send at 1,000 ms and a current time of 86,401,000 ms differ by exactly
      // 86,400,000, so the check is skipped. One millisecond later it goes ahead.
      final long kLowCreditNotificationTimeThreshold = 86400000L;

      // Has the notification been sent before within kLowCreditNotificationTimeThreshold amount of time and will be skipped
      long timeNow = System.currentTimeMillis();
      // If the stored time cannot be read, the getter returns 0, so the difference is large and
      // the check proceeds.
      if (timeNow - getTimeLastLowCreditNotification() <= kLowCreditNotificationTimeThreshold)
        return;

      // Skips the check when the license is not enabled or negative credit is allowed, because in
      // either case running out of credit stops nothing.
      boolean skiplowcreditcheck = (boolean) execute((Transaction) () -> {
        // Is this PAYG licensed FME Engine
        if (!db_.isPAYGLicenseEnabled())
          return true;

        if (db_.allowNegativeCredit())
          return true;

        return false;
      });

      if (skiplowcreditcheck)
        return;

      IFMESystemEventConfig config = systemEventManager_.getEventConfig("SYSTEMEVENT_LICENSE_LOWCREDIT");

      // Is the event enabled
      if (config.getIsEnabled()) {
        msgLogger_.inform(kResLicMgrCheckingLicLowCredit);

        long creditsRemaining = getCreditsRemaining();
        // The threshold is in hours and is turned into milliseconds to match the credit value. The
        // default of 100 hours gives 360,000,000 ms.
        long creditRemainingThreshold = getLicenseCreditHoursRemainingProperty(config) * 60 * 60 * 1000;

        // Has licensing run out of hours
        if (creditsRemaining <= 0) {
          msgLogger_.inform(kResLicMgrLicCreditsHasRunOut);
          String msg = resBundle_.getMessage(kResLicMgrLicCreditsHasRunOut);
          submitLicenseLowCreditSystemEvent(msg);
          setTimeLastLowCreditNotification(timeNow);
          return;
        }

        // Has licensing is low on credit
        if (creditsRemaining <= creditRemainingThreshold) {
          // For example, an hour count of 2 or more is reported as that number of hours, while a
          // count of 1 or less uses the less-than-one-hour message.
          long creditsRemainingHoursCeiling = Utils.millisecondsToHoursCeiling(creditsRemaining);

          if (creditsRemainingHoursCeiling >= 2) {
            msgLogger_.inform(kResLicMgrLicCreditsRunningLow, creditsRemainingHoursCeiling);
            submitLicenseLowCreditSystemEvent(
                resBundle_.getMessage(kResLicMgrLicCreditsRunningLow, creditsRemainingHoursCeiling));
          } else {
            msgLogger_.inform(kResLicMgrLicCreditsRunningLowLessThanOneHour);
            submitLicenseLowCreditSystemEvent(resBundle_.getMessage(kResLicMgrLicCreditsRunningLowLessThanOneHour));
          }
          // The timestamp is stored only when an event is sent. A balance above the threshold
          // leaves it unchanged, so the next call checks again at once.
          setTimeLastLowCreditNotification(timeNow);
        }
        return;
      }
      return;
    } catch (FMEServerException e) {
      // This also catches a failure while storing the timestamp. In that case the event has
      // already been sent but the throttle time is not updated.
      msgLogger_.error(e.getLocalizedMessage());
      return;
    }
  }

  public IFMEDynamicEngineCredit getDynamicEngineCredit() throws FMEServerException {
    // Wraps the raw remaining credit in milliseconds. It is not converted to hours here.
    return new FMEDynamicEngineCredit(getCreditsRemaining());
  }

  public IFMEDynamicEngineConfig getDynamicEngineConfig() throws FMEServerException {
    // Each value is read in its own execute call, so the five fields may come from different
    // moments if other writers change them in between.
    int maxNumberDynamicEngines = (int) execute((Transaction) () -> {
      return db_.getMaxNumberDynamicEngines();
    });

    boolean isPAYGLicenseEnabled = (boolean) execute((Transaction) () -> {
      return db_.isPAYGLicenseEnabled();
    });

    boolean isOnlineMode = (boolean) execute((Transaction) () -> {
      return db_.isOnlineMode();
    });

    boolean allowNegativeCredit = (boolean) execute((Transaction) () -> {
      return db_.allowNegativeCredit();
    });

    String expiryDate = (String) execute((Transaction) () -> {
      return db_.getExpiryDate();
    });

    return new FMEDynamicEngineConfig(maxNumberDynamicEngines, isPAYGLicenseEnabled, isOnlineMode, allowNegativeCredit, expiryDate);
  }

  public IFMEDynamicEngineUsageFileInfo getDynamicEngineUsageFileInfo() throws FMEServerException {
    return (IFMEDynamicEngineUsageFileInfo) execute((Transaction) () -> {
      String now = MessageLogger.getFileDateTimeStamp(new Date());
      // The file name carries a timestamp from the logger's file-date format, which gives each
      // export its own file.
      String fileName = "fme_dynamicengine_usage-" + now + ".fmedyn";
      String kSharedResourceSystem = "FME_SHAREDRESOURCE_SYSTEM";
      String subPath = "/temp/licensing/" + fileName;
      // The path is the resolved system shared-resource root with the subpath appended as a
      // string, so the subpath keeps its leading slash.
      Path sharedResourcePath = FMESharedResourceClient.getSharedResourcePath("$(" + kSharedResourceSystem + ")");
      Path path = Paths.get(sharedResourcePath.toString() + subPath);
      try (BufferedWriter writer = LicenseUtils.createLogWriter(path)) {
        // Every counter is read inside the same execute call as the file write.
        List<String> lines = generateUsageFile(security_.getMachineKeyString(), security_.getSerialNumber(),
            new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()), getTotalCreditsUsed(), getDeltaCreditsUsed(), getNumEnginesAlive(),
            getTotalEngineUptime(), getDeltaEngineUptime(), getTotalElapsedTime(), getDeltaElapsedTime());
        // A null line ending makes IOUtils use the platform line separator.
        IOUtils.writeLines(lines, null, writer);
        // The writer is closed before Files.size so that buffered data reaches the disk and the
        // reported size covers the whole file. The second close by try-with-resources has no
        // effect.
        writer.close();
        long size = Files.size(path);
        return new FMEDynamicEngineUsageFileInfo(kSharedResourceSystem, subPath, fileName, size);
      } catch (IOException e) {
        // I/O failures are turned into an UNPROCESSABLE_REQUEST FMEServerException, so callers see
        // only one exception type.
        throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, e.getLocalizedMessage());
      }
    });
  }

  private String getTotalCreditsUsed() throws SQLException, FMEServerException {
    // Each of these getters turns a stored long counter into the string form the usage file
    // expects.
    return String.valueOf(db_.getLongJobStat(JobStatType.TOTAL_CREDITSUSED));
  }

  private String getDeltaCreditsUsed() throws SQLException, FMEServerException {
    return String.valueOf(db_.getLongJobStat(JobStatType.DELTA_CREDITSUSED));
  }

  private String getTotalEngineUptime() throws SQLException, FMEServerException {
    return String.valueOf(db_.getLongJobStat(JobStatType.TOTAL_ENGINEUPTIME));
  }

  private String getDeltaEngineUptime() throws SQLException, FMEServerException {
    return String.valueOf(db_.getLongJobStat(JobStatType.DELTA_ENGINEUPTIME));
  }

  private String getTotalElapsedTime() throws SQLException, FMEServerException {
    return String.valueOf(db_.getLongJobStat(JobStatType.TOTAL_ELAPSEDTIME));
  }

  private String getDeltaElapsedTime() throws SQLException, FMEServerException {
    return String.valueOf(db_.getLongJobStat(JobStatType.DELTA_ELAPSEDTIME));
  }

  private String getNumEnginesAlive() throws SQLException {
    // Counts the engines alive at export time, read directly and not from a job stat.
    return String.valueOf(db_.getNumDynamicEnginesAlive());
  }

  private List<String> generateUsageFile(String machineKey, String serialNumber, String dateNow, String totalCreditsUsed,
      String deltaCreditsUsed, String numEnginesAlive, String totalEngineUptime, String deltaEngineUptime, String totalElapsedTime,
      String deltaElapsedTime) {
    // The order of entries here is the order they are encoded and written. The header values are
    // fixed, and only machine key, serial number, date and counters vary.
    List<String> entries = new ArrayList<String>();
    addUsageFileEntry(entries, "LICENSE FILE VERSION :", "20030506");
    addUsageFileEntry(entries, "FILE SIZE            :", "14");
    addUsageFileEntry(entries, "BASE CAPABILITY      :", "SERVER");
    addUsageFileEntry(entries, "LICENSE TYPE         :", "MACHINE SPECIFIC");
    addUsageFileEntry(entries, "EXPIRY DATE          :", "PERMANENT");
    addUsageFileEntry(entries, "MACHINE CODE         :", machineKey);
    addUsageFileEntry(entries, "SERIAL NUMBER        :", serialNumber);
    addUsageFileEntry(entries, "MODE                 :", "OFFLINE");
    addUsageFileEntry(entries, "USAGE DATE           :", dateNow);
    addUsageFileEntry(entries, "TOTAL CREDITS        :", totalCreditsUsed);
    addUsageFileEntry(entries, "DELTA CREDITS        :", deltaCreditsUsed);
    addUsageFileEntry(entries, "NUM ENGINES          :", numEnginesAlive);
    addUsageFileEntry(entries, "TOTAL ENGINE TIME    :", totalEngineUptime);
    addUsageFileEntry(entries, "DELTA ENGINE TIME    :", deltaEngineUptime);
    addUsageFileEntry(entries, "TOTAL ELAPSED TIME   :", totalElapsedTime);
    addUsageFileEntry(entries, "DELTA ELAPSED TIME   :", deltaElapsedTime);
    // The entries are encoded with the machine key, so reading the file back requires that same
    // key.
    return LicenseUtils.encodeLines(machineKey, entries);
  }

  private void addUsageFileEntry(List<String> entries, String key, String val) {
    // Every entry is added with the same "PERMANENT" argument, whatever its key.
    LicenseUtils.addEntry(entries, "PERMANENT", key, val);
  }

  /*
   * This method is to return the time when the last low credit notificaion was set, or to return 0 if it could not be read.
   *
   * @return		Time last low credit notification was set as a long of milliseconds since January 1, 1970 GMT
   */
  private long getTimeLastLowCreditNotification() {
    try {
      return (long) execute((Transaction) () -> {
        // The stored value must parse as a long of epoch milliseconds.
        return Long.parseLong((db_.getConfigValue("license_payg_lastlowcreditnotification")));
      });
    } catch (FMEServerException e) {
      msgLogger_.error(e.getLocalizedMessage());
      // Returning 0 on failure means a read error never blocks a notification; it only loses the
      // throttling.
      return 0;
    }
  }

  /*
   * This method is to set the time when the last low credit notificaion was set in database
   *
   * @param timeLastLowCreditNotification		Time to be set as a long of milliseconds since January 1, 1970 GMT
   */
  private void setTimeLastLowCreditNotification(final long timeLastLowCreditNotification) throws FMEServerException {
    execute((Transaction) () -> {
      // The update result is returned from the lambda but not used by this method.
      return db_.updateConfig("license_payg_lastlowcreditnotification", String.valueOf(timeLastLowCreditNotification));
    });
  }

  private long getLicenseCreditHoursRemainingProperty(IFMESystemEventConfig config) {
    IFMEPropertyAccessor propertyAccessor = config.getPropertyAccessor();
    // The threshold is read from the event's configured parameters under the creditHoursRemaining
    // key.
    String creditHoursRemainingProp = propertyAccessor.getProperty("eventconfigparamvalue", "creditHoursRemaining");
    // A blank or non-numeric value falls back to 100 hours. For example, "abc" gives 100, while
    // "5" gives 5, which becomes 18,000,000 ms in the caller.
    if (StringUtils.isNotBlank(creditHoursRemainingProp)) {
      try {
        return Long.parseLong(creditHoursRemainingProp);
      } catch (NumberFormatException e) {
        return 100L;
      }
    }
    return 100L;
  }
}
