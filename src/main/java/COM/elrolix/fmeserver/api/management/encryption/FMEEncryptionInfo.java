/*
 * Holds the server's encryption mode and converts it to and from an ENCRYPTION_INFO element whose
 * mode attribute carries the enum constant's name. decodeFrom reads what encodeTo writes.
 */
package COM.elrolix.fmeserver.api.management.encryption;

import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import org.dom4j.Element;
import org.dom4j.Node;

public class FMEEncryptionInfo implements IFMEEncryptionInfo,
        IFMEServerMessageConstants {
    private FMEEncryptionMode mode;

    private static final String kXml_Element = "ENCRYPTION_INFO";

    private static final String kXml_Mode = "mode";

    public FMEEncryptionInfo(FMEEncryptionMode mode) {
        this.mode = mode;
    }

    public FMEEncryptionInfo(Node node) {
        // The attribute text must exactly match an FMEEncryptionMode constant name, or
        // Enum.valueOf throws IllegalArgumentException; a missing attribute reads as an empty
        // string and fails the same way.
        this.mode = FMEEncryptionMode.valueOf(node.valueOf("@mode"));
    }

    public FMEEncryptionMode getMode() {
        return mode;
    }

    public static IFMEEncryptionInfo decodeFrom(Node objectNode) {
        FMEEncryptionInfo object = null;
        // Only a direct child is searched, and only the first match is used.
        Node node = objectNode.selectSingleNode("./" + kXml_Element);
        if (node != null) {
            object = new FMEEncryptionInfo(node);
        }
        return object;
    }

    private static Element addElement(IFMEEncryptionInfo obj, Element root) {
        Element elem = root.addElement(kXml_Element);
        elem.addAttribute(kXml_Mode, obj.getMode().toString());
        return elem;
    }

    public void encodeTo(Element root) {
        addElement(this, root);
    }

}
