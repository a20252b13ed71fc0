/*
 * Keeps a notification task's topics beside the base task settings, reading them from an XML
 * node's TOPIC children and writing them under a NOTIFICATIONTASKCONFIG element.
 */
package COM.elrolix.fmeserver.api.schedule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

public class FMENotificationTaskConfig extends FMETaskConfig implements IFMENotificationTaskConfig{

	private List<String> topics_ = new ArrayList<String>();

	FMENotificationTaskConfig(String category, String name, String description, List<String> topics){
		super(category, name, description);
		// Topics are copied, so later changes to the caller's list are not seen here.
		topics_.addAll(topics);
	}

	FMENotificationTaskConfig(Node node){
		super(node);
		
		// The relative path matches only direct TOPIC children, and each one's text becomes one
		// topic, in document order.
		List<Node> elements = node.selectNodes("./TOPIC");
		Iterator<Node> it = elements.iterator();
		// Iterate through the topic elements getting the single topic text node
		while (it.hasNext()){
			Node item = it.next();
			topics_.add(item.getText());
		}
	}

	public List<String> getTopics(){
		return topics_;
	}

	private static void addElement(IFMENotificationTaskConfig taskConfig, Element root){
		Element node = root.addElement("NOTIFICATIONTASKCONFIG");
		// Base fields are written first, so TOPIC elements follow them in the new element.
		FMETaskConfig.addElement(taskConfig, node);
		List<String> names = taskConfig.getTopics();

		for (Iterator<String> iterator = names.iterator(); iterator.hasNext();){
			String name = (String) iterator.next();
			node.addElement("TOPIC").setText(name);
		}
	}

	public void encodeTo(Element root){
		addElement(this, root);
	}
}
