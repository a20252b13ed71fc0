/*
 * Holds six settings for monitoring a process (a log-output flag and five integers) and converts
 * them to and from attributes of a PROCESSMONITORINGPARAMS XML element. The static addElement
 * writes every field as a string attribute. getProcessMonitorParamsFromNode finds that element
 * under a parent and passes it to the Node constructor, which parses each attribute back. Because
 * addElement always writes all six attributes, output it produces parses back to equal values.
 */
package COM.elrolix.fmeserver.api.management.distributed;

import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Holds data describing a FMEServer process monitoring parameters.
 * 
 */
public class FMEProcessMonitorParams
	implements IFMEProcessMonitorParams, IFMEServerMessageConstants
{
	/**
	 * Both constructors set all six fields, so these defaults of false and 0 are always
	 * overwritten.
	 */
	private boolean logProcessOutput_							= false;
	private int maxNumStartAttempts_							= 0;
	private int noRestartReturnValue_							= 0;
	private int monitorPort_								= 0;
	private int waitForStartupTimeout_						= 0;
	private int continualAttempts_							= 0;

	private static final String kXmlProcessMonitoringParams_Element		= "PROCESSMONITORINGPARAMS";
	private static final String kXmlProcessMonitoringParams_LogProcessOutput	= "logProcessOutput";
	private static final String kXmlProcessMonitoringParams_MaxNumStartAttempts	= "maxNumStartAttempts";
	private static final String kXmlProcessMonitoringParams_NoRestartReturnValue	= "noRestartReturnValue";
	private static final String kXmlProcessMonitoringParams_MonitorPort	= "monitorPort";
	private static final String kXmlProcessMonitoringParams_WaitForStartupTimeout	= "waitForStartupTimeout";
	private static final String kXmlProcessMonitoringParams_ContinualAttempts	= "continualAttempts";


	/**
	 * Get data from the IFMEProcessMonitorParams interface.
	 */
	public FMEProcessMonitorParams(boolean logProcessOutput,
		                        	int maxNumStartAttempts,
			                        int noRestartReturnValue,
                        			int monitorPort,
			                        int waitForStartupTimeout,
                        			int continualAttempts)
	{
		logProcessOutput_ = logProcessOutput;
		maxNumStartAttempts_ = maxNumStartAttempts;
		noRestartReturnValue_ = noRestartReturnValue;
		monitorPort_ = monitorPort;
		waitForStartupTimeout_ = waitForStartupTimeout;
		continualAttempts_ = continualAttempts;
	}

	/**
	 * Get data from the XML description node.
	 */
	public FMEProcessMonitorParams(Node node)
	{
		// Boolean.valueOf yields true only for "true" in any letter case; a missing attribute or
		// any other text yields false rather than an error.
		logProcessOutput_ = Boolean.valueOf(node.valueOf("@" + kXmlProcessMonitoringParams_LogProcessOutput)).booleanValue();
		// A missing attribute gives an empty string, and Integer.valueOf throws
		// NumberFormatException on that or on non-numeric text, so each of the five integer
		// attributes must be present and numeric or construction fails.
		maxNumStartAttempts_ = Integer.valueOf(node.valueOf("@" + kXmlProcessMonitoringParams_MaxNumStartAttempts)).intValue();
		noRestartReturnValue_ = Integer.valueOf(node.valueOf("@" + kXmlProcessMonitoringParams_NoRestartReturnValue)).intValue();
		// Example: an attribute monitorPort="7070" parses to 7070; monitorPort="" throws instead
		// of defaulting to 0.
		monitorPort_ = Integer.valueOf(node.valueOf("@" + kXmlProcessMonitoringParams_MonitorPort)).intValue();
		waitForStartupTimeout_ = Integer.valueOf(node.valueOf("@" + kXmlProcessMonitoringParams_WaitForStartupTimeout)).intValue();
		continualAttempts_ = Integer.valueOf(node.valueOf("@" + kXmlProcessMonitoringParams_ContinualAttempts)).intValue();
	}

	/**
	 * @see IFMEProcessMonitorParams#getMaxNumStartAttempts
	 */
	public int getMaxNumStartAttempts()
	{
		return maxNumStartAttempts_;
	}

	/**
	 * @see IFMEProcessMonitorParams#getLogProcessOutput
	 */
	public boolean getLogProcessOutput()
	{
		return logProcessOutput_;
	}

	/**
	 * @see IFMEProcessMonitorParams#getNoRestartReturnValue
	 */
	public int getNoRestartReturnValue()
	{
		return noRestartReturnValue_;
	}

	/**
	 * @see IFMEProcessMonitorParams#getMonitorPort
	 */
	public int getMonitorPort()
	{
		return monitorPort_;
	}

	/**
	 * @see IFMEProcessMonitorParams#getWaitForStartupTimeout
	 */
	public int getWaitForStartupTimeout()
	{
		return waitForStartupTimeout_;
	}

	/**
	 * @see IFMEProcessMonitorParams#getContinualAttempts
	 */
	public int getContinualAttempts()
	{
		return continualAttempts_;
	}


	/**
	 * @see IFMEProcessMonitorParams#setMaxNumStartAttempts
	 */
	public void setMaxNumStartAttempts(int maxNumStartAttempts)
	{
		// No range check is made here or in any other setter, so negative or zero values are
		// stored and encoded as given.
		maxNumStartAttempts_ = maxNumStartAttempts;
	}

	/**
	 * @see IFMEProcessMonitorParams#setLogProcessOutput
	 */
	public void setLogProcessOutput(boolean logProcessOutput)
	{
		logProcessOutput_ = logProcessOutput;
	}

	/**
	 * @see IFMEProcessMonitorParams#setNoRestartReturnValue
	 */
	public void setNoRestartReturnValue(int noRestartReturnValue)
	{
		noRestartReturnValue_ = noRestartReturnValue;
	}

	/**
	 * @see IFMEProcessMonitorParams#setMonitorPort
	 */
	public void setMonitorPort(int monitorPort)
	{
		monitorPort_ = monitorPort;
	}

	/**
	 * @see IFMEProcessMonitorParams#setWaitForStartupTimeout
	 */
	public void setWaitForStartupTimeout(int waitForStartupTimeout)
	{
		waitForStartupTimeout_ = waitForStartupTimeout;
	}

	/**
	 * @see IFMEProcessMonitorParams#setContinualAttempts
	 */
	public void setContinualAttempts(int continualAttempts)
	{
		continualAttempts_ = continualAttempts;
	}


	/**
	 * Utility function to generate a process monitor params object from a parsed
	 * process monitoring params Node.
	 */
	public static IFMEProcessMonitorParams getProcessMonitorParamsFromNode(Node processExecParamNode)
	{
		FMEProcessMonitorParams processMonitorParams = null;

		// Only the first matching child is used, and null is returned when the parent has none;
		// the parameter name aside, this looks for the monitoring element.
		Node node = processExecParamNode.selectSingleNode("./" + kXmlProcessMonitoringParams_Element);
		if (node != null)
		{
			processMonitorParams = new FMEProcessMonitorParams(node);
		}
		
		return processMonitorParams;
	}

	/**
	 * Utility function to encode a process monitor params object to a description Element
	 */
	public static Element addElement(IFMEProcessMonitorParams processMonitoringParams,
            				  Element root)
	{
		// The new element becomes a child of root, so to read it back, pass that root to
		// getProcessMonitorParamsFromNode.
		Element elem = root.addElement(kXmlProcessMonitoringParams_Element);

		// String.valueOf writes "true" or "false", which the Node constructor reads back
		// unchanged.
		elem.addAttribute(kXmlProcessMonitoringParams_LogProcessOutput, String.valueOf(processMonitoringParams.getLogProcessOutput()));
		// Integers are written in plain decimal, such as "3" for three start attempts, which is
		// the form Integer.valueOf parses when reading.
		elem.addAttribute(kXmlProcessMonitoringParams_MaxNumStartAttempts, String.valueOf(processMonitoringParams.getMaxNumStartAttempts()));
		elem.addAttribute(kXmlProcessMonitoringParams_NoRestartReturnValue, String.valueOf(processMonitoringParams.getNoRestartReturnValue()));
		elem.addAttribute(kXmlProcessMonitoringParams_MonitorPort, String.valueOf(processMonitoringParams.getMonitorPort()));
		elem.addAttribute(kXmlProcessMonitoringParams_WaitForStartupTimeout, String.valueOf(processMonitoringParams.getWaitForStartupTimeout()));
		elem.addAttribute(kXmlProcessMonitoringParams_ContinualAttempts, String.valueOf(processMonitoringParams.getContinualAttempts()));

		return elem;
	}

}
