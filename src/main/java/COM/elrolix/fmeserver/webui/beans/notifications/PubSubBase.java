/*
 * Holds an editable configuration made of a name, a type, a topic list and a map of property
 * values, and writes those values into a server-side property accessor. Subclasses build one
 * either empty or from existing server values, and later call copyProperties to fill a destination
 * accessor against a source schema. In that copy, each schema property takes the stored value when
 * the map has its name, and otherwise takes the schema default if the destination is blank.
 * File-upload values are first resolved through the temporary storage manager.
 */
package COM.elrolix.fmeserver.webui.beans.notifications;

import COM.elrolix.fmeserver.api.IFMEProperty;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.utility.gui.DefaultGUITypeFactory;
import COM.elrolix.utility.gui.IGUIType;
import COM.elrolix.web.upload.temp.TemporaryStorageManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class PubSubBase {	
	
	
	private String name_;
	private String type_;
	private List<String> topics_;
	private final TemporaryStorageManager tempstore_;
	/**
	 * Final and never replaced, so setProperties merges into it and keys set earlier survive later
	 * calls.
	 */
	private final Map<String,Object> props_ = new HashMap<String,Object>();
	


	/**
	 * Topics are copied into a new ArrayList and props are copied by putAll, so later changes to
	 * the caller's collections do not reach this object; a null topics or props throws
	 * NullPointerException.
	 */
	protected PubSubBase(TemporaryStorageManager tempstore, String name, String type, 
																						   Collection<String> topics, Map<String,String> props) {
		tempstore_ = tempstore;
		name_ = name;
		props_.putAll(props);
		type_ = type;
		topics_ = new ArrayList<String>(topics);
	}

	/**
	 * Name, type and topics stay null and the property map stays empty until the setters are
	 * called.
	 */
	protected PubSubBase(TemporaryStorageManager tempstore) {
		tempstore_ = tempstore;
	}







	public String getType() {
		return type_;
	}

	public void setType(String type) {
		type_ = type;
	}

	public String getName() {
		return name_;
	}

	public void setName(String name) {
		name_ = name;
	}

	/**
	 * Returns the stored list itself, so edits by the caller change this object's topics.
	 */
	public List<String> getTopics() {
		return topics_;
	}

	/**
	 * Keeps the caller's list rather than copying it, unlike the full constructor.
	 */
	public void setTopics(List<String> topics) {
		topics_ = topics;
	}
	
	public Map<String,Object> getProperties() {
		return props_;
	}
	
	/**
	 * Adds or overwrites entries but never removes keys that are missing from hsProps.
	 */
	public void setProperties(Map<String,String> hsProps) {
		props_.putAll(hsProps);
	}


	
	
	
	
	
	
	
	
	/**
	 * For FILE_UPLOAD, a null value becomes "", and a value the temporary store can handle is
	 * replaced by the absolute path of its resource file. Any other value, and every non-upload
	 * type, passes through unchanged, including null.
	 */
	protected String setPropertyImpl(String sPropertyName, IGUIType.TypeName guitype, String sValue) {
		switch (guitype) {
		case FILE_UPLOAD:
			if ( sValue == null )
				return "";
			if ( TemporaryStorageManager.canHandle(sValue) )
				return tempstore_.findResourceFile(sValue).getAbsolutePath();
			return sValue;
		default:
			return sValue;
		}
	}		
	
	/**
	 * Does nothing if either accessor is null. Example: a schema property "to" with stored value
	 * "x" gets "x" written. If the map lacks "to" and the destination already holds "y", "y" is
	 * kept. If the destination is null or empty, the schema's own value is written.
	 */
	protected void copyProperties(IFMEPropertyAccessor paSrc, String sSrcPropSchemaName, IFMEPropertyAccessor paDest, String sDestPropSchemaName) {
		if ( paDest != null && paSrc != null ) {
			for ( IFMEProperty propSchema : paSrc.getAllPropertyObjects(sSrcPropSchemaName) ) {
				final String sPropName = propSchema.getName();
				final IGUIType.TypeName guitype = DefaultGUITypeFactory.determineType(propSchema.getAttribute("gui_type"));
				final String sPropertyValue0 = paDest.getProperty(sDestPropSchemaName, sPropName);
				// A key that is present wins even when its value is null; that null goes through
				// setPropertyImpl and becomes "" for uploads or stays null otherwise.
				if ( props_.containsKey(sPropName) ) {
					Object oProp = props_.get(sPropName);
					paDest.setProperty(sDestPropSchemaName, sPropName, setPropertyImpl(sPropName,guitype,oProp == null ? null : oProp.toString()));
				} else if ( sPropertyValue0 == null || sPropertyValue0.isEmpty() ) {
					paDest.setProperty(sDestPropSchemaName, sPropName, propSchema.getValue());		
				}
				// Attributes are copied after the value is set, and gui_type is written back as
				// the enum constant's name from determineType rather than the raw schema string.
				final String sFlagsAttr = propSchema.getAttribute("gui_flags");
				if ( sFlagsAttr != null )						
					paDest.getPropertyObject(sDestPropSchemaName, sPropName).setAttribute("gui_flags", sFlagsAttr);
				if ( guitype != null )
					paDest.getPropertyObject(sDestPropSchemaName, sPropName).setAttribute("gui_type", guitype.name());
				
			}
		}		
	}
	
}
