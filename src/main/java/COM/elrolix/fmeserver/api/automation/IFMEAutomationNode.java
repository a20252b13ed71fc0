/*
 * Contract for one automation canvas node: identity, type, x and y position, enabled flag, ports,
 * parameters, encrypted keys, properties and an optional retry policy, with a setter only for the
 * enabled flag.
 */
package COM.elrolix.fmeserver.api.automation;

import COM.elrolix.fmeserver.api.IEncodable;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public interface IFMEAutomationNode extends IEncodable {
	UUID getId();
	String getName();
	String getDescription();
	NodeType getType();
	double getX();
	double getY();
	boolean getEnabled();
	void setEnabled(boolean enabled);
	List<IFMEAutomationPort> getPorts();
	
	Map<String, String> getParameters();
	List<String> getEncrypted();
	Map<String, String> getProperties();
	Optional<IFMERetryPolicy> getRetryPolicy();
	
	public enum NodeType {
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
		Webhook,
		Template,
		Manual,
		Merge
	}
}
