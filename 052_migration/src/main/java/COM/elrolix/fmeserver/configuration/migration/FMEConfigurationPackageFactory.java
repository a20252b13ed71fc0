/*
 * Converts configuration packages to and from zip archives, and items, filters and properties to
 * and from XML. Reading opens the zip, builds a property accessor from properties.xml, then builds
 * the item tree from data.xml around it. It then loads the files.map pairs of file URI and archive
 * path, walks the tree extracting each referenced file and folder under a caller-given folder, and
 * points each file entry at its extracted copy. Writing does the reverse: it serializes properties
 * and the package to XML entries, adds optional metadata, readme and icon, and copies each item's
 * files and folders under numbered names. It writes files.map last, because that map is filled
 * while copying.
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
import java.io.StringReader;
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
import org.apache.commons.lang.SystemUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;
import org.yaml.snakeyaml.Yaml;

/**
 * Holds only static constants and methods; the mutable state of a single read or write lives in a
 * FileContext passed down the recursive calls.
 */
public class FMEConfigurationPackageFactory {

    public static final String kConfigurationPackageFormatVersion = "1.0";

    // --------------------------------------------------------------------------
    // XML document element names and paths as Strings.
    //

    // Element names
    private static final String kConfigPackage         = "package";
    /**
     * Items nest as itemtypes, itemtype, items, item; files and dirs use the same three-level
     * grouping by type under each item.
     */
    private static final String kConfigItemTypes       = "itemtypes";
    private static final String kConfigItemType        = "itemtype";
    private static final String kConfigItems           = "items";
    private static final String kConfigItem            = "item";

    private static final String kConfigFileTypes       = "filetypes";
    private static final String kConfigFileType        = "filetype";
    private static final String kConfigFiles           = "files";
    private static final String kConfigFile            = "file";

    private static final String kConfigDirTypes        = "dirtypes";
    private static final String kConfigDirType         = "dirtype";
    private static final String kConfigDirs            = "dirs";
    private static final String kConfigDir             = "dir";

    private static final String kConfigAttributes      = "attributes";
    private static final String kConfigAttribute       = "attribute";
    private static final String kConfigValues          = "values";

    private static final String kConfigDependencies    = "dependencies";
    private static final String kConfigDependency      = "dependency";

    /**
     * Leaf element names shared by items, attributes, files, dependencies and properties; a
     * missing leaf is read back as an empty string by getChildNodeText.
     */
    private static final String kConfigElementFileName = "filename";
    private static final String kConfigElementName     = "name";
    private static final String kConfigElementType     = "type";
    private static final String kConfigElementURI      = "uri";
    private static final String kConfigElementValue    = "value";
    
    private static final String kConfigProperties      = "properties";
    private static final String kConfigProperty        = "property";
    private static final String kConfigElementCategory = "category";

    /**
     * The Filter XML tag.
     */
    private static final String kConfigFilter = "filter";

    // XPath patterns for element nodes.
    private static final String kXPathNode             = "./";
    private static final String kXPathSplit            = "/";

    /**
     * Relative XPath, so it matches only items grouped directly under the context node; deeper
     * items are reached by buildItemFromXML recursing on each item node it builds.
     */
    private static final String kXPathConfigItemNode    = kConfigItemTypes
                                                        + kXPathSplit
                                                        + kConfigItemType
                                                        + kXPathSplit
                                                        + kConfigItems
                                                        + kXPathSplit
                                                        + kConfigItem;
    private static final String kXPathConfigFileNode   = kConfigFileTypes
                                                        + kXPathSplit
                                                        + kConfigFileType
                                                        + kXPathSplit
                                                        + kConfigFiles
                                                        + kXPathSplit
                                                        + kConfigFile;
    private static final String kXPathConfigDirNode    = kConfigDirTypes
                                                        + kXPathSplit
                                                        + kConfigDirType
                                                        + kXPathSplit
                                                        + kConfigDirs
                                                        + kXPathSplit
                                                        + kConfigDir;
    private static final String kXPathAttributeNode    = kConfigAttributes
                                                        + kXPathSplit
                                                        + kConfigAttribute;
    private static final String kXPathDependencyNode   = kConfigDependencies
                                                        + kXPathSplit
                                                        + kConfigDependency;

    /**
     * The ./ prefix anchors these to direct children of the node being searched, so a value under
     * a nested element is not picked up.
     */
    private static final String kXPathValuesNode       = kXPathNode + kConfigValues;
    private static final String kXPathValueNode        = kXPathNode + kConfigElementValue;
    
    /**
     * Union of two relative paths: property elements inside a properties child, or property
     * elements directly under the context node. The second branch is the one that matches when the
     * context is the properties root element written by serializeProperties.
     */
    private static final String kXPathPropertyNodes    = kConfigProperties
                                                        + kXPathSplit
                                                        + kConfigProperty
                                                        + '|'
                                                        + kConfigProperty;

    /**
     * Entry names for the archive; the fixed entries sit at the zip root, while copied files go
     * under the files folder with a numeric prefix.
     */
    private static final String kFilesFolder = "files";
    private static final String kDataFile = "data.xml";
    private static final String kFileMapFile = "files.map";
    private static final String kPropertiesFile = "properties.xml";
    private static final String kMetadataFile = "project.yml";
    private static final String kReadmeFile = "README.md";
    private static final String kIconFile = "icon.png";

