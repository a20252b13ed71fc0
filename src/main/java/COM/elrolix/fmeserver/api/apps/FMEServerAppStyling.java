package COM.elrolix.fmeserver.api.apps;

import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import java.util.Optional;

import org.dom4j.Element;

/**
 * Class to handle FME Server app Styling
 */
public class FMEServerAppStyling implements IFMEServerAppStyling, IFMEServerMessageConstants {
	// Background colour of the web app
	private String backgroundColor_;
	// Title to show in the browser for the web app
	private String browserTitle_;
	// Has icon, false otherwise
	private boolean hasIcon_;
	// Has heading image, false otherwise
	private boolean hasHeadingImage_;
	// Footer text of the web app
	private String footerText_;
	// Has banner, footer and footer banner images, false otherwise
	private boolean hasBanner_;
	private boolean hasFooter_;
	private boolean hasFooterBanner_;
	
	/**
     * Constructor to create FME server app Styling that is used for styling the FME Server app
     * @param backgroundColor Background colour of the app to be set
     * @param browserTitle Title to show in the browser for the app
     */		
	public FMEServerAppStyling(final String backgroundColor, final String browserTitle) {
		// Used by createAppStyling. Icon and heading-image flags start false because no image has
		// been uploaded through this object.
		backgroundColor_ = backgroundColor;
		browserTitle_ = browserTitle;
		
		// Default values
		hasIcon_ = false;
		hasHeadingImage_ = false;
	}
	
	public FMEServerAppStyling(final String backgroundColor, final String browserTitle, final String footerText) {
		this(backgroundColor, browserTitle);
		footerText_ = footerText;
	}

	/**
	 * The image flags follow the order of IFMEServerApp.FileType.
	 */
	public FMEServerAppStyling(final String backgroundColor, final String browserTitle, final String footerText,
			final boolean hasIcon, final boolean hasHeadingImage, final boolean hasBanner, final boolean hasFooter,
			final boolean hasFooterBanner) {
		this(backgroundColor, browserTitle, hasIcon, hasHeadingImage);
		footerText_ = footerText;
		hasBanner_ = hasBanner;
		hasFooter_ = hasFooter;
		hasFooterBanner_ = hasFooterBanner;
	}

	/**
     * Constructor to create FME server app Styling that is used for styling the server app
     * @param backgroundColor Background colour of the app to be set
     * @param browserTitle Title to show in the browser for the app
     * @param hasIcon has icon for the app, false otherwise
     * @param hasHeadingImage has heading image for the app, false otherwise
     */	
	public FMEServerAppStyling(final String backgroundColor, final String browserTitle, final boolean hasIcon, final boolean hasHeadingImage) {
		// Lets a caller state whether an icon and heading image exist, as the XML constructor does
		// from the server's reply.
		backgroundColor_ = backgroundColor;
		browserTitle_ = browserTitle;
		hasIcon_ = hasIcon;
		hasHeadingImage_ = hasHeadingImage;
	}
	
	/**
     * Constructor to build FME server app Styling Parameter
     * from an XML node
     * @param node Styling node of the parent xml containing Styling details
     */	
	private FMEServerAppStyling(final Element node){
		backgroundColor_ = node.attributeValue("backgroundcolor");
		browserTitle_ = node.attributeValue("browsertitle");
		// Boolean.valueOf yields false for a missing attribute or any text other than "true" in
		// any letter case.
		hasIcon_ = Boolean.valueOf(node.attributeValue("hasicon"));
		hasHeadingImage_ = Boolean.valueOf(node.attributeValue("hasheadingimage"));
		footerText_ = node.attributeValue("footertext");
		hasBanner_ = Boolean.valueOf(node.attributeValue("hasbanner"));
		hasFooter_ = Boolean.valueOf(node.attributeValue("hasfooter"));
		hasFooterBanner_ = Boolean.valueOf(node.attributeValue("hasfooterbanner"));
	}
	
	/**
     * Gets a FME Server app styling object from a parent XML root node
     * @param stylingNode Root node returned by FME Server 
     * encoded styling information.  
     * @return Server app styling, or null if the node holds none
     */		
	static IFMEServerAppStyling getServerAppStylingFromNode(final Element stylingNode) {
		// Only the first APPSTYLING child is read. Null here makes FMEServerApp.encodeTo skip
		// writing styling.
		return Optional.ofNullable(stylingNode.element("APPSTYLING"))
				.map(FMEServerAppStyling :: new)
				.orElse(null);
	}
		
	/**
	 * Get background colour
	 */
	@Override
	public String getBackgroundColor() {
		// Returned as stored, without the prettyUpString step that FMEServerApp applies to its
		// strings.
		return backgroundColor_;
	}
	
	/**
	 * Get title to show in the browser for the web app
	 * @return 
	 * 			The title to show in the browser for the web app
	 */
	@Override	
	public String getBrowserTitle() {
		return browserTitle_;
	}

	@Override
	public String getFooterText() {
		return footerText_;
	}

	/**
	 * Check the icon associated for app exists
	 */
	@Override	
	public boolean hasIcon() {
		return hasIcon_;
	}
	
	/**
	 * Checks if the app has a heading image.
	 */
	@Override	
	public boolean hasHeadingImage() {
		return hasHeadingImage_;
	}

    /**
     * Adds a FME App Styling element to the XML representation under 
     * the provided root element
     * @param styling Styling options related to a FME Server App
     * @param root Destination root element to which the encoded representation will be appended
     */     
	static void addElement(IFMEServerAppStyling styling, Element root) {
		// Attribute names must match those read by the XML constructor, so a written styling reads
		// back with the same values.
		Element elem = root.addElement("APPSTYLING");
		
		elem.addAttribute("backgroundcolor", styling.getBackgroundColor());
		elem.addAttribute("browsertitle", styling.getBrowserTitle());
		elem.addAttribute("hasicon", String.valueOf(styling.hasIcon()));
		elem.addAttribute("hasheadingimage", String.valueOf(styling.hasHeadingImage()));
		elem.addAttribute("footertext", styling.getFooterText());
		if (styling instanceof FMEServerAppStyling) {
			FMEServerAppStyling s = (FMEServerAppStyling) styling;
			elem.addAttribute("hasbanner", String.valueOf(s.hasBanner_));
			elem.addAttribute("hasfooter", String.valueOf(s.hasFooter_));
			elem.addAttribute("hasfooterbanner", String.valueOf(s.hasFooterBanner_));
		}
	}
}
