package COM.elrolix.fmeserver.configuration.migration.request.changeset;

import COM.elrolix.fmeserver.api.FMEServerException;

/**
 * The import items recorded for one migration job: what a dry run would do, or what a run did.
 */
public interface ImportChangeSet {

    void addItem(ImportItem item) throws FMEServerException;

    /** Updates the recorded item of the same type and id, or adds it. */
    void upsertItem(ImportItem item) throws FMEServerException;

    /** Sets the recorded preview actions to those of the given import mode. */
    void updatePreviewActions(boolean updateMode) throws FMEServerException;

    /** Removes every recorded item. */
    void reset() throws FMEServerException;
}
