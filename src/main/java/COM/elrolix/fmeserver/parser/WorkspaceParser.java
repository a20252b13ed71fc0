/*
 * Builds an FMEWorkspace from the XML held in a workspace file's header, which it reads with
 * dom4j. getWorkspaceXMLContent copies the "#!" lines that come before the START_HEADER marker
 * into a temporary file. parse registers one path handler per section of interest and then reads
 * that file. Each handler fires when its element closes and passes the finished element to a
 * lambda that adds values to the shared WorkspaceBuilder. After the read, parse has the builder
 * populate its datasets, reads attributes from the root of the retained document, and has the
 * builder create the workspace.
 */
package COM.elrolix.fmeserver.parser;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEWorkspace;
import COM.elrolix.fmeserver.api.IFMEAttribute;
import COM.elrolix.fmeserver.api.packages.IFMEPackage;
import COM.elrolix.utility.FMEParsableTextUtil;
import COM.elrolix.utility.MessageLogger;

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
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

public class WorkspaceParser {
    /**
     * Names of XML elements and attributes looked up under the root element; dom4j path and
     * attribute matching is exact and case-sensitive.
     */
    private static final String kTokenStartHeader = "START_HEADER";
    private static final String kTagNodeName = "NODE_NAME";
    private static final String kTagFeatureTypes = "FEATURE_TYPES";
    private static final String kTagFeatureType = "FEATURE_TYPE";
    private static final String kTagDatasets = "DATASETS";
    private static final String kTagDataset = "DATASET";
    private static final String kTagFormat = "FORMAT";
    private static final String kTagName = "NAME";
    private static final String kTagIsSource = "IS_SOURCE";
    private static final String kTagDatasetType = "DATASET_TYPE";
    private static final String kTagGlobalParameters = "GLOBAL_PARAMETERS";
    private static final String kTagGlobalParameter = "GLOBAL_PARAMETER";
    private static final String kTagParameterInfo = "PARAMETER_INFO";
    private static final String kTagInfo = "INFO";
    private static final String kTagDefaultValue = "DEFAULT_VALUE";
    private static final String kTagGuiLine = "GUI_LINE";
    private static final String kTagKeyword = "KEYWORD";
    private static final String kTagFeatAttribute = "FEAT_ATTRIBUTE";
    private static final String kTagAttrName = "ATTR_NAME";
    private static final String kTagAttrType = "ATTR_TYPE";
    private static final String kTagWorkspace = "WORKSPACE";
    private static final String kTagDVWorkspace = "DV_WORKSPACE";

    private static final String kTagMetafileParameter = "METAFILE_PARAMETER";
    private static final String kTagValue = "VALUE";
    private static final String kTagDatasetFanoutGroup = "FANOUT_GROUP";

    // WorkspaceParam fields
    private static final String kTagTitle = "TITLE";
    // Workspaces with a build number below kDescriptionBuildNum carry a WORKSPACE_DESCRIPTION tag
    // instead of the DESCRIPTION tag.
    private static final String kTagWorkspaceDescription = "WORKSPACE_DESCRIPTION";
    private static final String kTagDescription = "DESCRIPTION";
    private static final long kDescriptionBuildNum = 12133;
    private static final String kTagCategory = "CATEGORY";
    private static final String kTagRequirements = "REQUIREMENTS";
    private static final String kTagRequirementsKeyword = "REQUIREMENTS_KEYWORD";
    private static final String kTagUsage = "USAGE";
    private static final String kTagHistory = "HISTORY";
    private static final String kTagLastSaveDate = "LAST_SAVE_DATE";
    private static final String kTagLastSaveBuild = "LAST_SAVE_BUILD";
    private static final String kTagFMEBuildNum = "FME_BUILD_NUM";
    private static final String kTagLegalTermsConditions = "LEGAL_TERMS_CONDITIONS";

