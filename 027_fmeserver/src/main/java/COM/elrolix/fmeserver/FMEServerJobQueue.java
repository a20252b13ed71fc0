/*
 * Keeps submitted jobs in an in-memory priority queue and mirrors each change in the database.
 * submitJob inserts the row and then queues the job, getJob polls the head and marks its row
 * running, and archiveJob moves a finished row to the completed-jobs table. Submit, get and
 * archive each have their own database access object and Manager, and each is serialized by its
 * own class-level lock. Failed get-side and archive updates are retried after a configurable wait
 * until they succeed, and a volatile pause flag makes submitJob and getJob refuse work.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerAPIConstants;
import COM.elrolix.fmeserver.database.FMEServerDBAccess;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.PriorityBlockingQueue;

public class FMEServerJobQueue implements IFMEServerInternalConstants, IUtilityConstants, IJobQueue {
    /**
     * One database access object per path, so submit, get and archive transactions never share a
     * connection object; each is wrapped by the matching Manager below.
     */
    private FMEServerDBAccess dbSubmit_ = null;
    private FMEServerDBAccess dbGet_ = null;
    private FMEServerDBAccess dbArchive_ = null;
    private final FMEServerJobQueue.Manager submit_;
    private final FMEServerJobQueue.Manager get_;
    private final FMEServerJobQueue.Manager archive_;

    /**
     * Overriding execute declares it in this package, which lets the enclosing class call the
     * otherwise protected ManagerBase method.
     */
    private static class Manager extends ManagerBase {
        Manager(FMEServerDBAccess db, MessageLogger messageLogger, IFMEResourceBundle resourceBundle) {
            super(db, messageLogger, resourceBundle);
        }

        @Override
        protected <T> T execute(ManagerBase.Transaction<T> transaction) throws FMEServerException {
            return super.execute(transaction);
        }
    }

    private IFMEResourceBundle resBundle_ = null;
    private MessageLogger msgLogger_ = null;
    private final PriorityBlockingQueue<JobRequest> queue_ = new PriorityBlockingQueue<>();
    /**
     * Seconds to sleep between retries of a failed database update; the constructor replaces this
     * default from TRANSACTION_DB_RETRY_WAIT. A value of zero or less means retry at once.
     */
    private long retryWaitTimeSec_ = 20L;

    // Lock classes serializing submit, get and archive database access
    private class DBSubmit {
        private DBSubmit() {
        }
    }

    private class DBGet {
        private DBGet() {
        }
    }

    private class DBArchive {
        private DBArchive() {
        }
    }

    /**
     * Volatile so a pause set by one thread is seen at once by threads calling submitJob or
     * getJob.
     */
    private volatile boolean pause_ = false;
    FMEServerJobQueue(IFMEResourceBundle resourceBundle, MessageLogger msgLogger, Properties configProperties) throws FMEServerException {
        this.resBundle_ = resourceBundle;
        this.msgLogger_ = msgLogger;
        this.dbSubmit_ = new FMEServerDBAccess(configProperties);
        this.dbGet_ = new FMEServerDBAccess(configProperties);
        this.dbArchive_ = new FMEServerDBAccess(configProperties);

        // All three must initialise; on SQLException each object handles the rollback and
        // construction fails with message 408433.
        try {
            this.dbSubmit_.init();
            this.dbGet_.init();
            this.dbArchive_.init();
        } catch (SQLException e) {
            this.msgLogger_.error("SQLException: " + e.getLocalizedMessage());
            this.dbSubmit_.handleRollbackException(e);
            this.dbGet_.handleRollbackException(e);
            this.dbArchive_.handleRollbackException(e);
            throw new FMEServerException(this.resBundle_.getMessage(408433, new Object[0]));
        }

        this.submit_ = new FMEServerJobQueue.Manager(this.dbSubmit_, msgLogger, resourceBundle);
        this.get_ = new FMEServerJobQueue.Manager(this.dbGet_, msgLogger, resourceBundle);
        this.archive_ = new FMEServerJobQueue.Manager(this.dbArchive_, msgLogger, resourceBundle);
        if (this.submit_.init(configProperties) && this.get_.init(configProperties) && this.archive_.init(configProperties)) {
            // A non-numeric TRANSACTION_DB_RETRY_WAIT makes Long.valueOf throw
            // NumberFormatException out of the constructor.
            this.retryWaitTimeSec_ = Long.valueOf(configProperties.getProperty("TRANSACTION_DB_RETRY_WAIT", "20"));
        } else {
            throw new FMEServerException(this.resBundle_.getMessage(408433, new Object[0]));
        }
    }

    /**
     * Returns the new database job ID, or -2 while paused without touching the database or queue.
     */
    public long submitJob(final JobRequest job) throws FMEServerException {
        if (this.isPaused()) {
            return -2L;
        } else {
            long jobID;
            // Holding the submit lock keeps the insert and the following last-insert-ID read on
            // dbSubmit_ from interleaving with another submission.
            synchronized (DBSubmit.class) {
                jobID = this.submit_.execute(new ManagerBase.Transaction<Long>() {
                    public Long execute() throws SQLException, FMEServerException {
                        job.setDateQueued(new Date());
                        job.setPriorityDateHash(job.getPriority());
                        job.setJobStatus(IFMEServerAPIConstants.FMEServerJobStatus.QUEUED);
                        FMEServerJobQueue.this.dbSubmit_.insertJob(job.getDateQueued(), job.getDateStarted(), job.getDateFinished(), Utils.jobStatusToInteger(job.getJobStatus()), job.getDescription(), job.getNumRetries(), job.getKeyword(), job.getRequest(), job.getPriority(), job.getPriorityDateHash(), job.getTTL(), job.getTTC(), job.getRTC(), job.getTag(), Utils.mapToBase64EncodedString(job.getNMDirectives()), job.getResult(), job.getRequesterResultPort(), job.getRequesterHost(), job.getEngineInstance(), job.getEngineHost(), job.getOwner(), job.getUserID(), job.getResultMode());
                        long jobID = FMEServerJobQueue.this.dbSubmit_.getJobsLastInsertID();
                        // An ID of -1 means the insert produced no usable key, so the transaction
                        // fails with message 402904 and the job is never queued.
                        if (jobID == -1L) {
                            throw new FMEServerException(FMEServerJobQueue.this.resBundle_.getMessage(402904, new Object[0]));
                        } else {
                            job.setJobID(jobID);
                            return jobID;
                        }
                    }
                });
                // Added only after execute returns, so a failed insert leaves the in-memory queue
                // unchanged.
                this.queue_.add(job);
            }

            return jobID;
        }
    }

    private void resubmitJob_DB(final JobRequest job) throws FMEServerException {
        this.get_.execute(new ManagerBase.Transaction<Void>() {
            public Void execute() throws SQLException, FMEServerException {
                FMEServerJobQueue.this.dbGet_.updateQueuedJobNumRetries(job.getJobID(), job.getNumRetries(), Utils.jobStatusToInteger(job.getJobStatus()));
                return null;
            }
        });
    }

    /**
     * The job is queued in memory before its row is updated, and the method does not return until
     * the update succeeds; the get lock stays held through every sleep, so getJob and the other
     * get-side callers block meanwhile.
     */
    public void resubmitJob(JobRequest job) throws FMEServerException {
        synchronized (DBGet.class) {
            job.setJobStatus(IFMEServerAPIConstants.FMEServerJobStatus.QUEUED);
            this.queue_.add(job);
            boolean dbSuccess = false;

            do {
                try {
                    this.resubmitJob_DB(job);
                    dbSuccess = true;
                } catch (FMEServerException e) {
                    this.msgLogger_.logStackTrace(e);
                    if (this.retryWaitTimeSec_ > 0L) {
                        try {
                            Thread.sleep(this.retryWaitTimeSec_ * 1000L);
                        } catch (InterruptedException e1) {
                            this.msgLogger_.logStackTrace(e1);
                        }
                    }
                }
            } while (!dbSuccess);

        }
    }

    private void getJob_DB(final JobRequest job) throws FMEServerException {
        this.get_.execute(new ManagerBase.Transaction<Void>() {
            public Void execute() throws SQLException, FMEServerException {
                FMEServerJobQueue.this.dbGet_.updateJobRunning(job.getJobID(), job.getDateStarted(), Utils.jobStatusToInteger(job.getJobStatus()), job.getEngineInstance(), job.getEngineHost());
                return null;
            }
        });
    }

    /**
     * Returns null when paused or when the queue is empty, since poll does not wait. Otherwise the
     * head in queue order is stamped with the start time, PULLED status and the engine's instance
     * and host.
     */
    public JobRequest getJob(String engineInstance, String engineHost) {
        if (this.isPaused()) {
            return null;
        } else {
            JobRequest job;
            synchronized (DBGet.class) {
                job = this.queue_.poll();
                if (job != null) {
                    job.setDateStarted(new Date());
                    job.setJobStatus(IFMEServerAPIConstants.FMEServerJobStatus.PULLED);
                    job.setEngineHost(engineHost);
                    job.setEngineInstance(engineInstance);
                    boolean dbSuccess = false;

                    // Retries the running-state update until it succeeds, sleeping
                    // retryWaitTimeSec_ seconds between attempts while still holding the get lock.
                    do {
                        try {
                            this.getJob_DB(job);
                            dbSuccess = true;
                        } catch (FMEServerException e) {
                            this.msgLogger_.logStackTrace(e);
                            if (this.retryWaitTimeSec_ > 0L) {
                                try {
                                    Thread.sleep(this.retryWaitTimeSec_ * 1000L);
                                } catch (InterruptedException e1) {
                                    this.msgLogger_.logStackTrace(e1);
                                }
                            }
                        }
                    } while (!dbSuccess);
                }

                return job;
            }
        }
    }

    /**
     * Insert into the completed table and delete from the queued table happen inside one execute
     * call, under the archive lock.
     */
    private void archiveJob_DB(final JobRequest job) throws FMEServerException {
        synchronized (DBArchive.class) {
            this.archive_.execute(new ManagerBase.Transaction<Void>() {
                public Void execute() throws SQLException, FMEServerException {
                    FMEServerJobQueue.this.dbArchive_.insertCompletedJob(job.getJobID(), job.getDateQueued(), job.getDateStarted(), job.getDateFinished(), Utils.jobStatusToInteger(job.getJobStatus()), job.getDescription(), job.getNumRetries(), job.getKeyword(), job.getRequest(), job.getPriority(), job.getPriorityDateHash(), job.getTTL(), job.getTTC(), job.getRTC(), job.getTag(), Utils.mapToBase64EncodedString(job.getNMDirectives()), job.getResult(), job.getRequesterResultPort(), job.getRequesterHost(), job.getEngineInstance(), job.getEngineHost(), job.getOwner(), job.getUserID(), job.getResultMode());
                    FMEServerJobQueue.this.dbArchive_.deleteJobFromQueuedJobs(job.getJobID());
                    return null;
                }
            });
        }
    }

    /**
     * The retry loop sits outside archiveJob_DB, so the archive lock is released during each sleep
     * and retaken on the next attempt.
     */
    public void archiveJob(JobRequest job) throws FMEServerException {
        boolean dbSuccess = false;
        do {
            try {
                this.archiveJob_DB(job);
                dbSuccess = true;
            } catch (FMEServerException e) {
                this.msgLogger_.logStackTrace(e);
                if (this.retryWaitTimeSec_ > 0L) {
                    try {
                        Thread.sleep(this.retryWaitTimeSec_ * 1000L);
                    } catch (InterruptedException e1) {
                        this.msgLogger_.logStackTrace(e1);
                    }
                }
            }
        } while (!dbSuccess);

    }

    /**
     * A null job is ignored, which lets callers pass the result of an empty poll. Otherwise the
     * job is marked ABORTED with a result prefixed by 231047, given a finish time and archived.
     */
    public void cancelJob(JobRequest job) throws FMEServerException {
        if (job != null) {
            job.setJobStatus(IFMEServerAPIConstants.FMEServerJobStatus.ABORTED);
            job.setResult("231047:" + this.resBundle_.getMessage(404613, new Object[0]));
            job.setDateFinished(new Date());
            this.archiveJob(job);
        }
    }

    /**
     * Drains every queued job into the other queue via restoreJob, which queues it again there
     * without a database write.
     */
    public void resubmitJobsToSystemQueue(IJobQueue systemQueue) throws FMEServerException {
        synchronized (DBGet.class) {
            JobRequest job;
            do {
                job = this.queue_.poll();
                if (job != null) {
                    systemQueue.restoreJob(job);
                }
            } while (job != null);
        }
    }

    /**
     * With a null user every job is cancelled; without one, only jobs whose user ID equals
     * userName are.
     */
    public void cancelAllJobs(String userName) throws FMEServerException {
        synchronized (DBGet.class) {
            if (userName == null) {
                JobRequest job;
                // The final poll returns null, and cancelJob ignores it, so the loop ends after
                // every job has been archived.
                do {
                    job = this.queue_.poll();
                    this.cancelJob(job);
                } while (job != null);
            } else {
                // The PriorityBlockingQueue iterator walks a snapshot, but iter.remove takes the
                // element out of the live queue before it is archived.
                Iterator<JobRequest> iter = this.queue_.iterator();

                while(iter.hasNext()) {
                    JobRequest job = iter.next();
                    // Matching uses getUserID even though the parameter is named userName; jobs
                    // with a null user ID never match.
                    if (job != null && userName.equals(job.getUserID())) {
                        iter.remove();
                        job.setJobStatus(IFMEServerAPIConstants.FMEServerJobStatus.ABORTED);
                        job.setResult("231047:" + this.resBundle_.getMessage(404613, new Object[0]));
                        job.setDateFinished(new Date());
                        this.archiveJob(job);
                    }
                }
            }

        }
    }

    /**
     * Only re-adds the job in memory with QUEUED status; its database row is not touched.
     */
    public void restoreJob(JobRequest job) throws FMEServerException {
        job.setJobStatus(IFMEServerAPIConstants.FMEServerJobStatus.QUEUED);
        this.queue_.add(job);
    }

    /**
     * Removes from the in-memory queue only, returning whether the job was present.
     */
    public boolean removeJob(JobRequest job) throws FMEServerException {
        return this.queue_.remove(job);
    }

    /**
     * Only submitJob and getJob check this flag; resubmit, cancel, restore and remove keep working
     * while paused.
     */
    public void pause(boolean pause) {
        this.pause_ = pause;
    }

    public boolean isPaused() {
        return this.pause_;
    }
}
