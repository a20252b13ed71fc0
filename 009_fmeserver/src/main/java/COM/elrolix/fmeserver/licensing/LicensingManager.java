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
import COM.elrolix.fmeserver.api.licensing.IFMELicenseServerRequestStatus;
import COM.elrolix.fmeserver.api.licensing.IFMELicenseStatus;
import COM.elrolix.fmeserver.api.management.transformation.IFMEEngineManagerNodeInfo;
import COM.elrolix.fmeserver.api.notification.FMENotificationManager;
import COM.elrolix.fmeserver.database.DatabaseLock;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessorDB;
import COM.elrolix.fmeserver.events.ISystemEventManager;
import COM.elrolix.fmeserver.internal.api.events.FMESystemEventClient;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.security.crc.IFMESecurity;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.io.File;
import java.nio.channels.SocketChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;
import org.joda.time.LocalDate;

public class LicensingManager implements ILicensingManager, IFMEServerInternalConstants, IUtilityConstants {
	private final FMEServerDBConnectionPool dbPool_;
	private final IFMEResourceBundle resBundle_;
	private final MessageLogger logger_;
	private FMEFileSystem fileSys_ = null;
	private String licenseFilePath_;
	private String licenseServerURI_;
	private String fmeBuildVersion_;
	private String nodeName_;

	private final IFMESecurity security_;
	private boolean isApisDisabled_;

	private ITransformationManager transformationManager_;
	private ISystemEventManager systemEventManager_;
	private PAYGLicensingManager payg_;
	/**
	 * This is a single worker thread, so license downloads, refreshes, node reloads and the PAYG
	 * tasks submitted here run strictly one after another.
	 */
	private final ExecutorService executor_ = Executors.newSingleThreadExecutor();

	private IFMEEncryptionKeyAccessorDB keyAccessor_;

	/**
	 * This keeps its own reference to the key accessor passed to the constructor.
	 */
	private LicensingStatusHelper statusHelper_; // reads the stored request statuses
    
	LicensingManager(FMEServerDBConnectionPool db, MessageLogger messageLogger,
					 IFMEResourceBundle resourceBundle, IFMESecurity security, IFMEEncryptionKeyAccessorDB keyAccessor) {
		dbPool_ = db;
		resBundle_ = resourceBundle;
		logger_ = messageLogger;
		security_ = security;
		keyAccessor_ = keyAccessor;
		statusHelper_ = new LicensingStatusHelper(db, messageLogger, resourceBundle, keyAccessor_);
	}

	/**
	 * Method to init the LicensingManager.
	 *
	 * @param transformationManager the transformation manager
	 * @param systemEventManager    the system event manager
	 * @param payg                  the PAYG licensing manager
	 * @param configProperties      the configuration
	 * @param resourcePath          the resources path
	 * @param fmeBuildVersion       the FME build version
	 * @return false if a required configuration property is missing or the file system cannot be initialized
	 */
	public boolean init(ITransformationManager transformationManager, ISystemEventManager systemEventManager,
						PAYGLicensingManager payg, Properties configProperties, String resourcePath,
						String fmeBuildVersion) {
		transformationManager_ = transformationManager;
		systemEventManager_ = systemEventManager;
		payg_ = payg;
		fmeBuildVersion_ = fmeBuildVersion;

		// Check and extract the licensing path property
		String licensingPath = configProperties.getProperty("LICENSING_PATH");
		if (licensingPath == null) {
			logger_.error(401805, new Object[]{"LICENSING_PATH"});
			return false;
		}

		// Installs, downloads and refreshes all write the license to this fixed file name inside
		// LICENSING_PATH.
		licenseFilePath_ = licensingPath + File.separator + "fme_server_license.fmelic";
        licenseServerURI_ = configProperties.getProperty("LICENSING_SERVER_URI", "https://licensing.vendor.example");
		if(licenseServerURI_ == null) {
			logger_.error(401805, new Object[]{"LICENSING_SERVER_URI"});
			return false;
		}

        nodeName_ = configProperties.getProperty("NODE_NAME");
		if (nodeName_ == null) {
			logger_.error(401805, new Object[]{"NODE_NAME"});
			return false;
		}

		try {
			FMEServerTCPIPChannel channelHelper = new FMEServerTCPIPChannel(new FMEServerResourceHelper(resBundle_.getLocale(), resourcePath));
			channelHelper.init(null, null);
			fileSys_ = new FMEFileSystem(resBundle_, logger_, channelHelper, configProperties);
			fileSys_.init(null);
		} catch (FMEServerException e) {
			logger_.error(e.getLocalizedMessage());
			return false;
		}

		// If the property is absent, or has any value other than "true" (case-insensitive), the
		// APIs stay enabled.
		isApisDisabled_ = Boolean.parseBoolean(
			configProperties.getProperty("LICENSING_APIS_DISABLED"));
		return true;
	}

