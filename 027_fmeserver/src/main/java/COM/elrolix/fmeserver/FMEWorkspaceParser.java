/*
 * Pulls the XML metadata out of an FME workspace's "#!" header lines into a temporary file and
 * parses it with a dom4j SAXReader whose path handlers fill this instance's lists and
 * keyword-to-index maps as each element closes. Parameters, feature types, datasets, service
 * properties, file-dataset defaults and package dependencies are each collected by their own
 * handler. Once the read finishes, parse links feature types to datasets by keyword, resolves
 * parametric dataset locations from parameter defaults, and derives keyword-suffix properties from
 * those locations. It then reads the WORKSPACE attributes and builds the FMEWorkspace. All state
 * lives in instance fields and parse clears the file reference, so one instance holds the results
 * of one parse.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEAttribute;
import COM.elrolix.fmeserver.api.FMEDataset;
import COM.elrolix.fmeserver.api.FMEFeatureType;
import COM.elrolix.fmeserver.api.FMEParameter;
import COM.elrolix.fmeserver.api.FMEPropertyAccessor;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEWorkspace;
import COM.elrolix.fmeserver.api.IFMEAttribute;
import COM.elrolix.fmeserver.api.IFMEDataset;
import COM.elrolix.fmeserver.api.IFMEFeatureType;
import COM.elrolix.fmeserver.api.IFMEParameter;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.utility.WWJDParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.io.SAXReader;
import org.json.JSONArray;
import org.xml.sax.SAXException;

/**
 * Handler classes are inner classes, so they write straight into the lists and maps below while
 * the SAX read is still running; parse only reads them afterwards.
 */
public class FMEWorkspaceParser {

	/**
	 * Any header line that contains this token ends extraction, even if it also starts with "#!",
	 * so that line is never written to the XML file.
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
	private static final long kDescriptionBuildNum = 12133; // workspaces saved by builds before this one keep the
															// description in WORKSPACE_DESCRIPTION instead of
															// DESCRIPTION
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
	private static final String kTagPropertyCategory = "CATEGORY";

	private static final String kTagReaderDatasets = "READER_DATASETS";
	private static final String kTagWriterDatasets = "WRITER_DATASETS";

	private static final String kFMEUserPropData = "FMEUSERPROPDATA"; // custom user properties go in this category

	private File workspaceFile_;
	/**
	 * Feature types in document order; positions in these lists are the integers stored in the
	 * matching *FeatureKeywords_ maps, so entries must only ever be appended.
	 */
	private List<IFMEFeatureType> sourceFeatureTypes_;
	private List<IFMEFeatureType> destinationFeatureTypes_;
	/**
	 * Datasets in document order, including ones appended by addFileDataset for keywords seen only
	 * under READER_DATASETS or WRITER_DATASETS; their positions are the values of the
	 * *DatasetKeywords_ and *LocationList_ maps.
	 */
	private List<IFMEDataset> sourceDatasets_;
	private List<IFMEDataset> destinationDatasets_;
	/**
	 * Holds every GLOBAL_PARAMETER, published or not; parse uses all of them to resolve locations
	 * but hands only the published ones to the workspace.
	 */
	private List<FMEParameter> allParameters_;
	/**
	 * Workspace-level properties written by the SERVICE and DEPENDENCIES handlers, separate from
	 * the per-dataset accessors.
	 */
	private IFMEPropertyAccessor propAccessor_;

	private String workspaceName_ = null;
	/**
	 * Keyword to feature-type indices; several feature types can share one keyword, e.g. two
	 * source feature types with keyword "K" give "K" -> [0, 1].
	 */
	private Map<String, List<Integer>> sourceFeatureKeywords_ = null;
	/**
	 * Keyword to a single dataset index; a later dataset with the same keyword replaces the
	 * earlier index.
	 */
	private Map<String, Integer> sourceDatasetKeywords_ = null;
	private Map<String, List<Integer>> destinationFeatureKeywords_ = null;
	private Map<String, Integer> destinationDatasetKeywords_ = null;
	/**
	 * Raw parametric DATASET expression, such as "$(SourceDataset)", to the index of the dataset
	 * that used it, filled when the dataset has no literal location.
	 */
	private Map<String, Integer> sourceLocationList_ = null;
	private Map<String, Integer> destinationLocationList_ = null;

