/*
 * Each method turns one relayer operation into a single request on the inherited channel_: it
 * names the request, appends its arguments under fixed keys, sends it with genericRequest and,
 * where the method returns a value, reads it from the reply as a string, a number or a publication
 * status. No state is kept between calls, so the methods can be called in any order.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerRequestMessage;
import COM.elrolix.fmeserver.api.relay.IFMEPublication;
import COM.elrolix.fmeserver.api.relay.IFMEPublicationStatus;
import COM.elrolix.fmeserver.api.relay.IFMERelay;

/**
 * Sends the RM_PM_* requests that RelayerRequestsDispatcher serves on the relayer leader.
 */
public class FMEServerInternalRelayerSession extends FMEServerInternalSession
    implements IFMEServerInternalRelayerSession
{
    @Override
    public void stopPublisher(String publisherName) throws FMEServerException
    {
        IFMEServerRequestMessage request = channel_.createRequestMessage("RM_PM_STOPPUBLISHER");
        request.appendString("publisherName", publisherName);
        channel_.genericRequest(request);
    }

    @Override
    public String testPublication(IFMEPublication publication) throws FMEServerException
    {
        IFMEServerRequestMessage request = channel_.createRequestMessage("RM_PM_TESTPUBLICATION");
        // The publication goes under "publisherConfigObject", the same key used by the status, add
        // and remove requests, so only the request name tells them apart.
        request.append("publisherConfigObject", publication);
        // The reply is read as a plain string, unlike pollPublicationStatus, which reads a status
        // object.
        return channel_.genericRequest(request).getString();
    }

    @Override
    public IFMEPublicationStatus pollPublicationStatus(String requestId) throws FMEServerException
    {
        IFMEServerRequestMessage request = channel_.createRequestMessage("RM_PM_POLLPUBLICATIONSTATUS");
        // The request is keyed by an ID string rather than by a publication object.
        request.appendString("publicationStatusRequestId", requestId);
        // The reply is decoded as a status object instead of the string that getPublicationStatus
        // reads.
        return channel_.genericRequest(request).getPublicationStatus();
    }

    @Override
    public String getPublicationStatus(IFMEPublication publication) throws FMEServerException
    {
        IFMEServerRequestMessage request = channel_.createRequestMessage("RM_PM_GETPUBLICATIONSTATUS");
        request.append("publisherConfigObject", publication);
        return channel_.genericRequest(request).getString();
    }

    @Override
    public long submitRelay(IFMERelay relay) throws FMEServerException
    {
        IFMEServerRequestMessage request = channel_.createRequestMessage("RM_PM_SUBMITRELAY");
        request.append("relayObject", relay);
        // The relay result comes back as a number and is returned as a long.
        return channel_.genericRequest(request).getNumber();
    }

    @Override
    public void addPublication(IFMEPublication publication) throws FMEServerException
    {
        IFMEServerRequestMessage request = channel_.createRequestMessage("RM_PM_ADDPUBLICATION");
        request.append("publisherConfigObject", publication);
        channel_.genericRequest(request);
    }

    @Override
    public void updatePublication(IFMEPublication oldPublication, IFMEPublication publication)
        throws FMEServerException
    {
        IFMEServerRequestMessage request = channel_.createRequestMessage("RM_PM_UPDATEPUBLICATION");
        // Both the new and the old configuration are sent, under separate keys, so the receiver
        // gets both versions in one request.
        request.append("publisherConfigObject", publication);
        request.append("publisherOldConfigObject", oldPublication);
        channel_.genericRequest(request);
    }

    @Override
    public void removePublication(IFMEPublication publication) throws FMEServerException
    {
        IFMEServerRequestMessage request = channel_.createRequestMessage("RM_PM_REMOVEPUBLICATION");
        request.append("publisherConfigObject", publication);
        channel_.genericRequest(request);
    }

    @Override
    public void refreshPublisher(String publisherName) throws FMEServerException
    {
        IFMEServerRequestMessage request = channel_.createRequestMessage("RM_PM_REFRESHPUBLISHER");
        // Publishers are named by a string here and in stopPublisher, not by a configuration
        // object.
        request.appendString("publisherName", publisherName);
        channel_.genericRequest(request);
    }
}
