/*
 * Converts configuration packages to and from a zip archive with four parts: properties.xml,
 * data.xml (the item tree), files.map, and the item files stored under files/. On read, fromZip
 * parses the two XML entries with dom4j into a property accessor and a package. It then loads the
 * files.map pairs into a FileContext and walks the item tree recursively, extracting each item
 * file into the target directory. On write, toZip serializes the properties and the package,
 * copies each item file under a numbered entry name while recording URI-to-entry pairs in a
 * FileContext, and writes files.map last.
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

/**
 * Only static methods and constants are declared here; the read and write paths share state
 * through a FileContext passed down each call.
 */
public class FMEConfigurationPackageFactory {

	/**
	 * Literal value of the Configuration Package Format version
	 */
	public static final String kConfigurationPackageFormatVersion = "1.0";

	/**
	 * Element names used both when writing the XML and inside the XPath expressions used when
	 * reading it, so renaming one changes the written format and what is read back.
	 */
	private static final String kConfigPackage = "package";
	private static final String kConfigItemTypes = "itemtypes";
	private static final String kConfigItemType = "itemtype";
	private static final String kConfigItems = "items";
	private static final String kConfigItem = "item";
	private static final String kConfigFileTypes = "filetypes";
	private static final String kConfigFileType = "filetype";
	private static final String kConfigFiles = "files";
	private static final String kConfigFile = "file";
	private static final String kConfigAttributes = "attributes";
	private static final String kConfigAttribute = "attribute";
	private static final String kConfigValues = "values";
	private static final String kConfigDependencies = "dependencies";
	private static final String kConfigDependency = "dependency";
	private static final String kConfigElementFileName = "filename";
	private static final String kConfigElementName = "name";
	private static final String kConfigElementType = "type";
	private static final String kConfigElementURI = "uri";
	private static final String kConfigElementValue = "value";
	private static final String kConfigProperties = "properties";
	private static final String kConfigProperty = "property";
	private static final String kConfigElementCategory = "category";
	private static final String kConfigFilter = "filter";

	/**
	 * Prefix that makes a lookup relative to the current node, so selectSingleNode finds only
	 * direct children rather than matches elsewhere in the document.
	 */
	private static final String kXPathNode = "./";
	private static final String kXPathSplit = "/";
	/**
	 * Path from an item parent to its items; the itemtype grouping level is passed over on read
	 * because each item also carries its own type child.
	 */
	private static final String kXPathConfigItemNode = kConfigItemTypes + kXPathSplit + kConfigItemType + kXPathSplit
			+ kConfigItems + kXPathSplit + kConfigItem;
	/**
	 * Path from an item to its file elements, grouped by file type as serializeItem writes them.
	 */
	private static final String kXPathConfigFileNode = kConfigFileTypes + kXPathSplit + kConfigFileType + kXPathSplit
			+ kConfigFiles + kXPathSplit + kConfigFile;
	private static final String kXPathAttributeNode = kConfigAttributes + kXPathSplit + kConfigAttribute;
	private static final String kXPathDependencyNode = kConfigDependencies + kXPathSplit + kConfigDependency;
	private static final String kXPathValuesNode = kXPathNode + kConfigValues;
	private static final String kXPathValueNode = kXPathNode + kConfigElementValue;
	/**
	 * XPath union that matches property elements directly under the context node or under a
	 * properties child; the properties.xml root is itself the properties element, so the bare
	 * branch is the one that matches there.
	 */
	private static final String kXPathPropertyNodes = kConfigProperties + kXPathSplit + kConfigProperty + "|"
			+ kConfigProperty;

	/**
	 * Names of the archive entries; toZip and fromZip must agree on these for a written package to
	 * be readable.
	 */
	private static final String kFilesFolder = "files";
	private static final String kDataFile = "data.xml";
	private static final String kFileMapFile = "files.map";
	private static final String kPropertiesFile = "properties.xml";

	private static final String kUTF8Encoding = "UTF-8";

	/**
	 * Shared state for one read or write pass over the item tree.
	 */
	static class FileContext {
        String path;
        ZipFile zip;
        /**
         * Counter prefixed to each stored file's entry name, increased once per file written, so
         * two files with the same name get distinct entries.
         */
        int count = 0;
        /**
         * Maps an item file URI to its zip entry name; toZip fills it while copying files, and
         * fromZip loads it from files.map before extracting.
         */
        Map<String, String> fileMap = new HashMap<String, String>();

