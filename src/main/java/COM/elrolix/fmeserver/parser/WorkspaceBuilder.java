package COM.elrolix.fmeserver.parser;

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
import COM.elrolix.fmeserver.api.datavirtualization.WorkspaceDataVirtualizationProperties;
import COM.elrolix.fmeserver.api.namedconnection.FMEWorkspaceConnection;
import COM.elrolix.fmeserver.api.namedconnection.IFMEWorkspaceConnection;
import COM.elrolix.fmeserver.api.packages.FMEPackage;
import COM.elrolix.fmeserver.api.packages.IFMEPackage;
import COM.elrolix.utility.JsonHelper;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

/**
 * Collects parsed workspace information and builds a workspace from it.
 */
public class WorkspaceBuilder {
  private final List<IFMEFeatureType> sourceFeatureTypes_ = new ArrayList<>();
  private final List<IFMEFeatureType> destinationFeatureTypes_ = new ArrayList<>();
  private final List<IFMEDataset> sourceDatasets_ = new ArrayList<>();
  private final List<IFMEDataset> destinationDatasets_ = new ArrayList<>();
  private final List<IFMEParameter> allParametersDeprecated_ = new ArrayList<>();
  private final List<IFMEParameter> allParameters_ = new ArrayList<>();
  private final List<JSONObject> allJsonParameters_ = new ArrayList<>();
  private final List<String> deploymentParameters_ = new ArrayList<>();
  private List<IFMEWorkspaceConnection> connections_ = null;
  private List<IFMEPackage> packages_ = null;
  private WorkspaceDataVirtualizationProperties dvProps_ = null;
  private final IFMEPropertyAccessor propAccessor_ = new FMEPropertyAccessor();

  // Utility members to associate features/datasets to keywords
  private final Map<String, List<IFMEFeatureType>> sourceFeatureKeywords_ = new HashMap<>();
  private final Map<String, FMEDataset> sourceDatasetKeywords_ = new HashMap<>();
  private final Map<String, List<IFMEFeatureType>> destinationFeatureKeywords_ = new HashMap<>();
  private final Map<String, FMEDataset> destinationDatasetKeywords_ = new HashMap<>();
  private final Map<String, List<FMEDataset>> sourceLocationList_ = new HashMap<>();
  private final Map<String, List<FMEDataset>> destinationLocationList_ = new HashMap<>();
  private boolean writesARData_ = false;
  private final FMEGuiLineParser guiLineParser_ = new FMEGuiLineParser();
  private final IFMEResourceBundle resBundle_;

  /**
   * Constructor.
   * @param resBundle the resource bundle to use for getting localized error messages.
   */
  WorkspaceBuilder(IFMEResourceBundle resBundle) {
    resBundle_ = resBundle;
  }

  /**
   * Populate the datasets from the keywords and parameters information.
   * This methods needs to be called after all parameters have been added.
   */
  void populateDatasets() {
    // Every keyword passed to addFeatureType must already have a dataset with the same keyword and
    // direction. A later setFeatureTypes call replaces the empty list given at creation.
    sourceFeatureKeywords_
        .forEach((keyword, featureTypes) -> sourceDatasetKeywords_.get(keyword).setFeatureTypes(new ArrayList<>(featureTypes)));
    destinationFeatureKeywords_
        .forEach((keyword, featureTypes) -> destinationDatasetKeywords_.get(keyword).setFeatureTypes(new ArrayList<>(featureTypes)));

    sourceLocationList_.forEach((param, datasets) -> {
      // The map key is the raw published-parameter reference, so the first two characters and the
      // last one are cut off. For example, "$(SourceDataset)" becomes "SourceDataset".
      String name = param.substring(2, param.length() - 1);
      // If several parameters share the name, the last match's default value wins. A reference
      // with no matching parameter leaves the location as it was set in addDataset.
      for (IFMEParameter parameter : getParameters()) {
        if (parameter.getName().equals(name)) {
          datasets.forEach(dataset -> dataset.setLocation(parameter.getDefaultValue()));
        }
      }
    });
    destinationLocationList_.forEach((param, datasets) -> {
      String name = param.substring(2, param.length() - 1);
      for (IFMEParameter parameter : getParameters()) {
        if (parameter.getName().equals(name)) {
          datasets.forEach(dataset -> dataset.setLocation(parameter.getDefaultValue()));
        }
      }
    });

    // This runs after the locations above are resolved, so the suffix comes from the parameter's
    // default value and not from the "$(...)" reference.
    getDatasetKeywordSuffix(sourceDatasetKeywords_, "KEYWORD_SUFFIX");
    getDatasetKeywordSuffix(destinationDatasetKeywords_, "KEYWORD_SUFFIX");

    // Descriptions are built last because they read the resolved location.
    sourceDatasets_.forEach(dataset -> {
      String description = createDatasetDescription(dataset);
      dataset.getPropertyAccessor().setProperty("DATASET_DESCRIPTION", dataset.getName(), description);
    });
    destinationDatasets_.forEach(dataset -> {
      String description = createDatasetDescription(dataset);
      dataset.getPropertyAccessor().setProperty("DATASET_DESCRIPTION", dataset.getName(), description);
    });
  }

