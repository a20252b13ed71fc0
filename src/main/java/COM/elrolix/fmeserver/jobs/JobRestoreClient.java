/*
 * Restores jobs on its own thread: run hands the job router's restoreAllQueuedJobs call, with both
 * restore flags and the engine manager host, to the inherited execute. Any FMEServerException is
 * logged instead of rethrown.
 */
package COM.elrolix.fmeserver.jobs;

import COM.elrolix.fmeserver.FMEServerJobRouter;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

public class JobRestoreClient extends ManagerBase implements Runnable {
	private FMEServerJobRouter jobRouter_;
	private boolean restoreQueuedJobs_;
	private boolean restoreRunningJobs_;
	private String engineMgrHost_;

	public JobRestoreClient(FMEServerDBConnectionPool db,
			MessageLogger messageLogger, IFMEResourceBundle resourceBundle,
			FMEServerJobRouter jobRouter, boolean restoreQueuedJobs, boolean restoreRunningJobs, String engineMgrHost) {
		super(db, messageLogger, resourceBundle);
		this.jobRouter_ = jobRouter;
		this.restoreQueuedJobs_ = restoreQueuedJobs;
		this.restoreRunningJobs_ = restoreRunningJobs;
		this.engineMgrHost_ = engineMgrHost;
	}


	@Override
	public void run() {
		try {
			// The cast picks the execute form that takes a TransactionWithoutReturn, since the
			// lambda returns nothing.
			execute((TransactionWithoutReturn) () -> jobRouter_.restoreAllQueuedJobs(restoreQueuedJobs_, restoreRunningJobs_, engineMgrHost_));
		} catch ( FMEServerException e ) {
			// run declares no exceptions, so the failure is logged with its stack trace and the
			// thread returns.
			msgLogger_.error(e.getLocalizedMessage());
			msgLogger_.logStackTrace(e);
		}
	}

}
