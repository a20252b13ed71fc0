/*
 * Carries the progress of a server encryption change as a completion flag plus a message, mapped
 * to and from the isComplete and msg attributes of an ENCRYPTION_STATUS element. decodeFrom
 * returns null when that element is not a direct child.
 */
package COM.elrolix.fmeserver.api.management.encryption;

import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import org.dom4j.Element;
import org.dom4j.Node;

public class FMEEncryptionStatus implements IFMEEncryptionStatus,
        IFMEServerMessageConstants {
    private boolean isComplete;

    private String msg;

    private static final String kXml_Element = "ENCRYPTION_STATUS";

    private static final String kXml_IsComplete = "isComplete";

    private static final String kXml_Msg = "msg";

    public FMEEncryptionStatus(boolean isComplete,
            String msg) {
        this.isComplete = isComplete;
        this.msg = msg;
    }

    public FMEEncryptionStatus(Node node) {
        // Any value other than true, ignoring case, reads as not complete, and so does a missing
        // attribute; a missing msg becomes an empty string, not null.
        this.isComplete = Boolean.parseBoolean(node.valueOf("@" + kXml_IsComplete));
        this.msg = node.valueOf("@" + kXml_Msg);
    }

    public boolean isComplete() {
        return isComplete;
    }

    public String getMessage() {
        return msg;
    }

    public static IFMEEncryptionStatus decodeFrom(Node objectNode) {
        FMEEncryptionStatus object = null;
        Node node = objectNode.selectSingleNode("./" + kXml_Element);
        if (node != null) {
            object = new FMEEncryptionStatus(node);
        }
        return object;

    }

    private static Element addElement(IFMEEncryptionStatus obj, Element root) {
        Element elem = root.addElement(kXml_Element);
        elem.addAttribute(kXml_IsComplete, String.valueOf(obj.isComplete()));
        elem.addAttribute(kXml_Msg, obj.getMessage());
        return elem;
    }

    public void encodeTo(Element root) {
        addElement(this, root);
    }
}
