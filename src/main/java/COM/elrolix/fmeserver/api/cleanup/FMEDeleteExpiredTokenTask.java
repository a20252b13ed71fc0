package COM.elrolix.fmeserver.api.cleanup;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 *  Implementation of the IFMEDeleteExpiredTokenTask interface
 */
public class FMEDeleteExpiredTokenTask extends FMECleanupTask implements IFMEDeleteExpiredTokenTask 
{

  /**
   * Builds a DeleteExpiredTokens task; maxExpiredTokenAge is stored as given, with no check
   * against zero or negative values.
   */
  public FMEDeleteExpiredTokenTask(String category, String name, String description, boolean isEnabled, long maxExpiredTokenAge)
  {
    super(category, name, description, isEnabled);
    
    maxExpiredTokenAge_ = maxExpiredTokenAge;
  }
  
  /**
   * 
   * Constructor used to decode from node
   */
  FMEDeleteExpiredTokenTask(Node node)
  {
    super(node);

    // The attribute must hold a decimal long. A missing attribute reads as an empty string, so
    // Long.valueOf throws NumberFormatException and decoding fails.
    maxExpiredTokenAge_ = Long.valueOf(node.valueOf("@"+kXml_MaxExpiredTokenAge));
  }

  /**
   * Return the maximum number of days that an expired token should be retained by the FMEServer.
   * <p>All expired tokens that are older than
   * this value are deleted by the associated task.
   *
   */ 
  public long getMaxExpiredTokenAge()
  {
    return maxExpiredTokenAge_;
  }

  private static final String   kXml_MaxExpiredTokenAge = "maxExpiredTokenAge";

  /**
   * Writes the age under kXml_MaxExpiredTokenAge, the same name the node constructor reads back.
   */
  private static void addElement(IFMEDeleteExpiredTokenTask task, Element root)
  {
    Element elem = root.addElement("DELETEEXPIREDTOKENTASK");
    elem.addAttribute("category", task.getCategory());
    elem.addAttribute("name", task.getName());
    elem.addAttribute("description", task.getDescription());
    elem.addAttribute("is_enabled", String.valueOf(task.getIsEnabled()) );
    elem.addAttribute(kXml_MaxExpiredTokenAge, String.valueOf(task.getMaxExpiredTokenAge()) );
  }
  public void encodeTo(Element root) { addElement(this, root); }
  public Type getType() { return Type.DeleteExpiredTokens; }

  private final long maxExpiredTokenAge_;
}
