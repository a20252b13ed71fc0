/*
 * Holds version-control settings (a remote URL, a token and an enabled flag) and converts them to
 * and from a VERSIONCONTROL XML element with remoteurl, remotetoken and isenabled attributes.
 * getVersionControlFromNode reads back what addElement writes, so the attribute names must stay
 * the same in both.
 */
package COM.elrolix.fmeserver.api;

import org.dom4j.Element;
import org.dom4j.Node;

public class FMEVersionControl implements IFMEVersionControl, IFMEServerMessageConstants {

	
	private String remoteUrl_ = "";
	private String remoteToken_ = "";
	private boolean isEnabled_;
	
	/**
	 * A null URL or token argument leaves that field at its empty-string default; the setters
	 * below have no such guard.
	 */
	public FMEVersionControl(String remoteUrl, String remoteToken, boolean isEnabled) {
		if (remoteUrl != null) {
			remoteUrl_ = remoteUrl;
		}
		
		if (remoteToken != null) {
			remoteToken_ = remoteToken;
		}
		
		isEnabled_ = isEnabled;
	}
	
	public FMEVersionControl(Node node) {
		remoteUrl_ = node.valueOf("@remoteurl");
		remoteToken_ = node.valueOf("@remotetoken");
		// This gives true only when the attribute reads "true" in any letter case; any other text
		// gives false.
		isEnabled_ = Boolean.valueOf(node.valueOf("@isenabled"));
	}
	
	public static Element addElement(IFMEVersionControl versionControl, Element root) {
		Element elem = root.addElement("VERSIONCONTROL");
		// The token is read through this cast, so the argument must be an FMEVersionControl.
		FMEVersionControl downCast = (FMEVersionControl) versionControl;
		elem.addAttribute("remoteurl", versionControl.getRemoteUrl());
		elem.addAttribute("remotetoken", downCast.getRemoteToken());
		elem.addAttribute("isenabled", String.valueOf(versionControl.isEnabled()));
		
		return elem;
	}
	
	public static IFMEVersionControl getVersionControlFromNode(Node taskNode) {
		FMEVersionControl versionControl = null;
		// Returns null when the node has no VERSIONCONTROL child.
		Node node = taskNode.selectSingleNode("./VERSIONCONTROL");
		if (node != null) {
			versionControl = new FMEVersionControl(node);
		}
		
		return versionControl;
	}
	
	@Override
	public String getRemoteUrl() {
		return remoteUrl_;
	}

	@Override
	public boolean isEnabled() {
		return isEnabled_;
	}

	
	public String getRemoteToken() {
		return remoteToken_;
	}

	@Override
	public void encodeTo(Element root) {
		addElement(this, root);
	}

	public void setRemoteUrl(String remoteUrl) {
		remoteUrl_ = remoteUrl;
	}

	public void setRemoteToken(String remoteToken) {
		remoteToken_ = remoteToken;
	}

	public void setEnabled(boolean isEnabled) {
		isEnabled_ = isEnabled;
	}

}
