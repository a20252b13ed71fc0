package COM.elrolix.fmeserver.remoteengineclient;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

/**
 * Writes Remote Engine rows directly while an import or migration runs.
 */
public class MigrationRemoteEngineClientManager extends RemoteEngineClientManagerBase{
    public MigrationRemoteEngineClientManager(FMEServerDBConnectionPool db, MessageLogger messageLogger, IFMEResourceBundle resourceBundle) {
        super(db, messageLogger, resourceBundle);
    }

    /**
     * Adds a RemoteEngine during migration/import.
     * @param remoteEngine RemoteEngine being imported
     * @param proxy proxy settings of RemoteEngine
     * @param queues all queues the RemoteEngine belongs to
     * @throws FMEServerException if anything failed
     */
    public void importAddRemoteEngine (RemoteEngineInfo remoteEngine, IFMEProxyConfig proxy,
                               List<String> queues) throws FMEServerException {
        // The imported id is kept, so proxy and queue rows are keyed by the same id as the source
        // engine.
        UUID id = remoteEngine.getID();
        execute(() -> {
            // Imported engines always start OFFLINE with polling and sync off, whatever state they
            // had in the source.
            db_.addRemoteEngineService(id, remoteEngine.getName(),
                    "", remoteEngine.getUsername(), remoteEngine.getPassword(),
                    RemoteEngineConnectionStatus.OFFLINE.asInteger(),
                    false, /* pollEnabled, always disabled */
                    false, /* syncEnabled, always disabled */
                    remoteEngine.getLastUpdated(),
                    remoteEngine.getNumStandardEngines(),
                    remoteEngine.getNumDynamicEngines());

            // A null proxy adds no proxy row.
            if (proxy != null) {
                db_.addRemoteEngineProxy(id, proxy);
            }

            // An unknown queue name stops the loop with a NOT_FOUND FMEServerException, and the
            // remaining queues are not added.
            for (String queue : queues) {
                // db.addRemoteEngineQueues requires the tag id, so the queue name is translated to its tag id first.
                long tagid = getIdForTagByName(queue);
                db_.addRemoteEngineQueues(id, tagid);
            }
        });
    }

    /**
     * Updates a RemoteEngine during migration/import. The queue entries of the RemoteEngine are deleted first,
     * then the new entries are added, by calling "removeRemoteEngineQueuesById" and "addRemoteEngineQueues".
     * @param updatedRemoteEngine updated RemoteEngine
     * @param proxy  proxy settings of updated RemoteEngine
     * @param queues new queue list for updated RemoteEngine
     * @throws FMEServerException thrown if anything failed
     */
    public void importUpdateRemoteEngine (RemoteEngineInfo updatedRemoteEngine,
                                    IFMEProxyConfig proxy, List<String> queues) throws FMEServerException {

        UUID id = updatedRemoteEngine.getID();
        execute(() -> {
            db_.updateRemoteEngineService(id, updatedRemoteEngine.getName(),
                "", updatedRemoteEngine.getUsername(), updatedRemoteEngine.getPassword(),
                RemoteEngineConnectionStatus.OFFLINE.asInteger(),
                false, /* pollEnabled, always disabled */
                false, /* syncEnabled, always disabled */
                updatedRemoteEngine.getLastUpdated(),
                updatedRemoteEngine.getNumStandardEngines(),
                updatedRemoteEngine.getNumDynamicEngines());

            // The proxy is replaced only when one is given. A null proxy leaves any existing proxy
            // row in place.
            if (proxy != null) {
                db_.deleteRemoteEngineProxy(id);
                db_.addRemoteEngineProxy(id, proxy);
            }

            // clean up RemoteEnginesQueues table and add the entries
            db_.removeRemoteEngineQueuesById(id);
            // All queue rows were removed first, so an empty list leaves the engine with no
            // queues.
            for (String queue : queues) {
               long tagid = getIdForTagByName(queue);
               db_.addRemoteEngineQueues(id, tagid);
            }
        });
    }

    /**
     * Checks if a Remote Engine exists
     * @param remoteEngineId The Remote Engine ID
     * @return true if Remote Engine exists
     */
    public boolean remoteEngineExists(UUID remoteEngineId) throws FMEServerException {
        // no exception if no record found.
        return execute(() -> {
            // Any row returned counts as existing. No row gives false rather than an exception.
            try (ResultSet rs = db_.getRemoteEngineInfoByID(remoteEngineId)) {
                return rs.next();
            }
        });
    }

    /**
     * Returns the first column of the first matching row. No row throws NOT_FOUND with the tag
     * name in the message.
     */
    private long getIdForTagByName(String tagName) throws SQLException, FMEServerException {
        try (ResultSet rs = db_.getTagIdByName(tagName)) {
            if (rs.next()) {
                return rs.getLong(1);
            } else {
                throw new FMEServerException(
                        FMEServerException.FMEServerExceptionType.NOT_FOUND,
                        resBundle_.getMessage(
                                IFMEServerInternalConstants.kResJRErrorGettingTag, tagName));
            }
        }
    }

    /**
     * Returns the proxy config assigned to a Remote Engine using its ID. Note that passwords retrieved through
     * this method are encrypted.
     * @param remoteEngineID RemoteEngine ID
     * @return proxy config on success, empty if no proxy config assigned
     * @throws FMEServerException if the lookup failed
     */
    public Optional<IFMEProxyConfig> getRemoteEngineAssignedProxyConfig(UUID remoteEngineID) throws FMEServerException {
        return getRemoteEngineAssignedProxyConfigEncrypted(remoteEngineID);
    }
}
