/*
 * Reads, checks, merges and rewrites the email settings stored for a named subscription, and turns
 * them into plain maps. The settings live under the FMESUBSCRIBERDATA category. An update looks up
 * the subscription id, loads the stored set through getEmailSubscriptionPropertiesHelper and
 * overlays the caller's values with mergeProperties. It then deletes the stored rows and inserts
 * the merged set, encrypting the SMTP password on the way in. All methods are static and share no
 * state.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEProperty;
import COM.elrolix.fmeserver.api.FMEPropertyAccessor;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEProperty;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.database.FMEServerDBAccess;
import COM.elrolix.fmeserver.encryption.FMEEncryptionKeys;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessorDB;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class EmailSubscriptionUtils {
	
	/**
	 * Loads the stored properties of the named subscription.
	 * 
	 * @return the properties, or null if no subscription has that name
	 */
	public static IFMEPropertyAccessor getEmailSubscriptionPropertiesHelper(FMEServerDBAccess db, String subscriptionName) throws SQLException {    	
    	FMEPropertyAccessor properties = new FMEPropertyAccessor();
    	// The first column of the lookup row is the subscription id; with no row the method
    	// returns null before any property query runs.
    	try (ResultSet rsSubscriber = db.getSubscriptionIDByName(subscriptionName)) {
    		if (!rsSubscriber.next())
    			return null;
    		long subscriptionID = rsSubscriber.getLong(1);
    		try (ResultSet rsSubscriptionProps = db.getSubscriptionPropsByID(subscriptionID)) {
    			while(rsSubscriptionProps.next()) {
    				// Columns 2 to 5 of each property row are passed to the constructor in that
    				// order.
    				FMEProperty property = new FMEProperty(rsSubscriptionProps.getString(2),
    						rsSubscriptionProps.getString(3), 
    						rsSubscriptionProps.getString(4),
    						rsSubscriptionProps.getString(5));
    				properties.setProperty(property);
    				
    			}
    		}
    	}
    	return properties;    	
    }
	
	/**
	 * An email subscription is defined when both the SMTP server and its port are set.
	 */
	public static boolean isEmailSubscriptionDefined(IFMEPropertyAccessor properties) {
		// isEmpty treats both null and an empty string as missing, so a port stored as "" makes
		// the subscription count as undefined; properties itself must not be null.
		if( StringUtils.isEmpty(properties.getProperty("FMESUBSCRIBERDATA", "SMTP_SERVER")) ) {
			return false;
		}
		if( StringUtils.isEmpty(properties.getProperty("FMESUBSCRIBERDATA", "SMTP_SERVER_PORT")) ) {
			return false;
		}	
		
		return true;
		
	}

	/**
	 * Merges the given properties into the stored ones and rewrites them, encrypting the SMTP password.
	 * 
	 * @return false if no subscription has that name
	 */
	public static boolean updateEmailSubscriptionPropertiesHelper(
			FMEServerDBAccess db, IFMEEncryptionKeyAccessorDB keyAccessor, String subscriptionName, IFMEPropertyAccessor properties) throws FMEServerException, SQLException {
		
		long subscriptionID = 0;
		try (ResultSet rsSubscriptionID = db.getSubscriptionIDByName(subscriptionName)) {
			if (rsSubscriptionID.next()) {
				subscriptionID = rsSubscriptionID.getLong(1);
			} else
				return false;
		}
		
		// Reloading the stored set lets values the caller left out survive the delete-and-rewrite
		// below.
		IFMEPropertyAccessor origProperties = getEmailSubscriptionPropertiesHelper( db, subscriptionName);
		// From here properties is the stored accessor with the caller's values overlaid; caller
		// properties in any other category are dropped.
		properties = mergeProperties( properties, origProperties );
		
		// The delete has to follow the load above, or the merge would find nothing stored to keep.
		db.deleteSubscriptionPropsByID (subscriptionID );
		
		// Keys are fetched only when get() is first called, which happens only if a password
		// property is present.
		IFMEEncryptionKeyAccessorDB.LazyLoad<FMEEncryptionKeys> encryptionKeys = db.lazyLoadEncryptionKeys(keyAccessor);
		
		for( IFMEProperty property : properties.getAllPropertyObjects() ) {
			 Map<String, String> attribs = property.getAllAttributes();
			 String propertyValue = property.getValue();
			 // Matching is by name alone, whatever the property's category.
			 if( property.getName().equals("SMTP_SERVER_PASSWORD") ) { 
				 propertyValue = encryptionKeys.get().aesEncrypt(property.getValue());
			 }
				 
			 db.insertSubscriptionProp (
				subscriptionID,
				property.getCategory(),
				property.getName(), 
				propertyValue, 
						FMEProperty.encodeAttribsAsXML(attribs)
						); 
		}
		
		
		return true;
	}

	/**
	 * Copies the subscriber data properties of newProperties over oldProperties.
	 * 
	 * @return oldProperties
	 */
	public static IFMEPropertyAccessor mergeProperties(IFMEPropertyAccessor newProperties, IFMEPropertyAccessor oldProperties) {
		// Only name and value are copied, not attributes, and oldProperties is changed in place;
		// for example old {SMTP_SERVER=a, EMAIL_FROM=b} with new {SMTP_SERVER=c} gives
		// {SMTP_SERVER=c, EMAIL_FROM=b}.
		for( IFMEProperty property : newProperties.getAllPropertyObjects("FMESUBSCRIBERDATA") ) {
			oldProperties.setProperty("FMESUBSCRIBERDATA", property.getName(), property.getValue());
		}
		return oldProperties;
	}

	/**
	 * Builds subscriber data properties from the non-null arguments.
	 */
	public static IFMEPropertyAccessor createEmailSubscriptionProperties(
			String smtpServer, String smtpServerPort, String smtpAccount, String smtpServerPassword, String smtpServerSecurity, String emailFrom, String emailSubject) {
		FMEPropertyAccessor properties = new FMEPropertyAccessor();
		// A null argument adds no property, so after a merge the stored value is kept; an empty
		// string is still added.
		if( smtpServer != null ) properties.setProperty("FMESUBSCRIBERDATA", "SMTP_SERVER", smtpServer);
		if( smtpServerPort != null ) properties.setProperty("FMESUBSCRIBERDATA", "SMTP_SERVER_PORT", smtpServerPort);
		if( smtpAccount != null ) properties.setProperty("FMESUBSCRIBERDATA", "SMTP_SERVER_ACCOUNT", smtpAccount);
		if( smtpServerPassword != null ) properties.setProperty("FMESUBSCRIBERDATA", "SMTP_SERVER_PASSWORD", smtpServerPassword);
		if( smtpServerSecurity != null ) properties.setProperty("FMESUBSCRIBERDATA", "SMTP_SERVER_SECURITY", smtpServerSecurity);
		if( emailFrom != null ) properties.setProperty("FMESUBSCRIBERDATA", "EMAIL_FROM", emailFrom);
		if( emailSubject != null ) properties.setProperty("FMESUBSCRIBERDATA", "EMAIL_SUBJECT", emailSubject);
		return properties;
	}

	public static Map<String, Object> convertPropertiesToMap(IFMEPropertyAccessor properties) {
		// Hashtable rejects null keys and values, so a subscriber property with a null value
		// throws NullPointerException here; a null accessor yields an empty map.
		Map<String, Object> map = new Hashtable<String, Object>();
		if(properties != null) {
			for(IFMEProperty prop : properties.getAllPropertyObjects("FMESUBSCRIBERDATA")) {
				map.put(prop.getName(), (Object)(prop.getValue()));
			}
		}
		return map;
	}
}
