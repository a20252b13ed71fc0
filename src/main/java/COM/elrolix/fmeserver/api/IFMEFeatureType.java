/*
 * Feature type with its attributes; its properties are read through an accessor and replaced as a
 * whole through updatePropertyAccessor.
 */
package COM.elrolix.fmeserver.api;

import java.util.ArrayList;

/**
 * A feature type of a dataset.
 */
public interface IFMEFeatureType
{
	public String getName();
	public String getDescription();
	public ArrayList<IFMEAttribute> getAttributes();
	public IFMEPropertyAccessor getPropertyAccessor();
	public void updatePropertyAccessor(IFMEPropertyAccessor propertyAccessor) throws FMEServerException;
}