    /**
     * Every string entry is both read and written with this encoding, so the two directions agree.
     */
    private static final String kUTF8Encoding = "UTF-8";

    /**
     * Per-call state shared across the recursive walks. When reading, path is the extraction
     * folder, zip the open archive, and fileMap maps file URI to archive path as loaded from
     * files.map. When writing, count numbers the copied entries and fileMap collects the same
     * URI-to-path pairs to be written out.
     */
    static class FileContext {
        String path;
        ZipFile zip;
        int count = 0;
        Map<String, String> fileMap = new HashMap<>();
        FileContext( String path, ZipFile zip )
        {
            this.path = path;
            this.zip = zip;
        }
        /**
         * Used when writing, where no archive or extraction folder is needed; only count and
         * fileMap are touched.
         */
        FileContext()
        {
            // Nothing to do.
        }
    }

    /**
     * filesPath is the folder files are extracted into; every archive path is resolved against it
     * through resolveInFolder, which rejects paths leading outside it. Any exception while reading
     * is rethrown as FMEConfigurationException, and the zip is closed by try-with-resources.
     */
    public static IFMEConfigurationPackage fromZip( File zipFile, String filesPath )
    throws FMEConfigurationException {

        try( ZipFile zip = new ZipFile( zipFile ) ) {
            FileContext fc = new FileContext( filesPath, zip );

            // Parse the properties
            String tmp = getZipEntryAsString( zip, kPropertiesFile );
            // Properties are parsed first because buildPackage takes the resulting accessor as an
            // argument.
            IFMEPropertyAccessor propertyAccessor = buildProperties( tmp );

            // Parse the data from the stream.
            tmp = getZipEntryAsString( zip, kDataFile );
            IFMEConfigurationPackage pkg = buildPackage( tmp, propertyAccessor );

            // Build the map of files
            tmp = getZipEntryAsString( zip, kFileMapFile );
            // files.map holds alternating lines of URI and archive path. split drops trailing
            // empty strings and the loop stops at the last full pair, so a final newline or an odd
            // leftover line is ignored; e.g. "u1\nfiles/0_a\nu2\n" gives one pair, u1 to
            // files/0_a. A repeated URI keeps the later path.
            final String[] list = tmp.split( "\n" );
            for( int i = 0; i + 1 < list.length; i += 2 ) {
                fc.fileMap.put( list[ i ], list[ i + 1 ] );
            }

            // Extraction needs the complete map, so it runs only after files.map is loaded; the
            // tree is walked depth first from each top-level item.
            for( IFMEConfigurationItem root : pkg.getItems() ) {
                extractFiles( fc, root );
            }
            return pkg;
        } catch( Exception ex ) {
            throw new FMEConfigurationException( ex );
        }
    }

    /**
     * Extracts the filters contained in the zipped configuration package.
     * @param configFile the configuration package zip file.
     * @return The filter names within the package
     * @throws FMEConfigurationException 
     */
    public static List<String> extractFilter( File configFile )
    throws FMEConfigurationException {

        // Parses both XML entries exactly as fromZip does but extracts no files; the returned
        // names are those of the top-level items only, in document order.
        try( ZipFile zip = new ZipFile( configFile ) ) {
            final List<String> filters = new ArrayList<>();

            String tmp = getZipEntryAsString( zip, kPropertiesFile );
            IFMEPropertyAccessor propertyAccessor = buildProperties( tmp );

            tmp = getZipEntryAsString( zip, kDataFile );
            IFMEConfigurationPackage parsedConfig = buildPackage( tmp, propertyAccessor );
            for ( IFMEConfigurationItem rootItem : parsedConfig.getItems() ) {
                filters.add( rootItem.getName() );
            }
            return filters;
        } catch( Exception ex ) {
            throw new FMEConfigurationException( ex );
        }
    }


    /**
     * Reads a whole entry into memory as UTF-8 text; the entry name must match exactly, with no
     * separator retry as in extractFile.
     */
    private static String getZipEntryAsString( ZipFile zip, String name )
            throws FMEConfigurationException {
        ZipArchiveEntry zae = zip.getEntry( name );
        try( InputStream stream = zip.getInputStream( zae ) ) {
            return IOUtils.toString( stream, kUTF8Encoding );
        } catch( IOException ex ) {
            throw new FMEConfigurationException( ex );
        }
    }

    /**
     * Depth first: an item's own files, then its directories, then the same for each child item,
     * all sharing one FileContext and its map.
     */
    private static void extractFiles( FileContext fc, IFMEConfigurationItem item )
            throws FMEConfigurationException {

        for( IFMEConfigurationItemFile file : item.getFiles() ) {
            extractFile( fc, file );
        }

        for( IFMEConfigurationItemFile dir : item.getDirectories() ) {
            extractFolder( fc, dir );
        }

        for( IFMEConfigurationItem subItem : item.getItems() ) {
            extractFiles( fc, subItem );
        }
    }

