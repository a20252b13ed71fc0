/*
 * Converts configuration packages between an in-memory item tree and a zip archive of XML, YAML
 * and copied files. On export, toZip writes properties.xml, data.xml and the optional metadata,
 * readme and icon, then walks every item depth-first, copying each file and directory under a
 * numbered "files/" entry and recording URI-to-entry pairs in a FileContext map that is written
 * last as files.map. On import, fromZip parses the two XML entries with dom4j into a package,
 * loads files.map back into a FileContext, and walks the items again to extract each file or
 * folder under a temporary path. The XPath constants fix the XML nesting that both directions must
 * agree on.
 */
package COM.elrolix.fmeserver.configuration.migration;

import COM.elrolix.fmeserver.api.FMEPropertyAccessor;
import COM.elrolix.fmeserver.api.IFMEProperty;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.configuration.migration.FMEConfigurationFilter;
import COM.elrolix.fmeserver.api.configuration.migration.IFMEConfigurationFilter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.Deflater;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SystemUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.yaml.snakeyaml.Yaml;

/**
 * Factory Methods for the Configuration Package classes.
 */
public class FMEConfigurationPackageFactory {

    /**
     * The version of the Configuration Package format.
     */
    public static final String kConfigurationPackageFormatVersion = "1.0";

    /**
     * Name of the root element that serializePackage creates.
     */
    private static final String kConfigPackage = "package";

    /**
     * Items are nested as itemtypes/itemtype/items/item; an itemtype groups the items of one type
     * under its own name child.
     */
    private static final String kConfigItemTypes = "itemtypes";
    private static final String kConfigItemType = "itemtype";
    private static final String kConfigItems = "items";
    private static final String kConfigItem = "item";

    /**
     * Files use the same four-level nesting as items, grouped by file type.
     */
    private static final String kConfigFileTypes = "filetypes";
    private static final String kConfigFileType = "filetype";
    private static final String kConfigFiles = "files";
    private static final String kConfigFile = "file";

    /**
     * Directories are grouped by type in the same way as files.
     */
    private static final String kConfigDirTypes = "dirtypes";
    private static final String kConfigDirType = "dirtype";
    private static final String kConfigDirs = "dirs";
    private static final String kConfigDir = "dir";

    /**
     * Each item attribute is an attribute element under attributes, holding either one value or a
     * values list of value children.
     */
    private static final String kConfigAttributes = "attributes";
    private static final String kConfigAttribute = "attribute";
    private static final String kConfigValues = "values";

    private static final String kConfigElementFileName = "filename";
    private static final String kConfigElementName = "name";
    private static final String kConfigElementType = "type";
    private static final String kConfigElementValue = "value";

    /**
     * Properties are serialized as properties/property, each with category, name and value
     * children.
     */
    private static final String kConfigProperties = "properties";
    private static final String kConfigProperty = "property";
    private static final String kConfigElementCategory = "category";

    private static final String kConfigFilter = "filter";

    /**
     * The "./" prefix makes an XPath relative to the context node, so it matches only that node's
     * direct children.
     */
    private static final String kXPathNode = "./";
    private static final String kXPathSplit = "/";

    /**
     * Relative path from an item parent to its items; it only reaches items exactly one itemtypes
     * chain below the node, and deeper items are reached by recursion in buildItemFromXML.
     */
    private static final String kXPathConfigItemNode = kConfigItemTypes + kXPathSplit + kConfigItemType + kXPathSplit
            + kConfigItems + kXPathSplit + kConfigItem;
    private static final String kXPathConfigFileNode = kConfigFileTypes + kXPathSplit + kConfigFileType + kXPathSplit
            + kConfigFiles + kXPathSplit + kConfigFile;
    private static final String kXPathConfigDirNode = kConfigDirTypes + kXPathSplit + kConfigDirType + kXPathSplit
            + kConfigDirs + kXPathSplit + kConfigDir;

    private static final String kXPathAttributeNode = kConfigAttributes + kXPathSplit + kConfigAttribute;
    private static final String kXPathValuesNode = kXPathNode + kConfigValues;
    private static final String kXPathValueNode = kXPathNode + kConfigElementValue;
    /**
     * The union matches property elements either directly under the given element or one level
     * down inside a properties child.
     */
    private static final String kXPathPropertyNodes = kConfigProperties + kXPathSplit + kConfigProperty + "|"
            + kConfigProperty;

    /**
     * Every copied file or directory is stored under this archive folder.
     */
    private static final String kFilesFolder = "files";
    private static final String kDataFile = "data.xml";

