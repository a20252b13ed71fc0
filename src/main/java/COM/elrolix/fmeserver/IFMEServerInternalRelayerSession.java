package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerBaseSession;
import COM.elrolix.fmeserver.api.relay.IFMEPublication;
import COM.elrolix.fmeserver.api.relay.IFMEPublicationStatus;
import COM.elrolix.fmeserver.api.relay.IFMERelay;

/**
 * Internal session to the relayer leader; a relayer node that is not the leader forwards the
 * publisher manager requests (RM_PM_*) through it.
 */
public interface IFMEServerInternalRelayerSession extends IFMEServerInternalSession, IFMEServerBaseSession
{
    void stopPublisher(String publisherName) throws FMEServerException;

    /**
     * @return the id of the request, to be polled with pollPublicationStatus
     */
    String testPublication(IFMEPublication publication) throws FMEServerException;

    IFMEPublicationStatus pollPublicationStatus(String requestId) throws FMEServerException;

    /**
     * @return the id of the request, to be polled with pollPublicationStatus
     */
    String getPublicationStatus(IFMEPublication publication) throws FMEServerException;

    long submitRelay(IFMERelay relay) throws FMEServerException;

    void addPublication(IFMEPublication publication) throws FMEServerException;

    void updatePublication(IFMEPublication oldPublication, IFMEPublication publication) throws FMEServerException;

    void removePublication(IFMEPublication publication) throws FMEServerException;

    void refreshPublisher(String publisherName) throws FMEServerException;

    @Override
    void close() throws FMEServerException;
}
