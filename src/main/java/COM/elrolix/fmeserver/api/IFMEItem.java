package COM.elrolix.fmeserver.api;

import java.util.Date;
import java.util.UUID;

/**
 * An item (workspace, custom format, custom transformer or template) held in a repository.
 */
public interface IFMEItem extends IEncodable
{
	/**
	 * The kind of item, taken from the extension of its file name.
	 */
	public enum ItemType { UNKNOWN, WORKSPACE, CUSTOMFORMAT, CUSTOMTRANSFORM, TEMPLATE }

	public String getName();
	public String getRepositoryName();
	public ItemType getType();
	public String getTitle();
	public String getDescription();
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
	public long getVersion();
	public String getGUID();
	public boolean getIsDeprecated();
	public String getPriorGUIDs();
	public String getUserName();
	public UUID getUserID();
	public Date getLastPublishDate();
	public boolean getIsVersioned();
}
