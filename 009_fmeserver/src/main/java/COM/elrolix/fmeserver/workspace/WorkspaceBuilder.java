package COM.elrolix.fmeserver.workspace;

import COM.elrolix.fmeserver.FMEGUILineParseException;
import COM.elrolix.fmeserver.FMEGuiLineParser;
import COM.elrolix.fmeserver.api.FMEAttribute;
import COM.elrolix.fmeserver.api.FMEDataset;
import COM.elrolix.fmeserver.api.FMEFeatureType;
import COM.elrolix.fmeserver.api.FMEParameter;
import COM.elrolix.fmeserver.api.FMEPropertyAccessor;
import COM.elrolix.fmeserver.api.FMEWorkspace;
import COM.elrolix.fmeserver.api.IFMEAttribute;
import COM.elrolix.fmeserver.api.IFMEDataset;
import COM.elrolix.fmeserver.api.IFMEFeatureType;
import COM.elrolix.fmeserver.api.IFMEParameter;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.utility.WWJDParser;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONArray;

/**
 * Houses all Datasets and Parameters associated with a Workspace while it is being parsed,
 * and creates the Workspace from them.
 */
public class WorkspaceBuilder {

  private List<IFMEFeatureType> sourceFeatureTypes_ = new ArrayList<>();
  private List<IFMEFeatureType> destinationFeatureTypes_ = new ArrayList<>();
  private List<IFMEDataset> sourceDatasets_ = new ArrayList<>();
  private List<IFMEDataset> destinationDatasets_ = new ArrayList<>();
  private List<FMEParameter> allParameters_ = new ArrayList<>();
  private IFMEPropertyAccessor propAccessor_ = new FMEPropertyAccessor();

  private Map<String, List<IFMEFeatureType>> sourceFeatureKeywords_ = new HashMap<>();
  private Map<String, FMEDataset> sourceDatasetKeywords_ = new HashMap<>(); // For all Datasets
  private Map<String, List<IFMEFeatureType>> destinationFeatureKeywords_ = new HashMap<>();
  private Map<String, FMEDataset> destinationDatasetKeywords_ = new HashMap<>(); // For all Datasets
  // Datasets whose location refers to a parameter
  private Map<String, List<FMEDataset>> sourceLocationList_ = new HashMap<>();
  private Map<String, List<FMEDataset>> destinationLocationList_ = new HashMap<>();
  // A parameter reference such as "$(SRC)" inside a dataset location
  private static final Pattern kParameterReference = Pattern.compile("\\$\\(([^()]*)\\)");

  private FMEGuiLineParser guiLineParser_ = new FMEGuiLineParser();
  private IFMEResourceBundle resBundle_;

  enum Format {Xml, Json}

  /**
   * The format is recorded at once as a workspace-level property, before any content is added.
   */
  WorkspaceBuilder(Format format, IFMEResourceBundle resBundle) {
    setWorkspaceFormat(format);
    resBundle_ = resBundle;
  }

  /**
   * Must run after every add call. Inside it, the order matters: feature types attach first, then
   * parameter locations resolve, then keyword suffixes and descriptions are cut from those
   * resolved locations.
   */
  void populateDatasets() {
    // Associates the appropriate features to the Datasets.
    sourceFeatureKeywords_.forEach((keyword, featureTypes) -> sourceDatasetKeywords_.get(keyword).setFeatureTypes(featureTypes));
    destinationFeatureKeywords_.forEach((keyword, featureTypes) -> destinationDatasetKeywords_.get(keyword).setFeatureTypes(featureTypes));

    // Determine the actual location param value
    // Has to be done after the parameters have been added
    sourceLocationList_.forEach(this::resolveLocation);
    destinationLocationList_.forEach(this::resolveLocation);

    // Get the Dataset keyword suffix which is usually a filename.
    getDatasetKeywordSuffix(sourceDatasetKeywords_, "KEYWORD_SUFFIX");
    getDatasetKeywordSuffix(destinationDatasetKeywords_, "KEYWORD_SUFFIX");

    // Create a Dataset description depending on its format, location, and name.
    sourceDatasets_.forEach(dataset -> {
      String description = createDatasetDescription(dataset);
      dataset.getPropertyAccessor().setProperty("DATASET_DESCRIPTION", dataset.getName(), description);
    });

    // Create a Dataset description depending on its format, location, and name.
    destinationDatasets_.forEach(dataset -> {
      String description = createDatasetDescription(dataset);
      dataset.getPropertyAccessor().setProperty("DATASET_DESCRIPTION", dataset.getName(), description);
    });

  }