	/**
	 * Only stores the name and file and creates empty collections; no file is read until parse.
	 */
	public FMEWorkspaceParser(String workspaceName, File workspaceFile) {
		workspaceName_ = workspaceName;
		workspaceFile_ = workspaceFile;
		sourceFeatureTypes_ = new ArrayList<IFMEFeatureType>();
		destinationFeatureTypes_ = new ArrayList<IFMEFeatureType>();
		sourceDatasets_ = new ArrayList<IFMEDataset>();
		destinationDatasets_ = new ArrayList<IFMEDataset>();
		allParameters_ = new ArrayList<FMEParameter>();
		propAccessor_ = new FMEPropertyAccessor();
		sourceFeatureKeywords_ = new HashMap<String, List<Integer>>();
		sourceDatasetKeywords_ = new HashMap<String, Integer>();
		destinationFeatureKeywords_ = new HashMap<String, List<Integer>>();
		destinationDatasetKeywords_ = new HashMap<String, Integer>();
		sourceLocationList_ = new HashMap<String, Integer>();
		destinationLocationList_ = new HashMap<String, Integer>();
	}

	/**
	 * Same as the full overload with an empty user name and the current time as publish date.
	 */
	public FMEWorkspace parse(long workspaceFileLength) throws FMEServerException {
		return parse(workspaceFileLength, "", new Date());
	}

