/*
 * Fetches every core node name from the database, in the order the engine-count query returns
 * them, and hands them back as a list. An FMEServerException from execute is logged with its stack
 * trace and becomes an empty list, so callers never see an exception but must allow for an empty
 * result.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An implementation for retrieving the names of the core nodes.
 */
public class FMEServerCoreNodeLookup extends ManagerBase {

    FMEServerCoreNodeLookup(FMEServerDBConnectionPool database, MessageLogger messageLogger,IFMEResourceBundle resourceBundle)
    {
        super(database, messageLogger, resourceBundle);
    }

    @SuppressWarnings("CatchMayIgnoreException")
    public synchronized List<String> getEngineManagerHosts(){

        try {
            return execute(() -> {
                List<String> coreNodeNames = new ArrayList<>();
                // Try-with-resources closes the result set even if reading a row throws; the first
                // column of each row is taken as one node name.
                try (ResultSet rs = db_.getAllCoreNodeNamesOrderByNumEngines()) {
                    while (rs.next()) {
                        coreNodeNames.add(rs.getString(1));
                    }
                }
                return coreNodeNames;
            });
        } catch (FMEServerException e) {
            msgLogger_.logStackTrace(e);
            return Collections.emptyList();
        }
    }
}
