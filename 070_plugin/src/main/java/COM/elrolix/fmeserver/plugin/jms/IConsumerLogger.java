/*
 * Declares callbacks that report each stage of connecting to a messaging provider and adding
 * message listeners, plus failures in connecting, adding listeners, instantiating objects and
 * lookups.
 */
package COM.elrolix.fmeserver.plugin.jms;

public interface IConsumerLogger
{
    void onException( String error );
    void onProviderConnecting( String url, String user );
    void onProviderConnected();
    void onFailedProviderConnection( String url, String msg );
    void onMessageListenerAdding( String destination );
    void onMessageListenerAdded( String destination );
    void onFailedMessageListenerAdd( String destination );
    void onFailedObjectInstantiation( String classname, String msg );
    void onFailedObjectLookup( String source );
}
