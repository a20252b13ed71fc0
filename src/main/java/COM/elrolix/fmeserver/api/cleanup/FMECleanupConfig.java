/*
 * Holds cleanup settings: two intervals and two tiers, warning and critical, each with a
 * notification topic, a gigabyte threshold, a percent threshold and a CleanupConfigOp. A config
 * comes from the ten-value constructor or from a CLEANUP_CONFIG node via getCleanupConfigFromNode,
 * and its setters can change it later. addElement writes it back as a CLEANUP_CONFIG element,
 * using the same attribute names the node constructor reads. The object is mutable and does no
 * validation of its values.
 */
package COM.elrolix.fmeserver.api.cleanup;

import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import org.dom4j.Element;
import org.dom4j.Node;

public class FMECleanupConfig implements IFMECleanupConfig, IFMEServerMessageConstants
{
  /**
   * Interval units are not fixed here; both values are stored and encoded as given.
   */
  private long                watchInterval;
  private long                taskInterval;
  private String              warningNotificationTopic;
  private long                warningMinDiskSizeGigabyte;
  private long                warningMinDiskSizePercent;
  private CleanupConfigOp     warningOp;
  private String              criticalNotificationTopic;
  private long                criticalMinDiskSizeGigabyte;
  private long                criticalMinDiskSizePercent;
  private CleanupConfigOp     criticalOp;

  /**
   * Stores every argument unchanged; negative or out-of-range thresholds and null topics or ops
   * are accepted.
   */
  public FMECleanupConfig(long watchInterval, long taskInterval, String warningNotificationTopic, long warningMinDiskSizeGigabyte, long warningMinDiskSizePercent, CleanupConfigOp warningOp, 
                          String criticalNotificationTopic, long criticalMinDiskSizeGigabyte, long criticalMinDiskSizePercent, CleanupConfigOp criticalOp)
  {
    this.watchInterval                  = watchInterval;
    this.taskInterval                   = taskInterval;          
    this.warningNotificationTopic       = warningNotificationTopic;     
    this.warningMinDiskSizeGigabyte     = warningMinDiskSizeGigabyte;  
    this.warningMinDiskSizePercent      = warningMinDiskSizePercent;
    this.warningOp                      = warningOp;
    
    this.criticalNotificationTopic      = criticalNotificationTopic;
    this.criticalMinDiskSizeGigabyte    = criticalMinDiskSizeGigabyte;
    this.criticalMinDiskSizePercent     = criticalMinDiskSizePercent;
    this.criticalOp                     = criticalOp;
    
  }

  public FMECleanupConfig(Node node)
  {
    // Every numeric attribute must be a decimal long, or NumberFormatException is thrown and no
    // config is built.
    watchInterval                 = Long.valueOf(node.valueOf("@watchInterval")).longValue();
    taskInterval                  = Long.valueOf(node.valueOf("@taskInterval")).longValue();
    warningNotificationTopic      = node.valueOf("@warningNotificationTopic");
    warningMinDiskSizeGigabyte    = Long.valueOf(node.valueOf("@warningMinDiskSizeGigabyte")).longValue();
    warningMinDiskSizePercent     = Long.valueOf(node.valueOf("@warningMinDiskSizePercent")).longValue();
    // The op attribute must exactly match a CleanupConfigOp constant name, case included, or
    // valueOf throws IllegalArgumentException; a constant's name written in different case fails.
    warningOp                     = CleanupConfigOp.valueOf(node.valueOf("@warningOp"));
    criticalNotificationTopic     = node.valueOf("@criticalNotificationTopic");
    criticalMinDiskSizeGigabyte   = Long.valueOf(node.valueOf("@criticalMinDiskSizeGigabyte")).longValue();
    criticalMinDiskSizePercent    = Long.valueOf(node.valueOf("@criticalMinDiskSizePercent")).longValue();
    criticalOp                    = CleanupConfigOp.valueOf(node.valueOf("@criticalOp"));
  }

  @Override
  public long getWatchInterval()
  {
    return watchInterval;
  }

  @Override
  public long getTaskInterval()
  {
    return taskInterval;
  }

  @Override
  public String getWarningNotificationTopic()
  {
    return warningNotificationTopic;
  }

  @Override
  public long getWarningMinDiskSizeGigabyte()
  {
    return warningMinDiskSizeGigabyte;
  }

  @Override
  public long getWarningMinDiskSizePercent()
  {
    return warningMinDiskSizePercent;
  }

  @Override
  public CleanupConfigOp getWarningOp()
  {
    return warningOp;
  }

