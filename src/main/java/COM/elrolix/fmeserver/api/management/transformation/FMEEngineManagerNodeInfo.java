/*
 * Holds the reported state of one engine manager node and converts it to and from a dom4j XML
 * element, with one attribute per field. Instances come either from the full constructor or from
 * an element passed to the Element constructor. decodeFrom and decodeListFrom find matching child
 * elements under a parent and hand each one to that constructor. encodeTo appends a new child to a
 * given root, writing values read through the getters, so string attributes carry the
 * prettyUpString form rather than the raw fields.
 */
package COM.elrolix.fmeserver.api.management.transformation;

import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.dom4j.Element;

public class FMEEngineManagerNodeInfo implements IFMEEngineManagerNodeInfo, IFMEServerMessageConstants {

    private String name;
    private Date modifiedDate;
    private Date expiryDate;
    private String status;
    private int timeout;
    private long expiry;
    private boolean isLeader;
    private int numStandardEngines;
    private int numDynamicEngines;
    private String currentJobRouterQueueNodeName;
    private String currentJobQueueQueueNodeName;

    /**
     * Stores every argument as given with no checks, so strings and dates may be null here and
     * only reach prettyUpString or fromDate when read or encoded.
     */
    public FMEEngineManagerNodeInfo(String name, Date modifiedDate, Date expiryDate, String status, int timeout, long expiry,
            boolean isLeader, int numStandardEngines, int numDynamicEngines, String currentJobRouterQueueNodeName,
            String currentJobQueueQueueNodeName) {
        this.name = name;
        this.modifiedDate = modifiedDate;
        this.expiryDate = expiryDate;
        this.status = status;
        this.timeout = timeout;
        this.expiry = expiry;
        this.isLeader = isLeader;
        this.numStandardEngines = numStandardEngines;
        this.numDynamicEngines = numDynamicEngines;
        this.currentJobRouterQueueNodeName = currentJobRouterQueueNodeName;
        this.currentJobQueueQueueNodeName = currentJobQueueQueueNodeName;
    }


    /**
     * Reads each field from an attribute of the given element, with no fallback for missing
     * numeric attributes.
     */
    public FMEEngineManagerNodeInfo(Element node) {
        this.name = node.attributeValue(kXml_Name);
        this.modifiedDate = FMEServerUtils.toDate(node.attributeValue(kXml_ModifiedDate));
        this.expiryDate = FMEServerUtils.toDate(node.attributeValue(kXml_ExpiryDate));
        this.status = node.attributeValue(kXml_Status);
        // A missing or non-numeric attribute makes Integer.valueOf throw NumberFormatException,
        // which fails the whole decode; the same holds for the long and the two engine counts.
        this.timeout = Integer.valueOf(node.attributeValue(kXml_Timeout));
        this.expiry = Long.valueOf(node.attributeValue(kXml_Expiry));
        // Boolean.valueOf never throws: "true" or "TRUE" give true, while a missing attribute or
        // "yes" gives false.
        this.isLeader = Boolean.valueOf(node.attributeValue(kXml_IsLeader));
        this.numStandardEngines = Integer.valueOf(node.attributeValue(kXml_NumStandardEngines));
        this.numDynamicEngines = Integer.valueOf(node.attributeValue(kXml_NumDynamicEngines));
        this.currentJobRouterQueueNodeName = node.attributeValue(kXml_CurrentJobRouterQueueNodeName);
        this.currentJobQueueQueueNodeName = node.attributeValue(kXml_CurrentJobQueueQueueNodeName);
    }

    @Override
    public String getName() {
        // The stored name is kept raw, and the cleanup is applied on each read.
        return FMEServerUtils.prettyUpString(name);
    }

    @Override
    public Date getModifiedDate() {
        return modifiedDate;
    }

    @Override
    public Date getExpiryDate() {
        return expiryDate;
    }

    @Override
    public String getStatus() {
        return FMEServerUtils.prettyUpString(status);
    }

    @Override
    public int getTimeout() {
        return timeout;
    }

    @Override
    public long getExpiry() {
        return expiry;
    }

