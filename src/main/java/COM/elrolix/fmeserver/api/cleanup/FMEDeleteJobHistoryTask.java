package COM.elrolix.fmeserver.api.cleanup;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * The implementation of <code>IFMEDeleteJobHistoryTask</code>. This is a cleanup task that deletes 
 * any FME Server job results or messages that are older than the given value.
 */
public class FMEDeleteJobHistoryTask extends FMECleanupTask implements IFMEDeleteJobHistoryTask { 
	private long maxJobAge_;

	/**
	 * Constructs a new <code>FMEDeleteJobHistoryTask</code> with the given parameters.
	 * @param category			the category of the new cleanup task
	 * @param name				the name of the new cleanup task
	 * @param description		the description of the new cleanup task
	 * @param isEnabled			<code>true</code> if the new cleanup task is enabled, <code>false</code> otherwise	
	 * @param maxJobAge			the maximum age (as a long, in milliseconds), of the FME Server jobs to keep, any 
	 * 							jobs older than this will be deleted
	 */
	public FMEDeleteJobHistoryTask(String category, String name, String description, boolean isEnabled, long maxJobAge) {
		super(category, name, description, isEnabled);
		
		this.maxJobAge_ = maxJobAge;
	}

	/**
	 * Constructs a new <code>FMEDeleteJobHistoryTask</code> based on the given node.
	 * @param node	an <code>org.dom4j.Node</code> containing the necessary meta-data to construct
	 * the new <code>FMEDeleteJobHistoryTask</code>.
	 */
	public FMEDeleteJobHistoryTask(Node node) {
		super(node);

		// An absent or non-numeric maxJobAge throws NumberFormatException, since the empty string
		// does not parse as a long.
		maxJobAge_ = Long.valueOf( node.valueOf("@maxJobAge") ).longValue();
	}

	/**
	 * Gets the age (as a <code>long</code>, in milliseconds), of the FME Server jobs (results and messages) 
	 * to keep. Any jobs older than this will be deleted.
	 * 
	 * @return the maximum job age to keep (as a <code>long</code>, in milliseconds)
	 */
	public long getMaxJobAge() {
		return maxJobAge_;
	}	
	
	static Element addElement(IFMEDeleteJobHistoryTask task, Element root) {
		// The element name is the one FMECleanupTask matches when decoding. Renaming it here alone
		// makes stored tasks unreadable.
		Element e = root.addElement("DELETEJOBHISTORYTASK");
		e.addAttribute("category", task.getCategory());
		e.addAttribute("name", task.getName());
		e.addAttribute("description", task.getDescription());
		e.addAttribute("is_enabled", String.valueOf( task.getIsEnabled() ) );
		
		// The value is written as a plain decimal long so that the Node constructor can parse it
		// back.
		e.addAttribute("maxJobAge", String.valueOf( task.getMaxJobAge() ));
		
		return e;
	}
	
	public Type getType() {
		return Type.DeleteJobs;
	}

	public void encodeTo(Element e) {
		// This appends a DELETEJOBHISTORYTASK child to e rather than filling e itself.
		addElement(this, e);
	}
}
