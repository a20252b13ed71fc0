package COM.elrolix.fmeserver.configuration.migration;

import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;

import java.io.File;
import java.util.Map;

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

	/** Project metadata written to the package as YAML, or null. */
	public Map<String, Object> getMetadata();

	public void setMetadata(Map<String, Object> metadata);

	public boolean hasMetadata();

	public String getReadme();

	public void setReadme(String readme);

	public boolean hasReadme();

	public File getIcon();

	public void setIcon(File icon);

	public boolean hasIcon();
}
