/*
 * Request kinds the client sends; startup, schedule and upload fail differently.
 */
package COM.elrolix.fmeserver.licensing;

public enum LicensePAYGMsgType {
	LicenseInstalledNew, 
	LicenseInstalledRefresh, 
	LicenseInstalledUpload, 
	LicenseStartup, 
	LicenseShutdown, 
	LicenseUpdateSchedule,
	LicenseUpdateThreshold,
}
