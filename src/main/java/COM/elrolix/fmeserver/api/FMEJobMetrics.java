/*
 * Holds a snapshot of job totals and per-queue figures and converts it to and from a dom4j
 * element. Reading starts at getJobMetricsFromNode, which finds the JOBMETRICS child and hands it
 * to the private Element constructor. That constructor reads three total attributes and five
 * groups of queue-keyed children into maps. encodeTo reverses this: totals become attributes and
 * each map entry becomes a child whose element name marks its group. Getters return the stored
 * maps and setters store the passed map itself, so callers share that state with the instance.
 */
package COM.elrolix.fmeserver.api;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.dom4j.Element;

/**
 * Completed, running and queued job totals plus per-queue running and queued counts. It can be
 * filled through setters or read from a JOBMETRICS element, and encodeTo writes it back.
 */
public class FMEJobMetrics implements IFMEJobMetrics {

    private long totalRunningJobs_ ;
    /**
     * Starts empty so encodeTo on a default-built instance writes no per-queue children. A setter
     * given null makes encodeTo throw NullPointerException.
     */
    private Map<String, Long> totalRunningJobsByJobQueue_ = new HashMap<>();
    private long totalCompletedJobs_;
    private long totalQueuedJobs_;
    private Map<String, Long> totalQueuedJobsByJobQueue_ = new HashMap<>();
    /**
     * These three maps carry their number in a "value" attribute, unlike the two count maps, whose
     * attribute is named after the total.
     */
    private Map<String, Long> queuedJobsTimeByJobQueue_ = new HashMap<>();
    private Map<String, Long> queuedJobsTotalCPUByJobQueue_ = new HashMap<>();
    private Map<String, Long> queuedJobsTotalElapsedTimeByJobQueue_ = new HashMap<>();
    
    /**
     * Totals stay 0 and the maps stay empty, so encodeTo writes a JOBMETRICS element with three
     * "0" attributes and no children.
     */
    public FMEJobMetrics(){}
    
	/**
	 * Long.valueOf throws NumberFormatException when a count attribute is missing or not numeric.
	 * The totals are read separately from the per-queue children, and nothing checks that they
	 * agree.
	 */
	private FMEJobMetrics (Element node) {
        totalCompletedJobs_ = Long.valueOf( node.attributeValue("numcompletedjobs"));
        totalRunningJobs_ = Long.valueOf( node.attributeValue("numrunningjobs"));
        totalQueuedJobs_ = Long.valueOf( node.attributeValue("numqueuedjobs"));
        
        // Collectors.toMap throws IllegalStateException if two children share a queuename. The map
        // it builds replaces the initial HashMap.
        totalQueuedJobsByJobQueue_ = node.elements("NUMQUEUEDJOBS").stream()
                .collect( 
                        Collectors.toMap(                                
                                queuedJobsNode -> 
                                                    {
                                                        return queuedJobsNode.attributeValue("queuename");
                                                    },
                                queuedJobsNode -> 
                                                    {
                                                        // The child's count attribute has the same name as
                                                        // the parent's total, so <NUMQUEUEDJOBS
                                                        // queuename="Default" numqueuedjobs="3"/> becomes
                                                        // the entry Default -> 3.
                                                        return Long.valueOf(queuedJobsNode.attributeValue("numqueuedjobs"));
                                                    }                                
                                        )
                        );
        
        // Same pattern for running counts, reading the numrunningjobs attribute that encodeTo
        // writes for each NUMRUNNINGJOBS child.
        totalRunningJobsByJobQueue_ = node.elements("NUMRUNNINGJOBS").stream()
                .collect( 
                        Collectors.toMap(                                
                                runningJobsNode -> 
                                                    {
                                                        return runningJobsNode.attributeValue("queuename");
                                                    },
                                runningJobsNode -> 
                                                    {
                                                        return Long.valueOf(runningJobsNode.attributeValue("numrunningjobs"));
                                                    }                                
                                        )
                        );
        // All three remaining groups share one child shape, so one helper reads them by element
        // name.
        queuedJobsTimeByJobQueue_ = getQueueValues(node, "QUEUEDJOBSTIME");
        queuedJobsTotalCPUByJobQueue_ = getQueueValues(node, "QUEUEDJOBSTOTALCPU");
        queuedJobsTotalElapsedTimeByJobQueue_ = getQueueValues(node, "QUEUEDJOBSTOTALELAPSEDTIME");
    }

    /**
     * Collects every child with the given name into a map from queuename to the parsed value. No
     * such children gives an empty map, and a duplicate queuename throws IllegalStateException.
     * Children A with value 5 and B with value 7 give {A=5, B=7}.
     */
    private static Map<String, Long> getQueueValues(Element node, String name) {
        return node.elements(name).stream()
                .collect(Collectors.toMap(e -> e.attributeValue("queuename"), e -> Long.valueOf(e.attributeValue("value"))));
    }

    /**
     * Inverse of getQueueValues, adding one child per entry in map iteration order. An empty map
     * adds nothing.
     */
    private static void addQueueValues(Element elem, String name, Map<String, Long> values) {
        for (Map.Entry<String, Long> entry : values.entrySet()) {
            Element child = elem.addElement(name);
            child.addAttribute("queuename", entry.getKey());
            child.addAttribute("value", String.valueOf(entry.getValue()));
        }
    }

    /**
     * Null when metricNode has no JOBMETRICS child.
     */
    static IFMEJobMetrics getJobMetricsFromNode(Element metricNode) {
        // Optional.map calls the constructor only when the child exists, so any parse exception
        // from the constructor reaches the caller.
        return Optional.ofNullable(metricNode.element("JOBMETRICS")).map(FMEJobMetrics::new).orElse(null);
    }      
    
