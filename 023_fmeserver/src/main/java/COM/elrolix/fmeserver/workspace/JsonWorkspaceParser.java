/*
 * Reads a JSON workspace file, made of one header line followed by a JSON document, and turns it
 * into an FMEWorkspace. Jackson maps the document onto JsonWorkspace, and each section is then fed
 * into a WorkspaceBuilder in order: parameters, feature types, datasets, service properties,
 * reader and writer file datasets, packages, automation routes and transformers. After that,
 * populateDatasets and setWriterRedirect run, and createWorkspace builds the result from the
 * document settings plus the caller's file length and publish date. Read, mapping and JSON errors,
 * and metafile parameters that share a name, all leave as FMEServerException.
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
 * Parser for parsing the metadata of a json workspace.
 */
class JsonWorkspaceParser {
    /**
     * Created once per parser, so every call to parse feeds the same builder instance.
     */
    private final WorkspaceBuilder builder_;
    private final String workspaceName_;
    private final File workspaceFile_;
    private final long workspaceFileLength_;
    private final Date lastPublishDate_;

    /**
     * The file length and publish date come from the caller and are passed through to
     * createWorkspace unchanged; they are not read from the file.
     */
    JsonWorkspaceParser(String workspaceName, File workspaceFile, long workspaceFileLength, Date lastPublishDate, IFMEResourceBundle resBundle) {
        workspaceName_ = workspaceName;
        workspaceFile_ = workspaceFile;
        workspaceFileLength_ = workspaceFileLength;
        lastPublishDate_ = lastPublishDate;
        builder_ = new WorkspaceBuilder(WorkspaceBuilder.Format.Json, resBundle);
    }

    FMEWorkspace parse() throws FMEServerException {
        // don't fail when we encounter unknown properties
        ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // A separate factory is used here so the Jackson parser reads from the same reader that
        // has already consumed the header line, rather than from the start of the file.
        JsonFactory jsonFactory = new JsonFactory();
        // The file is decoded as UTF-8 whatever the platform default is, and closing this reader
        // also closes the underlying file stream.
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(new FileInputStream(workspaceFile_), StandardCharsets.UTF_8))) {
            // read the first line (header) and skip
            in.readLine();
            // creates a parser that parses everything remaining in the buffered reader
            try (JsonParser parser = jsonFactory.createParser(in)) {
                // this should be our entire workspace
                JsonWorkspace jsonWorkspace = mapper.readValue(parser, JsonWorkspace.class);

                // next fill in the workspace data.
                jsonWorkspace.globalParameters.forEach(g -> builder_.addParameter(g.guiLine, g.defaultValue));
                // The attribute list of each feature type is converted into builder attributes
                // with createFeatureAttribute, so one addFeatureType call gets the whole list.
                jsonWorkspace.featureTypes.forEach( f -> builder_.addFeatureType(f.nodeName, f.keyword, f.isSource,
                        f.featAttribute.stream().map(fa -> WorkspaceBuilder.createFeatureAttribute(fa.attrName, fa.attrType)).collect(Collectors.toList())));
                // Collectors.toMap throws IllegalStateException when two metafile parameters share
                // a name. A parameter without a value is left out, as the dataset keeps no null
                // property.
                try {
                    // Example: metafile parameters a=1 and b=null give the map {a=1}, while a=1
                    // and a=2 make toMap throw, and the caller sees an FMEServerException instead.
                    jsonWorkspace.datasets.forEach(d -> builder_.addDataset(d.isSource, d.format,
                            d.keyword, d.dataset, d.datasetType, d.fanoutGroup,
                            d.metafileParameter.stream().filter(p -> p.value != null).collect(Collectors.toMap(p -> p.name, p -> p.value))));
                } catch (IllegalStateException e) {
                    throw new FMEServerException(e.getLocalizedMessage());
                }
                // Each service property is added with its service name, so one service with three
                // properties makes three addServiceProperty calls.
                jsonWorkspace.documentSettings.fmeServer.services.forEach(s -> s.properties.forEach(p ->
                        builder_.addServiceProperty(s.name, p.category, p.name, p.value)));
                // The final flag marks the source: true for reader datasets, false for writer
                // datasets further down.
                jsonWorkspace.documentSettings.fmeServer.readerDatasets.forEach(r ->
                        builder_.addFileDataset(r.name, r.override, r.dataset, true));
                jsonWorkspace.documentSettings.fmeServer.writerDatasets.forEach(w ->
                        builder_.addFileDataset(w.name, w.override, w.dataset, false));

                // All packages are gathered into one list and handed over in a single call.
                builder_.addPackageDependency(jsonWorkspace.documentSettings.fmeServer.dependencies.packages.stream().map(p ->
                        WorkspaceBuilder.createPackageFile(p.name, p.version)).collect(Collectors.toList()));
                jsonWorkspace.documentSettings.fmeServer.automation.routes.forEach(a -> builder_.addAutomationRoute(a.name, a.keys));
                // The enabled value arrives as text, and parseBoolean returns true only for "true"
                // in any letter case, so "yes", "1" or null count as disabled.
                jsonWorkspace.transformers.forEach(t -> builder_.addTransformer(t.type, Boolean.parseBoolean(t.enabled)));
                // Runs after every add call above, so it works on all the datasets and file
                // datasets gathered from the document.
                builder_.populateDatasets();
                builder_.setWriterRedirect(jsonWorkspace.documentSettings.destination);

                // fmeBuildNum is text in the JSON and is turned into a long by Utils.parseLong,
                // which is given 0 as its other argument.
                return builder_.createWorkspace(workspaceName_, jsonWorkspace.documentSettings.title, jsonWorkspace.documentSettings.description, workspaceFileLength_,
                        jsonWorkspace.documentSettings.category, jsonWorkspace.documentSettings.requirements, jsonWorkspace.documentSettings.requirementsKeyword,
                        jsonWorkspace.documentSettings.usage, jsonWorkspace.documentSettings.history,
                        jsonWorkspace.documentSettings.lastSaveDate, jsonWorkspace.documentSettings.lastSaveBuild,
                        Utils.parseLong(jsonWorkspace.documentSettings.fmeBuildNum, 0), jsonWorkspace.documentSettings.legalTermsConditions, lastPublishDate_);
            }
        } catch (IOException ex) {
            // Jackson's parse and mapping errors are IOException subclasses, so malformed JSON
            // surfaces here too.
            throw new FMEServerException(ex.getLocalizedMessage());
        }
    }
}
