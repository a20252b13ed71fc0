/*
 * Routes decoded client requests for server apps, AR apps, app suites, suite links and automation
 * apps to a manager object, checking permissions before most operations. init must be called after
 * construction to create the apps manager and the shared-resource manager; until then both fields
 * are null. For each request, executeRequest builds a decoder and an encoder over the same request
 * and declares the expected parameters on the decoder. It then sets a security parameter naming
 * either a category or a target object ID, asks the authorization provider, calls the manager and
 * encodes the result. File transfer requests turn a shared-resource directory plus a request path
 * into a File through getResourceFile, which rejects paths leading outside that directory, and
 * three private helpers turn a name into the ID string used as the security parameter.
 */
package COM.elrolix.fmeserver.apps;

import COM.elrolix.fmeserver.FMEServerClientRequest;
import COM.elrolix.fmeserver.FMEServerMessageDecoder;
import COM.elrolix.fmeserver.FMEServerMessageDecoderException;
import COM.elrolix.fmeserver.FMEServerMessageEncoder;
import COM.elrolix.fmeserver.FMEServerMessageEncoderException;
import COM.elrolix.fmeserver.FMEServerRequestsDispatcherBase;
import COM.elrolix.fmeserver.ISecurityManager;
import COM.elrolix.fmeserver.ISharedResourceManager;
import COM.elrolix.fmeserver.ParamType;
import COM.elrolix.fmeserver.SharedResourceManager;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.apps.IFMEServerARApp;
import COM.elrolix.fmeserver.api.apps.IFMEServerApp;
import COM.elrolix.fmeserver.api.apps.IFMEServerAppSuite;
import COM.elrolix.fmeserver.api.apps.IFMEServerAppSuiteLink;
import COM.elrolix.fmeserver.api.apps.IFMEServerAutomationApp;
import COM.elrolix.fmeserver.api.sharedresource.IFMEPath;
import COM.elrolix.fmeserver.api.sharedresource.IFMESharedResource;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessorDB;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

/**
 * This class handles all server apps (incl. AR apps, app suites and automation apps) requests using
 * the appropriate messages/parameters which are unique to the apps management service.
 * This class uses the ServerAppsManager and relevant "Server App" parameters/objects to perform the request.
 */
public class ServerAppsRequestsDispatcher extends FMEServerRequestsDispatcherBase {

    /**
     * Decides every permission check in executeRequest, both the per-object isPermitted calls and
     * the internal-super-user checks; it is also handed to both managers in init.
     */
    private final IFMEAuthorizationProvider authorizationProvider_;
    /**
     * Used for the unsupported-request message in the default case and passed on to both managers;
     * the same bundle also goes to the base class constructor.
     */
    private final IFMEResourceBundle resBundle_;
    private final MessageLogger logger_;
    /**
     * Null until init runs, and most cases in executeRequest call it, so init must come before the
     * first request.
     */
    private IServerAppsManager serverAppsManager_;
    /**
     * Read only by getResourceFile, to find the shared resource whose directory anchors file
     * transfers; also null until init.
     */
    private ISharedResourceManager sharedResourceManager_;

    /**
     * Only stores collaborators; the two managers are built later in init, which receives the
     * database pool and configuration they need.
     */
    public ServerAppsRequestsDispatcher(
                                        IFMEAuthorizationProvider authorizationProvider,
                                        IFMEResourceBundle resourceBundle,
                                        MessageLogger messageLogger) {
        super(resourceBundle);
        authorizationProvider_ = authorizationProvider;
        resBundle_ = resourceBundle;
        logger_ = messageLogger;
    }

    // initialize dispatcher
    public boolean init(
                        FMEServerDBConnectionPool db,
                        Properties configProperties,
                        ISecurityManager securityManager,
                        IFMEEncryptionKeyAccessorDB keyAccessor) {
        // Only the shared-resource manager receives the configuration properties; it serves only
        // the file transfer cases, through getResourceFile.
        sharedResourceManager_ = new SharedResourceManager(db, logger_,
                                                           resBundle_,
                                                           configProperties,
                                                           authorizationProvider_,
                                                           keyAccessor);
        // A second init call replaces this manager, so a caller that kept an earlier result of
        // getServerAppsManager would still hold the old instance.
        serverAppsManager_ = new ServerAppsManager(db, authorizationProvider_, logger_,
                                                   resBundle_, securityManager, keyAccessor);
        // Returns true unconditionally, so callers cannot use the result to detect a failed setup.
        return true;
    }

    /**
     * Lets other components share the manager created by init; returns null if init has not run
     * yet.
     */
    public IServerAppsManager getServerAppsManager() {
        return serverAppsManager_;
    }