	/**
	 * Steps must run in this order: extract the header, read the XML (every handler fires during
	 * the read), bind feature types and locations, derive suffixes, then read attributes. Header
	 * I/O errors, unsupported SAX features and XML errors all surface as FMEServerException.
	 */
	public FMEWorkspace parse(long workspaceFileLength, String userName, Date lastPublishDate) throws FMEServerException {
		File workspaceTempXMLFile = getWorkspaceXMLContent();

		// we have the actual xml content inside #!
		workspaceFile_ = null;

		SAXReader reader = new SAXReader();

		// the workspace header is untrusted input; do not resolve external entities or DTDs
		try {
			// If the underlying parser does not recognise one of these features, the SAXException
			// is turned into FMEServerException and parsing stops instead of going on with entity
			// resolution left enabled.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			throw new FMEServerException(e.getMessage());
		}

		// dom4j calls onEnd when an element at exactly this path closes, with its attributes and
		// children complete. Bindings are resolved only after the read, so FEATURE_TYPES, DATASETS
		// and GLOBAL_PARAMETERS may appear in any order. The READER_DATASETS and WRITER_DATASETS
		// handlers, however, look up dataset keywords at the moment they fire, so they merge with
		// a DATASET entry only if DATASETS came earlier.
		reader.addHandler("/WORKSPACE/GLOBAL_PARAMETERS/GLOBAL_PARAMETER", new ParameterElementHandler());
		reader.addHandler("/WORKSPACE/FEATURE_TYPES/FEATURE_TYPE", new FeatureTypeElementHandler());
		reader.addHandler("/WORKSPACE/DATASETS/DATASET", new DatasetElementHandler());
		reader.addHandler("/WORKSPACE/FMESERVER/SERVICES/SERVICE", new ServiceElementHandler());
		reader.addHandler("/WORKSPACE/FMESERVER/READER_DATASETS",
				new FileReaderElementHandler());
		reader.addHandler("/WORKSPACE/FMESERVER/WRITER_DATASETS",
				new FileWriterElementHandler());
		reader.addHandler("/WORKSPACE/FMESERVER/DEPENDENCIES/PACKAGES",
				new DependentPackagesHandler());

		Document xmlDoc;
		try {
			xmlDoc = reader.read(workspaceTempXMLFile);
		} catch (DocumentException e) {
			// The temporary file is removed both when the XML fails to parse and, just below,
			// after a successful read.
			workspaceTempXMLFile.delete();
			throw new FMEServerException(e.getMessage());
		}

		workspaceTempXMLFile.delete();

		// process here the feature types and dataset bindings
		for (String keyword : sourceFeatureKeywords_.keySet()) {
			// For each source keyword, the indexed feature types are gathered and replace the
			// empty list each dataset was built with. This expects each feature-type keyword to
			// also appear on a source dataset.
			List<Integer> featureTypesIndices = sourceFeatureKeywords_.get(keyword);
			ArrayList<IFMEFeatureType> featureTypes = new ArrayList<IFMEFeatureType>();

			for (int featureTypesIndex : featureTypesIndices) {
				featureTypes.add(sourceFeatureTypes_.get(featureTypesIndex));
			}

			((FMEDataset) sourceDatasets_.get(sourceDatasetKeywords_.get(keyword))).setFeatureTypes(featureTypes);
		}

		for (String keyword : destinationFeatureKeywords_.keySet()) {
			List<Integer> featureTypesIndices = destinationFeatureKeywords_.get(keyword);
			ArrayList<IFMEFeatureType> featureTypes = new ArrayList<IFMEFeatureType>();

			for (int featureTypesIndex : featureTypesIndices) {
				featureTypes.add(destinationFeatureTypes_.get(featureTypesIndex));
			}

			((FMEDataset) destinationDatasets_.get(destinationDatasetKeywords_.get(keyword)))
					.setFeatureTypes(featureTypes);
		}

		for (String param : sourceLocationList_.keySet()) {
			// Strips the leading "$(" and the trailing ")", e.g. "$(SourceDataset)" ->
			// "SourceDataset". If no parameter has that name, the location stays null; if several
			// match, the last one's default wins.
			String name = param.substring(2, param.length() - 1);
			for (IFMEParameter parameter : allParameters_) {
				if (parameter.getName().equals(name)) {
					((FMEDataset) sourceDatasets_.get(sourceLocationList_.get(param)))
							.setLocation(parameter.getDefaultValue());
				}
			}
		}

		for (String param : destinationLocationList_.keySet()) {
			String name = param.substring(2, param.length() - 1);
			for (IFMEParameter parameter : allParameters_) {
				if (parameter.getName().equals(name)) {
					((FMEDataset) destinationDatasets_.get(destinationLocationList_.get(param)))
							.setLocation(parameter.getDefaultValue());
				}
			}
		}

		// fill in the "keyword suffix" properties
		getDatasetKeywordSuffix(sourceDatasets_, sourceDatasetKeywords_, "KEYWORD_SUFFIX");
		// Both suffix passes read the locations set by the loops above, so they must stay after
		// them; datasets whose location is still null get no suffix.
		getDatasetKeywordSuffix(destinationDatasets_, destinationDatasetKeywords_, "KEYWORD_SUFFIX");

		// get attributes from <WORKSPACE> tag
		long buildNum = 0;
		try {
			// A missing attribute gives an empty string, which Long.valueOf rejects, so buildNum
			// stays 0; 0 then means "unknown build" in the description choice below.
			buildNum = Long.valueOf(xmlDoc.valueOf(kTagWorkspace + "/@" + kTagFMEBuildNum));
		} catch (NumberFormatException ignored) {
		}

		// XPath string values are empty, not null, when an attribute is absent, so every metadata
		// field below is at least "".
		String title = xmlDoc.valueOf(kTagWorkspace + "/@" + kTagTitle);

		// For example, build 12000 reads WORKSPACE_DESCRIPTION, while 12133, any later build, or 0
		// (missing or unparsable) reads DESCRIPTION.
		String tagDescription = (buildNum != 0 && buildNum < kDescriptionBuildNum) ? kTagWorkspaceDescription
				: kTagDescription;
		String description = xmlDoc.valueOf(kTagWorkspace + "/@" + tagDescription);

		String category = xmlDoc.valueOf(kTagWorkspace + "/@" + kTagCategory);
		String requirements = xmlDoc.valueOf(kTagWorkspace + "/@" + kTagRequirements);
		String requirementsKeyword = xmlDoc.valueOf(kTagWorkspace + "/@" + kTagRequirementsKeyword);
		String usage = xmlDoc.valueOf(kTagWorkspace + "/@" + kTagUsage);
		String history = xmlDoc.valueOf(kTagWorkspace + "/@" + kTagHistory);
		String lastSaveDate = xmlDoc.valueOf(kTagWorkspace + "/@" + kTagLastSaveDate);
		String lastSaveBuild = xmlDoc.valueOf(kTagWorkspace + "/@" + kTagLastSaveBuild);
		String legalTermsConditions = xmlDoc.valueOf(kTagWorkspace + "/@" + kTagLegalTermsConditions);

		// A parameter counts as published when its GUI line was not marked ignore (see
		// ParameterElementHandler).
		List<IFMEParameter> publishedParameters = new ArrayList<IFMEParameter>();
		for (FMEParameter parameter : allParameters_) {
			if (parameter.getIsPublished()) {
				publishedParameters.add(parameter);
			}
		}

		// Title, category and the requirements keyword are passed as read, while description,
		// requirements, usage, history and legal terms are WWJD-decoded first.
		return new FMEWorkspace(null, null, -1, workspaceName_, title, WWJDParser.wwjdDecode(description), true,
				workspaceFileLength, category, WWJDParser.wwjdDecode(requirements), requirementsKeyword,
				WWJDParser.wwjdDecode(usage), WWJDParser.wwjdDecode(history),
				/* the date and build are not WWJD-decoded */
				lastSaveDate, lastSaveBuild,
				buildNum, WWJDParser.wwjdDecode(legalTermsConditions), userName, lastPublishDate,
				destinationDatasets_, destinationFeatureTypes_, publishedParameters,
				sourceDatasets_, sourceFeatureTypes_, propAccessor_, /* publicationProperties */ null);
	}

