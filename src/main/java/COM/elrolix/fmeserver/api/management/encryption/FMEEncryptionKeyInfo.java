/*
 * Describes one encryption key by name and by two flags that say whether it serves encryption and
 * decryption, and maps it to and from ENCRYPTION_KEYINFO elements. decodeFrom takes the first such
 * direct child and returns null when there is none, while decodeListFrom collects every one in
 * document order into a new list. encodeTo writes the flags as the strings true or false, which
 * the Node constructor parses back.
 */
package COM.elrolix.fmeserver.api.management.encryption;

import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

public class FMEEncryptionKeyInfo implements IFMEEncryptionKeyInfo,
        IFMEServerMessageConstants {

    private String name;

    private boolean usedForEncryption;

    private boolean usedForDecryption;

    private static final String kXml_Element = "ENCRYPTION_KEYINFO";

    private static final String kXml_Name = "name";

    private static final String kXml_UsedForEncryption = "usedForEncryption";

    private static final String kXml_UsedForDecryption = "usedForDecryption";

    public FMEEncryptionKeyInfo(String name, boolean usedForEncryption,
            boolean usedForDecryption) {
        this.name = name;
        this.usedForEncryption = usedForEncryption;
        this.usedForDecryption = usedForDecryption;
    }

    public FMEEncryptionKeyInfo(Node node) {
        this.name = node.valueOf("@" + kXml_Name);
        // Boolean.parseBoolean yields true only for the text true in any letter case. A missing or
        // malformed attribute reads as false rather than failing, so such a key looks unused for
        // that purpose.
        this.usedForEncryption = Boolean.parseBoolean(node
                .valueOf("@" + kXml_UsedForEncryption));
        this.usedForDecryption = Boolean.parseBoolean(node
                .valueOf("@" + kXml_UsedForDecryption));
    }

    public String name() {
        return name;
    }

    public boolean usedForEncryption() {
        return usedForEncryption;
    }

    public boolean usedForDecryption() {
        return usedForDecryption;
    }

    public static IFMEEncryptionKeyInfo decodeFrom(Node objectNode) {
        FMEEncryptionKeyInfo object = null;
        Node node = objectNode.selectSingleNode("./" + kXml_Element);
        if (node != null) {
            object = new FMEEncryptionKeyInfo(node);
        }
        return object;
    }

    public static List<IFMEEncryptionKeyInfo> decodeListFrom(Node objectNode) {
        List<IFMEEncryptionKeyInfo> keyInfos = new ArrayList<IFMEEncryptionKeyInfo>();
        // With no matching children the result is an empty list, never null.
        List<Node> nodes = objectNode.selectNodes("./" + kXml_Element);
        for (Node node : nodes) {
            FMEEncryptionKeyInfo keyInfo = new FMEEncryptionKeyInfo(node);
            keyInfos.add(keyInfo);
        }
        return keyInfos;
    }

    private static Element addElement(IFMEEncryptionKeyInfo obj, Element root) {
        Element elem = root.addElement(kXml_Element);
        elem.addAttribute(kXml_Name, obj.name());
        elem.addAttribute(kXml_UsedForEncryption, String.valueOf(obj
                .usedForEncryption()));
        elem.addAttribute(kXml_UsedForDecryption, String.valueOf(obj
                .usedForDecryption()));
        return elem;
    }

    public void encodeTo(Element root) {
        addElement(this, root);
    }

}
