package COM.elrolix.fmeserver.api.apps;

import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.dom4j.Element;

/**
 * Implementation to provide support for create, view and update operations on
 * FME Server apps.
 * FME Server apps are wrapped as XML messages and processed to get required parameters
 * while creating this implementation 
 */
public class FMEServerApp implements IFMEServerApp, IFMEServerMessageConstants {
	// Name of this app
	private String name_;
	// Description for the app
	private String description_;
	// Repository in which the published workspace lives
	private String repository_;
	// Published workspace from which this App was created
	private String workspace_;
	// Name of this App's service
	private String service_;
	// Name of token
	private String token_;
	// Value of token
	private String tokenValue_;
	// Date this App should be automatically deleted
	private Date   expirationDate_;
	// True if this app is enabled, false otherwise
	private boolean enabled_;
	// Parameters for this app
	private List<IFMEServerAppParameter> parameters_;
	// Styling for this app
	private IFMEServerAppStyling styling_;
	// Date service was last saved
	private Date lastSaveDate_;	
	// User name of owner
	private String owner_;	
	// True if this service can be shared, false otherwise
	private boolean isShareable_;	
	// Flag if app requires authentication
	private boolean requireAuthentication_;	
	// Flag if app should be run immediately
	private boolean runImmediately_;
	// List of authorized roles (strings)
	private List<String> authorizedRoles_;
	
	/**
     * Constructor to build Fme server app implementation
     * @param name Name of the app
     * @param description Description of app
     * @param repository Repository of app
     * @param workspace Workspace of the app
     * @param service Service for the app
     * @param token of the app
     * @param tokenValue Value of the token
     * @param requireAuthentication App requires authentication
     * @param runImmediately App runs immediately
     * @param authorizedRoles Authorized roles for the app
     * @param parameters App parameters
     * @param styling Styling of the app
     */		
	public FMEServerApp(final String name,
			final String description,
			final String repository,
			final String workspace,
			final String service,
			final String token,
			final String tokenValue,
			final boolean requireAuthentication,
			final boolean runImmediately,
			final List<String> authorizedRoles,
			final List<IFMEServerAppParameter> parameters,
			final IFMEServerAppStyling styling) {
			
		// The lists are stored as given, not copied. encodeTo iterates both authorizedRoles and
		// parameters, so neither may be null. The expiration and last-save dates and the owner
		// stay null here, and the enabled and shareable flags stay false.
		name_ = name;
		description_ = description;
		repository_ = repository;
		workspace_ = workspace;
		service_ = service;
		token_ = token;
		tokenValue_ = tokenValue;
		requireAuthentication_ = requireAuthentication;
		runImmediately_ = runImmediately;
		// Later changes the caller makes to this list show through in getAuthorizedRoles and in
		// what encodeTo writes.
		authorizedRoles_ = authorizedRoles;
		parameters_ = parameters;
		styling_ = styling;
	}
	
	/**
     * Constructor to build the FME server app implementation
     * @param name Name of the app
     * @param description Description of app
     * @param repository Repository of app
     * @param workspace Workspace of the app
     * @param service Service for the app
     * @param token of the app
     * @param tokenValue Value of the token
     * @param expirationDate Time of expiry for the app
     * @param enabled Status of the app
     * @param requireAuthentication App requires authentication
     * @param runImmediately App runs immediately
     * @param authorizedRoles Authorized roles for the app
     * @param lastSaveDate Date of last save
     * @param owner Owner of the app
     * @param isShareable Flag to check the app is shareable or not
     */	
	public FMEServerApp(final String name, 
			final String description,
			final String repository,
			final String workspace,
			final String service,
			final String token,
			final String tokenValue,
			final Date expirationDate,
			final boolean enabled,
			final boolean requireAuthentication,
			final boolean runImmediately,
			final List<String> authorizedRoles,
			final Date lastSaveDate,
			final String owner,
			final boolean isShareable) {
			
		name_ = name;
		description_ = description;
		repository_ = repository;
		workspace_ = workspace;
		service_ = service;
		token_ = token;
		tokenValue_ = tokenValue;
		expirationDate_ = expirationDate;
		enabled_ = enabled;
		// Starts empty rather than null so the parameter loop in encodeTo can run. A null styling
		// makes encodeTo omit the APPSTYLING element.
		parameters_ = new ArrayList<>();
		styling_ = null;
		requireAuthentication_ = requireAuthentication;
		runImmediately_ = runImmediately;
		authorizedRoles_ = authorizedRoles;
		lastSaveDate_ = lastSaveDate;
		owner_ = owner;
		isShareable_ = isShareable;
	}
	