	/**
	 * Method to install the license
	 *
	 * @throws FMEServerException if failed
	 * @param channel socket channel
	 * @param enableCRC true to enable checksum
	 * @return IFMELicensingStatus
	 */
	public IFMELicenseStatus installLicense(SocketChannel channel, boolean enableCRC) throws FMEServerException {
		// The lock returned here outlives this method. It is released here only if receiving the
		// file fails; otherwise paygListener.onCleanup releases it once the PAYG upload request
		// finishes.
		DatabaseLock lock = ensureNoRunningLicenseChangeOperation();

		try {
			fileSys_.receiveFile(channel, licenseFilePath_, enableCRC);
		} catch(FMEServerException e) {
			lock.release();
			throw e;
		}

		// The node list is fetched on the calling thread before any background work starts. If the
		// lookup fails, the list is empty and only this node is reloaded.
		List<IFMEEngineManagerNodeInfo> nodeInfos = getNodeInfos();
		// The local reload runs synchronously so that getLicenseStatus() at the end of this method
		// reflects the newly received file. The background task reloads the local node again
		// before contacting the other nodes.
		reloadLicense();

		// this call can block until all other nodes have been contacted,
		// so execute this task on a different thread from the handler thread
		executor_.submit(() -> {
			distributedReloadLicense(nodeInfos);
		});

        LicensingListener paygListener = new LicensingListener() {

            @Override
            public void onComplete() {
                // don't release lock here. only release lock during clean up

            }

            @Override
            public void onCleanup() {
                // release the lock held for the license change operation
                lock.release();
            }
        };

		payg_.licenseInstalledUploadPAYGRequest(
				security_.getSerialNumber(),
				security_.getMachineUuid(),
				security_.getMachineKeyString(),
				executor_,
				paygListener
		);

		// even if the node information cannot be obtained, the license was installed and
		// this succeeded. No exception is therefore thrown and the validity of the new license is returned.
		return getLicenseStatus();
	}

	/**
	 * Method to get the capabilities
	 *
	 * @return the capabilities
	 */
	public Map<String, String> getLicenseFileCapabilities() {
		Map<String, String> capabilities = new HashMap<>();
		for( Map.Entry<String, String> capability : security_.getCapabilities().entrySet() ) {
			capabilities.put(format(capability.getKey()), capability.getValue());
		}
		return capabilities;
	}

	private static String format( String string ) {
		// Strips trailing whitespace and an optional colon at the end of a key. For example, "Max
		// Engines :" becomes "Max Engines" and "Name   " becomes "Name", but "Name:" stays
		// unchanged because at least one whitespace character must come before the colon.
		return string.replaceAll("\\s+:?$", "");
	}

	/**
	 * Method to install the license file from the FME License server
	 *
	 * @param category     the category
	 * @param salesSource  the sales source
	 * @param firstName    The given name of the customer.
	 * @param lastName     The surname of the customer.
	 * @param email        The customer's email address.
	 * @param serialNumber The FME Server serial number.
	 * @param fmeServerUri the FME Server URI
	 * @param publicIp     The public IP address of the machine.
	 * @throws FMEServerException on failure
	 */
	public void installLicenseFromLicenseServer(
		String category, String salesSource, String firstName, String lastName, String email,
		String serialNumber, String fmeServerUri, String publicIp) throws FMEServerException {

		DatabaseLock lock = ensureNoRunningLicenseChangeOperation();

		List<IFMEEngineManagerNodeInfo> nodeInfos = getNodeInfos();

		// reloadLicense() part of the distributedReloadLicense() call
		LicensingListener listener = new LicensingListener() {

			@Override
			public void onComplete() {
				distributedReloadLicense(nodeInfos);
			}

			@Override
			public void onCleanup() {
				lock.release();
			}
		};

		String machineCode = security_.getMachineUuid();
		String machineKey = security_.getMachineKeyString();

		LicenseRequestClient fmeLicenseClient = new LicenseRequestClient(dbPool_, logger_, resBundle_,
			machineCode,
			machineKey,
			licenseFilePath_,
			licenseServerURI_,
			category,
			salesSource,
			firstName,
			lastName,
			email,
			serialNumber,
			fmeServerUri,
			fmeBuildVersion_,
			publicIp, listener, keyAccessor_);

		executor_.submit(fmeLicenseClient);
        
        // The PAYG request shares the license request's listener and executor, so it is queued
        // after the license request client.
        payg_.licenseInstalledNewPAYGRequest(serialNumber, machineCode, machineKey, executor_, listener);
	}

