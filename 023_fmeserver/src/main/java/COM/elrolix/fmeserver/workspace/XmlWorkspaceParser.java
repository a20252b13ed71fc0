/*
 * Reads a workspace file whose leading lines carry XML behind a '#!' marker, copies that XML into
 * a temporary file, and parses it with a streaming dom4j reader into a WorkspaceBuilder. parse
 * drives the whole flow. getWorkspaceXMLContent produces the temp file. Path-bound handlers then
 * fire as each matching element closes and feed parameters, feature types, datasets, services,
 * file datasets, package dependencies, automation routes and transformers into builder_. Finally
 * the root element's attributes supply the workspace metadata. The builder is the only state the
 * handlers share.
 */
package COM.elrolix.fmeserver.workspace;

import COM.elrolix.fmeserver.Utils;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEWorkspace;
import COM.elrolix.fmeserver.api.IFMEAttribute;
import COM.elrolix.utility.WWJDParser;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

// Parses the XML part of a workspace file into an FMEWorkspace
class XmlWorkspaceParser {
    
    /**
     * Not final, yet assigned only in the constructor. Each handler lambda reads it when it fires
     * during parse, not when the handler field is created, so field initializers running before
     * the constructor body do not leave the handlers holding a null builder.
     */
    private WorkspaceBuilder builder_;
    private final String workspaceName_;
    private final File workspaceFile_;
    /**
     * Supplied by the caller and forwarded unchanged to createWorkspace; the parser never measures
     * the file itself.
     */
    private final long workspaceFileLength_;
    /**
     * Forwarded unchanged as the last argument of createWorkspace.
     */
    private final Date lastPublishDate_;
    
    XmlWorkspaceParser(String workspaceName, 
                       File workspaceFile, 
                       long workspaceFileLength, 
                       Date lastPublishDate,
                       IFMEResourceBundle resBundle) {
        workspaceName_ = workspaceName;
        workspaceFile_ = workspaceFile;
        workspaceFileLength_ = workspaceFileLength;
        lastPublishDate_ = lastPublishDate;
        // The builder is given the Xml format up front, and every add call and the final
        // createWorkspace go to this one instance.
        builder_ = new WorkspaceBuilder(WorkspaceBuilder.Format.Xml, resBundle);
    }
    
