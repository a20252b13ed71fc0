package COM.elrolix.fmeserver.api.apps;

/**
 * This interface represents FME Server App styling.
 */
public interface IFMEServerAppStyling {
    /**
     * Gets the Server App background color.
     * @return Server App background color string
     */
    public String getBackgroundColor();

    /**
     * Gets the Server App browser title. This is displayed in the
     * title bar of the Server App's Web page.
     * @return Server App browser title string
     */
    public String getBrowserTitle();

    public String getFooterText();

    /**
     * Gets whether or not the server app has an icon.
     * @return True if the server app has an icon file, false otherwise
     */
    public boolean hasIcon();

    /**
     * Gets whether or not the server app has a heading image.
     * @return True if the server app has a heading image file, false otherwise
     */
    public boolean hasHeadingImage();
}