	/**
	 * Method to get the license server status
	 *
	 * @return the license server status object
	 */
	public IFMELicenseServerRequestStatus getLicenseServerRequestStatus() {
		IFMELicenseServerRequestStatus status = null;
		try {
			status = statusHelper_.getStatus(LicensingStatusHelper.StatusType.REQUEST);
		} catch (FMEServerException ex) {
			logger_.error(ex.getLocalizedMessage());
		}
		if (status != null &&
			status.getStatusCode() == IFMELicenseServerRequestStatus.StatusCode.REQUESTING) {
			//we want to know if this is an "in-progress" status, or if the operation that posted
			//this status died while in progress
			boolean licenseRequestInProgress = true;
			try {
				DatabaseLock lock = ensureNoRunningLicenseChangeOperation();
				lock.release();
				licenseRequestInProgress = false; //if we didn't observe the exception, we got the lock and it isn't in progress
			} catch (FMEServerException e) {
				; //the lock is held, so the operation is still in progress
			}
			// The lock was free, so the REQUESTING status belongs to an operation that is no
			// longer running.
			if (licenseRequestInProgress == false) {
				return new FMELicenseServerRequestStatus(IFMELicenseServerRequestStatus.StatusCode.UNINITIALIZED,
					"No license request initiated.");
			}
		}
		if (status == null) {
			return new FMELicenseServerRequestStatus(IFMELicenseServerRequestStatus.StatusCode.UNINITIALIZED,
				"No license request initiated.");
		}
		return status;
	}

	/*
	 * Method to get the JSON request for license download
	 *
	 * @param category     the category
	 * @param salesSource  the sales source
	 * @param firstName    The given name of the customer.
	 * @param lastName     The surname of the customer.
	 * @param email        The customer's email address.
	 * @param serialNumber The FME Server serial number.
	 * @param fmeServerUri the FME Server URI
	 * @param publicIp     The public IP address of the machine.
	 * @return the JSON request
	 */
	public String getLicenseServerJsonRequest(
		String category, String salesSource, String firstName, String lastName,
		String email, String serialNumber, String fmeServerUri, String publicIp) throws FMEServerException {

		String machineCode = security_.getMachineUuid();
		String machineKey = security_.getMachineKeyString();

		return LicenseRequestClient.createLicenseFileRequestJson(salesSource, firstName, lastName, email, machineCode,
			machineKey, category, serialNumber, fmeServerUri, publicIp, fmeBuildVersion_);
	}

	/**
	 * The machine key.
	 *
	 * @return the machine key
	 */
	public String getMachineKey() {
		return security_.getMachineKeyString();
	}

	/**
	 * Returns the machine UUID
	 *
	 * @return the machine UUID
	 */
	public String getMachineUuid() {
		return security_.getMachineUuid();
	}

	/**
	 * Method to get the license status
	 *
	 * @return the license status object
	 */
	public IFMELicenseStatus getLicenseStatus() {
		return new FMELicenseStatus(
				security_.isLicensed(),
				security_.getExpiryDate(),
				security_.getMaximumEngines(),
                security_.isLicenseExpired(),
                security_.getSerialNumber()
		);
	}

	/**
	 * Method to refresh the license
	 *
	 * @throws FMEServerException if something fails on the refresh
	 */
	public void refreshLicenseFromLicenseServer() throws FMEServerException {
		DatabaseLock lock = ensureNoRunningLicenseChangeOperation();

		List<IFMEEngineManagerNodeInfo> nodeInfos = getNodeInfos();

        LicensingListener paygListener = new LicensingListener() {

            @Override
            public void onComplete() {
                // don't release lock here. only release lock during clean up

            }

            @Override
            public void onCleanup() {
                // release the lock held for the license change operation
                lock.release();
            }
        };

		// reloadLicense() part of the distributedReloadLicense() call and also payg request for refresh
		LicensingListener refreshListener = new LicensingListener() {

			@Override
			public void onComplete() {
				distributedReloadLicense(nodeInfos);

			}

			@Override
			public void onCleanup() {
                payg_.licenseInstalledRefreshPAYGRequest(
                        security_.getSerialNumber(),
                        security_.getMachineUuid(),
                        security_.getMachineKeyString(),
                        executor_,
                        paygListener
                );
			}
		};

		LicenseRefreshClient refreshClient = new LicenseRefreshClient(dbPool_, logger_, resBundle_,
			security_.getMachineUuid(),
			security_.getMachineKeyString(),
			licenseFilePath_,
            licenseServerURI_,
			fmeBuildVersion_, refreshListener, keyAccessor_);
		executor_.submit(refreshClient);
	}