    /**
     * Extracts every archive entry whose name starts with the mapped folder path. Each entry name
     * is resolved whole against the extraction folder, so an entry files/2_cfg/sub/a.txt lands at
     * path/files/2_cfg/sub/a.txt, inside the folder set on dir.
     */
    private static void extractFolder( FileContext fc, IFMEConfigurationItemFile dir )
            throws FMEConfigurationException {
        // Get the folder name in the zip archive from the file map.
        String archivePath = fc.fileMap.get( dir.getURI() );

        // Absolute folder path where the dir to extract will be added to the temp directory
        File tempFolder = resolveInFolder( fc.path, archivePath );
        // search for or create subdirectory
        tempFolder.mkdirs();
        // The folder is set on the item before its contents are written, and it is created even
        // when the archive holds no entries for it.
        dir.setFile( tempFolder );

        List<ZipArchiveEntry> dirEntries = searchFolderEntriesInZip( fc.zip, archivePath );
        for( ZipArchiveEntry zipED : dirEntries ) {
            File temp = resolveInFolder( fc.path, zipED.getName() );
            // Names ending in a slash are directory markers, such as those addPathToZip writes for
            // empty folders; they only need creating, with no content to copy.
            if( zipED.getName().endsWith( "/" ) ) {
                // It's a directory
                temp.mkdirs();
                continue;
            }
            // Parents are created here because a file entry can appear before, or without, an
            // entry for its directory.
            ensureParentDirsExist( temp );
            unzipFile( temp, fc.zip, zipED );
        }
    }

    /**
     * Plain prefix match on the entry name over every entry in the archive; the result holds
     * directory markers as well as files, in archive order.
     */
    private static List<ZipArchiveEntry> searchFolderEntriesInZip( ZipFile zip, String pathRoot ) {
        List<ZipArchiveEntry> dirEntries = new ArrayList<>();
        Enumeration<? extends ZipArchiveEntry> zaes = zip.getEntries();
        while( zaes.hasMoreElements() ) {
            ZipArchiveEntry ze = zaes.nextElement();
            String name = ze.getName();
            // is in the dir?
            if (name.startsWith( pathRoot )) {
                dirEntries.add( ze );
            }
        }
        return dirEntries;
    }

    /**
     * Looks the entry up by its exact mapped path, and on a miss retries with the separators
     * flipped, so names stored with the other separator still match. Example: a mapped path
     * files/0_a/b with no such entry is retried as files\0_a\b.
     */
    private static void extractFile( FileContext fc, IFMEConfigurationItemFile file )
            throws FMEConfigurationException {

        // Get the file name in the zip archive from the file map.
        final String archivePath = fc.fileMap.get( file.getURI() );

        // Create the temp file and ensure directories exist.
        final File temp = resolveInFolder( fc.path, archivePath );
        // The target path has already passed resolveInFolder before any directory or file is
        // created on disk.
        ensureParentDirsExist( temp );

        ZipArchiveEntry zae = fc.zip.getEntry( archivePath );
        if (zae == null) {
            if (archivePath.contains( "/" )) {
                zae = fc.zip.getEntry( archivePath.replace( "/", "\\" ) );
            }
            else {
                zae = fc.zip.getEntry( archivePath.replace( "\\", "/" ) );
            }
        }
        // The extracted copy replaces the File built from the XML filename, so later users of the
        // item read the extracted file.
        unzipFile( temp, fc.zip, zae );
        file.setFile( temp );
    }

    /**
     * Resolves a path from the package against the extraction folder, requiring
     * that the result stays inside that folder.
     * @param base the extraction folder.
     * @param name the path relative to the extraction folder.
     * @return The resolved file.
     * @throws FMEConfigurationException if the path leads outside the folder.
     */
    private static File resolveInFolder( String base, String name )
            throws FMEConfigurationException {
        // Plain concatenation, so a name starting with a separator is still taken relative to
        // base; e.g. base /tmp/x and name /etc give /tmp/x//etc.
        File target = new File( base + File.separator + name );
        try {
            // Both sides are canonicalized so that .. segments and symbolic links are resolved
            // before the comparison.
            String basePath = new File( base + File.separator ).getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            // Appending the separator keeps a sibling such as /tmp/xy from passing as inside
            // /tmp/x. Example: base /tmp/x and name ../y give /tmp/y, which matches neither /tmp/x
            // nor the prefix /tmp/x/, so the call fails; name files/0_a gives /tmp/x/files/0_a and
            // passes.
            String prefix = basePath.endsWith( File.separator ) ? basePath : basePath + File.separator;
            // The folder itself is accepted too, e.g. for an empty name, which canonicalizes to
            // base.
            if( !targetPath.equals( basePath ) && !targetPath.startsWith( prefix ) ) {
                throw new IOException( "Entry is outside of the target folder: " + name );
            }
        } catch( IOException ex ) {
            throw new FMEConfigurationException( ex );
        }
        return target;
    }