    /**
     * Text entry of alternating lines: an item-file URI followed by its archive entry name.
     */
    private static final String kFileMapFile = "files.map";
    private static final String kPropertiesFile = "properties.xml";
    private static final String kMetadataFile = "project.yml";
    private static final String kReadmeFile = "README.md";
    private static final String kIconFile = "icon.png";

    private static final String kUTF8Encoding = "UTF-8";

    /**
     * Sentinel telling addZipEntry to leave the entry size unset.
     */
    private static final int kFileSizeNotAvailable = -1;

    /**
     * Creates a {@link IFMEConfigurationPackage} from a Zip file.
     *
     * @param smcFile
     *            The Zip file to build the package from.
     * @param tmpPath
     *            A temporary path where the unzipped files are put and
     *            contained standalone.
     * @return A {@link IFMEConfigurationPackage} representation of the unzipped
     *         Zip input file.
     * @throws FMEConfigurationException
     *             If files could not be extracted from the archive.
     */
    public static IFMEConfigurationPackage fromZip(File smcFile, String tmpPath) throws FMEConfigurationException {

        // The archive stays open for the whole import because the FileContext extraction reads
        // from it; properties are parsed first since buildPackage needs the accessor.
        try (ZipFile zipFile = new ZipFile(smcFile)) {
            FileContext context = new FileContext(tmpPath, zipFile);
            String accessorStr = getZipEntryAsString(zipFile, kPropertiesFile);
            IFMEPropertyAccessor propAccessor = buildProperties(accessorStr);

            String packageStr = getZipEntryAsString(zipFile, kDataFile);
            IFMEConfigurationPackage pack = buildPackage(packageStr, propAccessor);

            String infoMapFile = getZipEntryAsString(zipFile, kFileMapFile);
            // Lines are read in pairs; for "u1\nfiles/0_a\n" the split gives ["u1", "files/0_a"]
            // and one pair, and the i + 1 bound drops an unpaired last line.
            String[] entries = infoMapFile.split("\n");
            for (int i = 0; i + 1 < entries.length; i += 2) {
                context.fileMap.put(entries[i], entries[i + 1]);
            }

            // The file map must be filled before this walk, since every extraction looks up its
            // entry name there.
            for (IFMEConfigurationItem item : pack.getItems()) {
                extractFiles(context, item);
            }
            return pack;
        } catch (Exception e) {
            throw new FMEConfigurationException(e);
        }
    }

    /**
     * Extracts the names of the top-level items of a package from a Zip file.
     *
     * @param smcFile
     *            The Zip file to read the item names from.
     * @return The names of the top-level items in the package.
     * @throws FMEConfigurationException
     *             If files could not be extracted from the archive.
     */
    public static List<String> extractFilter(File smcFile) throws FMEConfigurationException {

        // Parses the same two XML entries as fromZip but extracts no files; only names of the
        // package's top-level items are returned, in getItems order.
        try (ZipFile zipFile = new ZipFile(smcFile)) {
            List<String> filters = new ArrayList<>();
            String accessorStr = getZipEntryAsString(zipFile, kPropertiesFile);
            IFMEPropertyAccessor propAccessor = buildProperties(accessorStr);

            String packageStr = getZipEntryAsString(zipFile, kDataFile);
            IFMEConfigurationPackage pack = buildPackage(packageStr, propAccessor);
            for (IFMEConfigurationItem item : pack.getItems()) {
                filters.add(item.getName());
            }

            return filters;
        } catch (Exception e) {
            throw new FMEConfigurationException(e);
        }
    }

    /**
     * Reads the whole named entry into memory, decoded as UTF-8.
     */
    private static String getZipEntryAsString(ZipFile zipFile, String zipEntryName) throws FMEConfigurationException {
        ZipArchiveEntry zipEntry = zipFile.getEntry(zipEntryName);

        try (InputStream iStream = zipFile.getInputStream(zipEntry)) {
            return IOUtils.toString(iStream, kUTF8Encoding);
        } catch (IOException e) {
            throw new FMEConfigurationException(e);
        }
    }

    /**
     * Shared walk state: import uses path, zip and fileMap; export uses count and fileMap.
     */
    static class FileContext {
        String path;
        ZipFile zip;
        /**
         * Incremented once per exported file or directory and used as a prefix that keeps entry
         * names unique.
         */
        int count = 0;
        /**
         * Keys are item-file URIs, values are archive entry names; toZip fills it and fromZip
         * rebuilds it from files.map.
         */
        Map<String, String> fileMap = new HashMap<String, String>();

        FileContext(String path, ZipFile zipFile) {
            this.path = path;
            this.zip = zipFile;
        }

        /**
         * Used by toZip, which needs only the counter and the map.
         */
        FileContext() {
        }
    }

