/*
 * Holds the settings of a scheduled task that runs a transformation request, plus run statistics
 * for that task, and converts them to and from a dom4j XML tree. The public constructor starts
 * every statistic at zero and tags the request as coming from a schedule. The package constructor
 * reads the statistics and the request back from a TRANSFORMATIONTASKCONFIG element. encodeTo
 * writes that element with the same attribute names, so getTransformationTaskConfigFromNode can
 * read back what encodeTo wrote.
 */
package COM.elrolix.fmeserver.api.schedule;

import COM.elrolix.fmeserver.api.FMETransformationRequest;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.IFMETransformationRequest;

import org.dom4j.Element;

public class FMETransformationTaskConfig extends FMETaskConfig implements IFMETransformationTaskConfig, IFMEServerMessageConstants {

    /**
     * Stays null when the element constructor finds no TRANSFORMATION_REQUEST child.
     */
    private IFMETransformationRequest   transformationRequest_ = null;

    // Performance metrics
    private long        avgElapsedTime_;
    private long        avgCpuTime_;
    private long        avgPeakMemUsage_;
    /**
     * Totals and averages are stored separately and nothing here derives one from the other, so
     * setting a total leaves the matching average unchanged.
     */
    private long        totalRuns_;
    private long        totalElapsedTime_;
    private long        totalCpuTime_;
    private long        totalPeakMemUsage_;

    /**
     * The request must not be null, because a directive is set on it before it is stored. It is
     * kept by reference, so the caller's object also carries that directive.
     */
    public FMETransformationTaskConfig(String category,
                                       String name,
                                       String description,
                                       IFMETransformationRequest transformationRequest) {
        super(category, name, description);

        // Mark the request as coming from a schedule via the "sourceType" directive.
        transformationRequest.setTMDirective("sourceType", "SCHEDULES");

        transformationRequest_  = transformationRequest;

        avgElapsedTime_     = 0;
        avgCpuTime_         = 0;
        avgPeakMemUsage_    = 0;
        totalRuns_          = 0;
        totalElapsedTime_   = 0;
        totalCpuTime_       = 0;
        totalPeakMemUsage_  = 0;
    }

    /**
     * All seven statistic attributes must be present and numeric. A missing attribute yields null,
     * and Long.valueOf then throws NumberFormatException. When excludeTransformationRequest is
     * true, only the request's subsection and workspace path are kept; otherwise the whole
     * TRANSFORMATION_REQUEST element is parsed.
     */
    FMETransformationTaskConfig(Element xFormTaskConfigNode, boolean excludeTransformationRequest) {
        super(xFormTaskConfigNode);

        avgElapsedTime_     = Long.valueOf(xFormTaskConfigNode.attributeValue("avgElapsedTime"));
        avgCpuTime_         = Long.valueOf(xFormTaskConfigNode.attributeValue("avgCpuTime"));
        avgPeakMemUsage_    = Long.valueOf(xFormTaskConfigNode.attributeValue("avgPeakMemUsage"));
        totalRuns_          = Long.valueOf(xFormTaskConfigNode.attributeValue("totalRuns"));
        totalElapsedTime_   = Long.valueOf(xFormTaskConfigNode.attributeValue("totalElapsedTime"));
        totalCpuTime_       = Long.valueOf(xFormTaskConfigNode.attributeValue("totalCpuTime"));
        totalPeakMemUsage_  = Long.valueOf(xFormTaskConfigNode.attributeValue("totalPeakMemUsage"));

        Element xFormRequestNode = xFormTaskConfigNode.element("TRANSFORMATION_REQUEST");

        if (xFormRequestNode != null && excludeTransformationRequest) {
            String subsectionName = xFormRequestNode.attributeValue("subsection");
            String workspacePath = xFormRequestNode.attributeValue("workspacepath");
            transformationRequest_ = new FMETransformationRequest(subsectionName, workspacePath);
        } else if (xFormRequestNode != null) {
            transformationRequest_ = new FMETransformationRequest(xFormRequestNode, true);
        }
    }

    @Override
    public IFMETransformationRequest getTransformationRequest() {
        return transformationRequest_;
    }

