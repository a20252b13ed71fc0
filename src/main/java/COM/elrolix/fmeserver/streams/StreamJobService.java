package COM.elrolix.fmeserver.streams;

import COM.elrolix.fmeserver.schedule.FMEStandbyScheduler;
import COM.elrolix.quartz.jobs.JobType;
import COM.elrolix.fmeserver.FMEEngineAssignRule;
import COM.elrolix.fmeserver.FMEEngineAssignRuleType;
import COM.elrolix.fmeserver.FMEEngineInfo;
import COM.elrolix.fmeserver.FMEServerJobRouter;
import COM.elrolix.fmeserver.ISecurityManager;
import COM.elrolix.fmeserver.ITransformationManager;
import COM.elrolix.fmeserver.JobRouterManager;
import COM.elrolix.fmeserver.QueueControlUtils;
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
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

/**
 * {@link StreamJobService} is responsible for adjusting the job count of each
 * stream. It runs as many jobs for each stream as indicated by the stream's
 * target job count.
 * <p>
 * Failures while processing one stream are logged and do not stop the
 * processing of the other streams. The relevant failures include:
 * <ul>
 * <li>Failure to submit a new job for target stream.</li>
 * <li>Failure to cancel a existing stream job.</li>
 * <li>Failure to remove or cancel jobs for a deleted stream.</li>
 * </ul>
 * <strong>Stream Job Assignment Rebalance</strong>
 * The service maintains the intended target job count by scanning
 * all
 * active jobs by stream ID and comparing this count to the stream attribute.
 * <p>
 * <strong>Bad Stream Job Cancellation</strong>
 * A bad stream job is a running job that does not match any engine that
 * should be working on the stream.
 */
public class StreamJobService
{
	private static final String SORT_FIELD = "job_id";
	private static final String STREAM_JOB_SUBSECTION = "SERVER_STREAM_RUNNER";
	/**
	 * The lock expires after one rebalance period (15 s). A holder that stops renewing therefore
	 * blocks others for at most that long.
	 */
	private static final Duration REBALANCE_FREQUENCY = Duration.ofSeconds(15);
	private static final String STREAM_REBALANCE_LOCK_KEY = "stream_rebalance";
	private static final Duration REBALANCE_LOCK_EXPIRY = REBALANCE_FREQUENCY;
	private final MessageLogger msgLogger_;
	private final ExecutorService executor_;

	private final ITransformationManager xformManager_;
	private final IStreamRebalanceManager streamManager_;
	private final ISecurityManager securityManager_;
	private final IFMEAuthorizationProvider authorizationProvider_;
	private final FMEServerJobRouter jobRouter_;
	private final JobRouterManager jobRouterManager_;
	private final DatabaseLock rebalanceLock_;

	public StreamJobService(MessageLogger messageLogger, ITransformationManager xformManager,
			IStreamRebalanceManager streamManager, ISecurityManager securityManager,
			IFMEAuthorizationProvider authorizationProvider, FMEServerJobRouter jobRouter,
			JobRouterManager jobRouterManager, DatabaseLock rebalanceLock)
	{
		msgLogger_ = messageLogger;
		xformManager_ = xformManager;
		streamManager_ = streamManager;
		executor_ = buildExecutor();
		securityManager_ = securityManager;
		authorizationProvider_ = authorizationProvider;
		jobRouter_ = jobRouter;
		jobRouterManager_ = jobRouterManager;
		rebalanceLock_ = rebalanceLock;
	}

	/**
	 * Creates the lock needed for coordinating stream rebalancing.
	 *
	 * @param db             Connection pool
	 * @param resourceBundle Resource bundle where messages are stored
	 * @param messageLogger  Message logger
	 * @return Builds the lock, but note that is not locked.
	 */
	public static DatabaseLock buildDatabaseLock(FMEServerDBConnectionPool db, IFMEResourceBundle resourceBundle,
			MessageLogger messageLogger)
	{
		// The expiry is passed as int milliseconds: 15000 for the 15 s period.
		return new DatabaseLock(
				db, resourceBundle, messageLogger,
				STREAM_REBALANCE_LOCK_KEY,
				0,
				(int) REBALANCE_LOCK_EXPIRY.toMillis());
	}

