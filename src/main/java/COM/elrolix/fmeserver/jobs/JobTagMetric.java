/*
 * Read-only per-tag record of a queued job count and a queued time in milliseconds, consumed by
 * JobTagMetrics.put; either Long may be null.
 */
package COM.elrolix.fmeserver.jobs;

public class JobTagMetric {

  private String tagName;
  private Long   numQueuedJobs;
  private Long   queuedJobsTimeMillis;

  public JobTagMetric(String tagName, Long numQueuedJobs, Long queuedJobsTimeMillis) {
    this.tagName = tagName;
    this.numQueuedJobs = numQueuedJobs;
    this.queuedJobsTimeMillis = queuedJobsTimeMillis;
  }

  public String getTagName() {
    return tagName;
  }

  public Long getNumQueuedJobs() {
    return numQueuedJobs;
  }

  public Long getQueuedJobsTimeMillis() {
    return queuedJobsTimeMillis;
  }
}
