/*
 * Builds relay requests for publications, publishers and relayed messages, sends them over one
 * shared channel, and turns each reply into a typed result. Every server-facing method follows the
 * same order: createRequestMessage with a request name, then appendString or append for
 * parameters, then genericRequest, then one typed getter on the reply. The three create methods
 * only build local objects and never touch the channel. Invalid arguments raise FMEServerException
 * with text from the resource helper before genericRequest is reached. testPublication alone needs
 * several round trips: it submits, receives a request id, then polls for the status.
 */
package COM.elrolix.fmeserver.api.relay;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerResourceHelper;
import COM.elrolix.fmeserver.api.IFMEServerChannel;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.IFMEServerRequestMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Concrete implementation of the IFMERelayManager interface 
 */
public class FMERelayManager implements IFMERelayManager, IFMEServerMessageConstants {
    /**
     * Constructs a new FMERelayManager.
     * @param resourceHelper
     * @param channelHelper
     * @throws FMEServerException 
     */
    public FMERelayManager(FMEServerResourceHelper resourceHelper,
                           IFMEServerChannel channelHelper) throws FMEServerException {
        // Both collaborators are stored without checks; channel_ is used by every server method,
        // while resourceHelper_ is only consulted to build error text for rejected arguments.
        resourceHelper_ = resourceHelper;
        channel_ = channelHelper;
    }

    /* (non-Javadoc)
     * @see COM.elrolix.fmeserver.api.relay.IFMERelayManager#createPublication(java.lang.String, java.lang.String, java.util.List)
     */
    @Override
    public IFMEPublication createPublication(
            String name,
            String publisherName, List<String> assignedTopics) {
        // Success and failure lists start as fresh empty ArrayLists because addTopicElementHelper
        // iterates them with for-each when the publication is encoded, so a null list would throw
        // there; assignedTopics is stored as the same list the caller passed.
        return new FMEPublication(name, publisherName, assignedTopics, new ArrayList<String>(), new ArrayList<String>());
    }

    /* (non-Javadoc)
     * @see COM.elrolix.fmeserver.api.relay.IFMERelayManager#createPublisher(java.lang.String, java.lang.String)
     */
    @Override
    public IFMEPublisher createPublisher(String name, String displayName) {
        // Local object only; the publisher starts with a new, empty property accessor and nothing
        // is sent to the server.
        return new FMEPublisher(name, displayName);
    }

    /* (non-Javadoc)
     * @see COM.elrolix.fmeserver.api.relay.IFMERelayManager#createRelay(java.lang.String, java.util.Map)
     */
    @Override
    public IFMERelay createRelay(String publisherName, Map<String, String> message) {
        // The map is kept as given, so later changes by the caller show up when the relay is
        // encoded; values are Base64 encoded only at encoding time.
        return new FMERelay(publisherName, message);
    }

