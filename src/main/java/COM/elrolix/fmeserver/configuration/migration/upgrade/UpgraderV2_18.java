/*
 * Upgrades a configuration package from 2.17 to 2.18 by moving each shared resource's file records
 * into a directory tree on disk. For each shared resource with file info children, upgrade creates
 * a folder under the extract path's files directory and adds a new DIR root record for it with
 * path "/". It then converts each old record into that folder and drops it. Every target path is
 * checked by ensureWithinFolder before anything is created or moved.
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.FMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.FMEConfigurationItemFile;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItemFile;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.utility.MessageLogger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

class UpgraderV2_18 extends BaseUpgrader {
	/**
	 * These constants name the item type, the attribute names and the DIR value shared by the old
	 * records and the new root record.
	 */
	private static String srFileItemType = "shared_resource_file_infos";
	private static String srFileTypeAttrName = "filetype";
	private static String srFileTypeAttrDirValue = "DIR";
	private static String srFileAbsPathAttrName = "abspath";

	@Override
	public String getBaseVersion() {
		return "2.17";
	}

	@Override
	public String getUpgradedVersion() {
		return "2.18";
	}

	@Override
	public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger) throws FMEServerException {
		List<IFMEConfigurationItem> srItems = pkg.selectItems("/categories/shared_resource/shared_resources/*");
		for (IFMEConfigurationItem srItem : srItems) {
			List<IFMEConfigurationItem> fileInfoItems = srItem.getItems(srFileItemType);
			if (fileInfoItems != null && !fileInfoItems.isEmpty()) {
				// Create folder for shared resource files
				String folderName = UUID.randomUUID().toString();
				String folderPath = extractPath + File.separator + "files" + File.separator + folderName;
				File folder = new File(folderPath);
				folder.mkdirs();
				IFMEConfigurationItem item = new FMEConfigurationItem(srFileItemType, folderName);
				item.setStringAttribute(srFileTypeAttrName, srFileTypeAttrDirValue);
				item.setStringAttribute(srFileAbsPathAttrName, "/");
				IFMEConfigurationItemFile fileItem = new FMEConfigurationItemFile("shared_resource_dirs", "", folder);
				item.addDirectory(fileItem);
				srItem.addItem(item);

				// Convert old file schema to new file schema
				for (IFMEConfigurationItem fileInfoItem : fileInfoItems) {
					convertSharedResourceFileInfoSchema(fileInfoItem, folderPath, logger);
					srItem.removeItem(fileInfoItem);
				}
			}
		}
	}

	/**
	 * Converts one record recursively. A DIR record creates its directory and recurses into its
	 * child records, all resolved against the same root parentPath, so each abspath is read as a
	 * path from the resource root. Any other record moves each attached file to its target path. A
	 * failed move is logged with both paths and rethrown as FMEServerException, which propagates
	 * out of upgrade.
	 */
	private static void convertSharedResourceFileInfoSchema(IFMEConfigurationItem fileInfoItem, String parentPath,
			MessageLogger logger) throws FMEServerException {
		String type = fileInfoItem.getStringAttribute(srFileTypeAttrName);
		String absPath = fileInfoItem.getStringAttribute(srFileAbsPathAttrName);
		File targetFile = new File(parentPath + File.separator + absPath);
		ensureWithinFolder(targetFile, parentPath);

		if (type.equals(srFileTypeAttrDirValue)) {
			// Create an folder
			targetFile.mkdirs();

			// Move its children files/folders into the folder
			for (IFMEConfigurationItem childFileInfoItem : fileInfoItem.getItems(srFileItemType)) {
				convertSharedResourceFileInfoSchema(childFileInfoItem, parentPath, logger);
			}
		} else { // File type
			// Move its file into the folder
			for (IFMEConfigurationItemFile fileItem : fileInfoItem.getFiles("shared_resource_files")) {
				File file = fileItem.getFile();
				try {
					Files.move(file.toPath(), targetFile.toPath());
				} catch (IOException e) {
					logger.warn(IFMEServerInternalConstants.kResMigLogUpgradeUnableToMoveFile, new Object[] { file.getPath(), targetFile.getPath(), e.getLocalizedMessage() });
					throw new FMEServerException(e);
				}
			}

		}
	}

	/**
	 * Normalizes both paths to absolute form and throws when the target resolves outside
	 * parentPath. For example, an abspath of ../x becomes a sibling of the folder and is rejected.
	 */
	private static void ensureWithinFolder(File targetFile, String parentPath) throws FMEServerException {
		Path base = new File(parentPath).toPath().toAbsolutePath().normalize();
		Path target = targetFile.toPath().toAbsolutePath().normalize();
		if (!target.startsWith(base)) {
			throw new FMEServerException(new IOException("Path is outside of " + base + ": " + targetFile.getPath()));
		}
	}

}
