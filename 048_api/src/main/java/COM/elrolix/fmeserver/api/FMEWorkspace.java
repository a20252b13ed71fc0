/*
 * Holds the metadata of one workspace and moves it to and from a WORKSPACE_DEFINITIONS XML
 * element. The node constructor reads the attributes, decodes the free-text ones with WWJDParser,
 * splits the parsed datasets into source and destination lists, and gathers each side's feature
 * types. addElement writes the same attributes back through the interface getters and encodes the
 * same five text fields. The channel and resource helpers are used only by updatePropertyAccessor,
 * which sends an update request keyed by the workspace id.
 */
package COM.elrolix.fmeserver.api;

import COM.elrolix.utility.WWJDParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

public class FMEWorkspace implements IFMEWorkspace, IFMEServerMessageConstants
{
  /**
   * Both helpers are kept only for updatePropertyAccessor, which needs them non-null: the channel
   * builds and sends the request, and the resource helper supplies the error message.
   */
  private IFMEServerChannel channelHelper_ = null;
  private FMEServerResourceHelper resourceHelper_ = null;

  /**
   * Server-side id with no getter here; it is read only by addElement, through its cast, and by
   * updatePropertyAccessor.
   */
  private long id_;

  private String name_ = null;
  private String title_ = null;
  private String description_ = null;
  private boolean isEnabled_;

  private long fileSize_;

  private String category_ = null;
  private String requirements_ = null;
  private String requirementsKeyword_ = null;
  private String usage_ = null;
  private String history_ = null;
  private String lastSaveDate_ = null;
  private String lastSaveBuild_ = null;
  private long buildNum_;
  private String legalTermsConditions_ = null;

  private String userName_ = null;
  private Date lastPublishDate_ = null;
  private boolean isVersioned_;

  /**
   * The node constructor derives the feature type lists from the datasets, while the
   * field-by-field constructor takes all five lists as given, with no check that they agree.
   */
  private ArrayList<IFMEDataset> destinationDatasets_;
  private ArrayList<IFMEFeatureType> destinationFeatureTypes_;
  private ArrayList<IFMEParameter> parameters_;
  private ArrayList<IFMEDataset> sourceDatasets_;
  private ArrayList<IFMEFeatureType> sourceFeatureTypes_;

  private ArrayList<IFMEResource> resources_;
  private IFMEPropertyAccessor propAcc_ = null;

  /**
   * Stores every argument as is, with no copies and no null checks, so the caller's lists become
   * this workspace's lists.
   */
  public FMEWorkspace(IFMEServerChannel channelHelper, FMEServerResourceHelper resourceHelper,
    long id, String name, String title,
                      String description, boolean isEnabled,
                      long fileSize, String category, String requirements, String requirementsKeyword,
                      String usage, String history, String lastSaveDate, String lastSaveBuild,
                      long buildNum, String legalTermsConditions, String userName, Date lastPublishDate,
                      boolean isVersioned, ArrayList<IFMEDataset> destinationDatasets,
                      ArrayList<IFMEFeatureType> destinationFeatureTypes, ArrayList<IFMEParameter> parameters,
                      ArrayList<IFMEDataset> sourceDatasets, ArrayList<IFMEFeatureType> sourceFeatureTypes,
                      IFMEPropertyAccessor propAcc, ArrayList<IFMEResource> resources)
  {
    channelHelper_ = channelHelper;
    resourceHelper_ = resourceHelper;

    id_ = id;

    name_ = name;
    title_ = title;
    description_ = description;
    isEnabled_ = isEnabled;

    fileSize_ = fileSize;

    category_ = category;
    requirements_ = requirements;
    requirementsKeyword_ = requirementsKeyword;
    usage_ = usage;
    history_ = history;
    lastSaveDate_ = lastSaveDate;
    lastSaveBuild_ = lastSaveBuild;
    buildNum_ = buildNum;
    legalTermsConditions_ = legalTermsConditions;

    userName_ = userName;
    lastPublishDate_ = lastPublishDate;
    isVersioned_ = isVersioned;

    destinationDatasets_ = destinationDatasets;
    destinationFeatureTypes_ = destinationFeatureTypes;
    parameters_ = parameters;
    sourceDatasets_ = sourceDatasets;
    sourceFeatureTypes_ = sourceFeatureTypes;

    propAcc_ = propAcc;
    resources_ = resources;
  }

