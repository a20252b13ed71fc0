/*
 * Holds a migration package's property accessor, which is given at construction, along with
 * optional metadata, readme text and an icon file that are set later. Each has-method reports
 * whether the matching field is non-null, so setting a field to null makes it count as absent.
 * Item-parent behaviour comes from FMEConfigurationItemParent.
 */
package COM.elrolix.fmeserver.configuration.migration;

import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;

import java.io.File;
import java.util.Map;

/**
 * Implementation for the interface {@link IFMEConfigurationPackage}
 */
public class FMEConfigurationPackage extends FMEConfigurationItemParent
		implements IFMEConfigurationPackage, IFMEConfigurationMigrationConstants
{

	/*===================================================================
	 * Members
	 *===================================================================*/
	/** Property map's accessor */
	private IFMEPropertyAccessor properties_;
	/**
	 * The metadata map is stored and returned by reference, so changes made through getMetadata
	 * change the package's metadata.
	 */
	private Map<String, Object> metadata_;
	private String readme_;
	private File icon_;

	/*===================================================================
	 * Constructor(s)
	 *===================================================================*/
	public FMEConfigurationPackage (IFMEPropertyAccessor propertyAccessor)
	{
		// The accessor is kept exactly as passed, and no method replaces it later.
		properties_ = propertyAccessor;
	}

	/*===================================================================
	 * Implemented IFMEConfigurationPackage methods
	 *===================================================================*/
	@Override
    public IFMEPropertyAccessor getProperties()
	{
		return properties_;
	}

	@Override
	public Map<String, Object> getMetadata()
	{
		return metadata_;
	}

	@Override
	public void setMetadata(Map<String, Object> metadata)
	{
		metadata_ = metadata;
	}

	@Override
	public boolean hasMetadata()
	{
		return metadata_ != null;
	}

	@Override
	public String getReadme()
	{
		return readme_;
	}

	@Override
	public void setReadme(String readme)
	{
		readme_ = readme;
	}

	@Override
	public boolean hasReadme()
	{
		return readme_ != null;
	}

	@Override
	public File getIcon()
	{
		return icon_;
	}

	@Override
	public void setIcon(File icon)
	{
		icon_ = icon;
	}

	@Override
	public boolean hasIcon()
	{
		return icon_ != null;
	}
}