	/**
	 * Method to get the status of a requested license refresh
	 *
	 * @return the refresh status object
	 */
	public IFMELicenseServerRequestStatus getLicenseServerRefreshStatus() {
		IFMELicenseServerRequestStatus status = null;
		try {
			status = statusHelper_.getStatus(LicensingStatusHelper.StatusType.REFRESH);
		} catch (FMEServerException ex) {
			logger_.error(ex.getLocalizedMessage());
		}
		if (status != null &&
			status.getStatusCode() == IFMELicenseServerRequestStatus.StatusCode.REQUESTING) {
			//we want to know if this is an "in-progress" status, or if the operation that posted
			//this status died while in progress
			boolean licenseRequestInProgress = true;
			try {
				DatabaseLock lock = ensureNoRunningLicenseChangeOperation();
				lock.release();
				licenseRequestInProgress = false; //if we didn't observe the exception, we got the lock and it isn't in progress
			} catch (FMEServerException e) {
				; //the lock is held, so the operation is still in progress
			}
			if (licenseRequestInProgress == false) {
				return new FMELicenseServerRequestStatus(IFMELicenseServerRequestStatus.StatusCode.UNINITIALIZED,
					"No license refresh initiated.");
			}
		}
		if (status == null) {
			return new FMELicenseServerRequestStatus(IFMELicenseServerRequestStatus.StatusCode.UNINITIALIZED,
				"No license refresh initiated.");
		}
		return status;
	}

	/**
	 * Method to get the status of a requested PAYG license request
	 *
	 * @return the PAYG request status object
	 */
	public IFMELicenseServerRequestStatus getLicenseServerPAYGRequestStatus() {
		IFMELicenseServerRequestStatus status = null;
		try {
			status = statusHelper_.getStatus(LicensingStatusHelper.StatusType.PAYG);
		} catch (FMEServerException ex) {
			logger_.error(ex.getLocalizedMessage());
		}
		if (status != null &&
				status.getStatusCode() == IFMELicenseServerRequestStatus.StatusCode.REQUESTING) {
			//we want to know if this is an "in-progress" status, or if the operation that posted
			//this status died while in progress
			boolean licenseRequestInProgress = true;
			try {
				DatabaseLock lock = ensureNoRunningLicenseChangeOperation();
				lock.release();
				licenseRequestInProgress = false; //if we didn't observe the exception, we got the lock and it isn't in progress
			} catch (FMEServerException e) {
				; //the lock is held, so the operation is still in progress
			}
			if (licenseRequestInProgress == false) {
				return new FMELicenseServerRequestStatus(IFMELicenseServerRequestStatus.StatusCode.UNINITIALIZED,
						logger_.getMessage(409048));
			}
		}
		if (status == null) {
			return new FMELicenseServerRequestStatus(IFMELicenseServerRequestStatus.StatusCode.UNINITIALIZED,
					logger_.getMessage(409048));
		}
		return status;
	}

	/**
	 * Method to get whether the APIs are available for use on the system
	 *
	 * @return true if the APIs are enabled
	 */
	public boolean isApisEnabled() {
		return ! isApisDisabled_;
	}

	private List<IFMEEngineManagerNodeInfo> getNodeInfos() {
		// On failure this returns an empty list rather than null, so callers can always iterate
		// over it.
		List<IFMEEngineManagerNodeInfo> nodeInfos = Collections.emptyList();
		try {
			nodeInfos = transformationManager_.getEngineManagerNodeInfos();
		} catch(FMEServerException e) {
			logger_.error(409026, new Object[]{e.getLocalizedMessage()});
		}
		return nodeInfos;
	}

