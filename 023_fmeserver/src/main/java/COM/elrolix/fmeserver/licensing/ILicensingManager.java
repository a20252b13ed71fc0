/*
 * Declares the licensing contract: installing a license of a given file type from a client socket
 * channel or from a remote license server, reading the status of server requests, refreshes and
 * PAYG requests, reading the machine key and UUID, and reporting dynamic engine credit,
 * configuration and usage-file details. Only signatures are given. Every method may throw
 * FMEServerException except isApisEnabled, getLicenseServerJsonRequest, reloadLicense and
 * systemEventForLicenseLowCredit.
 */
package COM.elrolix.fmeserver.licensing;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.licensing.IFMEDynamicEngineConfig;
import COM.elrolix.fmeserver.api.licensing.IFMEDynamicEngineCredit;
import COM.elrolix.fmeserver.api.licensing.IFMEDynamicEngineUsageFileInfo;
import COM.elrolix.fmeserver.api.licensing.IFMELicenseServerRequestStatus;
import COM.elrolix.fmeserver.api.licensing.IFMELicenseStatus;
import COM.elrolix.fmeserver.api.licensing.IFMELicensingManager;

import java.nio.channels.SocketChannel;
import java.util.Map;

public interface ILicensingManager {

    /**
     * No file path is passed; the only data source among the parameters is the client
     * SocketChannel.
     */
    IFMELicenseStatus installLicense(IFMELicensingManager.LicenseFileType licenseFileType, SocketChannel clientSocketChannel, boolean overrideEncryptionKey) throws FMEServerException;
    
    Map<String, String> getLicenseFileCapabilities() throws FMEServerException;
    
    /**
     * Returns nothing; the interface exposes the progress of a server request through
     * getLicenseServerRequestStatus.
     */
    void installLicenseFromLicenseServer(String salesSource, String firstName, String lastName, String email, String serialNumber,
        String machineKey, String category, String licenseCode, boolean useProxy, String company, String industry) throws FMEServerException;

    IFMELicenseServerRequestStatus getLicenseServerRequestStatus() throws FMEServerException;
    
    /**
     * Takes the same eleven arguments as installLicenseFromLicenseServer, but returns a String and
     * declares no checked exception.
     */
    String getLicenseServerJsonRequest(String salesSource, String firstName, String lastName, String email, String serialNumber,
            String machineKey, String category, String licenseCode, boolean useProxy, String company, String industry);
    
    String getMachineKey() throws FMEServerException;
    
    String getMachineUuid() throws FMEServerException;
    
    IFMELicenseStatus getLicenseStatus() throws FMEServerException;
    
    void refreshLicenseFromLicenseServer() throws FMEServerException;
    
    IFMELicenseServerRequestStatus getLicenseServerRefreshStatus() throws FMEServerException;
        
    IFMELicenseServerRequestStatus getLicenseServerPAYGRequestStatus() throws FMEServerException;
        
    boolean isApisEnabled();
    
    void reloadLicense();
    
    void systemEventForLicenseExpiry() throws FMEServerException;
    
    void systemEventForLicenseLowCredit();
    
    IFMEDynamicEngineCredit getDynamicEngineCredit() throws FMEServerException;
    
    IFMEDynamicEngineConfig getDynamicEngineConfig() throws FMEServerException;
    
    IFMEDynamicEngineUsageFileInfo getDynamicEngineUsageFileInfo() throws FMEServerException;
    
}