    /**
     * Overwrites temp with the entry's bytes; both streams are closed before any permission is
     * changed, and I/O failures become FMEConfigurationException.
     */
    private static void unzipFile( File temp, ZipFile zip, ZipArchiveEntry zae )
            throws FMEConfigurationException {
        try( OutputStream oStream = new FileOutputStream( temp )) {
            try (InputStream iStream = zip.getInputStream( zae )) {
                IOUtils.copy( iStream, oStream );
            }
        } catch( IOException ex ) {
            throw new FMEConfigurationException( ex );
        }
        // On Unix the owner execute bit (octal 0100) of the stored mode is carried over;
        // addZipEntry stores 0700 for executable files, so those come back executable. A
        // SecurityException is swallowed so extraction goes on.
        if (SystemUtils.IS_OS_UNIX) {
            if ( (zae.getUnixMode() & 0100 ) != 0 ) {
                // Need to set the file executable.
                try {
                    temp.setExecutable( true );
                } catch (SecurityException sex) {
                    // Ignore, continue with the next file.
                }
            }

        }
    }

    /**
     * Get a {@link IFMEPropertyAccessor} object from the XML data.
     * @param accessorNode the XML root node.
     * @return A {@link IFMEPropertyAccessor} object.
     */
    public static IFMEPropertyAccessor buildProperties( Element accessorNode ) {
        // Reads name, value and category from each matched property node; missing children give
        // empty strings, and an empty category falls back to CONFIG_MIGRATION. Properties are set
        // by category and name in document order.
        IFMEPropertyAccessor ret = new FMEPropertyAccessor();

        for( Node node : accessorNode.selectNodes( kXPathPropertyNodes ) ) {
            String name     = getChildNodeText( kConfigElementName, node );
            String value    = getChildNodeText( kConfigElementValue, node );
            String category = getChildNodeText( kConfigElementCategory, node );
            if( category.isEmpty() ) {
                category = "CONFIG_MIGRATION";
            }
            ret.setProperty( category, name, value );
        }

        return ret;
    }

    /**
     * Recursive: the filter's name comes from its name child, and each direct filter child becomes
     * a sub-filter, mirroring serializeFilterElement.
     */
    public static IFMEConfigurationFilter buildFilter( Node filterNode ) {
        FMEConfigurationFilter ret = new FMEConfigurationFilter( getChildNodeText( kConfigElementName, filterNode ) );
        for( Node node : filterNode.selectNodes( kConfigFilter ) ) {
            ret.add( buildFilter( node ) );
        }
        return ret;
    }

    /**
     * Parses XML text without resolving DOCTYPE declarations or external entities.
     * @param xml the XML text.
     * @return The parsed document.
     * @throws DocumentException if the text cannot be parsed.
     */
    private static Document parseXML( String xml ) throws DocumentException {
        SAXReader reader = new SAXReader();
        try {
            // Rejecting any DOCTYPE stops entity declarations before they are read; the two entity
            // features are disabled as well. setFeature throws SAXException when the parser does
            // not support a feature, and that is rethrown as DocumentException so no parse
            // proceeds without them.
            reader.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
            reader.setFeature( "http://xml.org/sax/features/external-general-entities", false );
            reader.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
        } catch( SAXException ex ) {
            throw new DocumentException( ex.getMessage(), ex );
        }
        return reader.read( new StringReader( xml ) );
    }

    /**
     * Parses the text, then delegates to the Element overload with the document's root element.
     */
    private static IFMEPropertyAccessor buildProperties( String propertyAccessorStr )
            throws Exception {
        Document document = parseXML( propertyAccessorStr );
        return buildProperties( document.getRootElement() );
    }

    /**
     * String overload used for data.xml; parse errors become FMEConfigurationException instead of
     * DocumentException.
     */
    private static IFMEConfigurationPackage buildPackage( String packageXML, IFMEPropertyAccessor propertyAccessor )
            throws FMEConfigurationException {
        Document document;
        try {
            document = parseXML( packageXML );
        } catch( DocumentException ex ) {
            throw new FMEConfigurationException( ex );
        }
        return buildPackage( document.getRootElement(), propertyAccessor );
    }

    /**
     * Get a {@link IFMEConfigurationPackage} object from the XML data.
     * @param packageNode the XML root node.
     * @param propertyAccessor the {@link IFMEPropertyAccessor} to use.
     * @return A {@link IFMEConfigurationPackage} object.
     */
    public static IFMEConfigurationPackage buildPackage( Node packageNode, IFMEPropertyAccessor propertyAccessor ) {
        // Only top-level items grouped under itemtypes are taken; other content of the node is
        // ignored.
        IFMEConfigurationPackage ret = new FMEConfigurationPackage( propertyAccessor );
        ret.addItems( buildItemsFromXML( packageNode ) );
        return ret;
    }

    /**
     * Parses a standalone item element, such as serializeItemOnly's output, and builds it with no
     * property accessor or package.
     */
    public static IFMEConfigurationItem buildItem( String itemXml )
    throws FMEConfigurationException {
        Document document;
        try {
            document = parseXML( itemXml );
        } catch( DocumentException ex ) {
            throw new FMEConfigurationException( ex );
        }
        return buildItemFromXML( document.getRootElement() );
    }

