/*
 * Implements the import change set by passing each call at once to the ImportItemManager, together
 * with the job id given at construction, so nothing is buffered here.
 */
package COM.elrolix.fmeserver.configuration.migration.request.changeset;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.ImportItemManager;

/**
 * Writes each change straight to the database through the import item manager.
 */
public class SynchronousImportChangeSet implements ImportChangeSet {
    private final ImportItemManager manager_;
    /**
     * This id is passed with every manager call, and reset deletes import items by this same id.
     */
    private final long jobId_;

    public SynchronousImportChangeSet(ImportItemManager manager, long jobId) {
        manager_ = manager;
        jobId_ = jobId;
    }

    @Override
    public void addItem(ImportItem item) throws FMEServerException {
        // Uses insert rather than upsert, so adding the same item twice reaches the manager as two
        // inserts.
        manager_.insertImportItem(item, jobId_);
    }

    @Override
    public void upsertItem(ImportItem item) throws FMEServerException {
        manager_.upsertImportItem(item, jobId_);
    }

    @Override
    public void updatePreviewActions(boolean updateMode) throws FMEServerException {
        manager_.updateImportPreviewActions(jobId_, updateMode);
    }

    @Override
    public void reset() throws FMEServerException {
        manager_.deleteImportItems(jobId_);
    }
}
