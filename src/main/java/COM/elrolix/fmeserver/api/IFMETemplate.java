/*
 * Exposes a read-only view of a template: its descriptive text, resources, file size, build and
 * save details, publishing user and versioning flag, with no setters. Being IEncodable, it can be
 * passed to the request message's append method.
 */
package COM.elrolix.fmeserver.api;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public interface IFMETemplate extends IEncodable
{
	public String getName();
	public String getTitle();
	public String getDescription();
	public ArrayList<IFMEResource> getResources();
	public long getFileSize();

	public String getCategory();
	public String getRequirements();
	public String getRequirementsKeyword();
	public String getUsage();
	public String getHistory();
	public String getLastSaveDate();
	public String getLastSaveBuild();
	public long getBuildNumber();
	public String getLegalTermsConditions();
	public IFMEPropertyAccessor getPropertyAccessor();
    public String getUserName();
    public UUID getUserID();
    public Date getLastPublishDate();
	public boolean getIsVersioned();

}
