/*
 * Returns licence details from an IFMESecurity, choosing between two sets of figures: the
 * remote-engine ones when the flag given to the constructor is true, and the ordinary ones
 * otherwise. Every getter makes the same choice, so callers read one consistent set without
 * testing the flag themselves.
 */
package COM.elrolix.fmeserver.licensing;

import COM.elrolix.fmeserver.security.crc.IFMESecurity;

public class LicensingSecurityHelper {

    private IFMESecurity security;
    /**
     * Set only in the constructor and changed by no method, so every call on one instance reads
     * the same set of figures.
     */
    private boolean licensingRemoteEngineEnabled;

    public LicensingSecurityHelper(IFMESecurity security, boolean licensingRemoteEngineEnabled) {
        this.security = security;
        this.licensingRemoteEngineEnabled = licensingRemoteEngineEnabled;
    }

    public String getSerialNumber() {
        return licensingRemoteEngineEnabled ? security.getRemoteEngineSerialNumber() : security.getSerialNumber();
    }

    public String getProductName() {
        return licensingRemoteEngineEnabled ? security.getRemoteEngineProductName() : security.getProductName();
    }

    public boolean isLicensed() {
        return licensingRemoteEngineEnabled ? security.isRemoteEngineLicensed() : security.isLicensed();
    }

    public String getExpiryDate() {
        return licensingRemoteEngineEnabled ? security.getRemoteEngineExpiryDate() : security.getExpiryDate();
    }

    public int getMaximumEngines() {
        return licensingRemoteEngineEnabled ? security.getRemoteEngineMaximumEngines() : security.getMaximumEngines();
    }

    public boolean isLicenseExpired() {
        return licensingRemoteEngineEnabled ? security.isRemoteEngineLicenseExpired() : security.isLicenseExpired();
    }
}