	private ThreadPoolExecutor buildExecutor()
	{
		// Daemon threads, so a pending rebalance never keeps the JVM running.
		ThreadFactory threadFactory = DaemonThreadFactory.createWithPrefix("stream-rebalance-");
		RejectedExecutionHandler handler = new ThreadPoolExecutor.DiscardOldestPolicy();
		// One worker thread and a queue of one: at most one rebalance runs and one waits. A
		// further request evicts the waiting one instead of piling up. Every task is the same full
		// rebalance, so a burst of calls yields at most one extra run.
		return new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<>(1),
				threadFactory, handler);
	}

	/**
	 * Gets an iterable that can be used to get all active jobs for a given
	 * stream.
	 */
	private Iterable<MaybeValue<IFMEJob>> getActiveStreamJobsHelper(Map<String, String> jobFilter)
	{
		// This adds to the caller's map. Only queued or pulled jobs count as active.
		jobFilter.put("JOB_STATUS", "QUEUED_OR_PULLED");
		// Sorted by job_id so pages come back in a fixed order, 25 jobs per page.
		return new PaginatedResult<>((offset, limit) -> xformManager_.getJobs(jobFilter, offset, limit, false, SORT_FIELD),
				25L);
	}

	private Iterable<MaybeValue<IFMEJob>> getActiveStreamJobs(IFMEStream stream)
	{
		String sourceId = stream.getId().toString();
		Map<String, String> jobFilter = new HashMap<>();
		jobFilter.put("JOB_SOURCE_ID", sourceId);
		return getActiveStreamJobsHelper(jobFilter);
	}

	/**
	 * Checks all running and queued jobs and terminates the running bad jobs.
	 * Bad job is identified as a job not belonging to engine assigned to the
	 * stream queue
	 * So if job's stream queue changed, it is a bad job
	 * If the engine assigned to the stream queue is changed, it is a bad job
	 *
	 * @throws FMEServerException              Server exception in terminating
	 *                                         jobs
	 * @throws FMEServerAuthorizationException Authorization exception
	 */
	private List<IFMEJob> terminateBadJobsBeforeScaling(IFMEStream stream, Iterable<MaybeValue<IFMEJob>> jobs)
			throws FMEServerAuthorizationException, FMEServerException
	{

		String queueName = stream.getQueueName();
		FMEEngineAssignRule engineAssignRule = jobRouterManager_.getStreamEngineRule(queueName);

		Set<String> engineInstances = new HashSet<>();
		// Engine names are decoded only for name-based rules. Property rules are evaluated per job
		// against the engine's registration data.
		if (engineAssignRule != null)
		{
			if (engineAssignRule.getType() == FMEEngineAssignRuleType.STREAM_NAME)
			{
				engineInstances.addAll(QueueControlUtils.decodeEngineNameRule(engineAssignRule.getRule()));
			}
		}

		List<IFMEJob> runningJobs = new ArrayList<>();
		List<IFMEJob> queuedJobs = new ArrayList<>();

		for (MaybeValue<IFMEJob> maybeJob : jobs)
		{
			IFMEJob job = maybeJob.get();
			// Every job of a stale stream is aborted and none is returned, so scaleStream then
			// submits the full target again. For example, target 3 with 2 jobs: 2 are aborted and
			// 3 are submitted.
			if (stream.getState().equals(IFMEStream.FMEStreamState.STALE))
			{
				// Jobs of a stale stream are always aborted.
				abortJob(job, IFMEServerInternalConstants.kStreamJobCancelReasonJobOutOfDate);
				continue;
			}

			// Only pulled jobs, which are on an engine, are checked against the rule. Queued jobs
			// are kept as they are.
			if (job.getJobStatus() == IFMEServerAPIConstants.FMEServerJobStatus.PULLED)
			{
				String engineName = job.getFMEEngineName();

				if (engineAssignRule == null)
				{
					// If there is no engine assign rule available abort the job
					abortJob(job, IFMEServerInternalConstants.kStreamJobCancelReasonTooManyJobs);
					continue;
				}

				if (engineAssignRule.getType() == FMEEngineAssignRuleType.STREAM_NAME)
				{
					if (engineInstances.contains(engineName))
					{
						runningJobs.add(job);
					}
					else
					{
						abortJob(job, IFMEServerInternalConstants.kStreamJobCancelReasonTooManyJobs);
					}
				}
				else if (engineAssignRule.getType() == FMEEngineAssignRuleType.STREAM_PROPERTY)
				{
					FMEEngineInfo engineInfo = jobRouterManager_.getFMEEngineInfo(engineName);
					// An engine the router manager does not know cannot satisfy the rule, so its
					// job is aborted.
					if (engineInfo == null)
					{
						abortJob(job, IFMEServerInternalConstants.kStreamJobCancelReasonTooManyJobs);
					}
					else
					{
						if (jobRouter_.getEngineRuleEvaluator().isStreamRuleValid(
								engineAssignRule,
								engineName,
								engineInfo.getRegistrationProps(),
								engineInfo.getHostPhysicalMemory(),
								engineInfo.getHostProcessorCount()))
						{
							runningJobs.add(job);
						}
						else
						{
							abortJob(job, IFMEServerInternalConstants.kStreamJobCancelReasonTooManyJobs);
						}
					}
				}
			}
			else
			{
				queuedJobs.add(job);
			}
		}

		// Queued jobs come first so that they are cancelled first when scaling down.
		return Stream.concat(queuedJobs.stream(), runningJobs.stream()).collect(Collectors.toList());
	}

	/**
	 * Submits additional jobs for the stream.
	 *
	 * @param stream       Stream to use as a prototype for the translation request.
	 * @param submitTarget Number of jobs to submit.
	 * @throws FMEServerException              Can happen due to various reasons such
	 *                                         as
	 *                                         invalid request.
	 * @throws FMEServerAuthorizationException Insufficient permissions
	 */
	private void scaleUpBy(IFMEStream stream, long submitTarget)
			throws FMEServerException, FMEServerAuthorizationException
	{
		String engineRequest = stream.getTransformationRequestString();

		UUID owner = stream.getOwnerID();
		// Jobs run as the stream owner with the owner's current roles. runtimeUserID records the
		// last user to update the stream.
		IFMEUserAccount account = securityManager_.getUserAccount(owner);
		List<String> roles = account.getAssignedUserRoles();
		IFMEIdentity identity = new FMEIdentity(account.getId(), account.getUserName(), roles, true);

		TranslationRequestBuilder builder =
				new TranslationRequestBuilder(xformManager_, msgLogger_, securityManager_);

		TranslationRequest request = builder
				.engineRequest(engineRequest)
				.keyword(STREAM_JOB_SUBSECTION)
				.requestTag(stream.getQueueName())
				.runtimeUserID(stream.getLastUpdatedUserID())
				.rtc(true)
				.identity(identity)
				.sourceType("STREAMS")
				.sourceID(stream.getId().toString())
				.build();

		FMEServerResources resources = new FMEServerResources(
				Arrays.asList("repository", request.repositoryName));
		List<String> action = Collections.singletonList("JOB_REQUEST");
		// Permission is checked once, before any submission, so a denied owner gets no new jobs at
		// all rather than some.
		if (!authorizationProvider_.isPermitted(identity, resources, action))
		{
			throw new FMEServerAuthorizationException(
					msgLogger_.getMessage(IFMEServerInternalConstants.kResUnauthorizedRequest,
							new Object[] { account.getUserName() }));
		}

		// The same request is submitted submitTarget times. For example, target 5 with 2 active
		// jobs submits 3.
		for (long i = 0L; i < submitTarget; i++)
		{
			msgLogger_.debug(IFMEServerInternalConstants.kStreamSubmittingRequest,
					new Object[] { engineRequest, stream.getName(),
							stream.getId().toString() });
			xformManager_.submitTranslationRequest(request);
		}
	}

	/**
	 * Aborts up to {@code cancelTarget} of the given jobs, in iteration order.
	 *
	 * @param cancelTarget Number of jobs to cancel.
	 * @param jobs         Iterable collection of running jobs.
	 */
	private void scaleDownBy(Iterable<IFMEJob> jobs, long cancelTarget) throws FMEServerException, FMEServerAuthorizationException
	{
		// cancelTarget must be at least 1, because the count is checked after each abort; 0 would
		// abort every job. Jobs arrive queued first, so waiting jobs are cancelled before running
		// ones.
		long stoppedCount = 0L;
		for (IFMEJob job : jobs)
		{
			abortJob(job, IFMEServerInternalConstants.kStreamJobCancelReasonTooManyJobs);
			stoppedCount++;
			if (stoppedCount == cancelTarget)
			{
				break;
			}
		}
	}

	/**
	 * Aborts all active jobs of a stream that is being deleted.
	 *
	 * @param jobs Iterable collection of running jobs.
	 */
	private void scaleDownForDelete(Iterable<MaybeValue<IFMEJob>> jobs)
			throws FMEServerException, FMEServerAuthorizationException
	{
		for (MaybeValue<IFMEJob> maybeJob : jobs)
		{
			abortJob(maybeJob.get(), IFMEServerInternalConstants.kStreamJobCancelReasonStreamDeleting);
		}
	}

	private void abortJob(IFMEJob job, int reasonMsgNum) throws FMEServerAuthorizationException, FMEServerException
	{
		String cancelReason = msgLogger_.getMessage(reasonMsgNum, new Object[0]);
		xformManager_.abortJob(job.getID(), cancelReason);
	}

	/**
	 * Helper scale up or down a stream, based on the data provided in
	 * {@code streamRebalanceInfo}.
	 */
	private void scaleStream(FMEStreamRebalanceInfo streamRebalanceInfo, List<IFMEJob> jobs)
			throws FMEServerException, FMEServerAuthorizationException
	{
		IFMEStream stream = streamRebalanceInfo.getStream();
		long expectedCount = streamRebalanceInfo.getTargetJobCount();
		// Only jobs that passed the bad-job check are counted. Equal counts leave the stream
		// alone; target 2 with 4 jobs aborts 2.
		long actualCount = jobs.size();

		if (actualCount < expectedCount)
		{
			msgLogger_.inform(IFMEServerInternalConstants.kStreamTooFewJobs,
					new Object[] { stream.getName(), stream.getId().toString(),
							expectedCount, actualCount });
			scaleUpBy(stream, expectedCount - actualCount);
		}
		else if (actualCount > expectedCount)
		{
			msgLogger_.inform(IFMEServerInternalConstants.kStreamTooManyJobs,
					new Object[] { stream.getName(), stream.getId().toString(),
							expectedCount, actualCount });
			scaleDownBy(jobs, actualCount - expectedCount);
		}
	}

	/**
	 * Helper to ensure that the number of stream jobs has the exactly the
	 * correct number.
	 * If the stream is being deleted, the jobs are cancelled.
	 *
	 * @param streamRebalanceInfo The current stream and number of jobs it should
	 *                            have
	 *                            running.
	 * @param activeJobs          The streams active jobs.
	 * @throws FMEServerException              in the event of a failure to
	 *                                         communicate with the
	 *                                         database or server components.
	 * @throws FMEServerAuthorizationException If the current user does not have
	 *                                         sufficient permissions, this
	 *                                         exception will be thrown.
	 */
	private void ensureStreamJobsCorrect(FMEStreamRebalanceInfo streamRebalanceInfo,
			Iterable<MaybeValue<IFMEJob>> activeJobs) throws FMEServerException, FMEServerAuthorizationException
	{
		// All pages are read before any abort, since an abort shifts the offsets of later pages.
		List<MaybeValue<IFMEJob>> jobList = new ArrayList<>();
		activeJobs.forEach(jobList::add);
		if (streamRebalanceInfo.getStream().getState() == IFMEStream.FMEStreamState.DELETING)
		{
			// When stream state is deleting, all of its active jobs are terminated.
			scaleDownForDelete(jobList);
		}
		else
		{
			// Order is important
			List<IFMEJob> okJobsQueuedFirst = terminateBadJobsBeforeScaling(streamRebalanceInfo.getStream(), jobList);
			// Bad jobs are aborted before counting, so they never count toward the target and
			// their replacements are submitted in the same pass.
			scaleStream(streamRebalanceInfo, okJobsQueuedFirst);
		}
	}

	/**
	 * Schedules a rebalance of all streams on the background executor. This will
	 * look at every stream stored in the DB and check if the correct number of
	 * stream jobs are running for that stream. <br>
	 * If a deleted stream is discovered, its jobs are aborted and the stream is
	 * removed from the database.
	 */
	public void rebalanceAllStreams()
	{
		// Returns at once. The work runs on the background thread, and its outcome is not awaited.
		executor_.submit(this::rebalanceAllWorker);
	}

	/**
	 * Loops through all of the streams and corrects the number of jobs running
	 * for each.
	 * <p>
	 * If the lock is already held, a warning will be logged, and this function
	 * will exit quietly.
	 */
	void rebalanceAllWorker()
	{
		// Another holder of the lock is already rebalancing, so this run is skipped instead of
		// waiting.
		if (!rebalanceLock_.tryAcquire())
		{
			msgLogger_.warn(IFMEServerInternalConstants.kStreamRebalanceInProgress, new Object[0]);
			return;
		}

		try
		{
			long numStreams = streamManager_.getNumStreams();
			PaginatedResult<FMEStreamRebalanceInfo> streamPages = new PaginatedResult<>(
					streamManager_::getAllStreamRebalanceInfo,
					25L,
					numStreams,
					// Iterate in descending order so that deleting a stream
					// does not shift the following pages.
					true);

			for (MaybeValue<FMEStreamRebalanceInfo> maybeStream : streamPages)
			{
				// Renew when less than a second remains, so a long scan keeps the lock. If renewal
				// fails, the scan stops.
				if (rebalanceLock_.lockIsExpiredOrExpiringInLessThan(Duration.ofSeconds(1)))
				{
					if (!rebalanceLock_.tryRenew())
					{
						msgLogger_.warn(IFMEServerInternalConstants.kStreamRebalanceRenewLockFailed, new Object[0]);
						return;
					}
				}
				FMEStreamRebalanceInfo rebalanceInfo = maybeStream.get();
				IFMEStream stream = rebalanceInfo.getStream();
				try
				{
					// If there is any failure in the loop body, skip
					// processing of the stream until the next rebalance
					// period.
					Iterable<MaybeValue<IFMEJob>> activeJobs = getActiveStreamJobs(stream);
					ensureStreamJobsCorrect(rebalanceInfo, activeJobs);

					// If the stream is going to be deleted and we've reached
					// this far, all its jobs have been aborted. We can remove
					// the stream from the database.
					if (stream.getState() == IFMEStream.FMEStreamState.DELETING)
					{
						// Reached only if every abort succeeded. A failed abort throws past this
						// point, and the stream is retried in the next period.
						streamManager_.deleteStream(stream);
					}
					else if (stream.getState() == IFMEStream.FMEStreamState.STALE)
					{
						// All stale jobs were aborted and replaced above, so the stream can be
						// marked as in sync.
						streamManager_.markStreamAsInSync(stream);
					}
				}
				catch (FMEServerException | FMEServerAuthorizationException | RuntimeException e)
				{
					// RuntimeException is caught too, so one failing stream cannot end the scan
					// for the rest.
					msgLogger_.error(
							IFMEServerInternalConstants.kStreamErrorBalancing,
							new Object[] { stream.getName(), stream.getId(),
									e.getLocalizedMessage() });
				}
			}
		}
		catch (FMEServerException e)
		{
			// The exception is logged rather than propagated.
			msgLogger_.error(IFMEServerInternalConstants.kResStreamRebalanceDatabaseError,
					new Object[] { e.getLocalizedMessage() });
		}
		finally
		{
			// Released on every exit, including the early return after a failed renewal.
			rebalanceLock_.release();
		}
	}

	/**
	 * Returns true if streamJobs is currently rebalancing the stream jobs.
	 *
	 * @return true if the service is currently rebalancing the stream jobs.
	 */
	public boolean isRebalancing()
	{
		// Reflects the rebalance lock, not the executor queue. A rebalance still waiting on the
		// executor does not count.
		return rebalanceLock_.isLocked();
	}

	public void scheduleRebalanceTask(FMEStandbyScheduler scheduler) throws FMEServerException
	{
		// The task is registered under StreamManager's class name. Unscheduling first means repeated
		// calls leave only one repeating task.
		String category = StreamManager.class.getName();
		String name = JobType.StreamRebalanceJobs.toString();
		Map<String, String> jobData = new HashMap<>();
		jobData.put("fme_job_type", name);
		try
		{
			scheduler.unscheduleTask(category, name);
			// The interval is in whole seconds, here 15.
			scheduler.scheduleRepeatForeverTask(category, name, (int) REBALANCE_FREQUENCY.getSeconds(), jobData);
		}
		catch (Exception e)
		{
			throw new FMEServerException(FMEServerException.FMEServerExceptionType.GENERAL,
					msgLogger_.getMessage(IFMEServerInternalConstants.kStreamRebalanceScheduleFailure, e.getLocalizedMessage()));
		}
	}
}
