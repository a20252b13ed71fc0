/*
 * Holds a scheduled transformation task: its transformation request plus four run statistics
 * (average elapsed time, average CPU time, average peak memory, total runs). The public
 * constructor starts the statistics at zero and tags the given request as coming from schedules.
 * The package-level constructor rebuilds the task from an XML element. encodeTo writes the same
 * statistics attributes back under a TRANSFORMATIONTASKCONFIG child, followed by the base task
 * config and the request.
 */
package COM.elrolix.fmeserver.api.schedule;

import COM.elrolix.fmeserver.api.FMETransformationRequest;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.IFMETransformationRequest;

import org.dom4j.Element;

public class FMETransformationTaskConfig extends FMETaskConfig 
    implements IFMETransformationTaskConfig, IFMEServerMessageConstants
{
    private IFMETransformationRequest transformationRequest_ = null;
    private long avgElapsedTime_;
    private long avgCpuTime_;
    private long avgPeakMemUsage_;
    private long totalRuns_;
	
	public FMETransformationTaskConfig(String category, String name,
			String description, IFMETransformationRequest transformationRequest) 
	{
		super(category, name, description);
		// Mark the request as coming from a schedule
        transformationRequest.setTMDirective("sourceType",
            "SCHEDULES");
		// The stored request is the caller's own object, so the SCHEDULES directive set above is
		// also visible through the caller's reference.
		transformationRequest_ = transformationRequest;
        this.avgElapsedTime_ = 0;
        this.avgCpuTime_ = 0;
        this.avgPeakMemUsage_ = 0;
        this.totalRuns_ = 0;
	}

	/**
	 * Each of the four statistics attributes must be present and hold a decimal long; otherwise
	 * Long.valueOf throws NumberFormatException.
	 */
	FMETransformationTaskConfig(Element xFormTaskConfigNode, boolean excludeTransformationRequest)
	{
		super(xFormTaskConfigNode);
        
        this.avgElapsedTime_ = Long.valueOf(
            xFormTaskConfigNode.attributeValue("avgElapsedTime")).longValue();
        this.avgCpuTime_ = Long.valueOf(
            xFormTaskConfigNode.attributeValue("avgCpuTime")).longValue();
        this.avgPeakMemUsage_ = Long.valueOf(
            xFormTaskConfigNode.attributeValue("avgPeakMemUsage")).longValue();
        this.totalRuns_ = Long.valueOf(
            xFormTaskConfigNode.attributeValue("totalRuns")).longValue();
		
		// The transformation request is OPTIONAL node so we make sure it is not null
		// We also exclude the transformation request if asked to do so.
		Element xFormRequestNode = xFormTaskConfigNode.element("TRANSFORMATION_REQUEST");
		// When the flag is set, only a light request is built from the subsection and workspace
		// path. When the child element is absent, the request stays null whatever the flag.
		if (xFormRequestNode != null && excludeTransformationRequest)
		{
			// Only the sub-section and workspace filepath
			String subsectionName = xFormRequestNode.attributeValue("subsection");
			String workspacePath = xFormRequestNode.attributeValue("workspacepath");
			transformationRequest_ = new FMETransformationRequest(subsectionName, workspacePath);
		}
		else if (xFormRequestNode != null)
			transformationRequest_ = FMETransformationRequest.fromXMLNode(xFormRequestNode);
	}
	
	public IFMETransformationRequest getTransformationRequest() 
	{
		return transformationRequest_;
	}
    
    public long getAvgElapsedTime()
    {
        return this.avgElapsedTime_;
    }

    public void setAvgElapsedTime(long avgElapsedTime)
    {
        this.avgElapsedTime_ = avgElapsedTime;
    }
    
    public long getAvgCpuTime()
    {
        return this.avgCpuTime_;
    }

    public void setAvgCpuTime(long avgCpuTime)
    {
        this.avgCpuTime_ = avgCpuTime;
    }
    
    /**
     * Gives CPU time as a percentage of elapsed time, for example 300 and 1200 give 25.0. A zero
     * or negative elapsed time returns 0.0 rather than dividing.
     */
    public double getAvgCpuPct()
    {
        return (this.getAvgElapsedTime() > 0 
            ? ((double)this.getAvgCpuTime() / (double)this.getAvgElapsedTime()) * 100.0
            : 0.0);
    }
    
    public long getAvgPeakMemUsage()
    {
        return this.avgPeakMemUsage_;
    }

    public void setAvgPeakMemUsage(long avgPeakMemUsage)
    {
        this.avgPeakMemUsage_ = avgPeakMemUsage;
    }
    
    public long getTotalRuns()
    {
        return this.totalRuns_;
    }

    public void setTotalRuns(long totalRuns)
    {
        this.totalRuns_ = totalRuns;
    }

	/**
	 * Takes the interface, so any implementation can be encoded. The attributes go on the new
	 * element first, and the base config and request are then nested inside that same element.
	 */
	private static void addElement(IFMETransformationTaskConfig transformationTaskConfig, Element root)
	{
		Element elem = root.addElement("TRANSFORMATIONTASKCONFIG");
        elem.addAttribute("avgElapsedTime",
            String.valueOf(transformationTaskConfig.getAvgElapsedTime()));
        elem.addAttribute("avgCpuTime",
            String.valueOf(transformationTaskConfig.getAvgCpuTime()));
        elem.addAttribute("avgPeakMemUsage",
            String.valueOf(transformationTaskConfig.getAvgPeakMemUsage()));
        elem.addAttribute("totalRuns",
           String.valueOf(transformationTaskConfig.getTotalRuns()));
		
		// Encode the underlying task config info
		FMETaskConfig.addElement(transformationTaskConfig, elem);
		// Encode the transformation request
		FMETransformationRequest.addElement(transformationTaskConfig.getTransformationRequest(), elem);
	}

	@Override
	public void encodeTo(Element root)
	{
		addElement(this, root);
	}

}
