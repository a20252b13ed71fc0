/*
 * Holds an archive-file cleanup task: a source location, destination locations, a compression
 * flag, a file filter and a maximum file age, on top of the common fields kept by FMECleanupTask.
 * It is built either from explicit values or from a dom4j node. It is written back to XML as an
 * ARCHIVEFILETASK element whose task-specific attribute names match the ones the node constructor
 * reads.
 */
package COM.elrolix.fmeserver.api.cleanup;

import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

public class FMEArchiveFileTask extends FMECleanupTask implements IFMEArchiveFileTask, IFMEServerMessageConstants
{

  private IFMELocation       source_;
  private List<IFMELocation> destinations_;
  private boolean            compressFiles_;
  private String             fileFilter_;
  private long               maxFileAge_;

  public FMEArchiveFileTask(String category, String name, String description, boolean isEnabled, IFMELocation source, List<IFMELocation> destinations, boolean compressFiles, String fileFilter, long maxFileAge)
  {
    super(category, name, description, isEnabled);

    source_ = source;
    // The caller's list is stored as is, not copied, and getDestinations returns that same list.
    destinations_ = destinations;
    compressFiles_ = compressFiles;
    fileFilter_ = fileFilter;
    maxFileAge_ = maxFileAge;
  }

  public FMEArchiveFileTask(Node node)
  { 
    super(node);

    source_ = FMELocation.getSourceFromNode(node);
    destinations_ = FMELocation.getDestinationsFromNode(node);
    // Only the text "true", in any case, yields true; maxFileAge must parse as a decimal long or
    // NumberFormatException is thrown.
    compressFiles_ = Boolean.valueOf(node.valueOf("@compressFiles")).booleanValue();
    fileFilter_ = node.valueOf("@fileFilter");
    maxFileAge_ = Long.valueOf(node.valueOf("@maxFileAge")).longValue();
  }

  @Override
  public IFMELocation getSource()
  {
    return source_;
  }

  @Override
  public List<IFMELocation> getDestinations()
  {
    return destinations_;
  }

  @Override
  public boolean getCompressFiles()
  {
    return compressFiles_;
  }

  @Override
  public String getFileFilter()
  {
    return fileFilter_;
  }

  @Override
  public long getMaxFileAge()
  {
    return maxFileAge_;
  }

  /**
   * Static and typed on the interface so any IFMEArchiveFileTask implementation can be encoded;
   * encodeTo passes this.
   */
  static Element addElement(IFMEArchiveFileTask task, Element root)
  {
    Element elem = root.addElement("ARCHIVEFILETASK");

    elem.addAttribute("category", task.getCategory());
    elem.addAttribute("name", task.getName());
    elem.addAttribute("description", task.getDescription());
    elem.addAttribute("is_enabled", String.valueOf(task.getIsEnabled()));

    FMELocation.addSourceElement(task.getSource(), elem);

    elem.addAttribute("fileFilter", task.getFileFilter());
    elem.addAttribute("maxFileAge", String.valueOf(task.getMaxFileAge()));

    FMELocation.addDestinationsElement(task.getDestinations(), elem);
    
    elem.addAttribute("compressFiles", String.valueOf(task.getCompressFiles()));
    
    return elem;
  }

  public Type getType() { return Type.ArchiveFile; }

  @Override
  public void encodeTo(Element root)
  {
    addElement(this, root);
  }
}
