/*
 * Translates app, AR app, app suite and automation app operations into request messages sent over
 * one channel, and reads typed results back from the response. Each server-facing method asks
 * channel_ for a request message of a named type, appends any named string, id or object entries,
 * hands it to genericRequest and, when it returns something, pulls the result out with the
 * matching response accessor such as getServerApps, getBoolean or getNumber. The create* factories
 * instead build local value objects without touching the channel. In this class those objects
 * reach the server only when appended to a create or update request. The class keeps no state
 * between calls beyond the channel, so the methods need no particular call order.
 */
package COM.elrolix.fmeserver.api.apps;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerChannel;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.IFMEServerRequestMessage;
import COM.elrolix.fmeserver.api.IFMEServerResponseMessage;
import COM.elrolix.fmeserver.api.sharedresource.IFMEPath;

import java.util.List;
import java.util.UUID;

public class FMEServerAppManager implements IFMEServerAppManager, IFMEServerMessageConstants
{
    /**
     * The only field. It is set once in the constructor and shared by every request method, so all
     * traffic from one manager goes through the same channel; the factory methods never read it.
     */
    private final IFMEServerChannel channel_;

    /**
     * Stores the channel as given, with no null check. A null channel shows up only as a
     * NullPointerException at the first request method, while the create* factories keep working.
     */
    public FMEServerAppManager(IFMEServerChannel channelHelper)
    {
        channel_ = channelHelper;
    }

    @Override
    public IFMEServerAppParameter createAppParameter(String name, String value, boolean showInApp, boolean useDefaultValue,
            boolean dynamicParameterEnabled, FMEDynamicParameterDataSource dynamicParameterDataSource,
            String dynamicParameterDataSourceOrigin)
    {
        // Builds the parameter locally, passing the arguments on in the order received, and sends
        // nothing. In this class it reaches the server only inside an app object appended by
        // addServerApp or updateServerApp.
        return new FMEServerAppParameter(name, value, showInApp, useDefaultValue, dynamicParameterEnabled,
                dynamicParameterDataSource, dynamicParameterDataSourceOrigin);
    }

    @Override
    public IFMEServerAppStyling createAppStyling(String backgroundColor, String browserTitle, String footerText)
    {
        // Local construction only. No method here sends styling on its own, so it travels inside
        // an app or automation app object built with it.
        return new FMEServerAppStyling(backgroundColor, browserTitle, footerText);
    }

    @Override
    public IFMEServerApp createServerApp(String name, String description, String repository, String workspace, String service,
            String tokenName, String tokenValue, boolean requireAuth, boolean runImmediately,
            boolean logDebug, List<String> authorizedRoles, List<IFMEServerAppParameter> parameters,
            IFMEServerAppStyling styling, IFMEDynamicParametersConfig dynamicParametersConfig)
    {
        // Passes all fourteen arguments straight through by position. Seven Strings in a row are
        // followed by three booleans, so a swapped pair still compiles; keep this order matched to
        // FMEServerApp's constructor whenever either one changes.
        return new FMEServerApp(name, description, repository, workspace, service, tokenName, tokenValue, requireAuth,
                runImmediately, logDebug, authorizedRoles, parameters, styling, dynamicParametersConfig);
    }

    @Override
    public List<IFMEServerApp> getServerApps() throws FMEServerException
    {
        IFMEServerRequestMessage requestMessage;
        IFMEServerResponseMessage responseMessage;

        // Unpaged form: no offset or limit entries are appended, so the request carries only its
        // message type and the caller gets whatever list the response holds.
        requestMessage = channel_.createRequestMessage("APP_GET_LIST");
        responseMessage = channel_.genericRequest(requestMessage);
        return responseMessage.getServerApps();
    }

    @Override
    public List<IFMEServerApp> getServerApps(int limit, int offset) throws FMEServerException
    {
        IFMEServerRequestMessage requestMessage;
        IFMEServerResponseMessage responseMessage;

        requestMessage = channel_.createRequestMessage("APP_GET_LIST");
        // Offset is appended before limit even though the parameters arrive as (limit, offset);
        // getServerApps(10, 20) sends offset "20" and limit "10". Both ints go out as decimal
        // strings with no range check, so -1 is sent as "-1".
        requestMessage.appendString("offset", Integer.toString(offset));
        requestMessage.appendString("limit", Integer.toString(limit));
        responseMessage = channel_.genericRequest(requestMessage);
        return responseMessage.getServerApps();
    }

