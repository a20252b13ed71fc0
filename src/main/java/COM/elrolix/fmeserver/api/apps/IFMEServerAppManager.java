/*
 * Declares every operation on apps held by the server. It covers standard apps and AR apps, both
 * addressed by name, automation apps, addressed by UUID, app suites and their links, and the image
 * files attached to each. The create methods declare no checked exception and only build objects
 * from their arguments. The add and update methods take those objects and declare
 * FMEServerException, as do all the lookup, removal and file methods. Each list has a paged
 * overload taking start and count, and a getNum method returning the total as a long.
 */
package COM.elrolix.fmeserver.api.apps;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.sharedresource.IFMEPath;

import java.util.List;
import java.util.UUID;

public interface IFMEServerAppManager {

    /**
     * Takes its arguments in the same order as the public FMEServerAppParameter constructor.
     * Declaring no exception means a caller can build parameters before any server call.
     */
    IFMEServerAppParameter createAppParameter(
        String name,
        String value,
        boolean showInApp,
        boolean useDefaultValue,
        boolean dynamicParameterEnabled,
        FMEDynamicParameterDataSource dynamicParameterDataSource,
        String dynamicParameterDataSourceOrigin
    );
    
    IFMEServerAppStyling createAppStyling(String headerColor, String bannerColor, String footerColor);
    /**
     * Builds an app object only. The server-facing calls that accept it are addServerApp and
     * updateServerApp.
     */
    IFMEServerApp createServerApp(String name, String description, String repository, String workspace, String service, String token,
                                  String tokenValue, boolean enabled, boolean shareable, boolean requireAuthentication, List<String> authorizedRoles,
                                  List<IFMEServerAppParameter> parameters, IFMEServerAppStyling styling, IFMEDynamicParametersConfig dynamicParametersConfig);
    List<IFMEServerApp> getServerApps() throws FMEServerException;
    List<IFMEServerApp> getServerApps(int start, int count) throws FMEServerException;
    long getNumServerApps() throws FMEServerException;

    /**
     * Returns nothing, so a rejected name can only be reported by throwing FMEServerException.
     */
    void checkNewServerAppNameValid(String name) throws FMEServerException;

    void addServerApp(IFMEServerApp app) throws FMEServerException;
    void updateServerApp(IFMEServerApp app) throws FMEServerException;
    IFMEServerApp getServerApp(String name) throws FMEServerException;
    IFMEServerApp getServerAppCaseInsensitiveDecryptToken(String name) throws FMEServerException;
                                                 
    /**
     * Despite the "is" prefix it returns void, so refusal is signalled only by an exception, the
     * same as in the suite and automation variants.
     */
    void isPermittedToRunServerApp(String name) throws FMEServerException;
    void removeServerApp(String name) throws FMEServerException;
    boolean serverAppExists(String name) throws FMEServerException;
    IFMEImageMetadata getServerAppIconMetadata(String server) throws FMEServerException;
    /**
     * Get and update take a URL string and a path for the file. Remove needs only the app name and
     * the slot.
     */
    void getServerAppFile(String name, IFMEServerApp.FileType fileType, String fileCacheUrl, IFMEPath filePath) throws FMEServerException;
    void updateServerAppFile(String name, IFMEServerApp.FileType fileType, String fileCacheUrl, IFMEPath filePath) throws FMEServerException;
    void removeServerAppFile(String name, IFMEServerApp.FileType fileType) throws FMEServerException;
    void updateServerAppOwner(String name, String newOwner) throws FMEServerException;

    /**
     * Unlike addServerApp, this takes the owner UUID as a separate argument. AR apps have no
     * update, paging or file methods here.
     */
    void addServerARApp(IFMEServerARApp arApp, UUID ownerID) throws FMEServerException;
    List<IFMEServerARApp> getServerARApps() throws FMEServerException;
    IFMEServerARApp getServerARApp(String name) throws FMEServerException;
    boolean arAppRequireAuthentication(String name) throws FMEServerException;
    boolean serverARAppExists(String name) throws FMEServerException;
    void removeServerARApp(String name) throws FMEServerException;

