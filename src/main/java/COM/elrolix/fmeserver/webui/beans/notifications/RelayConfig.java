/*
 * Represents a publication as a name, a publisher type, a topic list and its publisher data
 * properties, and converts between that form and the relay manager's objects. One path reads an
 * existing publication, copying its FMEPUBLISHERDATA values into the property map. The other path
 * asks the relay manager to create a publication and fills its data from the matching publisher's
 * schema through the shared copyProperties.
 */
package COM.elrolix.fmeserver.webui.beans.notifications;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.relay.IFMEPublication;
import COM.elrolix.fmeserver.api.relay.IFMEPublisher;
import COM.elrolix.fmeserver.api.relay.IFMERelayManager;
import COM.elrolix.utility.ds.FilteredCollection;
import COM.elrolix.web.upload.temp.TemporaryStorageManager;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

public class RelayConfig extends PubSubBase {


	public RelayConfig(TemporaryStorageManager tempstore) {
		super(tempstore);
	}
	
	public RelayConfig(TemporaryStorageManager tempstore, String name, String type, Collection<String> topics, Map<String,String> props) {
		super(tempstore,name,type,topics,props);
	}
	
	/**
	 * The publisher name becomes the type, and each assigned topic is turned into a new String by
	 * the filtered collection before the base constructor copies them into its own list.
	 */
	public RelayConfig(IFMEPublication config, TemporaryStorageManager tempstore) {
		this(
			tempstore,
			config.getName(), 
			config.getPublisherName(),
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
	 * A null accessor yields an empty map; because Hashtable rejects null values, a property whose
	 * value comes back null throws NullPointerException.
	 */
	private static Map<String, String> createMap(IFMEPropertyAccessor propacc) {
		Map<String, String> hsProps = new Hashtable<String, String>();
		if (propacc != null) {
			for (String sPropName : propacc.getAllPropertyNames("FMEPUBLISHERDATA")) {
				hsProps.put(sPropName,propacc.getProperty("FMEPUBLISHERDATA",sPropName));					
			} 
		} 
		return hsProps;
	}
	
	public static RelayConfig from(IFMEPublication config, TemporaryStorageManager tempstore)  {
		return new RelayConfig(config, tempstore);
	}
	
	
	/**
	 * The publication is created before properties are looked at, so if no publisher of this type
	 * exists the new publication is returned with none of the stored properties applied.
	 */
	public IFMEPublication createIFMERelayerConfiguration(IFMERelayManager relayman) throws FMEServerException {
		IFMEPublication conf = relayman.createPublication(getName(), 
																										   getType(), 
																										   getTopics());
		IFMEPublisher subscr = relayman.getPublisher(getType());
		if (subscr != null) {
			IFMEPropertyAccessor paSrc = subscr.getPropertyAccessor();
			IFMEPropertyAccessor paDest = conf.getPropertyAccessor();
			copyProperties(paSrc,"FMEPUBLISHERSCHEMA",paDest,"FMEPUBLISHERDATA");		
		}
		return conf;
	}

	
	
	
	
	

	
}