    /**
     * Returns the built workspace, or throws FMEServerException when the header copy, the reader
     * setup or the XML read fails; after a read attempt the temp file is deleted whether it
     * succeeded or not.
     */
    FMEWorkspace parse() throws FMEServerException {
        // Copy the XML part of the workspace into a temporary file, stripping out the header.
        File workspaceTempXMLFile = getWorkspaceXMLContent();
        SAXReader reader = new SAXReader();
        try {
            // These SAX features stop the parser from resolving external general and parameter
            // entities and from loading an external DTD named in the workspace. A parser that does
            // not recognize one of them throws SAXException, which is rewrapped.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            throw new FMEServerException(e.getMessage());
        }
        // Each handler is bound to an exact absolute path, so only elements at that depth fire it.
        // The READER_DATASETS, WRITER_DATASETS, PACKAGES and ROUTES handlers are bound to a
        // container and walk its children themselves; the others fire once per repeated child.
        reader.addHandler("/WORKSPACE/GLOBAL_PARAMETERS/GLOBAL_PARAMETER", parameter_);
        reader.addHandler("/WORKSPACE/FEATURE_TYPES/FEATURE_TYPE", featureType_);
        reader.addHandler("/WORKSPACE/DATASETS/DATASET", dataset_);
        reader.addHandler("/WORKSPACE/FMESERVER/SERVICES/SERVICE", service_);
        reader.addHandler("/WORKSPACE/FMESERVER/READER_DATASETS", fileReader_);
        reader.addHandler("/WORKSPACE/FMESERVER/WRITER_DATASETS", fileWriter_);
        reader.addHandler("/WORKSPACE/FMESERVER/DEPENDENCIES/PACKAGES", dependentPackages_);
        reader.addHandler("/WORKSPACE/FMESERVER/AUTOMATION/ROUTES", automationRoutes_);
        reader.addHandler("/WORKSPACE/TRANSFORMERS/TRANSFORMER", transformer_);
        Document xmlDoc;
        try {
            // The handlers run inside this call, as each bound element's end tag is read, so
            // builder_ has received every add call by the time read returns.
            xmlDoc = reader.read(workspaceTempXMLFile);
        } catch (DocumentException e) {
            throw new FMEServerException(e.getMessage());
        } finally {
            // The document is now in memory or the read failed, so the temp file is no longer needed.
            workspaceTempXMLFile.delete();
        }
        
        // Placed after read, so every add call the handlers made is already in the builder when
        // this runs.
        builder_.populateDatasets();
        // 0 is the fallback passed to Utils.parseLong, and the next line treats a 0 build like a
        // newer one.
        long buildNum = Utils.parseLong(xmlDoc.valueOf("WORKSPACE/@FME_BUILD_NUM"), 0);
        String title = xmlDoc.valueOf("WORKSPACE/@TITLE");
        // Nonzero build numbers below 12133 read WORKSPACE_DESCRIPTION; anything else reads
        // DESCRIPTION. For example, 11000 gives WORKSPACE_DESCRIPTION, while 12133 or a 0 build
        // both give DESCRIPTION.
        String tagDescription = buildNum !=0 && buildNum < kDescriptionBuildNum? kTagWorkspaceDescription : kTagDescription;
        String description = xmlDoc.valueOf("WORKSPACE/@" + tagDescription);
        String category = xmlDoc.valueOf("WORKSPACE/@" + kTagCategory);
        String requirements = xmlDoc.valueOf("WORKSPACE/@" + kTagRequirements);
        String requirementsKeyword = xmlDoc.valueOf("WORKSPACE/@" + kTagRequirementsKeyword);
        String usage = xmlDoc.valueOf("WORKSPACE/@" + kTagUsage);
        String history = xmlDoc.valueOf("WORKSPACE/@" + kTagHistory);
        String lastSaveDate = xmlDoc.valueOf("WORKSPACE/@" + kTagLastSaveDate);
        String lastSaveBuild = xmlDoc.valueOf("WORKSPACE/@" + kTagLastSaveBuild);
        String legalTermsConditions = xmlDoc.valueOf("WORKSPACE/@" + kTagLegalTermsConditions);
        // The root DESTINATION attribute is handed to the builder before createWorkspace, so it is
        // set when the workspace is built.
        builder_.setWriterRedirect(xmlDoc.valueOf("WORKSPACE/@DESTINATION"));
        // Description, requirements, usage, history and legal terms pass through
        // WWJDParser.wwjdDecode. Title, category, requirements keyword and the save date and build
        // are passed as read.
        return builder_.createWorkspace(workspaceName_, title,
                          WWJDParser.wwjdDecode(description),
                          workspaceFileLength_, category,
                          WWJDParser.wwjdDecode(requirements),
                          requirementsKeyword,
                          WWJDParser.wwjdDecode(usage),
                          WWJDParser.wwjdDecode(history),
                          lastSaveDate,
                          lastSaveBuild,
                          buildNum, 
                          WWJDParser.wwjdDecode(legalTermsConditions), lastPublishDate_);

    }
    