    // FMEServer specific
    private static final String kTagFMEServer = "FMESERVER";
    private static final String kTagServices = "SERVICES";
    private static final String kTagService = "SERVICE";
    private static final String kTagProperties = "PROPERTIES";
    private static final String kTagProperty = "PROPERTY";
    private static final String kTagReaderDatasets = "READER_DATASETS";
    private static final String kTagWriterDatasets = "WRITER_DATASETS";

    // Parameter to replace global parameter
    private static final String kTagUserParameters = "USER_PARAMETERS";
    private static final String kTagUserParametersForm = "FORM";

    // Fields for custom attributes
    private static final String kFMEUserPropData = "FMEUSERPROPDATA";

    /**
     * Collects everything the handlers find during a read; the handler lambdas read this field
     * when they run, not when they are created, so the constructor can assign it after the handler
     * fields have been initialised.
     */
    private WorkspaceBuilder builder_;

    private final String workspaceName_;
    private final File workspaceFile_;
    /**
     * Length supplied by the caller and passed straight to createWorkspace; it is not measured
     * from workspaceFile_.
     */
    private final long workspaceFileLength_;
    private final Date lastPublishDate_;
    private final MessageLogger msgLogger_;
    /**
     * Root element name that prefixes every handler path and every attribute lookup in parse.
     */
    private final String rootXmlNode;

    // ** constructor **
    public WorkspaceParser(String workspaceName,
                           File workspaceFile,
                           long workspaceFileLength,
                           Date lastPublishDate,
                           MessageLogger msgLogger,
                           FMEWorkspaceType type) {
        workspaceName_ = workspaceName;
        workspaceFile_ = workspaceFile;
        workspaceFileLength_ = workspaceFileLength;
        lastPublishDate_ = lastPublishDate;
        msgLogger_ = msgLogger;
        builder_ = new WorkspaceBuilder(msgLogger_.getResourceBundle());
        // Any other type, including null, selects a WORKSPACE root; a file whose root is
        // DV_WORKSPACE then matches no handler path and yields empty root attributes.
        if (type == FMEWorkspaceType.DATA_VIRTUALIZATION)
            rootXmlNode = kTagDVWorkspace;
        else
            rootXmlNode = kTagWorkspace;
    }