  /**
   * Creates a Dataset description depending on its format, location, and name.
   * @param dataset The current Dataset.
   * @return Dataset's description.
   */
  private static String createDatasetDescription(IFMEDataset dataset) {
    String format = dataset.getFormat();

    // If dataset is a written to a NULL String that indicates that the dataset is suppressed
    // description will be the label NULL.
    if (format.equals("NULL")) {
      return "NULL";
    }

    // Omit any parameters within the location field.
    String location = dataset.getLocation().replaceAll("\\$\\(.+\\)", "");

    // Location
    Pattern pattern = Pattern.compile("(.*[/\\\\])?([^*].*)$");
    Matcher matcher = pattern.matcher(location);
    location = (matcher.find() && matcher.groupCount() == 2) ? matcher.group(2) : "";

    // File/folder name.
    // Truncate filename in description if longer than 20 characters.
    if (location.length() > 20) {
      location = location.substring(0, 20) + "...";
    }

    // Dataset context
    String context = format.isEmpty() ? dataset.getName() : format;

    // Description = filename/foldername [format]
    return (location.isEmpty() ? "<not set>" : location) + " [" + context + "]";
  }

  /**
   * Create a Workspace using the Dataset, FeatureTypes, Attributes, etc., that have been pushed.
   * @return Workspace
   */
  FMEWorkspace createWorkspace(String workspaceName,
                               String title,
                               String description,
                               long workspaceFileLength,
                               String category,
                               String requirements,
                               String requirementsKeyword,
                               String usage,
                               String history,
                               String lastSaveDate,
                               String lastSaveBuild,
                               long buildNum,
                               String legalTermsConditions,
                               String userName,
                               Date lastPublishDate) {

    // Filter published parameters and create a new array list based on them
    // allowing us to populate the related field inside the workspace.
    List<IFMEParameter> publishedParameters = allParameters_.stream().filter(FMEParameter::getIsPublished).collect(Collectors.toList());

    return new FMEWorkspace(null,
                            null,
                            -1L,
                            workspaceName,
                            title,
                            description,
                            true,
                            workspaceFileLength,
                            category,
                            requirements,
                            requirementsKeyword,
                            usage,
                            history,
                            lastSaveDate,
                            lastSaveBuild,
                            buildNum,
                            legalTermsConditions,
                            userName,
                            lastPublishDate,
                            destinationDatasets_,
                            destinationFeatureTypes_,
                            publishedParameters,
                            sourceDatasets_,
                            sourceFeatureTypes_,
                            propAccessor_,
                            null);
  }

  /**
   * Sets the location of the datasets that refer to a parameter. The name is taken from inside the
   * first "$(" and ")", so "$(SRC)" gives "SRC". When several parameters share the name, the last
   * one wins. When none match, the location keeps the reference text.
   */
  private void resolveLocation(String param, List<FMEDataset> datasets) {
    Matcher matcher = kParameterReference.matcher(param);
    String name = matcher.find() ? matcher.group(1) : null;
    String reference = "$(" + name + ")";
    datasets.forEach(dataset -> dataset.setLocation(param));
    for (IFMEParameter parameter : allParameters_) {
      if (parameter.getName().equals(name)) {
        String location = param.equals(reference) ? parameter.getDefaultValue()
                                                  : param.replace(reference, parameter.getDefaultValue());
        datasets.forEach(dataset -> dataset.setLocation(location));
      }
    }
  }