    @Override
    public long getNumServerApps() throws FMEServerException
    {
        IFMEServerRequestMessage requestMessage;
        IFMEServerResponseMessage responseMessage;

        // Uses its own count message type rather than the list type, sends no paging entries, and
        // reads the answer as a long through getNumber.
        requestMessage = channel_.createRequestMessage("APP_GET_LIST_COUNT");
        responseMessage = channel_.genericRequest(requestMessage);
        return responseMessage.getNumber();
    }

    @Override
    public void checkNewServerAppNameValid(String name) throws FMEServerException
    {
        IFMEServerRequestMessage requestMessage;

        // Returns nothing and ignores the response, so a rejected name can reach the caller only
        // as an exception thrown out of genericRequest; a normal return means that no exception
        // was raised.
        requestMessage = channel_.createRequestMessage("APP_CHECKNEWNAME");
        requestMessage.appendString("serverAppName", name);
        channel_.genericRequest(requestMessage);
    }

    @Override
    public void addServerApp(IFMEServerApp app) throws FMEServerException
    {
        IFMEServerRequestMessage requestMessage;

        requestMessage = channel_.createRequestMessage("APP_CREATE");
        // The whole app goes as one object entry under serverAppObject rather than as separate
        // strings; how it is serialized is left to the request message.
        requestMessage.append("serverAppObject", app);
        channel_.genericRequest(requestMessage);
    }

    @Override
    public void updateServerApp(IFMEServerApp app) throws FMEServerException
    {
        IFMEServerRequestMessage requestMessage;

        requestMessage = channel_.createRequestMessage("APP_UPDATE");
        // Sends the same object entry as addServerApp and differs only in message type, so no
        // separate name entry says which app is changed; that comes from the object itself.
        requestMessage.append("serverAppObject", app);
        channel_.genericRequest(requestMessage);
    }

    @Override
    public IFMEServerApp getServerApp(String name) throws FMEServerException
    {
        IFMEServerRequestMessage requestMessage;
        IFMEServerResponseMessage responseMessage;

        requestMessage = channel_.createRequestMessage("APP_GET");
        // Looks the app up by the name under serverAppName and returns the single app read from
        // the response with getServerApp.
        requestMessage.appendString("serverAppName", name);
        responseMessage = channel_.genericRequest(requestMessage);
        return responseMessage.getServerApp();
    }

    @Override
    public IFMEServerApp getServerAppCaseInsensitiveDecryptToken(String name) throws FMEServerException
    {
        IFMEServerRequestMessage requestMessage;
        IFMEServerResponseMessage responseMessage;

        // Same key and response accessor as getServerApp. Nothing in this method changes the
        // name's case or touches a token, so any difference from getServerApp comes from the
        // message type alone.
        requestMessage = channel_.createRequestMessage("APP_GET_CI_DECRYPT_TOKEN");
        requestMessage.appendString("serverAppName", name);
        responseMessage = channel_.genericRequest(requestMessage);
        return responseMessage.getServerApp();
    }

    @Override
    public void isPermittedToRunServerApp(String name) throws FMEServerException
    {
        IFMEServerRequestMessage requestMessage;

        // Like the name check, this returns nothing; within this method the answer is carried only
        // by whether genericRequest throws.
        requestMessage = channel_.createRequestMessage("APP_RUNPERMITTED");
        requestMessage.appendString("serverAppName", name);
        channel_.genericRequest(requestMessage);
    }

    @Override
    public void removeServerApp(String name) throws FMEServerException
    {
        IFMEServerRequestMessage requestMessage;

        requestMessage = channel_.createRequestMessage("APP_REMOVE");
        // Removes by name alone. Nothing about the app's files or owner is sent, and the response
        // is discarded.
        requestMessage.appendString("serverAppName", name);
        channel_.genericRequest(requestMessage);
    }