  public FMEWorkspace(IFMEServerChannel channelHelper, FMEServerResourceHelper resourceHelper,
    Node node)
  {
    channelHelper_ = channelHelper;
    resourceHelper_ = resourceHelper;

    // Numeric attributes go through Long.valueOf, so a missing or non-numeric workspace_id,
    // filesize or buildnumber throws NumberFormatException and no workspace is built.
    id_ = Long.valueOf(node.valueOf("@workspace_id"));

    // Boolean.valueOf yields true only for "true" in any letter case, so a missing is_enabled or
    // isversioned attribute reads as false.
    isEnabled_ = Boolean.valueOf(node.valueOf("@is_enabled"));

    name_ = node.valueOf("@name");
    title_ = node.valueOf("@title");
    // The free-text fields description, requirements, usage, history and legaltermsconditions are
    // WWJD-decoded here; addElement encodes exactly these five, so they round-trip.
    description_ = WWJDParser.wwjdDecode(node.valueOf("@description"));

    fileSize_ = Long.valueOf(node.valueOf("@filesize"));

    category_ = node.valueOf("@category");
    requirements_ = WWJDParser.wwjdDecode(node.valueOf("@requirements"));
    requirementsKeyword_ = node.valueOf("@requirementskeyword");
    usage_ = WWJDParser.wwjdDecode(node.valueOf("@usage"));
    history_ = WWJDParser.wwjdDecode(node.valueOf("@history"));
    lastSaveDate_ = node.valueOf("@lastsavedate");
    lastSaveBuild_ = node.valueOf("@lastsavebuild");
    buildNum_ = Long.valueOf(node.valueOf("@buildnumber"));
    legalTermsConditions_ = WWJDParser.wwjdDecode(node.valueOf("@legaltermsconditions"));
    userName_ = node.valueOf("@username");
    lastPublishDate_ = FMEServerUtils.parseDateValue(node.valueOf("@lastpublishdate"));

    isVersioned_ = Boolean.valueOf(node.valueOf("@isversioned"));

    // Datasets arrive as one list and are split by isSource while keeping their order; for example
    // source A, destination B, source C give sources [A, C] and destinations [B].
    ArrayList<IFMEDataset> allDatasets = FMEDataset.getDatasetsFromNode(channelHelper,
      resourceHelper, node);

    sourceDatasets_ = new ArrayList<IFMEDataset>();
    destinationDatasets_ = new ArrayList<IFMEDataset>();

    for (IFMEDataset dataset: allDatasets)
    {
      if (dataset.isSource())
      {
        sourceDatasets_.add(dataset);
      }
      else
      {
        destinationDatasets_.add(dataset);
      }
    }

    // Set up source & destination feature type lists
    sourceFeatureTypes_ = new ArrayList<IFMEFeatureType>();

    // Each side's feature types are its datasets' lists joined in dataset order, so this must run
    // after the split above.
    for (IFMEDataset aSourceDatasets_ : sourceDatasets_)
    {
      sourceFeatureTypes_.addAll(aSourceDatasets_.getFeatureTypes());
    }

    destinationFeatureTypes_ = new ArrayList<IFMEFeatureType>();

    for (IFMEDataset aDestinationDatasets_ : destinationDatasets_)
    {
      destinationFeatureTypes_.addAll(aDestinationDatasets_.getFeatureTypes());
    }

    // Parameters, the property accessor and resources are read from this same node, independently
    // of the datasets.
    parameters_ = FMEParameter.getParametersFromNode(node);
    propAcc_ = FMEPropertyAccessor.getPropertyAccessorFromNode(node);
    resources_ = FMEResource.getResourcesFromNode(node);
  }

  /**
   * String getters pass the stored value through prettyUpString, so what they return may differ
   * from the raw field; getUserName is the one String getter that returns its field directly.
   */
  public String getName()
  {
    return FMEServerUtils.prettyUpString(name_);
  }

