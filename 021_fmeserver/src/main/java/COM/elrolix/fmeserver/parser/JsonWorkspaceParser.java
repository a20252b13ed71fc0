/*
 * Reads a JSON workspace file and turns it into an FMEWorkspace through a WorkspaceBuilder. parse
 * opens the file as UTF-8, throws away the first line and maps the rest onto JsonWorkspace with
 * Jackson. It then feeds parameters, feature types, datasets, services, file datasets, packages,
 * automation routes, transformers and connections into the builder in that order. Next it calls
 * populateDatasets and sets the writer redirect. Finally it builds the workspace from the document
 * settings plus the name, length and publish date given to the constructor, turning any
 * IOException into FMEServerException.
 */
package COM.elrolix.fmeserver.parser;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEWorkspace;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

class JsonWorkspaceParser {
	private final WorkspaceBuilder builder_;
	private final String workspaceName_;
	private final File workspaceFile_;
	/**
	 * Passed through unchanged to createWorkspace; parse does not measure the file itself.
	 */
	private final long workspaceFileLength_;
	private final Date lastPublishDate_;

	JsonWorkspaceParser(
		String workspaceName, File workspaceFile, long workspaceFileLength, Date lastPublishDate, IFMEResourceBundle resBundle)
	{
		workspaceName_ = workspaceName;
		workspaceFile_ = workspaceFile;
		workspaceFileLength_ = workspaceFileLength;
		lastPublishDate_ = lastPublishDate;
		// Creating the builder in Json format immediately records the is-json-workspace document
		// setting on it.
		builder_ = new WorkspaceBuilder(WorkspaceBuilder.Format.Json, resBundle);
	}

	FMEWorkspace parse() throws FMEServerException {
		// Turning off FAIL_ON_UNKNOWN_PROPERTIES lets the workspace JSON carry fields that
		// JsonWorkspace does not declare without the mapping failing.
		ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		JsonFactory factory = new JsonFactory();

		try (BufferedReader stream = new BufferedReader(
			new InputStreamReader(new FileInputStream(workspaceFile_), StandardCharsets.UTF_8));) {
			// Skip the first line; the JSON body follows it
			stream.readLine();

			// The parser reads from the same reader whose first line was already consumed, so
			// Jackson sees only the JSON body; Jackson's own parse and mapping errors are
			// IOExceptions and end up in the catch below.
			try (JsonParser parser = factory.createParser(stream);) {
				JsonWorkspace workspace = mapper.readValue(parser, JsonWorkspace.class);

				// Global Parameters
				workspace.globalParameters.forEach(it -> builder_.addParameter(it.guiLine, it.defaultValue));

				// Feature Types
				workspace.featureTypes.forEach(it -> {
					// Each attribute type string is split into type, width and decimals by
					// createFeatureAttribute, e.g. "fme_decimal(10,2)".
					builder_.addFeatureType(
						it.nodeName,
						it.keyword,
						it.isSource,
						it.featAttribute.stream()
							.map(a -> WorkspaceBuilder.createFeatureAttribute(a.attrName, a.attrType))
							.collect(Collectors.toList()));
				});

				// Datasets
				workspace.datasets.forEach(it -> {
					// The collection throws IllegalStateException if two metafile parameters
					// share a name; parameters without a value are kept with a null value.
					builder_.addDataset(
						it.isSource,
						it.format,
						it.keyword,
						it.dataset,
						it.datasetType,
						it.fanoutGroup,
						it.metafileParameter.stream().collect(() -> new HashMap<>(), (map, m) -> {
							if (map.containsKey(m.name)) {
								throw new IllegalStateException("Duplicate key " + m.name);
							}
							map.put(m.name, m.value);
						}, Map::putAll));
				});

				// Services
				workspace.documentSettings.fmeServer.services.forEach(it -> {
					// Every property of every service becomes one builder property under the
					// category "<service>_<category>".
					it.properties.forEach(p -> {
						builder_.addServiceProperty(it.name, p.category, p.name, p.value);
					});
				});

				// File Readers
				workspace.documentSettings.fmeServer.readerDatasets.forEach(it -> {
					// true marks reader entries as source datasets; an existing dataset with the
					// same keyword is reused rather than duplicated.
					builder_.addFileDataset(it.name, it.override, it.dataset, true);
				});

				// File Writers
				workspace.documentSettings.fmeServer.writerDatasets.forEach(it -> {
					builder_.addFileDataset(it.name, it.override, it.dataset, false);
				});

				// Dependency packages
				builder_.addPackageDependency(workspace.documentSettings.fmeServer.dependencies.packages.stream()
					.map(it -> WorkspaceBuilder.createPackageFile(it.name, it.version))
					.collect(Collectors.toList()));
				
				//Automation Routes
				workspace.documentSettings.fmeServer.automation.routes.forEach(it -> {
					builder_.addAutomationRoute(it.name, it.keys);
				});

				// Transformers
				workspace.transformers.forEach(it -> {
					builder_.addTransformer(it.type, Boolean.parseBoolean(it.enabled));
				});

				// Named Connections
				workspace.documentSettings.fmeServer.connections.forEach(it -> {
					builder_.addConnection(it.name, it.type, it.family, it.usage);
				});


				// Must come after every add call above, because it links feature types to datasets
				// by keyword, resolves "$(...)" locations from the global parameters, and derives
				// suffix and description properties for all datasets, including those created by
				// addFileDataset.
				builder_.populateDatasets();

				// Add destination redirection
				builder_.setWriterRedirect(workspace.documentSettings.destination);

				return builder_.createWorkspace(
					workspaceName_,
					workspace.documentSettings.title,
					workspace.documentSettings.description,
					workspaceFileLength_,
					workspace.documentSettings.category,
					workspace.documentSettings.requirements,
					workspace.documentSettings.requirementsKeyword,
					workspace.documentSettings.usage,
					workspace.documentSettings.history,
					workspace.documentSettings.lastSaveDate,
					workspace.documentSettings.lastSaveBuild,
					ParserUtils.parseLong(workspace.documentSettings.fmeBuildNum, 0),
					workspace.documentSettings.legalTermsConditions,
					lastPublishDate_);
			}
		} catch (IOException e) {
			// Only the localized message is kept; the original exception is not attached as a
			// cause.
			throw new FMEServerException(e.getLocalizedMessage());
		}
	}
}
