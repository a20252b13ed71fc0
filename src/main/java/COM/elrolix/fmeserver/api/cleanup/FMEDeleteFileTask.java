package COM.elrolix.fmeserver.api.cleanup;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * The implementation of <code>IFMEDeleteFileTask</code>. This is a cleanup task that deletes files under a given
 * directory with the specified age and file filter.
 */
public class FMEDeleteFileTask extends FMECleanupTask implements IFMEDeleteFileTask {
	private IFMELocation source_;
	
	private String fileFilter_;
	
	private long maxFileAge_;
	
	/**
	 * Constructs a new <code>FMEDeleteFileTask</code> with the given parameters.
	 * @param category			the category of the new cleanup task
	 * @param name				the name of the new cleanup task
	 * @param description		the description of the new cleanup task
	 * @param isEnabled			<code>true</code> if the new cleanup task is enabled, <code>false</code> otherwise	
	 * @param source			the {@link IFMELocation} to delete files from
	 * @param fileFilter		a <code>String</code> filter used to select the files to be deleted
	 * @param maxFileAge		the maximum age (as a long, in milliseconds) a file can be before it is deleted	 
	 */
	public FMEDeleteFileTask(String category, String name, String description, boolean isEnabled, IFMELocation source, String fileFilter, long maxFileAge) {
		super(category, name, description, isEnabled);
		
		this.source_ = source;
		this.fileFilter_ = fileFilter;
		this.maxFileAge_ = maxFileAge;
	}
	
	/**
	 * Constructs a new <code>FMEDeleteFileTask</code> based on the given node.
	 * @param node	an <code>org.dom4j.Node</code> containing the necessary meta-data to construct
	 * the new <code>FMEDeleteFileTask</code>.
	 */
	public FMEDeleteFileTask(Node node) {
		super(node);

		// The source is null when the node has no CLEANUPLOCATION_SOURCE child.
		source_ = FMELocation.getSourceFromNode(node);
		
		fileFilter_ = node.valueOf("@fileFilter");
		// An absent or non-numeric maxFileAge throws NumberFormatException, so the node cannot be
		// decoded at all.
		maxFileAge_ = Long.valueOf( node.valueOf("@maxFileAge") ).longValue();
	}
	
	/**
	 * Gets the {@link IFMELocation} to delete files from.
	 * 
	 * @return the source {@link IFMELocation} to delete files from
	 */
	public IFMELocation getSource() {
		return source_;
	}

	/**
	 * Gets a <code>String</code> filter used to select the files to be deleted by this cleanup task.
	 * 
	 * @return a <code>String</code> representing the file filter to use for this cleanup task
	 */
	public String getFileFilter() {
		return fileFilter_;
	}
		
	/**
	 * Gets maximum age (as a <code>long</code>, in milliseconds) a file can be before it is deleted.
	 * 
	 * @return the maximum file age (as a <code>long</code>, in milliseconds)
	 */
	public long getMaxFileAge() {
		return maxFileAge_;
	}
	
	/**
	 * Attribute and element names must match those read by the Node constructors here and in
	 * FMECleanupTask. is_enabled is written as "true"/"false", which Boolean.valueOf reads back.
	 */
	static Element addElement(IFMEDeleteFileTask task, Element root) {
		Element e = root.addElement("DELETEFILETASK");
		e.addAttribute("category", task.getCategory());
		e.addAttribute("name", task.getName());
		e.addAttribute("description", task.getDescription());
		e.addAttribute("is_enabled", String.valueOf( task.getIsEnabled() ) );
		
		// The source must be non-null here: addSourceElement calls getFullPath on it.
		FMELocation.addSourceElement(task.getSource(), e);
		
		e.addAttribute("fileFilter", task.getFileFilter());
		e.addAttribute("maxFileAge", String.valueOf( task.getMaxFileAge() ));
		
		return e;
	}

	public Type getType() {
		return Type.DeleteFiles;
	}

	public void encodeTo(Element e) {
		// This adds a new DELETEFILETASK child under e and leaves e's own attributes untouched.
		addElement(this, e);
	}
}