    @Override
    public boolean serverAppExists(String name) throws FMEServerException
    {
        IFMEServerRequestMessage requestMessage;
        IFMEServerResponseMessage responseMessage;

        // Unlike the void checks, this reads a yes/no answer from the response with getBoolean
        // instead of relying on an exception.
        requestMessage = channel_.createRequestMessage("APP_EXISTS");
        requestMessage.appendString("serverAppName", name);
        responseMessage = channel_.genericRequest(requestMessage);
        return responseMessage.getBoolean();
    }

    @Override
    public IFMEImageMetadata getServerAppIconMetadata(String name) throws FMEServerException
    {
        IFMEServerRequestMessage requestMessage;
        IFMEServerResponseMessage responseMessage;

        // Fetches metadata for the named app's icon through the app-specific message type and
        // reads it with getImageMetadata.
        requestMessage = channel_.createRequestMessage("APP_GETICONMETADATA");
        requestMessage.appendString("serverAppName", name);
        responseMessage = channel_.genericRequest(requestMessage);
        return responseMessage.getImageMetadata();
    }

    @Override
    public void getServerAppFile(String name, IFMEServerApp.FileType fileType, String sharedResourceName, IFMEPath path) throws FMEServerException
    {
        IFMEServerRequestMessage requestMessage;

        requestMessage = channel_.createRequestMessage("APP_GETFILE");
        requestMessage.appendString("serverAppName", name);
        // fileType goes out as its toString text, so a null fileType throws NullPointerException
        // before the request is sent.
        requestMessage.appendString("serverAppFileType", fileType.toString());
        // The shared-resource and path entries use the same serverAppSuite* keys that the suite
        // and suite-link file methods send, so a rename of these keys has to be matched across all
        // of those methods. The path object is appended whole, not as a string.
        requestMessage.appendString("serverAppSuiteSharedResource", sharedResourceName);
        requestMessage.append("serverAppSuitePath", path);
        channel_.genericRequest(requestMessage);
    }

    @Override
    public void updateServerAppFile(String name, IFMEServerApp.FileType fileType, String sharedResourceName, IFMEPath path) throws FMEServerException
    {
        IFMEServerRequestMessage requestMessage;

        // Same four entries as getServerAppFile; only the message type tells the two requests
        // apart.
        requestMessage = channel_.createRequestMessage("APP_UPDATEFILE");
        requestMessage.appendString("serverAppName", name);
        requestMessage.appendString("serverAppFileType", fileType.toString());
        requestMessage.appendString("serverAppSuiteSharedResource", sharedResourceName);
        requestMessage.append("serverAppSuitePath", path);
        channel_.genericRequest(requestMessage);
    }

    @Override
    public void removeServerAppFile(String name, IFMEServerApp.FileType fileType) throws FMEServerException
    {
        IFMEServerRequestMessage requestMessage;

        // Needs just the app name and file type; no shared resource or path is appended.
        requestMessage = channel_.createRequestMessage("APP_REMOVEFILE");
        requestMessage.appendString("serverAppName", name);
        requestMessage.appendString("serverAppFileType", fileType.toString());
        channel_.genericRequest(requestMessage);
    }

    @Override
    public void updateServerAppOwner(String name, String owner) throws FMEServerException
    {
        IFMEServerRequestMessage requestMessage;

        requestMessage = channel_.createRequestMessage("APP_UPDATEOWNER");
        // The owner is sent as a plain string under serverAppOwner, whereas addServerARApp sends
        // its owner as UUID text under userID.
        requestMessage.appendString("serverAppName", name);
        requestMessage.appendString("serverAppOwner", owner);
        channel_.genericRequest(requestMessage);
    }

    @Override
    public void addServerARApp(IFMEServerARApp app, UUID ownerID) throws FMEServerException
    {
        IFMEServerRequestMessage requestMessage;

        requestMessage = channel_.createRequestMessage("APP_AR_CREATE");
        // ownerID.toString() throws NullPointerException on a null owner before the request
        // leaves. The UUID goes out in its standard hyphenated text form through appendString, not
        // through appendId as the automation methods do.
        requestMessage.appendString("userID", ownerID.toString());

        // serialize the AR App data content
        requestMessage.append("serverARAppObject", app);
        channel_.genericRequest(requestMessage);
    }

