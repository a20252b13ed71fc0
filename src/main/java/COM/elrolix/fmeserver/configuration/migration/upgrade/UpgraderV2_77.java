package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.request.MigrationRequestResource;
import COM.elrolix.utility.MessageLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

/**
 * Updates project item names of PROJECT items from the project name to the project's UUID.
 */
public class UpgraderV2_77 extends BaseUpgrader
{
	@Override
	public String getBaseVersion()
	{
		return "2.76";
	}

	@Override
	public String getUpgradedVersion()
	{
		return "2.77";
	}

	@Override
	public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger, MigrationRequestResource resources) throws FMEServerException
	{
		// Maps each project's name attribute to the UUID its item is named by, e.g. item named by
		// UUID U with name "Roads" gives Roads to U.
		Map<String, UUID> projectUUIDs = new HashMap<>();

		// First we find all the names of the current projects
		for (IFMEConfigurationItem project : pkg.selectItems("categories/project/projects"))
		{
			// Projects whose item name is not a UUID are logged and left out of the map.
			Optional<UUID> projectUUID = getUUID(project.getName());
			if (projectUUID.isEmpty())
			{
				// Very bad if this happens
				logger.warn(IFMEServerInternalConstants.kResMigLogProjectHasNoID, project.getName());
				continue;
			}

			String projectName = project.getStringAttribute("name");
			projectUUIDs.put(projectName, projectUUID.get());
		}
		
		// Secondly we loop through item types that identify themselves as PROJECT and change the itemName to it's UUID
		for (IFMEConfigurationItem project : pkg.selectItems("categories/project/projects"))
		{
			// Runs only after the map is complete, since a PROJECT item may refer to a project
			// listed later.
			project.selectItems("project_items").stream().filter(projectItem -> projectItem.getStringAttribute("itemtype").equals(
							"PROJECT")).forEach(projectItem ->
			{
				String itemName = projectItem.getStringAttribute("itemname");

				// Doesn't need an updating if true; a project absent from the map keeps its name
				if (getUUID(itemName).isPresent() || !projectUUIDs.containsKey(itemName))
				{
					return;
				}

				projectItem.setStringAttribute("itemname", projectUUIDs.get(itemName).toString());
			});
		}
	}

	/**
	 * Safe wrapper for java UUID.fromString() to avoid unintended exception
	 *
	 * @param test String to parse as a UUID
	 * @return Optional UUID
	 */
	private Optional<UUID> getUUID(String test) {
		try
		{
			return Optional.of(UUID.fromString(test));
		} catch (IllegalArgumentException e) {
			return Optional.empty();
		}
	}
}
