/*
 * Pulls the XML embedded in an FME workspace file's "#!" header lines into a temporary file, then
 * reads it with a SAX reader whose path handlers pass each matched element to a shared
 * WorkspaceBuilder as that element closes. Once the read returns, the builder populates its
 * datasets and the root WORKSPACE element's attributes are read by XPath. Some of those attributes
 * are decoded, and createWorkspace assembles the result. Every handler field writes into the same
 * builder_, and parse is the only entry point that drives them.
 */
package COM.elrolix.fmeserver.parser;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEWorkspace;
import COM.elrolix.fmeserver.api.IFMEAttribute;
import COM.elrolix.utility.FMEParsableTextUtil;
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

class XmlWorkspaceParser {
  // Constants for token extraction.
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
  private static final String kTagWorkspaceDescription = "WORKSPACE_DESCRIPTION"; // For backward compatibility
  private static final String kTagDescription = "DESCRIPTION";
  /**
   * Workspaces whose FME_BUILD_NUM is nonzero and below this keep their description in
   * WORKSPACE_DESCRIPTION. For example, build 12000 reads WORKSPACE_DESCRIPTION, while 12133,
   * 20000 or a missing build (0) read DESCRIPTION.
   */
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

  private static final String kTagFMEServer = "FMESERVER";
  private static final String kTagServices = "SERVICES";
  private static final String kTagService = "SERVICE";
  private static final String kTagProperties = "PROPERTIES";
  private static final String kTagProperty = "PROPERTY";
  /**
   * Has the same text as kTagCategory but is read from PROPERTY elements, not from the WORKSPACE
   * element.
   */
  private static final String kTagPropertyCategory = "CATEGORY";
  private static final String kTagReaderDatasets = "READER_DATASETS";
  private static final String kTagWriterDatasets = "WRITER_DATASETS";
  private static final String kTagUserParameters = "USER_PARAMETERS";
  private static final String kTagUserParametersForm = "FORM";

  /**
   * Category given to a service property whose PROPERTY element has no CATEGORY attribute.
   */
  private static final String kFMEUserPropData = "FMEUSERPROPDATA";

  /**
   * The handler lambdas below read builder_ each time they run, not when they are built, so they
   * see the instance the constructor assigns even though their field initializers run before the
   * constructor body.
   */
  private WorkspaceBuilder builder_;
  private final String workspaceName_;
  private final File workspaceFile_;
  /**
   * Taken from the caller and passed straight to createWorkspace; this class never measures the
   * file.
   */
  private final long workspaceFileLength_;
  private final Date lastPublishDate_;

  /**
   * Only stores its arguments and creates the builder; no file is touched until parse runs.
   */
  XmlWorkspaceParser(String workspaceName, File workspaceFile, long workspaceFileLength, Date lastPublishDate,
      IFMEResourceBundle resBundle) {
    workspaceName_ = workspaceName;
    workspaceFile_ = workspaceFile;
    workspaceFileLength_ = workspaceFileLength;
    lastPublishDate_ = lastPublishDate;
    builder_ = new WorkspaceBuilder(WorkspaceBuilder.Format.Xml, resBundle);
  }

