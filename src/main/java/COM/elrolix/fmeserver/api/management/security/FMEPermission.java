/*
 * Pairs a permission name with a display name and converts them to and from PERMISSION elements.
 * Both getters pass the stored text through FMEServerUtils.prettyUpString, and encoding reads the
 * values through those getters.
 */
package COM.elrolix.fmeserver.api.management.security;

import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

public class FMEPermission implements IFMEPermission, IFMEServerMessageConstants {

	private String name_;
	private String displayName_;
	
	public FMEPermission(String name, String displayName){
		name_ = name;
		displayName_ = displayName;
	}
	
	public FMEPermission(Node node){
		name_ = node.valueOf("@name");
		// Uses the attribute name dislayName, matching what addElement writes; a different name on
		// either side would drop the display name.
		displayName_ = node.valueOf("@dislayName");
	}
	
	@Override
	public String getName() {
		return FMEServerUtils.prettyUpString(name_);
	}

	@Override
	public String getDisplayName() {
		return FMEServerUtils.prettyUpString(displayName_);
	}
	
	/**
	 * Works on any IFMEPermission and writes the getter results, so for this class the stored
	 * names are encoded after prettyUpString, not as given.
	 */
	static Element addElement(IFMEPermission permission,Element root){
		Element elem = root.addElement("PERMISSION");
        elem.addAttribute("name", permission.getName());
        elem.addAttribute("dislayName", permission.getDisplayName());
        return elem;
	}
	
	/**
	 * Builds one permission per PERMISSION child of the node in document order; the list is empty
	 * when there are none.
	 */
	public static List<IFMEPermission> getPermissionsFromNode(Node permissionNode){
		List<IFMEPermission> permissions = new ArrayList<IFMEPermission>();
		List<Node> nodes = permissionNode.selectNodes("./PERMISSION");
		for (Node node : nodes) {
			FMEPermission permission = new FMEPermission(node);
			permissions.add(permission);
		}
		return permissions;
	}
	

    @Override
    public void encodeTo(Element root) {
        addElement(this,root);
   }

}