    // The XML part of a workspace is stored as '#!'-prefixed lines before the
    // START_HEADER token. This method copies those lines, without the prefix,
    // into a temporary file using the encoding declared in the workspace.
    private File getWorkspaceXMLContent() throws FMEServerException {
        // The same charset is used to read the workspace and to write the temp file, so the copied
        // text is encoded the way it was read.
        Charset charset = Utils.extractCharsetFromXmlDeclaration(workspaceFile_);
        
        try (FileInputStream workspaceFileInputStream = new FileInputStream(workspaceFile_); 
             InputStreamReader workspaceInputStreamReader = new InputStreamReader(workspaceFileInputStream, charset); 
             BufferedReader workspaceReader = new BufferedReader(workspaceInputStreamReader);) {
            // Builds the temp file prefix from the file name, with dots turned into underscores:
            // "roads.fmw" gives "FME_roads_fmw_".
            String prefix = "FME_" + workspaceFile_.getName() + "_";
            
            prefix = prefix.replace('.', '_');
            // With a null suffix, File.createTempFile uses ".tmp" and places the file in the
            // default temporary directory.
            File workspaceTempXMLFile = File.createTempFile(prefix, null);
            try (FileOutputStream workspaceTempXMLOutputStream = new FileOutputStream(workspaceTempXMLFile);
                 OutputStreamWriter workspaceTempXMLStreamWriter = new OutputStreamWriter(workspaceTempXMLOutputStream, charset);
                 BufferedWriter workspaceTempXMLWriter = new BufferedWriter(workspaceTempXMLStreamWriter); ) {
                String workspaceLine, lineSeparator = System.getProperty("line.separator");
                // Copying stops at the first line containing START_HEADER anywhere in it, even a
                // '#!' line. If no line contains it, the whole file is scanned.
                while ((workspaceLine = workspaceReader.readLine()) != null) {
                    if (workspaceLine.contains(kTokenStartHeader)) {
                        break;
                    }
                    /* All XML lines begin with '#!' as a comment */
                    if (workspaceLine.length() > 2 && workspaceLine.charAt(0) == '#' && workspaceLine.charAt(1) == '!') {
                        // Strips the marker and the surrounding whitespace, then ends the line
                        // with the platform separator, so "#!   <WORKSPACE>" is written as
                        // "<WORKSPACE>".
                        workspaceTempXMLWriter.write(workspaceLine.substring(2).trim() + lineSeparator);
                    }
                }
                // The writers are also closed by try-with-resources before the return completes,
                // so parse receives a fully written file.
                workspaceTempXMLWriter.flush();
                return workspaceTempXMLFile;
            }
        } catch (IOException ex) {
            // Failures opening, reading or writing either file are reported as FMEServerException
            // carrying the localized message.
            throw new FMEServerException(ex.getLocalizedMessage());
        }
    }
    
    /**
     * Adapts a dom4j ElementHandler to a Consumer. Nothing happens on the start tag; on the end
     * tag the finished element, with all its children and attributes, is handed to the consumer.
     */
    private static class WorkspaceElementHandler implements ElementHandler {
        private final Consumer<Element> consumer_;
        
        WorkspaceElementHandler(Consumer<Element> consumer) {
            consumer_ = consumer;
        }
        @Override
        public void onStart(ElementPath path) {}
        
        @Override
        public void onEnd(ElementPath path) {
            // At end time getCurrent is the element just closed; nothing here detaches it, so it
            // stays in the document tree.
            consumer_.accept(path.getCurrent());
        }
    }
    
    /**
     * Each GLOBAL_PARAMETER adds one parameter from its GUI_LINE and DEFAULT_VALUE attributes; a
     * missing attribute is passed as null.
     */
    private final WorkspaceElementHandler parameter_ = new WorkspaceElementHandler(
            paramElement -> builder_.addParameter(paramElement.attributeValue(kTagGuiLine),
                                                  paramElement.attributeValue(kTagDefaultValue)));
    
    private final WorkspaceElementHandler featureType_ = new WorkspaceElementHandler(
            featureElement -> {
                // Collects the FEAT_ATTRIBUTE children in document order; a feature type without
                // any yields an empty list.
                List<IFMEAttribute> attributeList = featureElement.elements(kTagFeatAttribute)
                        .stream()
                        .map(XmlWorkspaceParser::parseAttribute)
                        .collect(Collectors.toList());
                // IS_SOURCE goes through Boolean.parseBoolean, so "TRUE" or "true" marks a source,
                // and a missing attribute counts as not a source.
                builder_.addFeatureType(featureElement.attributeValue(kTagNodeName),
                                        featureElement.attributeValue(kTagKeyword),
                                        Boolean.parseBoolean(featureElement.attributeValue(kTagIsSource)),
                                        attributeList);
            });
    
    /**
     * Maps one FEAT_ATTRIBUTE element to an attribute from its ATTR_NAME and ATTR_TYPE values,
     * either of which may be null.
     */
    private static IFMEAttribute parseAttribute(Element attributeNode) {
        return WorkspaceBuilder.createFeatureAttribute(
                attributeNode.attributeValue(kTagAttrName),
                attributeNode.attributeValue(kTagAttrType));
    }
    