    /**
     * Depth-first walk: an item's files, then its directories, then its child items, each resolved
     * through the shared file map.
     */
    private static void extractFiles(FileContext context, IFMEConfigurationItem item) throws FMEConfigurationException {
        for (IFMEConfigurationItemFile itemFile : item.getFiles()) {
            extractFile(context, itemFile);
        }

        for (IFMEConfigurationItemFile itemDir : item.getDirectories()) {
            extractFolder(context, itemDir);
        }

        for (IFMEConfigurationItem child : item.getItems()) {
            extractFiles(context, child);
        }
    }

    private static void extractFolder(FileContext context, IFMEConfigurationItemFile itemFile)
            throws FMEConfigurationException {
        // The folder is created even if it has no entries, so an exported empty directory comes
        // back as an existing folder.
        String zipFolderName = context.fileMap.get(itemFile.getURI());
        File folder = resolveInPath(context.path, zipFolderName);
        folder.mkdirs();
        itemFile.setFile(folder);

        // All entries under the folder's archive name are collected and recreated at the same
        // relative names below the base path.
        List<ZipArchiveEntry> zipEntries = searchFolderEntriesInZip(context.zip, zipFolderName);

        // extract the folder's entries
        for (ZipArchiveEntry zipEntry : zipEntries) {
            File file = resolveInPath(context.path, zipEntry.getName());
            // Names ending in "/" are directory entries, such as the ones addPathToZip writes for
            // empty folders.
            if (zipEntry.getName().endsWith("/")) {
                file.mkdirs();
            } else {
                ensureParentDirsExist(file);
                unzipFile(file, context.zip, zipEntry);
            }
        }
    }

    /**
     * Linear scan of every archive entry, matching on a plain string prefix of the name with no
     * separator appended.
     */
    private static List<ZipArchiveEntry> searchFolderEntriesInZip(ZipFile zip, String folder) {
        List<ZipArchiveEntry> zipEntries = new ArrayList<ZipArchiveEntry>();
        Enumeration<? extends ZipArchiveEntry> entries = zip.getEntries();
        while (entries.hasMoreElements()) {
            ZipArchiveEntry entry = entries.nextElement();
            String name = entry.getName();
            if (name.startsWith(folder)) {
                zipEntries.add(entry);
            }
        }
        return zipEntries;
    }

    private static void extractFile(FileContext context, IFMEConfigurationItemFile itemFile)
            throws FMEConfigurationException {
        // The archive entry name comes from the URI mapping loaded from files.map.
        String filename = context.fileMap.get(itemFile.getURI());
        File file = resolveInPath(context.path, filename);
        ensureParentDirsExist(file);

        // If the exact name is absent, the lookup is retried with the other separator: "files/0_a"
        // is tried as "files\0_a", and a name with no "/" has its backslashes turned into slashes.
        ZipArchiveEntry entry = context.zip.getEntry(filename);
        if (entry == null) {
            if (filename.contains("/")) {
                entry = context.zip.getEntry(filename.replace("/", "\\"));
            } else {
                entry = context.zip.getEntry(filename.replace("\\", "/"));
            }
        }

        unzipFile(file, context.zip, entry);
        // The item file is pointed at the extracted copy only after the bytes are written.
        itemFile.setFile(file);
    }

