/*
 * Describes a service with an editable name, display name, description, URL pattern and enabled
 * flag, a read-only owner and shareability, and permissions for what may be registered to it. The
 * registration calls and updatePropertyAccessor are the only members that declare
 * FMEServerException.
 */
package COM.elrolix.fmeserver.api;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

public interface IFMEService extends IEncodable
{
	public String getName();
	public void setName(String name);
	
	public String getOwner();
	public UUID getOwnerID();
	
	public boolean isShareable();
	
    public String getDisplayName();
    public void setDisplayName(String displayName);
    
    public String getDescription();
    public void setDescription(String description);
    
    public String getURLPattern();
    public void setURLPattern(String urlPattern);
    
    public boolean getIsEnabled();
    public void setIsEnabled(boolean isEnabled);
    
    public IFMEPropertyAccessor getPropertyAccessor();
    public void updatePropertyAccessor(IFMEPropertyAccessor accessor) throws FMEServerException;

	public boolean getIsWorkspaceRegistrationAllowed();
	public void setIsWorkspaceRegistrationAllowed(boolean allowed);
	
	/**
	 * Registration permission is read and set per item type, in addition to the workspace flag
	 * above.
	 */
	public boolean getIsItemRegistrationAllowed(IFMEItem.ItemType type);
	public void setIsItemRegistrationAllowed(IFMEItem.ItemType type, boolean allowed);

	public ArrayList<IFMEItem> getRegisteredItems(Map<String, String> filter) throws FMEServerException;
	public boolean isItemRegistered(String path, String type) throws FMEServerException;
	public void registerItem(String path, String type) throws FMEServerException;
	/**
	 * Returns a boolean, unlike registerItem, so the caller learns the outcome of the
	 * deregistration.
	 */
	public boolean deregisterItem(String path, String type) throws FMEServerException;
}