    public FMEWorkspace parse() throws FMEServerException {
        // The extracted XML goes to a temporary file that the finally block below deletes whether
        // or not the read succeeds.
        File workspaceTempXMLFile = getWorkspaceXMLContent();
        SAXReader reader = ParserUtils.createSecureSaxReader();
        // Workspace Parameters
        reader.addHandler("/" + rootXmlNode + "/" + kTagGlobalParameters + "/" + kTagGlobalParameter, parameterDeprecated_);
        // Handlers are keyed by absolute path, so an element matches only at exactly this depth
        // under the root. dom4j calls onEnd when an element closes, so the INFO handler runs for
        // each INFO before the USER_PARAMETERS handler sees their parent.
        reader.addHandler("/" + rootXmlNode + "/" + kTagUserParameters + "/" + kTagParameterInfo + "/" + kTagInfo, parameter_);
        // USER_PARAMETERS is handled as a whole element for its FORM attribute, separately from
        // the INFO children registered above.
        reader.addHandler("/" + rootXmlNode + "/" + kTagUserParameters, jsonParameters_);

        // Workspace datasets
        reader.addHandler("/" + rootXmlNode + "/" + kTagFeatureTypes + "/" + kTagFeatureType, featureType_);
        reader.addHandler("/" + rootXmlNode + "/" + kTagDatasets + "/" + kTagDataset, dataset_);

        // Workspace FMEServer specific
        reader.addHandler("/" + rootXmlNode + "/" + kTagFMEServer + "/" + kTagServices + "/" + kTagService, service_);
        // Reader and writer datasets share one element layout; their handlers differ only in the
        // direction flag they pass to the builder.
        reader.addHandler("/" + rootXmlNode + "/" + kTagFMEServer + "/" + kTagReaderDatasets, fileReader_);
        reader.addHandler("/" + rootXmlNode + "/" + kTagFMEServer + "/" + kTagWriterDatasets, fileWriter_);
        reader.addHandler("/" + rootXmlNode + "/" + kTagFMEServer + "/DEPENDENCIES/PACKAGES", dependentPackages_);
        reader.addHandler("/" + rootXmlNode + "/" + kTagFMEServer + "/AUTOMATION/ROUTES", automationRoutes_);

        reader.addHandler("/" + rootXmlNode + "/" + kTagFMEServer + "/CONNECTIONS", connections_);
        reader.addHandler("/" + rootXmlNode + "/" + kTagFMEServer + "/DEPLOYMENT_PARAMETERS/DEPLOYMENT_PARAMETER", deploymentParameter_);

        reader.addHandler("/" + rootXmlNode + "/" + kTagFMEServer + "/" + "DATAVIRTUALIZATION", dataVirtualization_);

        reader.addHandler("/" + rootXmlNode + "/" + "TRANSFORMERS/TRANSFORMER", transformer_);
        // We are taking advantage of the ElementHandler so build everything
        Document xmlDoc;
        try {
            // Handlers run during this call, in document order; none detaches its element, so the
            // whole tree stays in xmlDoc for the root attribute lookups below.
            xmlDoc = reader.read(workspaceTempXMLFile);
        } catch (DocumentException e) {
            // A malformed document is logged with the parser's own message and rethrown as a
            // generic parsing error, so callers only see FMEServerException.
            msgLogger_.error(IFMEServerInternalConstants.kResRepErrorLogMessageParsingWorkspaceFile, new Object[] {e.getLocalizedMessage()});
            throw new FMEServerException(msgLogger_.getMessage(IFMEServerInternalConstants.kResRepErrorParsingWorkspaceFile, new Object[0]));
        } finally {
            workspaceTempXMLFile.delete();
        }

        // Called after the read has finished, so every handler has already added its datasets,
        // feature types and file datasets to the builder.
        builder_.populateDatasets();

        // FME_BUILD_NUM is an attribute of the root; 0 is the fallback passed to parseLong, and
        // the description choice below treats 0 like a recent build.
        long buildNum = ParserUtils.parseLong(xmlDoc.valueOf(rootXmlNode + "/@" + kTagFMEBuildNum), 0);

        String title = xmlDoc.valueOf(rootXmlNode + "/@" + kTagTitle);
        // Example: build 12000 is nonzero and below 12133, so WORKSPACE_DESCRIPTION is read;
        // builds 12133, 20000 or 0 read DESCRIPTION.
        String tagDescription = ((buildNum != 0) && (buildNum < kDescriptionBuildNum)) ? kTagWorkspaceDescription : kTagDescription;
        // A missing attribute gives an empty string from valueOf rather than null, so each root
        // value handed to the builder is non-null.
        String description = xmlDoc.valueOf(rootXmlNode + "/@" + tagDescription);
        String category = xmlDoc.valueOf(rootXmlNode + "/@" + kTagCategory);
        String requirements = xmlDoc.valueOf(rootXmlNode + "/@" + kTagRequirements);
        String requirementsKeyword = xmlDoc.valueOf(rootXmlNode + "/@" + kTagRequirementsKeyword);
        String usage = xmlDoc.valueOf(rootXmlNode + "/@" + kTagUsage);
        String history = xmlDoc.valueOf(rootXmlNode + "/@" + kTagHistory);
        String lastSaveDate = xmlDoc.valueOf(rootXmlNode + "/@" + kTagLastSaveDate);
        String lastSaveBuild = xmlDoc.valueOf(rootXmlNode + "/@" + kTagLastSaveBuild);
        String legalTermsConditions = xmlDoc.valueOf(rootXmlNode + "/@" + kTagLegalTermsConditions);
        // DESTINATION has no constant; it is handed to the builder before createWorkspace is
        // called.
        builder_.setWriterRedirect(xmlDoc.valueOf(rootXmlNode + "/@" + "DESTINATION"));
        // Description, requirements, usage, history and legal terms go through
        // FMEParsableTextDecode; title, category, keyword and the save fields are passed as read.
        return builder_.createWorkspace(workspaceName_,
                title,
                FMEParsableTextUtil.FMEParsableTextDecode(description),
                workspaceFileLength_,
                category,
                FMEParsableTextUtil.FMEParsableTextDecode(requirements),
                requirementsKeyword,
                FMEParsableTextUtil.FMEParsableTextDecode(usage),
                FMEParsableTextUtil.FMEParsableTextDecode(history),
                lastSaveDate,
                lastSaveBuild,
                buildNum,
                FMEParsableTextUtil.FMEParsableTextDecode(legalTermsConditions),
                lastPublishDate_);
    }