	/**
	 * Strip everything up to the last occurrence of an exact file interpolation
	 * pattern.
	 *
	 * @param suffix
	 *            Suffix to be modified
	 * @param patterns
	 *            Patterns to strip
	 * @return Stripped string
	 */
	private static String stripPattern(String suffix, String... patterns) {
	    // Patterns apply in order, each to the previous result, cutting through the end of its
	    // last occurrence. For example, "$(FME_MF_DIR)data/a.shp" becomes "data/a.shp".
	    // "$(FME_MF_DIR$encode)x" does not contain the first pattern, so only the second one cuts
	    // it, leaving "x".
	    for (String pattern : patterns) {
            int patternIdx = suffix.lastIndexOf(pattern);
            if (patternIdx != -1) {
                suffix = suffix.substring(patternIdx + pattern.length(), suffix.length());
            }
        }
        return suffix;
    }

	/**
	 * Stores, under propCategory and keyed by dataset keyword, the last path component of each
	 * dataset's location. Worked trace: "\"$(FME_MF_DIR)in\\roads.shp\"" loses its quotes, then
	 * the pattern, then "in\\", giving "roads.shp".
	 */
	private void getDatasetKeywordSuffix(List<IFMEDataset> datasets, Map<String, Integer> datasetKeywords,
			final String propCategory) {
		// properties are set on all datasets (no matter what we are accessing), so the property accessor
		// might not exactly correspond to what it is in fact being edited

		for (String datasetKeyword : datasetKeywords.keySet()) {
			// The cast holds for every dataset in these lists because both DatasetElementHandler
			// and addFileDataset construct FMEDataset.
			FMEDataset dataset = (FMEDataset) datasets.get(datasetKeywords.get(datasetKeyword));
			String rawSuffix = dataset.getLocation();
			if (rawSuffix == null) {
				continue;
			}
			final String kBackSlash = "\\";
			final String kForwardSlash = "/";
			final String kQuotation = "\"";

			// the suffix should equal the keyword, except when the location contains directories
			// for directories we only keep the last part (e.g., "dir1\dir2" becomes "dir2" for the keyword suffix)
			// quotes need to be removed as well
			String suffix = rawSuffix;

			// Only one quote is removed from each end, and only when present; a location without
			// quotes passes through unchanged.
			if (suffix.startsWith(kQuotation)) {
				suffix = suffix.substring(kQuotation.length(), suffix.length());
			}
			if (suffix.endsWith(kQuotation)) {
				suffix = suffix.substring(0, suffix.length() - kQuotation.length());
			}

			// remove FME_MF_DIR patterns
			suffix = stripPattern(suffix, "$(FME_MF_DIR)", "$(FME_MF_DIR$encode)");

			// now look for path separators
			int backSlashIdx = suffix.lastIndexOf(kBackSlash);
			int forwardSlashIdx = suffix.lastIndexOf(kForwardSlash);

			// Whichever separator occurs later wins, so "a/b\\c" and "a\\b/c" both give "c". With
			// no separator the text is kept whole, and a trailing separator leaves an empty
			// suffix.
			if (backSlashIdx != -1 && backSlashIdx > forwardSlashIdx) {
				suffix = suffix.substring(backSlashIdx + kBackSlash.length(), suffix.length());
			} else if (forwardSlashIdx != -1) {
				suffix = suffix.substring(forwardSlashIdx + kForwardSlash.length(), suffix.length());
			}

			// A second quote pass is needed for quotes that sit inside the path, e.g.
			// "dir\\\"a.shp\"": the first pass drops only the trailing quote, the split leaves
			// "\"a.shp", and this pass gives "a.shp".
			if (suffix.startsWith(kQuotation)) {
				suffix = suffix.substring(kQuotation.length(), suffix.length());
			}
			if (suffix.endsWith(kQuotation)) {
				suffix = suffix.substring(0, suffix.length() - kQuotation.length());
			}

			// Writes to the dataset's own accessor, not the workspace-level propAccessor_.
			FMEPropertyAccessor propAcc = (FMEPropertyAccessor) dataset.getPropertyAccessor();
			propAcc.setProperty(propCategory, datasetKeyword, suffix);
		}
	}

