/*
 * Collects the pieces of a workspace as a parser reports them and assembles an FMEWorkspace from
 * them. Source and destination feature types and datasets are each kept both in a list and in a
 * map keyed by keyword. Datasets whose location is a published "$(name)" parameter are also
 * grouped by that text. After all add calls, populateDatasets joins feature types to datasets by
 * keyword and fills in locations from parameter defaults. It also writes KEYWORD_SUFFIX and
 * DATASET_DESCRIPTION properties. Workspace-wide flags, service properties, packages and routes go
 * into one shared property accessor that createWorkspace hands to FMEWorkspace together with the
 * lists.
 */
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
import COM.elrolix.fmeserver.api.namedconnection.FMEWorkspaceConnection;
import COM.elrolix.fmeserver.api.namedconnection.IFMEWorkspaceConnection;
import COM.elrolix.utility.FMEParsableTextUtil;
import COM.elrolix.utility.JsonHelper;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkspaceBuilder {

	/**
	 * Only Json adds anything: setWorkspaceFormat records the is-json-workspace flag for it.
	 */
	enum Format {
		Xml, Json
	};

	private final List<IFMEFeatureType> sourceFeatureTypes_ = new ArrayList<>();
	private final List<IFMEFeatureType> destinationFeatureTypes_ = new ArrayList<>();
	private final List<IFMEDataset> sourceDatasets_ = new ArrayList<>();
	private final List<IFMEDataset> destinationDatasets_ = new ArrayList<>();
	private final List<IFMEParameter> allParameters_ = new ArrayList<>();
	/**
	 * Filled only by addJsonParameters, from the decoded "parameters" array.
	 */
	private final List<JSONObject> allJsonParameters_ = new ArrayList<>();
	/**
	 * Stays null until the first addConnection, so a workspace with no connections receives null
	 * here, not an empty list.
	 */
	private List<IFMEWorkspaceConnection> connections_ = null;
	private final IFMEPropertyAccessor propAccessor_ = new FMEPropertyAccessor();
	private final Map<String, List<IFMEFeatureType>> sourceFeatureKeywords_ = new HashMap<>();
	/**
	 * One dataset per keyword; a later dataset with the same keyword replaces the earlier one here
	 * while both stay in sourceDatasets_.
	 */
	private final Map<String, FMEDataset> sourceDatasetKeywords_ = new HashMap<>();
	private final Map<String, List<IFMEFeatureType>> destinationFeatureKeywords_ = new HashMap<>();
	private final Map<String, FMEDataset> destinationDatasetKeywords_ = new HashMap<>();
	/**
	 * Keyed by the raw parameter text such as "$(SourceDataset)", with every dataset that uses it.
	 */
	private final Map<String, List<FMEDataset>> sourceLocationList_ = new HashMap<>();
	private final Map<String, List<FMEDataset>> destinationLocationList_ = new HashMap<>();
	private final FMEGuiLineParser guiLineParser_ = new FMEGuiLineParser();
	private final IFMEResourceBundle resBundle_;

	WorkspaceBuilder(Format format, IFMEResourceBundle resBundle) {
		setWorkspaceFormat(format);
		resBundle_ = resBundle;
	}

	/**
	 * The steps are ordered: locations must be resolved before KEYWORD_SUFFIX and
	 * DATASET_DESCRIPTION are derived, since both read the dataset location.
	 */
	void populateDatasets() {
		// attach the collected feature types to the source datasets
		// with the same keyword
		sourceFeatureKeywords_.forEach((keyword, featureTypes) -> sourceDatasetKeywords_.get(keyword).setFeatureTypes (featureTypes));

		// attach the collected feature types to the destination datasets
		// with the same keyword
		destinationFeatureKeywords_
				.forEach((keyword, featureTypes) -> destinationDatasetKeywords_.get(keyword).setFeatureTypes( featureTypes));

		// now for the workspace's source datasets that have published parameters
		sourceLocationList_.forEach((param, datasets) -> {
			// Assumes the "$(" prefix and ")" suffix, e.g. "$(SourceDataset)" gives
			// "SourceDataset"; if several parameters share the name, the last one's default wins.
			String name = param.substring(2, param.length() - 1); // remove $( and ).
			for (IFMEParameter parameter : allParameters_) {
				if (parameter.getName().equals(name)) {
					datasets.forEach(dataset -> dataset.setLocation(parameter.getDefaultValue()));
				}
			}
		});

		// now for the workspace's destination datasets that have published
		// parameters.
		destinationLocationList_.forEach((param, datasets) -> {
			String name = param.substring(2, param.length() - 1); // remove $( and ).
			for (IFMEParameter parameter : allParameters_) {
				if (parameter.getName().equals(name)) {
					datasets.forEach(dataset -> dataset.setLocation(parameter.getDefaultValue()));
				}
			}
		});

		// add KEYWORD_SUFFIX property for the source datasets
		getDatasetKeywordSuffix(sourceDatasetKeywords_, "KEYWORD_SUFFIX");

		// add KEYWORD_SUFFIX property for the destination datasets
		getDatasetKeywordSuffix(destinationDatasetKeywords_, "KEYWORD_SUFFIX");

		// Stored under category DATASET_DESCRIPTION with the dataset name as property name.
		sourceDatasets_.forEach(dataset -> {
			String description = createDatasetDescription(dataset);
			dataset.getPropertyAccessor().setProperty("DATASET_DESCRIPTION", dataset.getName(), description);
		});
	
		destinationDatasets_.forEach(dataset -> {
			String description = createDatasetDescription(dataset);
			dataset.getPropertyAccessor().setProperty("DATASET_DESCRIPTION", dataset.getName(), description);
		});
	}

	/**
	 * Example: format "ESRISHAPE", location "$(FME_MF_DIR)data/parcels_with_a_long_name.gdb"
	 * becomes "data/parcels_with_a_long_name.gdb", then "parcels_with_a_long_name.gdb", cut to
	 * "parcels_with_a_long_..." and returned as "parcels_with_a_long_... [ESRISHAPE]".
	 */
	private static String createDatasetDescription(IFMEDataset dataset) {
		// The NULL format is described as "NULL"; otherwise the description is
		// the file name (shortened) followed by the format in brackets
		String format = dataset.getFormat();
		if (format.equals("NULL") == true) {
		    return "NULL";
		}
		else {
			String location = dataset.getLocation() == null ? "" : dataset.getLocation();
			
			// strip $(...) macros from the location
			location = location.replaceAll("\\$\\(.+\\)", "");
			
			// Group 2 is the text after a slash or backslash, and it may not start with '*'. An
			// empty location does not match at all and becomes "", which shows as "<not set>".
			Pattern pattern = Pattern.compile("(.*[/\\\\])?([^*].*)$");
			Matcher matcher = pattern.matcher(location);
			location = matcher.find() && matcher.groupCount() == 2? matcher.group(2) : "";
			if (location.length() > 20) {
			    location = location.substring(0, 20) + "...";
			}
			// File datasets created by addFileDataset have an empty format, so their name is shown
			// in the brackets instead.
			String context = format.isEmpty() ? dataset.getName() : format;
			return (location.isEmpty()?  "<not set>" : location) + " [" + context + "]";
		}
	}

	FMEWorkspace createWorkspace(String workspaceName,
			String title, String description, long workspaceFileLength, String category, String requirements,
			String requirementsKeyword, String usage, String history, String lastSaveDate,
			String lastSaveBuild, long buildNum, String legalTermsConditions,
			Date lastPublishDate) {

		return new FMEWorkspace(workspaceName, title, description, true, workspaceFileLength, category, requirements,
				requirementsKeyword, usage, history, lastSaveDate, lastSaveBuild, buildNum, 
				legalTermsConditions,
				lastPublishDate, 0, 0, 0, 0, destinationDatasets_, destinationFeatureTypes_, 
				allParameters_, allJsonParameters_,
				sourceDatasets_, sourceFeatureTypes_, propAccessor_, connections_);
	}

	/**
	 * Each pattern is applied in turn, keeping only the text after its last occurrence, e.g.
	 * "$(FME_MF_DIR)data/a.shp" becomes "data/a.shp".
	 */
	private static String stripPattern(String suffix, String... patterns) {
		for (String pattern : patterns) {
			int fmeMFDirIdx = suffix.lastIndexOf(pattern);
			if (fmeMFDirIdx != -1) {
				suffix = suffix.substring(fmeMFDirIdx + pattern.length());
			}
		}

		return suffix;
	}

	/**
	 * Example: "\"$(FME_MF_DIR)data\\roads.shp\"" loses its quotes, then the macro, then
	 * everything up to the last separator, leaving "roads.shp". That value is stored under
	 * propCategory with the keyword as name; a null location gives an empty suffix.
	 */
	private void getDatasetKeywordSuffix(Map<String, FMEDataset> datasetKeywords, String propCategory) {
		datasetKeywords.forEach((datasetKeyword, dataset) -> {
			String rawSuffix = dataset.getLocation() == null ? "" : dataset.getLocation();
			final String kBackSlash = "\\", kForwardSlash = "/", kQuotation = "\"";
			String suffix = rawSuffix;
			
			
			if (suffix.startsWith(kQuotation)) {
				suffix = suffix.substring(kQuotation.length());
			}
	
			if (suffix.endsWith(kQuotation)) {
				suffix = suffix.substring(0, suffix.length() - kQuotation.length());
			}
	
			suffix = stripPattern(suffix, "$(FME_MF_DIR)", "$(FME_MF_DIR$encode)");

			int backSlashIdx = suffix.lastIndexOf(kBackSlash);
			int forwardSlashIdx = suffix.lastIndexOf(kForwardSlash);
			// Whichever separator occurs later wins, e.g. "a\\b/c" has "/" after "\\" and yields
			// "c".
			if (backSlashIdx != -1 && backSlashIdx > forwardSlashIdx) {
				suffix = suffix.substring(backSlashIdx + kBackSlash.length());
			} else if (forwardSlashIdx != -1) {
				suffix = suffix.substring(forwardSlashIdx + kForwardSlash.length());
			}
	
			// Quotes are stripped a second time because they can also wrap just the final name
			// inside the path.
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

	/**
	 * Throws FMEGUILineParseException with resource message 930998 when the GUI line cannot be
	 * parsed; encoded GUI lines have their default value decoded before storing.
	 */
	void addParameter(String guiLine, String defaultValue) {
		Optional<FMEGuiLineParser.GuiLine> guiLineOptional = guiLineParser_.parseGuiLine(guiLine);
		FMEGuiLineParser.GuiLine guiLineObj = guiLineOptional.orElseThrow(() ->
			new FMEGUILineParseException(resBundle_.getMessage(930998, new Object[] { guiLine })));

		if (guiLineObj.isEncoded) {
			defaultValue = FMEParsableTextUtil.FMEParsableTextDecode(defaultValue);
		}

		allParameters_.add(new FMEParameter(
			guiLineObj.name,
			guiLineObj.type,
			defaultValue,
			guiLineObj.description,
			guiLineObj.optionsType,
			guiLineObj.auxData,
			!guiLineObj.isIgnore,
			guiLineObj.isOptional,
			guiLine));
	}

	/**
	 * Expects base64 of UTF-8 JSON holding a "parameters" array; null input adds nothing, and a
	 * missing array makes getJSONArray throw.
	 */
	void addJsonParameters(String base64EncodedParams) {
		if (base64EncodedParams == null) {
			return;
		}
		String formString = new String(Base64.getDecoder().decode(base64EncodedParams), StandardCharsets.UTF_8);
		JSONObject form = new JSONObject(formString);
		JSONArray parameters = form.getJSONArray("parameters");
		allJsonParameters_.addAll(JsonHelper.toJsonObjectList(parameters));
	}

	/**
	 * The feature type is also filed under its keyword so populateDatasets can attach it to the
	 * dataset with that keyword.
	 */
	void addFeatureType(String name, String keyword, boolean isSource, List<IFMEAttribute> attributes) {
		FMEFeatureType featureType = new FMEFeatureType(null, null, -1, name, "", attributes, null);
		if (isSource) {
			sourceFeatureTypes_.add(featureType);
			sourceFeatureKeywords_.computeIfAbsent(keyword, (key) -> new ArrayList<>()).add(featureType);
		} else {
			destinationFeatureTypes_.add(featureType);
			destinationFeatureKeywords_.computeIfAbsent(keyword, (key) -> new ArrayList<>()).add(featureType);
		}
	}

	/**
	 * Examples: "fme_decimal(10,2)" gives width 10, decimals 2; "fme_char(20)" gives width 20,
	 * decimals 0; "fme_int32" gives 0 and 0. A non-numeric width or decimals falls back to the
	 * whole string as type with 0 and 0.
	 */
	static IFMEAttribute createFeatureAttribute(String name, String attrType) {
		String type;
		int width, decimals;
		try {
			if (attrType.indexOf('(') > 0) {
				type = attrType.substring(0, attrType.indexOf('('));
				if (attrType.indexOf(',') > 0) {
					width = Integer.parseInt(attrType.substring(attrType.indexOf('(') + 1, attrType.indexOf(',')));
					// Takes everything after the comma except the last character, which is taken
					// to be ")".
					decimals = Integer.parseInt(attrType.substring(attrType.indexOf(',') + 1, attrType.length() - 1));
				} else {
					width = Integer.parseInt(attrType.substring(attrType.indexOf('(') + 1, attrType.indexOf(')')));
					decimals = 0;
				}
			} else {
				type = attrType;
				width = 0;
				decimals = 0;
			}
		} catch (NumberFormatException e) {
			type = attrType;
			width = 0;
			decimals = 0;
		}

		// The constructor takes decimals before width.
		return new FMEAttribute(name, type, decimals, width);
	}

	void addDataset(boolean source, String format, String keyword, String parameter, String datasetType, String fanoutGroup,
			Map<String, String> metafileParameters) {
		List<IFMEFeatureType> featureTypes = new ArrayList<>();
		String location = null;
		// A literal path, or one under $(FME_MF_DIR), is kept as the location; any other "$" value
		// leaves location null and queues the dataset for populateDatasets to resolve.
		if (!parameter.contains("$") || parameter.contains("$(FME_MF_DIR)"))
		{
			location = parameter;
		}

		IFMEPropertyAccessor propAccessor = new FMEPropertyAccessor();
		metafileParameters.forEach((mpName, mpValue) -> {
			propAccessor.setProperty("METAFILE_PARAMETER", mpName, mpValue);
		});
		
		if (datasetType != null)
		{
			propAccessor.setProperty("DATASET_TYPE", keyword, datasetType);
		}
		
		if (fanoutGroup != null)
		{
			propAccessor.setProperty("FANOUT_GROUP", keyword, fanoutGroup);
		}

		FMEDataset dataset = new FMEDataset(null, null, -1, format, keyword, location,
				source, featureTypes, propAccessor);
		if (source) {
			sourceDatasets_.add(dataset);
			sourceDatasetKeywords_.put(keyword, dataset);
			if (parameter.contains("$")	&& !parameter.contains("$(FME_MF_DIR)")) {
				sourceLocationList_.computeIfAbsent(parameter, key -> new ArrayList<>()).add(dataset);
			}
		} else {
			destinationDatasets_.add(dataset);
			destinationDatasetKeywords_.put(keyword, dataset);
			if (parameter.contains("$")	&& !parameter.contains("$(FME_MF_DIR)")) {
				destinationLocationList_.computeIfAbsent(parameter, key -> new ArrayList<>()).add(dataset);
			}
		}
	}

	void addServiceProperty(String serviceName, String propCategory, String propName, String propValue) {
		// stored under the category "<service>_<category>"
		propAccessor_.setProperty(serviceName + "_" + propCategory, propName, propValue);
	}
	
	/**
	 * Reuses the dataset already registered under this keyword by addDataset. Otherwise it creates
	 * a format-less dataset, so populateDatasets also gives it a suffix and description. The
	 * override and path are stored on it either way.
	 */
	void addFileDataset(String keyword, String override, String datasetPath, boolean isSource) {
		Map<String, FMEDataset> datasetKeywords = isSource ? sourceDatasetKeywords_ : destinationDatasetKeywords_;
		List<IFMEDataset> datasets = isSource ? sourceDatasets_ : destinationDatasets_;

		FMEDataset dataset = datasetKeywords.computeIfAbsent(keyword, (key) -> createFileDataset(keyword, datasetPath, isSource, datasets));

		IFMEPropertyAccessor properties = dataset.getPropertyAccessor();
		properties.setProperty("DEFAULT_OVERRIDE", keyword, override);
		properties.setProperty("DEFAULT_DATASET_PATH", keyword, datasetPath);
	}

	private static FMEDataset createFileDataset(String keyword, String datasetPath, boolean isSource, List<IFMEDataset> datasets) {
		FMEDataset dataset = new FMEDataset(null, null, -1, "", keyword, datasetPath,
				isSource, Collections.emptyList(), new FMEPropertyAccessor());
		datasets.add(dataset);
		return dataset;
	}

	/**
	 * Example: ("demo", "2.1") gives "demo-2.1.fpkg".
	 */
	static String createPackageFile(String name, String version) {
		return new StringBuilder().append(name).append("-").append(version).append(".fpkg").toString();
	}

	/**
	 * An empty list leaves the "dependencies" property unset.
	 */
	void addPackageDependency(List<String> packageFiles) {
		if (packageFiles.isEmpty()) {
			return;
		}

		propAccessor_.setProperty("dependencies", "packages", toJson(packageFiles));
	}
	
	/**
	 * E.g. ["a.fpkg","b.fpkg"]; fromJson reads this form back.
	 */
	private static String toJson(List<String> list) {
		return new JSONArray(list).toString();
	}
	
	void addAutomationRoute(String route, List<String> keys) {
		propAccessor_.setProperty("automation-routes", route, toJson(keys));
	}
	
	/**
	 * Expects every array element to be a string; other element types make getString throw.
	 */
	public static List<String> fromJson(String json) {
	    List<String> list = new ArrayList<>();
	    JSONArray array = new JSONArray(json);
	    for (int i = 0; i < array.length(); i++) {
	    	list.add(array.getString(i));
	    }
	    return list;
	}	

	/**
	 * Only an enabled Inspector sets the flag, and nothing clears it again, so one such
	 * transformer is enough.
	 */
	void addTransformer(String type, boolean enabled) {
		if (type.equals("Inspector") && enabled) {
			propAccessor_.setProperty("transformers", "has-enabled-inspectors", "true");
		}
	}

	/**
	 * "NONE" means no redirect; any other destination value sets the flag.
	 */
	void setWriterRedirect(String destination) {
		if (!destination.equals("NONE")) {
			propAccessor_.setProperty("document-settings", "has-writer-redirect", "true");
		}
	}
	
	void setWorkspaceFormat(Format format) {
		if (format == Format.Json) {
			propAccessor_.setProperty("document-settings", "is-json-workspace", "true");
		}
	}

	void addConnection (String name, String type, String family, String usage) {
		if (connections_ == null) {
			connections_ = new ArrayList<>();
		}
		connections_.add(new FMEWorkspaceConnection(name, type, family, usage));
	}
}
