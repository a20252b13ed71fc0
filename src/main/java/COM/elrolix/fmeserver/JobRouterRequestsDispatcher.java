/*
 * Handles job-router client requests by their type string: each case decodes its parameters,
 * checks the caller's authorization, and then reads or changes tag configuration. Changes go to
 * stored state through a manager built over the DB connection pool. Only after that call returns,
 * or reports success, is the same change mirrored into the live FMEServerJobRouter. Each result is
 * encoded for the reply. Every failed permission check goes through a helper that always throws,
 * so no tag logic runs for a refused caller.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEJobRouterTagType;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEJobRouterTag;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.jobs.JobTagProp;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.fmeserver.security.IFMESecurityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.util.Collections;
import java.util.List;

/** Handles all requests that are related to job router. */
public class JobRouterRequestsDispatcher implements IFMEServerInternalConstants, IFMEServerMessageConstants, IFMESecurityConstants {
    private final IFMEResourceBundle resBundle_;
    private final MessageLogger messageLogger_;
    /**
     * Storage-side tag manager created by the constructor over the DB pool. Requests that change
     * tags call it first, and its result decides whether and how jobRouter_ is updated.
     */
    private final IJobRouterManager jobRouterManager_;
    /**
     * Live router passed in by the caller. It is kept in step with jobRouterManager_ after each
     * successful change, and it supplies the current default tag for the removal guard.
     */
    private final FMEServerJobRouter jobRouter_;
    private final IFMEAuthorizationProvider authorizationProvider_;

    /** Initializes the requests dispatcher.
     * @param resourceBundle Resource bundle to use for messages resolution.
     * @param messageLogger Logger for informational messages.
     * @param authorizationProvider The authorization provider.
     * @param db The DB connection pool.
     * @param jobRouter Router for jobs.
     * */
    JobRouterRequestsDispatcher(IFMEResourceBundle resourceBundle,
                                MessageLogger messageLogger,
                                IFMEAuthorizationProvider authorizationProvider,
                                FMEServerDBConnectionPool db,
                                FMEServerJobRouter jobRouter) {
        authorizationProvider_ = authorizationProvider;
        resBundle_ = resourceBundle;
        messageLogger_ = messageLogger;
        // The manager is built here rather than injected, so it shares this dispatcher's logger
        // and resource bundle.
        jobRouterManager_ = new JobRouterManager(db, messageLogger_, resBundle_);
        jobRouter_ = jobRouter;
    }

    /**
     * This method calls internal methods to handle the job router request.
     * @param clientRequest Client request encapsulating a request to the server.
     * @return the encoded result of the handled request.
     * @throws FMEServerException Something went wrong when handling the request.
     * @throws FMEServerAuthorizationException not authorized to access the resource.
     * @throws FMEServerMessageDecoderException issues related to the parsing of parameters.
     */
    public String executeRequest(FMEServerClientRequest clientRequest) throws FMEServerMessageDecoderException, FMEServerException, FMEServerAuthorizationException {
        // A fresh decoder and encoder wrap the same request on every call, so no decoded
        // parameters carry over from one request to the next.
        FMEServerMessageDecoder decoder = new FMEServerMessageDecoder(clientRequest);
        FMEServerMessageEncoder encoder = new FMEServerMessageEncoder(clientRequest);
        String requestType = clientRequest.getRequestType();
        // Request types not listed below reach the default branch and raise an exception instead
        // of returning a value.
        switch (requestType) {

            case "JR_REFRESH":
                // Refresh requires a superuser identity rather than the category-based permission
                // check used by most other cases, and it declares no parameters.
                if (!authorizationProvider_.isSuperUser(decoder.getIdentity())) {
                    throw new FMEServerAuthorizationException(resBundle_.getMessage(kResUnauthorizedNotSuperuser, decoder.getIdentity().getUserName()));
                }
                refreshJobRouting();
                return encoder.encodeVoid();
            case "JR_ADDTAG": {
                // In each case, parameters and the security category are declared on the decoder
                // before the credential is checked and before any value is read.
                decoder.setParam("tagObject", ParamType.IFMEJOBROUTERTAG);
                decoder.setSecurityParam("category", "ConfigurationControl");
                if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                    // The helper always throws, so control never reaches the tag logic when
                    // permission is refused.
                    throwAuthorizationException(decoder.getRequestCredential());
                }
                IFMEJobRouterTag fmeJobRouterTag = (IFMEJobRouterTag) decoder.getParam("tagObject");
                // Storage is updated before the live router, so if addTag throws, the router is
                // left unchanged.
                jobRouterManager_.addTag(fmeJobRouterTag);
                jobRouter_.addTag(fmeJobRouterTag);
                return encoder.encodeVoid();
            }

            case "JR_TAGEXISTS": {
                decoder.setParam("tagName", ParamType.STRING);
                decoder.setSecurityParam("category", "ConfigurationControl");
                if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                    throwAuthorizationException(decoder.getRequestCredential());
                }
                String tagName = decoder.getString("tagName");
                // Read-only query: the boolean answer comes from the manager alone, and the live
                // router is not consulted.
                return encoder.encodeBoolean(jobRouterManager_.tagExists(tagName));
            }

