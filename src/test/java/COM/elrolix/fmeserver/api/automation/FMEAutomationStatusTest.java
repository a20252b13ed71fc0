/*
 * Checks that an automation status encoded into an XML element decodes to the same type, messages
 * and node ID. The messages come back both as a list and joined with a comma and a space ("a, b").
 * A status built without a node decodes to an empty Optional, and an element with nothing encoded
 * decodes to null.
 */
package COM.elrolix.fmeserver.api.automation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Optional;
import java.util.UUID;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.Test;

class FMEAutomationStatusTest {

    @Test
    void decodesWhatItEncodes() {
        UUID nodeId = UUID.randomUUID();
        Element root = DocumentHelper.createElement("RESPONSE");
        new FMEAutomationStatus(IFMEAutomationStatus.Type.Error, nodeId, "a", "b").encodeTo(root);

        IFMEAutomationStatus status = FMEAutomationStatus.decodeFrom(root);
        assertEquals(IFMEAutomationStatus.Type.Error, status.getType());
        assertEquals(Arrays.asList("a", "b"), status.getMessages());
        assertEquals("a, b", status.getMessagesConcatenated());
        assertEquals(Optional.of(nodeId), status.getNodeId());

        Element noNode = DocumentHelper.createElement("RESPONSE");
        new FMEAutomationStatus(IFMEAutomationStatus.Type.Enabled).encodeTo(noNode);
        assertEquals(Optional.empty(), FMEAutomationStatus.decodeFrom(noNode).getNodeId());
        assertNull(FMEAutomationStatus.decodeFrom(DocumentHelper.createElement("RESPONSE")));
    }
}