    /**
     * Builds a collection of items from the top-level package node.
     * @param parentNode package node.
     * @return A collection of {@link IFMEConfigurationItem}.
     */
    private static List<IFMEConfigurationItem> buildItemsFromXML( Node parentNode ) {
        // Used for the package root and, recursively, for each item's children; list order follows
        // document order.
        return parentNode.selectNodes( kXPathConfigItemNode )
                         .stream()
                         .map( FMEConfigurationPackageFactory::buildItemFromXML )
                         .collect( Collectors.toList() );
    }

    /**
     * Builds an item from a node.
     * @param itemNode item node.
     * @return A new item instance.
     */
    private static IFMEConfigurationItem buildItemFromXML( Node itemNode ) {
        // Get item name and type.
        final String itemName = getChildNodeText( kXPathNode + kConfigElementName, itemNode );
        final String itemType = getChildNodeText( kXPathNode + kConfigElementType, itemNode );

        final FMEConfigurationItem item = new FMEConfigurationItem( itemType, itemName );

        // Add dependencies
        for( Node n : itemNode.selectNodes( kXPathDependencyNode ) ) {
            final String URI = getChildNodeText( kXPathNode + kConfigElementURI, n );
            // The type text is upper-cased before the enum lookup, so lower-case text still
            // matches a constant; empty or unknown text makes valueOf throw
            // IllegalArgumentException, which fails the whole build.
            final IFMEConfigurationItemDependency.Type type
                    = IFMEConfigurationItemDependency
                    .Type.valueOf( getChildNodeText( kXPathNode + kConfigElementType, n ).toUpperCase() );
            item.addDependencyByURI( URI, type );
        }

        // Add attributes.
        for( Node n : itemNode.selectNodes( kXPathAttributeNode ) ) {
            final String name = getChildNodeText( kXPathNode + kConfigElementName, n );
            final String type = getChildNodeText( kXPathNode + kConfigElementType, n );

            FMEConfigurationItemAttribute attribute;

            // A values element marks a list attribute built from its value children; without it a
            // single value child is read, giving an empty string if absent.
            final Node valuesNode = n.selectSingleNode( kXPathValuesNode );
            if( valuesNode == null ) {
                final String value = getChildNodeText( kXPathValueNode, n );
                attribute = new FMEConfigurationItemAttribute( type, name, value );
            } else {
                final List<String> values = valuesNode.selectNodes( kXPathValueNode )
                                                      .stream()
                                                      .map( Node::getText )
                                                      .collect( Collectors.toList() );
                attribute = new FMEConfigurationItemAttribute( type, name, values );
            }
            item.setAttribute( attribute );
        }

        // Files and directories share one builder; they differ only in the XPath that finds them.
        item.addFiles( buildFilesFromXML( itemNode ) );
        item.addDirectories( buildDirectoriesFromXML( itemNode ) );

        // Add children elements if any
        item.addItems( buildItemsFromXML( itemNode ) );

        return item;
    }

    /**
     * Builds a collection of files from an item node.
     * @param itemNode the containing node.
     * @return The list of {@link IFMEConfigurationItemFile}.
     */
    private static List<IFMEConfigurationItemFile> buildFilesFromXML( Node itemNode ) {
        return itemNode.selectNodes( kXPathConfigFileNode )
                       .stream()
                       .map( FMEConfigurationPackageFactory::buildFileFromXML )
                       .collect( Collectors.toList() );
    }

    /**
     * Builds a collection of directories from an item node.
     * @param itemNode the containing node.
     * @return The list of {@link IFMEConfigurationItemFile}.
     */
    private static List<IFMEConfigurationItemFile> buildDirectoriesFromXML( Node itemNode ) {
        return itemNode.selectNodes( kXPathConfigDirNode )
                       .stream()
                       .map( FMEConfigurationPackageFactory::buildFileFromXML )
                       .collect( Collectors.toList() );
    }

    /**
     * Builds a file or directory entry from its node.
     * @param fileNode the file or directory node
     * @return A new {@link IFMEConfigurationItemFile}.
     */
    private static IFMEConfigurationItemFile buildFileFromXML( Node fileNode ) {
        final String fileType = getChildNodeText( kXPathNode + kConfigElementType, fileNode );
        final String fileName = getChildNodeText( kXPathNode + kConfigElementName, fileNode );
        // The filename child becomes the initial File, an empty path when the child is missing;
        // fromZip later replaces it with the extracted copy.
        final String fileFilename = getChildNodeText( kXPathNode + kConfigElementFileName, fileNode );
        return new FMEConfigurationItemFile( fileType, fileName, new File( fileFilename ) );
    }

    /**
     * Returns the text of the first node the XPath matches, or an empty string if none matches, so
     * callers never receive null.
     */
    private static String getChildNodeText( String xpathNodeName, Node node ) {
        Node tmpNode = node.selectSingleNode( xpathNodeName );
        return tmpNode == null ? "" : tmpNode.getText();
    }