    @Override
    public long getAvgElapsedTime() {
        return avgElapsedTime_;
    }

    @Override
    public void setAvgElapsedTime(long avgElapsedTime) {
        avgElapsedTime_ = avgElapsedTime;
    }

    @Override
    public long getAvgCpuTime() {
        return avgCpuTime_;
    }

    @Override
    public void setAvgCpuTime(long avgCpuTime) {
        avgCpuTime_ = avgCpuTime;
    }

    @Override
    public double getAvgCpuPct() {
        // Avoids division by zero. With avgCpuTime 300 and avgElapsedTime 1200 the result is 300 /
        // 1200 * 100 = 25.0, while an average elapsed time of 0 or less gives 0.0. The result is
        // not capped at 100.
        return getAvgElapsedTime() > 0 ? ((double)getAvgCpuTime() / (double)getAvgElapsedTime()) * 100.0 : 0.0;
    }

    @Override
    public long getAvgPeakMemUsage() {
        return avgPeakMemUsage_;
    }

    @Override
    public void setAvgPeakMemUsage(long avgPeakMemUsage) {
        avgPeakMemUsage_ = avgPeakMemUsage;
    }

    @Override
    public long getTotalRuns() {
        return totalRuns_;
    }

    @Override
    public void setTotalRuns(long totalRuns) {
        totalRuns_ = totalRuns;
    }

    @Override
    public long getTotalElapsedTime() {
        return totalElapsedTime_;
    }

    @Override
    public void setTotalElapsedTime(long totalElapsedTime) {
        totalElapsedTime_ = totalElapsedTime;
    }

    @Override
    public long getTotalCpuTime() {
        return totalCpuTime_;
    }

    @Override
    public void setTotalCpuTime(long totalCpuTime) {
        totalCpuTime_ = totalCpuTime;
    }

    @Override
    public long getTotalPeakMemUsage() {
        return totalPeakMemUsage_;
    }

    @Override
    public void setTotalPeakMemUsage(long totalPeakMemUsage) {
        totalPeakMemUsage_ = totalPeakMemUsage;
    }

    /**
     * Reads every value through the interface getters, so any IFMETransformationTaskConfig can be
     * written, not only this class. Attribute names must match those read by the element
     * constructor. The base task fields and then the request are written under the new element
     * rather than under parentNode.
     */
    private static void addElement(IFMETransformationTaskConfig transformationTaskConfig, Element parentNode) {
        Element elem = parentNode.addElement("TRANSFORMATIONTASKCONFIG");

        elem.addAttribute("avgElapsedTime", String.valueOf(transformationTaskConfig.getAvgElapsedTime()));
        elem.addAttribute("avgCpuTime", String.valueOf(transformationTaskConfig.getAvgCpuTime()));
        elem.addAttribute("avgPeakMemUsage", String.valueOf(transformationTaskConfig.getAvgPeakMemUsage()));
        elem.addAttribute("totalRuns", String.valueOf(transformationTaskConfig.getTotalRuns()));
        elem.addAttribute("totalElapsedTime", String.valueOf(transformationTaskConfig.getTotalElapsedTime()));
        elem.addAttribute("totalCpuTime", String.valueOf(transformationTaskConfig.getTotalCpuTime()));
        elem.addAttribute("totalPeakMemUsage", String.valueOf(transformationTaskConfig.getTotalPeakMemUsage()));

        FMETaskConfig.addElement(transformationTaskConfig, elem);
        FMETransformationRequest.addElement(transformationTaskConfig.getTransformationRequest(), elem);
    }

    @Override
    public void encodeTo(Element parentNode) {
        addElement(this, parentNode);
    }

    /** Reads the TRANSFORMATIONTASKCONFIG child of the given element, or returns null. */
    public static IFMETransformationTaskConfig getTransformationTaskConfigFromNode(Element parentNode) {
        Element node = parentNode.element("TRANSFORMATIONTASKCONFIG");
        // Passes false, so the full transformation request is restored rather than the trimmed
        // subsection-and-workspace form.
        return node == null ? null : new FMETransformationTaskConfig(node, false);
    }
}
