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

import org.json.JSONArray;

/**
 * Builds a workspace by accumulating data objects.
 */
public class WorkspaceBuilder {
	enum Format {
		Xml, Json
	}

	/**
	 * Creates a builder for a workspace of the given format.
	 *
	 * @param format       the format of the workspace file.
	 * @param resBundle    resource bundle for retrieving messages
	 */
	WorkspaceBuilder(Format format, IFMEResourceBundle resBundle) {
		// Field initializers and the instance block below run before this constructor body, so
		// propAccessor_ already exists when the format property is written.
		setWorkspaceFormat(format);
		resBundle_ = resBundle;
	}

	/**
	 * Finishes setting up the workspace objects. This method should be called after all workspace objects have been
	 * constructed.
	 */
	void populateDatasets() {

		// Associate the source and destination featureTypes with their datasets.
		sourceFeatureKeywords_.forEach((keyword, fts) ->
											   sourceDatasetKeywords_.get(keyword).setFeatureTypes(fts));
		destinationFeatureKeywords_.forEach(
				(keyword, fts) -> destinationDatasetKeywords_.get(keyword).setFeatureTypes(fts));

		// Resolve locations given as "$(NAME)" from the default value of the parameter NAME.
		sourceLocationList_.forEach((param, dataset) -> {
			// Each key is the location, a newline and a unique index. Assumes the whole location
			// is one "$(NAME)" reference: dropping the first two and the last character of the
			// location turns "$(SRC_FILE)" into "SRC_FILE". If several parameters share
			// the name, the last one wins; if none match, the location stays null.
			String name = param.substring(2, param.lastIndexOf('\n') - 1);
			for (IFMEParameter parameter : allParameters_) {
				if (parameter.getName().equals(name)) {
					dataset.setLocation(parameter.getDefaultValue());
				}
			}
		});

		destinationLocationList_.forEach((param, dataset) -> {
			String name = param.substring(2, param.lastIndexOf('\n') - 1);
			for (IFMEParameter parameter : allParameters_) {
				if (parameter.getName().equals(name)) {
					dataset.setLocation(parameter.getDefaultValue());
				}
			}
		});

		// Set the datasetKeyword suffix properties.
		getDatasetKeywordSuffix(sourceDatasetKeywords_, "KEYWORD_SUFFIX");
		getDatasetKeywordSuffix(destinationDatasetKeywords_, "KEYWORD_SUFFIX");

		// create the dataset descriptions
		sourceDatasets_.forEach(sdb -> {
			String description = createDatasetDescription(sdb);
			sdb.getPropertyAccessor().setProperty("DATASET_DESCRIPTION", sdb.getName(), description);
		});
		destinationDatasets_.forEach(ddb -> {
			String description = createDatasetDescription(ddb);
			ddb.getPropertyAccessor().setProperty("DATASET_DESCRIPTION", ddb.getName(), description);
		});
	}
	
	private static String createDatasetDescription(final IFMEDataset fmeDataSetB) {
		final String format = fmeDataSetB.getFormat();
		if (format.equals("NULL")) return "NULL";
		String location = fmeDataSetB.getLocation();
		if (location == null) location = "";
		// The greedy ".+" removes from the first "$(" to the last ")", so "$(A)/x/$(B)y" becomes
		// "y".
		location = location.replaceAll("\\$\\(.+\\)", "");
		// Group 2 is the text after the last slash or backslash, e.g. "C:\data\roads.shp" gives
		// "roads.shp". An empty location never matches and is shown as "<not set>".
		final Pattern pattern = Pattern.compile("(.*[/\\\\])?([^*].*)$");
		final Matcher matcher = pattern.matcher(location);
		location = matcher.find() && matcher.groupCount() == 2 ? matcher.group(2) : "";
		// Keeps 20 characters and adds "...", so a 25-character name is shown as 23 characters.
		if (location.length() > 20) location = location.substring(0, 20) + "...";
		// Datasets from addFileDataset have an empty format, so their name is shown instead.
		final String context = format.isEmpty() ? fmeDataSetB.getName() : format;
		return (location.isEmpty() ? "<not set>" : location) + " [" + context + "]";
	}


