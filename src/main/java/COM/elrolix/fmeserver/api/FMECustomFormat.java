/*
 * Holds the metadata of a custom format and converts it to and from a CUSTOMFORMAT XML element.
 * That metadata covers its texts, file size, save and build details, publishing user, versioning
 * flag, resources and property accessor. Objects come from three value constructors, where the
 * shorter two delegate to the full one, or from the Node constructor, which reads back the
 * attributes and nested parts that addElement writes. addElement reads through the getters, so
 * most string attributes it writes are what prettyUpString returns rather than the raw fields.
 * Five free-text fields go through wwjdEncode when written and wwjdDecode when read; the rest are
 * plain attributes.
 */
package COM.elrolix.fmeserver.api;

import COM.elrolix.utility.WWJDParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.dom4j.Element;
import org.dom4j.Node;

public class FMECustomFormat implements IFMECustomFormat, IFMEServerMessageConstants {

  private String name_;

  private String title_;

  private String description_;

  /**
   * Stored as given and handed out as this same list by getResources; it is null when built by the
   * constructor that takes no resources.
   */
  private ArrayList<IFMEResource> resources_;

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

  /**
   * Null when no saving user ID is known, and addElement then leaves out the lastsaveuserid
   * attribute.
   */
  private UUID userID_ = null;

  private String userName_ = null;

  private Date lastPublishDate_;

  /**
   * Forced to false by the constructor taking a UUID; the Node constructor reads it from the
   * isversioned attribute.
   */
  private boolean isVersioned_;

  private IFMEPropertyAccessor propAcc_ = null;

  /**
	 * Creates a custom format from the passed-in values
	 */
  public FMECustomFormat(String name, String title, String description, long fileSize, String category, String requirements, String requirementsKeyword, String usage,
      String history, String lastSaveDate, String lastSaveBuild, long buildNum, String legalTermsConditions, String userName, Date lastPublishDate, boolean isVersioned,
      ArrayList<IFMEResource> resources, IFMEPropertyAccessor propAcc) {
    name_ = name;
    title_ = title;
    description_ = description;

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

    resources_ = resources;

    propAcc_ = propAcc;

  }

  /**
   * Form the server builds from a repository row: the last saving user is given by ID (may be
   * null) and name, and the format is not versioned.
   */
  public FMECustomFormat(String name, String title, String description, long fileSize, String category, String requirements, String requirementsKeyword, String usage,
      String history, String lastSaveDate, String lastSaveBuild, long buildNum, String legalTermsConditions, UUID userID, String userName, Date lastPublishDate,
      ArrayList<IFMEResource> resources, IFMEPropertyAccessor propAcc) {
    // The full constructor has no user ID parameter, so this form passes false for isVersioned and
    // sets the ID after delegating.
    this(name, title, description, fileSize, category, requirements, requirementsKeyword, usage, history, lastSaveDate, lastSaveBuild, buildNum,
        legalTermsConditions, userName, lastPublishDate, false, resources, propAcc);
    userID_ = userID;
  }

  /**
   * Form a parsed custom format file gives: no user and no resources.
   */
  public FMECustomFormat(String name, String title, String description, long fileSize, String category, String requirements, String requirementsKeyword, String usage,
      String history, String lastSaveDate, String lastSaveBuild, long buildNum, String legalTermsConditions, Date lastPublishDate, IFMEPropertyAccessor propAcc) {
    // Passes null for both user name and resources, and userID_ keeps its null default, so
    // getResources returns null and addElement writes no resources.
    this(name, title, description, fileSize, category, requirements, requirementsKeyword, usage, history, lastSaveDate, lastSaveBuild, buildNum,
        legalTermsConditions, null, null, lastPublishDate, null, propAcc);
  }

  /**
	 * Builds a custom format from an xml description
	 */
  public FMECustomFormat(Node node) {
    name_ = node.valueOf("@name");
    title_ = node.valueOf("@title");

    description_ = WWJDParser.wwjdDecode(node.valueOf("@description"));

    // An absent attribute reads as an empty string, so a missing or non-numeric filesize makes
    // Long.valueOf throw NumberFormatException; the buildnumber read below fails the same way.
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
    String userID = node.valueOf("@lastsaveuserid");
    // An empty value maps back to the null that addElement signals by leaving the attribute out;
    // any other value must be a UUID string, or UUID.fromString throws IllegalArgumentException.
    userID_ = userID.isEmpty() ? null : UUID.fromString(userID);
    lastPublishDate_ = FMEServerUtils.parseDateValue(node.valueOf("@lastpublishdate"));
    // Boolean.valueOf yields true only for "true" in any letter case, so a missing attribute means
    // false.
    isVersioned_ = Boolean.valueOf(node.valueOf("@isversioned"));

    // Resources and the property accessor are looked up under this CUSTOMFORMAT element itself,
    // which is where addElement nests them.
    resources_ = FMEResource.getResourcesFromNode(node);

    propAcc_ = FMEPropertyAccessor.getPropertyAccessorFromNode(node);
  }

  /**
	 * @see IFMECustomFormat#getName()
	 */
  public String getName() {
    return FMEServerUtils.prettyUpString(name_);
  }

  /**
	 * @see IFMECustomFormat#getTitle()
	 */
  public String getTitle() {
    return FMEServerUtils.prettyUpString(title_);
  }

  /**
	 * @see IFMECustomFormat#getDescription()
	 */
  public String getDescription() {
    return FMEServerUtils.prettyUpString(description_);
  }

