package COM.elrolix.fmeserver.api;

import COM.elrolix.fmeserver.api.cleanup.FMECleanupTask;
import COM.elrolix.fmeserver.api.cleanup.IFMEDeleteSystemEventHistoryTask;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * The implementation of <code>IFMEDeleteSystemEventHistoryTask</code>. This is a cleanup task that deletes
 * any system events that are older than the given value.
 */
public class FMEDeleteSystemEventHistoryTask extends FMECleanupTask implements IFMEDeleteSystemEventHistoryTask {
	private long maxSystemEventAge_;

	public FMEDeleteSystemEventHistoryTask(String category, String name, String description, boolean isEnabled, long maxSystemEventAge) {
		super(category, name, description, isEnabled);

		maxSystemEventAge_ = maxSystemEventAge;
	}

	/**
	 * Constructs a new <code>FMEDeleteSystemEventHistoryTask</code> based on the given node.
	 */
	public FMEDeleteSystemEventHistoryTask(Node node) {
		super(node);

		maxSystemEventAge_ = Long.valueOf( node.valueOf("@" + kXmlDeleteSystemEventTask_MaxSystemEventAge) ).longValue();
	}

	public long getMaxSystemEventAge() {
		return maxSystemEventAge_;
	}

	public Type getType() {
		return Type.DeleteSystemEvents;
	}

	public void encodeTo(Element root) {
		Element e = root.addElement(kXmlDeleteSystemEventTask_Element);
		e.addAttribute("category", getCategory());
		e.addAttribute("name", getName());
		e.addAttribute("description", getDescription());
		e.addAttribute("is_enabled", String.valueOf( getIsEnabled() ) );
		e.addAttribute(kXmlDeleteSystemEventTask_MaxSystemEventAge, String.valueOf( maxSystemEventAge_ ));
	}
}