    private File getWorkspaceXMLContent() throws FMEServerException {
        // The charset named in the XML declaration is used both to read the workspace and to write
        // the temp file, so the copied XML stays consistent with the encoding it declares.
        final Charset charset = ParserUtils.extractCharsetFromXmlDeclaration(workspaceFile_);

        try (InputStreamReader fileReader = new InputStreamReader(new FileInputStream(workspaceFile_), charset);
             BufferedReader workspaceReader = new BufferedReader(fileReader)) {
            // Name the temp file so that we know what workspace the file came from
            String tempFilePrefix = "FME_" + workspaceFile_.getName() + "_";
            // Dots in the prefix are replaced by underscores.
            tempFilePrefix = tempFilePrefix.replace('.', '_');
            // Example: a file named road.fmw gives the prefix FME_road_fmw_; with a null suffix
            // createTempFile appends .tmp, and the fixed FME_ start keeps the prefix above the
            // three-character minimum.
            File workspaceTempXMLFile = File.createTempFile(tempFilePrefix, null);
            try (OutputStreamWriter fileWriter = new OutputStreamWriter(new FileOutputStream(workspaceTempXMLFile), charset);
                 BufferedWriter workspaceTempXMLWriter = new BufferedWriter(fileWriter)) {
                String lineSeparator = System.getProperty("line.separator");

                String workspaceLine;
                // Reads until end of file or the first line containing START_HEADER anywhere in
                // it; that line and everything after it are never copied.
                while ((workspaceLine = workspaceReader.readLine()) != null) {
                    if (workspaceLine.contains(kTokenStartHeader))
                        break;

                    // Only lines that start with #! and are longer than two characters are kept,
                    // with the marker removed and the rest trimmed. Example: "#!   <WORKSPACE"
                    // becomes "<WORKSPACE", a bare "#!" is dropped, and "#! " is written as an
                    // empty line.
                    if ((workspaceLine.length() > 2) && workspaceLine.charAt(0) == '#' && workspaceLine.charAt(1) == '!')
                        workspaceTempXMLWriter.write(workspaceLine.substring(2).trim() + lineSeparator);
                }
                // try-with-resources also closes the writer as the method returns, so the file is
                // complete before parse reads it.
                workspaceTempXMLWriter.flush();
                return workspaceTempXMLFile;
            }
        } catch (IOException e) {
            // Any I/O failure, including failure to create the temp file, surfaces as
            // FMEServerException carrying the I/O message.
            throw new FMEServerException(e.getLocalizedMessage());
        }
    }

    /**
     * Adapts a Consumer to dom4j's ElementHandler so each section handler can be a lambda; only
     * the end of an element is acted on.
     */
    private static class WorkspaceElementHandler implements ElementHandler {
        private final Consumer<Element> consumer_;

        WorkspaceElementHandler(Consumer<Element> consumer) {
            consumer_ = consumer;
        }

        public void onStart(ElementPath path) {
        }