  /**
   * Failures surface as FMEServerException: an I/O error while extracting the header, or a
   * DocumentException while reading, of which only the message is kept.
   */
  FMEWorkspace parse() throws FMEServerException {
    File workspaceTempXMLFile = getWorkspaceXMLContent();

    // The temporary file holds the XML content taken from the "#!" lines of the workspace header.
    SAXReader reader = ParserUtils.createSecureSaxReader();
    // Paths are absolute from the document root, so an element with the same name elsewhere in the
    // tree is not handled. Each handler fires as its element ends, in document order.
    reader.addHandler("/" + kTagWorkspace + "/" + kTagGlobalParameters + "/" + kTagGlobalParameter, parameter_);
    reader.addHandler("/" + kTagWorkspace + "/" + kTagUserParameters, jsonParameters_);
    reader.addHandler("/" + kTagWorkspace + "/" + kTagFeatureTypes + "/" + kTagFeatureType, featureType_);
    reader.addHandler("/" + kTagWorkspace + "/" + kTagDatasets + "/" + kTagDataset, dataset_);
    reader.addHandler("/" + kTagWorkspace + "/" + kTagFMEServer + "/" + kTagServices + "/" + kTagService, service_);
    reader.addHandler("/" + kTagWorkspace + "/" + kTagFMEServer + "/" + kTagReaderDatasets, fileReader_);
    reader.addHandler("/" + kTagWorkspace + "/" + kTagFMEServer + "/" + kTagWriterDatasets, fileWriter_);
    reader.addHandler(
        "/" + kTagWorkspace + "/" + kTagFMEServer + "/" + "DEPENDENCIES" + "/" + "PACKAGES", dependentPackages_);
    reader.addHandler(
        "/" + kTagWorkspace + "/" + kTagFMEServer + "/" + "AUTOMATION" + "/" + "ROUTES", automationRoutes_);
    reader.addHandler("/" + kTagWorkspace + "/" + kTagFMEServer + "/" + "CONNECTIONS", connections_);
    reader.addHandler("/" + kTagWorkspace + "/" + "TRANSFORMERS" + "/" + "TRANSFORMER",
        transformer_);
    Document xmlDoc;
    try {
      // All handlers run during this call, so the builder already holds every parameter, feature
      // type, dataset and service entry when it returns. The handlers do not detach elements, so
      // the whole tree stays in xmlDoc for the XPath reads below.
      xmlDoc = reader.read(workspaceTempXMLFile);
    } catch (DocumentException e) {
      throw new FMEServerException(e.getMessage());
    } finally {
      // The whole document is in memory by now, or the read failed, so the temporary copy is no
      // longer needed.
      workspaceTempXMLFile.delete();
    }
    // Must follow the read, because the DATASET and READER/WRITER_DATASETS handlers must all have
    // run first.
    builder_.populateDatasets();

    // Note: valueOf() will always return non-null.
    long buildNum = ParserUtils.parseLong(xmlDoc.valueOf(kTagWorkspace + "/@" + kTagFMEBuildNum), 0);
    String title = xmlDoc.valueOf(kTagWorkspace + "/@" + kTagTitle);
    // The build-number test picks which attribute name holds the description; see
    // kDescriptionBuildNum for worked cases.
    String tagDescription = ((buildNum != 0 && buildNum < kDescriptionBuildNum)
        ? kTagWorkspaceDescription
        : kTagDescription);
    // The path is relative to the document node, so it selects an attribute of the root WORKSPACE
    // element.
    String description = xmlDoc.valueOf(kTagWorkspace + "/@" + tagDescription);
    String category = xmlDoc.valueOf(kTagWorkspace + "/@" + kTagCategory);
    String requirements = xmlDoc.valueOf(kTagWorkspace + "/@" + kTagRequirements);
    String requirementsKeyword =
        xmlDoc.valueOf(kTagWorkspace + "/@" + kTagRequirementsKeyword);
    String usage = xmlDoc.valueOf(kTagWorkspace + "/@" + kTagUsage);
    String history = xmlDoc.valueOf(kTagWorkspace + "/@" + kTagHistory);
    String lastSaveDate = xmlDoc.valueOf(kTagWorkspace + "/@" + kTagLastSaveDate);
    String lastSaveBuild = xmlDoc.valueOf(kTagWorkspace + "/@" + kTagLastSaveBuild);
    String legalTermsConditions =
        xmlDoc.valueOf(kTagWorkspace + "/@" + kTagLegalTermsConditions);
    // The DESTINATION attribute is passed through raw, or as an empty string when it is absent.
    builder_.setWriterRedirect(xmlDoc.valueOf(kTagWorkspace + "/@" + "DESTINATION"));
    // Only description, requirements, usage, history and legal terms pass through
    // FMEParsableTextDecode. Title, category, the requirements keyword and the save fields go in
    // exactly as read.
    return builder_.createWorkspace(workspaceName_, title, FMEParsableTextUtil.FMEParsableTextDecode(description),
        workspaceFileLength_, category, FMEParsableTextUtil.FMEParsableTextDecode(requirements),
        requirementsKeyword,
        FMEParsableTextUtil.FMEParsableTextDecode(usage), FMEParsableTextUtil.FMEParsableTextDecode(history), lastSaveDate, lastSaveBuild, buildNum,
        FMEParsableTextUtil.FMEParsableTextDecode(legalTermsConditions), lastPublishDate_);
  }

