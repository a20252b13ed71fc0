package COM.elrolix.fmeserver.api.configuration;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerResourceHelper;
import COM.elrolix.fmeserver.api.IFMEServerChannel;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.IFMEServerRequestMessage;

import java.net.URL;

/**
 * Sends server configuration requests over the channel. Each method builds a request named by a
 * fixed string and sends it. No result is returned, and any failure reaches the caller as
 * FMEServerException.
 */
public class FMEConfigurationManager implements IFMEConfigurationManager, IFMEServerMessageConstants
{
    /** Server Channel for communicating with the server */
    private IFMEServerChannel channelHelper_;

    /** Resource helper for getting localized text */
    private FMEServerResourceHelper resourceHelper_;

    /**
     * Creates a FMEConfigurationManager with the FMEServerChannel and
     * FMEServerResourceHelper.
     * 
     * @param resourceHelper
     *            the resource helper to get the message
     * @param channelHelper
     *            the channel to send the requests
     */
    public FMEConfigurationManager(FMEServerResourceHelper resourceHelper, IFMEServerChannel channelHelper)
    {
        resourceHelper_ = resourceHelper;
        channelHelper_ = channelHelper;
    }

    /** {@inheritDoc} */
    @Override
    public void updatePublicHostname(URL hostname) throws FMEServerException
    {
        IFMEServerRequestMessage request = channelHelper_
            .createRequestMessage("CONFIG_MNG_UPDATE_PUBLIC_HOSTNAME");
        // The hostname travels as a URL value under "configurationHostname". No null check is made
        // here.
        request.appendURL("configurationHostname", hostname);
        channelHelper_.genericRequest(request);
    }

    /** {@inheritDoc} */
    @Override
    public void installDefaultComponents() throws FMEServerException
    {
        IFMEServerRequestMessage request = channelHelper_
            .createRequestMessage("CONFIG_MNG_INSTALL_DEFAULT_COMPONENTS");
        // This request carries no parameters. Its name alone selects the action on the server.
        channelHelper_.genericRequest(request);
    }
}
