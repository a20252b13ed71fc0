/*
 * Sets up a Quartz scheduler backed by a clustered JDBC job store, and uses it both to register
 * jobs and to estimate how busy scheduled tasks keep each time block. init builds the Quartz and
 * HikariCP properties from the server configuration and database parameters, logs them with
 * passwords masked, then creates the scheduler, so every other method depends on init having run
 * first. Jobs and their triggers share one identity of name and category, which is how
 * unscheduling and trigger lookup find them. Load estimates replay a trigger's fire times through
 * FireTimeSpliterator, treat each firing as lasting the task's average elapsed time, and measure
 * its overlap with each block.
 */
package COM.elrolix.fmeserver.schedule;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.schedule.FMETaskStatistics;
import COM.elrolix.fmeserver.api.schedule.IFMETask;
import COM.elrolix.fmeserver.database.FMEServerDBParms;
import COM.elrolix.quartz.QuartzConfigurationConstants;
import COM.elrolix.quartz.TaskScheduler;
import COM.elrolix.quartz.jobs.JobType;
import COM.elrolix.utility.MessageLogger;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;
import org.threeten.extra.Interval;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

public class FMEStandbyScheduler
{
  /**
   * Set only by start(), so it stays null until init has run.
   */
  Scheduler scheduler_;
  MessageLogger msgLogger_;
  /**
   * Built by loadQuartzProperties and read by start(), which is why init loads it before starting.
   */
  private Properties quartzProperties_;
  Properties configProperties_;

  /**
   * Returns false without creating a scheduler when loading the properties reports failure; a
   * Quartz failure during creation is thrown as FMEServerException instead.
   */
  public boolean init(Properties configProperties, MessageLogger messageLogger, FMEServerDBParms dbParams) throws FMEServerException
  {
    configProperties_ = configProperties;
    msgLogger_ = messageLogger;

    // load quartz configuration
    if (!loadQuartzProperties(configProperties, dbParams))
    {
      msgLogger_.error(IFMEServerInternalConstants.kResUnableLoadSchedulerProps);
      return false;
    }
    logQuartzProperties();

    // create the quartz scheduler
    start();
    return true;
  }