	/**
	 * Creates the FMEWorkspace from the accumulated data objects.
	 *
	 * @param workspaceName        the workspace name.
	 * @param title                the workspace title.
	 * @param description          the workspace description.
	 * @param wsFileLength         the length of the workspace file.
	 * @param category             the workspace category.
	 * @param requirements         the workspace requirements.
	 * @param requirementsKeyword  the value of the requirementsKeyword element.
	 * @param usage                the workspace usage information.
	 * @param history              the workspace history notes.
	 * @param lastSaveDate         the last save date.
	 * @param lastSaveBuild        the build the workspace was last saved under.
	 * @param buildNum             the build number the workspace was last saved under.
	 * @param legalTermsConditions the workspace legal terms and conditions.
	 * @param lastPublishDate      the last publish date.
	 * @return an FMEWorkspace created from WorkspaceBuilder.
	 */
	FMEWorkspace createWorkspace(String workspaceName,
								 String title,
								 String description,
								 long wsFileLength,
								 String category,
								 String requirements,
								 String requirementsKeyword,
								 String usage,
								 String history,
								 String lastSaveDate,
								 String lastSaveBuild,
								 long buildNum,
								 String legalTermsConditions,
								 Date lastPublishDate) {

		return new FMEWorkspace(workspaceName,
								title,
								description,
								true,
								wsFileLength,
								category,
								requirements,
								requirementsKeyword,
								usage,
								history,
								lastSaveDate,
								lastSaveBuild,
								buildNum,
								legalTermsConditions,
								lastPublishDate,
								0,
								0,
								0,
								0,
								destinationDatasets_,
								destinationFeatureTypes_,
								allParameters_,
								sourceDatasets_,
								sourceFeatureTypes_,
								propAccessor_);
	}


	/**
	 * For each pattern, removes everything up to and including its last occurrence in the string.
	 *
	 * @param suffix   the string.
	 * @param patterns the patterns to be removed.
	 * @return a copy of the string with the patterns removed.
	 */
	private static String stripPattern(String suffix, String... patterns) {
		for (String pattern : patterns) {
			// Only the text after the last occurrence is kept, e.g. "a$(X)b$(X)c" with "$(X)"
			// gives "c". Patterns are applied one after another, each to the result of the
			// previous one.
			int patternIdx = suffix.lastIndexOf(pattern);
			if (patternIdx != -1) {
				suffix = suffix.substring(patternIdx + pattern.length());
			}
		}
		return suffix;
	}

	/**
	 * Removes the path and the surrounding quote characters from source or destination dataset locations and stores
	 * the result as a property of each dataset.
	 *
	 * @param datasetKeywords a map of datasets where each key is a dataset keyword.
	 * @param propCategory    the category for the properties added to the datasets.
	 */
	private void getDatasetKeywordSuffix(Map<String, FMEDataset> datasetKeywords, String propCategory) {

		datasetKeywords.forEach((datasetKeyword, fmeDataSetB) -> {

			String rawSuffix = fmeDataSetB.getLocation();

			final String kBackSlash = "\\";
			final String kForwardSlash = "/";
			final String kQuotation = "\"";
			String suffix = rawSuffix == null ? "" : rawSuffix;

			if (suffix.startsWith(kQuotation)) {
				suffix = suffix.substring(kQuotation.length());
			}
			if (suffix.endsWith(kQuotation)) {
				suffix = suffix.substring(0, suffix.length() - kQuotation.length());
			}

			// Worked example: "\"$(FME_MF_DIR)data\roads.shp\"" loses its outer quotes, then the
			// prefix, then the path, leaving "roads.shp".
			suffix = stripPattern(suffix, "$(FME_MF_DIR)", "$(FME_MF_DIR$encode)");
			int backSlashIdx = suffix.lastIndexOf(kBackSlash);
			int forwardSlashIdx = suffix.lastIndexOf(kForwardSlash);
			// With mixed separators, whichever comes last decides where the name starts.
			if (backSlashIdx != -1 && backSlashIdx > forwardSlashIdx) {
				suffix = suffix.substring(backSlashIdx + kBackSlash.length());
			} else if (forwardSlashIdx != -1) {
				suffix = suffix.substring(forwardSlashIdx + kForwardSlash.length());
			}
			// Second pass removes quotes that surrounded only the file name, which survive the
			// first pass when a path came before them.
			if (suffix.startsWith(kQuotation)) {
				suffix = suffix.substring(kQuotation.length());
			}
			if (suffix.endsWith(kQuotation)) {
				suffix = suffix.substring(0, suffix.length() - kQuotation.length());
			}
			IFMEPropertyAccessor propAcc = fmeDataSetB.getPropertyAccessor();
			propAcc.setProperty(propCategory, datasetKeyword, suffix);
		});
	}

