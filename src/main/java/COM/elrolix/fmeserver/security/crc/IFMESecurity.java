/*
 * Licence queries for the server. setPath and setMachineUuidPath prepare it, reload loads the
 * licences and notifies each Listener, and the getters then report on the main, PAYG and remote
 * engine licences.
 */
package COM.elrolix.fmeserver.security.crc;

import java.util.Map;

public interface IFMESecurity {
	/**
	 * In FMESecurity, onLicenseFileProcessed gets each file tried, with 0 or its error code.
	 * onNoLicenseFilesProcessed fires when no main licence file is found, and
	 * onLicenseStatusReloaded fires once at the end of every reload.
	 */
	interface Listener {
		void onLicenseFileProcessed(String fileName, int errorCode);
		void onNoLicenseFilesProcessed();
		void onLicenseStatusReloaded();
	}

	void setPath(String path);
	boolean isInitialized();
	
	void addListener(Listener listener);
	
	void reload();
	boolean isLicensed();
	boolean isLicenseExpired();
	int getMaximumEngines();
	boolean hasUnlimitedEngines();
	String getHighestBaseCapability();
	Map<String, String> getCapabilities();
	long getMachineKey();
	String getMachineKeyString();
	void setMachineUuidPath(String path);
	String getMachineUuid();
	String getExpiryDate();
	String getSerialNumber();
	String getProductName();
	int getMaximumAuthors();

	boolean isPAYGLicensed();
	boolean isPAYGLicenseExpired();
	String getPAYGExpiryDate();
	String getPAYGTimePrecision();
	String getPAYGMaxNumEngines();
	String getPAYGMaxCredit();
	boolean getPAYGAllowNegativeCredit();
	boolean getPAYGOffline();

	boolean isRemoteEngineLicensed();
	boolean isRemoteEngineLicenseExpired();
	String getRemoteEngineExpiryDate();
	String getRemoteEngineSerialNumber();
	String getRemoteEngineProductName();
	int getRemoteEngineMaximumEngines();
}
