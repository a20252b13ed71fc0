/*
 * Represents a directed link between two automation nodes, made of its own UUID and the UUIDs of
 * its source and target. It maps links to and from AUTOMATION_LINK XML elements. encodeTo writes
 * one element, and decodeListFrom rebuilds every such element under a parent.
 */
package COM.elrolix.fmeserver.api.automation;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.dom4j.Element;
import org.dom4j.Node;

public class FMEAutomationLink implements IFMEAutomationLink {
    public FMEAutomationLink(
            UUID id,
            UUID fromId,
            UUID toId) {
        id_ = id;
        fromId_ = fromId;
        toId_ = toId;
    }

    /**
     * UUID.fromString throws IllegalArgumentException when an attribute is not a well-formed UUID,
     * and that aborts decoding of the whole list.
     */
    private FMEAutomationLink(Node node) {
        this(UUID.fromString(node.valueOf("@id")),
             UUID.fromString(node.valueOf("@fromId")),
             UUID.fromString(node.valueOf("@toId")));
    }

    public UUID getId() {
        return id_;
    }

    public UUID getFromId() {
        return fromId_;
    }

    public UUID getToId() {
        return toId_;
    }

    public void encodeTo(Element root) {
        Element node = root.addElement("AUTOMATION_LINK");
        node.addAttribute("id", id_.toString());
        node.addAttribute("fromId", fromId_.toString());
        node.addAttribute("toId", toId_.toString());
    }

    public static List<IFMEAutomationLink> decodeListFrom(Element root) {
        List<IFMEAutomationLink> links = new ArrayList<>();
        // dom4j returns a raw List here, hence the cast of each item to Node. Links come back in
        // document order, and if there are no matches the result is an empty list.
        List nodes = root.selectNodes("./AUTOMATION_LINK");
        for (Object o : nodes) {
            Node node = (Node) o;
            links.add(new FMEAutomationLink(node));
        }
        return links;
    }

    private final UUID id_;
    private final UUID fromId_;
    private final UUID toId_;
}