  private static String createDatasetDescription(IFMEDataset dataset) {
    String format = dataset.getFormat();
    if (format.equals("NULL")) {
      // Return just the format, for the case of dummy datasets that don't really exist.
      return "NULL";
    }
    String location = dataset.getLocation() == null ? "" : dataset.getLocation();
    // The pattern is greedy, so everything from the first "$(" to the last ")" is removed,
    // including any text between two references.
    location = location.replaceAll("\\$\\(.+\\)", "");
    // Group 1 is an optional directory prefix up to the last slash or backslash. Group 2 is the
    // file name, which must not start with '*'. For example, "C:\data\roads.shp" yields
    // "roads.shp". An empty location has no match and becomes "".
    Pattern pattern = Pattern.compile("(.*[/\\\\])?([^*].*)$");
    Matcher matcher = pattern.matcher(location);
    location = matcher.find() && (matcher.groupCount() == 2) ? matcher.group(2) : "";
    // A name of 21 characters or more keeps its first 20 characters plus "...". With a location
    // "roads.shp" and format "SHAPEFILE", the description is "roads.shp [SHAPEFILE]".
    if (location.length() > 20) {
      location = location.substring(0, 20) + "...";
    }

    // If there is no format, use the dataset name. This can happen for instance for a writer dataset or a dummy dataset.
    String context = format.isEmpty() ? dataset.getName() : format;
    return (location.isEmpty() ? "<not set>" : location) + " [" + context + "]";
  }

  /** Create a new workspace object. */
  FMEWorkspace createWorkspace(String workspaceName, String title, String description, long workspaceFileLength,
      String category, String requirements, String requirementsKeyword, String usage, String history,
      String lastSaveDate, String lastSaveBuild, long buildNum, String legalTermsConditions, Date lastPublishDate) {
    // getParameters() is evaluated here, so the regular-versus-deprecated choice reflects only the
    // parameters added before this call.
    return new FMEWorkspace(workspaceName, title, description, true, workspaceFileLength, category, requirements,
        requirementsKeyword, usage, history, lastSaveDate, lastSaveBuild, buildNum, legalTermsConditions,
        lastPublishDate, writesARData_,
        destinationDatasets_, destinationFeatureTypes_, getParameters(), allJsonParameters_, sourceDatasets_,
        sourceFeatureTypes_, propAccessor_, connections_, packages_, deploymentParameters_, dvProps_);
  }

  /**
   * Each pattern is applied in turn, keeping only the text after its last occurrence. For example,
   * "$(FME_MF_DIR)data/a.csv" becomes "data/a.csv". A pattern that is absent leaves the text
   * unchanged.
   */
  private static String stripPattern(String suffix, String... patterns) {
    for (String pattern : patterns) {
      int patternIdx = suffix.lastIndexOf(pattern);
      if (patternIdx != -1) {
        suffix = suffix.substring(patternIdx + pattern.length());
      }
    }

    return suffix;
  }