    /**
     * Entry order is properties.xml, data.xml, optional project.yml, README.md and icon.png, the
     * copied files, then files.map last, since fileMap is only filled while files are copied. The
     * destination file is overwritten.
     */
    public static void toZip( IFMEConfigurationPackage pkg, File destinationFile )
    throws FMEConfigurationException {
        try( FileOutputStream fo = new FileOutputStream( destinationFile ) ) {
            try (ZipArchiveOutputStream zos = new ZipArchiveOutputStream( fo )) {
                // Disable compression
                zos.setLevel( Deflater.NO_COMPRESSION );
                String xml = serializeProperties( pkg.getProperties() );
                addStringToZip( zos, xml, kPropertiesFile );
                xml = serializePackage( pkg );
                addStringToZip( zos, xml, kDataFile );
                if( pkg.hasMetadata() ) {
                    String projectFile = serializeMetadata( pkg.getMetadata() );
                    addStringToZip( zos, projectFile, kMetadataFile );
                }
                if( pkg.hasReadme() ) {
                    String readmeFile = pkg.getReadme();
                    addStringToZip( zos, readmeFile, kReadmeFile );
                }
                if( pkg.hasIcon() ) {
                    File iconFile = pkg.getIcon();
                    try( InputStream iconStream = new FileInputStream( iconFile ) ) {
                        addZipEntry( zos, iconStream, kIconFile );
                    }
                }
                // A fresh context starts numbering at 0 for this archive, so names are unique
                // within it.
                FileContext fc = new FileContext();
                for( IFMEConfigurationItem i : pkg.getItems() ) {
                    addItemFilesToZip( fc, i, zos );
                }
                // Writes each URI and archive path on its own line in HashMap iteration order;
                // fromZip reads them back in pairs, so the order between pairs does not matter.
                StringBuilder sb = new StringBuilder();
                for( Map.Entry<String, String> e : fc.fileMap.entrySet() ) {
                    sb.append( e.getKey() );
                    sb.append( "\n" );
                    sb.append( e.getValue() );
                    sb.append( "\n" );
                }
                addStringToZip( zos, sb.toString(), kFileMapFile );
            }
        } catch( IOException ex ) {
            throw new FMEConfigurationException( ex );
        }
    }

    /**
     * Writes the name, then nested filter elements depth first, the shape buildFilter reads back.
     */
    public static Element serializeFilterElement( IFMEConfigurationFilter filter ) {
        Element ret = DocumentHelper.createElement( kConfigFilter );

        addElement( ret, kConfigElementName, filter.getName() );

        for( IFMEConfigurationFilter sub : filter.getChildren() ) {
            ret.add( serializeFilterElement( sub ) );
        }

        return ret;
    }

    /**
     * Serializes the {@link IFMEPropertyAccessor} to XML and returns a string
     * containing it.
     * @param propAccessor the {@link IFMEPropertyAccessor} object to serialize to XML.
     * @return A string containing the serialized properties object.
     */
    private static String serializeProperties( IFMEPropertyAccessor propAccessor ) {
        Element root = DocumentHelper.createElement( kConfigProperties );
        Document document = DocumentHelper.createDocument( root );

        for( IFMEProperty p : propAccessor.getAllPropertyObjects() ) {
            Element newElement = root.addElement( kConfigProperty );

            addElement( newElement, kConfigElementCategory, p.getCategory() );
            addElement( newElement, kConfigElementName, p.getName() );
            addElement( newElement, kConfigElementValue, p.getValue() );
        }

        // Pretty-printed output is preferred; if writing to the in-memory stream fails, the
        // unformatted asXML form is returned instead.
        OutputFormat format = OutputFormat.createPrettyPrint();

        try( ByteArrayOutputStream os = new ByteArrayOutputStream() ) {
            final XMLWriter writer = new XMLWriter( os, format );
            writer.write( document );
            return new String( os.toByteArray(), kUTF8Encoding );
        }  catch( IOException ex ) {
            // Return with no special formatting
        }
        return document.asXML();
    }

    /**
     * Serializes a Package to XML and returns a string containing it.
     * @param pkg package to serialize.
     * @return A string containing the serialized package.
     */
    public static String serializePackage( IFMEConfigurationPackage pkg ) {
        // Unlike properties, the package XML is written compactly with asXML, and every top-level
        // item is included because anonymousOnly is false.
        Element root = DocumentHelper.createElement( kConfigPackage );
        Document document = DocumentHelper.createDocument( root );
        serializeItemParent( root, pkg, false );
        return document.asXML();
    }

    /**
     * Groups items by type as itemtypes, itemtype, items, item, the path buildItemsFromXML reads.
     * With anonymousOnly, items with a non-empty name are skipped while null or empty names are
     * kept; the itemtype and items elements are still written even when each item in them is
     * skipped. No types means nothing is added.
     */
    private static void serializeItemParent( Element parent, IFMEConfigurationItemParent itemParent, boolean anonymousOnly ) {
        List<String> itemTypes = itemParent.getItemTypes();
        if (! itemTypes.isEmpty()) {
            Element itemTypesElement = parent.addElement( kConfigItemTypes );

            for( String it : itemParent.getItemTypes() ) {
                Element newElement = itemTypesElement.addElement( kConfigItemType );

                addElement( newElement, kConfigElementName, it );
                Element newItemsElement = newElement.addElement( kConfigItems );
                for( IFMEConfigurationItem item : itemParent.getItems( it ) ) {
                    if (anonymousOnly && item.getName() != null && ! item.getName().isEmpty()) {
                        continue;
                    }
                    // Children are serialized with anonymousOnly false, so the name filter applies
                    // to one level only.
                    newItemsElement.add( serializeItem( item, false ) );
                }
            }
        }
    }

