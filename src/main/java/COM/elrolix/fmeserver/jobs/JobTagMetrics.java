/*
 * Collects JobTagMetric entries into two HashMaps keyed by tag name, one for queued counts and one
 * for queued time. A metric for an existing tag replaces the earlier values, null metrics are
 * ignored, and the getters return the live maps.
 */
package COM.elrolix.fmeserver.jobs;

import java.util.HashMap;
import java.util.Map;

public class JobTagMetrics {

  // Maps with tag name as key
  private Map<String, Long> numQueuedJobsByTag      = new HashMap<String, Long>();
  private Map<String, Long> queuedJobsTimeByTag     = new HashMap<String, Long>();

  public JobTagMetrics() {}
  
  public void put(JobTagMetric metric) {
    if (metric != null) {
      this.numQueuedJobsByTag.put(metric.getTagName(), metric.getNumQueuedJobs());
      this.queuedJobsTimeByTag.put(metric.getTagName(), metric.getQueuedJobsTimeMillis());
    }
  }
  
  public Map<String, Long> getNumQueuedJobsByTag() {
    return numQueuedJobsByTag;
  }


  public Map<String, Long> getQueuedJobsTimeByTag() {
    return queuedJobsTimeByTag;
  }

}
