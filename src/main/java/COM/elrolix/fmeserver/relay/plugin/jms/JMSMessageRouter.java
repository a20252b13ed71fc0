/*
 * Keeps a two-way index between publication names and the JMS destinations their mappings list,
 * together with the connection state of each destination. Every method locks the router itself.
 * add fills the forward map and the reverse map, and remove undoes both; when a destination loses
 * its last publication, its connection state is also discarded. Topic lookups gather the topics of
 * a destination's publications filtered by the automation schema flag. getPublicationStatus
 * combines the states of a publication's destinations into a single status.
 */
package COM.elrolix.fmeserver.relay.plugin.jms;

import COM.elrolix.fmeserver.api.relay.FMEPublicationStatus;
import COM.elrolix.fmeserver.api.relay.IFMEPublicationStatus;
import COM.elrolix.fmeserver.plugin.jms.JMSClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *  Maps FMEPublications to JMS destinations and back
 *  again, and tracks the connection state of each destination.
 */
class JMSMessageRouter
{
    // The following members are defined during construction:
    private final Map<String, JMSClient.JMSMapping> publications_ =
        new HashMap<String, JMSClient.JMSMapping>();

    /**
     * Reverse index from destination to publication names. remove deletes a destination once its
     * set empties, so the key set lists only destinations still in use.
     */
    private final Map<String, Set<String>> destinationsToPublications_ =
        new HashMap<String, Set<String>>();

    /**
     * A destination is in at most one of these two collections, because setDestinationConnected
     * always adds to one and removes from the other.
     */
    private final Set<String> connectedDestinations_ =
        new HashSet<String>();

    /**
     * Maps each failed destination to the reason given, which is reported as the Invalid status
     * text.
     */
    private final Map<String, String> disconnectedDestinations_ =
        new HashMap<String, String>();

    synchronized void add( String publication, JMSClient.JMSMapping mapping )
    {
        publications_.put( publication, mapping );
        for ( String destination : mapping.destinations_ )
        {
            // Sets are created lazily, the first time a publication names this destination.
            Set<String> publications = destinationsToPublications_.get( destination );
            if ( publications == null )
            {
                publications = new HashSet<String>();
                destinationsToPublications_.put( destination, publications );
            }
            publications.add( publication );
        }
    }

    synchronized void remove(String publication)
    {
        JMSClient.JMSMapping mapping = publications_.remove( publication );
        // Removing an unknown publication does nothing.
        if ( mapping == null ) return;

        for ( String destination : mapping.destinations_ )
        {
            Set<String> mappings = destinationsToPublications_.get( destination );
            if ( mappings == null ) continue;

            mappings.remove(publication);
            // With no publication left, the destination's connection state is dropped too, so if
            // it is added again it starts as unknown, which reports as InProgress.
            if ( mappings.isEmpty() )
            {
                destinationsToPublications_.remove( destination );
                connectedDestinations_.remove( destination );
                disconnectedDestinations_.remove( destination );
            }
        }
    }

    synchronized List<String> getAutomationTopics( String destination )
    {
        return getTopics( destination, true );
    }

    synchronized List<String> getRegularTopics( String destination )
    {
        return getTopics( destination, false );
    }

    /**
     * Example: destination d is used by A (automation, topics [t1]) and B (regular, topics [t2]),
     * so the automation lookup returns [t1] and the regular lookup returns [t2]. The result is a
     * list, so a topic shared by two publications appears twice.
     */
    private synchronized List<String> getTopics( String destination, boolean useAutomationSchema )
    {
        Set<String> publications = destinationsToPublications_.get( destination );
        if ( publications == null )
        {
            return Collections.emptyList();
        }

        List<String> topics = new ArrayList<String>();
        for ( String publication : publications )
        {
            JMSClient.JMSMapping mapping = publications_.get( publication );
            if (mapping == null || mapping.useAutomationSchema_ != useAutomationSchema)
            {
                continue;
            }
            topics.addAll( mapping.topics_ );
        }
        return topics;
    }

    synchronized Set<String> getPublications(String destination)
    {
        Set<String> publications = destinationsToPublications_.get( destination );
        if ( publications == null ) return Collections.emptySet();

        // A copy is returned, so callers can iterate without holding the router's lock.
        return new HashSet<String>( publications );
    }

    synchronized Set<String> getDestinations()
    {
        // Unlike getPublications, this returns the live key set, which reflects later add and
        // remove calls.
        return destinationsToPublications_.keySet();
    }

    /**
     * The state is recorded even for a destination that no publication uses yet.
     */
    synchronized void setDestinationConnected(String destination, boolean connected, String reason)
    {
        if ( connected )
        {
            connectedDestinations_.add( destination );
            disconnectedDestinations_.remove( destination );
        }
        else
        {
            connectedDestinations_.remove( destination );
            disconnectedDestinations_.put( destination, reason );
        }
    }

    /**
     * The first destination that is not connected decides the result: recorded as disconnected
     * gives Invalid with its reason, otherwise InProgress. Example: with d1 connected and d2
     * disconnected for "timeout", the result is Invalid with "timeout".
     */
    synchronized IFMEPublicationStatus getPublicationStatus(String publication)
    {
        JMSClient.JMSMapping mapping = publications_.get( publication );
        if ( mapping == null )
        {
            // An unregistered publication is reported as still in progress, not as an error.
            return new FMEPublicationStatus(IFMEPublicationStatus.Type.InProgress);
        }

        for ( String destination : mapping.destinations_ )
        {
            if ( connectedDestinations_.contains( destination ) ) continue;

            if ( disconnectedDestinations_.containsKey( destination ) )
            {
                String reason = disconnectedDestinations_.get( destination );
                return new FMEPublicationStatus(
                    IFMEPublicationStatus.Type.Invalid, reason
                );
            }
            else
            {
                return new FMEPublicationStatus(IFMEPublicationStatus.Type.InProgress);
            }
        }

        // Reached only when every destination is connected, which includes a mapping with no
        // destinations at all.
        return new FMEPublicationStatus(IFMEPublicationStatus.Type.Valid);
    }
}
