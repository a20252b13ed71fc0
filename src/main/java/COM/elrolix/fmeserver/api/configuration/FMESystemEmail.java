/*
 * Wraps a property accessor holding system email settings and converts it to and from XML;
 * encoding adds a SYSTEMEMAIL child element filled by FMEPropertyAccessor.addElement, and decoding
 * finds that child under a given node and rebuilds the properties from it.
 */
package COM.elrolix.fmeserver.api.configuration;

import COM.elrolix.fmeserver.api.FMEPropertyAccessor;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import org.dom4j.Element;
import org.dom4j.Node;

public class FMESystemEmail implements IFMESystemEmail, IFMEServerMessageConstants
{
    /**
     * 
     * Constructor from a set of system email properties
     */
	public FMESystemEmail(IFMEPropertyAccessor properties)
	{
	    properties_ = properties;
	}
	
	/**
     * Private constructor used to decode from a XML node
     */
    private FMESystemEmail(Node node) {
    	properties_ = FMEPropertyAccessor.getPropertyAccessorFromNode(node);
    }
    
    private static final String kXml_Element   = "SYSTEMEMAIL";
    
    public static Element addElement(IFMESystemEmail systemEmail, Element root)
    {
    	Element elem = root.addElement(kXml_Element);
    	// Properties are nested inside the new element, so decoding must read them from that child
    	// rather than from the root.
    	FMEPropertyAccessor.addElement(systemEmail.getProperties(),elem);
    	return elem;
    }

    
    public static IFMESystemEmail getSystemEmailFromNode(Node systemEmailNode) {
    	FMESystemEmail systemEmail = null;
        // The "./" path matches only a direct child; when none exists the method returns null
        // instead of an empty object.
        Node node = systemEmailNode.selectSingleNode("./"+kXml_Element);
    	if (node != null) systemEmail = new FMESystemEmail(node);
    	return systemEmail;
    }




	@Override
	public IFMEPropertyAccessor getProperties() {
		return properties_;
	}
	 
	 @Override
	 public void encodeTo(Element root) { addElement(this, root); }
	
	private IFMEPropertyAccessor properties_;
}
