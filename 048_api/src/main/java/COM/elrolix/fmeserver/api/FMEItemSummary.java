/*
 * Holds the listing-level fields of a stored item and moves them to and from an ITEM_SUMMARY XML
 * element. One constructor takes the values directly. The other reads each field from an attribute
 * of a dom4j node, parsing the publish date through FMEServerUtils. addElement writes the same
 * attribute names back, so the kXml constants are the only link between reading and writing and
 * must stay in step. getItemSummariesFromNode decodes every ITEM_SUMMARY child of a container
 * node, and encodeTo appends one for this instance.
 */
package COM.elrolix.fmeserver.api;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

public class FMEItemSummary
	implements IFMEItemSummary, IFMEServerMessageConstants
{
	private String name_;
	private String title_;
	private String description_;
	private String lastSaveDate_;
	private String userName_;
	private java.util.Date lastPublishDate_;
	private String repositoryName_;

	private static final String kXmlItemSummary_Element = "ITEM_SUMMARY";
	private static final String kXmlItemSummary_Name = "name";
	private static final String kXmlItemSummary_Title = "title";
	private static final String kXmlItemSummary_Description = "description";
	private static final String kXmlItemSummary_LastSaveDate = "lastsavedate";
	private static final String kXmlItemSummary_UserName = "username";
	private static final String kXmlItemSummary_LastPublishDate = "lastpublishdate";
	private static final String kXmlItemSummary_RepositoryName = "repositoryname";

	public FMEItemSummary(String name,
				   String title,
				   String description,
				   String lastSaveDate,
				   String userName,
				   java.util.Date lastPublishDate,
				   String repositoryName)
	{
		this.name_ = name;
		this.title_ = title;
		this.description_ = description;
		this.lastSaveDate_ = lastSaveDate;
		this.userName_ = userName;	
		this.lastPublishDate_ = lastPublishDate;
		this.repositoryName_ = repositoryName;
	}

	public FMEItemSummary(Node node)
	{
		// valueOf on an XPath attribute path gives the empty string, not null, when the attribute
		// is missing.
		this.name_ = node.valueOf("@" + kXmlItemSummary_Name);
		this.title_ = node.valueOf("@" + kXmlItemSummary_Title);
		this.description_ = node.valueOf("@" + kXmlItemSummary_Description);
		this.lastSaveDate_ = node.valueOf("@" + kXmlItemSummary_LastSaveDate);
		this.userName_ = node.valueOf("@" + kXmlItemSummary_UserName);
		this.lastPublishDate_ = FMEServerUtils.parseDateValue(node.valueOf("@" + kXmlItemSummary_LastPublishDate));
		this.repositoryName_ = node.valueOf("@" + kXmlItemSummary_RepositoryName);
	}

	public String getName()
	{
		return FMEServerUtils.prettyUpString(this.name_);
	}

	public IFMEItem.ItemType getType()
	{
		// The type is computed from the raw name on each call rather than stored, so the name must
		// be non-null, since getItemType calls lastIndexOf on it.
		return FMEItem.getItemType(this.name_);
	}

	public String getTitle()
	{
		return FMEServerUtils.prettyUpString(this.title_);
	}

	public String getDescription()
	{
		return FMEServerUtils.prettyUpString(this.description_);
	}

	public String getLastSaveDate()
	{
		return FMEServerUtils.prettyUpString(this.lastSaveDate_);
	}

	public String getUserName()
	{
		return FMEServerUtils.prettyUpString(this.userName_);
	}

	public java.util.Date getLastPublishDate()
	{
		return this.lastPublishDate_;
	}

	public String getRepositoryName()
	{
		return FMEServerUtils.prettyUpString(this.repositoryName_);
	}

	public static List<IFMEItemSummary> getItemSummariesFromNode(Node itemsNode)
	{
		ArrayList<IFMEItemSummary> items = new ArrayList<IFMEItemSummary>();
		// Only direct ITEM_SUMMARY children match; a node with none yields an empty list, never
		// null.
		List<Node> nodes = itemsNode.selectNodes("./" + kXmlItemSummary_Element);
		for (Node node : nodes)
		{
			FMEItemSummary item = new FMEItemSummary(node);
			items.add(item);
		}

		return items;
	}

	static Element addElement(IFMEItemSummary item, Element root)
	{
		// The values come from the interface getters, so any IFMEItemSummary implementation can be
		// encoded, not only this class.
		Element elem = root.addElement(kXmlItemSummary_Element);
		elem.addAttribute(kXmlItemSummary_Name, item.getName());
		elem.addAttribute(kXmlItemSummary_Title, item.getTitle());
		elem.addAttribute(kXmlItemSummary_Description, item.getDescription());
		elem.addAttribute(kXmlItemSummary_LastSaveDate, item.getLastSaveDate());
		elem.addAttribute(kXmlItemSummary_UserName, item.getUserName());
		// The date is the only non-string field, so it is formatted here and parsed back by
		// FMEServerUtils.parseDateValue in the Node constructor.
		elem.addAttribute(kXmlItemSummary_LastPublishDate, FMEServerUtils.formatDate(item.getLastPublishDate()));
		elem.addAttribute(kXmlItemSummary_RepositoryName, item.getRepositoryName());
		
		return elem;
	}

	public void encodeTo(Element root)
	{
		FMEItemSummary.addElement(this, root);
	}
}