            case "JR_REMOVETAG": {
                decoder.setParam("tagName", ParamType.STRING);
                decoder.setParam("canRemoveStreamTag", ParamType.BOOLEAN);
                decoder.setParam("assignRepoEngineToDefaultTag", ParamType.BOOLEAN);
                decoder.setSecurityParam("category", "ConfigurationControl");
                if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                    throwAuthorizationException(decoder.getRequestCredential());
                }
                String tagName = decoder.getString("tagName");
                boolean canRemoveStreamTag = decoder.getBoolean("canRemoveStreamTag");
                boolean assignRepoEngineToDefaultTag = decoder.getBoolean("assignRepoEngineToDefaultTag");
                // The router's current default tag cannot be removed. If tagName equals
                // jobRouter_.getDefaultTag(), the request fails as UNPROCESSABLE_REQUEST before
                // storage is touched.
                if (tagName.equals(jobRouter_.getDefaultTag())) {
                    throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, resBundle_.getMessage(kResJRRemoveDefaultTag, tagName));
                }
                // The two flags are passed through to storage unchanged. The live router drops the
                // tag only when storage reports success, and the caller receives that same flag
                // either way.
                boolean success = jobRouterManager_.removeTag(tagName, canRemoveStreamTag, assignRepoEngineToDefaultTag);
                if (success) {
                    jobRouter_.removeTag(tagName);
                }
                return encoder.encodeBoolean(success);
            }
            case "JR_ASSIGNENGINEEXCLUSIVETOTAG": {
                decoder.setParam("tagName", ParamType.STRING);
                decoder.setParam("engineName", ParamType.STRING);
                decoder.setSecurityParam("category", "ConfigurationControl");
                if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                    throwAuthorizationException(decoder.getRequestCredential());
                }
                String tagName = decoder.getString("tagName");
                String engineName = decoder.getString("engineName");
                // The live router is updated only if storage accepted the exclusive assignment, so
                // a false result leaves the engine's routing as it was.
                boolean isSuccess = jobRouterManager_.assignEngineExclusivelyToStreamTag(tagName, engineName);
                if (isSuccess) {
                    // The engine receives a one-element list holding only this tag, typed as
                    // STREAM, matching the exclusive assignment just stored.
                    List<JobTagProp> jobTagProp = Collections.singletonList(
                            new JobTagProp(tagName, 6,
                            FMEJobRouterTagType.STREAM));
                    jobRouter_.updateEngineTags(engineName, jobTagProp);
                }
                return encoder.encodeBoolean(isSuccess);
            }

            case "JR_GETTAG": {
                decoder.setParam("tagName", ParamType.STRING);
                decoder.setSecurityParam("category", "ConfigurationControl");
                if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                    throwAuthorizationException(decoder.getRequestCredential());
                }
                String tagName = decoder.getString("tagName");
                return encoder.encode(jobRouterManager_.getTagByName(tagName));
            }
            case "JR_GETDEFAULTTAG": {
                decoder.setSecurityParam("category", "ConfigurationControl");
                if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                    throwAuthorizationException(decoder.getRequestCredential());
                }
                return encoder.encode(jobRouterManager_.getDefaultTag());
            }
            case "JR_INITIALIZEDEFAULTTAGSTATISTICS": {
                decoder.setSecurityParam("category", "ConfigurationControl");
                // Statistics initialization is gated on an internal superuser identity, while a
                // refusal is still reported through the request credential.
                if (!authorizationProvider_.isInternalSuperUser(decoder.getIdentity())) {
                    throwAuthorizationException(decoder.getRequestCredential());
                }
                jobRouterManager_.initializeDefaultTagStatistics();
                return encoder.encodeVoid();
            }
            case "JR_GETALLTAGS": {
                decoder.setParam("limit", ParamType.LONG);
                decoder.setParam("offset", ParamType.LONG);
                decoder.setParam("engineName", ParamType.STRING);
                decoder.setParam("repositoryName", ParamType.STRING);
                decoder.setSecurityParam("category", "ConfigurationControl");
                if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                    throwAuthorizationException(decoder.getRequestCredential());
                }

                // Offset and limit are both optional, and paging is used only when both are
                // present. For example, limit 10 with no offset falls back to getAllTags. Engine
                // and repository may be null and are passed through as filters.
                Long offset = (Long) decoder.getParamNullable("offset");
                Long limit = (Long) decoder.getParamNullable("limit");
                String engine = decoder.getStringNullable("engineName");
                String repository = decoder.getStringNullable("repositoryName");
                List<IFMEJobRouterTag> tags;
                if (limit != null && offset != null) {
                    tags = jobRouterManager_.getTags(offset, limit, engine, repository);
                } else {
                    tags = jobRouterManager_.getAllTags(engine, repository);
                }
                return encoder.encode(tags);
            }
            case "JR_GETALLTAGSUMMARIES": {
                // Summaries of all tags come straight from the manager, and no parameters are
                // decoded.
                return encoder.encode(jobRouterManager_.getAllTagSummaries());
            }
            case "JR_GETNUMTAGS": {
                decoder.setParam("engineName", ParamType.STRING);
                decoder.setParam("repositoryName", ParamType.STRING);
                decoder.setSecurityParam("category", "ConfigurationControl");
                if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                    throwAuthorizationException(decoder.getRequestCredential());
                }
                String engine = decoder.getStringNullable("engineName");
                String repository = decoder.getStringNullable("repositoryName");
                // The count uses the same optional engine and repository filters as JR_GETALLTAGS.
                return encoder.encodeLong(jobRouterManager_.getNumTags(engine, repository));
            }
            case "JR_UPDATETAG": {
                decoder.setParam("tagObject", ParamType.IFMEJOBROUTERTAG);
                decoder.setParam("assignRepoEngineToDefaultTag", ParamType.BOOLEAN);
                decoder.setSecurityParam("category", "ConfigurationControl");
                if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                    throwAuthorizationException(decoder.getRequestCredential());
                }
                IFMEJobRouterTag fmeJobRouterTag = (IFMEJobRouterTag)decoder.getParam("tagObject");
                boolean assignRepoEngineToDefaultTag = decoder.getBoolean("assignRepoEngineToDefaultTag");
                // Storage returns a delta describing what the update changed. The router then
                // applies that delta along with the tag's name and priority instead of reloading
                // everything.
                JobRouterDelta delta = jobRouterManager_.updateTag(fmeJobRouterTag, false, assignRepoEngineToDefaultTag);
                jobRouter_.updateTag(fmeJobRouterTag.getName(), fmeJobRouterTag.getPriority(), delta);
                return encoder.encodeVoid();
            }
            default:
                throw new FMEServerException(resBundle_.getMessage(kResJRUnsupportedCmd));
        }
    }

    /** Reloads routing configuration. */
    private void refreshJobRouting() throws FMEServerException {
        // The refresh is logged before the router reloads, so the message appears even if
        // refreshRouting throws.
        messageLogger_.inform(kResJRRefresh);
        jobRouter_.refreshRouting();
    }

    /**
     * Always throws, using the most specific description available: null credential, then null
     * identity, then null user name, otherwise the user name itself. For example, a credential
     * whose identity has no user name yields the "null credential identity id" message.
     */
    private void throwAuthorizationException(FMEServerRequestCredential credential) throws FMEServerAuthorizationException {
        if (credential == null){
            throw new FMEServerAuthorizationException(resBundle_.getMessage(kResUnauthorizedRequest, "null credential"));
        }
        if (credential.getIdentity() == null){
            throw new FMEServerAuthorizationException(resBundle_.getMessage(kResUnauthorizedRequest, "null credential identity"));
        }
        if (credential.getIdentity().getUserName() == null) {
            throw new FMEServerAuthorizationException(resBundle_.getMessage(kResUnauthorizedRequest, "null credential identity id"));
        }
        throw new FMEServerAuthorizationException(resBundle_.getMessage(kResUnauthorizedRequest, credential.getIdentity().getUserName()));
    }
}
