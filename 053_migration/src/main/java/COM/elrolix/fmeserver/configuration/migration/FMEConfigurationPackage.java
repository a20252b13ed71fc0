package COM.elrolix.fmeserver.configuration.migration;

import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;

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

	/*===================================================================
	 * Constructor(s)
	 *===================================================================*/
	public FMEConfigurationPackage (IFMEPropertyAccessor propertyAccessor)
	{
		// The accessor is kept as given, not copied.
		properties_ = propertyAccessor;
	}

	/*===================================================================
	 * Implemented IFMEConfigurationPackage methods
	 *===================================================================*/
	@Override
    public IFMEPropertyAccessor getProperties()
	{
		// This returns the same accessor passed to the constructor, so property changes made
		// through it are shared with whoever supplied it.
		return properties_;
	}
}
