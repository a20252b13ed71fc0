/*
 * Callbacks that a JMS consumer connection task makes to report connection, listener and lookup
 * events, each passing the URL, initial context factory, destination or object names involved.
 */
package COM.elrolix.fmeserver.plugin.jms;

public interface IConsumerLogger
{
    void onException(String message);
    void onProviderConnecting(String url, String initialContextFactory);
    void onProviderConnected();
    void onFailedProviderConnection(String url, String initialContextFactory);
    void onMessageListenerAdding(String destination);
    void onMessageListenerAdded(String destination);
    void onFailedMessageListenerAdd(String destination);
    void onFailedObjectInstantiation(String objectName, String className);
    void onFailedObjectLookup(String objectName);
    void onProviderDisconnecting();
    void onProviderDisconnected();
}