  private void getDatasetKeywordSuffix(Map<String, FMEDataset> datasetKeywords, String propCategory) {
    datasetKeywords.forEach((datasetKeyword, dataset) -> {
      String rawSuffix = dataset.getLocation() == null ? "" : dataset.getLocation();
      String kBackSlash = "\\";
      String kForwardSlash = "/";
      final String kQuotation = "\"";
      String suffix = rawSuffix;

      // Quotes are stripped both before and after the directory is cut, because they may wrap
      // either the whole path or only the file name.
      if (suffix.startsWith(kQuotation)) {
        suffix = suffix.substring(kQuotation.length());
      }
      if (suffix.endsWith(kQuotation)) {
        suffix = suffix.substring(0, suffix.length() - kQuotation.length());
      }

      { // FME_MF_DIR
        suffix = stripPattern(suffix, "$(FME_MF_DIR)", "$(FME_MF_DIR$encode)");
      }

      final int backSlashIdx = suffix.lastIndexOf(kBackSlash);
      final int forwardslashIdx = suffix.lastIndexOf(kForwardSlash);
      // Whichever separator appears later wins, so mixed paths work. For example,
      // "\"$(FME_MF_DIR)data\\roads.shp\"" ends as "roads.shp".
      if ((backSlashIdx != -1) && (backSlashIdx > forwardslashIdx)) {
        suffix = suffix.substring(backSlashIdx + kBackSlash.length());
      } else if (forwardslashIdx != -1) {
        suffix = suffix.substring(forwardslashIdx + kForwardSlash.length());
      }

      if (suffix.startsWith(kQuotation)) {
        suffix = suffix.substring(kQuotation.length());
      }
      if (suffix.endsWith(kQuotation)) {
        suffix = suffix.substring(0, suffix.length() - kQuotation.length());
      }
      IFMEPropertyAccessor propAcc = dataset.getPropertyAccessor();
      propAcc.setProperty(propCategory, datasetKeyword, suffix);
    });
  }

  /** Add a deployment parameter to this workspace. */
  void addDeploymentParameter(String name) {
    deploymentParameters_.add(name);
  }

  /** Add a parameter to this workspace. */
  void addParameter(String guiLine, String defaultValue) {
    if (guiLine == null) {
      // a missing gui line is ignored, it is not considered an error
      return;
    }
    allParameters_.add(parseGuiLine(guiLine, defaultValue));
  }

  /** Add a parameter to this workspace in the deprecated list of parameters. */
  void addParameterDeprecated(String guiLine, String defaultValue) {
    allParametersDeprecated_.add(parseGuiLine(guiLine, defaultValue));
  }

  /** Parse a gui line into a parameter with the given default value. */
  private FMEParameter parseGuiLine(String guiLine, String defaultValue) {
    Optional<FMEGuiLineParser.GuiLine> guiLineOptional = Optional.of(guiLineParser_.parseGuiLine(guiLine)).filter(g -> !g.type.isEmpty());
    // A GUI line the parser cannot read throws instead of being skipped. The message includes the
    // offending line.
    FMEGuiLineParser.GuiLine guiLineObj = guiLineOptional.orElseThrow(() ->
        new FMEGUILineParseException(resBundle_.getMessage(IFMEServerInternalConstants.kResWebServicesInvalidGUILine, new Object[]{guiLine})));
    return new FMEParameter(guiLineObj.name, guiLineObj.type, defaultValue, guiLineObj.description,
        guiLineObj.optionsType, guiLineObj.auxData, !guiLineObj.isIgnore, guiLineObj.isOptional, guiLineObj.isEncoded,
        guiLine);
  }

  private List<IFMEParameter> getParameters() {
    // Deprecated parameters are used only when no regular parameter was added. If both kinds are
    // present, the deprecated ones are ignored entirely.
    if (!allParameters_.isEmpty()) {
      return allParameters_;
    }
    return allParametersDeprecated_;
  }

