package COM.elrolix.fmeserver.api.cleanup;

import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import org.dom4j.Node;

/**
 * The implementation of <code>IFMEFileSystemInfo</code>. Contains information about a particular file system, obtained 
 * from the FME Server server. 
 * 
 * <h3>Creation</h3>
 * An <code>FMEFileSystemInfo</code> can be obtained through the {@link IFMECleanupManager} API:
 * <ul>
 *   <li>To get information about a file system, use {@link IFMECleanupManager#getFileSystems(java.util.Map)}.
 * </ul>
 * You can create an <code>FMEFileSystemInfo</code> based on an XML node (via an <code>org.dom4j.Node</code>).
 */
public class FMEFileSystemInfo implements IFMEFileSystemInfo, IFMEServerMessageConstants {
	/**
	 * The fields are set only in the constructors, so an instance is a fixed snapshot of the file
	 * system when it was built.
	 */
	private String absPath_;
	
	private long totalSpace_;
	
	private long freeSpace_;
	
	private long usableSpace_;
	
	/**
	 * Constructs a new <code>FMEFileSystemInfo</code> with the given parameters
	 * @param absPath		the absolute path representing the file system
	 * @param totalSpace	the total space of the file system (as a <code>long</code>, in bytes)
	 * @param freeSpace		the free space of the file system (as a <code>long</code>, in bytes)
	 * @param usableSpace	the usable space of the file system (as a <code>long</code>, in bytes)
	 */
	public FMEFileSystemInfo(String absPath, long totalSpace, long freeSpace, long usableSpace) {
		this.absPath_ = absPath;
		this.totalSpace_ = totalSpace;
		this.freeSpace_ = freeSpace;
		this.usableSpace_ = usableSpace;
	}
	
	/**
	 * Constructs a new <code>FMEFileSystemInfo</code> based on the given node.
	 * @param node	an <code>org.dom4j.Node</code> containing the necessary meta-data to construct
	 * the new <code>FMEFileSystemInfo</code>.
	 */
	public FMEFileSystemInfo(Node node) {
        // A missing absPath attribute becomes an empty string, not null.
        absPath_ = node.valueOf("@absPath");
        // Each size must be present as a decimal long. A missing attribute reads as "" and throws
        // NumberFormatException, so one absent value fails the whole object.
        totalSpace_ = Long.valueOf( node.valueOf("@totalSpace") ).longValue();
        freeSpace_= Long.valueOf( node.valueOf("@freeSpace") ).longValue();
        usableSpace_ = Long.valueOf( node.valueOf("@usableSpace") ).longValue();    

    }

	public String getAbsolutePath() {
		return absPath_;
	}

	public long getTotalSpace() {
		return totalSpace_;
	}

	public long getFreeSpace() {
		return freeSpace_;
	}

	public long getUsableSpace() {
		return usableSpace_;
	}	
}
