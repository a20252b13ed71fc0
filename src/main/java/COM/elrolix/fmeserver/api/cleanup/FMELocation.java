package COM.elrolix.fmeserver.api.cleanup;

import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * The implementation of <code>IFMELocation</code>. This represents an FME Server location that may be used
 * by the cleanup services. This is usually used as a property of the various cleanup tasks 
 * ({@link FMEArchiveFileTask}, {@link FMEArchiveJobHistoryTask} and {@link FMEDeleteFileTask}) and represents
 * the source or destination locations for the task.
 */
public class FMELocation implements IFMELocation, IFMEServerMessageConstants {
	private String fullPath_;

	/**
	 * Constructs a new <code>FMELocation</code> based on the given full path.
	 * @param fullPath	the full path to the location
	 */
	public FMELocation(String fullPath) {
		fullPath_ = fullPath;
	}
	
	/**
	 * Constructs a new <code>FMELocation</code> based on the given node.
	 * @param node	an <code>org.dom4j.Node</code> containing the necessary meta-data to construct
	 * the new <code>FMELocation</code>.
	 */
	public FMELocation(Node node) {
		// A missing locationName attribute gives an empty path rather than null.
		fullPath_ = node.valueOf("@locationName");
	}
	
	public String getFullPath() {
		return fullPath_;
	}

	/**
	 * Helper method to get the source location from the <code>CLEANUPLOCATION_SOURCE</code> tag in a node.
	 * @param node	the node containing the <code>CLEANUPLOCATION_SOURCE</code> tag, as an {@link org.dom4j.Node}
	 * @return the source {@link IFMELocation} contained in the node, or <code>null</code> if no valid
	 * source {@link IFMELocation} was found in the node
	 */
	public static IFMELocation getSourceFromNode(Node node) {
		FMELocation location = null;
		Node locationNode;
		// Only the first CLEANUPLOCATION_SOURCE child is used. Callers keep the null result as
		// their source when none is present.
		if( (locationNode = node.selectSingleNode("./CLEANUPLOCATION_SOURCE")) != null) {
			location = new FMELocation(locationNode);
		}
		return location;
	}
	
	/**
	 * Helper method to get the destination locations from a node.
	 * @param destsNode	the node containing the <code>CLEANUPLOCATION_DEST</code> tags, as an {@link org.dom4j.Node}
	 * @return the list of {@link IFMELocation}s that are extracted from the node, one for each
	 * <code>CLEANUPLOCATION_DEST</code> tag. If there are no such tags, this will be empty
	 */	
	public static List<IFMELocation> getDestinationsFromNode(Node destsNode) {
		List<IFMELocation> locations = new ArrayList<IFMELocation>();
		
		// Each CLEANUPLOCATION_DEST child becomes one location, in document order. With no such
		// children the list is empty, never null.
		for (Iterator<?> iter = destsNode.selectNodes("./CLEANUPLOCATION_DEST").iterator(); iter.hasNext();) {
			Node n = (Node) iter.next();
			FMELocation location = new FMELocation(n);
			locations.add(location);			
		}
		
		return locations;
    }
	
	/**
	 * Helper method to add the source location to the root element.
	 * @param location	the {@link IFMELocation} to add
	 * @param root		the root {@link org.dom4j.Element} to add the source location to
	 * @return the <code>CLEANUPLOCATION_SOURCE</code>, as an {@link org.dom4j.Element}
	 */
	public static Element addSourceElement(IFMELocation location, Element root) {
		// The element and attribute names mirror what getSourceFromNode and FMELocation(Node)
		// read, so a source survives an encode and decode. location must be non-null.
		Element e = root.addElement("CLEANUPLOCATION_SOURCE");
		e.addAttribute("locationName", location.getFullPath());
		return e;
	}
	
	/**
	 * Helper method to add the destination locations to the root element, one
	 * <code>CLEANUPLOCATION_DEST</code> element per {@link IFMELocation}.
	 * @param locations	the list of {@link IFMELocation}s to add
	 * @param root		the root {@link org.dom4j.Element} to add the destination location to
	 */
	public static void addDestinationsElement(List<IFMELocation> locations, Element root) {	
		// Destinations are added directly under root with no wrapper element.
		// getDestinationsFromNode must therefore be passed that same parent. An empty list adds
		// nothing.
		for (IFMELocation location : locations) {
			Element e = root.addElement("CLEANUPLOCATION_DEST");
			e.addAttribute("locationName", location.getFullPath());
		}
	}
}