    @Override
    public boolean isLeader() {
        return isLeader;
    }

    @Override
    public int getNumStandardEngines() {
        return numStandardEngines;
    }

    @Override
    public int getNumDynamicEngines() {
        return numDynamicEngines;
    }

    @Override
    public String getCurrentJobRouterQueueNodeName() {
        return FMEServerUtils.prettyUpString(currentJobRouterQueueNodeName);
    }

    @Override
    public String getCurrentJobQueueQueueNodeName() {
        return FMEServerUtils.prettyUpString(currentJobQueueQueueNodeName);
    }

    @Override
    public void encodeTo(Element root) {
        // Passes this instance to the shared writer, so encoding always goes through the public
        // getters.
        addElement(this, root);
    }

    private static void addElement(IFMEEngineManagerNodeInfo ni, Element root) {
        Element elem = root.addElement(kXml_Element);
        elem.addAttribute(kXml_Name, ni.getName());
        // Dates are written with fromDate, the counterpart of the toDate call used when decoding,
        // so a written element can be read back by the Element constructor.
        elem.addAttribute(kXml_ModifiedDate, FMEServerUtils.fromDate(ni.getModifiedDate()));
        elem.addAttribute(kXml_ExpiryDate, FMEServerUtils.fromDate(ni.getExpiryDate()));
        elem.addAttribute(kXml_Status, ni.getStatus());
        // Numbers are written as decimal text, such as timeout 30 becoming "30", which the
        // decoding constructor parses back into 30.
        elem.addAttribute(kXml_Timeout, String.valueOf(ni.getTimeout()));
        elem.addAttribute(kXml_Expiry, String.valueOf(ni.getExpiry()));
        elem.addAttribute(kXml_IsLeader, String.valueOf(ni.isLeader()));
        elem.addAttribute(kXml_NumStandardEngines, String.valueOf(ni.getNumStandardEngines()));
        elem.addAttribute(kXml_NumDynamicEngines, String.valueOf(ni.getNumDynamicEngines()));
        // A null node name leaves the attribute out, so decoding reads it back as null.
        elem.addAttribute(kXml_CurrentJobRouterQueueNodeName, ni.getCurrentJobRouterQueueNodeName());
        elem.addAttribute(kXml_CurrentJobQueueQueueNodeName, ni.getCurrentJobQueueQueueNodeName());
    }

    /**
     * The tag and attribute names are shared by the writer and the decoding constructor, so
     * changing one changes the XML format in both directions.
     */
    private static final String kXml_Element = "ENGINEMGRNODEINFO";
    private static final String kXml_Name = "name";
    private static final String kXml_ModifiedDate = "modifiedDate";
    private static final String kXml_ExpiryDate = "expiryDate";
    private static final String kXml_Status = "status";
    private static final String kXml_Timeout = "timeout";
    private static final String kXml_Expiry = "expiry";
    private static final String kXml_IsLeader = "isLeader";
    private static final String kXml_NumStandardEngines = "numStandardEngines";
    private static final String kXml_NumDynamicEngines = "numDynamicEngines";
    private static final String kXml_CurrentJobRouterQueueNodeName = "currJobRouterQNodeName";
    private static final String kXml_CurrentJobQueueQueueNodeName = "currJobQueueQNodeName";

    /**
     * dom4j's element(name) returns only the first direct child with that tag, so later siblings
     * are ignored, and a parent without one yields null instead of an exception.
     */
    public static IFMEEngineManagerNodeInfo decodeFrom(Element objectNode) {
        return Optional
                .ofNullable(objectNode.element(kXml_Element))
                .map(FMEEngineManagerNodeInfo::new)
                .orElse(null);
    }

    /**
     * Decodes every direct child with the tag in document order and returns an empty list when
     * there are none; one child with a bad numeric attribute fails the whole list.
     */
    public static List<IFMEEngineManagerNodeInfo> decodeListFrom(Element objectNode) {
        return objectNode
                .elements(kXml_Element)
                .stream()
                .map(FMEEngineManagerNodeInfo::new)
                .collect(Collectors.toList());
    }
}