  /**
   * For each pattern in turn, keeps only the part of the string after the last occurrence
   * of that pattern.
   * <p>
   * If no pattern is found this method returns the original string.
   */
  private static String stripPattern(String suffix, String... patterns) {
    // Patterns apply in order, each to the result of the last. For example
    // "$(FME_MF_DIR)data/a.shp" becomes "data/a.shp".
    for (final String pattern : patterns) {
      int index = suffix.lastIndexOf(pattern);
      if (index != -1) {
        suffix = suffix.substring(index + pattern.length());
      }
    }
    return suffix;
  }

  /*
   * Determines the suffix to be added to the Dataset keyword (e.g., filename, etc.) taking into
   * account the use of a mix of backslashes and forward slashes in a given pathname, or the use
   * of a Metafile parameter.
   */
  private void getDatasetKeywordSuffix(Map<String, FMEDataset> datasetKeywords, final String propCategory) {
    // For example "\"C:\data\roads.shp\"" is stored as "roads.shp" under the dataset keyword. Only
    // one quote is removed at each end per pass.
    datasetKeywords.forEach((datasetKeyword, dataset) -> {

      String rawSuffix = dataset.getLocation();

      // Determines the suffix to be added to the Dataset keyword (e.g., filename, etc.),
      // if the given location doesn't contain any directory information.
      final String kBackSlash = "\\";
      final String kForwardSlash = "/";
      final String kQuotation = "\"";

      String suffix = rawSuffix;

      // Removes any potential (starting and ending) double quotes from the string
      if (suffix.startsWith(kQuotation)) {
        suffix = suffix.substring(kQuotation.length());
      }
      if (suffix.endsWith(kQuotation)) {
        suffix = suffix.substring(0, suffix.length() - kQuotation.length());
      }

      // Determines the suffix to be used for the case of a Metafile parameter
      suffix = stripPattern(suffix, "$(FME_MF_DIR)", "$(FME_MF_DIR$encode)");

      // Possible mix of backslashes or forward slashes.
      int backSlashIdx = suffix.lastIndexOf(kBackSlash);
      int forwardSlashIdx = suffix.lastIndexOf(kForwardSlash);

      // When backslashes and forward slashes have been used.
      if ((backSlashIdx != -1) && (backSlashIdx > forwardSlashIdx)) {
        // Only backSlash.
        suffix = suffix.substring(backSlashIdx + kBackSlash.length());
      }
      else if (forwardSlashIdx != -1) {
        // Only forward slash.
        suffix = suffix.substring(forwardSlashIdx + kForwardSlash.length());
      }

      // There may be some other double quotation marks found in windows paths
      if (suffix.startsWith(kQuotation)) {
        suffix = suffix.substring(kQuotation.length());
      }
      if (suffix.endsWith(kQuotation)) {
        suffix = suffix.substring(0, suffix.length() - kQuotation.length());
      }

      IFMEPropertyAccessor propAcc = dataset.getPropertyAccessor();
      // Add property with datasetKeyword
      propAcc.setProperty(propCategory, datasetKeyword, suffix);
    });
  }


  /**
   * Extracts parameter attributes from the guiLine string, pushes the parameter
   * object up to the model.
   */
  void addParameter(String guiLine, String defaultValue) {
    // A GUI line that cannot be parsed throws message 930998 with the line, and the parameter is
    // not added.
    Optional<FMEGuiLineParser.GuiLine> guiLineOptional = guiLineParser_.parseGuiLine(guiLine);
    FMEGuiLineParser.GuiLine guiLineObj = guiLineOptional
        .orElseThrow(() -> new FMEGUILineParseException(resBundle_.getMessage(930998, new Object[] {guiLine})));

    // Encoded defaults are decoded before storage; all other defaults are stored unchanged.
    if (guiLineObj.isEncoded) {
      defaultValue = WWJDParser.wwjdDecode(defaultValue);
    }
    // Adds the parameter to the list.
    allParameters_.add(new FMEParameter(guiLineObj.name, guiLineObj.type, defaultValue,
                                        guiLineObj.description, guiLineObj.optionsType,
                                        guiLineObj.auxData, !guiLineObj.isIgnore, guiLineObj.isOptional,
                                        guiLine));
  }