        FileContext(String path, ZipFile zipFile) {
            this.path = path;
            this.zip = zipFile;
        }

        /**
         * Used on the write path, where path and zip stay null and only count and fileMap are
         * used.
         */
        FileContext() {
        }
        
    }
	
	/**
	 * Create a configuration package object from a configuration package zip file
	 * and extract its files.
	 * 
	 * @param file        The file to extract.
	 * @param extractPath Destination of the zip contents
	 * @return The filled configuration package
	 * @throws FMEConfigurationException
	 */
	public static IFMEConfigurationPackage fromZip(File file, String extractPath) throws FMEConfigurationException {
		ZipFile zipFile = null;

		try {
			zipFile = new ZipFile(file);

			FileContext fileContext = new FileContext(extractPath, zipFile);

			// Properties are parsed first because buildPackage needs the accessor to construct the
			// package.
			String tmp = getZipEntryAsString(zipFile, kPropertiesFile);
			IFMEPropertyAccessor propertyAccessor = buildProperties(tmp);

			tmp = getZipEntryAsString(zipFile, kDataFile);
			IFMEConfigurationPackage pkg = buildPackage(tmp, propertyAccessor);

			String map = getZipEntryAsString(zipFile, kFileMapFile);
            // files.map holds alternating lines, URI then entry name; for example
            // "u1\nfiles/0_a.fmw\n" splits to two elements (split drops the trailing empty
            // string), giving the pair u1 to files/0_a.fmw.
            String[] entries = map.split("\n");

			// The i+1 bound ignores a final unpaired line instead of reading past the array.
			for (int i = 0; i+1 < entries.length; i += 2) {
				fileContext.fileMap.put(entries[i], entries[i+1]);
			}

			// Extraction runs only after the whole package is built, since the files to extract
			// come from the parsed items.
			for (IFMEConfigurationItem category : pkg.getItems()) {
                extractFiles(fileContext, category);
            }

			return pkg;
		} catch (Exception e) {
			throw new FMEConfigurationException(e);
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (Exception ignored) {
				}
			}
		}
	}

	/**
	 * Extract configuration items information from a file.
	 * 
	 * @param file The file to extract.
	 * @return A list with all items present in the configuration package
	 * @throws FMEConfigurationException
	 */
	public static List<String> extractFilter(File file) throws FMEConfigurationException {
		ZipFile zipFile = null;

		List<String> filters = new ArrayList<>();

		try {
			zipFile = new ZipFile(file);

			String tmp = getZipEntryAsString(zipFile, kPropertiesFile);
			IFMEPropertyAccessor propertyAccessor = buildProperties(tmp);

			tmp = getZipEntryAsString(zipFile, kDataFile);
			IFMEConfigurationPackage pkg = buildPackage(tmp, propertyAccessor);

			// Collects names only from pkg.getItems() without descending into child items, and
			// neither reads files.map nor extracts any file.
			for (IFMEConfigurationItem item : pkg.getItems()) {
				filters.add(item.getName());
			}

			return filters;
		} catch (Exception e) {
			throw new FMEConfigurationException(e);
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (Exception ignored) {
				}
			}
		}
	}

	/**
	 * Reads the whole entry as UTF-8 text, matching the encoding addStringToZip writes with; an
	 * IOException is wrapped.
	 */
	private static String getZipEntryAsString(ZipFile zipFile, String entry) throws FMEConfigurationException {
		ZipEntry dataEntry = zipFile.getEntry(entry);
		InputStream stream = null;
		String value = "";

		try {
			stream = zipFile.getInputStream(dataEntry);
			value = IOUtils.toString(stream, kUTF8Encoding);
		} catch (IOException e) {
			throw new FMEConfigurationException(e);
		} finally {
			IOUtils.closeQuietly(stream);
		}
		return value;
	}
	
	/**
	 * Depth-first walk: an item's own files are extracted before those of its child items.
	 */
	private static void extractFiles(FileContext context, IFMEConfigurationItem item) throws FMEConfigurationException {
		for (IFMEConfigurationItemFile itemFile : item.getFiles()) {
			extractFile(context, itemFile);
		}

		for (IFMEConfigurationItem child : item.getItems()) {
			extractFiles(context, child);
		}
	}

	private static void extractFile(FileContext context, IFMEConfigurationItemFile itemFile) throws FMEConfigurationException {
		OutputStream oStream = null;
		InputStream iStream = null;
		
		try {
			// The archive entry name is found through the URI-keyed map loaded from files.map, not
			// from the file's own name.
			String filename = context.fileMap.get(itemFile.getURI());
			File file = new File(context.path + File.separator+ filename);
			// The path check runs before ensureParentDirsExist so that no directory is created for
			// a name resolving outside the extract path.
			ensureInsideDirectory(context.path, file, filename);

			ensureParentDirsExist(file);

			oStream = new FileOutputStream(file);
			ZipEntry entry = context.zip.getEntry(filename);
			// When the exact name is missing, the lookup retries with the other path separator, so
			// entries stored with either "/" or "\" are found.
			if(entry == null) {
				if(filename.contains(kXPathSplit)) {
					entry = context.zip.getEntry(filename.replace(kXPathSplit, "\\"));
				}
				else {
					entry = context.zip.getEntry(filename.replace("\\", kXPathSplit));
				}
			}
			
			iStream = context.zip.getInputStream(entry);

			IOUtils.copy(iStream, oStream);
			// Points the item file at its extracted copy so callers can read it from disk.
			itemFile.setFile(file);

		} catch (IOException e) {
			throw new FMEConfigurationException(e);
		} finally {
			IOUtils.closeQuietly(oStream);
			IOUtils.closeQuietly(iStream);
		}
	}
	
	public static IFMEPropertyAccessor buildProperties(Node accessorNode) {
		IFMEPropertyAccessor accessor = new FMEPropertyAccessor();

		for (Object obj : accessorNode.selectNodes(kXPathPropertyNodes)) {
			Node node = (Node) obj;
			String name = getChildNodeText(kConfigElementName, node);
			String value = getChildNodeText(kConfigElementValue, node);
			String category = getChildNodeText(kConfigElementCategory, node);

			// A property without a category child gets the CONFIG_MIGRATION category; missing name
			// or value children come back as empty strings.
			if (category.isEmpty()) {
				category = "CONFIG_MIGRATION";
			}

			accessor.setProperty(category, name, value);
		}

		return accessor;
	}

	public static IFMEConfigurationFilter buildFilter(Node filterNode) {
		// Recursive: each nested filter element becomes a child filter, so the result mirrors the
		// XML nesting to any depth.
		FMEConfigurationFilter filter = new FMEConfigurationFilter(getChildNodeText(kConfigElementName, filterNode));
		for (Object obj : filterNode.selectNodes(kConfigFilter)) {
			Node node = (Node) obj;
			filter.add(buildFilter(node));
		}
		return filter;
	}

	private static IFMEPropertyAccessor buildProperties(String propertyAccessorStr) throws Exception {
		Document doc = parseXml(propertyAccessorStr);
		return buildProperties(doc.getRootElement());
	}

	private static IFMEConfigurationPackage buildPackage(String packageXML, IFMEPropertyAccessor propertyAccessor)
			throws FMEConfigurationException {
		Document doc;
		try {
			doc = parseXml(packageXML);
		} catch (DocumentException e) {
			throw new FMEConfigurationException(e);
		}

		return buildPackage(doc.getRootElement(), propertyAccessor);
	}

	public static IFMEConfigurationPackage buildPackage(Node packageNode, IFMEPropertyAccessor propertyAccessor) {
		IFMEConfigurationPackage pkg = new FMEConfigurationPackage(propertyAccessor);
		pkg.addItems(buildItemsFromXML(packageNode));
		return pkg;
	}

	public static IFMEConfigurationItem buildItem(String itemXml) throws FMEConfigurationException {
		Document doc;
		try {
			doc = parseXml(itemXml);
		} catch (DocumentException e) {
			throw new FMEConfigurationException(e);
		}

		return buildItemFromXML(doc.getRootElement());
	}

	/**
	 * Each call builds a fresh reader with external entity and external DTD loading switched off
	 * before parsing.
	 */
	private static Document parseXml(String xml) throws DocumentException {
		SAXReader reader = new SAXReader();
		try {
			// never resolve external entities or external DTDs
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			// A parser that rejects one of the features fails here as a DocumentException, so
			// callers handle a single exception type.
			throw new DocumentException(e);
		}
		return reader.read(new StringReader(xml));
	}

	private static List<IFMEConfigurationItem> buildItemsFromXML(Node parentNode) {
		List<IFMEConfigurationItem> items = new ArrayList<>();
		// Builds one item per match, in document order.
		for (Object itemObj : parentNode.selectNodes(kXPathConfigItemNode)) {
			Node itemNode = (Node) itemObj;
			items.add(buildItemFromXML(itemNode));
		}
		return items;
	}

	private static IFMEConfigurationItem buildItemFromXML(Node itemNode) {
		String name = getChildNodeText(kXPathNode + kConfigElementName, itemNode);
		String type = getChildNodeText(kXPathNode + kConfigElementType, itemNode);

		FMEConfigurationItem item = new FMEConfigurationItem(type, name);

		for (Object attObj : itemNode.selectNodes(kXPathDependencyNode)) {
			Node attributeNode = (Node) attObj;

			String dependencyURI = getChildNodeText(kXPathNode + kConfigElementURI, attributeNode);
			// Written types come from the enum's toString; reading upper-cases the text before
			// valueOf. An unknown or empty type throws IllegalArgumentException, which buildItem
			// does not wrap.
			IFMEConfigurationItemDependency.Type dependencyType = IFMEConfigurationItemDependency.Type
					.valueOf(getChildNodeText(kXPathNode + kConfigElementType, attributeNode).toUpperCase());

			item.addDependencyByURI(dependencyURI, dependencyType);
		}

		for (Object attObj : itemNode.selectNodes(kXPathAttributeNode)) {
			Node attributeNode = (Node) attObj;

			String aName = getChildNodeText(kXPathNode + kConfigElementName, attributeNode);
			String aType = getChildNodeText(kXPathNode + kConfigElementType, attributeNode);

			FMEConfigurationItemAttribute attribute;
			// A values child yields a list attribute built from every value under it; without one,
			// the single value child is read as a plain attribute.
			Node valuesNode = attributeNode.selectSingleNode(kXPathValuesNode);
			if (valuesNode == null) {
				String aValue = getChildNodeText(kXPathNode + kConfigElementValue, attributeNode);
				attribute = new FMEConfigurationItemAttribute(aType, aName, aValue);
			} else {
				List<String> aValues = new ArrayList<>();
				for (Object nodeObj : valuesNode.selectNodes(kXPathValueNode)) {
					Node valueNode = (Node) nodeObj;
					aValues.add(valueNode.getText());
				}
				attribute = new FMEConfigurationItemAttribute(aType, aName, aValues);
			}
			item.setAttribute(attribute);
		}

		// Files and then child items are built; the child items recurse through buildItemsFromXML
		// back into this method.
		item.addFiles(buildFilesFromXML(itemNode));
		item.addItems(buildItemsFromXML(itemNode));

		return item;
	}

	private static List<IFMEConfigurationItemFile> buildFilesFromXML(Node itemNode) {
		List<IFMEConfigurationItemFile> files = new ArrayList<>();
		for (Object itemObj : itemNode.selectNodes(kXPathConfigFileNode)) {
			Node fileNode = (Node) itemObj;
			files.add(buildFileFromXML(fileNode));
		}
		return files;
	}

	private static IFMEConfigurationItemFile buildFileFromXML(Node fileNode) {
		String type = getChildNodeText(kXPathNode + kConfigElementType, fileNode);
		String name = getChildNodeText(kXPathNode + kConfigElementName, fileNode);
		// A missing filename element gives an empty string, which is passed on to new File.
		String fileName = getChildNodeText(kXPathNode + kConfigElementFileName, fileNode);

		return new FMEConfigurationItemFile(type, name, new File(fileName));
	}

	private static String getChildNodeText(String nodeName, Node node) {
		Node tmpNode = node.selectSingleNode(nodeName);
		// Returns an empty string for an absent child, so callers never see null text.
		return tmpNode == null ? "" : tmpNode.getText();
	}

	public static void toZip(IFMEConfigurationPackage pkg, File file) throws FMEConfigurationException {
		ZipOutputStream zipOut = null;
		FileOutputStream fileOut = null;

		try {
			fileOut = new FileOutputStream(file);
			zipOut = new ZipOutputStream(fileOut);

			// compression level 0: the files are not compressed
			zipOut.setLevel(ZipOutputStream.STORED);

			// The XML entries are written first; files.map is written last because its content is
			// only known after every item file has been copied.
			String xml = serializeProperties(pkg.getProperties());
			addStringToZip(zipOut, xml, kPropertiesFile);

			xml = serializePackage(pkg);
			addStringToZip(zipOut, xml, kDataFile);
			
			FileContext fileContext = new FileContext();

			// Copies every item file in depth-first order, assigning entry names and filling
			// fileContext.fileMap.
			for(IFMEConfigurationItem category : pkg.getItems()) {
				addItemFilesToZip(fileContext, category, zipOut);
			}
			
			StringBuilder fileMap = new StringBuilder();
			
            // Writes the URI and entry name on alternating lines, the format fromZip splits back
            // into pairs; map iteration order decides line order.
            for (Map.Entry<String, String> filePair : fileContext.fileMap.entrySet()) {
                fileMap.append(filePair.getKey());
                fileMap.append("\n");
                fileMap.append(filePair.getValue());
                fileMap.append("\n");
            }
			addStringToZip(zipOut, fileMap.toString(), kFileMapFile);
			// Closing here writes the archive's end, and any IOException from it is reported as
			// FMEConfigurationException.
			zipOut.close();
			
		} catch (IOException e) {
			throw new FMEConfigurationException(e);
		} finally {
			if (zipOut != null) {
				try {
					zipOut.close();
				} catch (IOException ignored) {
				}
			}
			IOUtils.closeQuietly(fileOut);
		}
	}

	public static Element serializeFilterElement(IFMEConfigurationFilter filter) {
		Element elem = DocumentHelper.createElement(kConfigFilter);
		addElement(elem, kConfigElementName, filter.getName());
		for (IFMEConfigurationFilter subFilter : filter.getChildren()) {
			elem.add(serializeFilterElement(subFilter));
		}
		return elem;
	}

	private static String serializeProperties(IFMEPropertyAccessor propAccessor) {
		Element elem = DocumentHelper.createElement(kConfigProperties);
		Document doc = DocumentHelper.createDocument(elem);

		ArrayList<String> categories = propAccessor.getAllPropertyCategories();
		for (String category : categories) {
			for (IFMEProperty prop : propAccessor.getAllPropertyObjects(category)) {
				Element propElem = elem.addElement(kConfigProperty);
				addElement(propElem, kConfigElementCategory, category);
				addElement(propElem, kConfigElementName, prop.getName());
				addElement(propElem, kConfigElementValue, prop.getValue());
			}
		}

		// write out a newly formatted XML version of the document and return that
		OutputFormat format = OutputFormat.createPrettyPrint();
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			XMLWriter writer = new XMLWriter(os, format);
			writer.write(doc);
			return new String(os.toByteArray(), kUTF8Encoding);
		} catch (IOException e) {
			// If pretty-printing fails, the unformatted XML of the same document is returned
			// instead.
			IOUtils.closeQuietly(os);
			return doc.asXML();
		}

	}
	
	public static String serializePackage(IFMEConfigurationPackage pkg) {
		Element root = DocumentHelper.createElement(kConfigPackage);
		Document doc = DocumentHelper.createDocument(root);

		// Passing false serializes every item at the top level, named or not.
		serializeItemParent(root, pkg, false);

		return doc.asXML();
	}

	private static void serializeItemParent(Element parent, IFMEConfigurationItemParent itemParent,
			boolean anonymousOnly) {
		List<String> itemTypes = itemParent.getItemTypes();
		if (!itemTypes.isEmpty()) {
			Element itemTypesElem = parent.addElement(kConfigItemTypes);

			for (String itemTypeName : itemParent.getItemTypes()) {
				// create itemType and add its name to it
				Element itemTypeElem = itemTypesElem.addElement(kConfigItemType);
				addElement(itemTypeElem, kConfigElementName, itemTypeName);

				// now write our items to this item type
				Element itemsElem = itemTypeElem.addElement(kConfigItems);
				// iterate all items in this item type
				for (IFMEConfigurationItem item : itemParent.getItems(itemTypeName)) {
					// With anonymousOnly set, only items whose name is null or empty are written.
					// An item type with no such items still gets an empty items element.
					if (!anonymousOnly || item.getName() == null || item.getName().isEmpty()) {
						// Nested levels are always serialized with itemOnly false, so the
						// anonymous filter applies to one level only.
						itemsElem.add(serializeItem(item, false));
					}
				}
			}
		}
	}
	
	public static String serializeItemOnly(IFMEConfigurationItem item) {
		// Serializes the item with its direct children filtered to unnamed ones; for example, a
		// named child is dropped, but an unnamed child keeps all of its own children, named or
		// not.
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
				addElement(attributeElem, kConfigElementValue, attribute.getValue());
			}
		}

		List<IFMEConfigurationItemDependency> dependencies = item.getDependencies();
		if (!dependencies.isEmpty()) {
			Element dependenciesElem = itemElem.addElement(kConfigDependencies);
			for (IFMEConfigurationItemDependency dependency : dependencies) {
				Element dependencyElem = dependenciesElem.addElement(kConfigDependency);
				// The type is written via toString and read back by upper-casing it and calling
				// valueOf in buildItemFromXML.
				addElement(dependencyElem, kConfigElementType, dependency.getType().toString());
				addElement(dependencyElem, kConfigElementURI, dependency.getURI());
			}
		}

		List<String> fileTypes = item.getFilesTypes();
		if (!fileTypes.isEmpty()) {
			Element fileTypesElem = itemElem.addElement(kConfigFileTypes);
			for (String fileType : fileTypes) {

				Element fileTypeElem = fileTypesElem.addElement(kConfigFileType);
				addElement(fileTypeElem, kConfigElementName, fileType);

				Element filesElement = fileTypeElem.addElement(kConfigFiles);
				// Only the name and type are written for each file; the file content travels as
				// its own zip entry, found through files.map.
				for (IFMEConfigurationItemFile file : item.getFiles(fileType)) {
					Element fileElement = filesElement.addElement(kConfigFile);
					addElement(fileElement, kConfigElementName, file.getName());
					addElement(fileElement, kConfigElementType, file.getType());
				}
			}
		}

		serializeItemParent(itemElem, item, itemOnly);

		return itemElem;
	}
	
	private static void addElement(Element parent, String elemName, String elemText) {
		// A null text is written as an empty element, so the element is always present and reads
		// back as an empty string.
		parent.addElement(elemName).setText(elemText == null ? "" : elemText);
	}

	private static void ensureInsideDirectory(String basePath, File file, String name) throws IOException {
		// Canonical paths resolve ".." and links on both sides before comparing.
		String base = new File(basePath + File.separator).getCanonicalPath();
		// The trailing separator stops a sibling such as /out2 from passing as inside /out.
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		// For example, with base /out, a name of ../x resolves to /x, which lacks the /out/ prefix
		// and is rejected.
		if (!file.getCanonicalPath().startsWith(base)) {
			throw new IOException("Entry is outside of the target directory: " + name);
		}
	}

	private static void ensureParentDirsExist(File fileObj) throws FMEConfigurationException {
		try {
			// The result of mkdirs is not checked, so a directory that could not be created only
			// surfaces later as a failure opening the output stream.
			File parentDirectory = new File(fileObj.getParent());
			if (!parentDirectory.exists()) {
				parentDirectory.mkdirs();
			}
		} catch (SecurityException e) {
			throw new FMEConfigurationException(e);
		}
	}

	private static void addStringToZip(ZipOutputStream zipOut, String str, String entryName) throws FMEConfigurationException {
		try {
			// Encodes as UTF-8, the encoding getZipEntryAsString uses to read entries back.
			addZipEntry(zipOut, IOUtils.toInputStream(str, kUTF8Encoding), entryName);
		} catch (IOException e) {
			throw new FMEConfigurationException(e);
		}
	}
	
	private static void addItemFilesToZip(FileContext context, IFMEConfigurationItem item, ZipOutputStream zipOut) throws FMEConfigurationException {
		for (IFMEConfigurationItemFile itemFile : item.getFiles()) {
			File file = itemFile.getFile();
			// For example, the first two files named a.fmw become files/0_a.fmw and files/1_a.fmw,
			// since count is shared across the whole tree.
			String entryName =  kFilesFolder + kXPathSplit + context.count++ + "_" + itemFile.getName();
			context.fileMap.put(itemFile.getURI(), entryName);
			try {
				addZipEntry(zipOut, new FileInputStream(file), entryName);
			} catch (IOException e) {
				throw new FMEConfigurationException(e);
			}
		}

		for (IFMEConfigurationItem child : item.getItems()) {
			addItemFilesToZip(context, child, zipOut);
		}
	}

	/**
	 * Takes ownership of entryStream and closes it whether or not the copy succeeds; the zip
	 * stream itself stays open for later entries.
	 */
	private static void addZipEntry(ZipOutputStream zipOut, InputStream entryStream, String entryName) throws FMEConfigurationException {
		ZipEntry entry = new ZipEntry(entryName);

		try {
			zipOut.putNextEntry(entry);
			IOUtils.copy(entryStream, zipOut);
			zipOut.closeEntry();
		} catch (IOException e) {
			throw new FMEConfigurationException(e);
		} finally {
			IOUtils.closeQuietly(entryStream);
		}
	}
}
