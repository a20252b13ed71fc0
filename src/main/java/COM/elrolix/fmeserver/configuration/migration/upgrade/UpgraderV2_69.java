package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.packages.FMEPackage;
import COM.elrolix.fmeserver.api.packages.IFMEPackage;
import COM.elrolix.fmeserver.configuration.migration.FMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.FMEConfigurationItemFile;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.request.MigrationRequestResource;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.packages.ParsedPackage;
import COM.elrolix.utility.packages.SemVer;
import COM.elrolix.utility.tuples.Pair;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

/**
 * Converts fpkg files held in engine shared resources into package items, and project references
 * to them into package project items, from 2.68 to 2.69.
 */
public class UpgraderV2_69 extends BaseUpgrader {

    /**
     * SimpleDateFormat is not thread-safe, so this upgrader instance must not be used by several
     * threads at once.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * Set at the start of upgrade. Every helper that logs depends on that happening first.
     */
    private MessageLogger logger;

    @Override
    public String getBaseVersion() {
        return "2.68";
    }

    @Override
    public String getUpgradedVersion() {
        return "2.69";
    }

    /**
     * Collects the fpkgs under each shared resource file entry into highestVersionPackages, then
     * adds package items to packageCat.
     */
    private void convertFpkgFiles(
            IFMEConfigurationItem sharedResourceItem,
            IFMEConfigurationItem packageCat,
            Map<String, Pair<IFMEPackage, File>> highestVersionPackages
    ) {
        // Loop through shared resource files
        for (IFMEConfigurationItem item : sharedResourceItem.getItems("shared_resource_file_infos")) {
            // Get fpkgs from file
            List<File> files = getFpkgFiles(item);
            if (files.isEmpty()) { // if no fpkgs continue to next file
                continue;
            }

            // Check whether the directory holds only a single file
            boolean dirContainsOnlyOneFile = 1 == item.getFirstDirectory("shared_resource_dirs").getFile().listFiles().length;
            for (File file : files) {
                try {
                    File fpkgFile;
                    if (dirContainsOnlyOneFile) {
                        fpkgFile = file;
                    } else {
                        // Move fpkg file to a new directory
                        fpkgFile = moveFileToNewDirectory(item, file);
                    }
                    IFMEPackage newPackage = createFpkgFromFile(fpkgFile);
                    if (dirContainsOnlyOneFile) {
                        // Remove the fpkg item from the shared resource item list so that the fpkg doesn't get imported as a shared resource
                        sharedResourceItem.removeItem(item);
                    }
                    // If a package with the same id and an equal or higher version was already found, skip it
                    if (highestVersionPackages.containsKey(newPackage.getFormattedIdPair())) {
                        IFMEPackage existingFpkg = highestVersionPackages.get(newPackage.getFormattedIdPair()).getFirst();
                        if (SemVer.compareAsStrings(newPackage.getVersion(), existingFpkg.getVersion()) <= 0) {
                            continue;
                        }
                    }

                    highestVersionPackages.put(newPackage.getFormattedIdPair(), new Pair<>(newPackage, fpkgFile));
                } catch (FMEServerException e) {
                    // A file that fails to move or parse is skipped with a warning, and the
                    // remaining files are still processed.
                    logger.warn(e.toString());
                }
            }
        }

        // Iterate through map and add the packages to the package category item
        for (Pair<IFMEPackage, File> pair : highestVersionPackages.values()) {
            IFMEConfigurationItem newPackageItem = createItemFromFpkg(pair.getFirst(), pair.getSecond());
            packageCat.addItem(newPackageItem);
        }
    }

    /**
     * Move the {@link File} to a new directory and returns the File reference with the new location
     */
    private File moveFileToNewDirectory(IFMEConfigurationItem item, File file) throws FMEServerException {
        // The new directory is a randomly named sibling of the entry's first directory, so names
        // of moved files cannot collide.
        File parentPath = new File(item.getDirectories().get(0).getFile().getParent() + "/" + (UUID.randomUUID()));
        File targetFile = new File(parentPath, file.getName());

        // Ensure target directory is created
        parentPath.mkdirs();
        try {
            Files.move(file.toPath(), targetFile.toPath());
        } catch (IOException e) {
            // A failed move is logged with source, target and cause, then rethrown so the caller
            // skips this file.
            logger.warn(IFMEServerInternalConstants.kResMigLogUpgradeUnableToMoveFile, new Object[]{file.getPath(), targetFile.getPath(), e.getLocalizedMessage()});
            throw new FMEServerException(e);
        }
        return targetFile;
    }

    private IFMEConfigurationItem createItemFromFpkg(IFMEPackage fpkg, File file) {
        // The item name matches the highestVersionPackages key, and the file path comes from the
        // parsed package's canonical filename.
        IFMEConfigurationItem item = new FMEConfigurationItem("packages", fpkg.getFormattedIdPair());
        item.setStringAttribute("uid", fpkg.getUid());
        item.setStringAttribute("publisherUid", fpkg.getPublisherUid());
        item.setStringAttribute("name", fpkg.getName());
        item.setStringAttribute("version", fpkg.getVersion());
        item.setStringAttribute("filePath", fpkg.getFilePath());
        item.setLongAttribute("size", fpkg.getSize());
        item.setStringAttribute("created", sdf.format(fpkg.getCreated()));
        item.setStringAttribute("updated", sdf.format(fpkg.getLastUpdated()));
        String fpkgFilePath = fpkg.getFilePath();
        item.addFile(new FMEConfigurationItemFile("fpkg", fpkgFilePath, file));
        return item;
    }

