/*
 * Pairs a workspace summary with a service and reads or writes the pair as a WORKSPACE_SERVICE
 * element. The node constructor builds each part only when its child element is present and leaves
 * the other null, and addElement writes only the parts that are non-null, summary first.
 */
package COM.elrolix.fmeserver.api;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

public class FMEWorkspaceService implements IFMEWorkspaceService, IFMEServerMessageConstants
{
  private IFMEService service_ = null;
  private IFMEWorkspaceSummary workspaceSummary_ = null;

  public FMEWorkspaceService(IFMEService service, IFMEWorkspaceSummary wsSummary)
  {
    service_ = service;
    workspaceSummary_ = wsSummary;
  }

  /**
   * Either field stays null when its child element is absent, and only the first child of each
   * name is read.
   */
  public FMEWorkspaceService(IFMEServerChannel channelHelper, FMEServerResourceHelper resourceHelper, Node node)
  {
    Node descriptorNode = node.selectSingleNode("./WORKSPACE_SUMMARY");

    if (descriptorNode != null)
    {
      // The cast assumes the selected node is an Element, which holds for a named child element
      // selected by this path.
      workspaceSummary_ = new FMEWorkspaceSummary((Element) descriptorNode);
    }

    //  <SERVICE>...</SERVICE>
    Node serviceNode = node.selectSingleNode("./SERVICE");

    if (serviceNode != null)
    {
      service_ = new FMEService(channelHelper, resourceHelper, serviceNode);
    }
  }

  public IFMEWorkspaceSummary getWorkspaceSummary()
  {
    return workspaceSummary_;
  }

  public IFMEService getService()
  {
    return service_;
  }

  /**
   * Builds one entry per WORKSPACE_SERVICE child in document order, and returns an empty list when
   * there are none.
   */
  public static ArrayList<IFMEWorkspaceService> getWorkspaceServicesFromNode(IFMEServerChannel channelHelper, FMEServerResourceHelper resourceHelper, Node workspaceServicesNode)
  {
    ArrayList<IFMEWorkspaceService> workspaceServices = new ArrayList<IFMEWorkspaceService>();
    List<Node> nodes = workspaceServicesNode.selectNodes("./WORKSPACE_SERVICE");

    for (Node node : nodes)
    {
      FMEWorkspaceService workspaceService = new FMEWorkspaceService(channelHelper, resourceHelper, node);
      workspaceServices.add(workspaceService);
    }

    return workspaceServices;
  }

  /**
   * Writes the summary before the service. Either is left out when null, as the node constructor
   * allows either child to be missing.
   */
  static Element addElement(IFMEWorkspaceService workspaceService, Element root)
  {
    Element elem = root.addElement("WORKSPACE_SERVICE");

    if (workspaceService.getWorkspaceSummary() != null)
    {
      FMEWorkspaceSummary.addElement(workspaceService.getWorkspaceSummary(), elem);
    }
    if (workspaceService.getService() != null)
    {
      FMEService.addElement(workspaceService.getService(), elem);
    }

    return elem;
  }

  public void encodeTo(Element root)
  {
    addElement(this, root);
  }
}