    private final WorkspaceElementHandler dataset_ = new WorkspaceElementHandler(datasetElement -> {
        // Collectors.toMap rejects a repeated NAME with IllegalStateException, which aborts the
        // whole read. A METAFILE_PARAMETER without VALUE is left out.
        Map<String, String> metafileParameters = datasetElement.elements(kTagMetafileParameter)
                .stream()
                .filter(element -> element.attributeValue(kTagValue) != null)
                .collect(Collectors.toMap(element -> element.attributeValue(kTagName),
                                          element -> element.attributeValue(kTagValue)));
        // The element's own DATASET attribute is passed along with FORMAT, KEYWORD, DATASET_TYPE
        // and FANOUT_GROUP. IS_SOURCE follows the same Boolean.parseBoolean rule as feature types.
        builder_.addDataset(Boolean.parseBoolean(datasetElement.attributeValue(kTagIsSource)), 
                            datasetElement.attributeValue(kTagFormat),
                            datasetElement.attributeValue(kTagKeyword),
                            datasetElement.attributeValue(kTagDataset),
                            datasetElement.attributeValue(kTagDatasetType),
                            datasetElement.attributeValue(kTagDatasetFanoutGroup),
                            metafileParameters);
    });
    /**
     * For each SERVICE, every PROPERTY under its first PROPERTIES child becomes one
     * addServiceProperty call keyed by the service NAME; a service with three properties yields
     * three calls.
     */
    private final WorkspaceElementHandler service_ = new WorkspaceElementHandler(serviceElement -> {
        String serviceName = serviceElement.attributeValue(kTagName);
        Element propertiesElement = serviceElement.element(kTagProperties);
        for (Element propertyElement : propertiesElement.elements(kTagProperty)) {
            String propCategory = propertyElement.attributeValue(kTagPropertyCategory);
            // Properties without a category are treated as user property data
            if (propCategory == null) {
                propCategory = kFMEUserPropData;
            }
            String propName = propertyElement.attributeValue(kTagName);
            String propValue = propertyElement.attributeValue(kTagValue);
            builder_.addServiceProperty(serviceName, propCategory, propName, propValue);
        }
    });
    /**
     * Bound to the READER_DATASETS container rather than its entries, so it fires once. It
     * forwards each DATASET child's NAME, OVERRIDE and DATASET values with the reader flag true;
     * OVERRIDE may be null.
     */
    private final WorkspaceElementHandler fileReader_ = new WorkspaceElementHandler(readersElement -> {
        for (Element element : readersElement.elements(kTagDataset)) {
            String keyword = element.attributeValue(kTagName);
            String override = element.attributeValue("OVERRIDE");
            String datasetPath = element.attributeValue(kTagDataset);
            builder_.addFileDataset(keyword, override, datasetPath, true);
        }
    });
    /**
     * Mirrors the reader handler for WRITER_DATASETS, passing false as the last argument.
     */
    private final WorkspaceElementHandler fileWriter_ = new WorkspaceElementHandler(writersElement -> {
        for (Element element : writersElement.elements(kTagDataset)) {
            String keyword = element.attributeValue(kTagName);
            String override = element.attributeValue("OVERRIDE");
            String datasetPath = element.attributeValue(kTagDataset);
            builder_.addFileDataset(keyword, override, datasetPath, false);
        }
    });
    
    /**
     * Makes one package file per PACKAGE child from its NAME and VERSION, then hands the whole
     * list over in a single call, as an empty list if there are no children.
     */
    private final WorkspaceElementHandler dependentPackages_ = new WorkspaceElementHandler(packagesElement -> {
            List<String> packageFiles = packagesElement.elements("PACKAGE")
                    .stream()
                    .map(element -> WorkspaceBuilder.createPackageFile(
                            element.attributeValue(kTagName),
                            element.attributeValue("VERSION")))
                    .collect(Collectors.toList());
            builder_.addPackageDependency(packageFiles);
    });
    
    /**
     * Adds one route per ROUTE child; a route without a KEYS element gets an empty key list rather
     * than null, by way of the Optional.
     */
    private final WorkspaceElementHandler automationRoutes_ = new WorkspaceElementHandler(
            routesElement -> routesElement.elements("ROUTE")
                    .forEach(element ->builder_.addAutomationRoute(element.attributeValue(kTagName),
                            Optional.ofNullable(element.element("KEYS"))
                            .map(XmlWorkspaceParser::parseAutomationRouteKeys)
                            .orElse(Collections.emptyList()))));
    
