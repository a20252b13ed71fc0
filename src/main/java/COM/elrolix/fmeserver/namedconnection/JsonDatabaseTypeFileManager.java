/*
 * Copies database connection types described by JSON files in the server's install tree into the
 * database. init must run first. It finds the folder under the configured server path, throws if
 * the folder is missing, and creates the reader that loadJsonDatabaseTypesToDatabase uses. Loading
 * runs inside a single transaction. A type that is already stored has its parameters deleted and
 * written again. A new type is inserted marked as installed, and then its parameters are added.
 */
package COM.elrolix.fmeserver.namedconnection;

import COM.elrolix.fmeserver.Configuration;
import COM.elrolix.fmeserver.FMEServerManagerBase;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

public class JsonDatabaseTypeFileManager extends FMEServerManagerBase {

    /**
     * Set only by init; loadJsonDatabaseTypesToDatabase reads from it.
     */
    private JsonDatabaseTypeFileReader fileReader;

    public JsonDatabaseTypeFileManager(FMEServerDBConnectionPool db,
                                       IFMEAuthorizationProvider authorizationProvider,
                                       MessageLogger messageLogger,
                                       IFMEResourceBundle resourceBundle) {
        super(db, messageLogger, resourceBundle, authorizationProvider);
    }

    public void init() throws FMEServerException {
        String serverPath = configuration_.getString(Configuration.PropertyKey.SERVER_PATH);
        // The folder is fixed relative to SERVER_PATH: lib, fmeutil, metafile,
        // json_connection_defs.
        String jsonFileDir = serverPath + File.separator + "lib" + File.separator + "fmeutil" + File.separator + "metafile" + File.separator + "json_connection_defs";

        if (!Files.exists(Paths.get(jsonFileDir))) {
            throw new FMEServerException(msgLogger_.getMessage(IFMEServerInternalConstants.kResNamedConnectionMgrDbConnTypeFolderNotExist));
        }

        fileReader = new JsonDatabaseTypeFileReader(jsonFileDir, msgLogger_);
    }

    public void loadJsonDatabaseTypesToDatabase() throws FMEServerException {
        // Files are read before the transaction starts, so a read or parse failure throws before
        // any database change.
        Map<String, List<JSONObject>> jsonDatabaseTypes = fileReader.readJsonDatabaseTypesFromFile();

        // Wrapping the whole loop in one execute call lets all deletes and inserts for all types
        // go through together.
        execute((ManagerBase.TransactionWithoutReturn) () -> {
            for (Map.Entry<String, List<JSONObject>> type : jsonDatabaseTypes.entrySet()) {
                String typeName = type.getKey();
                // For an existing type, its stored parameters are replaced; the type row itself is
                // left as it is.
                if (databaseTypeExistsHelper(typeName)) {
                    db_.deleteDatabaseConnectionTypeParameters(typeName);
                    insertDatabaseTypeParametersHelper(typeName, type.getValue());
                }
                else {
                    boolean installedDatabaseType = true;
                    db_.insertDatabaseConnectionType(typeName, installedDatabaseType);
                    insertDatabaseTypeParametersHelper(typeName, type.getValue());
                }
            }
        });
    }

    private boolean databaseTypeExistsHelper(String type) throws SQLException {
        // try-with-resources closes the result set; any returned row counts as existing.
        try (ResultSet rs = db_.getDatabaseConnectionType(type)) {
            return rs.next();
        }
    }

    private void insertDatabaseTypeParametersHelper(String typeName, List<JSONObject> parameters) throws SQLException {
        // Parameters are numbered in list order starting at 1. For example, three parameters get
        // order ids 1, 2 and 3, and each is stored under its name field with its full JSON text.
        int orderID = 1;
        if (!parameters.isEmpty()) {
            for (JSONObject jsonParam : parameters) {
                String paramName = jsonParam.getString("name");
                db_.insertDatabaseConnectionTypeParameter(typeName, paramName, orderID, jsonParam.toString());
                orderID++;
            }
        }
    }
}