    List<IFMEServerAppSuite> getServerAppSuites() throws FMEServerException;
    List<IFMEServerAppSuite> getServerAppSuites(int start, int count) throws FMEServerException;
    long getNumServerAppSuites() throws FMEServerException;
    void addServerAppSuite(IFMEServerAppSuite suite) throws FMEServerException;
    void updateServerAppSuite(IFMEServerAppSuite suite) throws FMEServerException;
    void removeServerAppSuite(String suiteName) throws FMEServerException;
    IFMEServerAppSuite getServerAppSuite(String suiteName) throws FMEServerException;
    IFMEServerAppSuite getServerAppSuiteCaseInsensitive(String suiteName) throws FMEServerException;
    void isPermittedToRunServerAppSuite(String suiteName) throws FMEServerException;
    boolean serverAppSuiteExists(String suiteName) throws FMEServerException;
    IFMEImageMetadata getServerAppSuiteIconMetadata(String suiteName) throws FMEServerException;
    
    /**
     * Suite files are addressed by suite name and IFMEServerAppSuite.FileType.
     */
    void getServerAppSuiteFile(String suiteName, IFMEServerAppSuite.FileType fileType, String fileCacheUrl, IFMEPath filePath) throws FMEServerException;
    void updateServerAppSuiteFile(String suiteName, IFMEServerAppSuite.FileType fileType, String fileCacheUrl, IFMEPath filePath) throws FMEServerException;
    void removeServerAppSuiteFile(String suiteName, IFMEServerAppSuite.FileType fileType) throws FMEServerException;
    
    /**
     * A link's files need both the suite name and the link's UUID, so the same link UUID under
     * another suite is a different target.
     */
    void getServerAppSuiteLinkFile(String suiteName, UUID linkID, IFMEServerAppSuiteLink.FileType fileType, String fileCacheUrl, IFMEPath filePath) throws FMEServerException;
    void updateServerAppSuiteLinkFile(String suiteName, UUID linkID, IFMEServerAppSuiteLink.FileType fileType, String fileCacheUrl, IFMEPath filePath) throws FMEServerException;
    void removeServerAppSuiteLinkFile(String suiteName, UUID linkID, IFMEServerAppSuiteLink.FileType fileType) throws FMEServerException;

    /**
     * Takes the UUID explicitly, and every later automation-app call is keyed by that UUID. The
     * one exception is the case-insensitive token lookup, which goes by name.
     */
    IFMEServerAutomationApp createServerAutomationApp(UUID ID, String name, String description, UUID tokenID, String token, String tokenValue, IFMEServerAppStyling styling, List<String> authorizedRoles, boolean useAPIKey, List<IFMEServerAutomationAppParameter> parameters);
    List<IFMEServerAutomationApp> getServerAutomationApps() throws FMEServerException;
    List<IFMEServerAutomationApp> getServerAutomationApps(int start, int count) throws FMEServerException;
    long getNumServerAutomationApps() throws FMEServerException;

    void checkNewServerAutomationAppNameValid(String name) throws FMEServerException;
    void checkNewServerAutomationAppNameValid(UUID ID, String name) throws FMEServerException;
    void addServerAutomationApp(IFMEServerAutomationApp app) throws FMEServerException;
    void updateServerAutomationApp(IFMEServerAutomationApp app) throws FMEServerException;
    IFMEServerAutomationApp getServerAutomationApp(UUID ID) throws FMEServerException;
    IFMEServerAutomationApp getServerAutomationAppCaseInsensitiveDecryptToken(String name) throws FMEServerException;
    void isPermittedToRunServerAutomationApp(UUID ID) throws FMEServerException;
    void removeServerAutomationApp(UUID ID) throws FMEServerException;
    boolean serverAutomationAppExists(UUID ID) throws FMEServerException;
    void getServerAutomationAppFile(UUID ID, IFMEServerAutomationApp.FileType fileType, String fileCacheUrl, IFMEPath filePath) throws FMEServerException;
    void updateServerAutomationAppFile(UUID ID, IFMEServerAutomationApp.FileType fileType, String fileCacheUrl, IFMEPath filePath) throws FMEServerException;
    void removeServerAutomationAppFile(UUID ID, IFMEServerAutomationApp.FileType fileType) throws FMEServerException;

}
