/*
 * Declares the read accessors of an automation node, with setEnabled as its only mutator. It
 * extends IEncodable so that a node can write itself into an XML element.
 */
package COM.elrolix.fmeserver.api.automation;

import COM.elrolix.fmeserver.api.IEncodable;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface IFMEAutomationNode extends IEncodable {
    public UUID getId();
    public String getName();
    public String getDescription();
    public NodeType getType();
    public double getX();
    public double getY();
    public boolean getEnabled();
    public void setEnabled(boolean bEnable);
    public List<IFMEAutomationPort> getPorts();
    public Map<String, String> getParameters();
    public List<String> getEncrypted();
    public Map<String, String> getProperties();

    /**
     * FMEAutomationNode writes these constant names to the type attribute and parses them back, so
     * renaming a constant changes the stored form.
     */
    public static enum NodeType {
	Trigger,
	Scheduler,
	Workspace,
	Sender,
	Annotation,
	Bookmark,
	Topic,
	Aggregator,
	Log,
	Filter,
	Webhook
    }
}