    @Override
    public List<IFMEServerARApp> getServerARApps() throws FMEServerException
    {
        IFMEServerRequestMessage requestMessage;
        IFMEServerResponseMessage responseMessage;

        // Unpaged only: AR apps have no limit/offset overload and no count method in this class.
        requestMessage = channel_.createRequestMessage("APP_AR_GET_LIST");
        responseMessage = channel_.genericRequest(requestMessage);
        return responseMessage.getServerARApps();
    }

    @Override
    public IFMEServerARApp getServerARApp(String name) throws FMEServerException
    {
        IFMEServerRequestMessage requestMessage;
        IFMEServerResponseMessage responseMessage;

        requestMessage = channel_.createRequestMessage("APP_AR_GET");
        // AR lookups use the serverARAppName key, which differs from the serverAppName key of the
        // ordinary app methods; the result is read with getServerARApp.
        requestMessage.appendString("serverARAppName", name);
        responseMessage = channel_.genericRequest(requestMessage);
        return responseMessage.getServerARApp();
    }

    @Override
    public boolean arAppRequireAuthentication(String name) throws FMEServerException
    {
        IFMEServerRequestMessage requestMessage;
        IFMEServerResponseMessage responseMessage;

        requestMessage = channel_.createRequestMessage("APP_AR_REQUIRE_AUTHENTICATION");
        // This method sends the name under arAppName, not the serverARAppName key the other AR
        // methods use, so keep the two spellings apart when editing. The answer is read with
        // getBoolean.
        requestMessage.appendString("arAppName", name);
        responseMessage = channel_.genericRequest(requestMessage);
        return responseMessage.getBoolean();
    }

    @Override
    public boolean serverARAppExists(String name) throws FMEServerException
    {
        IFMEServerRequestMessage requestMessage;
        IFMEServerResponseMessage responseMessage;

        requestMessage = channel_.createRequestMessage("APP_AR_EXISTS");
        requestMessage.appendString("serverARAppName", name);
        responseMessage = channel_.genericRequest(requestMessage);
        return responseMessage.getBoolean();
    }

    @Override
    public void removeServerARApp(String name) throws FMEServerException
    {
        IFMEServerRequestMessage requestMessage;

        requestMessage = channel_.createRequestMessage("APP_AR_REMOVE");
        // Removes by name only; no owner ID is sent here, although addServerARApp required one.
        requestMessage.appendString("serverARAppName", name);
        channel_.genericRequest(requestMessage);
    }

    @Override
    public List<IFMEServerAppSuite> getServerAppSuites() throws FMEServerException
    {
        IFMEServerRequestMessage requestMessage;
        IFMEServerResponseMessage responseMessage;

        // The suite methods largely mirror the app methods, with the APP_SUITE_ message prefix,
        // the serverAppSuiteName key and the suite response accessors. They have no name check or
        // owner update, and their case-insensitive lookup has no decrypt-token variant.
        requestMessage = channel_.createRequestMessage("APP_SUITE_GET_LIST");
        responseMessage = channel_.genericRequest(requestMessage);
        return responseMessage.getServerAppSuites();
    }

    @Override
    public List<IFMEServerAppSuite> getServerAppSuites(int limit, int offset) throws FMEServerException
    {
        IFMEServerRequestMessage requestMessage;
        IFMEServerResponseMessage responseMessage;

        requestMessage = channel_.createRequestMessage("APP_SUITE_GET_LIST");
        // Same ordering as app paging: offset first, then limit, both as decimal strings.
        // getServerAppSuites(5, 0) sends offset "0" and limit "5".
        requestMessage.appendString("offset", Integer.toString(offset));
        requestMessage.appendString("limit", Integer.toString(limit));
        responseMessage = channel_.genericRequest(requestMessage);
        return responseMessage.getServerAppSuites();
    }

    @Override
    public long getNumServerAppSuites() throws FMEServerException
    {
        IFMEServerRequestMessage requestMessage;
        IFMEServerResponseMessage responseMessage;

        // The count comes from its own message type through getNumber and does not depend on any
        // paging a caller uses for the list.
        requestMessage = channel_.createRequestMessage("APP_SUITE_GET_LIST_COUNT");
        responseMessage = channel_.genericRequest(requestMessage);
        return responseMessage.getNumber();
    }

