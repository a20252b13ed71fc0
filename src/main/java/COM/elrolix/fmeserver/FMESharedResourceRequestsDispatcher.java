/*
 * Routes shared-resource client requests, by request type, to one of two managers: a configuration
 * manager for resource definitions, counts and types, and a file-system manager for files and
 * folders inside a resource. init must run and return true first. It builds both managers, with
 * the file-system manager wrapping the same configuration manager, and only then stores the
 * configuration manager in mpMgr_. For each request, executeRequest registers the expected
 * parameters, reads them, sets a security parameter naming the resource or category, asks the
 * authorization provider, then calls a manager and encodes its result.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.sharedresource.IFMEPath;
import COM.elrolix.fmeserver.api.sharedresource.IFMESharedResource;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessorDB;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.fmeserver.security.IFMEInternalSecurityConstants;
import COM.elrolix.fmeserver.security.IFMESecurityConstants;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * SharedResource Requests Dispatcher
 * 
 * This object dispatches shared resource-related requests
 *
 */
public class FMESharedResourceRequestsDispatcher extends FMEServerRequestsDispatcherBase implements 
    IFMEServerMessageConstants, IUtilityConstants, IFMEServerInternalConstants, 
    IFMEInternalSecurityConstants, IFMESecurityConstants {

    /** Logging */
    private MessageLogger msgLogger_;

    /** Shared resource manager */
    private ISharedResourceManager mpMgr_;
    
    /** Shared resource File system manager **/
    private ISharedResourceFileSystemManager mpFileSysMgr_;

    /** Fmeserver authorization provider */
    private final IFMEAuthorizationProvider authorizationProvider_;

    /** Resource bundle */
    private final IFMEResourceBundle resBundle_;

    /**
     * Constructor
     * 
     * @param messageLogger the message logger
     * @param authorizationProvider the authorization provider
     * @param resourceBundle the resource bundle
     */
    FMESharedResourceRequestsDispatcher(MessageLogger messageLogger,
            IFMEAuthorizationProvider authorizationProvider, IFMEResourceBundle resourceBundle) {
        // The resource bundle goes both to the base dispatcher and into resBundle_. init hands
        // resBundle_ to both managers, and the final unsupported-request branch uses it for its
        // message.
        super(resourceBundle);
        msgLogger_ = messageLogger;
        // The same provider answers every authorization check in executeRequest, and init also
        // passes it to the configuration manager.
        authorizationProvider_ = authorizationProvider;
        resBundle_ = resourceBundle;
    }

    /**
     * Initialize class
     * 
     * @param db the database connection pool
     * @param configProperties the configuration properties
     * @param resourcePath the resource path
     * @param keyAccessor the encryption key accessor
     * @return true if initialized successfully, false otherwise
     */
    public boolean init(FMEServerDBConnectionPool db, Properties configProperties,
            String resourcePath, IFMEEncryptionKeyAccessorDB keyAccessor) {
        // The configuration manager stays in a local variable and is stored in mpMgr_ only after
        // its init succeeds, so a failed init leaves mpMgr_ as it was. The encryption key accessor
        // goes only to this manager.
        SharedResourceConfigFileManager mpManager =
            new SharedResourceConfigFileManager(db, msgLogger_, resBundle_, configProperties,
                    authorizationProvider_, keyAccessor);
        // The file-system manager is built around the configuration manager before that manager is
        // initialized. It is stored in mpFileSysMgr_ at once, whether or not the init below
        // succeeds.
        mpFileSysMgr_ =
                new SharedResourceFileSystemManager(mpManager, msgLogger_,
                        resBundle_, resourcePath, configProperties);

        // Load shared resource config
        if (!mpManager.init(configProperties)) {
            // A failed manager init is logged as fatal and reported as false, and loadConfigParams
            // is then not attempted.
            msgLogger_.fatal(kResMPInitFailed, new Object[0]);
            return false;
        }

        // Load configuration parameters; warn on failure
        try {
            // An FMEServerException here is only logged as a warning: init still stores the
            // manager and returns true.
            mpManager.loadConfigParams();
        } catch (FMEServerException e) {
            // Just warn
            msgLogger_.warn(kResMPUnableToLoadAllConfigResources, new Object[0]);
        }

        // Use this manager
        mpMgr_ = mpManager;

        return true;
    }

    /**
     * Execute a request
     * 
     * @param clientRequest FMEServerClientRequest
     * @return the encoded response
     * @exception FMEServerMessageDecoderException if the action fails (client exception)
     * @exception FMEServerMessageEncoderException if the action fails (server exception)
     * @exception FMEServerAuthorizationException if user does not have the permission for the operation
     * @exception FMEServerException if the action fails (exception)
     */
    public String executeRequest(FMEServerClientRequest clientRequest)
        throws FMEServerMessageDecoderException, FMEServerMessageEncoderException,
        FMEServerAuthorizationException, FMEServerException {
        // A new decoder and encoder are built from each request, so parameters and security
        // parameters set in one branch never carry over to another request. Each branch registers
        // its parameters with setParam and a ParamType before reading them by name.
        FMEServerMessageDecoder decoder = new FMEServerMessageDecoder(clientRequest);
        FMEServerMessageEncoder encoder = new FMEServerMessageEncoder(clientRequest);
        /*
         * Requests for shared resource items
         */

        /*
         * SR_GET_SHAREDRESOURCES
         */
        if (clientRequest.matchRequestType("SR_GET_SHAREDRESOURCES")) {

            /*
             * Set up parameter decoders
             */
            decoder.setParam("srLimit", ParamType.STRING);

            /*
             * Perform authorization check
             */
            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                // No security parameter is set before this listing check, unlike the branches
                // below that name a resource or category. A refused check is handed to
                // throwAuthorizationException with the same credential.
                throwAuthorizationException(decoder.getRequestCredential());
            }

            /* 
             * Parse the parameters and execute the request
             */
            String limitFilter = decoder.getStringNullable("srLimit");
            List<IFMESharedResource> sharedResources;
            // With no limit filter the whole list is requested, with offset 0 and the caller's
            // total from getNumSharedResources as the third argument. For example, a caller with a
            // total of 12 gets getSharedResources(identity, 0, 12).
            if (limitFilterNotExist(limitFilter)) {
                sharedResources =
                        mpMgr_.getSharedResources(decoder.getIdentity(), 0,
                                mpMgr_.getNumSharedResources(decoder.getIdentity()));
            } else {
                // The two parsed values take the places of the 0 and the total used in the
                // unfiltered branch above: element 0 goes in the second argument and element 1 in
                // the third.
                long[] limitFilterParams = parseLimitFilterParams(limitFilter);
                sharedResources =
                        mpMgr_.getSharedResources(decoder.getIdentity(), limitFilterParams[0],
                                limitFilterParams[1]);
            }

            // Both branches end in the same encoding of the list as the response string.
            return encoder.encode(sharedResources);
        }

        /*
         * SR_GET_NUMSHAREDRESOURCES
         */
        else if (clientRequest.matchRequestType("SR_GET_NUMSHAREDRESOURCES")) {
            /*
             * Parse the parameters and execute the request
             */
            return encoder.encodeLong(mpMgr_.getNumSharedResources(decoder.getIdentity()));
        }

        /*
         * SR_GET_SHAREDRESOURCES_BYUSER
         */
        else if (clientRequest.matchRequestType("SR_GET_SHAREDRESOURCES_BYUSER")) {

            /*
             * Set up parameter decoders
             */
            decoder.setParam("srLimit", ParamType.STRING);
            // username is read with getStringNullable, so the client may leave it out.
            // userAuthorizationCheck receives that value and the caller's identity, and the user
            // name it returns is the one the owned-resource query below uses.
            decoder.setParam("username", ParamType.STRING);

            /*
             * Perform authorization check
             */
            String userName =
                    userAuthorizationCheck(authorizationProvider_, decoder
                            .getStringNullable("username"), decoder.getIdentity());

            /* 
             * Parse the parameters and execute the request
             */
            String limitFilter = decoder.getStringNullable("srLimit");
            List<IFMESharedResource> sharedResources;
            // As in SR_GET_SHAREDRESOURCES, no filter means offset 0 and the caller's total from
            // getNumSharedResources, while a filter supplies both values instead.
            if (limitFilterNotExist(limitFilter)) {
                sharedResources =
                    mpMgr_.getSharedResourcesOwned(decoder.getIdentity(), userName, 0, mpMgr_
                        .getNumSharedResources(decoder.getIdentity()));
            } else {
                long[] limitFilterParams = parseLimitFilterParams(limitFilter);
                sharedResources =
                    mpMgr_.getSharedResourcesOwned(decoder.getIdentity(), userName, limitFilterParams[0],
                            limitFilterParams[1]);
            }

            return encoder.encode(sharedResources);
        }

        /*
         * SR_GET_NUMSHAREDRESOURCES_BYUSER
         */
        else if (clientRequest.matchRequestType("SR_GET_NUMSHAREDRESOURCES_BYUSER")) {

            /*
             * Set up parameter decoders
             */
            decoder.setParam("username", ParamType.STRING);

            /*
             * Perform authorization check
             */
            String userName =
                    userAuthorizationCheck(authorizationProvider_, decoder
                            .getStringNullable("username"), decoder.getIdentity());

            /* 
             * Parse the parameters and execute the request
             */
            return encoder.encodeLong(mpMgr_.getNumSharedResourcesOwned(userName));
        }

        /*
         * SR_GET_SHAREDRESOURCE
         */
        else if (clientRequest.matchRequestType("SR_GET_SHAREDRESOURCE")) {

            /*
             * Set up decoders
             */
            decoder.setParam("srName", ParamType.STRING);
            decoder.setParam("srDecrypt", ParamType.BOOLEAN);

            /* 
             * Parse the parameters and execute the request
             */
            String mpName = decoder.getString("srName");
            // srDecrypt is optional: getBooleanOptional falls back to false, so decryptSecrets is
            // true only when the client sends the flag set.
            boolean decryptSecrets = decoder.getBooleanOptional("srDecrypt", false);

            // Set security info and check authorization
            decoder.setSecurityParam("sharedresource", mpName);
            // The security parameter is set to this resource name before the credential is taken
            // for the check, so permission is asked for this one resource. The same order,
            // setSecurityParam then isPermitted, is kept in each per-resource branch below.
            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            return encoder.encode(mpMgr_.getSharedResource(decoder.getIdentity(), mpName,
                    decryptSecrets));
        }

        /*
         * SR_EXISTS
         */
        else if (clientRequest.matchRequestType("SR_EXISTS")) {

            /*
             * Set up decoders
             */
            decoder.setParam("srName", ParamType.STRING);
            // The path is decoded as an IFMEPath and cast. The file-system manager then tests a
            // path inside the named resource, while SR_EXISTS_SR asks the configuration manager
            // about the resource itself.
            decoder.setParam("srPath", ParamType.IFMEPATH);

            /* 
             * Parse the parameters and execute the request
             */
            String mpName = decoder.getString("srName");
            IFMEPath path = (IFMEPath) decoder.getParam("srPath");

            // Set security info and check authorization
            decoder.setSecurityParam("sharedresource", mpName);
            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            return encoder.encodeBoolean(mpFileSysMgr_.exists(mpName, path));
        }

        /*
         * SR_DOWNLOAD
         */
        else if (clientRequest.matchRequestType("SR_DOWNLOAD")) {

            /*
             * Set up decoders
             */
            decoder.setParam("srName", ParamType.STRING);
            decoder.setParam("srSrcPath", ParamType.IFMEPATH);
            // The CRC flag arrives as a string, and the String.equals test below turns checking on
            // only for the exact lowercase "true"; "True" or "1" give false.
            decoder.setParam("itemFileCRCCheckingEnabled", ParamType.STRING);

            /* 
             * Parse the parameters and execute the request
             */
            String mpName = decoder.getString("srName");
            IFMEPath srcPath = (IFMEPath) decoder.getParam("srSrcPath");
            String itemFileCRCCheckingEnabled = decoder.getString("itemFileCRCCheckingEnabled");

            // Set security info and check authorization
            decoder.setSecurityParam("sharedresource", mpName);
            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            // The request's channel is handed to the file-system manager along with the source
            // path. Only the boolean result of download is encoded into the reply.
            return encoder.encodeBoolean(mpFileSysMgr_.download(mpName, srcPath, clientRequest
                    .getChannel(), itemFileCRCCheckingEnabled.equals("true")));
        }

        /*
         * SR_UPLOAD
         */
        else if (clientRequest.matchRequestType("SR_UPLOAD")) {

            /*
             * Set up decoders
             */
            decoder.setParam("srName", ParamType.STRING);
            decoder.setParam("srDestPath", ParamType.IFMEPATH);
            decoder.setParam("itemFileCRCCheckingEnabled", ParamType.STRING);

            /* 
             * Parse the parameters and execute the request
             */
            String mpName = decoder.getString("srName");
            IFMEPath destPath = (IFMEPath) decoder.getParam("srDestPath");
            String enableFileCRCChecking = decoder.getString("itemFileCRCCheckingEnabled");

            // Set security info and check authorization
            decoder.setSecurityParam("sharedresource", mpName);
            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            // upload receives the request's channel and the flag, compared with the exact string
            // "true" as in SR_DOWNLOAD. upload's result is not used, and the reply is the encoded
            // void value.
            mpFileSysMgr_.upload(mpName, destPath, clientRequest.getChannel(), enableFileCRCChecking.equals("true"));
            return encoder.encodeVoid();
        }

        /*
         * SR_COPY
         */
        else if (clientRequest.matchRequestType("SR_COPY")) {

            /*
             * Set up decoders
             */
            decoder.setParam("srName", ParamType.STRING);
            decoder.setParam("srSrcPath", ParamType.IFMEPATH);
            // SR_COPY and SR_MOVE work within one resource, so a single check on srName covers
            // both the source and the destination path. SR_SR_COPY and SR_SR_MOVE below check two
            // resources separately.
            decoder.setParam("srDestPath", ParamType.IFMEPATH);

            /* 
             * Parse the parameters and execute the request
             */
            String mpName = decoder.getString("srName");
            IFMEPath srcPath = (IFMEPath) decoder.getParam("srSrcPath");
            IFMEPath destPath = (IFMEPath) decoder.getParam("srDestPath");

            // Set security info and check authorization
            decoder.setSecurityParam("sharedresource", mpName);
            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            mpFileSysMgr_.copy(mpName, srcPath, destPath);
            return encoder.encodeVoid();
        }

        /*
         * SR_MOVE
         */
        else if (clientRequest.matchRequestType("SR_MOVE")) {

            /*
             * Set up decoders
             */
            decoder.setParam("srName", ParamType.STRING);
            decoder.setParam("srSrcPath", ParamType.IFMEPATH);
            decoder.setParam("srDestPath", ParamType.IFMEPATH);

            /* 
             * Parse the parameters and execute the request
             */
            String mpName = decoder.getString("srName");
            IFMEPath srcPath = (IFMEPath) decoder.getParam("srSrcPath");
            IFMEPath destPath = (IFMEPath) decoder.getParam("srDestPath");

            // Set security info and check authorization
            decoder.setSecurityParam("sharedresource", mpName);
            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            // The three-argument move stays inside the named resource; any exception it throws
            // propagates out of executeRequest, since the reply itself carries no value.
            mpFileSysMgr_.move(mpName, srcPath, destPath);
            return encoder.encodeVoid();
        }

        /*
         * SR_GET
         */
        else if (clientRequest.matchRequestType("SR_GET")) {

            /*
             * Set up decoders
             */
            decoder.setParam("srName", ParamType.STRING);
            decoder.setParam("srPath", ParamType.IFMEPATH);

            /* 
             * Parse the parameters and execute the request
             */
            String mpName = decoder.getString("srName");
            IFMEPath path = (IFMEPath) decoder.getParam("srPath");

            // Set security info and check authorization
            decoder.setSecurityParam("sharedresource", mpName);
            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            // SR_GET returns getFileInfo for one path, while SR_LIST below returns listFileInfos
            // for the same pair of name and path.
            return encoder.encode(mpFileSysMgr_.getFileInfo(mpName, path));
        }

        /*
         * SR_LIST
         */
        else if (clientRequest.matchRequestType("SR_LIST")) {

            /*
             * Set up decoders
             */
            decoder.setParam("srName", ParamType.STRING);
            decoder.setParam("srPath", ParamType.IFMEPATH);

            /* 
             * Parse the parameters and execute the request
             */
            String mpName = decoder.getString("srName");
            IFMEPath path = (IFMEPath) decoder.getParam("srPath");

            // Set security info and check authorization
            decoder.setSecurityParam("sharedresource", mpName);
            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            return encoder.encode(mpFileSysMgr_.listFileInfos(mpName, path));
        }

        /*
         * SR_MAKE
         */
        else if (clientRequest.matchRequestType("SR_MAKE")) {

            /*
             * Set up decoders
             */
            decoder.setParam("srName", ParamType.STRING);
            decoder.setParam("srPath", ParamType.IFMEPATH);

            /* 
             * Parse the parameters and execute the request
             */
            String mpName = decoder.getString("srName");
            IFMEPath path = (IFMEPath) decoder.getParam("srPath");

            // Set security info and check authorization
            decoder.setSecurityParam("sharedresource", mpName);
            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            // make's outcome reaches the client only through exceptions that propagate out of
            // executeRequest, since the reply is the encoded void value.
            mpFileSysMgr_.make(mpName, path);
            return encoder.encodeVoid();
        }

        /*
         * SR_DELETE
         */
        else if (clientRequest.matchRequestType("SR_DELETE")) {

            /*
             * Set up decoders
             */
            decoder.setParam("srName", ParamType.STRING);
            decoder.setParam("srPath", ParamType.IFMEPATH);
            // srRecursive is registered as a string and read with getStringNullable, so it may be
            // omitted.
            decoder.setParam("srRecursive", ParamType.STRING);

            /* 
             * Parse the parameters and execute the request
             */
            String mpName = decoder.getString("srName");
            IFMEPath path = (IFMEPath) decoder.getParam("srPath");

            // Set security info and check authorization
            decoder.setSecurityParam("sharedresource", mpName);
            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            // Default recursive is true
            boolean recursive = true;
            // recursive starts true and only an explicit value changes it. Boolean.parseBoolean
            // gives true for "true" in any case, such as "TRUE", and false for any other string,
            // so "yes" or "1" turn recursion off.
            String strRecursive = decoder.getStringNullable("srRecursive");
            if (strRecursive != null) {
                recursive = Boolean.parseBoolean(strRecursive);
            }

            // delete's boolean result is returned to the client, unlike make, copy and move, which
            // reply with void.
            return encoder.encodeBoolean(mpFileSysMgr_.delete(mpName, path, recursive));
        }

        /*
         * SR_SR_COPY
         */
        else if (clientRequest.matchRequestType("SR_SR_COPY")) {

            /*
             * Set up decoders
             */
            decoder.setParam("srSrcName", ParamType.STRING);
            decoder.setParam("srSrcPath", ParamType.IFMEPATH);
            decoder.setParam("srDestName", ParamType.STRING);
            decoder.setParam("srDestPath", ParamType.IFMEPATH);

            /* 
             * Parse the parameters and execute the request
             */
            String mpSrcName = decoder.getString("srSrcName");
            IFMEPath srcPath = (IFMEPath) decoder.getParam("srSrcPath");
            String mpDestName = decoder.getString("srDestName");
            IFMEPath destPath = (IFMEPath) decoder.getParam("srDestPath");

            // Set security info and check authorization
            IFMEIdentity identity = decoder.getIdentity();
            // These checks do not use setSecurityParam. Instead, isPermitted is called with the
            // identity, a resource list of "sharedresource" and the name, and an explicit action,
            // so each side can be checked for a different action.
            List<String> srcResource = new ArrayList<>();
            srcResource.add("sharedresource");
            srcResource.add(mpSrcName);
            // Copying reads from the source, so the source resource is checked as for an SR_GET
            // request.
            if (!authorizationProvider_.isPermitted(identity, srcResource,
                    Collections.singletonList("SR_GET"))) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            List<String> destResource = new ArrayList<>();
            destResource.add("sharedresource");
            destResource.add(mpDestName);
            // Copying creates content at the destination, so the destination resource is checked
            // as for an SR_MAKE request. When source and destination names are equal, both checks
            // are made on the same name.
            if (!authorizationProvider_.isPermitted(identity, destResource,
                    Collections.singletonList("SR_MAKE"))) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            // The four-argument copy takes a resource name and a path for each side, unlike the
            // three-argument form in SR_COPY.
            mpFileSysMgr_.copy(mpSrcName, srcPath, mpDestName, destPath);
            return encoder.encodeVoid();
        }

        /*
         * SR_SR_MOVE
         */
        else if (clientRequest.matchRequestType("SR_SR_MOVE")) {

            /*
             * Set up decoders
             */
            decoder.setParam("srSrcName", ParamType.STRING);
            decoder.setParam("srSrcPath", ParamType.IFMEPATH);
            decoder.setParam("srDestName", ParamType.STRING);
            decoder.setParam("srDestPath", ParamType.IFMEPATH);

            /* 
             * Parse the parameters and execute the request
             */
            String mpSrcName = decoder.getString("srSrcName");
            IFMEPath srcPath = (IFMEPath) decoder.getParam("srSrcPath");
            String mpDestName = decoder.getString("srDestName");
            IFMEPath destPath = (IFMEPath) decoder.getParam("srDestPath");

            // Set security info and check authorization
            IFMEIdentity identity = decoder.getIdentity();
            List<String> srcResource = new ArrayList<>();
            srcResource.add("sharedresource");
            srcResource.add(mpSrcName);
            if (!authorizationProvider_.isPermitted(identity, srcResource,
                    Collections.singletonList("SR_GET"))) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            // A move also takes content away from the source, so srcResource is reused to check
            // SR_DELETE in addition to SR_GET. All three checks apply before the move is called.
            if (!authorizationProvider_.isPermitted(identity, srcResource,
                    Collections.singletonList("SR_DELETE"))) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            List<String> destResource = new ArrayList<>();
            destResource.add("sharedresource");
            destResource.add(mpDestName);
            // The destination needs SR_MAKE, exactly as in SR_SR_COPY.
            if (!authorizationProvider_.isPermitted(identity, destResource,
                    Collections.singletonList("SR_MAKE"))) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            mpFileSysMgr_.move(mpSrcName, srcPath, mpDestName, destPath);
            return encoder.encodeVoid();
        }

        /*
         * SR_GET_SRTYPES
         */
        else if (clientRequest.matchRequestType("SR_GET_SRTYPES")) {

            /*
             * Parse the parameters and execute the request
             */
            // Set security info and check authorization
            decoder.setSecurityParam("category", "SharedResources");
            // Listing resource types concerns no single resource, so the check is made against the
            // SharedResources category instead of a name.
            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            return encoder.encode(mpMgr_.getSharedResourceTypes());
        }

        /*
         * SR_EXISTS_SR
         */
        else if (clientRequest.matchRequestType("SR_EXISTS_SR")) {

            /*
             * Set up decoders
             */
            decoder.setParam("srName", ParamType.STRING);

            /* 
             * Parse the parameters and execute the request
             */
            String name = decoder.getString("srName");

            // Set security info and check authorization
            decoder.setSecurityParam("sharedresource", name);
            if (! authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                // A refused check here returns false instead of calling
                // throwAuthorizationException, so a caller without access gets the same reply as
                // for a resource that does not exist.
                return encoder.encodeBoolean(false);
            }

            // The existence test goes to the configuration manager, not to the file-system manager
            // used by SR_EXISTS.
            return encoder.encodeBoolean(mpMgr_.sharedResourceExists(name));
        }

        /*
         * SR_ADD_SR
         */
        else if (clientRequest.matchRequestType("SR_ADD_SR")) {

            /*
             * Set up decoders
             */
            decoder.setParam("srObject", ParamType.IFMESHAREDRESOURCE);

            /* 
             * Parse the parameters and execute the request
             */
            IFMESharedResource sharedResource =
                    (IFMESharedResource) decoder.getParam("srObject");

            // Set security info and check authorization
            decoder.setSecurityParam("category", "SharedResources");
            // Adding is checked against the SharedResources category, not against the name inside
            // the decoded resource object; SR_UPDATE_SR does the same.
            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            // Check if allowed to add this item
            mpMgr_.checkSharedResourceAllowed(sharedResource);

            // checkSharedResourceAllowed runs between the authorization check and the add. The
            // caller's identity id is passed to addSharedResource together with the decoded
            // object.
            mpMgr_.addSharedResource(decoder.getIdentity().getId(), sharedResource);
            return encoder.encodeVoid();
        }

        /*
         * SR_UPDATE_SR
         */
        else if (clientRequest.matchRequestType("SR_UPDATE_SR")) {

            /*
             * Set up decoders
             */
            decoder.setParam("srObject", ParamType.IFMESHAREDRESOURCE);

            /* 
             * Parse the parameters and execute the request
             */
            IFMESharedResource sharedResource =
                    (IFMESharedResource) decoder.getParam("srObject");

            // Set security info and check authorization
            decoder.setSecurityParam("category", "SharedResources");
            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            // Check if allowed to edit this item
            mpMgr_.checkSharedResourceAllowed(sharedResource);

            // Unlike the add, the update passes no identity; it is given only the decoded resource
            // object, after the same allowed check.
            mpMgr_.updateSharedResource(sharedResource);
            return encoder.encodeVoid();
        }

        /*
         * SR_REMOVE_SR
         */
        else if (clientRequest.matchRequestType("SR_REMOVE_SR")) {

            /*
             * Set up decoders
             */
            decoder.setParam("srName", ParamType.STRING);

            /* 
             * Parse the parameters and execute the request
             */
            String name = decoder.getString("srName");

            // Set security info and check authorization
            decoder.setSecurityParam("sharedresource", name);
            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            // Removal goes through the configuration manager rather than the file-system delete
            // used by SR_DELETE, and returns the manager's boolean result.
            return encoder.encodeBoolean(mpMgr_.removeSharedResource(name));
        }

        /*
         * SR_DOWNLOAD_URL
         */
        else if (clientRequest.matchRequestType("SR_DOWNLOAD_URL")) {

            /*
             * Set up decoders
             */
            decoder.setParam("srName", ParamType.STRING);
            decoder.setParam("srPath", ParamType.IFMEPATH);
            // srParams is read with getParamNullable, so parameters is null when the client sends
            // no map. The map is passed as read to the URL generator.
            decoder.setParam("srParams", ParamType.STRINGMAP);

            /* 
             * Parse the parameters and execute the request
             */
            String mpName = decoder.getString("srName");
            IFMEPath path = (IFMEPath) decoder.getParam("srPath");
            Map<String, String> parameters =
                    (Map<String, String>) decoder.getParamNullable("srParams");

            // Set security info and check authorization
            decoder.setSecurityParam("sharedresource", mpName);
            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            // The generated download URL is encoded as a plain string reply.
            return encoder.encodeString(mpFileSysMgr_.generateDownloadUrl(mpName, path,
                    parameters));
        }

        /*
         * SR_UPLOAD_URL
         */
        else if (clientRequest.matchRequestType("SR_UPLOAD_URL")) {

            /*
             * Set up decoders
             */
            decoder.setParam("srName", ParamType.STRING);
            decoder.setParam("srPath", ParamType.IFMEPATH);
            decoder.setParam("srParams", ParamType.STRINGMAP);

            /* 
             * Parse the parameters and execute the request
             */
            String mpName = decoder.getString("srName");
            IFMEPath path = (IFMEPath) decoder.getParam("srPath");
            Map<String, String> parameters =
                    (Map<String, String>) decoder.getParamNullable("srParams");

            // Set security info and check authorization
            decoder.setSecurityParam("sharedresource", mpName);
            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            // SR_UPLOAD_URL follows the same steps as SR_DOWNLOAD_URL, but calls the upload URL
            // generator.
            return encoder.encodeString(mpFileSysMgr_.generateUploadUrl(mpName, path, parameters));
        }

        /*
         * SR_DOWNLOAD_URL_PARAMS
         */
        else if (clientRequest.matchRequestType("SR_DOWNLOAD_URL_PARAMS")) {

            // Check authorization
            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                // The URL parameter lists are checked with the credential alone, with no resource
                // or category set, and come from the file-system manager.
                throwAuthorizationException(decoder.getRequestCredential());
            }

            return encoder.encode(mpFileSysMgr_.getSharedResourceDownloadUrlParams());
        }

        /*
         * SR_UPLOAD_URL_PARAMS
         */
        else if (clientRequest.matchRequestType("SR_UPLOAD_URL_PARAMS")) {

            // Check authorization
            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            // The upload parameter list is encoded in the same way as the download list above.
            return encoder.encode(mpFileSysMgr_.getSharedResourceUploadUrlParams());
        }

        /*
         * SR_TEST_SHAREDRESOURCE
         */
        else if (clientRequest.matchRequestType("SR_TEST_SHAREDRESOURCE")) {

            /*
             * Set up decoders
             */
            decoder.setParam("srObject", ParamType.IFMESHAREDRESOURCE);

            /* 
             * Parse the parameters and execute the request
             */

            // Set security info and check authorization
            decoder.setSecurityParam("category", "SharedResources");

            // Here the category is set before the object is decoded, while SR_ADD_SR and
            // SR_UPDATE_SR decode first. In both orders the security parameter is in place before
            // isPermitted is called.
            IFMESharedResource sharedResource =
                    (IFMESharedResource) decoder.getParam("srObject");

            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            // The decoded object goes straight to the file-system manager's test, with no
            // checkSharedResourceAllowed call, and the test result is encoded as the reply.
            return encoder.encode(mpFileSysMgr_.testSharedResource(sharedResource));
        }

        /*
         * Last else case: throw exception
         */
        else {
            // Any request type not matched above ends here. An FMEServerException carries the
            // localized unsupported-request message, built with an empty argument array.
            throw new FMEServerException(resBundle_.getMessage(kResMPUnsupportedSharedResourceRequest, new Object[0]));
        }

    }
}
