/*
 * Holds two string maps of named parameters, one for starting a process and one for stopping it,
 * and converts them to and from a PROCESSEXECPARAMS XML element. Encoding goes through the static
 * addElement, which writes one child element per map entry; decoding goes through
 * getProcessExecParamsFromNode, which finds that element under a parent and hands it to the Node
 * constructor. Every name and value goes through WWJDParser.wwjdEncode when written and
 * WWJDParser.wwjdDecode when read, so both directions must use the same pair.
 */
package COM.elrolix.fmeserver.api.management.distributed;

import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.utility.WWJDParser;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Holds data describing a FMEServer process execution parameters.
 * 
 */
public class FMEProcessExecParams
	implements IFMEProcessExecParams, IFMEServerMessageConstants
{
	/**
	 * Map of start parameter names to values; the Node constructor always fills it with a new
	 * Hashtable, while the map constructor and setter store whatever map the caller passes.
	 */
	private Map<String, String>		startParams_					= null;
	private Map<String, String>		stopParams_					= null;

	private static final String	kXmlProcessExecParams_Element		= "PROCESSEXECPARAMS";
	private static final String	kXml_StartParamsElement			= "STARTPARAMS";
	private static final String	kXml_StartParamElement			= "STARTPARAM";
	private static final String	kXml_StartParamName				= "name";
	private static final String	kXml_StartParamValue				= "value";
	private static final String	kXml_StopParamsElement			= "STOPPARAMS";
	private static final String	kXml_StopParamElement			= "STOPPARAM";
	private static final String	kXml_StopParamName				= "name";
	private static final String	kXml_StopParamValue				= "value";

	/**
	 * Get data from the IFMEProcessExecParams interface.
	 */
	public FMEProcessExecParams(Map<String, String> startParams,
		                        Map<String, String> stopParams)
	{
		// The caller's maps are stored by reference, so later changes the caller makes to them
		// show up here and in any later encoding.
		startParams_ = startParams;
		stopParams_ = stopParams;
	}

	/**
	 * Get data from the XML description node.
	 */
	public FMEProcessExecParams(Node node)
	{
		// A Hashtable rejects null keys and values, so a put of a null decoded name or value
		// throws NullPointerException.
		startParams_ = new Hashtable<String, String>();
		List<?> startParamsNodes = node.selectNodes("./" + kXml_StartParamsElement);
		Iterator<?> iterStartParamsNode = startParamsNodes.iterator();
		// Every STARTPARAMS child is read, not just the first, so parameters split across several
		// such elements end up merged into one map.
		while (iterStartParamsNode.hasNext())
		{
			List<?> startParamNodes = ((Node)iterStartParamsNode.next()).selectNodes("./" + kXml_StartParamElement);
			Iterator<?> iterStartParamNode = startParamNodes.iterator();
			while (iterStartParamNode.hasNext())
			{
				Node startParamNode = (Node)iterStartParamNode.next();

				String name = WWJDParser.wwjdDecode(startParamNode.valueOf("@" + kXml_StartParamName));
				String value = WWJDParser.wwjdDecode(startParamNode.valueOf("@" + kXml_StartParamValue));

				// A repeated name overwrites the earlier entry, so the last STARTPARAM with a
				// given name wins.
				startParams_.put(name, value);
			}

		}

		// Stop parameters are parsed with the same two-level walk as start parameters, over
		// STOPPARAMS and STOPPARAM.
		stopParams_ = new Hashtable<String, String>();
		List<?> stopParamsNodes = node.selectNodes("./" + kXml_StopParamsElement);
		Iterator<?> iterStopParamsNode = stopParamsNodes.iterator();
		while (iterStopParamsNode.hasNext())
		{
			List<?> stopParamNodes = ((Node)iterStopParamsNode.next()).selectNodes("./" + kXml_StopParamElement);
			Iterator<?> iterStopParamNode = stopParamNodes.iterator();
			while (iterStopParamNode.hasNext())
			{
				Node stopParamNode = (Node)iterStopParamNode.next();

				String name = WWJDParser.wwjdDecode(stopParamNode.valueOf("@" + kXml_StopParamName));
				String value = WWJDParser.wwjdDecode(stopParamNode.valueOf("@" + kXml_StopParamValue));

				stopParams_.put(name, value);
			}

		}
	}

	/**
	 * @see IFMEProcessExecParams#getStartParams
	 */
	public Map<String, String> getStartParams()
	{
		// The live internal map is returned, so callers that modify it change this object.
		return startParams_;
	}

	/**
	 * @see IFMEProcessExecParams#getStopParams
	 */
	public Map<String, String> getStopParams()
	{
		return stopParams_;
	}

	/**
	 * @see IFMEProcessExecParams#setStartParams
	 */
	public void setStartParams(Map<String, String> startParams)
	{
		startParams_ = startParams;
	}

	/**
	 * @see IFMEProcessExecParams#setStopParams
	 */
	public void setStopParams(Map<String, String> stopParams)
	{
		stopParams_ = stopParams;
	}

	/**
	 * Utility function to generate a process exec params object from a parsed
	 * process exec params Node.
	 */
	public static IFMEProcessExecParams getProcessExecParamsFromNode(Node processExecParamNode)
	{
		FMEProcessExecParams processExecParams = null;

		// selectSingleNode returns only the first matching child, so any further PROCESSEXECPARAMS
		// siblings are ignored.
		Node node = processExecParamNode.selectSingleNode("./" + kXmlProcessExecParams_Element);
		if (node != null)
		{
			processExecParams = new FMEProcessExecParams(node);
		}
		
		// Null when the parent has no PROCESSEXECPARAMS child; callers must handle that.
		return processExecParams;
	}

	/**
	 * Utility function to encode a process exec params object to a description Element
	 */
	public static Element addElement(IFMEProcessExecParams processExecParams,
            				  Element root)
	{
		// To read this back, pass the same root to getProcessExecParamsFromNode, because it looks
		// for this element as a direct child of the node it is given.
		Element elem = root.addElement(kXmlProcessExecParams_Element);

		{
			// A STARTPARAMS element is written even when the map is empty, and a null map throws
			// NullPointerException at keySet.
			Element startParamsElem = elem.addElement(kXml_StartParamsElement);

			Map<String, String> startParams = processExecParams.getStartParams();
			Iterator<String> keys = startParams.keySet().iterator();
			// Entries come out in the map's key iteration order, which for a Hashtable is
			// unspecified, so element order may differ between runs.
			while (keys.hasNext())
			{
				String paramName = keys.next();
				String paramValue = startParams.get(paramName);

				Element startParamElem = startParamsElem.addElement(kXml_StartParamElement);
				startParamElem.addAttribute(kXml_StartParamName, WWJDParser.wwjdEncode(paramName));
				startParamElem.addAttribute(kXml_StartParamValue, WWJDParser.wwjdEncode(paramValue));
			}
		}

		{
			Element stopParamsElem = elem.addElement(kXml_StopParamsElement);

			Map<String, String> stopParams = processExecParams.getStopParams();
			Iterator<String> keys = stopParams.keySet().iterator();
			while (keys.hasNext())
			{
				String paramName = keys.next();
				String paramValue = stopParams.get(paramName);

				Element stopParamElem = stopParamsElem.addElement(kXml_StopParamElement);
				stopParamElem.addAttribute(kXml_StopParamName, WWJDParser.wwjdEncode(paramName));
				stopParamElem.addAttribute(kXml_StopParamValue, WWJDParser.wwjdEncode(paramValue));
			}
		}

		return elem;
	}

}