    @Override
    public void addServerAppSuite(IFMEServerAppSuite suite) throws FMEServerException
    {
        IFMEServerRequestMessage requestMessage;

        requestMessage = channel_.createRequestMessage("APP_SUITE_CREATE");
        // The suite goes as one object entry under serverAppSuiteObject; create and update share
        // this key and differ only in message type.
        requestMessage.append("serverAppSuiteObject", suite);
        channel_.genericRequest(requestMessage);
    }

    @Override
    public void updateServerAppSuite(IFMEServerAppSuite suite) throws FMEServerException
    {
        IFMEServerRequestMessage requestMessage;

        requestMessage = channel_.createRequestMessage("APP_SUITE_UPDATE");
        requestMessage.append("serverAppSuiteObject", suite);
        channel_.genericRequest(requestMessage);
    }

    @Override
    public void removeServerAppSuite(String name) throws FMEServerException
    {
        IFMEServerRequestMessage requestMessage;

        requestMessage = channel_.createRequestMessage("APP_SUITE_REMOVE");
        // Removes by name alone and discards the response.
        requestMessage.appendString("serverAppSuiteName", name);
        channel_.genericRequest(requestMessage);
    }

    @Override
    public IFMEServerAppSuite getServerAppSuite(String name) throws FMEServerException
    {
        IFMEServerRequestMessage requestMessage;
        IFMEServerResponseMessage responseMessage;

        requestMessage = channel_.createRequestMessage("APP_SUITE_GET");
        requestMessage.appendString("serverAppSuiteName", name);
        responseMessage = channel_.genericRequest(requestMessage);
        return responseMessage.getServerAppSuite();
    }

    @Override
    public IFMEServerAppSuite getServerAppSuiteCaseInsensitive(String name) throws FMEServerException
    {
        IFMEServerRequestMessage requestMessage;
        IFMEServerResponseMessage responseMessage;

        // Differs from getServerAppSuite only in message type; the name is sent unchanged and the
        // same getServerAppSuite accessor reads the result.
        requestMessage = channel_.createRequestMessage("APP_SUITE_GET_CI");
        requestMessage.appendString("serverAppSuiteName", name);
        responseMessage = channel_.genericRequest(requestMessage);
        return responseMessage.getServerAppSuite();
    }

    @Override
    public void isPermittedToRunServerAppSuite(String name) throws FMEServerException
    {
        IFMEServerRequestMessage requestMessage;

        // Permission is reported only through an exception, because the response is not read.
        requestMessage = channel_.createRequestMessage("APP_SUITE_RUNPERMITTED");
        requestMessage.appendString("serverAppSuiteName", name);
        channel_.genericRequest(requestMessage);
    }

    @Override
    public boolean serverAppSuiteExists(String name) throws FMEServerException
    {
        IFMEServerRequestMessage requestMessage;
        IFMEServerResponseMessage responseMessage;

        requestMessage = channel_.createRequestMessage("APP_SUITE_EXISTS");
        requestMessage.appendString("serverAppSuiteName", name);
        responseMessage = channel_.genericRequest(requestMessage);
        return responseMessage.getBoolean();
    }

    @Override
    public IFMEImageMetadata getServerAppSuiteIconMetadata(String name) throws FMEServerException
    {
        IFMEServerRequestMessage requestMessage;
        IFMEServerResponseMessage responseMessage;

        // Mirrors getServerAppIconMetadata but uses the suite message type and the
        // serverAppSuiteName key.
        requestMessage = channel_.createRequestMessage("APP_SUITE_GETICONMETADATA");
        requestMessage.appendString("serverAppSuiteName", name);
        responseMessage = channel_.genericRequest(requestMessage);
        return responseMessage.getImageMetadata();
    }

    @Override
    public void getServerAppSuiteFile(String name, IFMEServerAppSuite.FileType fileType, String sharedResourceName, IFMEPath path) throws FMEServerException
    {
        IFMEServerRequestMessage requestMessage;

        requestMessage = channel_.createRequestMessage("APP_SUITE_GETFILE");
        requestMessage.appendString("serverAppSuiteName", name);
        // The file type comes from IFMEServerAppSuite.FileType, a separate type from the app one,
        // and is sent as its toString text; a null value throws before the request is sent.
        requestMessage.appendString("serverAppSuiteFileType", fileType.toString());
        requestMessage.appendString("serverAppSuiteSharedResource", sharedResourceName);
        requestMessage.append("serverAppSuitePath", path);
        channel_.genericRequest(requestMessage);
    }

