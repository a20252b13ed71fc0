/*
 * Routes job-router requests from clients to handlers that read or change the tag routing table.
 * `executeRequest` builds a decoder and an encoder for each request and switches on the request
 * type. Most cases declare their parameters, set the `ConfigurationControl` security category and
 * check permission before reading any values. Changes are made first through `JobRouterManager`,
 * which is built on the database pool, and then copied to the live `FMEServerJobRouter`. The
 * result is returned as an encoded response string.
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

public class JobRouterRequestsDispatcher
        implements IFMEServerInternalConstants, IFMEServerMessageConstants, IFMESecurityConstants {

    private final IFMEResourceBundle resBundle_;
    private final MessageLogger messageLogger_;
    /**
     * Created by the constructor over the database pool; every tag query and every stored change
     * goes through it.
     */
    private final IJobRouterManager jobRouterManager_;
    /**
     * The live router is given to this class from outside. Handlers update it only after the
     * manager call has returned without throwing.
     */
    private final FMEServerJobRouter jobRouter_;
    private final IFMEAuthorizationProvider authorizationProvider_;

    JobRouterRequestsDispatcher(IFMEResourceBundle resourceBundle,
                                MessageLogger messageLogger,
                                IFMEAuthorizationProvider authorizationProvider,
                                FMEServerDBConnectionPool db,
                                FMEServerJobRouter jobRouter) {
        this.authorizationProvider_ = authorizationProvider;
        resBundle_ = resourceBundle;
        messageLogger_ = messageLogger;
        // The manager shares this dispatcher's logger and resource bundle, so its messages use the
        // same locale and log.
        jobRouterManager_ = new JobRouterManager(db, messageLogger_, resBundle_);
        jobRouter_ = jobRouter;
    }

    /**
     * Each case either assigns the encoded reply or throws. An unknown request type raises an
     * `FMEServerException` rather than returning null.
     */
    public String executeRequest(FMEServerClientRequest clientRequest)
            throws FMEServerMessageDecoderException, FMEServerException, FMEServerAuthorizationException {

        FMEServerMessageDecoder decoder = new FMEServerMessageDecoder(clientRequest);
        FMEServerMessageEncoder encoder = new FMEServerMessageEncoder(clientRequest);
        // Stays null only if a case neither assigns it nor throws.
        String responseString = null;
        String requestType = clientRequest.getRequestType();
        // Request types are matched by exact string, so a type that differs only in case falls
        // through to the default branch.
        switch (requestType) {
            //ADD TAG TO ROUTING TABLE
            case "JR_ADDTAG": {
                // The security category is set after the parameters are declared, and values are
                // read only after the permission check. An unauthorised caller therefore gets no
                // decoding of the tag object and causes no database work.
                decoder.setParam("tagObject", ParamType.IFMEJOBROUTERTAG);
                decoder.setSecurityParam("category", "ConfigurationControl");
                if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                    // The helper always throws, so control never falls through to the code below
                    // for a caller who lacks permission.
                    throwAuthorizationException(decoder.getRequestCredential());
                }
                IFMEJobRouterTag fmeJobRouterTag = (IFMEJobRouterTag) decoder.getParam("tagObject");
                // The tag is stored before the router sees it. If the manager throws, the live
                // routing table is left unchanged.
                jobRouterManager_.addTag(fmeJobRouterTag);
                jobRouter_.addTag(fmeJobRouterTag);
                responseString = encoder.encodeVoid();
            }
            break;
            //WHETHER THE TAG EXIST OR NOT
            case "JR_TAGEXISTS": {
                decoder.setParam("tagName", ParamType.STRING);
                decoder.setSecurityParam("category", "ConfigurationControl");
                if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                    throwAuthorizationException(decoder.getRequestCredential());
                }
                String tagName = decoder.getString("tagName");
                responseString = encoder.encodeBoolean(jobRouterManager_.tagExists(tagName));

            }
            break;
            //REMOVE TAG FROM ROUTING TABLE
            case "JR_REMOVETAG": {
                // The two boolean flags are passed straight to the manager's `removeTag` call
                // further down.
                decoder.setParam("tagName", ParamType.STRING);
                decoder.setParam("canRemoveStreamTag", ParamType.BOOLEAN); //when true remove the tag of type stream as well
                decoder.setParam("assignRepoEngineToDefaultTag", ParamType.BOOLEAN); //reassign the tag's repositories and engines to the default tag
                decoder.setSecurityParam("category", "ConfigurationControl");
                if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                    throwAuthorizationException(decoder.getRequestCredential());
                }
                String tagName = decoder.getString("tagName");
                boolean canRemoveStreamTag = decoder.getBoolean("canRemoveStreamTag");
                boolean assignRepoEngineToDefaultTag = decoder.getBoolean("assignRepoEngineToDefaultTag");
                //refuse to delete default tag
                if(tagName.equals(jobRouter_.getDefaultTag()))
                    throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                                                 resBundle_.getMessage(409214, new Object[] {tagName}));
                // The default tag has already been rejected above, before any change to the
                // database. The router is changed only when the manager reports that the tag was
                // removed.
                final boolean success = jobRouterManager_.removeTag(tagName, canRemoveStreamTag, assignRepoEngineToDefaultTag);
                if(success) {
                    jobRouter_.removeTag(tagName);
                }
                // The reply reports `false` when the manager removed nothing, and the router keeps
                // the tag in that case.
                responseString = encoder.encodeBoolean(success);
            }
            break;
            //ASSIGN ENGINE TO A TAG
            case "JR_ASSIGNENGINEEXCLUSIVETOTAG": {
                decoder.setParam("tagName", ParamType.STRING);
                decoder.setParam("engineName", ParamType.STRING);
                decoder.setSecurityParam("category", "ConfigurationControl");
                if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                    throwAuthorizationException(decoder.getRequestCredential());
                }
                String tagName = decoder.getString("tagName");
                String engineName = decoder.getString("engineName");
                // On success, the router replaces the engine's tag list with just this tag. The
                // tag is wrapped as a `JobTagProp` with the fixed value 5 and the `STREAM` type.
                final boolean isSuccess = jobRouterManager_.assignEngineExclusivelyToTag(tagName, engineName);
                if(isSuccess) {
                    // `singletonList` gives an immutable list of one element.
                    List<JobTagProp> jobTagProp = Collections.singletonList(
                            new JobTagProp(tagName, 5, FMEJobRouterTagType.STREAM)
                    );
                    jobRouter_.updateEngineTags(engineName, jobTagProp);
                }
                responseString = encoder.encodeBoolean(isSuccess);
            }
            break;
            //RETRIEVE A TAG BY NAME
            case "JR_GETTAG": {
                decoder.setParam("tagName", ParamType.STRING);
                decoder.setSecurityParam("category", "ConfigurationControl");
                if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                    throwAuthorizationException(decoder.getRequestCredential());
                }
                String tagName = decoder.getString("tagName");
                responseString = encoder.encode(jobRouterManager_.getTagByName(tagName));
            }
            break;
            //RETRIEVE THE DEFAULT TAG
            case "JR_GETDEFAULTTAG": {
                decoder.setSecurityParam("category", "ConfigurationControl");
                if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                    throwAuthorizationException(decoder.getRequestCredential());
                }
                responseString = encoder.encode(jobRouterManager_.getDefaultTag());
            }
            break;
            //RETRIEVE A PAGE OF TAGS, OR ALL TAGS WHEN NO PAGING IS GIVEN
            case "JR_GETALLTAGS": {
                decoder.setParam("limit", ParamType.LONG);
                decoder.setParam("offset", ParamType.LONG);
                decoder.setParam("engineName", ParamType.STRING);
                decoder.setParam("repositoryName", ParamType.STRING);
                decoder.setSecurityParam("category", "ConfigurationControl");
                if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                    throwAuthorizationException(decoder.getRequestCredential());
                }
                // The nullable getters return null when the client leaves a value out.
                Long offset = (Long) decoder.getParamNullable("offset");
                Long limit = (Long) decoder.getParamNullable("limit");
                String engine = decoder.getStringNullable("engineName");
                String repository = decoder.getStringNullable("repositoryName");
                List<IFMEJobRouterTag> tags;
                // Paging is used only when both values are present. For example, limit 10 with no
                // offset falls back to `getAllTags`, and the limit is ignored.
                if(limit != null && offset != null) {
                    tags = jobRouterManager_.getTags(offset, limit, engine, repository);
                }
                else {
                    // The engine and repository filters may be null here, exactly as decoded.
                    tags = jobRouterManager_.getAllTags(engine, repository);
                }
                responseString = encoder.encode(tags);
            }
            break;
            //RETRIEVE ALL THE TAGS SUMMARIES
            case "JR_GETALLTAGSUMMARIES":
                responseString = encoder.encode(jobRouterManager_.getAllTagSummaries());
                break;
            //GET NUMBER OF TAGS
            case "JR_GETNUMTAGS":
            {
                decoder.setParam("engineName", ParamType.STRING);
                decoder.setParam("repositoryName", ParamType.STRING);
                decoder.setSecurityParam("category", "ConfigurationControl");
                if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                    throwAuthorizationException(decoder.getRequestCredential());
                }
                // The filters may be null and are passed to the count exactly as decoded, as in
                // `JR_GETALLTAGS`.
                String engine = decoder.getStringNullable("engineName");
                String repository = decoder.getStringNullable("repositoryName");
                final long numTags = jobRouterManager_.getNumTags(engine, repository);
                responseString = encoder.encodeLong(numTags);

            }
            break;
            //UPDATE THE TAG PROPERTIES
            case "JR_UPDATETAG": {
                decoder.setParam("tagObject", ParamType.IFMEJOBROUTERTAG);
                decoder.setParam("assignRepoEngineToDefaultTag", ParamType.BOOLEAN);
                decoder.setSecurityParam("category", "ConfigurationControl");
                if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                    throwAuthorizationException(decoder.getRequestCredential());
                }
                IFMEJobRouterTag fmeJobRouterTag = (IFMEJobRouterTag) decoder.getParam("tagObject");
                final boolean assignRepoEngineToDefaultTag = decoder.getBoolean("assignRepoEngineToDefaultTag");
                // The second argument is always `false` from this handler. The manager returns a
                // delta describing what changed, and the router applies that delta.
                final JobRouterDelta delta = jobRouterManager_.updateTag(fmeJobRouterTag, false, assignRepoEngineToDefaultTag);
                // The name and priority are read from the decoded tag object, not from the stored
                // copy.
                jobRouter_.updateTag(fmeJobRouterTag.getName(), fmeJobRouterTag.getPriority(), delta);
                responseString = encoder.encodeVoid();
            }
            break;
            //REFRESH THE WHOLE ROUTING TABLE
            case "JR_REFRESH":
                // Refreshing needs super-user rights rather than the category permission. A caller
                // who fails is named in message 401931 by user name.
                if (!authorizationProvider_.isSuperUser(decoder.getIdentity())) {
                    throw new FMEServerAuthorizationException(resBundle_.getMessage(401931,
                            new Object[] { decoder.getIdentity().getUserName() }));
                }
                // Rebuilds the whole live table. Because it holds no tag parameters, this case
                // declares none.
                refreshJobRouting();
                responseString = encoder.encodeVoid();

                break;
            default:
                // Reached for any request type not listed above.
                throw new FMEServerException(resBundle_.getMessage(409210, new Object[0]));
        }
        return responseString;
    }

    private void refreshJobRouting() throws FMEServerException {
        // Logs an information message before the refresh, so the event is recorded even if the
        // refresh then throws.
        messageLogger_.inform(409213, new Object[0]);
        jobRouter_.refreshRouting();
    }

    /**
     * Always throws `FMEServerAuthorizationException` with message 401932. The checks run in order
     * so that each dereference is guarded by the one before it. A null credential, a null identity
     * or a null user name is each described in text in place of the name.
     */
    private void throwAuthorizationException(FMEServerRequestCredential credential) throws FMEServerAuthorizationException {
        if (credential == null) {
            throw new FMEServerAuthorizationException(resBundle_.getMessage(401932,
                    new Object[]{"null credential"}));
        } else if (credential.getIdentity() == null) {
            throw new FMEServerAuthorizationException(resBundle_.getMessage(401932,
                    new Object[]{"null credential identity"}));
        } else if (credential.getIdentity().getUserName() == null) {
            throw new FMEServerAuthorizationException(resBundle_.getMessage(401932,
                    new Object[]{"null credential identity id"}));
        }
        // Reached only when the credential, its identity and the user name are all non-null; the
        // user name is then placed in the message.
        throw new FMEServerAuthorizationException(resBundle_.getMessage(401932,
                new Object[]{credential.getIdentity().getUserName()}));
    }
}