	/**
	 * Constructor to create FME Server app by parsing through
	 * the response XML node. This contains Server app 
	 * properties along with the parameters of styling and
	 * parameters of app
	 * 
	 * @param node Root node containing app properties, styling
	 * and app parameters details.
	 */
	private FMEServerApp(final Element node) {
		name_							= node.attributeValue("name");
		// The description travels as Base64 of UTF-8 bytes, e.g. "aGk=" decodes to "hi". encodeTo
		// applies the reverse step, so the two must change together.
		description_		    		= new String(Base64.decodeBase64(node.attributeValue("description")),
		        StandardCharsets.UTF_8);
		repository_						= node.attributeValue("repo");
		workspace_						= node.attributeValue("workspace");
		service_						= node.attributeValue("service");
		token_							= node.attributeValue("token");
		tokenValue_						= node.attributeValue("tokenvalue");
		// Dates are read with FMEServerUtils.parseDateValue and written back with
		// FMEServerUtils.formatDate, so both must agree on one format.
		expirationDate_					= FMEServerUtils.parseDateValue(node.attributeValue("expiration"));			
		// Parameters come from the APPPARAM children directly under this SERVERAPP element.
		// Styling comes from its APPSTYLING child and is null when that child is absent.
		parameters_						= FMEServerAppParameter.getServerAppParametersFromNode(node);
		styling_						= FMEServerAppStyling.getServerAppStylingFromNode(node);
		// Boolean.parseBoolean gives false for a missing attribute or anything but "true" in any
		// letter case, so an absent flag reads as false.
		enabled_						= Boolean.parseBoolean(node.attributeValue("enabled"));
		lastSaveDate_					= FMEServerUtils.parseDateValue(node.attributeValue("lastsavedate"));
		owner_							= node.attributeValue("owner");		
		isShareable_					= Boolean.parseBoolean(node.attributeValue("isshareable"));
		requireAuthentication_			= Boolean.parseBoolean(node.attributeValue("reqAuth"));
		runImmediately_					= Boolean.parseBoolean(node.attributeValue("runImmediately"));
		
		// Each ROLE child adds its authRole attribute in document order. A ROLE without that
		// attribute adds a null entry, and no ROLE children give an empty list.
		List<?> roleNodes = node.elements("ROLE");
		authorizedRoles_				= roleNodes.stream()
				.map(roleNode -> ((Element) roleNode).attributeValue("authRole"))
				.collect(Collectors.toList());
	}
	
	/**
	 * Gets a list of FME Server apps from a parent XML root node
	 * @param appsNode Root node (FME Server response) containing properties of
	 * the Server apps, styling and parameters
	 * @return list of FME Server apps
	 */
	public static List<IFMEServerApp> getServerAppsFromNode(final Element appsNode) {
		
		// separate the server app sub nodes from root node
		return appsNode.elements("SERVERAPP")
				.stream()
				.map(FMEServerApp :: new)
				.collect(Collectors.toList());
	}
	
	/**
	 * Gets a FME Server app from a parent XML root node
	 * @param appNode Root node (FME Server response) containing properties of
	 * the Server app, styling and parameters
	 * @return FME Server app, or null if the node holds none
	 */
	public static IFMEServerApp getServerAppFromNode(final Element appNode) {
		// Only the first SERVERAPP child is read; any further ones are ignored.
		return Optional.ofNullable(appNode.element("SERVERAPP"))
				.map(FMEServerApp::new)
				.orElse(null);
	}
	
	/**
	 * @see IFMEServerApp#getName()
	 */
	@Override
	public String getName() {
		// The string getters pass their fields through FMEServerUtils.prettyUpString. encodeTo
		// writes the getter results, so the XML carries that form, not the raw field.
		return FMEServerUtils.prettyUpString(name_);
	}

	/**
	 * @see IFMEServerApp#getDescription()
	 */
	@Override
	public String getDescription() {
		return FMEServerUtils.prettyUpString(description_);
	}

	/**
	 * @see IFMEServerApp#getRepository()
	 */
	@Override
	public String getRepository() {
		return FMEServerUtils.prettyUpString(repository_);
	}
	
	/**
	 * @see IFMEServerApp#getWorkspace()
	 */
	@Override	
	public String getWorkspace() {
		return FMEServerUtils.prettyUpString(workspace_);
	}
	
	/**
	 * @see IFMEServerApp#getService()
	 */
	@Override	
	public String getService() {
		return FMEServerUtils.prettyUpString(service_);
	}

	/**
	 * @see IFMEServerApp#getToken()
	 */
	@Override
	public String getToken() {
		
		return FMEServerUtils.prettyUpString(token_);
	}
	