    /* (non-Javadoc)
     * @see COM.elrolix.fmeserver.api.relay.IFMERelayManager#publicationExists(java.lang.String)
     */
    @Override
    public boolean publicationExists(String name) throws FMEServerException {
        // Null and empty names are both rejected before any request is built; the message
        // arguments are the parameter name and the offending value.
        if (name == null || name.length() == 0) {
            throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[] {"name", name}));
        }
        IFMEServerRequestMessage request = channel_.createRequestMessage("RM_PUBLISHERCONFIG_EXISTS");
        request.appendString("publisherConfigName", name);
        // The reply is read as a boolean, true when the server reports the named publication.
        return channel_.genericRequest(request).getBoolean();
    }

    /* (non-Javadoc)
     * @see COM.elrolix.fmeserver.api.relay.IFMERelayManager#getPublications(java.util.Map)
     */
    @Override
    public List<IFMEPublication> getPublications(Map<String, String> directives) throws FMEServerException {
        // The request is created before the directives are checked, so when a check below throws,
        // this request is simply dropped unsent.
        IFMEServerRequestMessage request = channel_.createRequestMessage("RM_GET_PUBLISHERERCONFIGS");

        if (directives == null) {
            // With no directives, the limit parameter is still sent, as an empty string.
            request.appendString("publisherConfigLimit", "");
        } else {
            // A non-null map must carry this exact key: {"PUBLISHER_CONFIG_LIMIT": "10"} sends
            // "10", while an empty map or one holding only other keys throws.
            if (!directives.containsKey("PUBLISHER_CONFIG_LIMIT")) {
                throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[] {"directives", directives}));
            }
            String directiveValue = directives.get("PUBLISHER_CONFIG_LIMIT");
            // Needed besides containsKey, because a key mapped to null passes containsKey yet
            // yields null here; that case is also rejected.
            if (directiveValue == null) {
                throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[] {"directives", directives}));
            }
            request.appendString("publisherConfigLimit", directiveValue);
        }

        return channel_.genericRequest(request).getPublications();
    }

    /* (non-Javadoc)
     * @see COM.elrolix.fmeserver.api.relay.IFMERelayManager#getNumPublications(java.util.Map)
     */
    @Override
    public long getNumPublications(Map<String, String> directives) throws FMEServerException {
        // The directives argument is not read, so the count request carries no parameters.
        IFMEServerRequestMessage request = channel_.createRequestMessage("RM_GET_NUMPUBLISHERCONFIGS");
        return channel_.genericRequest(request).getNumber();
    }

    /* (non-Javadoc)
     * @see COM.elrolix.fmeserver.api.relay.IFMERelayManager#getPublication(java.lang.String)
     */
    @Override
    public IFMEPublication getPublication(String name) throws FMEServerException {
        // Only null is rejected here; unlike publicationExists, an empty name goes through to the
        // server.
        if (name == null) {
            throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", "name", null));
        }
                
        IFMEServerRequestMessage request = channel_.createRequestMessage("RM_GET_PUBLISHERCONFIG");
        request.appendString("publisherConfigName", name);
        return channel_.genericRequest(request).getPublication();
    }

    /* (non-Javadoc)
     * @see COM.elrolix.fmeserver.api.relay.IFMERelayManager#addPublication(COM.elrolix.fmeserver.api.relay.IFMEPublication)
     */
    @Override
    public void addPublication(IFMEPublication publication) throws FMEServerException {
        if (publication == null) {
            throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", "publication", null));
        }
                
        IFMEServerRequestMessage request = channel_.createRequestMessage("RM_ADD_PUBLISHERCONFIG");
        // The publication object itself is appended rather than a name, so its topics, owner and
        // properties travel with the request.
        request.append("publisherConfigObject", publication);
        // The reply is not read; the method returns nothing.
        channel_.genericRequest(request);
    }

    /* (non-Javadoc)
     * @see COM.elrolix.fmeserver.api.relay.IFMERelayManager#updatePublication(COM.elrolix.fmeserver.api.relay.IFMEPublication)
     */
    @Override
    public void updatePublication(IFMEPublication publication) throws FMEServerException {
        if (publication == null) {
            throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", "publication", null));
        }
                
        // Same shape as addPublication; only the request name differs.
        IFMEServerRequestMessage request = channel_.createRequestMessage("RM_UPDATE_PUBLISHERCONFIG");
        request.append("publisherConfigObject", publication);
        channel_.genericRequest(request);
    }

    /* (non-Javadoc)
     * @see COM.elrolix.fmeserver.api.relay.IFMERelayManager#removePublication(java.lang.String)
     */
    @Override
    public boolean removePublication(String name) throws FMEServerException {
        // Same null-or-empty rule as publicationExists; the boolean reply is returned to the
        // caller.
        if (name == null || name.length() == 0) {
            throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[] {"name", name}));
        }
        IFMEServerRequestMessage request = channel_.createRequestMessage("RM_REMOVE_PUBLISHERCONFIG");
        request.appendString("publisherConfigName", name);
        return channel_.genericRequest(request).getBoolean();
    }

    /* (non-Javadoc)
     * @see COM.elrolix.fmeserver.api.relay.IFMERelayManager#publisherExists(java.lang.String)
     */
    @Override
    public boolean publisherExists(String name) throws FMEServerException {
        if (name == null || name.length() == 0) {
            throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[] {"name", name}));
        }
        IFMEServerRequestMessage request = channel_.createRequestMessage("RM_PUBLISHER_EXISTS");
        request.appendString("publisherName", name);
        return channel_.genericRequest(request).getBoolean();
    }

    /* (non-Javadoc)
     * @see COM.elrolix.fmeserver.api.relay.IFMERelayManager#getPublishers(java.util.Map)
     */
    @Override
    public List<IFMEPublisher> getPublishers(Map<String, String> directives) throws FMEServerException {
        // Mirrors getPublications, but the directive key is PUBLISHER_LIMIT and the parameter is
        // publisherLimit.
        IFMEServerRequestMessage request = channel_.createRequestMessage("RM_GET_PUBLISHERS");

        if (directives == null) {
            request.appendString("publisherLimit", "");
        } else {
            // A map with only PUBLISHER_CONFIG_LIMIT is rejected here; each list call accepts only
            // its own key.
            if (!directives.containsKey("PUBLISHER_LIMIT")) {
                throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[] {"directives", directives}));
            }
            String directiveValue = directives.get("PUBLISHER_LIMIT");
            if (directiveValue == null) {
                throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[] {"directives", directives}));
            }
            request.appendString("publisherLimit", directiveValue);
        }

        return channel_.genericRequest(request).getPublishers();
    }

    /* (non-Javadoc)
     * @see COM.elrolix.fmeserver.api.relay.IFMERelayManager#getNumPublishers(java.util.Map)
     */
    @Override
    public long getNumPublishers(Map<String, String> directives) throws FMEServerException {
        // As with getNumPublications, directives are ignored and no parameters are appended.
        IFMEServerRequestMessage request = channel_.createRequestMessage("RM_GET_NUMPUBLISHERS");
        return channel_.genericRequest(request).getNumber();
    }

    /* (non-Javadoc)
     * @see COM.elrolix.fmeserver.api.relay.IFMERelayManager#getPublisher(java.lang.String)
     */
    @Override
    public IFMEPublisher getPublisher(String name) throws FMEServerException {
        // Only null is rejected; an empty name is sent as is.
        if (name == null) {
            throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", "name", null));
        }
                
        IFMEServerRequestMessage request = channel_.createRequestMessage("RM_GET_PUBLISHER");
        request.appendString("publisherName", name);
        return channel_.genericRequest(request).getPublisher();
    }

    /* (non-Javadoc)
     * @see COM.elrolix.fmeserver.api.relay.IFMERelayManager#addPublisher(COM.elrolix.fmeserver.api.relay.IFMEPublisher)
     */
    @Override
    public void addPublisher(IFMEPublisher publisher) throws FMEServerException {
        if (publisher == null) {
            throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", "publisher", null));
        }
                
        IFMEServerRequestMessage request = channel_.createRequestMessage("RM_ADD_PUBLISHER");
        // The publisher object is appended whole, carrying its name, display name and property
        // accessor.
        request.append("publisherObject", publisher);
        channel_.genericRequest(request);
    }

    /* (non-Javadoc)
     * @see COM.elrolix.fmeserver.api.relay.IFMERelayManager#updatePublisher(COM.elrolix.fmeserver.api.relay.IFMEPublisher)
     */
    @Override
    public void updatePublisher(IFMEPublisher publisher) throws FMEServerException {
        if (publisher == null) {
            throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", "publisher", null));
        }
                
        // Same shape as addPublisher under the update request name.
        IFMEServerRequestMessage request = channel_.createRequestMessage("RM_UPDATE_PUBLISHER");
        request.append("publisherObject", publisher);
        channel_.genericRequest(request);
    }

    /* (non-Javadoc)
     * @see COM.elrolix.fmeserver.api.relay.IFMERelayManager#removePublisher(java.lang.String)
     */
    @Override
    public boolean removePublisher(String name) throws FMEServerException {
        // Null or empty names are rejected before the request is created.
        if (name == null || name.length() == 0) {
            throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[] {"name", name}));
        }
        IFMEServerRequestMessage request = channel_.createRequestMessage("RM_REMOVE_PUBLISHER");
        request.appendString("publisherName", name);
        return channel_.genericRequest(request).getBoolean();
    }

    /* (non-Javadoc)
     * @see COM.elrolix.fmeserver.api.relay.IFMERelayManager#relayMessage(COM.elrolix.fmeserver.api.relay.IFMERelay)
     */
    @Override
    public void relayMessage(IFMERelay relay) throws FMEServerException {
        if (relay == null) {
            throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", "relay", null));
        }
                
        IFMEServerRequestMessage request = channel_.createRequestMessage("RM_RELAY_MESSAGE");
        // When an FMERelay is encoded, each message value is Base64 encoded from its
        // default-charset bytes, and the name travels as a plain attribute.
        request.append("relayObject", relay);
        channel_.genericRequest(request);
    }

    /* (non-Javadoc)
     * @see COM.elrolix.fmeserver.api.relay.IFMERelayManager#testPublication(COM.elrolix.fmeserver.api.relay.IFMEPublication)
     */
    @Override
    public IFMEPublicationStatus testPublication(IFMEPublication publication)
            throws FMEServerException {
        // Rejected before anything is submitted, so no request id is ever allocated for a null
        // publication.
        if (publication == null) {
            throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", "publication", null));
        }
                
        IFMEServerRequestMessage request = channel_.createRequestMessage("RM_TEST_PUBLISHERCONFIG");
        request.append("publisherConfigObject", publication);
        // The relayer answers a request id, then the status once the publisher's process has tested it.
        String requestId = channel_.genericRequest(request).getString();
        // At most 300 polls, with a 100 ms sleep after each empty one; when every poll comes back
        // empty, that adds up to about 30 seconds of sleeping plus the time of 300 round trips.
        for (int i = 0; i < 300; i++) {
            // A new poll message is built on each pass, carrying the request id returned by the
            // submit call.
            IFMEServerRequestMessage poll = channel_.createRequestMessage("RM_POLL_PUBLISHERCONFIG_STATUS");
            poll.appendString("publicationStatusRequestId", requestId);
            IFMEPublicationStatus status = channel_.genericRequest(poll).getPublicationStatus();
            // A null status means the result is not ready yet; any non-null status is returned at
            // once, including an Invalid one, so callers must inspect it.
            if (status != null) {
                return status;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so code further up can still see it; break then
                // falls through to the exception below instead of polling on.
                Thread.currentThread().interrupt();
                break;
            }
        }
        // Reached either after 300 empty polls or after an interrupt; the message names the
        // request id so the pending test can be traced.
        throw new FMEServerException(FMEServerException.FMEServerExceptionType.COMMUNICATION, "No status for publication test " + requestId);
    }

    /* (non-Javadoc)
     * @see COM.elrolix.fmeserver.api.relay.IFMERelayManager#getPublicationsOwned(java.lang.String, java.util.Map)
     */
    @Override
    public List<IFMEPublication> getPublicationsOwned(String userName,
            Map<String, String> directives) throws FMEServerException {
        IFMEServerRequestMessage request = channel_.createRequestMessage("RM_GET_PUBLISHERERCONFIGS_BYOWNER");
        // A null userName adds no username parameter at all, rather than an empty one; the limit
        // parameter follows under the same rules as getPublications.
        appendUserName(request, userName);

        if (directives == null) {
            request.appendString("publisherConfigLimit", "");
        } else {
            // Uses the same PUBLISHER_CONFIG_LIMIT key as getPublications, so one directives map
            // suits both calls.
            if (!directives.containsKey("PUBLISHER_CONFIG_LIMIT")) {
                throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[] {"directives", directives}));
            }
            String directiveValue = directives.get("PUBLISHER_CONFIG_LIMIT");
            if (directiveValue == null) {
                throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[] {"directives", directives}));
            }
            request.appendString("publisherConfigLimit", directiveValue);
        }

        return channel_.genericRequest(request).getPublications();
    }

    /* (non-Javadoc)
     * @see COM.elrolix.fmeserver.api.relay.IFMERelayManager#getNumPublicationsOwned(java.lang.String, java.util.Map)
     */
    @Override
    public long getNumPublicationsOwned(String userName,
            Map<String, String> directives) throws FMEServerException {
        // Directives are ignored here as well; only the optional username goes with the count
        // request.
        IFMEServerRequestMessage request = channel_.createRequestMessage("RM_GET_NUMPUBLISHERCONFIGS_BYOWNER");
        appendUserName(request, userName);
        return channel_.genericRequest(request).getNumber();
    }
    
    /**
     * Shared by both by-owner methods, so they treat a null user name the same way.
     */
    private void appendUserName(IFMEServerRequestMessage request, String userName) {
        if (userName != null) { request.appendString("username", userName); }
    }
    
    
    /* Members */
    
    private IFMEServerChannel channel_ = null;
    /**
     * Both fields are assigned once in the constructor and never reassigned, so every call uses
     * the same channel and helper.
     */
    private FMEServerResourceHelper resourceHelper_ = null;
    
}
