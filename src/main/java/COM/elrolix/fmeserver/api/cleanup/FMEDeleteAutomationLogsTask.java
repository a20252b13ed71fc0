package COM.elrolix.fmeserver.api.cleanup;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * The implementation of <code>IFMEDeleteAutomationLogsTask</code>. This is a cleanup task that deletes
 * any automation log entries that are older than the given value.
 */
public class FMEDeleteAutomationLogsTask extends FMECleanupTask implements IFMEDeleteAutomationLogsTask {
	private long maxAge_;

	public FMEDeleteAutomationLogsTask(String category, String name, String description, boolean isEnabled, long maxAge) {
		super(category, name, description, isEnabled);

		maxAge_ = maxAge;
	}

	/**
	 * Constructs a new <code>FMEDeleteAutomationLogsTask</code> based on the given node.
	 */
	public FMEDeleteAutomationLogsTask(Node node) {
		super(node);

		maxAge_ = Long.valueOf( node.valueOf("@" + kXmlDeleteAutomationLogsTask_MaxAge) ).longValue();
	}

	public long getMaxAge() {
		return maxAge_;
	}

	public Type getType() {
		return Type.DeleteAutomationLogs;
	}

	public void encodeTo(Element root) {
		Element e = root.addElement(kXmlDeleteAutomationLogsTask_Element);
		e.addAttribute("category", getCategory());
		e.addAttribute("name", getName());
		e.addAttribute("description", getDescription());
		e.addAttribute("is_enabled", String.valueOf( getIsEnabled() ) );
		e.addAttribute(kXmlDeleteAutomationLogsTask_MaxAge, String.valueOf( maxAge_ ));
	}
}
