package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.request.MigrationRequestResource;
import COM.elrolix.fmeserver.parser.ParserUtils;
import COM.elrolix.utility.MessageLogger;

import java.io.File;
import java.util.Optional;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

/**
 * Drops and logs the presence of JSON workspaces in a migration import.
 */
public class UpgraderV2_76 extends BaseUpgrader
{
	@Override
	public String getBaseVersion()
	{
		return "2.75";
	}

	@Override
	public String getUpgradedVersion()
	{
		return "2.76";
	}

	@Override
	public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger, MigrationRequestResource resources) throws FMEServerException
	{
		/*
		Remove all JSON workspaces from the import archive
		They are dropped and omitted from the imported archive
		 */
		for(IFMEConfigurationItem repositoryItem : pkg.selectItems("categories/repository/repositories")) {
			// Each workspace must have at least one workspace_files entry; only the first file is
			// examined.
			for (IFMEConfigurationItem workspaceItem : repositoryItem.selectItems("workspaces")) {
				final File file = workspaceItem.getFiles("workspace_files").get(0).getFile();
				final Optional<String> line = ParserUtils.readFirstLine(file);
				// The type comes from the first line alone, matched exactly; an empty file gives
				// no line, so its workspace is kept.
				if (line.isPresent() && line.get().equals("# application/x-fme-json-workspace")) {
					// Workspace is of a type which is no longer supported
					logger.warn(IFMEServerInternalConstants.kResMigLogImportSkippingJsonWorkspace, workspaceItem.getName(), repositoryItem.getName());
					repositoryItem.removeItem(workspaceItem);
				}
			}
		}
	}
}