    @Override
    public void updateServerAppSuiteFile(String name, IFMEServerAppSuite.FileType fileType, String sharedResourceName, IFMEPath path) throws FMEServerException
    {
        IFMEServerRequestMessage requestMessage;

        requestMessage = channel_.createRequestMessage("APP_SUITE_UPDATEFILE");
        requestMessage.appendString("serverAppSuiteName", name);
        requestMessage.appendString("serverAppSuiteFileType", fileType.toString());
        requestMessage.appendString("serverAppSuiteSharedResource", sharedResourceName);
        requestMessage.append("serverAppSuitePath", path);
        channel_.genericRequest(requestMessage);
    }

    @Override
    public void removeServerAppSuiteFile(String name, IFMEServerAppSuite.FileType fileType) throws FMEServerException
    {
        IFMEServerRequestMessage requestMessage;

        // Removal needs only the suite name and file type; no shared resource or path is appended.
        requestMessage = channel_.createRequestMessage("APP_SUITE_REMOVEFILE");
        requestMessage.appendString("serverAppSuiteName", name);
        requestMessage.appendString("serverAppSuiteFileType", fileType.toString());
        channel_.genericRequest(requestMessage);
    }

    @Override
    public void getServerAppSuiteLinkFile(String suiteName, UUID linkID, IFMEServerAppSuiteLink.FileType fileType, String sharedResourceName, IFMEPath path) throws FMEServerException
    {
        IFMEServerRequestMessage requestMessage;

        requestMessage = channel_.createRequestMessage("APP_SUITE_LINK_GETFILE");
        requestMessage.appendString("serverAppSuiteName", suiteName);
        // The file is identified by three entries: suite name, link ID as UUID text, and the
        // link's own FileType. linkID.toString() and fileType.toString() both throw
        // NullPointerException on null before anything is sent.
        requestMessage.appendString("serverAppSuiteLinkID", linkID.toString());
        requestMessage.appendString("serverAppSuiteLinkFileType", fileType.toString());
        requestMessage.appendString("serverAppSuiteSharedResource", sharedResourceName);
        requestMessage.append("serverAppSuitePath", path);
        channel_.genericRequest(requestMessage);
    }

    @Override
    public void updateServerAppSuiteLinkFile(String suiteName, UUID linkID, IFMEServerAppSuiteLink.FileType fileType, String sharedResourceName, IFMEPath path) throws FMEServerException
    {
        IFMEServerRequestMessage requestMessage;

        // Same five entries as getServerAppSuiteLinkFile; only the message type differs.
        requestMessage = channel_.createRequestMessage("APP_SUITE_LINK_UPDATEFILE");
        requestMessage.appendString("serverAppSuiteName", suiteName);
        requestMessage.appendString("serverAppSuiteLinkID", linkID.toString());
        requestMessage.appendString("serverAppSuiteLinkFileType", fileType.toString());
        requestMessage.appendString("serverAppSuiteSharedResource", sharedResourceName);
        requestMessage.append("serverAppSuitePath", path);
        channel_.genericRequest(requestMessage);
    }

    @Override
    public void removeServerAppSuiteLinkFile(String suiteName, UUID linkID, IFMEServerAppSuiteLink.FileType fileType) throws FMEServerException
    {
        IFMEServerRequestMessage requestMessage;

        requestMessage = channel_.createRequestMessage("APP_SUITE_LINK_REMOVEFILE");
        requestMessage.appendString("serverAppSuiteName", suiteName);
        // Removal sends the three identifying entries and leaves out the shared resource and path.
        requestMessage.appendString("serverAppSuiteLinkID", linkID.toString());
        requestMessage.appendString("serverAppSuiteLinkFileType", fileType.toString());
        channel_.genericRequest(requestMessage);
    }

    @Override
    public IFMEServerAutomationApp createServerAutomationApp(UUID id, String name, String description, UUID automationID, String token,
                                                             String tokenValue, IFMEServerAppStyling styling, List<String> authorizedRoles, boolean runImmediately,
                                                             List<IFMEServerAutomationAppParameter> parameters)
    {
        // Unlike createServerApp, the caller supplies the id here. The later get, remove, exists,
        // permission and file methods address automation apps by that UUID through appendId. The
        // object is built locally and is sent only by addServerAutomationApp or
        // updateServerAutomationApp.
        return new FMEServerAutomationApp(id, name, description, automationID, token, tokenValue, styling, authorizedRoles, runImmediately, parameters);
    }