	/**
	 * Returns a new temporary file that holds only the header XML; the caller owns it and must
	 * delete it, as parse does on both success and failure.
	 */
	private File getWorkspaceXMLContent() throws FMEServerException {
		InputStreamReader fileReader = null;
		BufferedReader workspaceReader = null;

		OutputStreamWriter fileWriter = null;
		BufferedWriter workspaceTempXMLWriter = null;
		File workspaceTempXMLFile;

		try {
			// read the charset declared in the XML declaration
			Charset charset = Utils.extractCharsetFromXmlDeclaration(workspaceFile_);

			fileReader = new InputStreamReader(new FileInputStream(workspaceFile_), charset);
			workspaceReader = new BufferedReader(fileReader);

			String tempFilePrefix = "FME_" + workspaceFile_.getName() + "_";
			// Dots become underscores, e.g. "roads.fmw" gives prefix "FME_roads_fmw_"; the "FME_"
			// start also keeps the prefix at the three-character minimum createTempFile requires,
			// and a null suffix makes it use ".tmp".
			tempFilePrefix = tempFilePrefix.replace('.', '_');

			workspaceTempXMLFile = File.createTempFile(tempFilePrefix, null);
			fileWriter = new OutputStreamWriter(new FileOutputStream(workspaceTempXMLFile), charset);
			workspaceTempXMLWriter = new BufferedWriter(fileWriter);

			// the XML metadata is made of the lines starting with "#!" that come before the line
			// containing the START_HEADER token; only those lines are written to the temp XML file,
			// using the line separator of the platform on which this code is run
			String lineSeparator = System.getProperty("line.separator");

			String workspaceLine;
			while ((workspaceLine = workspaceReader.readLine()) != null) {
				// The token check comes before the prefix check, so reading stops at the first
				// line containing START_HEADER and no later "#!" lines are copied.
				if (workspaceLine.contains(kTokenStartHeader)) {
					break;
				}

				// Requiring more than two characters skips bare "#!" lines; lines without the
				// prefix are skipped but do not stop the scan. Each copied line is trimmed and
				// gets the platform line separator.
				if (workspaceLine.length() > 2 && workspaceLine.charAt(0) == '#' && workspaceLine.charAt(1) == '!') {
					// write everything after the "#!" prefix, ignore the rest
					workspaceTempXMLWriter.write(workspaceLine.substring(2).trim() + lineSeparator);
				}
			}

			// Flushed explicitly so buffered content reaches the file before the finally block
			// closes the streams.
			workspaceTempXMLWriter.flush();
		} catch (IOException e) {
			throw new FMEServerException(e.getLocalizedMessage());
		} finally {
			// Wrappers close before the streams they wrap; closeQuietly ignores nulls and close
			// errors, so a failure partway through still releases whatever was opened.
			IOUtils.closeQuietly(workspaceTempXMLWriter);
			IOUtils.closeQuietly(fileWriter);
			IOUtils.closeQuietly(workspaceReader);
			IOUtils.closeQuietly(fileReader);
		}

		return workspaceTempXMLFile;
	}

	class ParameterElementHandler implements ElementHandler {

		/**
		 * One GUI-line parser is reused for every GLOBAL_PARAMETER element in the workspace.
		 */
		private FMEGuiLineParser guiLineParser = new FMEGuiLineParser();

		@Override
		public void onEnd(ElementPath path) {
			Element paramElement = path.getCurrent();

			String guiLine = paramElement.attributeValue(kTagGuiLine);
			FMEGuiLineParser.GuiLine guiLineObj = guiLineParser.parseGuiLine(guiLine);

			String defaultValue;

			// The GUI line decides whether DEFAULT_VALUE is WWJD-encoded; otherwise the raw
			// attribute, possibly null, is kept.
			if (guiLineObj.isEncoded) {
				// decode default value, as it was WWJD-encoded
				defaultValue = WWJDParser.wwjdDecode(paramElement.attributeValue(kTagDefaultValue));
			} else {
				defaultValue = paramElement.attributeValue(kTagDefaultValue);
			}

			// The published flag is the inverse of the GUI line's ignore flag; the raw GUI line is
			// stored alongside the parsed fields.
			allParameters_.add(new FMEParameter(guiLineObj.name, guiLineObj.type, defaultValue, guiLineObj.description,
					guiLineObj.optionsType, guiLineObj.auxData, (guiLineObj.isIgnore ? false : true),
					guiLineObj.isOptional, guiLine));
		}