    /**
     * Serializes one item with only its anonymous direct children; the kept children's own
     * descendants are written in full.
     */
    public static String serializeItemOnly( IFMEConfigurationItem item ) {
        Element element = serializeItem( item, true );
        return element.asXML();
    }

    /**
     * Serializes the Item object to an XML element.
     * @param item item to serialize to XML.
     * @param anonymousOnly whether only anonymous child items should be serialized.
     * @return An XML element that represents the serialized item.
     */
    private static Element serializeItem( IFMEConfigurationItem item, boolean anonymousOnly ) {
        Element itemNode = DocumentHelper.createElement( kConfigItem );

        addElement( itemNode, kConfigElementName, item.getName() );
        addElement( itemNode, kConfigElementType, item.getType() );

        List<IFMEConfigurationItemAttribute> attributes = item.getAttributes();
        if (! attributes.isEmpty()) {
            Element attributesNode = itemNode.addElement( kConfigAttributes );

            for( IFMEConfigurationItemAttribute attr : attributes ) {
                Element attributeNode = attributesNode.addElement( kConfigAttribute );
                addElement( attributeNode, kConfigElementName, attr.getName() );
                addElement( attributeNode, kConfigElementType, attr.getType() );
                addElement( attributeNode, kConfigElementValue, attr.getValue() );
            }
        }

        List<IFMEConfigurationItemDependency> dependencies = item.getDependencies();
        if (! dependencies.isEmpty()) {
            Element dependenciesNode = itemNode.addElement( kConfigDependencies );

            for( IFMEConfigurationItemDependency dep : dependencies ) {
                Element dependencyNode = dependenciesNode.addElement( kConfigDependency );
                // The enum's string form is written here; buildItemFromXML upper-cases the text
                // before valueOf when reading it back.
                addElement( dependencyNode, kConfigElementType, dep.getType().toString() );
                addElement( dependencyNode, kConfigElementURI, dep.getURI() );
            }
        }

        List<String> filesTypes = item.getFilesTypes();
        if ( ! filesTypes.isEmpty()) {
            Element filesTypesNode = itemNode.addElement( kConfigFileTypes );

            for( String ft : filesTypes ) {
                Element newTypeElement = filesTypesNode.addElement( kConfigFileType );
                addElement( newTypeElement, kConfigElementName, ft );

                Element filesElement = newTypeElement.addElement( kConfigFiles );
                // Only name and type are written for files and dirs; their contents travel
                // separately through the files folder and files.map.
                for( IFMEConfigurationItemFile file : item.getFiles( ft ) ) {
                    Element fileElement = filesElement.addElement( kConfigFile );
                    addElement( fileElement, kConfigElementName, file.getName() );
                    addElement( fileElement, kConfigElementType, file.getType() );
                }
            }
        }

        List<String> dirsTypes = item.getDirectoriesTypes();
        if ( ! dirsTypes.isEmpty()) {
            Element dirsTypesNode = itemNode.addElement( kConfigDirTypes );

            for( String dt : dirsTypes ) {
                Element newTypeElement = dirsTypesNode.addElement( kConfigDirType );
                addElement( newTypeElement, kConfigElementName, dt );

                Element dirsElement = newTypeElement.addElement( kConfigDirs );
                for( IFMEConfigurationItemFile dir : item.getDirectories( dt ) ) {
                    Element dirElement = dirsElement.addElement( kConfigDir );
                    addElement( dirElement, kConfigElementName, dir.getName() );
                    addElement( dirElement, kConfigElementType, dir.getType() );
                }
            }
        }

        // Child items are nested last, passing anonymousOnly on to the grouping step.
        serializeItemParent( itemNode, item, anonymousOnly );

        return itemNode;
    }

    /**
     * A null value becomes an empty element, which getChildNodeText reads back as an empty string.
     */
    private static void addElement( Element parent, String name, String value ) {
        parent.addElement( name ).setText( value == null ? "" : value );
    }

    private static void ensureParentDirsExist( File temp )
            throws FMEConfigurationException {
        try {
            // mkdirs creates all missing ancestors; its result is not checked, so a failed
            // creation shows up when the file is opened for writing.
            File parent = new File( temp.getParent() );
            if( !parent.exists() ) {
                parent.mkdirs();
            }
        } catch( SecurityException ex ) {
            throw new FMEConfigurationException( ex );
        }
    }

    /**
     * Adds a string entry to the zip file.
     * @param zos the Zip file stream.
     * @param str the string to write.
     * @param name the name of the zip entry.
     * @throws FMEConfigurationException
     */
    private static void addStringToZip( ZipArchiveOutputStream zos, String str, String name )
            throws FMEConfigurationException {
        // Encodes the string as UTF-8 and stores it as an entry that is never marked executable.
        try( InputStream in = IOUtils.toInputStream( str, kUTF8Encoding ) ) {
            addZipEntry( zos, in, name );
        } catch( IOException ex ) {
            throw new FMEConfigurationException( ex );
        }
    }