    /**
     * Dispatch is on the exact, case-sensitive request-type string; any other type reaches the
     * default branch and raises an FMEServerException.
     */
    @Override
    public String executeRequest(FMEServerClientRequest clientRequest)
                                   throws
                                      FMEServerMessageDecoderException,
                                      FMEServerMessageEncoderException,
                                      FMEServerAuthorizationException,
                                      FMEServerException {

        // The decoder and encoder wrap the same request; the decoder also supplies the credential,
        // whose security parameters are set per case before each isPermitted call.
        FMEServerMessageDecoder decoder = new FMEServerMessageDecoder(clientRequest);
        FMEServerMessageEncoder encoder = new FMEServerMessageEncoder(clientRequest);
        // These locals are declared outside the switch so several cases can assign them; others
        // such as name, offset, serverApp and file are declared in the first case that uses them
        // and reused by later cases, which Java allows because all cases share one block scope, so
        // moving or removing a declaring case breaks later ones.
        List<IFMEServerApp> apps;
        boolean appExists;
        List<IFMEServerARApp> arApps;
        List<IFMEServerAppSuite> suites;
        List<IFMEServerAutomationApp> automationApps;

        switch (clientRequest.getRequestType()) {
            case "APP_GET_LIST" :
                // Both paging values are optional; they are read with getParamNullable into boxed
                // Longs so that an absent value can be tested as null below.
                decoder.setParam("offset", ParamType.LONG);
                decoder.setParam("limit", ParamType.LONG);

                Long offset = (Long) decoder.getParamNullable("offset");
                Long limit = (Long) decoder.getParamNullable("limit");
                // Paging is applied only when both values arrive; for example offset 20 with limit
                // 10 requests the paged list, while offset 20 alone falls back to the full list
                // for the caller.
                if (offset != null && limit != null) {
                    apps = serverAppsManager_.getServerAppsAllWithLimit(decoder.getIdentity(), offset, limit);
                }
                else {
                    // The caller's identity is passed so the manager can build the list for that
                    // user; the second argument is fixed at false.
                    apps = serverAppsManager_.getServerAppsAll(decoder.getIdentity(), false);
                }
                return encoder.encode(apps);

            case "APP_GET_LIST_COUNT":
                // Counts by the user name taken from the credential's identity; no parameters are
                // declared for this request.
                long numApps = serverAppsManager_.getNumServerApps(decoder.getRequestCredential().getIdentity().getUserName());
                return encoder.encodeLong(numApps);

            case "APP_CHECKNEWNAME":
                decoder.setParam("serverAppName", ParamType.STRING);
                // A new name has no app ID yet, so the check is made against the ServerApps
                // category rather than an individual app.
                decoder.setSecurityParam("category", "ServerApps");
                if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                    throwAuthorizationException(decoder.getRequestCredential());
                }

                // First declaration of name; later cases assign it without redeclaring it.
                String name = decoder.getString("serverAppName");
                // Any return value of this check is discarded, so the client learns the outcome
                // only from whether an exception propagates before the void reply.
                serverAppsManager_.checkNewServerAppNameValid(name);
                return encoder.encodeVoid();

            case "APP_CREATE":
                // Creation is checked at category level, and the creator's identity from the
                // credential is passed to the manager.
                decoder.setParam("serverAppObject", ParamType.IFMESERVERAPP);
                decoder.setSecurityParam("category", "ServerApps");
                if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                    throwAuthorizationException(decoder.getRequestCredential());
                }

                // The decoder has already parsed this parameter as a server app object, so the
                // cast only narrows the static type.
                IFMEServerApp serverApp = (IFMEServerApp) decoder.getParam("serverAppObject");
                serverAppsManager_.addServerApp(serverApp, decoder.getRequestCredential().getIdentity());
                return encoder.encodeVoid();

