package COM.elrolix.fmeserver.api.relay;

import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Implementation of a relay for FMEServer
 */
public class FMERelay implements IFMERelay, IFMEServerMessageConstants {
    /**
     * Constructs a new relay.
     * @param publisherName The name of the publisher.
     * @param message The message to send to the publisher
     */
    public FMERelay(String publisherName, 
                    Map<String, String> message) {
        publisherName_ = publisherName;
        // The map is stored as given, not copied. It must be non-null with non-null values, or
        // addElement throws.
        messageMap_ = message;
    }
    
    /**
     * Constructs a new relay from an XML node.
     */
    private FMERelay(Node node) {
        // This literal must stay equal to kXml_PublisherName, which addElement writes.
        publisherName_ = node.valueOf("@publisherName");
        
        messageMap_ = new HashMap<String, String>();
        List<Node> messagesNodes = node.selectNodes("./" + kXml_MessagesElement);
        for (Node topicsNode : messagesNodes) {
            List<Node> msgNodes = topicsNode.selectNodes("./" + kXml_MessageElement);
            for (Node msgNode : msgNodes) {
                String msgName = msgNode.valueOf("@" + kXml_MessageName);
                // Values are Base64 so any text survives as an attribute, for example "a=b"
                // becomes "YT1i". new String and getBytes use the platform default charset, so
                // text outside ASCII round-trips only when both ends share that charset.
                String msgValue = new String(Base64.decodeBase64(msgNode.valueOf("@" + kXml_MessageValue)));
                // With duplicate message names the later value replaces the earlier one.
                messageMap_.put(msgName, msgValue);
            }        
        }        
    }
    
    @Override
    public String getPublisherName() {
        return FMEServerUtils.prettyUpString(publisherName_);
    }
    	
    @Override
    public Map<String, String> getMessage() {
        // Returns the live map. For a relay decoded from XML it is a HashMap, so iteration order
        // is unspecified.
        return messageMap_;
    }
    
    /**
     * Creates a relay from an XML node.
     * @param objectNode
     * @return The relay or null.
     */
    public static IFMERelay getRelayFromNode(Node objectNode) {
        FMERelay object = null;
        // Get the node for the object.
        Node node = objectNode.selectSingleNode("./" + kXml_Element);
        if (node != null) {
            object = new FMERelay(node);
        } 
        return object;
    }
    
    /**
     * Adds an IFMERelay to the specified element.
     * @param obj The IFMERelay to add.
     * @param root The element to add to.
     * @return The element added to.
     */
    public static Element addElement(IFMERelay obj, Element root) {		
        Element elem = root.addElement(kXml_Element);		
        elem.addAttribute(kXml_PublisherName, obj.getPublisherName());
        
        Element messagesElem = elem.addElement(kXml_MessagesElement);
        // Messages are written in the map's iteration order. Decoding builds a HashMap, so order
        // is not preserved.
        for (Map.Entry<String, String> entry : obj.getMessage().entrySet()) {
            Element messageElem = messagesElem.addElement(kXml_MessageElement);        
            messageElem.addAttribute(kXml_MessageName, entry.getKey());
            // A null value throws here.
            String encoded = new String(Base64.encodeBase64(entry.getValue().getBytes()));
            messageElem.addAttribute(kXml_MessageValue, encoded);
        }        
    
        return elem;
    }
    
    /**
     * Encodes this relay into the given element.
     */
    @Override
    public void encodeTo(Element root) {
        addElement(this, root);
    }
    
    /* Attribute Members */

    private String publisherName_;
    private Map<String, String> messageMap_;
    
    /* Constants */
    private static final String kXml_Element = "RELAY";	// Element tag
    private static final String kXml_PublisherName = "publisherName"; // Publisher name attribute
    
    private static final String kXml_MessagesElement = "MESSAGES";	// Element tag for list of messages
    private static final String kXml_MessageElement = "MESSAGE";	// Element tag for message
    private static final String kXml_MessageName = "name"; // Message name attribute
    private static final String kXml_MessageValue = "value"; // Message value attribute
}
