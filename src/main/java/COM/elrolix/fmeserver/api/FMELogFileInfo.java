package COM.elrolix.fmeserver.api;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Provides the size of a job's log file.
 */
public class FMELogFileInfo implements IFMELogFileInfo, IFMEServerMessageConstants {

    /**
     * The log file's size in bytes.
     */
    long size_;

    /****************************************************************************
     * Constructor for the LogFileInfo
     ***************************************************************************/
    public FMELogFileInfo(long logSize) {
        size_ = logSize;
    }

    /****************************************************************************
     * Constructor for the LogFileInfo from a Node that contains an FMEServer
     * LogFileInfo.
     *
     * @param node A Node that contains an FMEServer LogFileInfo.
     ***************************************************************************/
    public FMELogFileInfo(Node node) {
        // The size must be the decimal text written by addElement. A missing or non-numeric
        // attribute makes Long.valueOf throw NumberFormatException.
        size_ = Long.valueOf(node.valueOf("@size"));
    }

    /**
     * Retrieves the file size from the object.
     * @return Size of the log file in bytes.
     */
    @Override
    public long getSize() {
        return size_;
    }

    /**
     * Extracts the log file information from an XML node that contains it.
     * @param logFileInfoNode A node containing the information of the log file.
     * @return IFMELogFileInfo information, or null if no node was found.
     */
	public static IFMELogFileInfo getLogFileInfoFromNode(Node logFileInfoNode) {
		FMELogFileInfo logFileInfo = null;

		// Only a direct LOGFILEINFO child is read. Without one the result is null.
		Node node = logFileInfoNode.selectSingleNode("./LOGFILEINFO");
		if (node != null) {
			logFileInfo = new FMELogFileInfo(node);
		}

		return logFileInfo;
	}

	   /**
     * Adds a log file info element and its attributes to the DOM4j XML
     * tag.
     *
     * @param logFileInfo The IFMELogFileInfo object to add.
     * @param root The DOM4j parent element to add the IFMELogFileInfo to.
     *
     * @return The added element.
     */
    static Element addElement(IFMELogFileInfo logFileInfo, Element root) {
        Element elem = root.addElement("LOGFILEINFO");
        // The size is written as plain decimal so the Node constructor can parse it back, for
        // example 2048 becomes "2048".
        elem.addAttribute("size", String.valueOf(logFileInfo.getSize()));
        return elem;
    }

    /**
     * Encodes this object's information into the XML element that is
     * passed in.
     *
     * @param root The XML element that will be encoded into.
     */
	@Override
	public void encodeTo(Element root) {
    	FMELogFileInfo.addElement(this, root);
	}
}
