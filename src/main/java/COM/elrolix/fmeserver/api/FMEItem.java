/*
 * Holds the full metadata of a stored item: name, repository, descriptive texts, size, build and
 * version numbers, GUIDs, last-save user and publish date, plus an optional property accessor.
 * Items are built from explicit values or from an ITEM XML element. addElement writes the same
 * attributes back, passing the free-text fields through WWJDParser encoding that the Node
 * constructor reverses. The item type is never stored in XML; every constructor derives it from
 * the name's extension via getItemType.
 */
package COM.elrolix.fmeserver.api;

import COM.elrolix.utility.WWJDParser;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.dom4j.Element;
import org.dom4j.Node;

public class FMEItem
	implements IFMEItem, IFMEServerMessageConstants
{
	private String name_ = null;
	private String repositoryName_ = null;
	private IFMEItem.ItemType type_;
	private String title_ = null;
	private String description_ = null;
	private long fileSize_;
	private String category_ = null;
	private String requirements_ = null;
	private String requirementsKeyword_ = null;
	private String usage_ = null;
	private String history_ = null;
	private String lastSaveDate_;
	private String lastSaveBuild_ = null;
	private long buildNum_;
	private String legalTermsConditions_ = null;
	private IFMEPropertyAccessor propAcc_ = null;

	private long version_ = 1L;
	private String guid_ = null;
	private boolean isDeprecated_ = false;
	private String priorGUIDs_ = null;
	
	/**
	 * Left null by the first constructor, set by the other two, and written to XML only when
	 * non-null.
	 */
	private UUID userID_;
	private String userName_;
	private java.util.Date lastPublishDate_;
	private boolean isVersioned_;

	/**
	 * Every value is stored as given; the type is the only field computed rather than passed in.
	 */
	public FMEItem(String name,
			long version,
			String repositoryName,
			String title,
			String description,
			long fileSize,
			String category,
			String requirements,
			String requirementsKeyword,
			String usage,
			String history,
			String lastSaveDate,
			String lastSaveBuild,
			long buildNum,
			String legalTermsConditions,
			String guid,
			boolean isDeprecated,
			String priorGUIDs,
			String userName,
			java.util.Date lastPublishDate,
			boolean isVersioned,
			IFMEPropertyAccessor propAcc)
	{
		this.name_ = name;
		this.version_ = version;
		this.repositoryName_ = repositoryName;
		// Needs a non-null name, since getItemType calls lastIndexOf on it.
		this.type_ = FMEItem.getItemType(name);
		this.title_ = title;
		this.description_ = description;
		this.fileSize_ = fileSize;
		this.category_ = category;
		this.requirements_ = requirements;
		this.requirementsKeyword_ = requirementsKeyword;
		this.usage_ = usage;
		this.history_ = history;
		this.lastSaveDate_ = lastSaveDate;
		this.lastSaveBuild_ = lastSaveBuild;
		this.buildNum_ = buildNum;
		this.legalTermsConditions_ = legalTermsConditions;
		this.guid_ = guid;
		this.isDeprecated_ = isDeprecated;
		this.priorGUIDs_ = priorGUIDs;
		this.userName_ = userName;
		this.lastPublishDate_ = lastPublishDate;
		this.isVersioned_ = isVersioned;
		this.propAcc_ = propAcc;
	}

	/**
	 * Form the server builds from a repository row: the last saving user is given by ID (may be
	 * null) and name, and the item is not versioned.
	 */
	public FMEItem(String name, long version, String repositoryName, String title, String description,
			long fileSize, String category, String requirements, String requirementsKeyword, String usage,
			String history, String lastSaveDate, String lastSaveBuild, long buildNum, String legalTermsConditions,
			String guid, boolean isDeprecated, String priorGUIDs, UUID userID, String userName,
			java.util.Date lastPublishDate, IFMEPropertyAccessor propAcc)
	{
		this(name, version, repositoryName, title, description, fileSize, category, requirements,
				requirementsKeyword, usage, history, lastSaveDate, lastSaveBuild, buildNum, legalTermsConditions,
				guid, isDeprecated, priorGUIDs, userName, lastPublishDate, false, propAcc);
		// Set after delegation because the delegated constructor has no userID parameter.
		this.userID_ = userID;
	}

	public FMEItem(Node node)
	{
		this.name_ = node.valueOf("@name");
		// version, filesize and buildnumber are required: a missing attribute gives the empty
		// string, and Long.valueOf then throws NumberFormatException.
		this.version_ = Long.valueOf(node.valueOf("@version")).longValue();
		this.repositoryName_ = node.valueOf("@repository_name");
		this.type_ = FMEItem.getItemType(name_);
		this.title_ = node.valueOf("@title");
		// The free-text fields description, requirements, usage, history and legal terms are
		// decoded with WWJDParser.wwjdDecode. addElement must encode the same fields with
		// wwjdEncode; changing one side alone corrupts them on the round trip.
		this.description_ = WWJDParser.wwjdDecode(node
				.valueOf("@description"));
		this.fileSize_ = Long.valueOf(node.valueOf("@filesize"))
				.longValue();
		this.category_ = node.valueOf("@category");
		this.requirements_ = WWJDParser.wwjdDecode(node
				.valueOf("@requirements"));
		this.requirementsKeyword_ = node.valueOf("@requirementskeyword");
		this.usage_ = WWJDParser.wwjdDecode(node.valueOf("@usage"));
		this.history_ = WWJDParser.wwjdDecode(node.valueOf("@history"));
		this.lastSaveDate_ = node.valueOf("@lastsavedate");
		this.lastSaveBuild_ = node.valueOf("@lastsavebuild");
		this.buildNum_ = Long.valueOf(node.valueOf("@buildnumber"))
				.longValue();
		this.legalTermsConditions_ = WWJDParser.wwjdDecode(node
				.valueOf("@legaltermsconditions"));
		this.guid_ = node.valueOf("@guid");
		this.isDeprecated_ = Boolean.valueOf(node.valueOf("@isdeprecated"))
				.booleanValue();
		this.priorGUIDs_ = node.valueOf("@priorguids");
		this.userName_ = node.valueOf("@username");
		String userID = node.valueOf("@lastsaveuserid");
		// An absent lastsaveuserid becomes null, matching addElement, which omits the attribute
		// for a null user ID.
		this.userID_ = userID.isEmpty() ? null : UUID.fromString(userID);
		this.lastPublishDate_ = FMEServerUtils.parseDateValue(node.valueOf("@lastpublishdate"));
		// Auto-unboxed; any text other than true, in any case, reads as false.
		this.isVersioned_ = Boolean.valueOf(node.valueOf("@isversioned"));
		// The property accessor is decoded from this same node, where addElement nests it.
		this.propAcc_ = FMEPropertyAccessor.getPropertyAccessorFromNode(node);
	}

	public String getName()
	{
		return FMEServerUtils.prettyUpString(this.name_);
	}

	public String getRepositoryName()
	{
		return FMEServerUtils.prettyUpString(this.repositoryName_);
	}

	/**
	 * Returns the type fixed at construction, unlike FMEItemSummary.getType, which recomputes it
	 * on each call.
	 */
	public IFMEItem.ItemType getType()
	{
		return this.type_;
	}

	public String getTitle()
	{
		return FMEServerUtils.prettyUpString(this.title_);
	}

	public String getDescription()
	{
		return FMEServerUtils.prettyUpString(this.description_);
	}

	public long getFileSize()
	{
		return this.fileSize_;
	}

	public static ArrayList<IFMEItem> getItemsFromNode(Node itemsNode)
	{
		ArrayList<IFMEItem> items = new ArrayList<IFMEItem>();
		// Only direct ITEM children are decoded; a node with none gives an empty list.
		List<Node> nodes = itemsNode.selectNodes("./ITEM");
		for (Node node : nodes)
		{
			FMEItem item = new FMEItem(node);
			items.add(item);
		}

		return items;
	}

	public static IFMEItem getItemFromNode(Node itemNode)
	{
		FMEItem item = null;
		// Takes the first direct ITEM child, or returns null when there is none.
		Node node = itemNode.selectSingleNode("./ITEM");
		if (node != null)
			item = new FMEItem(node);
		return item;
	}

	static Element addElement(IFMEItem item, Element root)
	{
		// Attributes take the getter results, which go through FMEServerUtils.prettyUpString, not
		// the raw fields; the item type is not written.
		Element elem = root.addElement("ITEM");
		elem.addAttribute("name", item.getName());
		elem.addAttribute("repository_name", item.getRepositoryName());
		elem.addAttribute("title", item.getTitle());
		elem.addAttribute("description",
						  WWJDParser.wwjdEncode(item.getDescription()));
		elem.addAttribute("filesize",
						  String.valueOf(item.getFileSize()));
		elem.addAttribute("category", item.getCategory());
		elem.addAttribute("requirements",
						  WWJDParser.wwjdEncode(item.getRequirements()));
		elem.addAttribute("requirementskeyword",
						  item.getRequirementsKeyword());
		elem.addAttribute("usage",
						  WWJDParser.wwjdEncode(item.getUsage()));
		elem.addAttribute("history",
						  WWJDParser.wwjdEncode(item.getHistory()));
		elem.addAttribute("lastsavedate", item.getLastSaveDate());
		elem.addAttribute("lastsavebuild", item.getLastSaveBuild());
		elem.addAttribute("buildnumber",
						  String.valueOf(item.getBuildNumber()));
		elem.addAttribute("legaltermsconditions",
						  WWJDParser.wwjdEncode(item.getLegalTermsConditions()));
		// The attribute order here need not match the Node constructor, since each attribute is
		// looked up by name.
		elem.addAttribute("version",
						  String.valueOf(item.getVersion()));
		elem.addAttribute("guid", item.getGUID());
		elem.addAttribute("isdeprecated",
						  String.valueOf(item.getIsDeprecated()));
		elem.addAttribute("priorguids", item.getPriorGUIDs());
		elem.addAttribute("username", item.getUserName()); // string
		if (item.getUserID() != null)
			elem.addAttribute("lastsaveuserid", item.getUserID().toString());
		elem.addAttribute("lastpublishdate",
						  FMEServerUtils.formatDate(item.getLastPublishDate())); // Date
		elem.addAttribute("isversioned",
						  String.valueOf(item.getIsVersioned())); // bool

		// The accessor element is nested only when one is present; a null accessor leaves no child
		// element.
		if (item.getPropertyAccessor() != null)
		{
			FMEPropertyAccessor.addElement(item.getPropertyAccessor(),
										   elem);
		}
		
		return elem;
	}

	public static ItemType getItemType(String itemName)
	{
		// The extension is taken from the last dot and includes it. For example, data.fmw gives
		// .fmw and WORKSPACE. Report.FMWT gives TEMPLATE because case is ignored. a.fmw.bak gives
		// .bak and UNKNOWN, and a name with no dot is UNKNOWN.
		int lastIndex = itemName.lastIndexOf('.');
		if (lastIndex == -1)
			return ItemType.UNKNOWN;

		String ext = itemName.substring(lastIndex, itemName.length());
		if (ext.equalsIgnoreCase(".fmw"))
			return ItemType.WORKSPACE;
		else if (ext.equalsIgnoreCase(".fds"))
			return ItemType.CUSTOMFORMAT;
		else if (ext.equalsIgnoreCase(".fmx"))
			return ItemType.CUSTOMTRANSFORM;
		else if (ext.equalsIgnoreCase(".fmwt"))
			return ItemType.TEMPLATE;
		else
			return ItemType.UNKNOWN;
	}

	public String getCategory()
	{
		return FMEServerUtils.prettyUpString(this.category_);
	}

	public String getRequirements()
	{
		return FMEServerUtils.prettyUpString(this.requirements_);
	}

	public String getRequirementsKeyword()
	{
		return FMEServerUtils.prettyUpString(this.requirementsKeyword_);
	}

	public String getUsage()
	{
		return FMEServerUtils.prettyUpString(this.usage_);
	}

	public String getHistory()
	{
		return FMEServerUtils.prettyUpString(this.history_);
	}

	public String getLastSaveDate()
	{
		return FMEServerUtils.prettyUpString(this.lastSaveDate_);
	}

	public String getLastSaveBuild()
	{
		return FMEServerUtils.prettyUpString(this.lastSaveBuild_);
	}

	public long getBuildNumber()
	{
		return this.buildNum_;
	}

	public String getLegalTermsConditions()
	{
		return FMEServerUtils.prettyUpString(this.legalTermsConditions_);
	}

	public IFMEPropertyAccessor getPropertyAccessor()
	{
		return this.propAcc_;
	}

	public long getVersion()
	{
		return this.version_;
	}

	public String getGUID()
	{
		return FMEServerUtils.prettyUpString(this.guid_);
	}

	public boolean getIsDeprecated()
	{
		return this.isDeprecated_;
	}

	public String getPriorGUIDs()
	{
		return FMEServerUtils.prettyUpString(this.priorGUIDs_);
	}

	public String getUserName()
	{
		return FMEServerUtils.prettyUpString(this.userName_);
	}

	public UUID getUserID()
	{
		return this.userID_;
	}

	public java.util.Date getLastPublishDate()
	{
		return this.lastPublishDate_;
	}

	/**
	 * Appends this item as an ITEM child of root through the same static addElement that encodes
	 * any IFMEItem.
	 */
	public void encodeTo(Element root)
	{
		FMEItem.addElement(this, root);
	}

	public boolean getIsVersioned()
	{
		return this.isVersioned_;
	}
}