    @Override
    public List<IFMEServerAutomationApp> getServerAutomationApps() throws FMEServerException
    {
        IFMEServerRequestMessage requestMessage;
        IFMEServerResponseMessage responseMessage;

        requestMessage = channel_.createRequestMessage("APP_AUTOMATION_GET_LIST");
        responseMessage = channel_.genericRequest(requestMessage);
        return responseMessage.getServerAutomationApps();
    }

    @Override
    public List<IFMEServerAutomationApp> getServerAutomationApps(int limit, int offset) throws FMEServerException
    {
        IFMEServerRequestMessage requestMessage;
        IFMEServerResponseMessage responseMessage;

        requestMessage = channel_.createRequestMessage("APP_AUTOMATION_GET_LIST");
        // Same offset-before-limit ordering as the other paged lists; (20, 40) sends offset "40"
        // and limit "20".
        requestMessage.appendString("offset", Integer.toString(offset));
        requestMessage.appendString("limit", Integer.toString(limit));
        responseMessage = channel_.genericRequest(requestMessage);
        return responseMessage.getServerAutomationApps();
    }

    @Override
    public long getNumServerAutomationApps() throws FMEServerException
    {
        IFMEServerRequestMessage requestMessage;
        IFMEServerResponseMessage responseMessage;

        // The count uses its own message type and is read as a long through getNumber.
        requestMessage = channel_.createRequestMessage("APP_AUTOMATION_GET_LIST_COUNT");
        responseMessage = channel_.genericRequest(requestMessage);
        return responseMessage.getNumber();
    }

    @Override
    public void checkNewServerAutomationAppNameValid(String name) throws FMEServerException
    {
        IFMEServerRequestMessage requestMessage;

        // The create-time check sends only the proposed name, under its own create-specific
        // message type.
        requestMessage = channel_.createRequestMessage("APP_AUTOMATION_CREATE_CHECKNEWNAME");
        requestMessage.appendString("serverAutomationAppName", name);
        channel_.genericRequest(requestMessage);
    }

    @Override
    public void checkNewServerAutomationAppNameValid(UUID id, String name) throws FMEServerException
    {
        IFMEServerRequestMessage requestMessage;

        // The update-time overload also appends the app's own id, so the request says which app is
        // being edited alongside the proposed name. It uses a different message type from the
        // create check.
        requestMessage = channel_.createRequestMessage("APP_AUTOMATION_UPDATE_CHECKNEWNAME");
        requestMessage.appendString("serverAutomationAppName", name);
        requestMessage.appendId("serverAutomationAppID", id);
        channel_.genericRequest(requestMessage);
    }

    @Override
    public void addServerAutomationApp(IFMEServerAutomationApp automationApp) throws FMEServerException
    {
        IFMEServerRequestMessage requestMessage;

        requestMessage = channel_.createRequestMessage("APP_AUTOMATION_CREATE");
        // The automation app goes as one object entry under serverAutomationAppObject; update
        // sends the same key under a different message type.
        requestMessage.append("serverAutomationAppObject", automationApp);
        channel_.genericRequest(requestMessage);
    }

    @Override
    public void updateServerAutomationApp(IFMEServerAutomationApp automationApp) throws FMEServerException {
        IFMEServerRequestMessage requestMessage;

        requestMessage = channel_.createRequestMessage("APP_AUTOMATION_UPDATE");
        requestMessage.append("serverAutomationAppObject", automationApp);
        channel_.genericRequest(requestMessage);
    }

    @Override
    public IFMEServerAutomationApp getServerAutomationApp(UUID id) throws FMEServerException
    {
        IFMEServerRequestMessage requestMessage;
        IFMEServerResponseMessage responseMessage;

        requestMessage = channel_.createRequestMessage("APP_AUTOMATION_GET");
        // Looks the app up by UUID rather than by name, appended through appendId.
        requestMessage.appendId("serverAutomationAppID", id);
        responseMessage = channel_.genericRequest(requestMessage);
        return responseMessage.getServerAutomationApp();
    }

