package COM.elrolix.fmeserver.configuration.migration;

import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;

/**
 * This interface represents a FME configuration package. The FME configuration package consists of one or more 
 * FME configuration items.
 */
public abstract interface IFMEConfigurationPackage extends IFMEConfigurationItemParent
{
	/**
	 * Get the package properties.
	 * 
	 * @return Package properties.
	 */
	public IFMEPropertyAccessor getProperties();
}