    private static IFMEPackage createFpkgFromFile(File file) throws FMEServerException {
        ParsedPackage parsed = ParsedPackage.fromFpkg(file)
                .orElseThrow(() -> new FMEServerException(IFMEServerInternalConstants.kResMigLogCouldNotParsePackage, file.getPath()));
        // The size is the on-disk length of the file as found or moved.
        return new FMEPackage(parsed, parsed.getCanonicalFilename(), file.length());
    }

    private static List<File> getFpkgFiles(IFMEConfigurationItem item) {
        File[] files = item
                .getFirstDirectory("shared_resource_dirs")
                .getFile()
                .listFiles((dir, name) -> name.toLowerCase().endsWith(".fpkg"));
        // listFiles returns null when the path is not a readable directory; that case is treated
        // as no fpkgs.
        return files == null ? Collections.emptyList() : Arrays.asList(files);
    }

    private void updateSharedResourcesCategory(
            IFMEConfigurationItem sharedResourceCategory,
            IFMEConfigurationItem packageCategory,
            Map<String, Pair<IFMEPackage, File>> highestVersionPackages
    ) {
        if (sharedResourceCategory == null) {
            return;
        }

        sharedResourceCategory
                .getItems("shared_resources")
                .stream()
                .filter(sharedResourceItem -> sharedResourceItem.getName().equals("FME_SHAREDRESOURCE_ENGINE"))
                .forEach(item -> convertFpkgFiles(item, packageCategory, highestVersionPackages));
    }

    private void updateProjectCategory(IFMEConfigurationItem projectCategory) {
        if (projectCategory == null) {
            return;
        }

        for (IFMEConfigurationItem project : projectCategory.getItems("projects")) {
            // Only need to capture any possible packages that are configured in the project
            Set<String> foundPackages = new HashSet<>();
            // Remove the package item from the project item list so that the fpkg doesn't get imported as shared resource
            for(IFMEConfigurationItem projectItem : project.getItems()) {
                boolean isSharedEngineResource = projectItem.getAttribute("itemscope").getValue().equals("FME_SHAREDRESOURCE_ENGINE");
                boolean isPackageItem = projectItem.getAttribute("itemname").getValue().toLowerCase().endsWith(".fpkg");
                if (isSharedEngineResource && isPackageItem) {
                    project.removeItem(projectItem);
                    // Extract Package Name
                    Pattern packageRegexPattern = Pattern.compile("/(\\w*\\..*)-\\d+.\\d+.\\d+\\.(?i)fpkg");
                    Matcher matcher = packageRegexPattern.matcher(projectItem.getAttribute("itemname").getValue());
                    if (matcher.matches()) {
                        foundPackages.add(matcher.group(1));
                    } else {
                        // Names that do not fit the pattern are removed from the project without a
                        // replacement item, and a warning is logged.
                        logger.warn(IFMEServerInternalConstants.kResMigLogImportUnableToAddEnginePackageProjectItem, new Object[]{projectItem.getAttribute("itemname").getValue()});
                    }
                    matcher.reset();
                }
            }

            for (String packageName : foundPackages) {
                IFMEConfigurationItem packageProjectItem = createPackageProjectItem(packageName);
                project.addItem(packageProjectItem);
            }
        }
    }

    private IFMEConfigurationItem createPackageProjectItem(String itemName) {
        IFMEConfigurationItem packageProjectItem = new FMEConfigurationItem("project_items");
        packageProjectItem.setStringAttribute("itemtype", "PACKAGE");
        packageProjectItem.setStringAttribute("itemscope", "");
        packageProjectItem.setStringAttribute("itemname", itemName);
        return packageProjectItem;
    }

    /**
     * This method upgrades a fmwpkg (in it's expanded form) to 2.69.
     * Migrating to 2.69 means that any existing shared resource fpkg that are configured as fpkg based shared resources
     * will be automatically converted into `packages` and the shared resource item removed.
     *
     * Also, the project items that are found to be packages will be converted to package items instead of shared_resource items.
     *
     * @param pkg The FME Package that is being migrated
     * @param extractPath The location where the package will be expanded to
     * @param logger The logger for any messages
     * @param resources The resources needed to perform migrations
     * @throws FMEServerException
     */
    @Override
    public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger, MigrationRequestResource resources) throws FMEServerException {
        this.logger = logger;

        IFMEConfigurationItem sharedResourceCat = pkg.getItem("categories", "shared_resource");

        // Created before conversion so package items always have a parent. An empty category is
        // left if nothing converts.
        IFMEConfigurationItem packageCat = ensurePackageCatExists(pkg);

        // Map of packages by their formattedIdPair to determine if we should import this fpkg
        Map<String, Pair<IFMEPackage, File>> highestVersionPackages = new HashMap<>();

        updateSharedResourcesCategory(sharedResourceCat, packageCat, highestVersionPackages);

        updateProjectCategory(pkg.getItem("categories", "project"));
    }

    private IFMEConfigurationItem ensurePackageCatExists(IFMEConfigurationPackage pkg) {
        // Package cat might not exist so we are creating it if it doesn't
        IFMEConfigurationItem packageCat = pkg.getItem("categories", "package");
        if (packageCat == null) {
            packageCat = new FMEConfigurationItem("categories", "package");
            pkg.addItem(packageCat);
        }
        return packageCat;
    }
}
