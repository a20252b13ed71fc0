/*
 * Extends the base task config with notification topics, an automation logging mode, an automation
 * name and a runtime user name, and encodes them into a NOTIFICATIONTASKCONFIG element. The
 * Element constructor lets the base class read the shared fields first. It then reads the TOPIC
 * children and the three attributes that addElement writes.
 */
package COM.elrolix.fmeserver.api.schedule;

import COM.elrolix.fmeserver.api.automation.FMEAutomationLoggingMode;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.dom4j.Element;

public class FMENotificationTaskConfig extends FMETaskConfig implements IFMENotificationTaskConfig 
{
    private List<String> topics_ = new ArrayList<String>();
    private final FMEAutomationLoggingMode loggingMode_;
    private final String automationName_;
    private final String runtimeUserName_;
    
    FMENotificationTaskConfig(final String category, final String name, final String description, 
            final List<String> topics, final FMEAutomationLoggingMode loggingMode, final String automationName, final String runtimeUserName) {
        super(category, name, description);
        // Copies the caller's topics into this object's own list, so later changes to the argument
        // do not show here; a null argument makes addAll throw NullPointerException.
        topics_.addAll(topics);
        loggingMode_ = loggingMode;
        automationName_ = automationName;
        runtimeUserName_ = runtimeUserName;
    }
    
    FMENotificationTaskConfig(final Element node) 
    {
        super(node);        
        topics_ = node.elements("TOPIC").stream().map(Element::getText).collect(Collectors.toList());
        // Enum.valueOf needs an exact constant name: a missing attribute throws
        // NullPointerException and an unknown name throws IllegalArgumentException.
        loggingMode_ = FMEAutomationLoggingMode.valueOf(node.attributeValue("automationLoggingMode"));
        automationName_ = node.attributeValue("automationName");
        runtimeUserName_ = node.attributeValue("runtimeUserName");
    }
    
    @Override
    public List<String> getTopics() {
        return topics_;
    }
    
    @Override
    public FMEAutomationLoggingMode getLoggingMode() {
        return loggingMode_;
    }
    
    @Override
    public String getAutomationName() {
        return automationName_;
    }
    
    @Override
    public String getRuntimeUserName() {
        return runtimeUserName_;
    }
    
    private static void addElement(final IFMENotificationTaskConfig taskConfig, final Element root) 
    {
        final Element node = root.addElement("NOTIFICATIONTASKCONFIG");        
        // The base fields go onto the same node as the subclass fields, which matches super(node)
        // reading them from that node in the Element constructor.
        FMETaskConfig.addElement(taskConfig, node);        
        for (String topic : taskConfig.getTopics()) {
            node.addElement("TOPIC").setText(topic);
        }
        // The mode is written with toString and read back with valueOf, so those two must agree
        // for the mode to round-trip.
        node.addAttribute("automationLoggingMode", taskConfig.getLoggingMode().toString());
        node.addAttribute("automationName", taskConfig.getAutomationName());
        node.addAttribute("runtimeUserName", taskConfig.getRuntimeUserName());
    }
        
    @Override
    public void encodeTo(final Element root) {
        addElement(this, root);
    }
}