  public String getTitle()
  {
    return FMEServerUtils.prettyUpString(title_);
  }

  public String getDescription()
  {
    return FMEServerUtils.prettyUpString(description_);
  }

  public boolean getIsEnabled()
  {
    return isEnabled_;
  }

  /**
   * List getters return the stored lists themselves, not copies, so a caller's changes show up in
   * this workspace.
   */
  public ArrayList<IFMEParameter> getParameters()
  {
    return parameters_;
  }

  public ArrayList<IFMEDataset> getSourceDatasets()
  {
    return sourceDatasets_;
  }

  public ArrayList<IFMEDataset> getDestinationDatasets()
  {
    return destinationDatasets_;
  }

  public ArrayList<IFMEFeatureType> getSourceFeatureTypes()
  {
    return sourceFeatureTypes_;
  }

  public ArrayList<IFMEFeatureType> getDestinationFeatureTypes()
  {
    return destinationFeatureTypes_;
  }

  public IFMEPropertyAccessor getPropertyAccessor()
  {
    return this.propAcc_;
  }

  public ArrayList<IFMEResource> getResources()
  {
    return this.resources_;
  }

  public long getFileSize()
  {
    return fileSize_;
  }

  /**
   * Reads only the first WORKSPACE_DEFINITIONS child and returns null when there is none, so
   * callers must check the result.
   */
  public static IFMEWorkspace getWorkspaceFromNode(IFMEServerChannel channelHelper,
    FMEServerResourceHelper resourceHelper, Node workspaceNode)
  {
    FMEWorkspace workspace = null;

    Node node = workspaceNode.selectSingleNode("./WORKSPACE_DEFINITIONS");

    if (node != null)
    {
      workspace = new FMEWorkspace(channelHelper, resourceHelper, node);
    }

    return workspace;
  }

  /**
   * Builds one workspace per WORKSPACE_DEFINITIONS child in document order, and returns an empty
   * list when there are none.
   */
  public static ArrayList<IFMEWorkspace> getWorkspacesFromNode(IFMEServerChannel channelHelper,
    FMEServerResourceHelper resourceHelper, Node workspacesNode)
  {
    ArrayList<IFMEWorkspace> workspaces = new ArrayList<IFMEWorkspace>();
    List<Node> nodes = workspacesNode.selectNodes("./WORKSPACE_DEFINITIONS");

    for (Node node : nodes)
    {
      FMEWorkspace workspace = new FMEWorkspace(channelHelper, resourceHelper, node);
      workspaces.add(workspace);
    }

    return workspaces;
  }

  /**
   * The cast requires the argument to be an FMEWorkspace, because the id lives in a private field
   * and not on the interface; any other IFMEWorkspace throws ClassCastException.
   */
  static Element addElement(IFMEWorkspace workspace, Element root)
  {
    FMEWorkspace baseWorkspace = (FMEWorkspace) workspace;
    return addElement(baseWorkspace.id_, workspace, root);
  }

