package COM.elrolix.fmeserver.api.configuration;

import COM.elrolix.fmeserver.api.FMEServerException;

import java.net.URL;

/**
 * This FME Server interface allows for management functions
 * on the Server Settings.
 **/

public interface IFMEConfigurationManager
{

    /**
     * Update the public hostname for the FME Server
     *
     * @param hostname the new public hostname
     * @throws FMEServerException if the request fails
     */
    void updatePublicHostname(URL hostname) throws FMEServerException;

    /**
     * Install the default components.
     *
     * @throws FMEServerException if the request fails
     */
    void installDefaultComponents() throws FMEServerException;
}