  /**
	 * @see IFMECustomFormat#getResources()
	 */
  public ArrayList<IFMEResource> getResources() {
    return resources_;
  }

  /**
	 * @see COM.elrolix.fmeserver.api.IFMECustomFormat#getFileSize()
	 */
  public long getFileSize() {
    return fileSize_;
  }

  /**
	 * Static utility to parse out a custom format xml definition from an xml document
	 */
  static public ArrayList<IFMECustomFormat> getCustomFormatsFromNode(Node customFormatNodes) {
    ArrayList<IFMECustomFormat> customFormats = new ArrayList<IFMECustomFormat>();

    // Only direct CUSTOMFORMAT children are taken, in document order; a node without any gives an
    // empty list.
    List<Node> nodes = customFormatNodes.selectNodes("./CUSTOMFORMAT");

    for (Node node : nodes) {
      FMECustomFormat customFormat = new FMECustomFormat(node);
      customFormats.add(customFormat);
    }
    return customFormats;
  }

  /**
	 * Static utility to parse a single custom format from an xml node.
	 * 
	 * @return a newly constructed custom format
	 */
  static public IFMECustomFormat getCustomFormatFromNode(Node customFormatNode) {
    FMECustomFormat customFormat = null;
    // Returns null when there is no direct CUSTOMFORMAT child, and parses only the first one when
    // there are several.
    Node node = customFormatNode.selectSingleNode("./CUSTOMFORMAT");
    if (node != null) {
      customFormat = new FMECustomFormat(node);
    }
    return customFormat;
  }

  /**
	 * Put a custom format xml fragment under the xml element root
	 * 
	 * @param cf
	 *            The custom format to convert
	 * @param root
	 *            The root element to add the fragment to
	 * @return The element of the new fragment
	 */
  static Element addElement(IFMECustomFormat cf, Element root) {
    Element elem = root.addElement("CUSTOMFORMAT");
    elem.addAttribute("name", cf.getName());
    elem.addAttribute("title", cf.getTitle());
    // The fields encoded here are the ones the Node constructor decodes: description,
    // requirements, usage, history and legal terms.
    elem.addAttribute("description", WWJDParser.wwjdEncode(cf.getDescription()));
    elem.addAttribute("filesize", String.valueOf(cf.getFileSize()));
    elem.addAttribute("category", cf.getCategory());
    elem.addAttribute("requirements", WWJDParser.wwjdEncode(cf.getRequirements()));
    elem.addAttribute("requirementskeyword", cf.getRequirementsKeyword());
    elem.addAttribute("usage", WWJDParser.wwjdEncode(cf.getUsage()));
    elem.addAttribute("history", WWJDParser.wwjdEncode(cf.getHistory()));
    elem.addAttribute("lastsavedate", cf.getLastSaveDate());
    elem.addAttribute("lastsavebuild", cf.getLastSaveBuild());
    elem.addAttribute("buildnumber", String.valueOf(cf.getBuildNumber()));
    elem.addAttribute("legaltermsconditions", WWJDParser.wwjdEncode(cf.getLegalTermsConditions()));
    // getUserName returns the raw field, unlike the other string getters, so the user name is
    // written without going through prettyUpString.
    elem.addAttribute("username", cf.getUserName());
    if (cf.getUserID() != null)
      elem.addAttribute("lastsaveuserid", cf.getUserID().toString());
    elem.addAttribute("lastpublishdate", FMEServerUtils.formatDate(cf.getLastPublishDate()));
    elem.addAttribute("isversioned", String.valueOf(cf.getIsVersioned()));

    // Both nested parts are optional: a null accessor or a null resource list adds nothing, and
    // each resource gets its own child element.
    if (cf.getPropertyAccessor() != null) {
      FMEPropertyAccessor.addElement(cf.getPropertyAccessor(), elem);
    }

    if (cf.getResources() != null) {
      for (IFMEResource resource : cf.getResources()) {
        FMEResource.addElement(resource, elem);
      }
    }

    return elem;
  }

  public String getCategory() {
    return FMEServerUtils.prettyUpString(category_);
  }

  public String getRequirements() {
    return FMEServerUtils.prettyUpString(requirements_);
  }

  public String getRequirementsKeyword() {
    return FMEServerUtils.prettyUpString(requirementsKeyword_);
  }

  public String getUsage() {
    return FMEServerUtils.prettyUpString(usage_);
  }

  public String getHistory() {
    return FMEServerUtils.prettyUpString(history_);
  }

  public String getLastSaveDate() {
    return FMEServerUtils.prettyUpString(lastSaveDate_);
  }

  public String getLastSaveBuild() {
    return FMEServerUtils.prettyUpString(lastSaveBuild_);
  }

  public long getBuildNumber() {
    return buildNum_;
  }

  public String getLegalTermsConditions() {
    return FMEServerUtils.prettyUpString(legalTermsConditions_);
  }

  public IFMEPropertyAccessor getPropertyAccessor() {
    return propAcc_;
  }

  public String getUserName() {
    return userName_;
  }

  public UUID getUserID() {
    return userID_;
  }

  public Date getLastPublishDate() {
    return lastPublishDate_;
  }

  /**
   * Delegates to addElement, so a new CUSTOMFORMAT element is added as a child of root rather than
   * root itself being filled in.
   */
  public void encodeTo(Element root) {
    addElement(this, root);
  }

  public boolean getIsVersioned() {
    return isVersioned_;
  }

}