  /**
   * The keyword links this feature type to the dataset with the same keyword on the same side when
   * populateDatasets runs. Feature types sharing a keyword are grouped in the order added.
   */
  void addFeatureType(String name, String keyword, boolean isSource, List<IFMEAttribute> attributes) {
    IFMEFeatureType featureType = new FMEFeatureType(null,
                                                     null,
                                                     -1L,
                                                     name,
                                                     "",
                                                     attributes,
                                                     null);


    if (isSource) {
      sourceFeatureTypes_.add(featureType);
      sourceFeatureKeywords_.computeIfAbsent(keyword, key -> new ArrayList<>()).add(featureType);

    }
    else {
      destinationFeatureTypes_.add(featureType);
      // Associate a list of FeatureTypes with each dataset.
      destinationFeatureKeywords_.computeIfAbsent(keyword, key -> new ArrayList<>()).add(featureType);
    }

  }

  /**
   * Build an attribute object.
   */
  static IFMEAttribute createFeatureAttribute(String name, String attrType) {
    String type;
    int width;
    int decimals;

    try {
      if (attrType.indexOf('(') > 0) {
        type = attrType.substring(0, attrType.indexOf('('));
        if (attrType.indexOf(',') > 0) {
          width = Integer.parseInt(attrType.substring(attrType.indexOf('(') + 1, attrType.indexOf(',')));
          decimals = Integer.parseInt(attrType.substring(attrType.indexOf(',') + 1, attrType.length() - 1));
        }
        else {
          width = Integer.parseInt(attrType.substring(attrType.indexOf('(') + 1, attrType.indexOf(')')));
          decimals = 0;
        }
      }
      else {
        type = attrType;
        width = 0;
        decimals = 0;
      }
    }
    catch (NumberFormatException e) {
      type = attrType;
      width = 0;
      decimals = 0;
    }
    return new FMEAttribute(name, type, decimals, width);
  }

  void addDataset(boolean isSource, String format, String keyword, String parameter, String datasetType,
                  String fanoutGroup, Map<String, String> metafileParameters) {
    // Datasets list to put which datasets has the list of feature types
    List<IFMEFeatureType> featureTypes = new ArrayList<>();
    String location = null;
    // A string holding both "$(FME_MF_DIR)" and a user parameter is still kept literally, and is
    // not queued for later resolution.
    if (!(parameter.contains("$")) || parameter.contains("$(FME_MF_DIR)")) {
      /**
       * Location is defined only if it does not have user-defined parameters (with the exception
       * of $(FME_MF_DIR)), otherwise the location is a reference to the parameter list
       * So the location parameter should be analyzed later. Look into sourceLocationList_ and
       * destinationLocationList_ to see which location belongs to which dataset
       **/
      location = parameter;
    }

    IFMEPropertyAccessor propAccessor = new FMEPropertyAccessor();

    metafileParameters.forEach((mpName, mpValue) -> propAccessor.setProperty("METAFILE_PARAMETER", mpName, mpValue));

    if (datasetType != null) {
      propAccessor.setProperty("DATASET_TYPE", keyword, datasetType);
    }

    if (fanoutGroup != null) {
      propAccessor.setProperty("FANOUT_GROUP", keyword, fanoutGroup);
    }

    FMEDataset dataset = new FMEDataset(null,
                                        null,
                                        -1L,
                                        format,    // format
                                        keyword,   // datasetName
                                        location,  // location
                                        isSource,
                                        featureTypes,
                                        propAccessor);

    if (isSource) {
      sourceDatasets_.add(dataset);
      // A repeated keyword keeps both datasets in the list, but only the later one in the map, so
      // feature types and file settings attach to that one.
      sourceDatasetKeywords_.put(keyword, dataset);
      if (parameter.contains("$") && !parameter.contains("$(FME_MF_DIR)")) {
        sourceLocationList_.computeIfAbsent(parameter, key -> new ArrayList<>()).add(dataset); // location will be determined later
      }
    }
    else {
      destinationDatasets_.add(dataset);
      destinationDatasetKeywords_.put(keyword, dataset);
      if (parameter.contains("$") && !parameter.contains("$(FME_MF_DIR)")) {
        destinationLocationList_.computeIfAbsent(parameter, key -> new ArrayList<>()).add(dataset); // location will be determined later
      }
    }
  }

