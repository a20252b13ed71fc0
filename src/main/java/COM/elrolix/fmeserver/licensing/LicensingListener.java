/*
 * Callbacks the licensing clients fire: onComplete after a fetched license file, and onCleanup
 * when a refresh run ends.
 */
package COM.elrolix.fmeserver.licensing;

public interface LicensingListener {
	
	void onComplete();
	void onCleanup();

}