		/**
		 * Like every handler here, all work happens in onEnd, when the element's attributes and
		 * children are available.
		 */
		@Override
		public void onStart(ElementPath path) {
		}
	}

	class FeatureTypeElementHandler implements ElementHandler {

		@Override
		public void onEnd(ElementPath path) {
			Element featureElement = path.getCurrent();

			String name = featureElement.attributeValue(kTagNodeName);

			ArrayList<IFMEAttribute> attributeList = new ArrayList<IFMEAttribute>();
			String keyword = featureElement.attributeValue(kTagKeyword);

			// Attributes keep their FEAT_ATTRIBUTE order within the feature type.
			Iterator<?> iter = featureElement.elementIterator(kTagFeatAttribute);
			while (iter.hasNext()) {
				attributeList.add(parseAttribute((Element) iter.next()));
			}

			FMEFeatureType featureType = new FMEFeatureType(null, null, -1, name, "", attributeList, null);

			// Only "true", in any letter case, marks a source; a missing or different IS_SOURCE
			// value puts the feature type on the destination side.
			boolean source = Boolean.valueOf(featureElement.attributeValue(kTagIsSource)).booleanValue();
			if (source) {
				sourceFeatureTypes_.add(featureType);

				// bind the feature type to the keyword
				List<Integer> list = sourceFeatureKeywords_.get(keyword);
				if (list == null) {
					list = new ArrayList<Integer>();
				}
				// The index of the element just appended is size - 1; it is added to the keyword's
				// list, which is created on first use.
				list.add(sourceFeatureTypes_.size() - 1);
				sourceFeatureKeywords_.put(keyword, list);
			} else {
				destinationFeatureTypes_.add(featureType);

				// bind the feature type to the keyword
				List<Integer> list = destinationFeatureKeywords_.get(keyword);
				if (list == null) {
					list = new ArrayList<Integer>();
				}
				list.add(destinationFeatureTypes_.size() - 1);
				destinationFeatureKeywords_.put(keyword, list);
			}
		}

		@Override
		public void onStart(ElementPath path) {
		}

		/**
		 * Splits "type(size[,decimals])". For example, "fme_decimal(10,2)" gives type fme_decimal,
		 * size 10 and 2 decimals; "fme_char(20)" gives size 20; "fme_real64" keeps the whole
		 * string as the type. A non-numeric size or decimal count falls back to the whole string
		 * with zeros.
		 */
		private FMEAttribute parseAttribute(Element attributeNode) {
			String name = attributeNode.attributeValue(kTagAttrName);
			String type, attrType = attributeNode.attributeValue(kTagAttrType);
			int size = 0, decimalPlaces = 0;

			try {
				// the comma is a delimiter for attributes with '(' declaration
				// that could contain sizes
				// String of type "thetype(p[,s])"
				if (attrType.indexOf('(') > 0) {
					type = attrType.substring(0, attrType.indexOf('('));

					if (attrType.indexOf(',') > 0) {
						size = Integer.valueOf(attrType.substring(attrType.indexOf('(') + 1, attrType.indexOf(',')));
						// Decimals run from after the comma to the last character, so this form
						// expects ")" to close the string.
						decimalPlaces = Integer.valueOf(
								attrType.substring(attrType.indexOf(',') + 1, attrType.length() - 1));
					} else {
						size = Integer.valueOf(attrType.substring(attrType.indexOf('(') + 1, attrType.indexOf(')')));
					}
				} else { // we don't have any '('
					type = attrType;
				}
			} catch (NumberFormatException e) {
				size = decimalPlaces = 0;
				type = attrType;
			}

			return new FMEAttribute(name, type, decimalPlaces, size);
		}
	}

	class DatasetElementHandler implements ElementHandler {

