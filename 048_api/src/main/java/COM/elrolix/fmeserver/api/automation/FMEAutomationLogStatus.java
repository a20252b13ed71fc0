/*
 * Holds the counts of inform, warning and error messages in an automation log. It converts them to
 * and from an AUTOMATION_LOG_STATUS XML element with three integer attributes. encodeTo and
 * decodeFrom use the same element and attribute names, so a status written by one reads back
 * through the other.
 */
package COM.elrolix.fmeserver.api.automation;

import org.dom4j.Element;
import org.dom4j.Node;

public class FMEAutomationLogStatus implements IFMEAutomationLogStatus {
    public FMEAutomationLogStatus(
            int numInform,
            int numWarnings,
            int numErrors) {
        numInform_ = numInform;
        numWarnings_ = numWarnings;
        numErrors_ = numErrors;
    }

    /**
     * Package-private decoder. A missing or non-numeric attribute makes Integer.valueOf throw
     * NumberFormatException, and each boxed result is unboxed into the int constructor.
     */
    FMEAutomationLogStatus(Element node) {
        this(Integer.valueOf(node.attributeValue("numInform")),
             Integer.valueOf(node.attributeValue("numWarnings")),
             Integer.valueOf(node.attributeValue("numErrors")));
    }

    public int getNumInform() {
        return numInform_;
    }

    public int getNumWarnings() {
        return numWarnings_;
    }

    public int getNumErrors() {
        return numErrors_;
    }

    public void encodeTo(Element root) {
        Element node = root.addElement("AUTOMATION_LOG_STATUS");
        node.addAttribute("numInform", Integer.toString(numInform_));
        node.addAttribute("numWarnings", Integer.toString(numWarnings_));
        node.addAttribute("numErrors", Integer.toString(numErrors_));
    }

    public static IFMEAutomationLogStatus decodeFrom(Node root) {
        // Only direct children of root are searched; if none is found the method returns null
        // rather than throwing, so callers must handle a missing status.
        Element node = (Element) root.selectSingleNode("./AUTOMATION_LOG_STATUS");
        if (node == null)
            return null;
        else
            return new FMEAutomationLogStatus(node);
    }

    private final int numInform_;
    private final int numWarnings_;
    private final int numErrors_;
}
