/*
 * Reads a JSON workspace file into an FMEWorkspace: Jackson maps the body onto JsonWorkspace
 * beans, and each part is then fed to a WorkspaceBuilder. The builder is made once in the
 * constructor and keeps whatever parse adds, so a second parse on the same instance would add
 * everything again. Order matters. Parameters must be in place before populateDatasets resolves
 * parameter-based locations by name. Datasets must come before file datasets, which reuse an
 * existing dataset under the same keyword.
 */
package COM.elrolix.fmeserver.workspace;

import COM.elrolix.fmeserver.Utils;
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
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.stream.Collectors;

/**
 * Parses a workspace stored in JSON format.
 **/
class JsonWorkspaceParser {

  private final WorkspaceBuilder builder_;
  private final String workspaceName_;
  private final File workspaceFile_;
  private final long workspaceFileLength_;
  private final String userName_;
  private final Date lastPublishDate_;

  JsonWorkspaceParser(String workspaceName, File workspaceFile, long workspaceFileLength, String userName,
                      Date lastPublishDate, IFMEResourceBundle resBundle) {
    workspaceName_ = workspaceName;
    workspaceFile_ = workspaceFile;
    workspaceFileLength_ = workspaceFileLength;
    userName_ = userName;
    lastPublishDate_ = lastPublishDate;

    // Creating the builder with the Json format sets the is-json-workspace flag in the shared
    // workspace properties.
    builder_ = new WorkspaceBuilder(WorkspaceBuilder.Format.Json, resBundle);
  }

  FMEWorkspace parse() throws FMEServerException {
    // Unknown JSON keys are ignored rather than failing. Keys that are missing keep the bean
    // defaults, such as empty lists.
    final ObjectMapper mapper = new ObjectMapper().configure(
        DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
        false);

    JsonFactory factory = new JsonFactory();
    try (BufferedReader stream = new BufferedReader(
        new InputStreamReader(new FileInputStream(workspaceFile_), StandardCharsets.UTF_8))) {

      // The first line is the marker checked by FMEWorkspaceParser and is not JSON, so it is
      // consumed here; Jackson then reads from the reader's current position.
      stream.readLine(); // skip marker

      try (JsonParser parser = factory.createParser(stream)) {

        JsonWorkspace jsonWorkspace = mapper.readValue(parser, JsonWorkspace.class);

        // Parameters are added first because locations such as "$(SRC)" are later resolved against
        // their names and default values.
        jsonWorkspace.globalParameters.forEach(it -> builder_.addParameter(it.guiLine, it.defaultValue));

        // createFeatureAttribute splits each attribute type: "number(10,2)" gives type number,
        // width 10 and decimals 2. "char(20)" gives char, width 20, decimals 0. Text that fails to
        // parse keeps the whole string as the type, with width 0.
        jsonWorkspace.featureTypes.forEach(it -> builder_.addFeatureType(
            it.nodeName, it.keyword, it.isSource,
            it.featAttribute
                .stream()
                .map(a -> WorkspaceBuilder.createFeatureAttribute(a.attrName, a.attrType))
                .collect(Collectors.toList())));

        // Collectors.toMap throws IllegalStateException on two metafile parameters with the same
        // name. A parameter without a value is left out, as the dataset keeps no null property.
        try {
          jsonWorkspace.datasets.forEach(it -> builder_.addDataset(
              it.isSource, it.format, it.keyword, it.dataset, it.datasetType, it.fanoutGroup,
              it.metafileParameter
                  .stream()
                  .filter(m -> m.value != null)
                  .collect(Collectors.toMap(
                      m -> m.name,
                      m -> m.value))));
        }
        catch (IllegalStateException e) {
          // The duplicate-name message is passed on as an FMEServerException, the same exception
          // type used for I/O failures.
          throw new FMEServerException(e.getLocalizedMessage());
        }

        // properties
        jsonWorkspace.documentSettings.fmeServer.services.forEach(

            it -> it.properties
                .forEach(p -> builder_.addServiceProperty(it.name, p.category, p.name, p.value))
        );
        // files
        jsonWorkspace.documentSettings.fmeServer.readerDatasets.forEach(
            it -> builder_.addFileDataset(it.name, it.override, it.dataset, true));
        // Reader and writer file datasets differ only in the isSource flag. A keyword already
        // added by addDataset reuses that dataset; any other keyword gets a new dataset with an
        // empty format.
        jsonWorkspace.documentSettings.fmeServer.writerDatasets.forEach(
            it -> builder_.addFileDataset(it.name, it.override, it.dataset, false));
        // dependencies
        builder_.addPackageDependency(
            jsonWorkspace.documentSettings.fmeServer.dependencies.packages
                .stream()
                .map(it -> WorkspaceBuilder.createPackageFile(it.name, it.version))
                .collect(Collectors.toList()));

        // automation
        jsonWorkspace.documentSettings.fmeServer.automation.routes.forEach(
            it -> builder_.addAutomationRoute(it.name, it.keys));

        // Boolean.parseBoolean returns true only for "true", ignoring case, so a missing or other
        // value counts as disabled.
        jsonWorkspace.transformers.forEach(
            it -> builder_.addTransformer(it.type, Boolean.parseBoolean(it.enabled)));

        // Associates the appropriate features to the Datasets
        builder_.populateDatasets();

        // The JSON must supply destination, because setWriterRedirect calls equals on it. Any
        // value other than NONE sets the writer-redirect flag.
        builder_.setWriterRedirect(jsonWorkspace.documentSettings.destination);

        // Create the workspace from the data pushed into the builder
        return builder_.createWorkspace(
            workspaceName_,
            jsonWorkspace.documentSettings.title,
            jsonWorkspace.documentSettings.description,
            workspaceFileLength_,
            jsonWorkspace.documentSettings.category,
            jsonWorkspace.documentSettings.requirements,
            jsonWorkspace.documentSettings.requirementsKeyword,
            jsonWorkspace.documentSettings.usage,
            jsonWorkspace.documentSettings.history,
            jsonWorkspace.documentSettings.lastSaveDate,
            jsonWorkspace.documentSettings.lastSaveBuild,
            Utils.parseLong(jsonWorkspace.documentSettings.fmeBuildNum, 0),
            jsonWorkspace.documentSettings.legalTermsConditions,
            userName_,
            lastPublishDate_);
      }
    }
    catch (IOException e) {
      // Jackson's parse errors extend IOException, so malformed JSON also arrives here and is
      // rethrown with the same message.
      throw new FMEServerException(e.getLocalizedMessage());
    }
  }

}