	/**
	 * Adds a parameter to the workspaceBuilder.
	 *
	 * @param parameterName  the GUI line describing the parameter.
	 * @param parameterValue the parameter's default value.
	 */
	void addParameter(String parameterName, String parameterValue) {
		// first parse the parameter's GUI line
		Optional<FMEGuiLineParser.GuiLine> guiLineOptional = guiLineParser_.parseGuiLine(parameterName);
		// A GUI line that cannot be parsed aborts with a localized message naming the line.
		FMEGuiLineParser.GuiLine g =
				guiLineOptional.orElseThrow(() -> new FMEGUILineParseException(
						resBundle_.getMessage(930998, new Object[]{parameterName})));
		// Encoded values are decoded before storing, while the raw GUI line is kept as the last
		// argument.
		String defaultValue = g.isEncoded ? WWJDParser.wwjdDecode(parameterValue) : parameterValue;
		allParameters_.add(new FMEParameter(g.name,
											g.type,
											defaultValue,
											g.description,
											g.optionsType,
											g.auxData,
											!g.isIgnore,
											g.isOptional,
											parameterName));
	}

	/**
	 * Adds a featureType to the workspaceBuilder.
	 * This featureType does not have properties set.
	 *
	 * @param name       the featureType name.
	 * @param keyword    the dataset keyword to which this feature type belongs.
	 * @param isSource   if true, then the featureType is a source; otherwise, the featureType is a destination.
	 * @param attributes the attributes.
	 */
	void addFeatureType(String name,
						String keyword,
						boolean isSource,
						List<IFMEAttribute> attributes) {
		IFMEFeatureType featureType = new FMEFeatureType(null, null, -1,
														 name,
														 "",
														 attributes,
														 null);
		if (isSource) {
			sourceFeatureTypes_.add(featureType);
			sourceFeatureKeywords_.computeIfAbsent(keyword, k -> new ArrayList<>()).add(featureType);
		} else {
			destinationFeatureTypes_.add(featureType);
			destinationFeatureKeywords_.computeIfAbsent(keyword, k -> new ArrayList<>()).add(featureType);
		}
	}

	/**
	 * Creates an attribute from its name and a type such as "type", "type(width)" or "type(width,decimals)".
	 *
	 * @param name     the attribute name.
	 * @param attrType the attribute type.
	 * @return  an IFMEAttribute
	 */
	static IFMEAttribute createFeatureAttribute(String name, String attrType) {

		String type;
		int width, decimals;
		try {
			// "char(20)" gives type "char" and width 20; "number(10,2)" gives width 10 and
			// decimals 2. A string starting with '(' counts as having no parameters.
			if (attrType.indexOf('(') > 0) {
				type = attrType.substring(0, attrType.indexOf('('));
				if (attrType.indexOf(',') > 0) { // has two parameters
					width = Integer.parseInt(attrType.substring(attrType.indexOf('(') + 1, attrType.indexOf(',')));
					// Decimals run from the comma to the last character, which is taken to be ')'.
					decimals = Integer.parseInt(attrType.substring(attrType.indexOf(',') + 1, attrType.length() - 1));
				} else { // has one parameter
					width = Integer.parseInt(attrType.substring(attrType.indexOf('(') + 1, attrType.indexOf(')')));
					decimals = 0;
				}
			} else {
				type = attrType;
				width = 0;
				decimals = 0;
			}
		} catch (NumberFormatException e) {
			// A non-numeric width or decimals falls back to the whole string as the type, with
			// width and decimals 0.
			type = attrType;
			width = 0;
			decimals = 0;
		}
		// The constructor takes decimals before width.
		return new FMEAttribute(name, type, decimals, width);
	}