  /** Add a "parsed" parameter to this workspace as a Json object. */
  void addJsonParameters(String base64EncodedParams) {
    if (base64EncodedParams == null) {
      // missing parameters are ignored, they are not considered an error
      return;
    }
    // The input must be Base64 of UTF-8 JSON with a "parameters" array; getJSONArray throws if
    // that key is missing. Parameters from successive calls accumulate.
    String formString = new String(Base64.getDecoder().decode(base64EncodedParams), StandardCharsets.UTF_8);
    JSONObject form = new JSONObject(formString);
    JSONArray parameters = form.getJSONArray("parameters");
    allJsonParameters_.addAll(JsonHelper.toJsonObjectList(parameters));
  }

  /** Add a feature type to a dataset. */
  void addFeatureType(String name, String keyword, boolean isSource, List<IFMEAttribute> attributes) {
    // The same object goes into both the flat list and the keyword map. The map is used later by
    // populateDatasets.
    FMEFeatureType featureType = new FMEFeatureType(null, null, -1, name, "", new ArrayList<>(attributes), null);
    // The dataset keywords and feature types are stored separately. Once all features have been added, the feature types
    // will be merged with the datasets as per their keywords.
    if (isSource) {
      sourceFeatureTypes_.add(featureType);
      sourceFeatureKeywords_.computeIfAbsent(keyword, key -> new ArrayList<>()).add(featureType);
    } else {
      destinationFeatureTypes_.add(featureType);
      destinationFeatureKeywords_.computeIfAbsent(keyword, key -> new ArrayList<>()).add(featureType);
    }
  }

  /** Create an attribute out of a string with name, in the form 'NAME' and type, in the form 'varchar(100)'. */
  static IFMEAttribute createFeatureAttribute(String name, String attrType) {
    String type;
    int width;
    int decimals;
    try {
      // A '(' at index 0 is treated as if there were none. Only NumberFormatException is caught.
      if (attrType.indexOf('(') > 0) {
        type = attrType.substring(0, attrType.indexOf('('));
        if (attrType.indexOf(',') > 0) {
          // For example, "number(10,2)" gives width 10 and decimals 2. The decimals are read up to
          // the last character, which is assumed to be ')'.
          width  = Integer.parseInt(attrType.substring(attrType.indexOf('(') + 1, attrType.indexOf(',')));
          decimals = Integer.parseInt(attrType.substring(attrType.indexOf(',') + 1, attrType.length() - 1));
        } else {
          // For example, "varchar(100)" gives type "varchar", width 100 and decimals 0.
          width = Integer.parseInt(attrType.substring(attrType.indexOf('(') + 1, attrType.indexOf(')')));
          decimals = 0;
        }
      } else {
        type = attrType;
        width = 0;
        decimals = 0;
      }
    } catch (NumberFormatException e) {
      // swallow exception, leaving type as attr type string and width and decimals being 0
      type = attrType;
      width = 0;
      decimals = 0;
    }

    return new FMEAttribute(name, type, decimals, width);
  }

