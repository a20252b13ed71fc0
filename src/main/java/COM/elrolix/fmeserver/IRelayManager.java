/*
 * Declares storage and lookup for relay publishers and publications, their assigned, success and
 * failure topics, proxy settings and cluster leadership. Publisher and publication lists are read
 * in pages given by a long start and a long maximum, and count methods give the size of a full
 * read. Publication reads and user publisher configs take an IFMEIdentity alongside the name or
 * range. Every method except getProxyConfig declares FMEServerException.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.api.relay.IFMEPublication;
import COM.elrolix.fmeserver.api.relay.IFMEPublisher;
import COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherConfig;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Storage and lookup of publishers, publications, their topics, proxy settings and cluster
 * leadership. PublisherManager reads every publisher by calling getPublishers(0,
 * getNumPublishers()).
 */
public interface IRelayManager {

    long getNumPublishers() throws FMEServerException;

    IFMEPublisher getPublisher(String aPublisher) throws FMEServerException;

    List<IFMEPublisher> getPublishers(long aStart, long aMax) throws FMEServerException;

    boolean publisherExists(String aPublisher) throws FMEServerException;

    String addPublisher(IFMEPublisher aPublisher) throws FMEServerException;

    String updatePublisher(IFMEPublisher aPublisher) throws FMEServerException;

    boolean removePublisher(String aPublisher) throws FMEServerException;


    IFMEPublication getPublication(IFMEIdentity aIdentity, String aPublication) throws FMEServerException;

    List<IFMEPublication> getPublications(IFMEIdentity aIdentity, long aStart, long aMax) throws FMEServerException;

    long getNumPublications(String aPublisher) throws FMEServerException;

    /**
     * This is the only method here that also declares FMEServerAuthorizationException, so callers
     * must handle a denied owner read apart from a general failure.
     */
    List<IFMEPublication> getPublicationsOwned(IFMEIdentity aIdentity, String aPublisher, long aStart, long aMax) throws FMEServerException, FMEServerAuthorizationException;

    /**
     * Takes only the publisher and no identity, unlike getPublicationsOwned, so the count cannot
     * differ by caller.
     */
    long getNumPublicationsOwned( String aPublisher) throws FMEServerException;

    boolean publicationExists(String aPublication) throws FMEServerException;

    /**
     * Names the publisher by UUID, while the other publisher methods here take a String.
     */
    String addPublication(UUID aPublisher, IFMEPublication aPublication, boolean aPauseQueue) throws FMEServerException;

    String updatePublication(IFMEPublication aPublication, boolean aPauseQueue) throws FMEServerException;

    boolean removePublication(String aPublication) throws FMEServerException;

    Map<String, IFMEPublisherConfig> getAllPublisherConfigs() throws FMEServerException;

    Map<String, IFMEPublisherConfig> getUserPublisherConfigs(IFMEIdentity aIdentity) throws FMEServerException;

    /**
     * PublisherManager passes this result straight to its publisher queues and, on non-leaders,
     * reads getPublisher() from it before rebuilding it.
     */
    IFMEPublisherConfig getPublisherConfig(String aPublisherName) throws FMEServerException;

    boolean publicationAssignedTopicExists(String aPublicationName, String aTopic) throws FMEServerException;

    boolean publicationSuccessTopicExists(String aPublicationName, String aTopic) throws FMEServerException;

    boolean publicationFailureTopicExists(String aPublicationName, String aTopic) throws FMEServerException;

    /**
     * Each topic kind has a matching exists check above that takes the same two arguments, and
     * these add methods return nothing.
     */
    void addPublicationAssignedTopic(String aPublicationName, String aTopic) throws FMEServerException;


    void addPublicationSuccessTopic(String aPublicationName, String aTopic) throws FMEServerException;


    void addPublicationFailureTopic(String aPublicationName, String aTopic) throws FMEServerException;

    void refreshProxyConfig() throws FMEServerException;

    /**
     * Declares no checked exception, unlike refreshProxyConfig, so reading the proxy settings
     * cannot throw FMEServerException.
     */
    IFMEProxyConfig getProxyConfig();

    /**
     * When this is false, PublisherManager sends a registering publisher only its publisher and
     * proxy settings, with an empty publication list.
     */
    boolean isLeader() throws FMEServerException;

    String getLeaderHost() throws FMEServerException;
}