		@Override
		public void onEnd(ElementPath path) {
			Element datasetElement = path.getCurrent();

			boolean source = Boolean.valueOf(datasetElement.attributeValue(kTagIsSource)).booleanValue();
			String format = datasetElement.attributeValue(kTagFormat);
			String keyword = datasetElement.attributeValue(kTagKeyword);
			ArrayList<IFMEFeatureType> featureTypes = new ArrayList<IFMEFeatureType>();

			// The DATASET attribute holds either a literal path or an expression naming a
			// parameter.
			String parameter = datasetElement.attributeValue(kTagDataset);

			String location = null;

			// an explicit dataset will be initially set to the location (by FME), while a parametric dataset is just
			// an expression (e.g., $(name_of_parameter), also by FME) which will be resolved at runtime by FME Server
			// we will replace the location with the value of the parameter if we have the parameter
			if (!parameter.contains("$") || parameter.contains("$(FME_MF_DIR)")) {
				location = parameter;
			}

			// a restriction :: it is safe to set the property accessor and not worry about loosing encapsulation
			// only as long as the property accessor's implementation is in-memory
			// if later will become otherwise, the following code should be redesigned to never work
			// on the FMEDataset, but only on the PropertyAccessor

			IFMEPropertyAccessor propAccessor = new FMEPropertyAccessor();

			Iterator<?> i = datasetElement.elementIterator(kTagMetafileParameter);
			while (i.hasNext()) {
				Element metafileParmElement = (Element) i.next();
				String mpName = metafileParmElement.attributeValue(kTagName);
				String mpValue = metafileParmElement.attributeValue(kTagValue);

				FMEPropertyAccessor propAcc = (FMEPropertyAccessor)propAccessor;
				// Metafile parameters are keyed by their NAME under the METAFILE_PARAMETER
				// category, not by dataset keyword.
				propAcc.setProperty(kTagMetafileParameter, mpName, mpValue);
			}

			String datasetType = datasetElement.attributeValue(kTagDatasetType);
			if (datasetType != null) {
				// DATASET_TYPE and FANOUT_GROUP are keyed by the dataset keyword and are set only
				// when the attribute is present.
				propAccessor.setProperty(kTagDatasetType, keyword, datasetType);
			}

			String fanoutGroup = datasetElement.attributeValue(kTagDatasetFanoutGroup);
			if (fanoutGroup != null) {
				propAccessor.setProperty(kTagDatasetFanoutGroup, keyword, fanoutGroup);
			}

			if (source) {
				// The empty feature-type list is a placeholder that parse replaces once all
				// feature types are known.
				sourceDatasets_.add(new FMEDataset(null, null, -1, format, keyword, location, true, featureTypes,
						propAccessor));

				int index = sourceDatasets_.size() - 1;
				// A repeated keyword moves the mapping to this newest dataset, so bindings and
				// suffixes go to the last one.
				sourceDatasetKeywords_.put(keyword, index);

				// This condition is the exact complement of the location test above, so each
				// dataset gets either a location or a pending expression, never both.
				if (parameter.contains("$") && !parameter.contains("$(FME_MF_DIR)")) {
					sourceLocationList_.put(parameter, index);
				}
			} else {
				destinationDatasets_.add(new FMEDataset(null, null, -1, format, keyword, location, false, featureTypes,
						propAccessor));

				int index = destinationDatasets_.size() -1;
				destinationDatasetKeywords_.put(keyword, index);

				if (parameter.contains("$") && !parameter.contains("$(FME_MF_DIR)")) {
					destinationLocationList_.put(parameter, index);
				}
			}
		}

		@Override
		public void onStart(ElementPath path) {
		}

	}

	class ServiceElementHandler implements ElementHandler {

		@Override
		public void onEnd(ElementPath path) {
			Element serviceElement = path.getCurrent();
			String serviceName = serviceElement.attributeValue(kTagName);
			// Each PROPERTY is stored under the category "<service name>_<CATEGORY>", e.g. service
			// "SVC" with no CATEGORY gives "SVC_FMEUSERPROPDATA".
			Iterator<?> i = serviceElement.elementIterator(kTagProperties);
			while (i.hasNext()) {
				Element propertiesElement = (Element) i.next();
				Iterator<?> j = propertiesElement.elementIterator(kTagProperty);
				while (j.hasNext()) {
					Element propertyElement = (Element) j.next();
					String propCategory = propertyElement.attributeValue(kTagPropertyCategory);
					if (propCategory == null) {	// custom user-properties..
						propCategory = kFMEUserPropData;
					}
					String propName = propertyElement.attributeValue(kTagName);
					String propValue = propertyElement.attributeValue(kTagValue);

					// This could possibly collide to a value in the user-properties, for example if the category for a
					// custom user-property is "READER_KEYWORDS"
					propAccessor_.setProperty(serviceName + "_" + propCategory, propName, propValue);
				}
			}
		}

		@Override
		public void onStart(ElementPath path) {
		}
	}

