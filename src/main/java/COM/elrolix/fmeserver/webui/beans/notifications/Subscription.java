/*
 * Represents a subscription as a name, a subscriber type, a topic list and its subscriber data
 * properties, and converts between that form and the notification manager's objects. Reading an
 * existing subscription copies its FMESUBSCRIBERDATA values into the property map. Creating one
 * asks the notification manager for a new subscription, then fills its data from the matching
 * subscriber's FMESUBSCRIBERSCHEMA through copyProperties.
 */
package COM.elrolix.fmeserver.webui.beans.notifications;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.notification.IFMENotificationManager;
import COM.elrolix.fmeserver.api.notification.IFMESubscriber;
import COM.elrolix.fmeserver.api.notification.IFMESubscription;
import COM.elrolix.utility.ds.FilteredCollection;
import COM.elrolix.web.upload.temp.TemporaryStorageManager;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

public class Subscription extends PubSubBase {


	public Subscription(TemporaryStorageManager tempstore) {
		super(tempstore);
	}
	
	public Subscription(TemporaryStorageManager tempstore, String name, String type, Collection<String> topics, Map<String,String> props) {
		super(tempstore,name,type,topics,props);
	}
	
	/**
	 * The subscriber name becomes the type, and each assigned topic is passed through the filtered
	 * collection as a new String before being copied into the base class's list.
	 */
	public Subscription(IFMESubscription config, TemporaryStorageManager tempstore) {
		this(
			tempstore,
			config.getName(), 
			config.getSubscriberName(),
			new FilteredCollection<String,String>(config.getAssignedTopics()) {
				@Override
				protected String form(String object) {
					return new String(object);
				}
			},
			createMap(config.getPropertyAccessor())
		);
	}
	
	/**
	 * Returns an empty map for a null accessor; Hashtable throws NullPointerException if any
	 * subscriber property reads back as null.
	 */
	private static Map<String, String> createMap(IFMEPropertyAccessor propacc) {
		Map<String, String> hsProps = new Hashtable<String, String>();
		if (propacc != null) {
			for (String sPropName : propacc.getAllPropertyNames("FMESUBSCRIBERDATA")) {
				hsProps.put(sPropName,propacc.getProperty("FMESUBSCRIBERDATA",sPropName));					
			} 
		} 
		return hsProps;
	}	
	
	public static Subscription from(IFMESubscription config, TemporaryStorageManager tempstore) {
		return new Subscription(config, tempstore);
	}
	
	/**
	 * Creation happens first; if getSubscriber finds nothing for this type, the subscription comes
	 * back without the stored properties, and any FMEServerException from creation propagates.
	 */
	public IFMESubscription createIFMEConfiguration(IFMENotificationManager notifman) throws FMEServerException {
		IFMESubscription conf = notifman.createSubscription(getName(), 
																											   getType(), 
																											   getTopics());
		IFMESubscriber subscr = notifman.getSubscriber(getType());
		if (subscr != null) {
			IFMEPropertyAccessor paSrc = subscr.getPropertyAccessor();
			IFMEPropertyAccessor paDest = conf.getPropertyAccessor();
			copyProperties(paSrc,"FMESUBSCRIBERSCHEMA",paDest,"FMESUBSCRIBERDATA");		
		}
		return conf;
	}

	
	
	
	
	

	
}
