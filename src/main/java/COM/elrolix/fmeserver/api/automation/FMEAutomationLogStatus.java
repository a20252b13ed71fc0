package COM.elrolix.fmeserver.api.automation;

import java.util.Optional;

import org.dom4j.Element;

/**
 * Warning and error counts for an automation log, written and read as an AUTOMATION_LOG_STATUS
 * element.
 */
public class FMEAutomationLogStatus implements IFMEAutomationLogStatus {

    private final int numWarnings_;
    private final int numErrors_;

    /**
     * Initializes the log status.
     * @param numWarnings the number of warnings.
     * @param numErrors the number of errors.
     */
    public FMEAutomationLogStatus(final int numWarnings, final int numErrors) {
        this.numWarnings_ = numWarnings;
        this.numErrors_ = numErrors;
    }

    /**
     * Constructs a log status.
     * @param element an XML element.
     */
    private FMEAutomationLogStatus(final Element element) {
        // Both attributes must be present and numeric. Otherwise Integer.valueOf throws
        // NumberFormatException.
        this(
                Integer.valueOf(element.attributeValue("numWarnings")),
                Integer.valueOf(element.attributeValue("numErrors"))
        );
    }

    /**
     * @return the number of warnings.
     */
    @Override
    public int getNumWarnings() {
        return numWarnings_;
    }

    /**
     * @return the number of errors.
     */
    @Override
    public int getNumErrors() {
        return numErrors_;
    }

    /**
     * Encodes this log status to an XML element.
     * @param root an XML element.
     */
    @Override
    public void encodeTo(final Element root) {
        Element node = root.addElement("AUTOMATION_LOG_STATUS");
        node.addAttribute("numWarnings", Integer.toString(numWarnings_));
        node.addAttribute("numErrors", Integer.toString(numErrors_));
    }

    /**
     * Decodes a new log status from an XML element.
     * @param root an XML element.
     * @return a new log status, or null if the element has none.
     */
    public static IFMEAutomationLogStatus decodeFrom(final Element root) {
        // A missing element yields null rather than zero counts, so callers must check for null.
        return Optional.ofNullable(root.element("AUTOMATION_LOG_STATUS")).map(FMEAutomationLogStatus::new).orElse(null);
    }
}