	/**
	 * Adds a dataset to the workspaceBuilder. The featureTypes are not added to the dataset here; they are bound to
	 * the dataset later through the dataset keyword.
	 *
	 * @param isSource     if true, then the dataset is a source; otherwise, the dataset is a destination.
	 * @param format       the dataset format.
	 * @param keyword      the dataset keyword.
	 * @param location     the dataset location.
	 * @param datasetType  the dataset type.
	 * @param fanoutGroup  the fanout group.
	 * @param mfParameters the metafile/GUI parameters to associate to the dataset. Adds METAFILE_PARAMETER
	 *                     properties to the dataset.
	 */
	void addDataset(boolean isSource,
					String format,
					String keyword,
					String location,
					String datasetType,
					String fanoutGroup,
					Map<String, String> mfParameters) {
		List<IFMEFeatureType> featureTypes = new ArrayList<>();
		// A location with "$" other than "$(FME_MF_DIR)" is stored as null and is filled in later
		// by populateDatasets from the matching parameter default.
		String realLocation = !location.contains("$") || location.contains("$(FME_MF_DIR)") ? location : null;
		IFMEPropertyAccessor propAccessor = new FMEPropertyAccessor();
		//Add properties to the dataset accessor.
		mfParameters.forEach((mpName, mpValue) ->
									 propAccessor.setProperty(MF_PARAMETER, mpName, mpValue));

		if (datasetType != null) {
			propAccessor.setProperty("DATASET_TYPE", keyword, datasetType);
		}
		if (fanoutGroup != null) {
			propAccessor.setProperty("FANOUT_GROUP", keyword, fanoutGroup);
		}

		FMEDataset dataset = new FMEDataset(null,
											null,
											-1,
											format,
											keyword,
											realLocation,
											isSource,
											featureTypes,
											propAccessor);

		if (isSource) {
			sourceDatasets_.add(dataset);
			sourceDatasetKeywords_.put(keyword, dataset);
			// Same test as for realLocation, so exactly the datasets with a null location are
			// queued for resolution.
			if (location.contains("$") && !location.contains("$(FME_MF_DIR)")) {
				sourceLocationList_.put(location + "\n" + sourceDatasets_.size(), dataset);
			}
		} else {
			destinationDatasets_.add(dataset);
			destinationDatasetKeywords_.put(keyword, dataset);
			if (location.contains("$") && !location.contains("$(FME_MF_DIR)")) {
				destinationLocationList_.put(location + "\n" + destinationDatasets_.size(), dataset);
			}
		}
	}

	/**
	 * Add a workspace property for a service.
	 *
	 * @param serviceName
	 * 	Prefix of the property category, so that elements of the same type from different services stay apart.
	 */
	void addServiceProperty(String serviceName, String type, String key, String value) {
		// The service name prefixes the category, e.g. "svc" and "type" give "svc_type".
		propAccessor_.setProperty(serviceName + "_" + type, key, value);
	}

	/**
	 * Add a file dataset, creating it if no dataset with the keyword exists yet, and set its default override and
	 * dataset path properties.
	 *
	 * @param keyword  the dataset keyword.
	 * @param value    the default override.
	 * @param type     the default dataset path.
	 * @param isSource if true, then the dataset is a source; otherwise, the dataset is a destination.
	 */
	void addFileDataset(String keyword, String value, String type, boolean isSource) {

		Map<String, FMEDataset> datasetKeywords = isSource ? sourceDatasetKeywords_ : destinationDatasetKeywords_;
		List<IFMEDataset> databases = isSource ? sourceDatasets_ : destinationDatasets_;

		// A new dataset is created only if the keyword is absent; the mapping function also
		// appends it to the dataset list. An existing dataset, such as one from addDataset, just
		// gets the two properties below.
		FMEDataset dataset = datasetKeywords.computeIfAbsent(keyword,
															 keywordString ->
																	 createFileDataset(keywordString,
																					   type,
																					   isSource,
																					   databases));

		IFMEPropertyAccessor properties = dataset.getPropertyAccessor();
		properties.setProperty("DEFAULT_OVERRIDE", keyword, value);
		properties.setProperty("DEFAULT_DATASET_PATH", keyword, type);
	}

	private static FMEDataset createFileDataset(String keywordString, String type, boolean isSource,
												List<IFMEDataset> databases) {
		FMEDataset fmeDataSetBase = new FMEDataset(null, null, -1,
												   "",
												   keywordString,
												   type,
												   isSource,
												   Collections.emptyList(),
												   new FMEPropertyAccessor());
		databases.add(fmeDataSetBase);
		return fmeDataSetBase;
	}