    /**
     * Returns the NAME of each KEY child in document order, with null for a KEY that has no NAME.
     */
    private static List<String> parseAutomationRouteKeys(Element keys) {
        return keys.elements("KEY")
                .stream()
                .map(element -> element.attributeValue(kTagName))
                .collect(Collectors.toList());
    }
    
    /**
     * A missing ENABLED counts as disabled. Only the exact lowercase "true" enables, unlike
     * the case-insensitive Boolean.parseBoolean used for IS_SOURCE.
     */
    private final WorkspaceElementHandler transformer_ = new WorkspaceElementHandler(
            element -> builder_.addTransformer(element.attributeValue("TYPE"),
                                               "true".equals(element.attributeValue("ENABLED"))));
    
    // Tags and attributes of the workspace XML
    private static final String kTokenStartHeader = "START_HEADER";
    private static final String kTagNodeName = "NODE_NAME";
    private static final String kTagFeatureTypes = "FEATURE_TYPES";
    private static final String kTagFeatureType = "FEATURE_TYPE";
    private static final String kTagDatasets = "DATASETS";
    /**
     * Serves both as the element name for the entries under the reader and writer containers and
     * as the attribute name read from dataset elements.
     */
    private static final String kTagDataset = "DATASET";
    private static final String kTagFormat = "FORMAT";
    private static final String kTagName = "NAME";
    private static final String kTagIsSource = "IS_SOURCE";
    private static final String kTagDatasetType = "DATASET_TYPE";
    private static final String kTagGlobalParameters = "GLOBAL_PARAMETERS";
    private static final String kTagGlobalParameter = "GLOBAL_PARAMETER";
    private static final String kTagDefaultValue = "DEFAULT_VALUE";
    private static final String kTagGuiLine = "GUI_LINE";
    private static final String kTagKeyword = "KEYWORD";
    private static final String kTagFeatAttribute = "FEAT_ATTRIBUTE";
    private static final String kTagAttrName = "ATTR_NAME";
    private static final String kTagAttrType = "ATTR_TYPE";
    private static final String kTagWorkspace = "WORKSPACE";
    private static final String kTagMetafileParameter = "METAFILE_PARAMETER";
    private static final String kTagValue = "VALUE";
    private static final String kTagDatasetFanoutGroup = "FANOUT_GROUP";
    private static final String kTagTitle = "TITLE";
    private static final String kTagWorkspaceDescription = "WORKSPACE_DESCRIPTION";
    private static final String kTagDescription = "DESCRIPTION";
    private static final long kDescriptionBuildNum = 12133;    // Builds before this use WORKSPACE_DESCRIPTION instead of DESCRIPTION
    private static final String kTagCategory = "CATEGORY";
    private static final String kTagRequirements = "REQUIREMENTS";
    private static final String kTagRequirementsKeyword = "REQUIREMENTS_KEYWORD";
    private static final String kTagUsage = "USAGE";
    private static final String kTagHistory = "HISTORY";
    private static final String kTagLastSaveDate = "LAST_SAVE_DATE";
    private static final String kTagLastSaveBuild = "LAST_SAVE_BUILD";
    private static final String kTagFMEBuildNum = "FME_BUILD_NUM";
    private static final String kTagLegalTermsConditions = "LEGAL_TERMS_CONDITIONS";
    // The following are sections of the workspace xml that relate to FMEServer
    private static final String kTagFMEServer = "FMESERVER";
    private static final String kTagServices = "SERVICES";
    private static final String kTagService = "SERVICE";
    private static final String kTagProperties = "PROPERTIES";
    private static final String kTagProperty = "PROPERTY";
    /**
     * Same string as kTagCategory, but read from PROPERTY elements rather than the root.
     */
    private static final String kTagPropertyCategory = "CATEGORY";
    private static final String kTagReaderDatasets = "READER_DATASETS";
    private static final String kTagWriterDatasets = "WRITER_DATASETS";
    /**
     * The category given to any service property that has no CATEGORY attribute.
     */
    private static final String kFMEUserPropData = "FMEUSERPROPDATA";


}