  private boolean loadQuartzProperties(Properties configProperties, FMEServerDBParms dbParams)
  {
    quartzProperties_ = new Properties();

    quartzProperties_.setProperty("org.quartz.scheduler.instanceName", "FMEServerQuartzScheduler");
    // AUTO makes Quartz generate a distinct id for each node, which a clustered job store needs to
    // tell its instances apart.
    quartzProperties_.setProperty("org.quartz.scheduler.instanceId", "AUTO");
    quartzProperties_.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
    String idleWaitTime = getConfigPropOrDefault(configProperties, "SCHEDULER_IDLE_WAIT_TIME", "5000");
    // idleWaitTime is in milliseconds, so the default of 5000 makes an idle scheduler look for due
    // triggers again every 5 seconds.
    quartzProperties_.setProperty("org.quartz.scheduler.idleWaitTime", idleWaitTime);
    quartzProperties_.setProperty("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
    String threadPoolSize = getConfigPropOrDefault(configProperties, "SCHEDULER_THREAD_POOL_SIZE", "10");
    quartzProperties_.setProperty("org.quartz.threadPool.threadCount", threadPoolSize);

    quartzProperties_.setProperty("org.quartz.jobStore.class", "org.quartz.impl.jdbcjobstore.JobStoreTX");
    // JobStoreTX with clustering keeps jobs and triggers in shared database tables with the
    // FME_QRTZ_ prefix, so nodes using the same database share one schedule and each firing runs
    // on one node.
    quartzProperties_.setProperty("org.quartz.jobStore.isClustered", "true");
    // The delegate class is chosen from the database type so that Quartz issues SQL suited to that
    // database.
    quartzProperties_.setProperty("org.quartz.jobStore.driverDelegateClass", QuartzConfigurationConstants.getDriverDelegateClass(dbParams.getType()));
    quartzProperties_.setProperty("org.quartz.jobStore.dataSource", "fmeDS");
    quartzProperties_.setProperty("org.quartz.jobStore.tablePrefix", "FME_QRTZ_");

    quartzProperties_.setProperty("org.quartz.dataSource.fmeDS.driver", dbParams.getDriverName());
    quartzProperties_.setProperty("org.quartz.dataSource.fmeDS.URL", dbParams.getConnectUrl());
    quartzProperties_.setProperty("org.quartz.dataSource.fmeDS.user", dbParams.getUsername());
    quartzProperties_.setProperty("org.quartz.dataSource.fmeDS.password", dbParams.getPassword());
    // The data source named fmeDS ties the job store to a HikariCP pool built from the database
    // parameters.
    quartzProperties_.setProperty("org.quartz.dataSource.fmeDS.provider", "hikaricp");
    String maxConn = getConfigPropOrDefault(configProperties, "SCHEDULER_DB_MAX_CONNECTIONS", "30");
    quartzProperties_.setProperty("org.quartz.dataSource.fmeDS.maximumPoolSize", maxConn);
    quartzProperties_.setProperty("org.quartz.dataSource.fmeDS.minimumIdle", "0");
    // minimumIdle 0 lets the pool shrink to no connections; the connect expiry, taken as seconds,
    // becomes milliseconds, so 300 gives 300000, and the long multiply keeps large values from
    // overflowing int.
    quartzProperties_.setProperty("org.quartz.dataSource.fmeDS.idleTimeout", String.valueOf(dbParams.getConnectExpiry() * 1000L));
    // A negative value makes HikariCP build the pool without first requiring a connection, so an
    // unreachable database doesn't stop scheduler creation.
    quartzProperties_.setProperty("org.quartz.dataSource.fmeDS.initializationFailTimeout", "-1");

    return true;
  }

  private String getConfigPropOrDefault(Properties configProperties, String configKey, String defaultValue)
  {
    // containsKey sees only keys stored directly in the table, so defaults chained into the
    // Properties object are ignored and the given default is used instead.
    return (configProperties.containsKey(configKey) ? configProperties.getProperty(configKey) : defaultValue);
  }

  private void logQuartzProperties()
  {
    msgLogger_.inform(IFMEServerInternalConstants.kResLogConfigBlankLine);
    msgLogger_.inform(IFMEServerInternalConstants.kResSchedulerPropertiesHeader);
    msgLogger_.inform(IFMEServerInternalConstants.kResLogConfigBlankLine);
    for (String propName : quartzProperties_.stringPropertyNames())
    {
      // Avoid logging passwords
      if (propName.toUpperCase().contains("PASSWORD"))
      {
        msgLogger_.inform(IFMEServerInternalConstants.kResLogConfigNameValuePair, propName, "****");
      }
      else
      {
        msgLogger_.inform(IFMEServerInternalConstants.kResLogConfigNameValuePair, propName, quartzProperties_.getProperty(propName));
      }
    }
    msgLogger_.inform(IFMEServerInternalConstants.kResLogConfigBlankLine);
    msgLogger_.inform(IFMEServerInternalConstants.kResConfigInitParamsFooter);
    msgLogger_.inform(IFMEServerInternalConstants.kResLogConfigBlankLine);
  }

  /**
   * start() creates the scheduler without starting it, so this reports true until something starts
   * it.
   */
  public final boolean isInStandbyMode() throws FMEServerException
  {
    try
    {
      return scheduler_.isInStandbyMode();
    }
    catch (SchedulerException e)
    {
      msgLogger_.logStackTrace(e);

      throw new FMEServerException(e);
    }
  }

  protected void start() throws FMEServerException
  {
    // The scheduler is created but not started, so Quartz leaves it in standby, where it fires no
    // triggers.
    StdSchedulerFactory sf = new StdSchedulerFactory();
    try
    {
      msgLogger_.inform(IFMEServerInternalConstants.kResInitDbStorage);

      sf.initialize(quartzProperties_);

      scheduler_ = sf.getScheduler();
    }
    catch (SchedulerException e)
    {
      msgLogger_.logStackTrace(e);

      throw new FMEServerException(e);
    }
  }

  public final String scheduleTask(IFMETask task, UUID userID) throws FMEServerException
  {
    return TaskScheduler.scheduleTask(scheduler_, task, userID, FMEScheduleJob.class, msgLogger_);
  }

  /**
   * Quartz rejects a second job under a category and name already in the store. The shared key is
   * what lets unscheduleTask(category, name) find the trigger.
   */
  public void scheduleRepeatForeverTask(String category, String name, int intervalInSeconds, Map<String, String> jobData) throws SchedulerException
  {
    JobDetail jobDetail = buildJob(category, name, jobData);
    Trigger trigger = buildTrigger(category, name, intervalInSeconds, jobDetail);
    scheduler_.scheduleJob(jobDetail, trigger);
  }

  /** Creates a 1-shot job and trigger for the given job
   *
   * @param category Job Category
   * @param name Job Name
   * @param wait Duration to wait before executing the job
   * @param jobData Map of key/value pairs to use for the JobDetail's JobDataMap
   * @throws SchedulerException If scheduling the job fails
   */
  void scheduleSingleShotTask(String category, String name, Duration wait, Map<String, String> jobData) throws SchedulerException
  {
    JobDetail jobDetail = buildJob(category, name, jobData);
    // A trigger with no schedule fires once, at the current time plus wait.
    Trigger trigger = TriggerBuilder.newTrigger()
        .withIdentity(name, category)
        .forJob(jobDetail)
        .startAt(Date.from(Instant.now().plus(wait)))
        .build();
    scheduler_.scheduleJob(jobDetail, trigger);
  }

  private static JobDetail buildJob(String category, String name, Map<String, String> jobData)
  {
    return JobBuilder.newJob(FMEScheduleJob.class)
        .withIdentity(name, category)
        .usingJobData(new JobDataMap(jobData))
        .build();
  }

  private static Trigger buildTrigger(String category, String name, int intervalInSeconds, JobDetail job)
  {
    return TriggerBuilder.newTrigger()
        .withIdentity(name, category)
        .forJob(job)
        .withSchedule(SimpleScheduleBuilder.simpleSchedule().repeatForever()
            .withIntervalInSeconds(intervalInSeconds)
            .withMisfireHandlingInstructionNextWithRemainingCount())
        .build();
  }

  /** Computes, per block, the fraction of the block occupied by the estimated executions of the specified task. */
  public Stream<Map.Entry<Interval, Double>> getHeatMapData(FMETaskStatistics task, List<Interval> blocks)
  {
    // The average elapsed time, in milliseconds, is used as the length of every execution.
    var taskDuration = Duration.of(task.getAverageElapsedTime(), ChronoUnit.MILLIS);
    // Entries are not grouped, so a block overlapped by several executions appears once for each
    // execution. For example, a one-day block of 86400000 ms overlapped by two one-hour runs
    // yields two entries of about 0.0417 each.
    return getTrigger(TriggerKey.triggerKey(task.getKey().getName(), task.getKey().getCategory()))
        .flatMap(trigger -> computeEstimatedLoad(blocks, trigger, taskDuration))
        .map(entry -> new AbstractMap.SimpleEntry<>(entry.getKey(), (double)entry.getValue().toMillis() / entry.getKey().toDuration().toMillis()));
  }

  /** Get a list of one-day intervals, one for each day of the given month. */
  static List<Interval> getBlocks(int year, int month, ZoneOffset offset)
  {
    // lengthOfMonth accounts for leap years; a 30-day month gives 30 blocks, each starting at
    // midnight at the given offset.
    var lengthOfMonth = YearMonth.of(year, month).lengthOfMonth();
    return IntStream.rangeClosed(1, lengthOfMonth)
        .boxed()
        .map(day -> Interval.of(LocalDate.of(year, month, day).atStartOfDay(offset).toInstant(), Duration.of(1, ChronoUnit.DAYS)))
        .collect(Collectors.toList());
  }

  /** Divides the given interval into consecutive blocks of the given number of minutes, starting at the beginning and not exceeding the end. */
  static List<Interval> getBlocks(Interval range, int minutes)
  {
    var block = Duration.ofMinutes(minutes);
    // Integer division drops any remainder: a 100-minute range with 30-minute blocks gives 3
    // blocks and leaves the last 10 minutes uncovered. minutes must be positive, because zero
    // makes the divisor zero.
    var blockCount = range.toDuration().getSeconds() / block.getSeconds();
    return LongStream.range(0, blockCount)
        .boxed()
        .map(i -> Interval.of(range.getStart().plus(block.multipliedBy(i)), block))
        .collect(Collectors.toList());
  }

  /**
   * Example: an hourly trigger firing on the hour, a 30-minute average and a block from 00:00 to
   * 02:00 scan fire times after 23:30, find 00:00 and 01:00, and return 60 minutes.
   */
  Duration computeEstimatedLoad(Interval block, FMETaskStatistics task)
  {
    var taskDuration = Duration.of(task.getAverageElapsedTime(), ChronoUnit.MILLIS);
    return getTrigger(TriggerKey.triggerKey(task.getKey().getName(), task.getKey().getCategory()))
        .flatMap(trigger -> computeEstimatedLoad(Collections.singletonList(block), trigger, taskDuration))
        .map(Map.Entry::getValue)
        .reduce(Duration.ZERO, Duration::plus);
  }

  private static Stream<Map.Entry<Interval, Duration>> computeEstimatedLoad(List<Interval> blocks, Trigger trigger, Duration taskDuration)
  {
    // blocks must be non-empty and in time order, because the first start and the last end bound
    // the scan. The scan begins one task duration before the first block, so an execution that
    // starts earlier but runs into it is counted; a firing at exactly that instant would end at
    // the block start and add nothing.
    return FireTimeSpliterator.create(trigger, blocks.get(0).getStart().minus(taskDuration), blocks.get(blocks.size()-1).getEnd())
        .map(taskStart -> Interval.of(taskStart, taskDuration))
        .flatMap(task -> blocks.stream()
            .filter(task::isConnected)
            .map(block -> new AbstractMap.SimpleEntry<>(block, block.intersection(task).toDuration()))
            .filter(entry -> !entry.getValue().isZero()));
  }

  /**
   * A task with no trigger (disabled or finalized) or any failure, which is logged, gives an empty heat map or zero load.
   */
  private Stream<Trigger> getTrigger(TriggerKey triggerKey)
  {
    try
    {
      return Stream.ofNullable(scheduler_.getTrigger(triggerKey));
    }
    catch (Exception e)
    {
      msgLogger_.error(e.getLocalizedMessage());
      return Stream.empty();
    }
  }

  public void unscheduleTask(String category, String name) throws SchedulerException
  {
    // For jobs built by buildJob, which are not stored durably, removing their only trigger also
    // lets Quartz delete the job.
    scheduler_.unscheduleJob(TriggerKey.triggerKey(name, category));
  }

  public void scheduleResubmitJobTask(long id, Duration wait) throws SchedulerException
  {
    // The id becomes the job name under category resubmit-job, so Quartz rejects a second resubmit
    // for the same id while the first is still pending.
    String idString = Long.toString(id);
    Map<String, String> jobData = new HashMap<String, String>();
    jobData.put("fme_job_type", JobType.ResubmitJob.toString());
    jobData.put("fme_resubmit_jobid", idString);
    scheduleSingleShotTask("resubmit-job", idString, wait, jobData);
  }
}