  /**
   * Takes the id separately so any IFMEWorkspace can be written under a chosen id. Values come
   * from the getters, so the written strings are the prettyUpString results rather than the raw
   * fields.
   */
  static Element addElement(long workspaceID, IFMEWorkspace workspace, Element root)
  {
    Element elem = root.addElement("WORKSPACE_DEFINITIONS");

    elem.addAttribute("workspace_id", String.valueOf(workspaceID));
    elem.addAttribute("is_enabled", String.valueOf(workspace.getIsEnabled()));

    elem.addAttribute("name", workspace.getName());
    elem.addAttribute("title", workspace.getTitle());
    elem.addAttribute("description", WWJDParser.wwjdEncode(workspace.getDescription()));

    elem.addAttribute("filesize", String.valueOf(workspace.getFileSize()));

    elem.addAttribute("category", workspace.getCategory());
    elem.addAttribute("requirements", WWJDParser.wwjdEncode(workspace.getRequirements()));
    elem.addAttribute("requirementskeyword", workspace.getRequirementsKeyword());
    elem.addAttribute("usage", WWJDParser.wwjdEncode(workspace.getUsage()));
    elem.addAttribute("history", WWJDParser.wwjdEncode(workspace.getHistory()));
    elem.addAttribute("lastsavedate", workspace.getLastSaveDate());
    elem.addAttribute("lastsavebuild", workspace.getLastSaveBuild());
    elem.addAttribute("buildnumber", String.valueOf(workspace.getBuildNumber()));
    elem.addAttribute("legaltermsconditions", WWJDParser.wwjdEncode(workspace.getLegalTermsConditions()));

    elem.addAttribute("username", workspace.getUserName());
    elem.addAttribute("lastpublishdate", FMEServerUtils.formatDate(workspace.getLastPublishDate()));

    elem.addAttribute("isversioned", String.valueOf(workspace.getIsVersioned()));

    // Destination datasets are written before source ones; on reading they are split again by
    // isSource, so this order does not decide which list each one lands in.
    List<IFMEDataset> datasets = new ArrayList<IFMEDataset>();

    if (workspace.getDestinationDatasets() != null)
    {
      datasets.addAll(workspace.getDestinationDatasets());
    }

    if (workspace.getSourceDatasets() != null)
    {
      datasets.addAll(workspace.getSourceDatasets());
    }

    for (IFMEDataset dataset: datasets)
    {
      FMEDataset.addElement(dataset, elem);
    }

    // Null parameter, accessor and resource values are skipped, and no child elements are written
    // for them.
    if (workspace.getParameters() != null)
    {
      for (IFMEParameter parameter: workspace.getParameters())
      {
        FMEParameter.addElement(parameter, elem);
      }
    }

    if (workspace.getPropertyAccessor() != null)
    {
      FMEPropertyAccessor.addElement(workspace.getPropertyAccessor(), elem);
    }

    if (workspace.getResources() != null)
    {
      for (IFMEResource resource: workspace.getResources())
      {
        FMEResource.addElement(resource, elem);
      }
    }

    return elem;
  }

  public String getCategory()
  {
    return FMEServerUtils.prettyUpString(category_);
  }

  public String getRequirements()
  {
    return FMEServerUtils.prettyUpString(requirements_);
  }

  public String getRequirementsKeyword()
  {
    return FMEServerUtils.prettyUpString(requirementsKeyword_);
  }

  public String getUsage()
  {
    return FMEServerUtils.prettyUpString(usage_);
  }

  public String getHistory()
  {
    return FMEServerUtils.prettyUpString(history_);
  }

  public String getLastSaveDate()
  {
    return FMEServerUtils.prettyUpString(lastSaveDate_);
  }

  public String getLastSaveBuild()
  {
    return FMEServerUtils.prettyUpString(lastSaveBuild_);
  }

  public long getBuildNumber()
  {
    return buildNum_;
  }

  public String getLegalTermsConditions()
  {
    return FMEServerUtils.prettyUpString(legalTermsConditions_);
  }

  public String getUserName()
  {
    return userName_;
  }

  public Date getLastPublishDate()
  {
    return lastPublishDate_;
  }

  /**
   * Appends this workspace as a new WORKSPACE_DEFINITIONS child of root, under its own id.
   */
  public void encodeTo(Element root)
  {
    addElement(this, root);
  }

  public boolean getIsVersioned()
  {
    return isVersioned_;
  }

  /**
   * Throws before any request is sent when the argument is null. It sends
   * REP_UPDATE_WORKSPACEPROPERTYACCESSOR with this workspace's id and the given accessor, but
   * leaves propAcc_ unchanged, so getPropertyAccessor keeps returning the value read at
   * construction.
   */
  public void updatePropertyAccessor(IFMEPropertyAccessor propertyAccessor) throws
    FMEServerException
  {
    if (propertyAccessor == null)
    {
      throw new FMEServerException(
        resourceHelper_.getMessage("QSInvalidParameter", "propertyAccessor", null));
    }

    IFMEServerRequestMessage request =
      channelHelper_.createRequestMessage("REP_UPDATE_WORKSPACEPROPERTYACCESSOR");
    request.appendString("workspaceID", String.valueOf(id_));
    request.append("propertyAccessorObject", propertyAccessor);

    channelHelper_.genericRequest(request);
  }
}
