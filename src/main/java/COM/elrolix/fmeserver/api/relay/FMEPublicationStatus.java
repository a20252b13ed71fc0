package COM.elrolix.fmeserver.api.relay;

import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Implementation of a relay publication status for FMEServer
 */
public class FMEPublicationStatus implements IFMEPublicationStatus, IFMEServerMessageConstants {
    /**
     * Constructs a new publication status.
     * @param isSuccess If the publication was successful or not.
     * @param statusMsg A possible message if the publication failed.
     */
    public FMEPublicationStatus(boolean isSuccess, String statusMsg) {
        this(isSuccess ? Type.Valid : Type.Invalid, statusMsg);
    }

    public FMEPublicationStatus(Type type) {
        this(type, null);
    }

    public FMEPublicationStatus(Type type, String statusMsg) {
        type_ = type;
        isSuccess_ = type == Type.Valid;
        statusMsg_ = statusMsg;
    }
    
    /**
     * Constructs a new publication status from an XML node.
     */
    public FMEPublicationStatus(Node node) {
        // Only "true", in any case, gives true. A missing or other value gives false.
        isSuccess_ = Boolean.valueOf(node.valueOf("@" + kXml_IsSuccess)).booleanValue();
        // A missing attribute reads as "", not null.
        statusMsg_ = node.valueOf("@" + kXml_StatusMsg);
        String type = node.valueOf("@" + kXml_Type);
        type_ = type.isEmpty() ? (isSuccess_ ? Type.Valid : Type.Invalid) : Type.valueOf(type);
    }
    
    /**
     * Gets whether or not the publication was successful.
     * @return Whether or not the publication was successful.
     */
    @Override
    public boolean isSuccess() {
        return isSuccess_;
    }
    
    /**
     * Gets a message describing the status of the publication
     * @return The status message.
     */
    @Override
    public String getStatusMsg() {
        return statusMsg_;
    }

    @Override
    public Type type() {
        return type_;
    }

    /**
     * Creates a publication status from an XML node.
     * @param objectNode
     * @return The publication status or null.
     */
    public static IFMEPublicationStatus getStatusFromNode(Node objectNode) {
        FMEPublicationStatus object = null;
        // Get the node for the object.
        Node node = objectNode.selectSingleNode("./" + kXml_Element);
        // Returns null when objectNode has no direct PUBLICATION_STATUS child.
        if (node != null) {
            object = new FMEPublicationStatus(node);
        } 
        return object;
    }
    
    
    /**
     * Adds an IFMEPublicationStatus to the specified element.
     * @param obj The IFMEPublicationStatus to add.
     * @param root The element to add to.
     * @return The element added to.
     */
    static Element addElement(IFMEPublicationStatus obj, Element root) {		
        // Package-private, unlike the other classes' addElement, so outside this package a status
        // is written only through encodeTo.
        Element elem = root.addElement(kXml_Element);		
        elem.addAttribute(kXml_IsSuccess, String.valueOf(obj.isSuccess()));
        // A null message adds no attribute in dom4j and reads back as "".
        elem.addAttribute(kXml_StatusMsg, obj.getStatusMsg());
        elem.addAttribute(kXml_Type, obj.type().toString());
        return elem;
    }
    
    /**
     * Encodes this publication status into the given element.
     */
    @Override
    public void encodeTo(Element root) {
        addElement(this, root);
    }
    
    /* Attribute Members */
    
    private boolean isSuccess_;
    private String statusMsg_;
    private Type type_;
    
    /* Constants */
    private static final String kXml_Element = "PUBLICATION_STATUS"; // Element tag
    /**
     * These names are shared by encoding and decoding. Renaming one changes both sides at once,
     * but breaks documents written before the change.
     */
    private static final String kXml_IsSuccess = "issuccess"; // Success attribute
    private static final String kXml_StatusMsg = "statusmsg"; // Status message attribute
    private static final String kXml_Type = "type"; // Status type attribute
}