    @Override
    public long getTotalRunningJobs() {
        return totalRunningJobs_;
    }
    /**
     * Setting a total leaves the per-queue maps untouched. Nothing keeps the total equal to the
     * sum of the queue counts.
     */
    public void setTotalRunningJobs(long totalRunningJobs) {
        this.totalRunningJobs_ = totalRunningJobs;
    }
    
    @Override
    public Map<String, Long> getTotalRunningJobsByJobQueue() {
        // Returns the stored map itself, so caller changes show up in the next encodeTo.
        return totalRunningJobsByJobQueue_;
    }
    /**
     * Stores the caller's map, so later changes to it by the caller show up in this instance.
     */
    public void setTotalRunningJobsByJobQueue(Map<String, Long> totalRunningJobsByJobQueue) {
        this.totalRunningJobsByJobQueue_ = totalRunningJobsByJobQueue;
    } 
    
    @Override
    public long getTotalCompletedJobs() {
        return totalCompletedJobs_;
    }
    public void setTotalCompletedJobs(long totalCompletedJobs) {
        this.totalCompletedJobs_ = totalCompletedJobs;
    }
    
    @Override
    public long getTotalQueuedJobs() {
        return totalQueuedJobs_;
    }
    public void setTotalQueuedJobs(long totalQueuedJobs) {
        this.totalQueuedJobs_ = totalQueuedJobs;
    }
    
    @Override
    public Map<String, Long> getTotalQueuedJobsByJobQueue() {
        return totalQueuedJobsByJobQueue_;
    }
    public void setTotalQueuedJobsByJobQueue(Map<String, Long> totalQueuedJobsByJobQueue) {
        this.totalQueuedJobsByJobQueue_ = totalQueuedJobsByJobQueue;
    }    

    /** Time the queued jobs have waited, per job queue. */
    public Map<String, Long> getQueuedJobsTimeByJobQueue() {
        return queuedJobsTimeByJobQueue_;
    }
    /**
     * Stores the given map as is, like the other map setters.
     */
    public void setQueuedJobsTimeByJobQueue(Map<String, Long> queuedJobsTimeByJobQueue) {
        this.queuedJobsTimeByJobQueue_ = queuedJobsTimeByJobQueue;
    }

    public Map<String, Long> getQueuedJobsTotalCPUByJobQueue() {
        return queuedJobsTotalCPUByJobQueue_;
    }
    public void setQueuedJobsTotalCPUByJobQueue(Map<String, Long> queuedJobsTotalCPUByJobQueue) {
        this.queuedJobsTotalCPUByJobQueue_ = queuedJobsTotalCPUByJobQueue;
    }

    public Map<String, Long> getQueuedJobsTotalElapsedTimeByJobQueue() {
        return queuedJobsTotalElapsedTimeByJobQueue_;
    }
    public void setQueuedJobsTotalElapsedTimeByJobQueue(Map<String, Long> queuedJobsTotalElapsedTimeByJobQueue) {
        this.queuedJobsTotalElapsedTimeByJobQueue_ = queuedJobsTotalElapsedTimeByJobQueue;
    }
    
    /**
     * Running children are written before queued ones, each group in map iteration order. The
     * reader selects children by name, so this order does not affect parsing.
     */
    @Override
    public void encodeTo(Element root) {
        // Adds a new JOBMETRICS child on each call, so encoding twice into the same root leaves
        // two such elements.
        Element elem = root.addElement("JOBMETRICS") ;
        // Values are read through the getters, not the fields directly.
        elem.addAttribute("numcompletedjobs", String.valueOf(getTotalCompletedJobs()));
        elem.addAttribute("numrunningjobs", String.valueOf(getTotalRunningJobs()));
        elem.addAttribute("numqueuedjobs", String.valueOf(getTotalQueuedJobs()));
        // One NUMRUNNINGJOBS child per queue, so {Default=2} produces <NUMRUNNINGJOBS
        // queuename="Default" numrunningjobs="2"/>, which the constructor reads back as the same
        // entry.
        for (Map.Entry<String, Long> runningJobs : getTotalRunningJobsByJobQueue().entrySet()) {
            Element elemFMEDirective = elem.addElement("NUMRUNNINGJOBS");
            elemFMEDirective.addAttribute("queuename", runningJobs.getKey());
            elemFMEDirective.addAttribute("numrunningjobs", String.valueOf(runningJobs.getValue()));
        }       
        for (Map.Entry<String, Long> queuedJobs : getTotalQueuedJobsByJobQueue().entrySet()) {
            Element elemFMEDirective = elem.addElement("NUMQUEUEDJOBS");
            elemFMEDirective.addAttribute("queuename", queuedJobs.getKey());
            elemFMEDirective.addAttribute("numqueuedjobs", String.valueOf(queuedJobs.getValue()));
        }     
        // The value groups go after both count groups. Each uses the element name that
        // getQueueValues looks for, so a round trip keeps the queue keys.
        addQueueValues(elem, "QUEUEDJOBSTIME", getQueuedJobsTimeByJobQueue());
        addQueueValues(elem, "QUEUEDJOBSTOTALCPU", getQueuedJobsTotalCPUByJobQueue());
        addQueueValues(elem, "QUEUEDJOBSTOTALELAPSEDTIME", getQueuedJobsTotalElapsedTimeByJobQueue());
    }   
}