  void addServiceProperty(String serviceName, String propCategory, String propName, String propValue) {
    // The category joins service name and category, e.g. service "S" with category "C" becomes
    // "S_C".
    propAccessor_.setProperty(serviceName + "_" + propCategory, propName, propValue);
  }

  void addFileDataset(String keyword, String override, String datasetPath, boolean isSource) {
    Map<String, FMEDataset> datasetKeywords;
    List<IFMEDataset> datasets;
    if (isSource) {
      datasetKeywords = sourceDatasetKeywords_;
      datasets = sourceDatasets_;
    }
    else {
      datasetKeywords = destinationDatasetKeywords_;
      datasets = destinationDatasets_;
    }

    // get existing dataset or create a new one
    FMEDataset dataset = datasetKeywords.computeIfAbsent(keyword,
                                                         key -> createFileDataset(keyword, datasetPath, isSource, datasets)
    );

    IFMEPropertyAccessor properties = dataset.getPropertyAccessor();

    properties.setProperty("DEFAULT_OVERRIDE", keyword, override);
    properties.setProperty("DEFAULT_DATASET_PATH", keyword, datasetPath);

  }

  private static FMEDataset createFileDataset(String keyword, String datasetPath, boolean isSource,
                                              List<IFMEDataset> datasets) {
    // Created with an empty format, so its description falls back to the keyword. Its feature-type
    // list stays empty unless populateDatasets replaces it.
    FMEDataset dataset = new FMEDataset(null, null, -1L,
                                        "",  // format is not yet known at this point
                                        keyword,
                                        datasetPath,
                                        isSource,
                                        Collections.emptyList(),
                                        new FMEPropertyAccessor());
    datasets.add(dataset);
    return dataset;
  }

  static String createPackageFile(String name, String version) {
    // For example ("a.b", "2.1") gives "a.b-2.1.fpkg".
    return name + "-" + version + ".fpkg";
  }

  void addPackageDependency(List<String> packageFiles) {
    // With no packages, the property is left unset rather than stored as "[]".
    if (packageFiles.isEmpty()) {
      return;
    }
    propAccessor_.setProperty("dependencies", "packages", toJson(packageFiles));
  }

  private static String toJson(List<String> list) {
    return new JSONArray(list).toString();
  }

  void addAutomationRoute(String route, List<String> keys) {
    // Keys are stored as JSON array text, which fromJson reads back.
    propAccessor_.setProperty("automation-routes", route, toJson(keys));
  }

  /**
   * Inverse of toJson. getString throws JSONException on an element that is not a string.
   */
  public static List<String> fromJson (String json) {
    List<String> list = new ArrayList<>();
    JSONArray array = new JSONArray(json);
    for (int i = 0; i < array.length(); i++) {
      list.add(array.getString(i));
    }
    return list;
  }

  void addTransformer(String type, boolean enabled) {
    // The flag is only ever set, never cleared, so one enabled Inspector is enough. The type must
    // not be null.
    if (type.equals("Inspector") && enabled) {
      propAccessor_.setProperty("transformers", "has-enabled-inspectors", "true");
    }
  }

  void setWriterRedirect(String destination) {
    // "NONE" means no redirect. The property is only ever set to "true"; otherwise it stays
    // absent.
    if (! destination.equals("NONE")) {
      propAccessor_.setProperty("document-settings", "has-writer-redirect", "true");
    }
  }

  void setWorkspaceFormat(Format format) {
    if (format == Format.Json) {
      // XML workspaces set nothing here, so an absent property means the workspace is not JSON.
      propAccessor_.setProperty("document-settings", "is-json-workspace", "true");
    }
  }
}