    /**
     * Joins the name onto the base path and canonicalizes both; the result is rejected unless it
     * equals the base or lies inside it. With base /tmp/x, the name "../y" resolves to /tmp/y,
     * which does not start with "/tmp/x/", so an exception is thrown.
     */
    private static File resolveInPath(String basePath, String name) throws FMEConfigurationException {
        File file = new File(basePath + File.separator + name);
        String base;
        String target;
        try {
            base = new File(basePath + File.separator).getCanonicalPath();
            target = file.getCanonicalPath();
        } catch (IOException e) {
            throw new FMEConfigurationException(e);
        }
        // Appending the separator stops a sibling such as /tmp/xy from passing as inside /tmp/x,
        // while a root path that already ends with one is left alone.
        String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!target.equals(base) && !target.startsWith(basePrefix)) {
            throw new FMEConfigurationException(
                    new IOException("Entry is outside of the extraction folder: " + name));
        }
        return file;
    }

    private static void unzipFile(File outFile, ZipFile zip, ZipArchiveEntry zipEntry) throws FMEConfigurationException {
        // An existing file at outFile is overwritten; both streams are closed before the mode
        // check below.
        try (OutputStream oStream = new FileOutputStream(outFile); InputStream iStream = zip.getInputStream(zipEntry)) {
            IOUtils.copy(iStream, oStream);
        } catch (IOException e) {
            throw new FMEConfigurationException(e);
        }

        // 0x40 is the owner-execute bit of the Unix mode, set on export by addZipEntry's 0700 for
        // executable files; the flag is restored only on Unix hosts.
        if (SystemUtils.IS_OS_UNIX && (zipEntry.getUnixMode() & 0x40) != 0) {
            try {
                outFile.setExecutable(true);
            } catch (SecurityException e) {
                // likely we have no permissions to change this file, ignore
            }
        }
    }

    /**
     * Creates a {@link IFMEPropertyAccessor} from a XML {@link Element}.
     * <p>
     * The XML element can be of the form:<br>
     * {@code <properties>...</properties>} or<br>
     * {@code <property>...</property>}
     * </p>
     *
     * @param accessorNode
     *            The XML {@link Element} representing the property accessor.
     * @return A {@link IFMEPropertyAccessor} representation of the given XML
     *         element.
     */
    public static IFMEPropertyAccessor buildProperties(Element accessorNode) {
        // Each matched property node adds one entry; a missing name or value child yields an empty
        // string.
        FMEPropertyAccessor accessor = new FMEPropertyAccessor();
        for (Node pNode : accessorNode.selectNodes(kXPathPropertyNodes)) {
            String propName = getChildNodeText(kConfigElementName, pNode);
            String propValue = getChildNodeText(kConfigElementValue, pNode);
            String category = getChildNodeText(kConfigElementCategory, pNode);
            // A property with no category element is stored under CONFIG_MIGRATION.
            if (category.isEmpty()) {
                category = "CONFIG_MIGRATION";
            }
            accessor.setProperty(category, propName, propValue);
        }
        return accessor;
    }

    /**
     * Creates a {@link IFMEConfigurationFilter} from a XML {@link Element}.
     * <p>
     * The XML element can be of the form:<br>
     * {@code <filter>...</filter>}
     * </p>
     *
     * @param filterNode
     *            The XML {@link Element} representing the filter.
     * @return A {@link IFMEConfigurationFilter} representation of the given XML
     *         element.
     */
    public static IFMEConfigurationFilter buildFilter(Node filterNode) {
        // The filter's name comes from its name child, and each direct filter child is built
        // recursively as a child filter, so the result mirrors the XML tree to any depth.
        FMEConfigurationFilter filter = new FMEConfigurationFilter(getChildNodeText(kConfigElementName, filterNode));
        for (Node pNode : filterNode.selectNodes(kConfigFilter)) {
            filter.add(buildFilter(pNode));
        }
        return filter;
    }

    /**
     * Parse errors surface as DocumentException; fromZip and extractFilter wrap them.
     */
    private static IFMEPropertyAccessor buildProperties(String propertyAccessorStr) throws Exception {
        Document doc = DocumentHelper.parseText(propertyAccessorStr);
        return buildProperties(doc.getRootElement());
    }

    private static IFMEConfigurationPackage buildPackage(String packageXML, IFMEPropertyAccessor propertyAccessor)
            throws FMEConfigurationException {

        Document doc;
        try {
            doc = DocumentHelper.parseText(packageXML);
        } catch (DocumentException e) {
            throw new FMEConfigurationException(e);
        }
        return buildPackage(doc.getRootElement(), propertyAccessor);
    }

    /**
     * Creates a {@link IFMEConfigurationPackage} from a XML {@link Element}.
     * <p>
     * The XML element can be of the form:<br>
     * {@code <package>...</package>}
     * </p>
     *
     * @param packageNode
     *            The XML {@link Element} representing the package.
     * @param propertyAccessor
     *            The {@link IFMEPropertyAccessor} to put in the built package.
     * @return A {@link IFMEConfigurationPackage} representation of the given XML
     *         element.
     */
    public static IFMEConfigurationPackage buildPackage(Node packageNode, IFMEPropertyAccessor propertyAccessor) {
        // Only the items reachable through the itemtypes chain under the node are added; the
        // accessor is handed in as it stands.
        IFMEConfigurationPackage pkg = new FMEConfigurationPackage(propertyAccessor);
        pkg.addItems(buildItemsFromXML(packageNode));
        return pkg;
    }

    /**
     * Creates a {@link IFMEConfigurationItem} from a XML string.
     * <p>
     * The XML element can be of the form:<br>
     * {@code <item>...</item>}
     * </p>
     *
     * @param itemXml
     *            The XML string representing the item.
     * @return A {@link IFMEConfigurationItem} representation of the given XML
     *         element.
     * @throws FMEConfigurationException
     *             If an error occurred while parsing the XML string.
     */
    public static IFMEConfigurationItem buildItem(String itemXml) throws FMEConfigurationException {
        Document doc;
        try {
            // The root element of the string is treated as the item itself, not as an item parent.
            doc = DocumentHelper.parseText(itemXml);
        } catch (DocumentException e) {
            throw new FMEConfigurationException(e);
        }

        return buildItemFromXML(doc.getRootElement());
    }

    /**
     * Items come back in document order, each built with all of its nested content.
     */
    private static List<IFMEConfigurationItem> buildItemsFromXML(Node parentNode) {
        return parentNode.selectNodes(kXPathConfigItemNode).stream()
                .map(node -> buildItemFromXML(node))
                .collect(Collectors.toList());
    }

    private static IFMEConfigurationItem buildItemFromXML(Node itemNode) {
        // A missing name or type child gives an empty string, never null.
        String name = getChildNodeText(kXPathNode + kConfigElementName, itemNode);
        String type = getChildNodeText(kXPathNode + kConfigElementType, itemNode);
        FMEConfigurationItem item = new FMEConfigurationItem(type, name);

        for (Node attributeNode : itemNode.selectNodes(kXPathAttributeNode)) {
            String aName = getChildNodeText(kXPathNode + kConfigElementName, attributeNode);
            String aType = getChildNodeText(kXPathNode + kConfigElementType, attributeNode);

            // The presence of a values element chooses the list constructor, even when it holds no
            // value children; otherwise the single value child is read.
            Node valuesNode = attributeNode.selectSingleNode(kXPathValuesNode);
            FMEConfigurationItemAttribute attribute;
            if (valuesNode == null) {
                String aValue = getChildNodeText(kXPathValueNode, attributeNode);
                attribute = new FMEConfigurationItemAttribute(aType, aName, aValue);
            } else {
                List<String> aValues = valuesNode.selectNodes(kXPathValueNode).stream()
                        .map(value -> value.getText())
                        .collect(Collectors.toList());
                attribute = new FMEConfigurationItemAttribute(aType, aName, aValues);
            }
            item.setAttribute(attribute);
        }

        // Files and directories share one builder; they differ only in the XPath used to select
        // them.
        item.addFiles(buildFilesFromXML(itemNode));
        item.addDirectories(buildDirectoriesFromXML(itemNode));

        // Recursion through the same itemtypes path builds nested items at every depth.
        item.addItems(buildItemsFromXML(itemNode));
        return item;
    }

    private static List<IFMEConfigurationItemFile> buildFilesFromXML(Node itemNode) {
        return itemNode.selectNodes(kXPathConfigFileNode).stream()
                .map(node -> buildFileFromXML(node))
                .collect(Collectors.toList());
    }

    private static List<IFMEConfigurationItemFile> buildDirectoriesFromXML(Node itemNode) {
        return itemNode.selectNodes(kXPathConfigDirNode).stream()
                .map(node -> buildFileFromXML(node))
                .collect(Collectors.toList());
    }

    private static IFMEConfigurationItemFile buildFileFromXML(Node fileNode) {
        String type = getChildNodeText(kXPathNode + kConfigElementType, fileNode);
        String name = getChildNodeText(kXPathNode + kConfigElementName, fileNode);
        String fileName = getChildNodeText(kXPathNode + kConfigElementFileName, fileNode);

        // This File is a placeholder from the XML; import replaces it with the extracted copy
        // through setFile.
        return new FMEConfigurationItemFile(type, name, new File(fileName));
    }

    /**
     * Returns the text of the first match, or an empty string when nothing matches, so callers can
     * test isEmpty without null checks.
     */
    private static String getChildNodeText(String nodeName, Node node) {
        Node tmpNode = node.selectSingleNode(nodeName);
        return tmpNode == null ? "" : tmpNode.getText();
    }

    /**
     * Outputs the given package to the given file in a .smc format (a zip of a
     * set of XML files).
     *
     * @param pkg
     *            The package to write in zip.
     * @param smcFile
     *            The File to write the Zip package in.
     * @throws FMEConfigurationException
     *             If an {@link IOException} occurs.
     */
    public static void toZip(IFMEConfigurationPackage pkg, File smcFile) throws FMEConfigurationException {
        // Try-with-resources closes the zip stream before the file stream, so the archive is
        // finished before the file is closed.
        try (FileOutputStream fileOut = new FileOutputStream(smcFile);
                ZipArchiveOutputStream zipOut = new ZipArchiveOutputStream(fileOut);) {

            // no compression
            zipOut.setLevel(Deflater.NO_COMPRESSION);

            // fromZip reads every entry by name, so entry order in the archive does not affect
            // import.
            String xml = serializeProperties(pkg.getProperties());
            addStringToZip(zipOut, xml, kPropertiesFile);

            xml = serializePackage(pkg);
            addStringToZip(zipOut, xml, kDataFile);

            if (pkg.hasMetadata()) {
                String metadataString = serializeMetadata(pkg.getMetadata());
                addStringToZip(zipOut, metadataString, kMetadataFile);
            }

            if (pkg.hasReadme()) {
                String readme = pkg.getReadme();
                addStringToZip(zipOut, readme, kReadmeFile);
            }

            if (pkg.hasIcon()) {
                File icon = pkg.getIcon();
                try (InputStream iconStream = new FileInputStream(icon)) {
                    addZipEntry(zipOut, iconStream, kIconFile);
                }
            }

            // A fresh context starts the counter at zero for every export.
            FileContext fileContext = new FileContext();
            for (IFMEConfigurationItem item : pkg.getItems()) {
                addItemFilesToZip(fileContext, item, zipOut);
            }

            // files.map is written last because the map is only complete after the item walk; each
            // pair becomes two lines, the format fromZip splits on "\n", and HashMap order does
            // not matter because pairs are read independently.
            StringBuilder fileMap = new StringBuilder();
            for (Map.Entry<String, String> filePair : fileContext.fileMap.entrySet()) {
                fileMap.append(filePair.getKey());
                fileMap.append("\n");
                fileMap.append(filePair.getValue());
                fileMap.append("\n");
            }
            addStringToZip(zipOut, fileMap.toString(), kFileMapFile);
        } catch (IOException e) {
            throw new FMEConfigurationException(e);
        }
    }

    /**
     * Serializes an {@link IFMEConfigurationFilter} to a XML {@link Element}
     *
     * @param filter
     *            a previously created filter
     * @return the XML {@link Element} representing the filter argument
     */
    public static Element serializeFilterElement(IFMEConfigurationFilter filter) {
        // Inverse of buildFilter: a name child plus one nested filter element per child,
        // recursively.
        Element elem = DocumentHelper.createElement(kConfigFilter);
        addElement(elem, kConfigElementName, filter.getName());

        for (IFMEConfigurationFilter filterChild : filter.getChildren()) {
            elem.add(serializeFilterElement(filterChild));
        }

        return elem;
    }

    /**
     * Serializes an {@link IFMEPropertyAccessor} to an XML string
     *
     * @param propAccessor
     *            a previously created property accessor
     * @return an XML string representation of the property accessor argument
     */
    private static String serializeProperties(IFMEPropertyAccessor propAccessor) {
        Element elem = DocumentHelper.createElement(kConfigProperties);
        Document doc = DocumentHelper.createDocument(elem);
        // A property's category is written explicitly, so reading it back does not fall back to
        // the default.
        for (IFMEProperty prop : propAccessor.getAllPropertyObjects()) {
            Element propElem = elem.addElement(kConfigProperty);

            addElement(propElem, kConfigElementCategory, prop.getCategory());
            addElement(propElem, kConfigElementName, prop.getName());
            addElement(propElem, kConfigElementValue, prop.getValue());
        }

        // Pretty-printed output is written to memory and decoded as UTF-8.
        OutputFormat format = OutputFormat.createPrettyPrint();
        try (ByteArrayOutputStream os = new ByteArrayOutputStream();) {

            XMLWriter writer = new XMLWriter(os, format);
            writer.write(doc);
            return new String(os.toByteArray(), kUTF8Encoding);
        } catch (IOException e) {
            // If writing fails, the compact dom4j form of the same document is returned instead.
            return doc.asXML();
        }
    }

    /**
     * Serializes an {@link IFMEConfigurationPackage} to an XML string
     *
     * @param pkg
     *            a previously created package
     * @return a XML string representation of the package argument
     */
    public static String serializePackage(IFMEConfigurationPackage pkg) {
        Element root = DocumentHelper.createElement(kConfigPackage);
        Document doc = DocumentHelper.createDocument(root);

        // false keeps every top-level item, named or not.
        serializeItemParent(root, pkg, false);

        return doc.asXML();
    }

    private static void serializeItemParent(Element parent, IFMEConfigurationItemParent itemParent,
            boolean anonymousOnly) {
        List<String> itemTypes = itemParent.getItemTypes();
        // A parent with no item types gets no itemtypes element at all, which the reader treats as
        // no items.
        if (!itemTypes.isEmpty()) {
            Element itemTypesElem = parent.addElement(kConfigItemTypes);

            for (String itemTypeName : itemParent.getItemTypes()) {
                Element itemTypeElem = itemTypesElem.addElement(kConfigItemType);
                addElement(itemTypeElem, kConfigElementName, itemTypeName);
                Element itemsElem = itemTypeElem.addElement(kConfigItems);

                for (IFMEConfigurationItem item : itemParent.getItems(itemTypeName)) {
                    // When anonymousOnly is set, items with a non-empty name are skipped; null or
                    // empty names are kept.
                    if (anonymousOnly && item.getName() != null && !item.getName().isEmpty()) {
                        continue;
                    }
                    // Children are always serialized with false, so the name filter applies only
                    // one level down: for an item whose anonymous child holds a named grandchild,
                    // the grandchild is still written.
                    itemsElem.add(serializeItem(item, false));
                }
            }
        }
    }

    /**
     * Serializes the item into an XML string. Of its child items, only those
     * without a name are included.
     *
     * @param item
     *            A previously created item
     * @return An XML string representation of the item argument
     */
    public static String serializeItemOnly(IFMEConfigurationItem item) {
        // Passes true, so among the item's direct children only unnamed ones are written, while
        // deeper levels are written in full.
        return serializeItem(item, true).asXML();
    }

    private static Element serializeItem(IFMEConfigurationItem item, boolean itemOnly) {
        Element itemElem = DocumentHelper.createElement(kConfigItem);
        addElement(itemElem, kConfigElementName, item.getName());
        addElement(itemElem, kConfigElementType, item.getType());

        List<IFMEConfigurationItemAttribute> attributes = item.getAttributes();
        if (!attributes.isEmpty()) {
            Element attributesElem = itemElem.addElement(kConfigAttributes);
            for (IFMEConfigurationItemAttribute attribute : attributes) {
                Element attributeElem = attributesElem.addElement(kConfigAttribute);
                addElement(attributeElem, kConfigElementName, attribute.getName());
                addElement(attributeElem, kConfigElementType, attribute.getType());
                // Only the single value form is written here.
                addElement(attributeElem, kConfigElementValue, attribute.getValue());
            }
        }

        List<String> fileTypes = item.getFilesTypes();
        if (!fileTypes.isEmpty()) {
            Element fileTypesElem = itemElem.addElement(kConfigFileTypes);
            for (String fileType : fileTypes) {
                Element fileTypeElem = fileTypesElem.addElement(kConfigFileType);
                addElement(fileTypeElem, kConfigElementName, fileType);
                Element filesElement = fileTypeElem.addElement(kConfigFiles);
                // Only the name and type of each file are written, not its filename.
                for (IFMEConfigurationItemFile file : item.getFiles(fileType)) {
                    Element fileElement = filesElement.addElement(kConfigFile);

                    addElement(fileElement, kConfigElementName, file.getName());
                    addElement(fileElement, kConfigElementType, file.getType());

                }
            }
        }

        List<String> dirTypes = item.getDirectoriesTypes();
        if (!dirTypes.isEmpty()) {
            Element dirTypesElem = itemElem.addElement(kConfigDirTypes);
            for (String dirType : dirTypes) {
                Element dirTypeElem = dirTypesElem.addElement(kConfigDirType);
                addElement(dirTypeElem, kConfigElementName, dirType);
                Element dirsElement = dirTypeElem.addElement(kConfigDirs);
                for (IFMEConfigurationItemFile dir : item.getDirectories(dirType)) {
                    Element dirElement = dirsElement.addElement(kConfigDir);

                    // Directories are written with name and type only, the same as files.
                    addElement(dirElement, kConfigElementName, dir.getName());
                    addElement(dirElement, kConfigElementType, dir.getType());

                }
            }
        }

        // Child items are nested under this item through the same itemtypes structure as a
        // package.
        serializeItemParent(itemElem, item, itemOnly);

        return itemElem;
    }

    private static void addElement(Element parent, String elemName, String elemText) {
        // Null text becomes an empty string, so the element is always present and reads back as
        // "".
        parent.addElement(elemName).setText(elemText == null ? "" : elemText);
    }

    private static void ensureParentDirsExist(File fileObj) throws FMEConfigurationException {
        try {
            // The mkdirs result is not checked; a failure shows up later when the file is opened
            // for writing.
            File parentDirectory = new File(fileObj.getParent());
            if (!parentDirectory.exists()) {
                parentDirectory.mkdirs();
            }
        } catch (SecurityException e) {
            throw new FMEConfigurationException(e);
        }
    }

    private static void addStringToZip(ZipArchiveOutputStream zipOut, String str, String entryName)
            throws FMEConfigurationException {
        // The string is encoded as UTF-8, matching the decoding in getZipEntryAsString.
        try (InputStream iStream = IOUtils.toInputStream(str, kUTF8Encoding)) {
            addZipEntry(zipOut, iStream, entryName);
        } catch (IOException e) {
            throw new FMEConfigurationException(e);
        }
    }

    private static void addItemFilesToZip(FileContext context, IFMEConfigurationItem item, ZipArchiveOutputStream zipOut)
            throws FMEConfigurationException {

        for (IFMEConfigurationItemFile file : item.getFiles()) {
            File fileToZip = file.getFile();
            // Names take the form "files/<count>_<name>": the first file "a.txt" gets
            // "files/0_a.txt" and count becomes 1, so two files with the same name in the tree
            // still get distinct entries.
            String entryName = kFilesFolder + "/" + context.count++ + "_" + file.getName();
            context.fileMap.put(file.getURI(), entryName);
            try (InputStream iStream = new FileInputStream(fileToZip)) {
                // The executable flag and length of the source file are passed on to the entry.
                addZipEntry(zipOut, iStream, entryName, fileToZip.canExecute(), fileToZip.length());
            } catch (IOException e) {
                throw new FMEConfigurationException(e);
            }
        }

        for (IFMEConfigurationItemFile directory : item.getDirectories()) {
            File folderToZip = directory.getFile();
            // Directories draw numbers from the same counter as files, and their contents are
            // stored under this name as a prefix.
            String entryName = kFilesFolder + "/" + context.count++ + "_" + directory.getName();
            context.fileMap.put(directory.getURI(), entryName);
            try {
                addPathToZip(zipOut, folderToZip, entryName);
            } catch (IOException e) {
                throw new FMEConfigurationException(e);
            }
        }

        // Child items continue with the same context, so the numbering runs across the whole tree.
        for (IFMEConfigurationItem child : item.getItems()) {
            addItemFilesToZip(context, child, zipOut);
        }
    }

    /**
     * Copies a directory tree, or a single file, under entryName, keeping relative paths so that
     * extractFolder can recreate them by prefix.
     */
    private static void addPathToZip(ZipArchiveOutputStream zipOut, File path, String entryName)
            throws FMEConfigurationException, IOException {
        File[] files;
        if (path.isDirectory()) {
            files = path.listFiles();
        } else {
            files = new File[] { path };
        }

        // listFiles returns null when the directory cannot be listed, and that subtree is then
        // left out.
        if (files == null) {
            return;
        } else if (files.length == 0) {
            // we'll add an empty folder entry.
            ZipArchiveEntry entry = new ZipArchiveEntry(entryName + "/");
            zipOut.putArchiveEntry(entry);
            zipOut.closeArchiveEntry();
            return;
        }

        for (File file : files) {
            // Subdirectories recurse with their own name appended, mirroring the disk layout in
            // the entry names.
            String fileEntryName = entryName + "/" + file.getName();
            if (file.isDirectory()) {
                addPathToZip(zipOut, file, fileEntryName);
            } else {
                try (InputStream iStream = new FileInputStream(file);) {
                    addZipEntry(zipOut, iStream, fileEntryName, file.canExecute(), file.length());
                } catch (FileNotFoundException e) {
                    // an unreadable file is skipped rather than failing the
                    // export.
                }
            }
        }
    }

    private static void addZipEntry(ZipArchiveOutputStream zipOut, InputStream entryStream, String entryName)
            throws FMEConfigurationException {
        // Used for the generated text entries and the icon, which have no executable flag and no
        // known size.
        addZipEntry(zipOut, entryStream, entryName, false, kFileSizeNotAvailable);
    }

    private static void addZipEntry(ZipArchiveOutputStream zipOut, InputStream entryStream, String entryName,
            boolean isExecutable, long fileSize) throws FMEConfigurationException {
        ZipArchiveEntry entry = new ZipArchiveEntry(entryName);
        try {
            // 0700 gives the owner read, write and execute, and includes the 0x40 bit that
            // unzipFile checks on import; the mode is recorded only when exporting on Unix.
            if (isExecutable && SystemUtils.IS_OS_UNIX) {
                entry.setUnixMode(0700);
            }

            // The size is recorded ahead of the data only when the caller knows it.
            if (fileSize != kFileSizeNotAvailable) {
                entry.setSize(fileSize);
            }

            zipOut.putArchiveEntry(entry);
            // Each entry must be closed before the next putArchiveEntry call on the same stream.
            IOUtils.copy(entryStream, zipOut);
            zipOut.closeArchiveEntry();
        } catch (IOException e) {
            throw new FMEConfigurationException(e);
        }
    }

    private static String serializeMetadata(Map<String, Object> metadata) {
        Yaml yaml = new Yaml();
        // The metadata map is written as YAML in block style.
        return yaml.dumpAsMap(metadata);
    }
}