  @Override
  public String getCriticalNotificationTopic()
  {
    return criticalNotificationTopic;
  }

  @Override
  public long getCriticalMinDiskSizeGigabyte()
  {
    return criticalMinDiskSizeGigabyte;
  }

  @Override
  public long getCriticalMinDiskSizePercent()
  {
    return criticalMinDiskSizePercent;
  }

  @Override
  public CleanupConfigOp getCriticalOp()
  {
    return criticalOp;
  }

  /**
   * Setters only assign the field and send nothing; FMECleanupManager.updateCleanupConfig is the
   * shown path that passes a config to the server.
   */
  @Override
  public void setWatchInterval(long watchInterval)
  {
    this.watchInterval = watchInterval;
  }

  @Override
  public void setTaskInterval(long taskInterval)
  {
    this.taskInterval = taskInterval;
  }

  @Override
  public void setWarningNotificationTopic(String warningNotificationTopic)
  {
    this.warningNotificationTopic = warningNotificationTopic;
  }

  @Override
  public void setWarningMinDiskSizeGigabyte(long warningMinDiskSizeGigabyte)
  {
    this.warningMinDiskSizeGigabyte = warningMinDiskSizeGigabyte;
  }

  @Override
  public void setWarningMinDiskSizePercent(long warningMinDiskSizePercent)
  {
    this.warningMinDiskSizePercent = warningMinDiskSizePercent;
  }

  @Override
  public void setWarningOp(CleanupConfigOp warningOp)
  {
    this.warningOp = warningOp;
  }

  @Override
  public void setCriticalNotificationTopic(String criticalNotificationTopic)
  {
    this.criticalNotificationTopic = criticalNotificationTopic;
  }

  @Override
  public void setCriticalMinDiskSizeGigabyte(long criticalMinDiskSizeGigabyte)
  {
    this.criticalMinDiskSizeGigabyte = criticalMinDiskSizeGigabyte;
  }

  @Override
  public void setCriticalMinDiskSizePercent(long criticalMinDiskSizePercent)
  {
    this.criticalMinDiskSizePercent = criticalMinDiskSizePercent;
  }

  @Override
  public void setCriticalOp(CleanupConfigOp criticalOp)
  {
    this.criticalOp = criticalOp;
  }

  /**
   * Returns a IFMECleanupConfig object from the CLEANUP_CONFIG child of the
   * node.
   *
   * @return the config option object, or null if the node has none.
   */
  public static IFMECleanupConfig getCleanupConfigFromNode(Node objectNode)
  {
    FMECleanupConfig object = null;

    // The ./ prefix limits the search to direct children of objectNode, and selectSingleNode
    // returns the first match, so with two CLEANUP_CONFIG children only the first is read.
    Node node = objectNode.selectSingleNode("./CLEANUP_CONFIG");
    if (node != null) 
    {
      object = new FMECleanupConfig(node);
    }
    return object;
  }

  /**
   * Static and typed on the interface so any IFMECleanupConfig can be encoded; the ops are written
   * with String.valueOf, so the element holds their toString text.
   */
  static Element addElement(IFMECleanupConfig config, Element root)
  {
    Element elem = root.addElement("CLEANUP_CONFIG");

    // Numbers are written in decimal with String.valueOf, e.g. a watchInterval of 300 becomes
    // watchInterval="300", which the node constructor parses back to 300.
    elem.addAttribute("watchInterval", String.valueOf(config.getWatchInterval()));
    elem.addAttribute("taskInterval", String.valueOf(config.getTaskInterval()));
    elem.addAttribute("warningNotificationTopic", config.getWarningNotificationTopic());
    elem.addAttribute("warningMinDiskSizeGigabyte", String.valueOf(config.getWarningMinDiskSizeGigabyte()));
    elem.addAttribute("warningMinDiskSizePercent", String.valueOf(config.getWarningMinDiskSizePercent()));
    elem.addAttribute("warningOp", String.valueOf(config.getWarningOp()));
    
    elem.addAttribute("criticalNotificationTopic", config.getCriticalNotificationTopic());
    elem.addAttribute("criticalMinDiskSizeGigabyte", String.valueOf(config.getCriticalMinDiskSizeGigabyte()));
    elem.addAttribute("criticalMinDiskSizePercent", String.valueOf(config.getCriticalMinDiskSizePercent()));
    elem.addAttribute("criticalOp", String.valueOf(config.getCriticalOp()));
    
    return elem;
  }

  @Override
  public void encodeTo(Element root)
  {
    // Appends a new CLEANUP_CONFIG child to root on every call, so encoding twice into one root
    // gives two elements.
    addElement(this, root);
  }
}
