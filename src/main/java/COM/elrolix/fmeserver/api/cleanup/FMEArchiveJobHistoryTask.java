/*
 * Holds a job-history archiving task: destination locations, a compression flag and a maximum job
 * age, on top of FMECleanupTask's common fields. It can be built from values or from a dom4j node,
 * and it is encoded as an ARCHIVEJOBHISTORYTASK element. Unlike the archive-file task, it has no
 * source location or file filter.
 */
package COM.elrolix.fmeserver.api.cleanup;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

public class FMEArchiveJobHistoryTask extends FMECleanupTask implements IFMEArchiveJobHistoryTask
{

  /**
   * The caller's list is stored and returned as is.
   */
  private List<IFMELocation> dest_;
  private boolean            compressFiles_;
  private long               maxJobAge_;

  public FMEArchiveJobHistoryTask(String category, String name, String description, boolean isEnabled, List<IFMELocation> dest, boolean compressFiles, long maxJobAge)
  {
    super(category, name, description, isEnabled);

    dest_ = dest;
    compressFiles_ = compressFiles;
    maxJobAge_ = maxJobAge;
  }

  public FMEArchiveJobHistoryTask(Node node)
  {
    super(node);

    // Reads the same attribute names addElement writes; a maxJobAge that is not a decimal long
    // throws NumberFormatException.
    dest_ = FMELocation.getDestinationsFromNode(node);
    compressFiles_ = Boolean.valueOf(node.valueOf("@compressFiles")).booleanValue();
    maxJobAge_ = Long.valueOf(node.valueOf("@maxJobAge")).longValue();
  }

  @Override
  public List<IFMELocation> getDestinations()
  {
    return dest_;
  }

  @Override
  public boolean getCompressFiles()
  {
    return compressFiles_;
  }

  @Override
  public long getMaxJobAge()
  {
    return maxJobAge_;
  }

  static Element addElement(IFMEArchiveJobHistoryTask task, Element root)
  {
    Element elem = root.addElement("ARCHIVEJOBHISTORYTASK");

    elem.addAttribute("category", task.getCategory());
    elem.addAttribute("name", task.getName());
    elem.addAttribute("description", task.getDescription());
    elem.addAttribute("is_enabled", String.valueOf(task.getIsEnabled()));

    FMELocation.addDestinationsElement(task.getDestinations(), elem);
    
    elem.addAttribute("compressFiles", String.valueOf(task.getCompressFiles()));
    elem.addAttribute("maxJobAge", String.valueOf(task.getMaxJobAge()));
    return elem;
  }

  public Type getType() { return Type.ArchiveJob; }

  @Override
  public void encodeTo(Element root)
  {
    addElement(this, root);
  }
}