  /** Add a new dataset to this workspace. */
  void addDataset(boolean source, String format, String keyword, String parameter, String datasetType,
      String fanoutGroup, Map<String, String> metafileParameters) {
    List<IFMEFeatureType> featureTypes = new ArrayList<>();
    // If the parameter contains $, then it's either a parameter, or it is relative to the workspace such as $(FME_MF_DIR)
    String location = null;
    // A location containing "$" other than $(FME_MF_DIR) refers to a published parameter. In that
    // case the location stays null until populateDatasets resolves it. The condition at 310 and
    // 316 is the exact complement of this one.
    if (!parameter.contains("$") || parameter.contains("$(FME_MF_DIR)")) {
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
    FMEDataset dataset = new FMEDataset(null, null, -1, format, keyword, location, source, new ArrayList<>(featureTypes), propAccessor);
    if (source) {
      sourceDatasets_.add(dataset);
      // A repeated keyword replaces the earlier dataset in the keyword map, but both datasets stay
      // in the list.
      sourceDatasetKeywords_.put(keyword, dataset);
      if (parameter.contains("$") && !parameter.contains("$(FME_MF_DIR)")) {
        sourceLocationList_.computeIfAbsent(parameter, key -> new ArrayList<>()).add(dataset);
      }
    } else {
      destinationDatasets_.add(dataset);
      destinationDatasetKeywords_.put(keyword, dataset);
      if (parameter.contains("$") && !parameter.contains("$(FME_MF_DIR)")) {
        destinationLocationList_.computeIfAbsent(parameter, key -> new ArrayList<>()).add(dataset);
      }
      // Only destination datasets can set this flag, and nothing clears it.
      if (format.equals("FME_AR")) {
        writesARData_ = true;
      }
    }
  }

  /** Add a service property to this workspace. */
  void addServiceProperty(String serviceName, String propCategory, String propName, String propValue) {
    propAccessor_.setProperty(serviceName + "_" + propCategory, propName, propValue);
  }

  /** Associate a published parameter override and default value with a file dataset. */
  void addFileDataset(String keyword, String override, String datasetPath, boolean isSource) {
    Map<String, FMEDataset> datasetKeywords = isSource ? sourceDatasetKeywords_ : destinationDatasetKeywords_;
    List<IFMEDataset> datasets = isSource ? sourceDatasets_ : destinationDatasets_;
    // If it doesn't exist, add a dummy dataset with that keyword.
    FMEDataset dataset = datasetKeywords.computeIfAbsent(keyword, key -> createFileDataset(keyword, datasetPath,
        isSource, datasets));
    IFMEPropertyAccessor properties = dataset.getPropertyAccessor();
    properties.setProperty("DEFAULT_OVERRIDE", keyword, override);
    properties.setProperty("DEFAULT_DATASET_PATH", keyword, datasetPath);
  }

  private static FMEDataset createFileDataset(String keyword, String datasetPath, boolean isSource,
      List<IFMEDataset> datasets) {
    FMEDataset dataset = new FMEDataset(null, null, -1, "" /* empty format */, keyword, datasetPath, isSource,
        new ArrayList<>(), new FMEPropertyAccessor());
    datasets.add(dataset);

    return dataset;
  }

  /** Create a new workspace package. */
  static IFMEPackage createPackage(String name, String version) {
    return new FMEPackage(name, version);
  }

  /** Add a package dependency to this workspace. */
  void addPackageDependency(List<IFMEPackage> packages) {
    // An empty list keeps any earlier package list, or null if none was set. A non-empty list
    // replaces the earlier one.
    if (packages.isEmpty()) {
      // an empty package list is not stored on the workspace
      return;
    }
    packages_ = packages;
  }

  private static String toJson(List<String> list) {
    return new JSONArray(list).toString();
  }

  /** Register this workspace as an automation route. */
  void addAutomationRoute(String route, List<String> keys) {
    // The keys are stored as a JSON array string that fromJson reads back. Registering the same
    // route again overwrites its keys.
    propAccessor_.setProperty("automation-routes", route, toJson(keys));
  }

  /** Turn a String representing a JSONArray of String back to a List of String. */
  public static List<String> fromJson(String json) {
    List<String> list = new ArrayList<>();
    JSONArray array = new JSONArray(json);
    for (int i = 0; i < array.length(); i++) {
      list.add(array.getString(i));
    }

    return list;
  }

  /** Add a transformer to this workspace. */
  void addTransformer(String type, boolean enabled) {
    if (type.equals("Inspector") && enabled) {
      // The flag is only ever set to "true" and is never reset.
      propAccessor_.setProperty("transformers", "has-enabled-inspectors", "true");
    }
  }

  /** Using this workspace as a writer redirect. */
  void setWriterRedirect(String destination) {
    if (!destination.equals("NONE")) {
      propAccessor_.setProperty("document-settings", "has-writer-redirect", "true");
    }
  }

  /** Add a workspace connection to this workspace. */
  void addConnection(String name, String type, String family, String usage) {
    // This list stays null until the first connection is added, and null is what createWorkspace
    // passes when there are none.
    if (connections_ == null) {
      connections_ = new ArrayList<>();
    }
    connections_.add(new FMEWorkspaceConnection(name, type, family, usage));
  }

  /** Set the data-virtualization properties for this workspace. */
  void setWorkspaceDataVirtualizationProperties(String api, String namespace, String workspace, String readerOverride,
      String writerOverride) {
    dvProps_ = new WorkspaceDataVirtualizationProperties(api, namespace, workspace, readerOverride, writerOverride);
  }
}