	/**
	 * @see IFMEServerApp#getTokenValue()
	 */
	@Override
	public String getTokenValue() {
		return FMEServerUtils.prettyUpString(tokenValue_);
	}
	
	/**
	 * @see IFMEServerApp#getExpirationDate()
	 */
	@Override	
	public Date getExpirationDate() {
		return expirationDate_;
	}
	
	/**
	 * @see IFMEServerApp#getIsEnabled()
	 */
	@Override	
	public boolean getIsEnabled() {
		return enabled_;
	}
	
	/**
	 * @see IFMEServerApp#getParameters()
	 */
	@Override	
	public List<IFMEServerAppParameter> getParameters() {
		// Returns the internal list itself, so changes made through it alter what encodeTo writes.
		return parameters_;
	}
	
	/**
	 * Must not be null, since encodeTo iterates the list.
	 */
	public void setParameters(List<IFMEServerAppParameter> parameters) {
		this.parameters_ = parameters;
	}
	
	/**
	 * @see IFMEServerApp#getStyling()
	 */
	@Override	
	public IFMEServerAppStyling getStyling() {
		return styling_;
	}
	
	/**
	 * Null is allowed; encodeTo then writes no APPSTYLING element.
	 */
	public void setStyling(IFMEServerAppStyling styling) {
		this.styling_ = styling;
	}
	
	/**
	 * @see IFMEServerApp#getLastSaveDate()
	 */
	@Override
	public Date getLastSaveDate() {
		return lastSaveDate_;
	}

	/**
	 * @see IFMEServerApp#getOwner()
	 */	
	@Override
	public String getOwner() {
		// Returned raw, unlike the name, description and other strings above.
		return owner_;
	}

	/**
	 * @see IFMEServerApp#isShareable()
	 */	
	@Override
	public boolean isShareable() {
		return isShareable_;
	}

	/**
	 * @see IFMEServerApp#requireAuthentication()
	 */	
	@Override
	public boolean requireAuthentication() {
		return requireAuthentication_;
	}

	/**
	 * @see IFMEServerApp#runImmediately()
	 */	
	@Override
	public boolean runImmediately() {
		return runImmediately_;
	}

	/**
	 * @see IFMEServerApp#getAuthorizedRoles()
	 */	
	@Override
	public List<String> getAuthorizedRoles() {
		return authorizedRoles_;
	}

    /**
     * Write a Fme Server App Message Object to XML format
     * @param root Element to which the app element is appended
     */     
	@Override
	public void encodeTo(final Element root) {
		// Adding App node to XML root
		Element elem = root.addElement("SERVERAPP");
		// Adding attributes to app node
		elem.addAttribute("name", getName());
		// getBytes is called on the getDescription result, so it must not be null. This Base64
		// step mirrors the decoding in the XML constructor.
		elem.addAttribute("description",Base64.encodeBase64String(getDescription().getBytes(StandardCharsets.UTF_8)));
		elem.addAttribute("repo", getRepository());
		elem.addAttribute("workspace",getWorkspace());
		elem.addAttribute("service", getService());
		elem.addAttribute("token",getToken());
		elem.addAttribute("tokenvalue", getTokenValue());
		// Attribute names here must match those read by the XML constructor, or a round trip loses
		// the value.
		elem.addAttribute("expiration",FMEServerUtils.formatDate(getExpirationDate()));
		elem.addAttribute("enabled", String.valueOf(getIsEnabled()));
		elem.addAttribute("lastsavedate",FMEServerUtils.formatDate(getLastSaveDate()));
		elem.addAttribute("owner",getOwner());		
		elem.addAttribute("isshareable", String.valueOf(isShareable()));		
		elem.addAttribute("reqAuth", String.valueOf(requireAuthentication()));
		elem.addAttribute("runImmediately",  String.valueOf(runImmediately()));
		// One ROLE child per role, in list order, each holding the role in authRole as the XML
		// constructor expects.
		for (String role : getAuthorizedRoles()) {
			Element roleElem = elem.addElement("ROLE");
			roleElem.addAttribute("authRole",role);				
		}
		// Getting Styling details for app
		IFMEServerAppStyling styling = getStyling();
		// Styling is optional. When it is left out, a reader built on getServerAppStylingFromNode
		// gets null back.
		if (styling != null) {
			FMEServerAppStyling.addElement(styling, elem);			
		}		 
		// Adding parameters for the app
		for (IFMEServerAppParameter parameter : getParameters()) {
			FMEServerAppParameter.addElement(parameter, elem);
		}
	}
}
