/*
 * Read-only pair of queued-job totals, one for CPU and one for elapsed time, set once in the
 * constructor.
 */
package COM.elrolix.fmeserver.jobs;

public class QueuedJobsMetric {
  
  private long totalQueuedCPU;
  private long totalQueuedElapsedTime;
  
  public QueuedJobsMetric(long totalQueuedCPU, long totalQueuedElapsedTime) {
    this.totalQueuedCPU = totalQueuedCPU;
    this.totalQueuedElapsedTime = totalQueuedElapsedTime;
  }

  public long getTotalQueuedCPU() {
    return totalQueuedCPU;
  }

  public long getTotalQueuedElapsedTime() {
    return totalQueuedElapsedTime;
  }

}
