/*
 * Holds one server service's settings and talks to the server about it. The settings are its id,
 * names, description, URL pattern, owner, enabled and shareable flags, four per-item-type
 * registration permissions and a property accessor. Objects come either from constructors that
 * fill the fields directly or from the Node constructor, reached through getServicesFromNode and
 * getServiceFromNode. That constructor reads the SERVICE attributes that addElement and encodeTo
 * write back. Every request method goes through channelHelper_, so it needs an instance built with
 * a non-null channel. Requests name the service by name_, except the property accessor update,
 * which sends id_.
 */
package COM.elrolix.fmeserver.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * The {@link FMEService} class provides a basic implementation
 * of the {@link IFMEService} interface.
 *
 * @see    FMEServerManager
 * @see    IFMEService
 */
public class FMEService
  implements IFMEService, IFMEServerMessageConstants
{

	/**
	 * Creates and sends every request message; null in objects from the channel-less constructors,
	 * where the request methods cannot be used.
	 */
	private IFMEServerChannel channelHelper_ = null;
	/**
	 * Supplies the error text for the null-argument check in updatePropertyAccessor.
	 */
	private FMEServerResourceHelper resourceHelper_ = null;

	/**
	 * -1 marks a service with no server id: the value for name-only constructors, and kept when
	 * the Node's service_id is not a number.
	 */
	private long				id_ = -1L;

	private String		 name_ = null;
	private String		 owner_ = null;
	/**
	 * Set only by the UUID constructors and the Node constructor and null otherwise, in which case
	 * addElement omits the ownerid attribute.
	 */
	private UUID		 ownerID_ = null;
	private String		 displayName_ = null;
	private String		 description_ = null;
	private String		 urlPattern_  = null;
	private boolean		isEnabled_ = true;
	private boolean		isWorkspaceRegistrationAllowed_ = true;
	private boolean		isCustomFormatRegistrationAllowed_ = false;
	private boolean		isCustomTransformRegistrationAllowed_  = false;
	private boolean		isTemplateRegistrationAllowed_ = false;
	/**
	 * Has no initializer, so it is false unless a constructor or the Node passes true.
	 */
	private boolean		isShareable_;

	private IFMEPropertyAccessor propMgr_ = null;

	/**
	 * Sets only the helpers and a fresh accessor, so every other field keeps its initializer:
	 * enabled, only workspace registration allowed, id -1.
	 */
	public	FMEService(
	  IFMEServerChannel channelHelper,
	  FMEServerResourceHelper resourceHelper)
	{
		channelHelper_ = channelHelper;
		resourceHelper_ = resourceHelper;
		propMgr_ = new FMEPropertyAccessor();
	}

	public	FMEService(
	  IFMEServerChannel channelHelper,
	  FMEServerResourceHelper resourceHelper,
	  long id,
	  String name,
	  String displayName,
	  String description,
	  String urlPattern,
	  boolean isEnabled,
	  boolean isWorkspaceRegistrationAllowed,
	  boolean isCustomFormatRegistrationAllowed,
	  boolean isCustomTransformerRegistrationAllowed,
	  boolean isTemplateRegistrationAllowed,
	  String owner)
	{
		// Delegates with isShareable false.
		this(channelHelper, resourceHelper, id, name, displayName, description, urlPattern, isEnabled, isWorkspaceRegistrationAllowed, 
				isCustomFormatRegistrationAllowed, isCustomTransformerRegistrationAllowed, isTemplateRegistrationAllowed, owner, false);
	}
	
	/**
	 * Full channel form that the other constructors chain to; ownerID_ is not among its parameters
	 * and stays null here.
	 */
	public	FMEService(
			  IFMEServerChannel channelHelper,
			  FMEServerResourceHelper resourceHelper,
			  long id,
			  String name,
			  String displayName,
			  String description,
			  String urlPattern,
			  boolean isEnabled,
			  boolean isWorkspaceRegistrationAllowed,
			  boolean isCustomFormatRegistrationAllowed,
			  boolean isCustomTransformerRegistrationAllowed,
			  boolean isTemplateRegistrationAllowed,
			  String owner,
			  boolean isShareable)
	{
			channelHelper_ = channelHelper;
			resourceHelper_ = resourceHelper;
			propMgr_ = new FMEPropertyAccessor();

			id_ = id;
			name_ = name;
			displayName_ = displayName;
			description_ = description;
			urlPattern_ = urlPattern;
			isEnabled_ = isEnabled;
			isWorkspaceRegistrationAllowed_ = isWorkspaceRegistrationAllowed;
			isCustomFormatRegistrationAllowed_ = isCustomFormatRegistrationAllowed;
			isCustomTransformRegistrationAllowed_ = isCustomTransformerRegistrationAllowed;
			isTemplateRegistrationAllowed_ = isTemplateRegistrationAllowed;
			owner_ = owner;
			isShareable_ = isShareable;
	}

	/**
	 * Server-side forms: no channel, the owner given by ID and name.
	 */
	public	FMEService(long id, String name, String displayName, String description, String urlPattern,
	  boolean isEnabled, boolean isWorkspaceRegistrationAllowed, boolean isCustomFormatRegistrationAllowed,
	  boolean isCustomTransformerRegistrationAllowed, boolean isTemplateRegistrationAllowed, UUID ownerID, String owner)
	{
		// Same as the next constructor with isShareable false.
		this(id, name, displayName, description, urlPattern, isEnabled, isWorkspaceRegistrationAllowed,
				isCustomFormatRegistrationAllowed, isCustomTransformerRegistrationAllowed, isTemplateRegistrationAllowed, ownerID, owner, false);
	}

	public	FMEService(long id, String name, String displayName, String description, String urlPattern,
	  boolean isEnabled, boolean isWorkspaceRegistrationAllowed, boolean isCustomFormatRegistrationAllowed,
	  boolean isCustomTransformerRegistrationAllowed, boolean isTemplateRegistrationAllowed, UUID ownerID, String owner,
	  boolean isShareable)
	{
		// Runs the full channel form with null helpers, then sets ownerID_, which that form never
		// touches.
		this(null, null, id, name, displayName, description, urlPattern, isEnabled, isWorkspaceRegistrationAllowed,
				isCustomFormatRegistrationAllowed, isCustomTransformerRegistrationAllowed, isTemplateRegistrationAllowed, owner, isShareable);
		ownerID_ = ownerID;
	}

	/**
	 * A service not yet known to the server, built without a channel: no id and no owner.
	 */
	public	FMEService(String name, String displayName, String description, String urlPattern, boolean isEnabled,
	  boolean isWorkspaceRegistrationAllowed, boolean isCustomFormatRegistrationAllowed,
	  boolean isCustomTransformerRegistrationAllowed, boolean isTemplateRegistrationAllowed)
	{
		// Chains through the next constructor with null helpers, so id becomes -1 and owner null.
		this(null, null, name, displayName, description, urlPattern, isEnabled, isWorkspaceRegistrationAllowed,
				isCustomFormatRegistrationAllowed, isCustomTransformerRegistrationAllowed, isTemplateRegistrationAllowed);
	}

	public	FMEService(
	  IFMEServerChannel channelHelper,
	  FMEServerResourceHelper resourceHelper,
	  String name,
	  String displayName,
	  String description,
	  String urlPattern,
	  boolean isEnabled,
	  boolean isWorkspaceRegistrationAllowed,     
	  boolean isCustomFormatRegistrationAllowed,
	  boolean isCustomTransformerRegistrationAllowed,
	  boolean isTemplateRegistrationAllowed)
	{
		// An id of -1 and a null owner mark a service with no server identity yet.
		this(channelHelper, resourceHelper, -1L, name, displayName, description, urlPattern, isEnabled, isWorkspaceRegistrationAllowed, 
				isCustomFormatRegistrationAllowed, isCustomTransformerRegistrationAllowed, isTemplateRegistrationAllowed, null);
	}

	/**
	 * Reads each field from an attribute of one SERVICE element, using the names addElement
	 * writes, so an encoded service decodes back to the same values apart from prettyUpString's
	 * effect on strings.
	 */
	public FMEService(
	  IFMEServerChannel channelHelper,
	  FMEServerResourceHelper resourceHelper,
	  Node node)
	{
		channelHelper_ = channelHelper;
		resourceHelper_ = resourceHelper;
		try
		{
			// For example, service_id="42" gives 42; a missing attribute reads as the empty
			// string, which throws NumberFormatException and leaves id_ at -1.
			id_ = Long.valueOf(node.valueOf("@service_id")).longValue();
		}
		catch (NumberFormatException ex)
		{
			// keep the default id when the attribute is not a number
		}
		name_ = node.valueOf("@name");
		displayName_ = node.valueOf("@display_name");
		description_ = node.valueOf("@description");
		urlPattern_  = node.valueOf("@url_pattern");
		// Boolean.valueOf is true only for "true" in any letter case, so a missing or other value
		// gives false; the true initializers of isEnabled_ and isWorkspaceRegistrationAllowed_ do
		// not carry over to Node-built objects.
		isEnabled_   = Boolean.valueOf(node.valueOf("@is_enabled")).booleanValue();
		isWorkspaceRegistrationAllowed_ = Boolean.valueOf(node.valueOf("@is_workspace_reg_allowed")).booleanValue();
		isCustomFormatRegistrationAllowed_ = Boolean.valueOf(node.valueOf("@is_customformat_reg_allowed")).booleanValue();
		isCustomTransformRegistrationAllowed_ = Boolean.valueOf(node.valueOf("@is_customtransform_reg_allowed")).booleanValue();
		isTemplateRegistrationAllowed_ = Boolean.valueOf(node.valueOf("@is_template_reg_allowed")).booleanValue();
		owner_ = node.valueOf("@owner");
		String ownerID = node.valueOf("@ownerid");
		// An absent ownerid reads as empty and becomes null, matching addElement, which skips the
		// attribute for a null ID; a non-empty value that is not a valid UUID throws
		// IllegalArgumentException out of the constructor.
		ownerID_ = ownerID.isEmpty() ? null : UUID.fromString(ownerID);
		isShareable_ = Boolean.valueOf(node.valueOf("@isshareable")).booleanValue();
		// Uses an accessor read from the same node instead of the empty one the other constructors
		// create.
		propMgr_ = FMEPropertyAccessor.getPropertyAccessorFromNode(node);
	}

	public long getID()
	{
		return id_; 
	}

	public String getName() {
		// String getters return the stored value passed through prettyUpString, while the request
		// methods send the raw name_.
		return FMEServerUtils.prettyUpString(name_);
	}

	public void setName(String name)
	{
		name_ = name;
	}

	public String getOwner() {
		return FMEServerUtils.prettyUpString(owner_);
	} 

	public UUID getOwnerID() {
		return ownerID_;
	}
	
	public boolean isShareable() {
		return isShareable_;
	}

	public String getDisplayName()
	{
		return FMEServerUtils.prettyUpString(displayName_);
	}

	public void setDisplayName(String displayName)
	{
		displayName_ = displayName;
	}

	public String getDescription()
	{
		return FMEServerUtils.prettyUpString(description_);
	}

	public void setDescription(String description)
	{
		description_ = description;
	}

	public String getURLPattern()
	{
		return FMEServerUtils.prettyUpString(urlPattern_);
	}

	public void setURLPattern(String urlPattern)
	{
		urlPattern_ = urlPattern;
	}

	public boolean getIsEnabled()
	{
		return isEnabled_;
	}

	public void setIsEnabled(boolean isEnabled)
	{
		isEnabled_ = isEnabled;
	}

	/**
	 * Reads only direct SERVICE children, each into its own object that shares the given helpers;
	 * with no matches the list is empty.
	 */
	public static ArrayList<IFMEService> getServicesFromNode(
	  IFMEServerChannel channelHelper,
	  FMEServerResourceHelper resourceHelper,
	  Node servicesNode) 
	{
		ArrayList<IFMEService> services = new ArrayList<IFMEService>();
		List<Node> nodes = servicesNode.selectNodes("./SERVICE");
		for (Node node: nodes)
		{
			FMEService service = new FMEService(channelHelper, resourceHelper, node);
			services.add(service);
		}

		return services;
	}

	public static IFMEService getServiceFromNode(
	  IFMEServerChannel channelHelper,
	  FMEServerResourceHelper resourceHelper,
	  Node serviceNode) 
	{
		FMEService service = null;
		// selectSingleNode takes the first direct SERVICE child; without one the method returns
		// null.
		Node node = serviceNode.selectSingleNode("./SERVICE");
		if (node != null)
		{
			service = new FMEService(channelHelper, resourceHelper, node);
		}
		return service;
	}

	/**
	 * Appends the service as a SERVICE child of root using the attribute names the Node
	 * constructor reads. The service must be an FMEService, since the id comes through the cast
	 * and any other implementation throws ClassCastException.
	 */
	static Element addElement(IFMEService service, Element root)
	{
		Element elem = root.addElement("SERVICE");
		FMEService downCast = (FMEService)service;
		elem.addAttribute("service_id", String.valueOf(downCast.getID()));
		elem.addAttribute("name", service.getName());
		elem.addAttribute("display_name", service.getDisplayName());
		elem.addAttribute("description", service.getDescription());
		elem.addAttribute("url_pattern", service.getURLPattern());
		elem.addAttribute("is_enabled", String.valueOf(service.getIsEnabled()));

		// The four flags are read through the item-type lookup, one per ItemType, and written as
		// "true" or "false".
		boolean isWorkspaceRegistrationAllowed =
			service.getIsItemRegistrationAllowed(IFMEItem.ItemType.WORKSPACE);
		boolean isCustomFormatRegistrationAllowed =
      service.getIsItemRegistrationAllowed(IFMEItem.ItemType.CUSTOMFORMAT);
      boolean isCustomTransformRegistrationAllowed =
          service.getIsItemRegistrationAllowed(IFMEItem.ItemType.CUSTOMTRANSFORM);
          boolean isTemplateRegistrationAllowed =
              service.getIsItemRegistrationAllowed(IFMEItem.ItemType.TEMPLATE);

		elem.addAttribute("is_workspace_reg_allowed", String.valueOf(isWorkspaceRegistrationAllowed));
		elem.addAttribute("is_customformat_reg_allowed", String.valueOf(isCustomFormatRegistrationAllowed));
		 elem.addAttribute("is_customtransform_reg_allowed", String.valueOf(isCustomTransformRegistrationAllowed));
         elem.addAttribute("is_template_reg_allowed", String.valueOf(isTemplateRegistrationAllowed));
		elem.addAttribute("owner", service.getOwner());
		// Omitted when null; the Node constructor turns the missing attribute back into null.
		if (service.getOwnerID() != null)
			elem.addAttribute("ownerid", service.getOwnerID().toString());
		elem.addAttribute("isshareable", String.valueOf(service.isShareable()));

		// The accessor is written as child content by FMEPropertyAccessor, with no null check
		// here.
		FMEPropertyAccessor.addElement(service.getPropertyAccessor(), elem);

		return elem;
	}

	public IFMEPropertyAccessor getPropertyAccessor()
	{
		return propMgr_;
	}

	public void setPropertyAccessor(IFMEPropertyAccessor propertyAccessor)
	{
		propMgr_ = propertyAccessor;
	}

	/**
	 * Sends the given accessor with id_ as serviceID; this object's own propMgr_ is not changed by
	 * the call.
	 */
	public void updatePropertyAccessor(IFMEPropertyAccessor propertyAccessor)
	  throws FMEServerException
	{
		// A null argument is refused before any request is built.
		if (propertyAccessor == null)
		{
			throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", "propertyAccessor", null));
		}
		IFMEServerRequestMessage request =
		  channelHelper_.createRequestMessage("REP_UPDATE_SERVICEPROPERTYACCESSOR");
		// Sent as decimal text, which is "-1" for a service built without an id.
		request.appendString("serviceID", String.valueOf(id_));
		request.append("propertyAccessorObject", propertyAccessor);
		channelHelper_.genericRequest(request);
	}

	public boolean getIsWorkspaceRegistrationAllowed()
	{
		return isWorkspaceRegistrationAllowed_;
	}

	public void setIsWorkspaceRegistrationAllowed(
	  boolean isWorkspaceRegistrationAllowed)
	{
		isWorkspaceRegistrationAllowed_ = isWorkspaceRegistrationAllowed;
	}

	/**
	 * Maps each of the four item types to its flag; null or any other type gives false.
	 */
	public boolean getIsItemRegistrationAllowed(IFMEItem.ItemType itemType)
	{
		boolean regAllowed = false;

		if (itemType == IFMEItem.ItemType.WORKSPACE) {
			regAllowed = isWorkspaceRegistrationAllowed_;
		} else if (itemType == IFMEItem.ItemType.CUSTOMFORMAT) {
			regAllowed = isCustomFormatRegistrationAllowed_;
		} else if (itemType == IFMEItem.ItemType.CUSTOMTRANSFORM) {
		  regAllowed = isCustomTransformRegistrationAllowed_;
                } else if (itemType == IFMEItem.ItemType.TEMPLATE) {
                    regAllowed = isTemplateRegistrationAllowed_;
                  }
		return regAllowed;
	}

	/**
	 * Null and any type other than the four handled ones change nothing.
	 */
	public void setIsItemRegistrationAllowed(IFMEItem.ItemType itemType,
	                                         boolean itemRegistrationAllowed)
	{
		if (itemType == IFMEItem.ItemType.WORKSPACE) {
			isWorkspaceRegistrationAllowed_ = itemRegistrationAllowed;
		} else if (itemType == IFMEItem.ItemType.CUSTOMFORMAT) {
			isCustomFormatRegistrationAllowed_ = itemRegistrationAllowed;
		} else if (itemType == IFMEItem.ItemType.CUSTOMTRANSFORM) {
          isCustomTransformRegistrationAllowed_ = itemRegistrationAllowed;
        } else if (itemType == IFMEItem.ItemType.TEMPLATE) {
          isTemplateRegistrationAllowed_ = itemRegistrationAllowed;
        }
	}

	/**
	 * Reads only the ITEM_TYPE and ITEM_VERSION directives and adds each to the request only when
	 * present, so a null map or missing keys send no filter for that value.
	 */
	public ArrayList<IFMEItem>
  getRegisteredItems(Map<String, String> directives)
    throws FMEServerException
	{
	  String itemType = null;
	  String itemVersion = null;

	  if (directives != null)
	  {
	    itemType = directives.get("ITEM_TYPE");
	    itemVersion = directives.get("ITEM_VERSION");
	  }

		IFMEServerRequestMessage request =
		  channelHelper_.createRequestMessage("REP_GET_REGISTEREDITEMS");
		request.appendString("serviceName", name_);
		if (itemType != null)
	    request.appendString("itemType", itemType);
	  if (itemVersion != null)
	    request.appendString("itemVersion", itemVersion);
		// The item list is taken from the reply to the request.
		return channelHelper_.genericRequest(request).getItems();
	}

	/**
	 * Determines whether the given item is registered with this service.
         *
         *<p>
         *<b>Example:</b>
         *
	 *<pre>
	 * // Determine if the given item is registered with the
	 * // OGC WMS service.
	 *
	 * IFMEService service = serverManager.getService("OGCWMS");
	 * String item = "C:\\FMEserver\\Data\\Workspaces\\Repository\\Test.fmw";
	 * String repository = "TestRepo";
	 * if (!service.isItemRegistered(repository, item)) {
	 *   service.registerItem(repository, item);
	 * }
	 *</pre>
	 *<p>
	 */
	public boolean isItemRegistered(String repositoryName, String itemName)
	   throws FMEServerException
	{
		// Sends the raw name_, not the prettyUpString form that getName returns.
		IFMEServerRequestMessage request =
		  channelHelper_.createRequestMessage("REP_ITEMREGISTERED");
		request.appendString("serviceName", name_);
		request.appendString("repositoryName", repositoryName);
		request.appendString("itemName", itemName);
		return channelHelper_.genericRequest(request).getBoolean();
	}

	/**
	 * Registers an item with this service.
	 *<p>
	 * <b>Example:</b>
	 *<pre>
	 * // Register the workspace with the WMS service.
	 *
	 * IFMEService service = serverManager.getService("OGCWMS");
	 * String item = "C:\\FMEserver\\Data\\Workspaces\\Repository\\Test.fmw";
	 * String repository = "TestRepo";
	 * service.registerItem(repository, item);
	 *</pre>
	 *<p>
	 */
	public void registerItem(String repositoryName, String itemName)
	  throws FMEServerException
	{
		IFMEServerRequestMessage request =
		  channelHelper_.createRequestMessage("REP_REGISTERITEM");
		request.appendString("serviceName", name_);
		request.appendString("repositoryName", repositoryName);
		request.appendString("itemName", itemName);

		// The reply is not read; the method only sends the request.
		channelHelper_.genericRequest(request);
	}

	/**
	 * Removes an item from this service.
	 * @return if the item is deregistered.
	 *<p>
	 * <b>Example:</b>
	 *<pre>
	 * // Deregister the workspace with the WMS service.
	 * IFMEService service = serverManager.getService("OGCWMS");
	 * String item = "C:\\FMEserver\\Data\\Workspaces\\Repository\\Test.fmw";
	 * String repository = "TestRepo";
	 * service.deregisterItem(repository, item);
	 *</pre>
	 *<p>
	 */
	public boolean deregisterItem(String repositoryName, String itemName)
	  throws FMEServerException
	{
		IFMEServerRequestMessage request =
		  channelHelper_.createRequestMessage("REP_DEREGISTERITEM");
		request.appendString("serviceName", name_);
		request.appendString("repositoryName", repositoryName);
		request.appendString("itemName", itemName);
		// The result is the boolean carried in the server's reply.
		return channelHelper_.genericRequest(request).getBoolean();
	}

	/**
	  * Appends a DOM representation of this object to a DOM tree.
	  *
	  * @param root branch of the DOM tree to append this object to
	  */
	public void encodeTo(Element root) {
		// Delegates to the static encoder, which appends a SERVICE element.
		FMEService.addElement(this, root);
	}

}