	/**
	 * The local node reloads first. Other nodes are then contacted one by one, and a node whose
	 * name matches this node's name, ignoring case, is skipped. A failure on one node is logged
	 * and does not stop the remaining nodes. The session is closed after each call.
	 */
	private void distributedReloadLicense(List<IFMEEngineManagerNodeInfo> nodeInfos) {
		reloadLicense();
		for(IFMEEngineManagerNodeInfo nodeInfo : nodeInfos) {
			String otherNodeName = nodeInfo.getName();
			if(nodeName_.equalsIgnoreCase(otherNodeName)) {
				continue;
			}

			logger_.inform(409027, new Object[]{otherNodeName});
			try(IFMEServerSession session = InternalClient.connect(Configuration.SessionType.Core, otherNodeName)) {
				session.getLicensingManager().reloadLicense();
			} catch (FMEServerException e) {
				logger_.error(409028, new Object[]{otherNodeName, e.getLocalizedMessage()});
			}
		}
	}

	/**
	 * Every license change operation shares the one lock name, so installs and refreshes exclude
	 * each other as well as themselves. If the lock is held, this throws a CONFLICT exception. The
	 * caller owns the returned lock and must release it.
	 */
	private DatabaseLock ensureNoRunningLicenseChangeOperation() throws FMEServerException {
		// database lock that allows only one license change operation at a time
		DatabaseLock lock = new DatabaseLock(dbPool_, resBundle_, logger_, "license_change_operation", 1000, 300000);
		try {
			if (!lock.acquire()) {
				throw new FMEServerException(FMEServerException.FMEServerExceptionType.CONFLICT,
					resBundle_.getMessage(409029));
			}
		} catch (InterruptedException e) {
			//ignore
		}
		return lock;
	}

	public void reloadLicense() {
		security_.reload();
		logger_.inform(409025);
	}

	public void systemEventForLicenseExpiry() {
		logger_.inform(409030);

		boolean isLicensed = security_.isLicensed();
		boolean isExpired = security_.isLicenseExpired();
		// If the system is neither licensed nor expired, there is no expiry to report.
		if (!isLicensed && !isExpired) {
			return;
		}

		IFMESystemEventConfig config;
		try {
			config = systemEventManager_.getEventConfig("SYSTEMEVENT_LICENSE_EXPIRY");
		}
		catch(FMEServerException ignored) {
			logger_.warn(409032);
			return;
		}

		if( !config.getIsEnabled() ) {
			return;
		}

		// An expired license triggers the event immediately, without reading the expiry date or
		// the days-remaining setting.
		if( isExpired ) {
			String msg = resBundle_.getMessage(409033);
			submitLicenseExpirySystemEvent(msg);
			return;
		}

		String expiryDateString = security_.getExpiryDate();
		LocalDate expiryDate;
		try {
			// An expiry string that cannot be parsed suppresses the event silently.
			expiryDate = parseLicenseExpiry(expiryDateString);
		} catch (ParseException ignored) {
			return;
		}

		int daysRemaining = getLicenseExpiryDaysRemainingProperty(config);
		// A negative difference is treated as already expired, even though isLicenseExpired()
		// returned false. Otherwise the event fires when the difference is within the configured
		// window. For example, with daysRemaining 7 and a difference of 5, message 409031 is sent
		// with 5. A difference of 0 also falls inside the window.
		int diff = Utils.calculateDaysBetween(LocalDate.now(), expiryDate);

		if( diff < 0) {
			String msg = resBundle_.getMessage(409033);
			submitLicenseExpirySystemEvent(msg);
		} else if( diff <= daysRemaining) {
			String msg = resBundle_.getMessage(409031, diff);
			submitLicenseExpirySystemEvent(msg);
		}
	}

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

	private LocalDate parseLicenseExpiry(String expiry) throws ParseException {
		// The expiry string is expected as an eight-digit year, month and day.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		return new LocalDate( formatter.parse(expiry) );
	}

	private int getLicenseExpiryDaysRemainingProperty(IFMESystemEventConfig config) {
		IFMEPropertyAccessor propertyAccessor = config.getPropertyAccessor();
		String daysRemainingProp = propertyAccessor.getProperty("eventconfigparamvalue", "daysRemaining");
		// A blank or non-integer setting falls back to a 7-day warning window.
		if( StringUtils.isNotBlank(daysRemainingProp) ) {
			try {
				return Integer.parseInt(daysRemainingProp);
			} catch(NumberFormatException e) {
				; // the value is user-set, so fall back to the default
			}
		}

		return 7;
	}

	private void submitLicenseExpirySystemEvent(String msg) {
		Map<String, String> header = FMENotificationManager.createMessage("system-event");
		FMESystemEventClient.submitSystemEvent("SYSTEMEVENT_LICENSE_EXPIRY", header, msg, logger_);
	}

}