        /**
         * At onEnd the element, its attributes and all its children have been read, which the
         * consumers rely on when they walk child elements.
         */
        public void onEnd(ElementPath path) {
            consumer_.accept(path.getCurrent());
        }
    }

    /**
     * Each INFO under USER_PARAMETERS/PARAMETER_INFO yields one parameter from its GUI_LINE and
     * DEFAULT_VALUE; a missing attribute arrives as null, as dom4j's attributeValue returns for
     * absent attributes.
     */
    private final WorkspaceElementHandler parameter_ = new WorkspaceElementHandler(paramElement -> {
        builder_.addParameter(paramElement.attributeValue(kTagGuiLine),
                paramElement.attributeValue(kTagDefaultValue));
    });

    /**
     * Only the NAME of each deployment parameter is passed on.
     */
    private final WorkspaceElementHandler deploymentParameter_ = new WorkspaceElementHandler(paramElement -> {
        builder_.addDeploymentParameter(paramElement.attributeValue(kTagName));
    });

    /**
     * GLOBAL_PARAMETER elements carry the same two attributes as INFO but go through the builder's
     * deprecated parameter method.
     */
    private final WorkspaceElementHandler parameterDeprecated_ = new WorkspaceElementHandler(paramElement -> {
        builder_.addParameterDeprecated(paramElement.attributeValue(kTagGuiLine),
                paramElement.attributeValue(kTagDefaultValue));
    });

    private final WorkspaceElementHandler jsonParameters_ = new WorkspaceElementHandler(paramElement -> {
        builder_.addJsonParameters(paramElement.attributeValue(kTagUserParametersForm));
    });

    /**
     * Builds the attribute list in document order from the FEAT_ATTRIBUTE children; a feature type
     * with none gets an empty list.
     */
    private final WorkspaceElementHandler featureType_ = new WorkspaceElementHandler(featureElement -> {
        List<IFMEAttribute> attributeList = featureElement.elements(kTagFeatAttribute)
                .stream()
                .map(WorkspaceParser::parseAttribute)
                .collect(Collectors.toList());

        // Boolean.parseBoolean ignores case and returns false for null, so a missing IS_SOURCE is
        // passed as false.
        builder_.addFeatureType(featureElement.attributeValue(kTagNodeName),
                featureElement.attributeValue(kTagKeyword),
                Boolean.parseBoolean(featureElement.attributeValue(kTagIsSource)),
                attributeList);
    });

    /**
     * Maps one FEAT_ATTRIBUTE element's ATTR_NAME and ATTR_TYPE to an attribute object through the
     * builder's static factory.
     */
    private static IFMEAttribute parseAttribute(Element attributeNode) {
        return WorkspaceBuilder.createFeatureAttribute(attributeNode.attributeValue(kTagAttrName), attributeNode.attributeValue(kTagAttrType));
    }

    private final WorkspaceElementHandler dataset_ = new WorkspaceElementHandler(datasetElement -> {
        // Collectors.toMap throws if two METAFILE_PARAMETER elements share a NAME, because it
        // rejects duplicate keys. One with no VALUE is left out, as the dataset keeps no null
        // property.
        Map<String, String> metafileParameters = datasetElement.elements(kTagMetafileParameter)
                .stream()
                .filter(element -> element.attributeValue(kTagValue) != null)
                .collect(Collectors.toMap(element -> element.attributeValue(kTagName), element -> element.attributeValue(kTagValue)));

        // The dataset path comes from the DATASET attribute of the DATASET element itself.
        builder_.addDataset(Boolean.parseBoolean(datasetElement.attributeValue(kTagIsSource)),
                datasetElement.attributeValue(kTagFormat),
                datasetElement.attributeValue(kTagKeyword),
                datasetElement.attributeValue(kTagDataset),
                datasetElement.attributeValue(kTagDatasetType),
                datasetElement.attributeValue(kTagDatasetFanoutGroup),
                metafileParameters);
    });

