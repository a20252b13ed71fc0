/*
 * Writes and maintains each job's list of import items through the inherited db_ connection,
 * running every database call inside the base class's execute(). insertImportItem adds a row, and
 * upsertImportItem updates the row matching job id, item type and untyped id or inserts one.
 * updateImportPreviewActions rewrites action codes for a whole job, and deleteImportItems removes
 * a job's rows. Enum values are passed as their integer codes.
 */
package COM.elrolix.fmeserver.configuration.migration;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.request.changeset.ImportItem;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.sql.SQLException;

public class ImportItemManager extends ManagerBase {
    public ImportItemManager(FMEServerDBConnectionPool db, MessageLogger messageLogger, IFMEResourceBundle resourceBundle) {
        super(db, messageLogger, resourceBundle);
    }

    /**
     * Always inserts, with no check for an existing row. The item's own action goes in the
     * argument slot before ImportAction.UNKNOWN, which is the reverse of the order used by the
     * insert branch of upsertImportItem.
     */
    public void insertImportItem(ImportItem item, long jobId) throws FMEServerException {
        execute(() -> {
            try {
                db_.insertImportItem(
                        item.untypedId(),
                        jobId,
                        item.name(),
                        item.type().asInteger(),
                        item.getOwnerId(),
                        item.getOwner(),
                        item.getOwnerStatus().asInteger(),
                        item.getOriginalOwner(),
                        item.selected(),
                        item.exists(),
                        item.action().asInteger(),
                        ImportAction.UNKNOWN.asInteger(),
                        item.source().asInteger()
                );
            } catch (SQLException e) {
                // The SQL failure is logged and then passed on, so the caller sees the failure.
                msgLogger_.warn(e.getLocalizedMessage());
                throw e;
            }
        });
    }

    /**
     * Passes three action codes for the whole job. Only the first differs: OVERWRITTEN when
     * updateMode is true and SKIPPED when it is false, while CREATED and SKIPPED are passed in
     * both cases.
     */
    public void updateImportPreviewActions(long jobId, boolean updateMode) throws FMEServerException {
        execute(() -> {
            if (updateMode) {
                db_.updateImportPreviewActions(
                    jobId,
                    ImportAction.OVERWRITTEN.asInteger(),
                    ImportAction.CREATED.asInteger(),
                    ImportAction.SKIPPED.asInteger()
                );
            } else {
                db_.updateImportPreviewActions(
                    jobId,
                    ImportAction.SKIPPED.asInteger(),
                    ImportAction.CREATED.asInteger(),
                    ImportAction.SKIPPED.asInteger()
                );
            }
        });
    }

    /**
     * Tries the update first, which changes only the action and the selected flag. The insert runs
     * only when that update reports that no row changed.
     */
    public void upsertImportItem(ImportItem item, long jobId) throws FMEServerException {
        execute(() -> {
            // This call sits outside the try below, so a SQLException from the update is not
            // logged here and goes straight to execute().
            var updated = db_.updateImportItem(
                jobId,
                item.type().asInteger(),
                item.untypedId(),
                item.action().asInteger(),
                item.selected()
            );

            if (updated) {
                return true;
            }

            // Otherwise, insert:
            try {
                return db_.insertImportItem(
                    item.untypedId(),
                    jobId,
                    item.name(),
                    item.type().asInteger(),
                    item.getOwnerId(),
                    item.getOwner(),
                    item.getOwnerStatus().asInteger(),
                    item.getOriginalOwner(),
                    item.selected(),
                    item.exists(),
                    ImportAction.UNKNOWN.asInteger(),
                    item.action().asInteger(),
                    item.source().asInteger()
                );
            } catch (SQLException e) {
                // An insert failure is logged and then thrown.
                msgLogger_.warn(e.getLocalizedMessage());
                throw e;
            }
        });
    }

    public void deleteImportItems(long jobId) throws FMEServerException {
        execute(() -> db_.deleteImportItems(jobId));
    }
}
