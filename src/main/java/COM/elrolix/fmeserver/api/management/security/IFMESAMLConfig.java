package COM.elrolix.fmeserver.api.management.security;

import java.util.UUID;

/**
 * Represents the configuration for a SAML2 user authentication endpoint.
 */
public interface IFMESAMLConfig {

	/**
	 * Gets the unique ID for this SAML config.
	 *
	 * @return 	the ID.
	 */
	UUID getId();
	
	/**
	 * Gets the user-friendly name of the SAML config.
	 *
	 * @return 	the name.
	 */
	String getName();

	/**
	 * Gets whether this SAML configuration is signing request.
	 * @return  true if requests are signed
	 */
	boolean getSignRequests();

	/**
	 * Gets whether this SAML configuration is using a metadata file.
	 * @return	true if using metadata file.
	 */
	boolean getUseMetadataFile();

	/**
	 * Gets the metadata file.
	 *
	 * @return The metadata file as a byte array.
	 */
	byte[] getMetadataFile();

	/**
	 * Gets whether new users should be automatically added.
	 *
	 * @return 	true if new users will be auto-added, false otherwise.
	 */
	boolean getAutoAddNewUsers();
	
	/**
	 * Gets the unique ID of the role new users are given by default.
	 *
	 * @return 	the role unique ID.
	 */
	UUID getDefaultRole();
	
	/**
	 * Gets whether the SAML config is enabled.
	 *
	 * @return	true if enabled, false otherwise.
	 */
	boolean getEnabled();
	
	/**
	 * Gets the identity provider.
	 *
	 * @return 	the identity provider.
	 */
	IFMESAMLIdentityProvider getIdentityProvider();
	
	/**
	 * Gets the certificates.
	 *
	 * @return 	the certificates.
	 */
	IFMESAMLCertificates getCertificates();

	/**
	 * Gets the attribute map.
	 * 
	 * @return  the attribute map.
	 */
	IFMESAMLAttributeMap getAttributeMap();

	/**
	 * Sets the identity provider.
	 *
	 * @param	identityProvider	the new identity provider.
	 */
	void setIdentityProvider(IFMESAMLIdentityProvider identityProvider);
	
	/**
	 * Sets the certificates.
	 *
	 * @param	certificates 		the new certificates.
	 */
	void setCertificates(IFMESAMLCertificates certificates);

	/**
	 * Sets the attribute map.
	 * 
	 * @param	attribute	       the attribute map.                
	 */
	void setAttributeMap(IFMESAMLAttributeMap attribute);

	/**
	 * Sets the metadata file.
	 * 
	 * @param metadataBytes The file as a byte array.
	 */
	public void setMetadataFile(byte[] metadataBytes);
}