    /**
     * Walks the item tree in the same order as extractFiles: files, then directories, then child
     * items. Each file or folder gets the archive name files/count_name, and its URI is mapped to
     * that name in fc.fileMap.
     */
    private static void addItemFilesToZip( FileContext fc, IFMEConfigurationItem item, ZipArchiveOutputStream zos )
            throws FMEConfigurationException {
        for( IFMEConfigurationItemFile f : item.getFiles() ) {
            //Create a Zip Entry using relative path for all files.
            final File srcFile = f.getFile();
            // The counter prefix keeps equal names apart; e.g. two files named a.txt become
            // files/0_a.txt and files/1_a.txt, and count is incremented before the next use.
            final String dstPath = kFilesFolder + "/" + (fc.count++) + "_" + f.getName();
            fc.fileMap.put( f.getURI(), dstPath );
            // The file's execute flag is passed along to addZipEntry; a file that cannot be read
            // fails the whole write.
            try( InputStream fis = new FileInputStream( srcFile ) ) {
                addZipEntry( zos, fis, dstPath, srcFile.canExecute() );
            } catch( IOException ex ) {
                throw new FMEConfigurationException( ex );
            }
        }
        for( IFMEConfigurationItemFile dir : item.getDirectories() ) {
            File srcFile = dir.getFile();
            String dstPath = kFilesFolder + "/" + (fc.count++) + "_" + dir.getName();
            fc.fileMap.put( dir.getURI(), dstPath );
            try {
                // A directory is copied entry by entry under dstPath, so extractFolder later finds
                // its content by that prefix.
                addPathToZip( zos, srcFile, dstPath );
            } catch( IOException ex ) {
                throw new FMEConfigurationException( ex );
            }
        }
        for( IFMEConfigurationItem child : item.getItems() ) {
            addItemFilesToZip( fc, child, zos );
        }
    }
    
    /**
     * Adds a file or all the files under a directory to the zip file, recursively,
     * adding an entry for each empty directory.
     * @param zos the zip file stream
     * @param file the file or directory
     * @param entryName the zip file name
     * @throws FMEConfigurationException 
     * @throws java.io.IOException 
     */
    private static void addPathToZip( ZipArchiveOutputStream zos, File file, String entryName ) 
    throws FMEConfigurationException, IOException {
        File[] childs;
        if ( file.isDirectory() ) {
            childs = file.listFiles();
        }
        else {
            // A plain file is treated as a one-child folder, so it is stored as entryName/filename
            // rather than at entryName itself.
            childs = new File[] { file };
        }
        // listFiles returns null on an I/O error, in which case nothing is added for this path.
        if ( null != childs ) {
            if (childs.length == 0) {
                // Add an entry for the empty directory
                ZipArchiveEntry entry = new ZipArchiveEntry( entryName + "/" );
                zos.putArchiveEntry( entry );
                zos.closeArchiveEntry();
            }
            else {
                for( File child : childs ) {
                    // Zip entries are always / separated
                    String childDstPath = entryName + "/" + child.getName();
                    if (child.isDirectory()) {
                        addPathToZip( zos, child, childDstPath );
                    }
                    else {
                        // Files that cannot be opened are skipped, while other I/O errors and
                        // FMEConfigurationException still reach the caller.
                        try( InputStream fis = new FileInputStream( child ) ) {
                            addZipEntry( zos, fis, childDstPath, child.canExecute() );
                        } catch( FileNotFoundException ex ) {
                            // Skip files that cannot be opened
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds a zip entry to the zip file, relative to the destination path, using the
     * file name.
     *
     * @param zos            The output zip stream.
     * @param in             The stream to add as a zip entry.
     * @param entryName      The name of the zip entry.
     * @throws FMEConfigurationException
     */
    private static void addZipEntry( ZipArchiveOutputStream zos, InputStream in, String entryName )
    throws FMEConfigurationException {
        // Used for generated entries such as the XML and text files, which are never marked
        // executable.
        addZipEntry( zos, in, entryName, false );
    }

    private static void addZipEntry( ZipArchiveOutputStream zos, InputStream in, String entryName, boolean canExecute )
            throws FMEConfigurationException {
        ZipArchiveEntry ze = new ZipArchiveEntry( entryName );
        try {
            // Mode 0700 (owner read, write and execute) is stored only when writing on Unix;
            // fromZip tests its 0100 bit to restore the flag.
            if (canExecute && SystemUtils.IS_OS_UNIX) {
                ze.setUnixMode( 0700 );
            }
            zos.putArchiveEntry( ze );

            // The caller owns and closes the input stream; zos stays open for the next entry.
            IOUtils.copy( in, zos );

            zos.closeArchiveEntry();
        } catch( IOException ex ) {
            throw new FMEConfigurationException( ex );
        }
    }

    private static String serializeMetadata( Map<String, Object> metadata ) {
        // SnakeYAML's dumpAsMap writes the map in block style for project.yml; fromZip does not
        // read this entry back.
        Yaml yaml = new Yaml();
        return yaml.dumpAsMap( metadata );
    }
}
