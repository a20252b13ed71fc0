/*
 * Holds the run metrics of one automation node and converts them to and from an AUTOMATION_METRICS
 * element. The numbers are written with Long.toString and Double.toString and parsed back with the
 * matching parse methods, so values round-trip unchanged.
 */
package COM.elrolix.fmeserver.api.automation;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.dom4j.Element;

/**
 * Run metrics of one workspace node of an automation, encoded as an AUTOMATION_METRICS element.
 */
public class FMEAutomationMetrics implements IFMEAutomationMetrics {
    private final UUID nodeId_;
    private final long totalRuns_;
    private final long avgElapsedTime_;
    private final long avgCpuTime_;
    private final double avgCpuPct_;
    private final long avgPeakMemUsage_;

    /**
     * Values are stored as given, with no range checks.
     */
    public FMEAutomationMetrics(UUID nodeId, long totalRuns, long avgElapsedTime, long avgCpuTime, double avgCpuPct,
                                long avgPeakMemUsage) {
        nodeId_ = nodeId;
        totalRuns_ = totalRuns;
        avgElapsedTime_ = avgElapsedTime;
        avgCpuTime_ = avgCpuTime;
        avgCpuPct_ = avgCpuPct;
        avgPeakMemUsage_ = avgPeakMemUsage;
    }

    @Override
    public UUID getNodeId() {
        return nodeId_;
    }

    @Override
    public long getTotalRuns() {
        return totalRuns_;
    }

    @Override
    public long getAvgElapsedTime() {
        return avgElapsedTime_;
    }

    @Override
    public long getAvgCpuTime() {
        return avgCpuTime_;
    }

    @Override
    public double getAvgCpuPct() {
        return avgCpuPct_;
    }

    @Override
    public long getAvgPeakMemUsage() {
        return avgPeakMemUsage_;
    }

    @Override
    public void encodeTo(Element root) {
        Element node = root.addElement("AUTOMATION_METRICS");
        // nodeId must be non-null, or toString throws.
        node.addAttribute("nodeId", nodeId_.toString());
        node.addAttribute("totalRuns", Long.toString(totalRuns_));
        node.addAttribute("avgElapsedTime", Long.toString(avgElapsedTime_));
        node.addAttribute("avgCpuTime", Long.toString(avgCpuTime_));
        // Double.toString keeps enough digits for parseDouble to give back the same double. For
        // example, 12.5 is written as "12.5", and NaN is written as "NaN" and reads back as NaN.
        node.addAttribute("avgCpuPct", Double.toString(avgCpuPct_));
        node.addAttribute("avgPeakMemUsage", Long.toString(avgPeakMemUsage_));
    }

    /**
     * Reads all AUTOMATION_METRICS children in document order.
     */
    public static List<IFMEAutomationMetrics> decodeListFrom(Element root) {
        // All six attributes are required. A missing nodeId makes UUID.fromString throw, and a
        // missing or non-numeric count makes the parse throw NumberFormatException, which ends the
        // whole list.
        return root.elements("AUTOMATION_METRICS").stream()
            .map(e -> new FMEAutomationMetrics(UUID.fromString(e.attributeValue("nodeId")),
                Long.parseLong(e.attributeValue("totalRuns")),
                Long.parseLong(e.attributeValue("avgElapsedTime")),
                Long.parseLong(e.attributeValue("avgCpuTime")),
                Double.parseDouble(e.attributeValue("avgCpuPct")),
                Long.parseLong(e.attributeValue("avgPeakMemUsage"))))
            .collect(Collectors.toList());
    }
}