	/**
	 * Stand-alone helper method to create a package definition file name.
	 *
	 * @param name
	 * @param version
	 * @return the file name in the form name-version.fpkg
	 */
	static String createPackageFile(String name, String version) {
		return name + "-" + version + ".fpkg";
	}

	/**
	 * Add the package dependencies as a workspace property.
	 */
	void addPackageDependency(List<String> packageFiles) {
		// With no packages the property is left absent, not written as "[]".
		if (packageFiles.isEmpty()) {
			return;
		}

		// Pack it as one property
		propAccessor_.setProperty("dependencies", "packages", toJson(packageFiles));
	}

	private static String toJson(List<String> list) {
		return new JSONArray(list).toString();
	}

	/**
	 * Add an automation route as a workspace property.
	 */
	void addAutomationRoute(String key, List<String> packageFiles) {
		// Unlike addPackageDependency, an empty list is still written, as "[]".
		propAccessor_.setProperty("automation-routes", key, toJson(packageFiles));
	}

	/**
	 * Extract a list of strings from a JSON array string
	 */
	@SuppressWarnings("unused")
	public static List<String> fromJson(String json) {
		List<String> list = new ArrayList<>();
		JSONArray array = new JSONArray(json);
		for (int i = 0; i < array.length(); i++) {
			// getString throws a JSONException for an element that is not a string.
			list.add(array.getString(i));
		}
		return list;
	}

	void addTransformer(String type, boolean inspectorEnabled) {
		// Only need to know if there are any enabled inspector transformers
		if (type.equals(INSPECTOR) && inspectorEnabled) {
			// The flag is only ever set to "true"; a later disabled inspector never clears it.
			propAccessor_.setProperty("transformers", "has-enabled-inspectors", "true");
		}
	}

	/**
	 * record we have writer redirections at least on one destination dataset
	 *
	 * @param destination FileBrowser attribute value. There is no writer redirection for "NONE" type destination
	 */
	void setWriterRedirect(String destination) {
		if (!destination.equals("NONE")) {
			propAccessor_.setProperty("document-settings", "has-writer-redirect", "true");
		}
	}

	void setWorkspaceFormat(Format format) {
		if (format == Format.Json) {
			// Only the Json format leaves a trace; Xml sets no property.
			propAccessor_.setProperty("document-settings", "is-json-workspace", "true");
		}
	}


	private final List<IFMEFeatureType> sourceFeatureTypes_ = new ArrayList<>();

	private final List<IFMEFeatureType> destinationFeatureTypes_ = new ArrayList<>();

	private final List<IFMEDataset> sourceDatasets_ = new ArrayList<>();

	private final List<IFMEDataset> destinationDatasets_ = new ArrayList<>();

	private final List<IFMEParameter> allParameters_ = new ArrayList<>();

	// a general property accessor for the workspace-level properties
	private final IFMEPropertyAccessor propAccessor_;

	private static final String MF_PARAMETER = "METAFILE_PARAMETER";
	private static final String INSPECTOR = "Inspector";

	// keywords for source featureTypes
	private final Map<String, List<IFMEFeatureType>> sourceFeatureKeywords_;

	// keywords for source datasets which could contain multiple featureTypes.
	private final Map<String, FMEDataset> sourceDatasetKeywords_;

	// keywords for destination featureTypes
	private final Map<String, List<IFMEFeatureType>> destinationFeatureKeywords_;

	// keywords for destination datasets which could contain multiple featureTypes.
	private final Map<String, FMEDataset> destinationDatasetKeywords_;
	/**
	 * Keyed by the raw "$(NAME)" location text, a newline and the dataset's index, mapped to the dataset to resolve.
	 */
	private final Map<String, FMEDataset> sourceLocationList_;
	private final Map<String, FMEDataset> destinationLocationList_;
	private final FMEGuiLineParser guiLineParser_;
	private final IFMEResourceBundle resBundle_;

	{
		// Runs before any constructor body, which depends on propAccessor_ being set.
		propAccessor_ = new FMEPropertyAccessor();
		sourceFeatureKeywords_ = new HashMap<>();

		sourceDatasetKeywords_ = new HashMap<>();

		destinationFeatureKeywords_ = new HashMap<>();

		destinationDatasetKeywords_ = new HashMap<>();

		sourceLocationList_ = new HashMap<>();

		destinationLocationList_ = new HashMap<>();

		guiLineParser_ = new FMEGuiLineParser();
	}
}