    /**
     * Each property of a service is recorded under the fixed group name FMEUSERPROPDATA, keyed by
     * the service name and the property name.
     */
    private final WorkspaceElementHandler service_ = new WorkspaceElementHandler(serviceElement -> {
        String serviceName = serviceElement.attributeValue(kTagName);
        Element propertiesElement = serviceElement.element(kTagProperties);

        for (Element propertyElement : propertiesElement.elements(kTagProperty)) {
            String propName = propertyElement.attributeValue(kTagName);
            String propValue = propertyElement.attributeValue(kTagValue);

            builder_.addServiceProperty(serviceName, kFMEUserPropData, propName, propValue);
        }
    });

    /**
     * Each DATASET child gives a keyword from its NAME, an OVERRIDE and a path; true is the flag
     * these reader datasets pass to the builder.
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
     * Same layout as the reader handler; false is the flag these writer datasets pass.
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
     * Stream.toList returns an unmodifiable list, so the builder receives the packages of one
     * PACKAGES element as a list it cannot change in place.
     */
    private final WorkspaceElementHandler dependentPackages_ = new WorkspaceElementHandler(packagesElement -> {
        List<IFMEPackage> packages = packagesElement.elements("PACKAGE")
                .stream()
                .map(it -> WorkspaceBuilder.createPackage(it.attributeValue("NAME"), it.attributeValue("VERSION")))
                .toList();
        builder_.addPackageDependency(packages);
    });

    /**
     * Each ROUTE is added with its NAME and its key names; a route with no KEYS child gets an
     * empty list instead of null.
     */
    private final WorkspaceElementHandler automationRoutes_ = new WorkspaceElementHandler(routesElement -> {
        routesElement.elements("ROUTE").forEach(element -> {
            builder_.addAutomationRoute(element.attributeValue("NAME"), Optional.ofNullable(element.element("KEYS"))
                    .map(WorkspaceParser::parseAutomationRouteKeys)
                    .orElse(Collections.emptyList()));
        });

    });

    /**
     * Returns KEY names in document order; a KEY without a NAME contributes null.
     */
    private static List<String> parseAutomationRouteKeys(Element keys) {
        return keys.elements("KEY")
                .stream()
                .map(element -> element.attributeValue("NAME"))
                .collect(Collectors.toList());
    }

    private final WorkspaceElementHandler transformer_ = new WorkspaceElementHandler(element -> {
        // ENABLED is compared case-sensitively, unlike IS_SOURCE, so "True" or a missing ENABLED
        // counts as disabled.
        builder_.addTransformer(element.attributeValue("TYPE"), "true".equals(element.attributeValue("ENABLED")));
    });

    /**
     * Adds one connection per CONNECTION child; any of the four attributes is null when absent.
     */
    private final WorkspaceElementHandler connections_ = new WorkspaceElementHandler(connectionsElement -> {
        for (Element element : connectionsElement.elements("CONNECTION")) {
            String name = element.attributeValue("NAME");
            String type = element.attributeValue("TYPE");
            String family = element.attributeValue("FAMILY");
            String usage = element.attributeValue("USAGE");
            // create Connection
            builder_.addConnection(name, type, family, usage);
        }
    });

    /**
     * The five DATAVIRTUALIZATION attributes are passed through unchanged, with any missing one as
     * null.
     */
    private final WorkspaceElementHandler dataVirtualization_ = new WorkspaceElementHandler(dataVirtualizationElement -> {
        builder_.setWorkspaceDataVirtualizationProperties(dataVirtualizationElement.attributeValue("API"), dataVirtualizationElement.attributeValue("NAMESPACE"), dataVirtualizationElement.attributeValue("WORKSPACE"), dataVirtualizationElement.attributeValue("READER_OVERRIDE"), dataVirtualizationElement.attributeValue("WRITER_OVERRIDE"));
    });
}