  /**
   * Returns a new temporary file that the caller owns; parse deletes it once the read finishes.
   */
  private File getWorkspaceXMLContent() throws FMEServerException {
    // The charset comes from the XML declaration and is used for both reading the workspace and
    // writing the temp file, so non-ASCII text keeps its bytes through the round trip.
    Charset charset = ParserUtils.extractCharsetFromXmlDeclaration(workspaceFile_);
    try (InputStreamReader fileReader = new InputStreamReader(new FileInputStream(workspaceFile_), charset);
         BufferedReader workspaceReader = new BufferedReader(fileReader)) {
      // The workspace encoding may differ from the system default, so the detected charset is used
      // for both workspaceFile_ and workspaceTempXMLFile.
      String tempFilePrefix = "FME_" + workspaceFile_.getName() + "_";
      // For example, "roads.fmw" gives the prefix "FME_roads_fmw_". With a null suffix,
      // createTempFile uses ".tmp".
      tempFilePrefix = tempFilePrefix.replace('.', '_');
      File workspaceTempXMLFile = File.createTempFile(tempFilePrefix, null);
      try (OutputStreamWriter fileWriter = new OutputStreamWriter(new FileOutputStream(workspaceTempXMLFile), charset);
           BufferedWriter workspaceTempXMLWriter = new BufferedWriter(fileWriter)) {
        String line;
        String lineSeparator = System.getProperty("line.separator");
        while ((line = workspaceReader.readLine()) != null) {
          // Stops at the first line that contains START_HEADER anywhere, "#!" line or not. That
          // line and everything after it are never copied.
          if (line.contains(kTokenStartHeader)) {
            break;
          }
          // Only lines longer than "#!" itself count. The marker is stripped and the rest trimmed,
          // so "#!  <WORKSPACE" becomes "<WORKSPACE". Lines without the marker before START_HEADER
          // are skipped.
          if (line.length() > 2 && line.charAt(0) == '#' && line.charAt(1) == '!') {
            workspaceTempXMLWriter.write(line.substring(2).trim() + lineSeparator);
          }
        }
        workspaceTempXMLWriter.flush();
      }
      return workspaceTempXMLFile;
    } catch (IOException e) {
      throw new FMEServerException(e.getLocalizedMessage());
    }
  }

  // Handle the workspace elements at their end.
  private static class WorkspaceElementHandler implements ElementHandler {
    /**
     * Receives each matched element once it is complete, including its children and attributes.
     */
    private final Consumer<Element> consumer_;

    WorkspaceElementHandler(Consumer<Element> consumer) {
      consumer_ = consumer;
    }

    @Override
    public void onStart(ElementPath path) {
    }

    /**
     * Working at the end rather than the start is what lets consumers walk child elements such as
     * FEAT_ATTRIBUTE or PROPERTY.
     */
    @Override
    public void onEnd(ElementPath path) {
      consumer_.accept(path.getCurrent());
    }
  }

  /**
   * A missing GUI_LINE or DEFAULT_VALUE attribute reaches addParameter as null.
   */
  private final WorkspaceElementHandler parameter_ = new WorkspaceElementHandler(
      paramElement -> builder_.addParameter(paramElement.attributeValue(kTagGuiLine),
          paramElement.attributeValue(kTagDefaultValue)));

  /**
   * Passes only the FORM attribute of USER_PARAMETERS; its child elements are not read here.
   */
  private final WorkspaceElementHandler jsonParameters_ = new WorkspaceElementHandler(
      paramElement -> builder_.addJsonParameters(paramElement.attributeValue(kTagUserParametersForm)));

  private final WorkspaceElementHandler featureType_ = new WorkspaceElementHandler(
      featureElement -> {
          // FEAT_ATTRIBUTE children keep their document order in the list, and a feature type with
          // none gives an empty list.
          List<IFMEAttribute> attributeList = featureElement.elements(kTagFeatAttribute).stream()
              .map(XmlWorkspaceParser::parseAttribute)
              .collect(Collectors.toList());
          // Boolean.parseBoolean yields true only for "true" in any letter case, so a missing
          // IS_SOURCE means false.
          builder_.addFeatureType(featureElement.attributeValue(kTagNodeName),
              featureElement.attributeValue(kTagKeyword),
              Boolean.parseBoolean(featureElement.attributeValue(kTagIsSource)),
              attributeList);
      });

  /**
   * Each FEAT_ATTRIBUTE becomes one attribute built from ATTR_NAME and ATTR_TYPE, either of which
   * may be null.
   */
  private static IFMEAttribute parseAttribute(Element attributeNode) {
    return WorkspaceBuilder.createFeatureAttribute(
        attributeNode.attributeValue(kTagAttrName),
        attributeNode.attributeValue(kTagAttrType));
  }

  private final WorkspaceElementHandler dataset_ = new WorkspaceElementHandler(
      datasetElement -> {
          // A repeated NAME among METAFILE_PARAMETER children makes toMap throw
          // IllegalStateException. One with a missing VALUE is left out.
          Map<String, String> metafileParameters = datasetElement.elements(kTagMetafileParameter).stream()
              .filter(element -> element.attributeValue(kTagValue) != null)
              .collect(Collectors.toMap(
                  element -> element.attributeValue(kTagName),
                  element -> element.attributeValue(kTagValue)
              ));
          // The DATASET attribute of the DATASET element is the dataset value itself. IS_SOURCE is
          // parsed with the same case-insensitive rule as for feature types.
          builder_.addDataset(Boolean.parseBoolean(datasetElement.attributeValue(kTagIsSource)),
              datasetElement.attributeValue(kTagFormat),
              datasetElement.attributeValue(kTagKeyword),
              datasetElement.attributeValue(kTagDataset),
              datasetElement.attributeValue(kTagDatasetType),
              datasetElement.attributeValue(kTagDatasetFanoutGroup),
              metafileParameters);
      }
  );