            case "APP_UPDATE":
                decoder.setParam("serverAppObject", ParamType.IFMESERVERAPP);
                // The app object must be decoded before the permission check because its name
                // selects the app ID used as the security parameter.
                serverApp = (IFMEServerApp) decoder.getParam("serverAppObject");
                // getWorkspaceAppIDSecurityParam maps the name to the stored app's ID; for an
                // unknown name it yields an empty string, and the authorization provider decides
                // on that value.
                decoder.setSecurityParam("serverapp", getWorkspaceAppIDSecurityParam(serverApp.getName()));
                if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                    throwAuthorizationException(decoder.getRequestCredential());
                }

                // Only the caller's ID is passed with the object, whereas creation passes the
                // whole identity.
                serverAppsManager_.updateServerApp(serverApp, decoder.getIdentity().getId());
                return encoder.encodeVoid();

            case "APP_GET":
                decoder.setParam("serverAppName", ParamType.STRING);
                name = decoder.getString("serverAppName");
                // The security parameter is set before isPermitted so that the check targets this
                // app's ID rather than a category.
                decoder.setSecurityParam("serverapp", getWorkspaceAppIDSecurityParam(name));
                if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                    throwAuthorizationException(decoder.getRequestCredential());
                }

                // Fetches by the same name whose ID was checked above.
                IFMEServerApp app = serverAppsManager_.getServerApp(name);
                return encoder.encode(app);

            case "APP_GET_CI_DECRYPT_TOKEN":
                decoder.setParam("serverAppName", ParamType.STRING);
                name = decoder.getString("serverAppName");
                // Instead of per-app permission, this case requires the caller to be the internal
                // super user, and it sets no security parameter.
                if (!authorizationProvider_.isInternalSuperUser(decoder.getRequestCredential().getIdentity())) {
                    throwAuthorizationException(decoder.getRequestCredential());
                }

                // Uses the manager's case-insensitive lookup; the result is encoded the same way
                // as in APP_GET.
                app = serverAppsManager_.getServerAppCaseInsensitiveDecryptToken(name);
                return encoder.encode(app);

            // Performs only the authorization check: a void reply means permitted, and an
            // authorization exception means not.
            case "APP_RUNPERMITTED":
                decoder.setParam("serverAppName", ParamType.STRING);
                name = decoder.getString("serverAppName");
                decoder.setSecurityParam("serverapp", getWorkspaceAppIDSecurityParam(name));
                if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                    throwAuthorizationException(decoder.getRequestCredential());
                }

                return encoder.encodeVoid();

            case "APP_REMOVE":
                decoder.setParam("serverAppName", ParamType.STRING);
                name = decoder.getString("serverAppName");
                decoder.setSecurityParam("serverapp", getWorkspaceAppIDSecurityParam(name));
                if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                    throwAuthorizationException(decoder.getRequestCredential());
                }

                // The app ID was resolved before removal, so the permission check targets the app
                // while it still exists.
                serverAppsManager_.removeServerApp(name);
                return encoder.encodeVoid();

            case "APP_EXISTS":
                decoder.setParam("serverAppName", ParamType.STRING);
                name = decoder.getString("serverAppName");
                decoder.setSecurityParam("serverapp", getWorkspaceAppIDSecurityParam(name));
                // if the user does not have access to query if this app exists or not,
                // just return that the app does not exist
                if (!authorizationProvider_.isPermitted(decoder.getRequestCredential()))
                    return encoder.encodeBoolean(false);

                // Reached only when permitted; unlike most other cases, a denial produces false
                // here instead of an exception.
                appExists = serverAppsManager_.serverAppExists(name);
                return encoder.encodeBoolean(appExists);

            case "APP_GETICONMETADATA":
                decoder.setParam("serverAppName", ParamType.STRING);
                name = decoder.getString("serverAppName");
                // Reads the app's icon metadata by name and encodes the result directly.
                return encoder.encode(serverAppsManager_.getServerAppIconMetadata(name));

            case "APP_GETFILE":
                decoder.setParam("serverAppName", ParamType.STRING);
                decoder.setParam("serverAppFileType", ParamType.STRING);
                // The suite-prefixed parameter names are used for plain apps too, so clients must
                // send serverAppSuiteSharedResource and serverAppSuitePath for this request.
                decoder.setParam("serverAppSuiteSharedResource", ParamType.STRING);
                decoder.setParam("serverAppSuitePath", ParamType.IFMEPATH);

                name = decoder.getString("serverAppName");
                // Enum valueOf needs the exact constant name; an unknown or differently cased
                // string throws IllegalArgumentException before any manager call.
                IFMEServerApp.FileType fileType = IFMEServerApp.FileType.valueOf(decoder.getString("serverAppFileType"));
                String resourceName = decoder.getString("serverAppSuiteSharedResource");
                IFMEPath resourcePath = (IFMEPath) decoder.getParam("serverAppSuitePath");
                // Resolves the target inside the named shared resource's directory; a path leading
                // outside that directory raises FMEServerException here.
                File file = getResourceFile(resourceName, resourcePath);

                // The manager is handed the resolved File; the encoded reply itself carries no
                // file data.
                serverAppsManager_.getServerAppFile(name, fileType, file);
                return encoder.encodeVoid();


            case "APP_UPDATEFILE":
                decoder.setParam("serverAppName", ParamType.STRING);
                decoder.setParam("serverAppFileType", ParamType.STRING);
                decoder.setParam("serverAppSuiteSharedResource", ParamType.STRING);
                decoder.setParam("serverAppSuitePath", ParamType.IFMEPATH);

                name = decoder.getString("serverAppName");
                fileType = IFMEServerApp.FileType.valueOf(decoder.getString("serverAppFileType"));
                resourceName = decoder.getString("serverAppSuiteSharedResource");
                resourcePath = (IFMEPath) decoder.getParam("serverAppSuitePath");
                // The security parameter is set after all request parameters are read, and the
                // file is resolved only after the check passes.
                decoder.setSecurityParam("serverapp", getWorkspaceAppIDSecurityParam(name));
                if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                    throwAuthorizationException(decoder.getRequestCredential());
                }

                // Because resolution follows authorization, a denied request never reaches the
                // shared-resource lookup.
                file = getResourceFile(resourceName, resourcePath);
                serverAppsManager_.updateServerAppFile(name, fileType, file);
                return encoder.encodeVoid();

            case "APP_REMOVEFILE":
                decoder.setParam("serverAppName", ParamType.STRING);
                decoder.setParam("serverAppFileType", ParamType.STRING);

                name = decoder.getString("serverAppName");
                // Removal needs no shared resource or path; the name and file type alone identify
                // the target.
                fileType = IFMEServerApp.FileType.valueOf(decoder.getString("serverAppFileType"));
                decoder.setSecurityParam("serverapp", getWorkspaceAppIDSecurityParam(name));
                if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                    throwAuthorizationException(decoder.getRequestCredential());
                }

                serverAppsManager_.removeServerAppFile(name, fileType);
                return encoder.encodeVoid();

            case "APP_UPDATEOWNER":
                decoder.setParam("serverAppName", ParamType.STRING);
                decoder.setParam("serverAppOwner", ParamType.STRING); // new owner
                // The Security category is only a fallback, because the app's owner is accepted
                // without it.
                decoder.setSecurityParam("category", "Security");

                name = decoder.getString("serverAppName");
                String newOwner = decoder.getString("serverAppOwner");

                // The app is loaded before authorization because its owner is part of the
                // decision.
                serverApp = serverAppsManager_.getServerApp(name);
                String requester = decoder.getIdentity().getUserName();
                // Ownership is an exact, case-sensitive match of the stored owner against the
                // requester's user name; for example owner "admin" and requester "Admin" do not
                // match, so the Security permission is then required.
                boolean requesterOwnsServerApp = serverApp.getOwner().equals(requester);

                // user needs to be server app owner or have Security permissions for the category
                if (!requesterOwnsServerApp && !authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                    throwAuthorizationException(decoder.getRequestCredential());
                }

                // Hands over the app's ID, its current token and the previous owner together with
                // the new owner in a single manager call.
                serverAppsManager_.deleteTokenAndUpdateServerAppOwner(
                                                       serverApp.getId(), serverApp.getToken(), serverApp.getOwner(), newOwner);
                return encoder.encodeVoid();

            case "APP_AR_EXISTS":
                decoder.setParam("serverARAppName", ParamType.STRING);
                name = decoder.getString("serverARAppName");
                // AR apps have their own ID lookup and security parameter key, separate from
                // workspace apps.
                decoder.setSecurityParam("serverarapp", getARAppIDSecurityParam(name));
                // if the user does not have access to query if this app exists or not,
                // just return that the app does not exist
                if (!authorizationProvider_.isPermitted(decoder.getRequestCredential()))
                    return encoder.encodeBoolean(false);

                appExists = serverAppsManager_.serverARAppExists(name);
                return encoder.encodeBoolean(appExists);

            case "APP_AR_CREATE":
                decoder.setParam("serverARAppObject", ParamType.IFMESERVERARAPP);
                // The owner ID comes from the userID request parameter rather than from the
                // caller's identity as in APP_CREATE.
                decoder.setParam("userID", ParamType.UUID);
                decoder.setSecurityParam("category", "ServerARApps");
                if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                    throwAuthorizationException(decoder.getRequestCredential());
                }

                IFMEServerARApp arApp = (IFMEServerARApp) decoder.getParam("serverARAppObject");
                // The decoder types this parameter as a UUID, so no string parsing is needed here.
                UUID ownerID = (UUID) decoder.getParam("userID");
                serverAppsManager_.addServerARApp(arApp, ownerID);
                return encoder.encodeVoid();

            case "APP_AR_GET_LIST":
                // Returns the AR app list for the caller's identity, with no paging options.
                arApps = serverAppsManager_.getServerARApps(decoder.getIdentity());
                return encoder.encode(arApps);

            case "APP_AR_GET":
                decoder.setParam("serverARAppName", ParamType.STRING);
                name = decoder.getString("serverARAppName");
                decoder.setSecurityParam("serverarapp", getARAppIDSecurityParam(name));
                if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                    throwAuthorizationException(decoder.getRequestCredential());
                }

                // Fetches by the same name whose AR app ID was checked above.
                arApp = serverAppsManager_.getServerARApp(name);
                return encoder.encode(arApp);

            case "APP_AR_REQUIRE_AUTHENTICATION":
                // This request reads its name from arAppName, not from the serverARAppName
                // parameter used by the other AR cases.
                decoder.setParam("arAppName", ParamType.STRING);
                name = decoder.getString("arAppName");
                decoder.setSecurityParam("serverarapp", getARAppIDSecurityParam(name));
                if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                    throwAuthorizationException(decoder.getRequestCredential());
                }

                // After the same per-app check as APP_AR_GET, the manager's flag is encoded as a
                // boolean.
                boolean requiresAuthentication = serverAppsManager_.arAppRequireAuthentication(name);
                return encoder.encodeBoolean(requiresAuthentication);
            case "APP_AR_REMOVE":
                decoder.setParam("serverARAppName", ParamType.STRING);
                name = decoder.getString("serverARAppName");
                decoder.setSecurityParam("serverarapp", getARAppIDSecurityParam(name));
                if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                    throwAuthorizationException(decoder.getRequestCredential());
                }

                serverAppsManager_.removeServerARApp(name);
                return encoder.encodeVoid();

            case "APP_SUITE_GET_LIST":
                decoder.setParam("offset", ParamType.LONG);
                decoder.setParam("limit", ParamType.LONG);

                // Reuses the offset and limit locals declared in APP_GET_LIST, with the same rule
                // that paging applies only when both are present.
                offset = (Long) decoder.getParamNullable("offset");
                limit = (Long) decoder.getParamNullable("limit");
                if (offset != null && limit != null) {
                    suites = serverAppsManager_.getServerAppSuites(decoder.getIdentity(), offset, limit);
                }
                else {
                    suites = serverAppsManager_.getServerAppSuitesAll(decoder.getIdentity());
                }
                return encoder.encode(suites);

            case "APP_SUITE_GET_LIST_COUNT":
                // Same counting pattern as APP_GET_LIST_COUNT, keyed by user name.
                long numAppSuites = serverAppsManager_.getNumServerAppSuites(decoder.getRequestCredential().getIdentity().getUserName());
                return encoder.encodeLong(numAppSuites);

            case "APP_SUITE_CREATE":
                decoder.setParam("serverAppSuiteObject", ParamType.IFMESERVERAPPSUITE);
                // Suites have their own category for creation, separate from apps.
                decoder.setSecurityParam("category", "ServerAppSuites");
                if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                    throwAuthorizationException(decoder.getRequestCredential());
                }

                IFMEServerAppSuite suite = (IFMEServerAppSuite) decoder.getParam("serverAppSuiteObject");
                serverAppsManager_.addServerAppSuite(suite, decoder.getRequestCredential().getIdentity());
                return encoder.encodeVoid();

            case "APP_SUITE_UPDATE":
                decoder.setParam("serverAppSuiteObject", ParamType.IFMESERVERAPPSUITE);
                suite = (IFMEServerAppSuite) decoder.getParam("serverAppSuiteObject");
                // As in APP_UPDATE, the suite object is decoded first so that its name can select
                // the suite ID.
                decoder.setSecurityParam("serverappsuite", getSuiteIDSecurityParam(suite.getName()));
                if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                    throwAuthorizationException(decoder.getRequestCredential());
                }

                serverAppsManager_.updateServerAppSuite(suite, decoder.getIdentity().getId());
                return encoder.encodeVoid();

            case "APP_SUITE_GET":
                decoder.setParam("serverAppSuiteName", ParamType.STRING);
                name = decoder.getString("serverAppSuiteName");
                decoder.setSecurityParam("serverappsuite", getSuiteIDSecurityParam(name));
                if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                    throwAuthorizationException(decoder.getRequestCredential());
                }

                // Fetches by the same name whose suite ID was checked above.
                suite = serverAppsManager_.getServerAppSuite(name);
                return encoder.encode(suite);

            case "APP_SUITE_GET_CI":
                decoder.setParam("serverAppSuiteName", ParamType.STRING);
                name = decoder.getString("serverAppSuiteName");
                // Like APP_GET_CI_DECRYPT_TOKEN, gated on the internal super user rather than on
                // per-suite permission.
                if (!authorizationProvider_.isInternalSuperUser(decoder.getRequestCredential().getIdentity())) {
                    throwAuthorizationException(decoder.getRequestCredential());
                }

                // Uses the manager's case-insensitive suite lookup, encoded like APP_SUITE_GET.
                suite = serverAppsManager_.getServerAppSuiteCaseInsensitive(name);
                return encoder.encode(suite);

            // Authorization only: a void reply means the caller may run the suite.
            case "APP_SUITE_RUNPERMITTED":
                decoder.setParam("serverAppSuiteName", ParamType.STRING);
                name = decoder.getString("serverAppSuiteName");
                decoder.setSecurityParam("serverappsuite", getSuiteIDSecurityParam(name));
                if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                    throwAuthorizationException(decoder.getRequestCredential());
                }

                return encoder.encodeVoid();

            case "APP_SUITE_REMOVE":
                decoder.setParam("serverAppSuiteName", ParamType.STRING);
                name = decoder.getString("serverAppSuiteName");
                decoder.setSecurityParam("serverappsuite", getSuiteIDSecurityParam(name));
                if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                    throwAuthorizationException(decoder.getRequestCredential());
                }

                serverAppsManager_.removeServerAppSuite(name);
                return encoder.encodeVoid();

            case "APP_SUITE_EXISTS":
                decoder.setParam("serverAppSuiteName", ParamType.STRING);
                name = decoder.getString("serverAppSuiteName");
                decoder.setSecurityParam("serverappsuite", getSuiteIDSecurityParam(name));
                // if the user does not have access to query if this app exists or not,
                // just return that the app does not exist
                if (!authorizationProvider_.isPermitted(decoder.getRequestCredential()))
                    return encoder.encodeBoolean(false);

                appExists = serverAppsManager_.serverAppSuiteExists(name);
                return encoder.encodeBoolean(appExists);

            case "APP_SUITE_GETICONMETADATA":
                decoder.setParam("serverAppSuiteName", ParamType.STRING);
                name = decoder.getString("serverAppSuiteName");
                // Reads the suite's icon metadata by name and encodes it directly.
                return encoder.encode(serverAppsManager_.getServerAppSuiteIconMetadata(name));

            case "APP_SUITE_GETFILE":
                decoder.setParam("serverAppSuiteName", ParamType.STRING);
                decoder.setParam("serverAppSuiteFileType", ParamType.STRING);
                decoder.setParam("serverAppSuiteSharedResource", ParamType.STRING);
                decoder.setParam("serverAppSuitePath", ParamType.IFMEPATH);

                name = decoder.getString("serverAppSuiteName");
                // Suites have their own FileType enum, parsed by exact constant name.
                IFMEServerAppSuite.FileType suiteFileType = IFMEServerAppSuite.FileType.valueOf(decoder.getString("serverAppSuiteFileType"));
                resourceName = decoder.getString("serverAppSuiteSharedResource");
                resourcePath = (IFMEPath) decoder.getParam("serverAppSuitePath");
                // Suite files are resolved against the shared resource in the same way as app
                // files.
                file = getResourceFile(resourceName, resourcePath);
                serverAppsManager_.getServerAppSuiteFile(name, suiteFileType, file);
                return encoder.encodeVoid();

            case "APP_SUITE_UPDATEFILE":
                decoder.setParam("serverAppSuiteName", ParamType.STRING);
                decoder.setParam("serverAppSuiteFileType", ParamType.STRING);
                decoder.setParam("serverAppSuiteSharedResource", ParamType.STRING);
                decoder.setParam("serverAppSuitePath", ParamType.IFMEPATH);

                name = decoder.getString("serverAppSuiteName");
                suiteFileType = IFMEServerAppSuite.FileType.valueOf(decoder.getString("serverAppSuiteFileType"));
                resourceName = decoder.getString("serverAppSuiteSharedResource");
                resourcePath = (IFMEPath) decoder.getParam("serverAppSuitePath");
                decoder.setSecurityParam("serverappsuite", getSuiteIDSecurityParam(name));
                if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                    throwAuthorizationException(decoder.getRequestCredential());
                }

                file = getResourceFile(resourceName, resourcePath);
                serverAppsManager_.updateServerAppSuiteFile(name, suiteFileType, file);
                return encoder.encodeVoid();

            case "APP_SUITE_REMOVEFILE":
                decoder.setParam("serverAppSuiteName", ParamType.STRING);
                decoder.setParam("serverAppSuiteFileType", ParamType.STRING);

                name = decoder.getString("serverAppSuiteName");
                suiteFileType = IFMEServerAppSuite.FileType.valueOf(decoder.getString("serverAppSuiteFileType"));
                decoder.setSecurityParam("serverappsuite", getSuiteIDSecurityParam(name));
                if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                    throwAuthorizationException(decoder.getRequestCredential());
                }

                serverAppsManager_.removeServerAppSuiteFile(name, suiteFileType);
                return encoder.encodeVoid();

            case "APP_SUITE_LINK_GETFILE":
                decoder.setParam("serverAppSuiteName", ParamType.STRING);
                decoder.setParam("serverAppSuiteLinkID", ParamType.STRING);
                decoder.setParam("serverAppSuiteLinkFileType", ParamType.STRING);
                decoder.setParam("serverAppSuiteSharedResource", ParamType.STRING);
                decoder.setParam("serverAppSuitePath", ParamType.IFMEPATH);

                name = decoder.getString("serverAppSuiteName");
                // The link ID arrives as a string and is parsed here; a malformed value throws
                // IllegalArgumentException from UUID.fromString.
                UUID linkID = UUID.fromString(decoder.getString("serverAppSuiteLinkID"));
                IFMEServerAppSuiteLink.FileType suiteLinkFileType
                    = IFMEServerAppSuiteLink.FileType.valueOf(decoder.getString("serverAppSuiteLinkFileType"));
                resourceName = decoder.getString("serverAppSuiteSharedResource");
                resourcePath = (IFMEPath) decoder.getParam("serverAppSuitePath");
                file = getResourceFile(resourceName, resourcePath);
                // A link file is identified by suite name plus link ID, and the link's own
                // FileType enum selects which file.
                serverAppsManager_.getServerAppSuiteLinkFile(name, linkID, suiteLinkFileType, file);
                return encoder.encodeVoid();

            case "APP_SUITE_LINK_UPDATEFILE":
                decoder.setParam("serverAppSuiteName", ParamType.STRING);
                decoder.setParam("serverAppSuiteLinkID", ParamType.STRING);
                decoder.setParam("serverAppSuiteLinkFileType", ParamType.STRING);
                decoder.setParam("serverAppSuiteSharedResource", ParamType.STRING);
                decoder.setParam("serverAppSuitePath", ParamType.IFMEPATH);

                name = decoder.getString("serverAppSuiteName");
                linkID = UUID.fromString(decoder.getString("serverAppSuiteLinkID"));
                suiteLinkFileType = IFMEServerAppSuiteLink.FileType.valueOf(decoder.getString("serverAppSuiteLinkFileType"));
                resourceName = decoder.getString("serverAppSuiteSharedResource");
                resourcePath = (IFMEPath) decoder.getParam("serverAppSuitePath");
                // Permission is checked against the owning suite's ID, not against the link
                // itself.
                decoder.setSecurityParam("serverappsuite", getSuiteIDSecurityParam(name));
                if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                    throwAuthorizationException(decoder.getRequestCredential());
                }

                file = getResourceFile(resourceName, resourcePath);
                serverAppsManager_.updateServerAppSuiteLinkFile(name, linkID, suiteLinkFileType, file);
                return encoder.encodeVoid();

            case "APP_SUITE_LINK_REMOVEFILE":
                decoder.setParam("serverAppSuiteName", ParamType.STRING);
                decoder.setParam("serverAppSuiteLinkID", ParamType.STRING);
                decoder.setParam("serverAppSuiteLinkFileType", ParamType.STRING);

                name = decoder.getString("serverAppSuiteName");
                linkID = UUID.fromString(decoder.getString("serverAppSuiteLinkID"));
                suiteLinkFileType = IFMEServerAppSuiteLink.FileType.valueOf(decoder.getString("serverAppSuiteLinkFileType"));
                decoder.setSecurityParam("serverappsuite", getSuiteIDSecurityParam(name));
                if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                    throwAuthorizationException(decoder.getRequestCredential());
                }

                serverAppsManager_.removeServerAppSuiteLinkFile(name, linkID, suiteLinkFileType);
                return encoder.encodeVoid();

            case "APP_AUTOMATION_GET_LIST":
                decoder.setParam("offset", ParamType.LONG);
                decoder.setParam("limit", ParamType.LONG);

                offset = (Long) decoder.getParamNullable("offset");
                limit = (Long) decoder.getParamNullable("limit");
                // Same paging rule for automation apps: both values or neither.
                if (offset != null && limit != null) {
                    automationApps = serverAppsManager_.getServerAutomationAppsAllWithLimit(decoder.getIdentity(), offset, limit);
                }
                else {
                    automationApps = serverAppsManager_.getServerAutomationAppsAll(decoder.getIdentity());
                }
                return encoder.encode(automationApps);

            case "APP_AUTOMATION_GET_LIST_COUNT":
                long numAutoApps = serverAppsManager_.getNumServerAutomationApps(decoder.getRequestCredential().getIdentity().getUserName());
                return encoder.encodeLong(numAutoApps);

            case "APP_AUTOMATION_CREATE_CHECKNEWNAME":
                decoder.setParam("serverAutomationAppName", ParamType.STRING);
                // Automation apps use their own category both for creation and for checking new
                // names.
                decoder.setSecurityParam("category", "ServerAutomationApps");
                if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                    throwAuthorizationException(decoder.getRequestCredential());
                }

                name = decoder.getString("serverAutomationAppName");
                serverAppsManager_.checkNewServerAutomationAppNameValid(name);
                return encoder.encodeVoid();

            case "APP_AUTOMATION_UPDATE_CHECKNEWNAME":
                decoder.setParam("serverAutomationAppName", ParamType.STRING);
                // Renaming is checked against the existing app's UUID, which arrives typed, so the
                // security parameter needs no name lookup.
                decoder.setParam("serverAutomationAppID", ParamType.UUID);
                UUID id = (UUID) decoder.getParam("serverAutomationAppID");
                decoder.setSecurityParam("serverautomationapp", id.toString());
                if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                    throwAuthorizationException(decoder.getRequestCredential());
                }

                name = decoder.getString("serverAutomationAppName");
                // Same name check as at creation; the ID serves only for authorization and is not
                // passed to the manager.
                serverAppsManager_.checkNewServerAutomationAppNameValid(name);
                return encoder.encodeVoid();

            case "APP_AUTOMATION_CREATE":
                decoder.setParam("serverAutomationAppObject", ParamType.IFMESERVERAUTOMATIONAPP);
                decoder.setSecurityParam("category", "ServerAutomationApps");
                if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                    throwAuthorizationException(decoder.getRequestCredential());
                }

                // Creation passes the caller's full identity, as for the other app kinds.
                IFMEServerAutomationApp automationApp = (IFMEServerAutomationApp) decoder.getParam("serverAutomationAppObject");
                serverAppsManager_.addServerAutomationApp(automationApp, decoder.getRequestCredential().getIdentity());
                return encoder.encodeVoid();

            case "APP_AUTOMATION_UPDATE":
                decoder.setParam("serverAutomationAppObject", ParamType.IFMESERVERAUTOMATIONAPP);
                automationApp = (IFMEServerAutomationApp) decoder.getParam("serverAutomationAppObject");
                // Automation apps are identified by UUID, so the security parameter is the
                // object's own ID string with no lookup.
                decoder.setSecurityParam("serverautomationapp", automationApp.getID().toString());
                if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                    throwAuthorizationException(decoder.getRequestCredential());
                }

                serverAppsManager_.updateServerAutomationApp(automationApp, decoder.getIdentity().getId());
                return encoder.encodeVoid();

            case "APP_AUTOMATION_GET":
                decoder.setParam("serverAutomationAppID", ParamType.UUID);
                // The ID is used both as the security parameter and as the fetch key below.
                id = (UUID) decoder.getParam("serverAutomationAppID");
                decoder.setSecurityParam("serverautomationapp", id.toString());
                if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                    throwAuthorizationException(decoder.getRequestCredential());
                }

                automationApp = serverAppsManager_.getServerAutomationApp(id);
                return encoder.encode(automationApp);

            case "APP_AUTOMATION_GET_CI_DECRYPT_TOKEN":
                decoder.setParam("serverAutomationAppName", ParamType.STRING);
                // Read with getParam and a String cast rather than with getString.
                name = (String) decoder.getParam("serverAutomationAppName");
                // The name is resolved to an ID before the super-user check, and that check then
                // decides whether the app is returned.
                id = serverAppsManager_.getServerAutomationAppIDCaseInsensitive(name);
                if (!authorizationProvider_.isInternalSuperUser(decoder.getRequestCredential().getIdentity())) {
                    throwAuthorizationException(decoder.getRequestCredential());
                }

                // Fetches by the resolved ID; the result is encoded like APP_AUTOMATION_GET.
                automationApp = serverAppsManager_.getServerAutomationAppDecryptToken(id);
                return encoder.encode(automationApp);

            case "APP_AUTOMATION_RUNPERMITTED":
                decoder.setParam("serverAutomationAppID", ParamType.UUID);
                // Authorization only: a void reply means the caller may run this automation app.
                id = (UUID) decoder.getParam("serverAutomationAppID");
                decoder.setSecurityParam("serverautomationapp", id.toString());
                if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                    throwAuthorizationException(decoder.getRequestCredential());
                }

                return encoder.encodeVoid();

            case "APP_AUTOMATION_REMOVE":
                decoder.setParam("serverAutomationAppID", ParamType.UUID);
                id = (UUID) decoder.getParam("serverAutomationAppID");
                decoder.setSecurityParam("serverautomationapp", id.toString());
                if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                    throwAuthorizationException(decoder.getRequestCredential());
                }

                serverAppsManager_.removeServerAutomationApp(id);
                return encoder.encodeVoid();

            case "APP_AUTOMATION_EXISTS":
                decoder.setParam("serverAutomationAppID", ParamType.UUID);
                id = (UUID) decoder.getParam("serverAutomationAppID");
                decoder.setSecurityParam("serverautomationapp", id.toString());
                // if the user does not have access to query if this app exists or not,
                // just return that the app does not exist
                if (!authorizationProvider_.isPermitted(decoder.getRequestCredential()))
                    return encoder.encodeBoolean(false);

                // A denial returns false rather than throwing, as for the other EXISTS requests.
                appExists = serverAppsManager_.serverAutomationAppExists(id);
                return encoder.encodeBoolean(appExists);

            case "APP_AUTOMATION_GETFILE":
                decoder.setParam("serverAutomationAppID", ParamType.UUID);
                decoder.setParam("serverAutomationAppFileType", ParamType.STRING);
                // Automation file transfers use their own parameter names for the shared resource
                // and path, unlike workspace apps, which share the suite names.
                decoder.setParam("serverAutomationAppSharedResource", ParamType.STRING);
                decoder.setParam("serverAutomationAppPath", ParamType.IFMEPATH);

                id = (UUID) decoder.getParam("serverAutomationAppID");
                IFMEServerAutomationApp.FileType automationFileType = IFMEServerAutomationApp.FileType.valueOf(decoder.getString("serverAutomationAppFileType"));
                resourceName = decoder.getString("serverAutomationAppSharedResource");
                resourcePath = (IFMEPath) decoder.getParam("serverAutomationAppPath");
                // Same directory confinement as for app and suite files.
                file = getResourceFile(resourceName, resourcePath);
                serverAppsManager_.getServerAutomationAppFile(id, automationFileType, file);
                return encoder.encodeVoid();

            case "APP_AUTOMATION_UPDATEFILE":
                decoder.setParam("serverAutomationAppID", ParamType.UUID);
                decoder.setParam("serverAutomationAppFileType", ParamType.STRING);
                decoder.setParam("serverAutomationAppSharedResource", ParamType.STRING);
                decoder.setParam("serverAutomationAppPath", ParamType.IFMEPATH);

                id = (UUID) decoder.getParam("serverAutomationAppID");
                automationFileType = IFMEServerAutomationApp.FileType.valueOf(decoder.getString("serverAutomationAppFileType"));
                resourceName = decoder.getString("serverAutomationAppSharedResource");
                resourcePath = (IFMEPath) decoder.getParam("serverAutomationAppPath");
                // As in the other UPDATEFILE cases, authorization comes before file resolution.
                decoder.setSecurityParam("serverautomationapp", id.toString());
                if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                    throwAuthorizationException(decoder.getRequestCredential());
                }

                file = getResourceFile(resourceName, resourcePath);
                serverAppsManager_.updateServerAutomationAppFile(id, automationFileType, file);
                return encoder.encodeVoid();

            case "APP_AUTOMATION_REMOVEFILE":
                decoder.setParam("serverAutomationAppID", ParamType.UUID);
                decoder.setParam("serverAutomationAppFileType", ParamType.STRING);

                id = (UUID) decoder.getParam("serverAutomationAppID");
                // No shared resource is needed to remove a file; the ID and file type identify it.
                automationFileType = IFMEServerAutomationApp.FileType.valueOf(decoder.getString("serverAutomationAppFileType"));
                decoder.setSecurityParam("serverautomationapp", id.toString());
                if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                    throwAuthorizationException(decoder.getRequestCredential());
                }

                serverAppsManager_.removeServerAutomationAppFile(id, automationFileType);
                return encoder.encodeVoid();

            default:
                // The message is taken from the resource bundle, with the unknown request type as
                // its only argument.
                throw new FMEServerException(resBundle_.getMessage(kResAppManagerUnsupportedRequest,
                                                                   new Object[]{clientRequest.getRequestType()}));
        }
    }

    /**
     * Joins a shared resource's directory with a request path and returns the File, refusing paths
     * that lead outside that directory.
     */
    private File getResourceFile(String resourceName, IFMEPath resourcePath) throws FMEServerException {
        // The shared resource is found by name through the manager created in init.
        IFMESharedResource sr = sharedResourceManager_.getSharedResource(resourceName);
        // The directory comes from the DIR property in the resource's KEYWORDS group and may be
        // null or empty.
        String path = sr.getPropertyAccessor().getProperty("KEYWORDS", "DIR");
        // The absolute form of the request path is appended as a child, so a leading separator
        // does not reset to the filesystem root: directory /data/res with path /apps/x.fmw gives
        // /data/res/apps/x.fmw.
        File file = new File(path, resourcePath.getAbsolutePath());
        // The containment check runs only when a directory is configured; otherwise the File built
        // above is returned as is.
        if (path != null && !path.isEmpty()) {
            // Both sides are made absolute and normalized so that ".." segments collapse before
            // comparison; for example /data/res plus /../etc/x normalizes to /data/etc/x.
            Path base = new File(path).toPath().toAbsolutePath().normalize();
            Path target = file.toPath().toAbsolutePath().normalize();
            // Path.startsWith compares whole name elements, so /data/res/x counts as inside
            // /data/res while /data/res2/x does not; the /data/etc/x example fails and throws.
            if (!target.startsWith(base)) {
                throw new FMEServerException("Path is outside of the shared resource directory: "
                                             + resourcePath.getAbsolutePath());
            }
        }
        // The unnormalized File is returned, so any ".." segments that stayed within the directory
        // are still in it.
        return file;
    }

    /**
     * Get the server app ID in string form that corresponds to a passed in server app name.
     * @param name The name of the server app.
     * @return A string representing the app ID, or an empty string if no app has that name.
     * @throws FMEServerException If the system has an issue fetching the workspace App ID.
     */
    private String getWorkspaceAppIDSecurityParam(String name) throws FMEServerException{
        // A present ID becomes its UUID string form and an absent one becomes the empty string
        // instead of an exception, so the caller's permission check still runs.
        return serverAppsManager_.getServerAppID(name)
                .map(UUID::toString)
                .orElse("");
    }

    /**
     * Get the AR app ID in string form that corresponds to a passed in AR app name.
     * @param name The name of the AR app.
     * @return A string representing the app ID, or an empty string if no AR app has that name.
     * @throws FMEServerException If the system has an issue fetching the AR App ID.
     */
    private String getARAppIDSecurityParam(String name) throws FMEServerException{
        // Same mapping as for workspace apps, but through the AR app ID lookup.
        return serverAppsManager_.getServerARAppID(name)
                .map(UUID::toString)
                .orElse("");
    }

    /**
     * Get the app suite ID in string form that corresponds to a passed in app suite name.
     * @param name The suite name for which to fetch the app suite ID.
     * @return A string representing the app suite ID, or an empty string if no suite has that name.
     * @throws FMEServerException If the system has an issue fetching the suite App ID.
     */
    private String getSuiteIDSecurityParam(String name) throws FMEServerException{
        // Same mapping through the suite ID lookup; it serves both suites and suite links, whose
        // checks go through the owning suite.
        return serverAppsManager_.getServerAppSuiteID(name)
                .map(UUID::toString)
                .orElse("");
    }
}