	/**
	 * Helper method for adding a file-based dataset to the list of datasets.
	 *
	 * @param keyword
	 *            The keyword of the dataset
	 * @param override
	 *            The override of the dataset (the first part of the token
	 *            relating to the dataset)
	 * @param datasetPath
	 *            Default path to the dataset
	 * @param datasetKeywords
	 *            Map keyword -> dataset index for the datasets
	 * @param datasets
	 *            List of datasets to add into
	 */
	private static void addFileDataset(String keyword, String override, String datasetPath, Map<String, Integer> datasetKeywords,
			List<IFMEDataset> datasets, boolean isSource) {
		IFMEPropertyAccessor properties;
		// If a DATASET with this keyword has already been parsed, only its properties are
		// extended; otherwise a new dataset with empty format and no feature types is appended and
		// indexed.
		Integer index = datasetKeywords.get(keyword);
		if (index == null) {
			// keyword not known, just create the dataset and note its dataset
			// keyword
			List<IFMEFeatureType> featureTypes = Collections.emptyList(); // at that point we don't know these anymore...
			properties = new FMEPropertyAccessor();
			IFMEDataset dataset = new FMEDataset(null, null, -1, "", keyword, datasetPath, isSource,
					featureTypes, properties);
			datasets.add(dataset);

			index = datasets.size() - 1;
			datasetKeywords.put(keyword, index);
		} else {
			// keyword found, add the new entry
			IFMEDataset dataset = datasets.get(index);
			properties = dataset.getPropertyAccessor();
		}

		// Both defaults are keyed by the dataset keyword, so each dataset carries its own override
		// and path.
		properties.setProperty("DEFAULT_OVERRIDE", keyword, override);
		properties.setProperty("DEFAULT_DATASET_PATH", keyword, datasetPath);
	}

	/**
	 * Handler for file datasets in the READER_DATASETS section.
	 *
	 */
	class FileReaderElementHandler implements ElementHandler {

		@Override
		public void onStart(ElementPath elementPath) {
		}

		@Override
		public void onEnd(ElementPath elementPath) {
			// Each DATASET child is one file dataset, with its keyword in NAME and its default
			// path in the DATASET attribute.
			Iterator it = elementPath.getCurrent().elementIterator(kTagDataset);
			while (it.hasNext()) {
				Element element = (Element) it.next();
				String keyword = element.attributeValue(kTagName);
				String override = element.attributeValue("OVERRIDE");
				String datasetPath = element.attributeValue(kTagDataset);

				// Registers the dataset on the source side, using the same keyword map as
				// DatasetElementHandler.
				FMEWorkspaceParser.addFileDataset(keyword, override, datasetPath,
						sourceDatasetKeywords_, sourceDatasets_, true);
			}
		}
	}

	/**
	 * Handler for file datasets in the WRITER_DATASETS section.
	 *
	 */
	class FileWriterElementHandler implements ElementHandler {

		@Override
		public void onStart(ElementPath elementPath) {
		}

		@Override
		public void onEnd(ElementPath elementPath) {
			Iterator it = elementPath.getCurrent().elementIterator(kTagDataset);
			while (it.hasNext()) {
				Element element = (Element) it.next();
				String keyword = element.attributeValue(kTagName);
				String override = element.attributeValue("OVERRIDE");
				String datasetPath = element.attributeValue(kTagDataset);

				// Same as the reader handler, but for the destination lists with isSource false.
				FMEWorkspaceParser.addFileDataset(keyword, override, datasetPath,
						destinationDatasetKeywords_, destinationDatasets_, false);
			}
		}
	}

	/**
	 * Handler for dependent packages in the DEPENDENCIES section.
	 *
	 */
	class DependentPackagesHandler implements ElementHandler {

		@Override
		public void onStart(ElementPath elementPath) {
		}

		@Override
		public void onEnd(ElementPath elementPath) {
			// Each PACKAGE becomes "<NAME>-<VERSION>.fpkg", e.g. NAME "a" and VERSION "1.2" give
			// "a-1.2.fpkg"; a missing attribute appears as the text "null".
			List<String> packageFiles = new ArrayList<String>();
			Iterator it = elementPath.getCurrent().elementIterator("PACKAGE");
			while (it.hasNext()) {
				Element element = (Element) it.next();
				String name = element.attributeValue("NAME");
				String version = element.attributeValue("VERSION");
				packageFiles.add(name + "-" + version + ".fpkg");
			}

			// With no PACKAGE children no property is written, so the workspace then has no
			// dependencies entry.
			if (packageFiles.isEmpty()) {
				return;
			}

			// Stored as a JSON array string such as ["a-1.2.fpkg"] under category "dependencies",
			// name "packages".
			propAccessor_.setProperty("dependencies", "packages", FMEWorkspaceParser.toJson(packageFiles));
		}
	}

	/**
	 * Serialises the names in list order as a JSON array of strings.
	 */
	private static String toJson(List<String> list) {
		return new JSONArray(list).toString();
	}
}
