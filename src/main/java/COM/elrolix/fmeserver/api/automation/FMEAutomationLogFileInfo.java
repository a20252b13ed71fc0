/*
 * Describes an automation log file by resource, path, name and byte size, and writes or reads it
 * as an AUTOMATION_LOGFILE_INFO XML element. Resource, name and size are stored as attributes,
 * while the path is the element's text. decodeFrom reads each value from the same place encodeTo
 * put it.
 */
package COM.elrolix.fmeserver.api.automation;

import org.dom4j.Element;
import org.dom4j.Node;

public class FMEAutomationLogFileInfo implements IFMEAutomationLogFileInfo {
    public FMEAutomationLogFileInfo(
            String resource,
            String path,
            String name,
            long size) {
        resource_ = resource;
        path_ = path;
        name_ = name;
        size_ = size;
    }

    public String getResource() {
        return resource_;
    }

    public String getPath() {
        return path_;
    }

    public String getName() {
        return name_;
    }

    public long getSize() {
        return size_;
    }

    public void encodeTo(Element root) {
        Element node = root.addElement("AUTOMATION_LOGFILE_INFO");
        node.addAttribute("resource", resource_);
        node.addAttribute("name", name_);
        node.addAttribute("size", Long.toString(size_));
        node.setText(path_);
    }

    public static IFMEAutomationLogFileInfo decodeFrom(Node root) {
        // The child element must be present and must carry a numeric size attribute; the Long from
        // Long.valueOf is unboxed into the long size.
        Element node = (Element) root.selectSingleNode("./AUTOMATION_LOGFILE_INFO");
        String resource = node.attributeValue("resource");
        String name = node.attributeValue("name");
        long size = Long.valueOf(node.attributeValue("size"));
        String path = node.getText();
        return new FMEAutomationLogFileInfo(resource, path, name, size);
    }

    private final String resource_;
    private final String path_;
    private final String name_;
    private final long size_;
}
