/*
 * Keeps each stream's active jobs matched to its target job count. rebalanceAllStreams hands
 * rebalanceAllWorker to a single-thread executor, and scheduleRebalanceTask registers a scheduler
 * task that repeats every 15 seconds. The worker takes a database lock and pages through the
 * rebalance info of every stream. For each stream it fetches the queued or pulled jobs. A DELETING
 * stream has all its jobs aborted and is then deleted. Any other stream first loses jobs that are
 * stale or were pulled to engines outside its queue; then new translation requests are submitted,
 * or surplus jobs are aborted with queued ones going first. STALE streams are marked in sync
 * afterwards. The lock is renewed during the pass and released when the pass ends.
 */
package COM.elrolix.fmeserver.streams;

import COM.elrolix.fmeserver.ISecurityManager;
import COM.elrolix.fmeserver.ITransformationManager;
import COM.elrolix.fmeserver.JobRouterManager;
import COM.elrolix.fmeserver.TranslationRequest;
import COM.elrolix.fmeserver.TranslationRequestBuilder;
import COM.elrolix.fmeserver.api.FMEIdentity;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.IFMEJob;
import COM.elrolix.fmeserver.api.IFMEServerAPIConstants;
import COM.elrolix.fmeserver.api.management.security.IFMEUserAccount;
import COM.elrolix.fmeserver.api.streams.FMEStreamRebalanceInfo;
import COM.elrolix.fmeserver.api.streams.IFMEStream;
import COM.elrolix.fmeserver.database.DatabaseLock;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.schedule.FMEScheduleJob;
import COM.elrolix.fmeserver.schedule.FMEStandbyScheduler;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.fmeserver.security.module.FMEServerResources;
import COM.elrolix.utility.DaemonThreadFactory;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class StreamJobService {
  /**
   * Sort column passed with every page of the active-job query.
   */
  private static final String SORT_FIELD = "job_id";
  private static final String STREAM_JOB_SUBSECTION = "SERVER_STREAM_RUNNER";
  /**
   * The lock expiry below is the same 15 seconds, which is why the worker renews the lock while it
   * walks a long list of streams.
   */
  private static final Duration REBALANCE_FREQUENCY = Duration.ofSeconds(15);
  private static final String STREAM_REBALANCE_LOCK_KEY = "stream_rebalance";
  private static final Duration REBALANCE_LOCK_EXPIRY = Duration.ofSeconds(15);

  private final MessageLogger msgLogger_;
  private final ExecutorService executor_;
  private final ITransformationManager xformManager_;
  private final IStreamRebalanceManager streamManager_;
  private final ISecurityManager securityManager_;
  private final IFMEAuthorizationProvider authorizationProvider_;
  private final JobRouterManager jobRouterManager_;
  private final DatabaseLock rebalanceLock_;

  public StreamJobService(MessageLogger messageLogger,
                          ITransformationManager xformManager,
                          IStreamRebalanceManager streamManager,
                          ISecurityManager securityManager,
                          IFMEAuthorizationProvider authorizationProvider,
                          JobRouterManager jobRouterManager,
                          DatabaseLock rebalanceLock) {
    msgLogger_ = messageLogger;
    xformManager_ = xformManager;
    streamManager_ = streamManager;
    executor_ = buildExecutor();
    securityManager_ = securityManager;
    authorizationProvider_ = authorizationProvider;
    jobRouterManager_ = jobRouterManager;
    rebalanceLock_ = rebalanceLock;
  }

  /**
   * Builds the lock the constructor expects. It is keyed on a fixed name, and the expiry is passed
   * as 15000 milliseconds.
   */
  public static DatabaseLock buildDatabaseLock(FMEServerDBConnectionPool db,
                                               IFMEResourceBundle resourceBundle,
                                               MessageLogger messageLogger) {
    return new DatabaseLock(db, resourceBundle, messageLogger, STREAM_REBALANCE_LOCK_KEY, 0,
        (int) REBALANCE_LOCK_EXPIRY.toMillis());
  }

  /**
   * At most one rebalance runs and at most one waits. If the worker is busy and a task is already
   * queued, DiscardOldestPolicy evicts the waiting task and queues the new one, so repeated
   * triggers collapse into a single pending pass.
   */
  private ThreadPoolExecutor buildExecutor() {
    ThreadFactory threadFactory = DaemonThreadFactory.createWithPrefix("stream-rebalance-");
    RejectedExecutionHandler handler = new ThreadPoolExecutor.DiscardOldestPolicy();

    return new ThreadPoolExecutor(
        1, 1,
        0, TimeUnit.MILLISECONDS,
        new LinkedBlockingQueue<>(1),
        threadFactory,
        handler
    );
  }

  /**
   * Adds the queued-or-pulled status to the caller's map, which is modified in place. Returns a
   * PaginatedResult that fetches jobs through getJobs for each offset and limit, with 25 as the
   * page size.
   */
  private Iterable<MaybeValue<IFMEJob>> getActiveStreamJobsHelper(Map<String, String> jobFilter) {
    jobFilter.put("JOB_STATUS", "QUEUED_OR_PULLED");
    return new PaginatedResult<IFMEJob>((offset, limit) ->
        xformManager_.getJobs(jobFilter, offset, limit, false, SORT_FIELD),
        25
    );
  }

  /**
   * A job belongs to a stream when its source id equals the stream id string, which is the
   * sourceID that scaleUpBy sets on every request it submits.
   */
  private Iterable<MaybeValue<IFMEJob>> getActiveStreamJobs(IFMEStream stream) {
    String sourceId = stream.getId().toString();
    Map<String, String> jobFilter = new HashMap<>();
    jobFilter.put("JOB_SOURCE_ID", sourceId);

    return getActiveStreamJobsHelper(jobFilter);
  }

  /**
   * Walks the active jobs once, aborts those that must not count toward the target, and returns
   * the rest with queued jobs ahead of pulled ones. The queue's engine associations are read once,
   * before the loop. Example: a non-stale stream with Q1 (queued), P1 (pulled on an associated
   * engine) and P2 (pulled elsewhere) aborts P2 and returns [Q1, P1].
   */
  private List<IFMEJob> terminateBadJobsBeforeScaling(IFMEStream stream, Iterable<MaybeValue<IFMEJob>> jobs)
      throws FMEServerAuthorizationException, FMEServerException {
    String queueName = stream.getQueueName();
    Set<String> engineInstances = new HashSet<>(jobRouterManager_.getTagByName(queueName).getEngineAssociations());
    List<IFMEJob> runningJobs = new ArrayList<>();
    List<IFMEJob> queuedJobs = new ArrayList<>();

    for (MaybeValue<IFMEJob> maybeJob : jobs) {
      IFMEJob job = maybeJob.get();

      // For a stale stream every job is aborted and none is kept, so scaleStream sees zero jobs
      // and submits the full target again. Example: target 3 with 2 old jobs aborts both and
      // submits 3.
      if (stream.getState().equals(IFMEStream.FMEStreamState.STALE)) {
        abortJob(job, 411304);
        continue;
      }

      if (job.getJobStatus() == IFMEServerAPIConstants.FMEServerJobStatus.PULLED) {
        // Pulled jobs on engines no longer associated with the stream's queue are cancelled
        if (engineInstances.contains(job.getFMEEngineName())) {
          runningJobs.add(job);
        } else {
          abortJob(job, 411306);
        }
      } else {
        // Any status other than PULLED is counted as queued, because the filter only returns
        // queued or pulled jobs.
        queuedJobs.add(job);
      }
    }

    // running jobs get scaled down last
    return Stream.concat(queuedJobs.stream(), runningJobs.stream()).collect(Collectors.toList());
  }

  /**
   * Builds one translation request from the stream's stored request string. It runs under the
   * owner's identity and roles, is tagged to the stream's queue, and carries the stream id as its
   * source.
   */
  private void scaleUpBy(IFMEStream stream, long submitTarget)
      throws FMEServerException, FMEServerAuthorizationException {
    String engineRequest = stream.getTransformationRequestString();
    UUID owner = stream.getOwnerID();
    IFMEUserAccount account = securityManager_.getUserAccount(owner);
    List<String> roles = account.getAssignedUserRoles();
    IFMEIdentity identity = new FMEIdentity(account.getId(), account.getUserName(), roles, true);

    TranslationRequestBuilder builder = new TranslationRequestBuilder(xformManager_, msgLogger_, securityManager_);

    TranslationRequest request = builder
        .engineRequest(engineRequest)
        .keyword(STREAM_JOB_SUBSECTION)
        .requestTag(stream.getQueueName())
        .rtc(true)
        .identity(identity)
        .sourceType("STREAMS")
        .sourceID(stream.getId().toString())
        .build();

    // Stream owners need permission on the contained repository to submit jobs
    FMEServerResources resources = new FMEServerResources(Arrays.asList(
        "repository",
        request.repositoryName));
    List<String> action = Collections.singletonList("JOB_REQUEST");
    // Permission is checked once, before anything is submitted, so an owner without rights on the
    // repository gets no jobs at all.
    if (!authorizationProvider_.isPermitted(identity, resources, action)) {
      throw new FMEServerAuthorizationException(
          msgLogger_.getMessage(401932, account.getUserName())
      );
    }

    // The same request object is submitted submitTarget times; a target of zero or less submits
    // nothing.
    for (long i = 0; i < submitTarget; i++) {
      msgLogger_.debug(411303, engineRequest, stream.getName(),
          stream.getId().toString());
      xformManager_.submitTranslationRequest(request);
    }
  }

  /**
   * Aborts jobs in list order until cancelTarget jobs have been stopped. Because queued jobs come
   * first in the list, they are cancelled before running ones. Example: with 4 jobs [Q1, Q2, P1,
   * P2] and a target of 2, the call cancels 2 jobs, Q1 and Q2.
   */
  private void scaleDownBy(Iterable<IFMEJob> jobs, long cancelTarget)
      throws FMEServerException, FMEServerAuthorizationException {
    long stoppedCount = 0;

    for (IFMEJob job : jobs) {
      abortJob(job, 411306);
      stoppedCount++;

      // The break fires only on an exact match, so a cancelTarget of zero or less would abort
      // every job. scaleStream only passes a positive difference.
      if (stoppedCount == cancelTarget) {
        break;
      }
    }
  }

  /**
   * Aborts every active job whatever its status or the target, using its own reason message.
   */
  private void scaleDownForDelete(Iterable<MaybeValue<IFMEJob>> jobs)
      throws FMEServerException, FMEServerAuthorizationException {
    for (MaybeValue<IFMEJob> maybeJob : jobs) {
      abortJob(maybeJob.get(), 411308);
    }
  }

  /**
   * Looks up the reason text by message number and passes it, together with the job id, to the
   * transformation manager.
   */
  private void abortJob(IFMEJob job, int reasonMsgNum)
      throws FMEServerAuthorizationException, FMEServerException {
    String cancelReason = msgLogger_.getMessage(reasonMsgNum);
    xformManager_.abortJob(job.getID(), cancelReason);
  }

  /**
   * Scales the number of jobs of this stream so that it matches the stream's target job count.
   *
   * @param streamRebalanceInfo The stream to scale
   * @param jobs                The stream's jobs
   */
  private void scaleStream(FMEStreamRebalanceInfo streamRebalanceInfo, List<IFMEJob> jobs)
      throws FMEServerException, FMEServerAuthorizationException {
    IFMEStream stream = streamRebalanceInfo.getStream();
    long expectedCount = streamRebalanceInfo.getTargetJobCount();
    // The count covers only the jobs kept by terminateBadJobsBeforeScaling, so aborted jobs get
    // replaced. Example: target 5 with 3 kept submits 2; target 1 with 3 kept cancels 2; equal
    // counts do nothing.
    long actualCount = jobs.size();

    if (actualCount < expectedCount) {
      msgLogger_.inform(411301, stream.getName(), stream.getId().toString(),
          expectedCount, actualCount);
      scaleUpBy(stream, expectedCount - actualCount);
    } else if (actualCount > expectedCount) {
      msgLogger_.inform(411302, stream.getName(), stream.getId().toString(),
          expectedCount, actualCount);
      scaleDownBy(jobs, actualCount - expectedCount);
    }
  }

  private void ensureStreamJobsCorrect(FMEStreamRebalanceInfo streamRebalanceInfo,
                                       Iterable<MaybeValue<IFMEJob>> activeJobs)
      throws FMEServerException, FMEServerAuthorizationException {
    // A deleting stream skips scaling entirely.
    if (streamRebalanceInfo.getStream().getState() == IFMEStream.FMEStreamState.DELETING) {
      scaleDownForDelete(activeJobs);
    } else {
      // we pass in all the jobs because it also aborts jobs
      // that have been pulled to engines no longer associated with the stream
      List<IFMEJob> okJobsQueuedFirst = terminateBadJobsBeforeScaling(streamRebalanceInfo.getStream(), activeJobs);

      scaleStream(streamRebalanceInfo, okJobsQueuedFirst);
    }
  }

  /**
   * Asynchronously rebalances all streams in the system. For each stream, its jobs are
   * cancelled or submitted to match the stream's target, then a DELETING stream is deleted
   * and a STALE stream is marked as in sync.
   */
  public void rebalanceAllStreams() {
    // Returns immediately; the pass runs on the executor thread.
    executor_.submit(this::rebalanceAllWorker);
  }

  private void rebalanceAllWorker() {
    // If the lock cannot be taken, this pass is skipped with a warning instead of waiting.
    if (!rebalanceLock_.tryAcquire()) {
      msgLogger_.warn(411307);
      return;
    }

    try {
      long numStreams = streamManager_.getNumStreams();
      // Rebalance info is read in pages of 25, bounded by the stream count read just before.
      PaginatedResult<FMEStreamRebalanceInfo> streamPages = new PaginatedResult<>(
          streamManager_::getAllStreamRebalanceInfo,
          25,
          numStreams,
          true
      );

      for (MaybeValue<FMEStreamRebalanceInfo> maybeStream : streamPages) {
        // Before each stream, a lock that expires within one second is renewed. If renewal fails,
        // the pass stops so it does not continue without holding the lock.
        if (rebalanceLock_.lockIsExpiredOrExpiringInLessThan(Duration.ofSeconds(1))
            && !rebalanceLock_.tryRenew()) {
          msgLogger_.warn(411318);
          return;
        }

        FMEStreamRebalanceInfo rebalanceInfo = maybeStream.get();
        IFMEStream stream = rebalanceInfo.getStream();

        try {
          Iterable<MaybeValue<IFMEJob>> activeJobs = getActiveStreamJobs(stream);
          ensureStreamJobsCorrect(rebalanceInfo, activeJobs);

          // Deletion and the in-sync mark happen only after the jobs step succeeds. A stale stream
          // is marked in sync right after its jobs were replaced.
          if (stream.getState() == IFMEStream.FMEStreamState.DELETING) {
            streamManager_.deleteStream(stream);
          } else if (stream.getState() == IFMEStream.FMEStreamState.STALE) {
            streamManager_.markStreamAsInSync(stream);
          }
        } catch (FMEServerException | FMEServerAuthorizationException | RuntimeException e) {
          msgLogger_.error(411305,
              stream.getName(), stream.getId(), e.getLocalizedMessage());
        }
      }
    } catch (FMEServerException e) {
      msgLogger_.error(411312, e.getLocalizedMessage());
    } finally {
      // Runs on every exit path, including the early return after a failed renewal.
      rebalanceLock_.release();
    }
  }

  /**
   * Returns {@code true} if the rebalance lock is currently held.
   *
   * @return True if rebalancing is underway
   */
  public boolean isRebalancing() {
    return rebalanceLock_.isLocked();
  }

  /**
   * Schedule the regular task that rebalances all the streams.
   *
   * @param scheduler scheduler object to schedule the task
   * @throws FMEServerException if scheduling fails
   */
  public void scheduleRebalanceTask(FMEStandbyScheduler scheduler) throws FMEServerException {
    // The task is registered with StreamManager's class name as category and the
    // StreamRebalanceJobs type as name; the same type goes into the job data.
    String category = StreamManager.class.getName();
    String name = FMEScheduleJob.JobType.StreamRebalanceJobs.toString();
    Map<String, String> jobData = new HashMap<>();
    jobData.put("fme_job_type", name);
    try {
      // Removing any task with the same category and name first means repeated calls replace the
      // schedule instead of stacking copies.
      scheduler.unscheduleTask(category, name);
      scheduler.scheduleRepeatForeverTask(category, name, (int) REBALANCE_FREQUENCY.getSeconds(), jobData);
    } catch (Exception e) {
      throw new FMEServerException(
          FMEServerException.FMEServerExceptionType.GENERAL,
          msgLogger_.getMessage(411309,
              e.getLocalizedMessage()));
    }
  }
}