    @Override
    public IFMEServerAutomationApp getServerAutomationAppCaseInsensitiveDecryptToken(String name) throws FMEServerException {
        IFMEServerRequestMessage requestMessage;
        IFMEServerResponseMessage responseMessage;

        requestMessage = channel_.createRequestMessage("APP_AUTOMATION_GET_CI_DECRYPT_TOKEN");
        // The one automation lookup by name rather than id. It uses serverAutomationAppName and
        // reads the result with the same getServerAutomationApp accessor as the id lookup.
        requestMessage.appendString("serverAutomationAppName", name);
        responseMessage = channel_.genericRequest(requestMessage);
        return responseMessage.getServerAutomationApp();
    }

    @Override
    public void isPermittedToRunServerAutomationApp(UUID id) throws FMEServerException
    {
        IFMEServerRequestMessage requestMessage;

        // Permission is signalled only by whether genericRequest throws; the response is
        // discarded.
        requestMessage = channel_.createRequestMessage("APP_AUTOMATION_RUNPERMITTED");
        requestMessage.appendId("serverAutomationAppID", id);
        channel_.genericRequest(requestMessage);
    }

    @Override
    public void removeServerAutomationApp(UUID id) throws FMEServerException
    {
        IFMEServerRequestMessage requestMessage;

        // Removes by id; a null id is handed to appendId unchecked.
        requestMessage = channel_.createRequestMessage("APP_AUTOMATION_REMOVE");
        requestMessage.appendId("serverAutomationAppID", id);
        channel_.genericRequest(requestMessage);
    }

    @Override
    public boolean serverAutomationAppExists(UUID id) throws FMEServerException
    {
        IFMEServerRequestMessage requestMessage;
        IFMEServerResponseMessage responseMessage;

        // Reads a yes/no answer with getBoolean, keyed by id rather than name.
        requestMessage = channel_.createRequestMessage("APP_AUTOMATION_EXISTS");
        requestMessage.appendId("serverAutomationAppID", id);
        responseMessage = channel_.genericRequest(requestMessage);
        return responseMessage.getBoolean();
    }

    @Override
    public void getServerAutomationAppFile(UUID id, IFMEServerAutomationApp.FileType fileType, String sharedResourceName, IFMEPath path) throws FMEServerException
    {
        IFMEServerRequestMessage requestMessage;

        requestMessage = channel_.createRequestMessage("APP_AUTOMATION_GETFILE");
        requestMessage.appendId("serverAutomationAppID", id);
        // Automation file requests use their own serverAutomationApp* keys for file type, shared
        // resource and path, unlike the app file methods, which send the suite keys. A null
        // fileType throws at toString before sending.
        requestMessage.appendString("serverAutomationAppFileType", fileType.toString());
        requestMessage.appendString("serverAutomationAppSharedResource", sharedResourceName);
        requestMessage.append("serverAutomationAppPath", path);
        channel_.genericRequest(requestMessage);
    }

    @Override
    public void updateServerAutomationAppFile(UUID id, IFMEServerAutomationApp.FileType fileType, String sharedResourceName, IFMEPath path) throws FMEServerException
    {
        IFMEServerRequestMessage requestMessage;

        // Same four entries as getServerAutomationAppFile; only the message type differs.
        requestMessage = channel_.createRequestMessage("APP_AUTOMATION_UPDATEFILE");
        requestMessage.appendId("serverAutomationAppID", id);
        requestMessage.appendString("serverAutomationAppFileType", fileType.toString());
        requestMessage.appendString("serverAutomationAppSharedResource", sharedResourceName);
        requestMessage.append("serverAutomationAppPath", path);
        channel_.genericRequest(requestMessage);
    }

    @Override
    public void removeServerAutomationAppFile(UUID id, IFMEServerAutomationApp.FileType fileType) throws FMEServerException
    {
        IFMEServerRequestMessage requestMessage;

        // Removal sends just the id and file type, with no shared resource or path.
        requestMessage = channel_.createRequestMessage("APP_AUTOMATION_REMOVEFILE");
        requestMessage.appendId("serverAutomationAppID", id);
        requestMessage.appendString("serverAutomationAppFileType", fileType.toString());
        channel_.genericRequest(requestMessage);
    }
}