  private final WorkspaceElementHandler service_ = new WorkspaceElementHandler(
      serviceElement -> {
              // The service NAME is repeated on every property added below, which ties each
              // property to its service.
              String serviceName = serviceElement.attributeValue(kTagName);
              Element propertiesElement = serviceElement.element(kTagProperties);
              for (Element propertyElement : propertiesElement.elements(kTagProperty)) {
                  // An empty CATEGORY string is kept as it is; only an absent attribute falls back
                  // to FMEUSERPROPDATA.
                  String propCategory = propertyElement.attributeValue(kTagPropertyCategory);
                  if (propCategory == null) {
                      // property without category is fmeuserpropdata.
                      propCategory = kFMEUserPropData;
                  }
                  String propName = propertyElement.attributeValue(kTagName);
                  String propValue = propertyElement.attributeValue(kTagValue);
                  builder_.addServiceProperty(serviceName, propCategory, propName, propValue);
              }
      }
  );

  /**
   * Handles the READER_DATASETS element as a whole and adds each DATASET child with true for the
   * reader side. A NAME, OVERRIDE or DATASET attribute that is absent arrives as null.
   */
  private final WorkspaceElementHandler fileReader_ = new WorkspaceElementHandler(
      readersElement -> {
              for (Element element : readersElement.elements(kTagDataset)) {
                  String keyword = element.attributeValue(kTagName);
                  String override = element.attributeValue("OVERRIDE");
                  String datasetPath = element.attributeValue(kTagDataset);
                  builder_.addFileDataset(keyword, override, datasetPath, true);
              }
      }
  );

  /**
   * Mirrors fileReader_ for WRITER_DATASETS, passing false for the writer side.
   */
  private final WorkspaceElementHandler fileWriter_ = new WorkspaceElementHandler(
      writersElement -> {
              for (Element element : writersElement.elements(kTagDataset)) {
                  String keyword = element.attributeValue(kTagName);
                  String override = element.attributeValue("OVERRIDE");
                  String datasetPath = element.attributeValue(kTagDataset);
                  builder_.addFileDataset(keyword, override, datasetPath, false);
              }
      }
  );

  private final WorkspaceElementHandler dependentPackages_ = new WorkspaceElementHandler(
          packagesElement -> {
            // Gathers every PACKAGE child into one list, so addPackageDependency runs once per
            // PACKAGES element, with an empty list when there are no children.
            List<String> packageFiles = packagesElement.elements("PACKAGE").stream()
                .map(element -> WorkspaceBuilder.createPackageFile(
                    element.attributeValue(kTagName),
                    element.attributeValue("VERSION")))
                .collect(Collectors.toList());
            builder_.addPackageDependency(packageFiles);
          }
  );

  private final WorkspaceElementHandler automationRoutes_ = new WorkspaceElementHandler(
          routesElement -> {
              // A ROUTE without a KEYS child is added with an empty key list rather than null.
              routesElement.elements("ROUTE").forEach(
                      element -> builder_.addAutomationRoute(
                              element.attributeValue(kTagName),
                              Optional.ofNullable(element.element("KEYS"))
                                      .map(XmlWorkspaceParser::parseAutomationRouteKeys)
                                      .orElse(Collections.emptyList())));
          }
  );

  /**
   * Returns the NAME of each KEY child in document order, with null for a KEY that has no NAME.
   */
  private static List<String> parseAutomationRouteKeys(org.dom4j.Element keys) {
    return keys.elements("KEY").stream()
        .map(element -> element.attributeValue(kTagName))
        .collect(Collectors.toList());
  }

  private final WorkspaceElementHandler transformer_ = new WorkspaceElementHandler(
          element -> {
              // ENABLED must equal "true" exactly, with case mattering. "TRUE", an empty value or
              // no attribute all give false, unlike the parseBoolean used for IS_SOURCE.
              builder_.addTransformer(
                  element.attributeValue("TYPE"),
                  "true".equals(element.attributeValue("ENABLED")));
          }
  );

  private final WorkspaceElementHandler connections_ = new WorkspaceElementHandler(
          connectionsElement -> {
              // Each CONNECTION passes NAME, TYPE, FAMILY and USAGE; USAGE reuses the constant
              // that also names the workspace-level usage attribute.
              for (Element element: connectionsElement.elements("CONNECTION")) {
                  builder_.addConnection(
                      element.attributeValue(kTagName),
                      element.attributeValue("TYPE"),
                      element.attributeValue("FAMILY"),
                      element.attributeValue(kTagUsage));
              }
          }
  );
}
