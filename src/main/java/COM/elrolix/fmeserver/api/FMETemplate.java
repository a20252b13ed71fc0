/*
 * Holds the metadata of one template, its resources and a property accessor, and converts it to
 * and from a TEMPLATE element. The Node constructor, reached through getTemplatesFromNode and
 * getTemplateFromNode, reads the attributes that addElement writes. The five free-text fields
 * (description, requirements, usage, history, legal terms) pass through wwjdDecode when read and
 * wwjdEncode when written, so the two lists must change together. Resources and the accessor
 * travel as child content handled by FMEResource and FMEPropertyAccessor. No method here changes a
 * field after construction.
 */
package COM.elrolix.fmeserver.api;

import COM.elrolix.utility.WWJDParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * The {@link FMETemplate} class provides a basic implementation
 * of the {@link IFMETemplate} interface
 *
 * @see    IFMETemplate
 */
public class FMETemplate 
  implements IFMETemplate, IFMEServerMessageConstants
{

	private String name_ = null;
	private String title_ = null;
	private String description_ = null;
	private	ArrayList<IFMEResource> resources_;
	private	long fileSize_;
	private String category_ = null;
	private String requirements_ = null;
	private String requirementsKeyword_ = null;
	private String usage_ = null;
	private String history_ = null;
	private String lastSaveDate_ = null;
	private String lastSaveBuild_ = null;
	/**
	 * Numeric build number, kept apart from the lastSaveBuild_ text.
	 */
	private long buildNum_;
	private String legalTermsConditions_ = null;
	/**
	 * Set only by the UUID constructor and the Node constructor and null otherwise, in which case
	 * addElement leaves out lastsaveuserid.
	 */
	private UUID userID_ = null;
	private String userName_ = null;
	private Date lastPublishDate_ = null;
	private boolean isVersioned_;
	private IFMEPropertyAccessor propAcc_ = null;

	/**
	 * Full form that the other constructors chain to; it never sets userID_, which stays null.
	 */
	public FMETemplate(
	   String name,
	   String title,
	   String description,
	   long	fileSize,
	   String category,
	   String requirements,
	   String requirementsKeyword,
	   String usage,
	   String history,
	   String lastSaveDate,
	   String lastSaveBuild,
	   long	buildNum,
	   String legalTermsConditions,
	   String userName,
	   Date lastPublishDate,
	   boolean isVersioned,
	   ArrayList<IFMEResource> resources,
	   IFMEPropertyAccessor propAcc)
	{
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
		 // Stores the list as given; getResources later returns it, so changes made through either
		 // reference are shared.
		 resources_ = resources;
		 propAcc_ = propAcc;
		 userName_ = userName;
		 lastPublishDate_ = lastPublishDate;
		 isVersioned_ = isVersioned;

	}

	/**
	 * Form the server builds from a repository row or a parsed file: the last saving user is given
	 * by ID (may be null) and name, and the template is not versioned.
	 */
	public FMETemplate(String name, String title, String description, long fileSize, String category,
	   String requirements, String requirementsKeyword, String usage, String history, String lastSaveDate,
	   String lastSaveBuild, long buildNum, String legalTermsConditions, UUID userID, String userName,
	   Date lastPublishDate, ArrayList<IFMEResource> resources, IFMEPropertyAccessor propAcc)
	{
		// Runs the full form with isVersioned false, then sets the user ID, which that form does
		// not take.
		this(name, title, description, fileSize, category, requirements, requirementsKeyword, usage, history,
			lastSaveDate, lastSaveBuild, buildNum, legalTermsConditions, userName, lastPublishDate, false, resources, propAcc);
		userID_ = userID;
	}

	public FMETemplate(String name, String title, String description, long fileSize, String category,
	   String requirements, String requirementsKeyword, String usage, String history, String lastSaveDate,
	   String lastSaveBuild, long buildNum, String legalTermsConditions, String userName,
	   Date lastPublishDate, ArrayList<IFMEResource> resources, IFMEPropertyAccessor propAcc)
	{
		// Passes a null user ID, so the template is unversioned and has no lastsaveuserid.
		this(name, title, description, fileSize, category, requirements, requirementsKeyword, usage, history,
			lastSaveDate, lastSaveBuild, buildNum, legalTermsConditions, null, userName, lastPublishDate, resources, propAcc);
	}

	/**
	 * Reads the attributes and child content of one TEMPLATE element into the fields.
	 */
	public FMETemplate(Node node)
	{
		name_ = node.valueOf("@name");
		title_ = node.valueOf("@title");
		description_ = WWJDParser.wwjdDecode(node.valueOf("@description"));
		// Nothing catches a bad number here: a missing or non-numeric filesize throws
		// NumberFormatException, and buildnumber below does the same.
		fileSize_ = Long.valueOf(node.valueOf("@filesize")).longValue();
		category_ = node.valueOf("@category");
		requirements_ = WWJDParser.wwjdDecode(node.valueOf("@requirements"));
		requirementsKeyword_ = node.valueOf("@requirementskeyword");
		usage_ = WWJDParser.wwjdDecode(node.valueOf("@usage"));
		history_ = WWJDParser.wwjdDecode(node.valueOf("@history"));
		lastSaveDate_ = node.valueOf("@lastsavedate");
		lastSaveBuild_ = node.valueOf("@lastsavebuild");
		buildNum_ = Long.valueOf(node.valueOf("@buildnumber")).longValue();
		legalTermsConditions_ = WWJDParser.wwjdDecode(node.valueOf("@legaltermsconditions"));
		userName_ = node.valueOf("@username");
		String userID = node.valueOf("@lastsaveuserid");
		// An empty attribute gives null, the same case addElement produces by omitting it; a
		// malformed non-empty value throws IllegalArgumentException.
		userID_ = userID.isEmpty() ? null : UUID.fromString(userID);
		lastPublishDate_ = FMEServerUtils.parseDateValue(node.valueOf("@lastpublishdate"));
		// True only for "true" in any letter case; a missing attribute gives false.
		isVersioned_ = Boolean.valueOf(node.valueOf("@isversioned")).booleanValue();
		// Resources and accessor are read from the node's children, matching the child content
		// written at the end of addElement.
		resources_ = FMEResource.getResourcesFromNode(node);
		propAcc_ = FMEPropertyAccessor.getPropertyAccessorFromNode(node);
	}

	public String getName() {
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

	public ArrayList<IFMEResource> getResources()
	{
		// Returns the stored list itself rather than a copy; it is null for objects built with a
		// null list.
		return resources_;      
	}

	public long getFileSize()
	{
		return fileSize_;
	}

	public static ArrayList<IFMETemplate> getTemplatesFromNode (Node templateNodes) 
	{
		ArrayList<IFMETemplate>itemSets = new ArrayList<IFMETemplate>();
		// Reads only direct TEMPLATE children; with none the list is empty.
		List<Node> nodes = templateNodes.selectNodes("./TEMPLATE");
		for (Node node: nodes)
		{
			FMETemplate template = new FMETemplate(node);
			itemSets.add(template);
		}

		return itemSets;
	}

	public static IFMETemplate getTemplateFromNode (Node templateNode) 
	{
		FMETemplate template = null;
		// Takes the first direct TEMPLATE child, or returns null when there is none.
		Node node = templateNode.selectSingleNode("./TEMPLATE");
		if (node != null)
		{
			template = new FMETemplate(node);
		}
		return template;
	}

	/**
	 * Writes through the interface getters, so string fields go out in prettyUpString form, except
	 * the user name, whose getter returns the raw field.
	 */
	static Element addElement(IFMETemplate template, Element root)
	{
		Element elem = root.addElement("TEMPLATE");
		elem.addAttribute("name", template.getName());
		elem.addAttribute("title", template.getTitle());
		elem.addAttribute("description", WWJDParser.wwjdEncode(template.getDescription()));
		elem.addAttribute("filesize", String.valueOf(template.getFileSize()));
		elem.addAttribute("category", template.getCategory());
		elem.addAttribute("requirements", WWJDParser.wwjdEncode(template.getRequirements()));
		elem.addAttribute("requirementskeyword", template.getRequirementsKeyword());
		elem.addAttribute("usage", WWJDParser.wwjdEncode(template.getUsage()));
		elem.addAttribute("history", WWJDParser.wwjdEncode(template.getHistory()));
		elem.addAttribute("lastsavedate", template.getLastSaveDate());
		elem.addAttribute("lastsavebuild", template.getLastSaveBuild());

		elem.addAttribute("buildnumber", String.valueOf(template.getBuildNumber()));

		elem.addAttribute("legaltermsconditions", WWJDParser.wwjdEncode(template.getLegalTermsConditions()));
		elem.addAttribute("username", template.getUserName());
		if (template.getUserID() != null)
			elem.addAttribute("lastsaveuserid", template.getUserID().toString());
		// Formatted by FMEServerUtils.formatDate; the Node constructor reads it back with
		// parseDateValue.
		elem.addAttribute("lastpublishdate", FMEServerUtils.formatDate(template.getLastPublishDate()));
		elem.addAttribute("isversioned", String.valueOf(template.getIsVersioned()));
		// The accessor and resources are null-checked before writing, so a template built with
		// null for either gets no such children.
		if (template.getPropertyAccessor() != null)
			FMEPropertyAccessor.addElement(template.getPropertyAccessor(), elem);

		if (template.getResources() != null)
		{
			ArrayList<IFMEResource> list = template.getResources();
			// Each resource becomes its own child element, in list order.
			for (IFMEResource resource: list)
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

	public IFMEPropertyAccessor getPropertyAccessor()
	{
		return propAcc_;
	}

	public String getUserName() {
		// Returned raw, without prettyUpString, unlike the other string getters.
		return userName_;
	}

	public UUID getUserID() {
		return userID_;
	}
	
	public Date getLastPublishDate() {
		return lastPublishDate_;
	}
	      
	/**
	  * Appends a DOM representation of this object to a DOM tree.
	  *
	  * @param root branch of the DOM tree to append this object to
	  */
	public void encodeTo(Element root) {
		FMETemplate.addElement(this, root);
	}

	public boolean getIsVersioned()
	{
		return isVersioned_;
	}

}
