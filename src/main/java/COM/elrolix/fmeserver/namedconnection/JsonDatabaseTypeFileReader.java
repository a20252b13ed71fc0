package COM.elrolix.fmeserver.namedconnection;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.utility.JsonHelper;
import COM.elrolix.utility.MessageLogger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the top-level .json files of one directory. Each file that has a database connection
 * dropdown parameter yields one type name and its remaining parameters.
 */
public class JsonDatabaseTypeFileReader {
    private final String jsonFileDir;
    private final MessageLogger messageLogger;
    private static final String JSON_FILE_EXTENSION = ".json";

    public JsonDatabaseTypeFileReader(String jsonFileDir, MessageLogger messageLogger) {
        this.jsonFileDir = jsonFileDir;
        this.messageLogger = messageLogger;
    }

    public Map<String, List<JSONObject>> readJsonDatabaseTypesFromFile() throws FMEServerException {
        //This returns a Map such that each database type is mapped to a list of all of its connection parameters
        Map<String, List<JSONObject>> parametersPerType = new HashMap<>();

        try {
            // Two files naming the same type overwrite each other, and which one wins depends on
            // the directory listing order.
            for (String fileName : readJsonFileListing()) {
                File jsonFile = new File(jsonFileDir + File.separator + fileName);
                String fileContent = FileUtils.readFileToString(jsonFile, StandardCharsets.UTF_8);
                JSONObject fileJson = new JSONObject(fileContent);

                // A file without a "parameters" array throws JSONException, which aborts the whole
                // read, not just that file.
                List<JSONObject> parameters = JsonHelper.toJsonObjectList(fileJson.getJSONArray("parameters"));

                // Only the first matching dropdown is used. Files without one are skipped
                // silently.
                Optional<JSONObject> optDbConnTypeParam = parameters.stream().filter(this::isDbConnTypeParam).findFirst();
                if (optDbConnTypeParam.isEmpty()) {
                    continue;
                }

                // A dropdown with no family is skipped too.
                Optional<String> optDbConnTypeName = getDbConnTypeName(optDbConnTypeParam.get());
                if (optDbConnTypeName.isEmpty()) {
                    continue;
                }

                //Remove the family parameter from the list of parameters because it will be added as a field to the new database type, not as a parameter
                parameters.remove(optDbConnTypeParam.get());
                parametersPerType.put(optDbConnTypeName.get(), parameters);
            }
        } catch (IOException | JSONException e) {
            messageLogger.error(e.getLocalizedMessage());
            throw new FMEServerException(e.getLocalizedMessage());
        }
        return parametersPerType;
    }

    private boolean isDbConnTypeParam(JSONObject param) {
        try {
            // A parameter missing "type" or "choiceSettings" counts as non-matching rather than as
            // an error.
            return param.getString("type").equals("dropdown")
                    && param.getJSONObject("choiceSettings").getString("choiceSet").equals("dbConnections");
        } catch (JSONException e) {
            return false;
        }
    }

    private Optional<String> getDbConnTypeName(JSONObject param) {
        //This technically returns a family name, but it is the family name that is really used for database types
        try {
            return Optional.of(param.getJSONObject("choiceSettings").getString("family"));
        } catch (JSONException e) {
            return Optional.empty();
        }
    }

    private List<String> readJsonFileListing() throws IOException {
        // Try-with-resources closes the directory stream. The extension match is case-sensitive,
        // so ".JSON" files are ignored.
        try (Stream<Path> stream = Files.list(Paths.get(jsonFileDir))) {
            //Note: This does not go into any subdirectories and only selects the base JSON files
            return stream.filter(file -> !Files.isDirectory(file))
                    .map(Path::getFileName)
                    .map(Path::toString)
                    .filter(fileName -> fileName.endsWith(JSON_FILE_EXTENSION))
                    .collect(Collectors.toList());
        }
    }
}
