/*
 * Read view of a dataset and its feature types; its properties change only when a whole accessor
 * is passed to updatePropertyAccessor.
 */
package COM.elrolix.fmeserver.api;

import java.util.ArrayList;

/**
 * A source or destination dataset of a workspace.
 */
public interface IFMEDataset
{
	public String getName();
	public ArrayList<IFMEFeatureType> getFeatureTypes();
	public String getFormat();
	public String getLocation();
	public boolean isSource();
	public IFMEPropertyAccessor getPropertyAccessor();
	public void updatePropertyAccessor(IFMEPropertyAccessor propertyAccessor) throws FMEServerException;
}
