/*
 * Stores and serves stream records through the inherited execute wrapper, which runs each database
 * call via db_. Lookups, paged listing, counting, updating and marking for deletion each go
 * straight to the database layer, with missing rows turned into NOT_FOUND errors. Creating a
 * stream first registers a job router queue tag named after the stream's queue, then inserts the
 * row using that tag's database id and grants the owner permissions. Both creation and update
 * rebuild the stream's dependency rows from its transformation request: a workspace entry when the
 * repository and item resolve, and one entry per published parameter naming an existing shared
 * resource.
 */
package COM.elrolix.fmeserver.streams;

import COM.elrolix.fmeserver.JobRouterManager;
import COM.elrolix.fmeserver.SharedResourceManager;
import COM.elrolix.fmeserver.Utils;
import COM.elrolix.fmeserver.api.FMEJobRouterTag;
import COM.elrolix.fmeserver.api.FMEJobRouterTagType;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMETransformationRequest;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.IFMEJobRouterTag;
import COM.elrolix.fmeserver.api.IFMEServerAPIConstants;
import COM.elrolix.fmeserver.api.IFMETransformationRequest;
import COM.elrolix.fmeserver.api.streams.IFMEStream;
import COM.elrolix.fmeserver.database.FMEServerDBAccess;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.FMEServerDBUtils;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessorDB;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.security.FMEAuthorizationHelper;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.fmeserver.sharedresource.FMESharedResourceClient;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;

public class StreamManager extends ManagerBase implements IStreamManager, IFMEServerAPIConstants, IFMEServerInternalConstants
{
    /**
     * Adds the stream's queue tag before the database insert and removes it again when creation
     * fails.
     */
    private final JobRouterManager jobRouterManager_;
    /**
     * Built from this manager's own constructor arguments and used only to check whether a shared
     * resource exists while recording dependencies.
     */
    private SharedResourceManager sharedResourceManager_;

    public StreamManager(FMEServerDBConnectionPool database, MessageLogger messageLogger,
                         IFMEResourceBundle resourceBundle, JobRouterManager jobRouterManager,
                         Properties configProperties, IFMEAuthorizationProvider authorizationProvider,
                         IFMEEncryptionKeyAccessorDB keyAccessor)
    {
        // Supplies a fresh database access object, so callers without one get the default.
        this(database, messageLogger, resourceBundle, new FMEServerDBAccess(), jobRouterManager, configProperties, authorizationProvider,
                keyAccessor);
    }

    public StreamManager(FMEServerDBConnectionPool database, MessageLogger messageLogger,
                         IFMEResourceBundle resourceBundle, FMEServerDBAccess dbAccess,
                         JobRouterManager jobRouterManager, Properties configProperties,
                         IFMEAuthorizationProvider authorizationProvider, IFMEEncryptionKeyAccessorDB keyAccessor)
    {
        super(database, messageLogger, resourceBundle, dbAccess);
        jobRouterManager_ = jobRouterManager;
        // Each StreamManager owns its own shared resource manager rather than receiving one.
        sharedResourceManager_ = new SharedResourceManager(database, messageLogger, resourceBundle, configProperties, authorizationProvider, keyAccessor);
    }

    @Override
    public boolean streamExists(UUID id) throws FMEServerException
    {
        // A missing stream yields false here instead of the NOT_FOUND error that getStream raises.
        return getOptionalStream(id).isPresent();
    }

    @Override
    public Optional<IFMEStream> getOptionalStream(UUID id) throws FMEServerException
    {
        return execute(() -> db_.getStream(id));
    }

    @Override
    public IFMEStream getStream(final UUID id) throws FMEServerException
    {
        return getStreamHelper(id);
    }

    private IFMEStream getStreamHelper(UUID id) throws FMEServerException
    {
        Optional<IFMEStream> stream = getOptionalStream(id);
        // An empty result becomes a NOT_FOUND error whose message carries the requested id.
        if (!stream.isPresent())
        {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                    resBundle_.getMessage(kResStreamNotFound, new Object[]{id.toString()}));
        }
        return stream.get();
    }

    @Override
    public List<IFMEStream> getStreams(IFMEIdentity identity, long offset, long limit) throws FMEServerException
    {
        // The identity and the offset and limit paging values pass unchanged to the database
        // layer.
        return execute(() -> db_.getStreams(identity, offset, limit));
    }

    @Override
    public void updateStream(UUID streamID, String name, Date updated, boolean isEnabled, String description,
                             UUID lastUpdatedUserID, String transformationRequest) throws FMEServerException
    {

        execute(() -> {
            // The database layer returns false when no row matched, so nothing after this check
            // runs for an unknown stream.
            if (!db_.updateStream(streamID, name, updated, isEnabled, description, lastUpdatedUserID,
                    transformationRequest))
            {
                // stream doesn't exist to be updated
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                        resBundle_.getMessage(kResStreamNotFound, new Object[]{streamID.toString()}));
            }
            // Keeps the name used by the authorization records in step with the stream's new name.
            FMEAuthorizationHelper.updateDisplayName(db_, "Streams", streamID, name);

            // Dependencies are rebuilt on every update, even when the transformation request is
            // unchanged.
            updateDependenciesForStream(streamID, transformationRequest);
        });

    }

    // the queue tag is removed again if the database part fails
    @Override
    public void createStream(IFMEStream stream, Date created, Date updated, UUID owner) throws FMEServerException
    {
        // The tag must exist before the insert below, because getIdForTagByName looks up the row
        // id by this same queue name.
        IFMEJobRouterTag jobRouterTag = new FMEJobRouterTag(stream.getQueueName(),
                "Queue created for stream " + stream.getId().toString(), FMEJobRouterTagType.STREAM);

        jobRouterManager_.addTag(jobRouterTag);
        try
        {
            execute(() -> {
                db_.insertStream(stream.getId(),
                        getIdForTagByName(stream.getQueueName()),
                        stream.getName(),
                        created,
                        updated,
                        stream.getEnabled(),
                        stream.getDescription(),
                        stream.getLastUpdatedUserID(),
                        stream.getTransformationRequestString());

                FMEAuthorizationHelper.addSecurityPermissions(db_, "Streams",
                        stream.getId(), stream.getName(), owner);

                updateDependenciesForStream(stream.getId(), stream.getTransformationRequestString());
            });
        } catch (FMEServerException e)
        {
            // Removes the tag by name, then rethrows the original exception so the caller still
            // sees the failure.
            jobRouterManager_.removeTag(jobRouterTag.getName(), true, true);
            throw e;
        }
    }

    @Override
    public boolean markForDeletion(UUID streamID) throws FMEServerException
    {
        // Returns the database layer's result as is; no NOT_FOUND error is raised here.
        return execute(() -> db_.updateStreamToDeleting(streamID));
    }


    private long getIdForTagByName(final String tagName) throws SQLException, FMEServerException
    {
        // The result set is closed on every path; the id is read from column 1 of the first row,
        // and no row means the tag was not found.
        try (ResultSet rs = db_.getTagIdByName(tagName))
        {
            if (rs.next())
            {
                return rs.getLong(1);
            } else
            {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                        resBundle_.getMessage(kResJRErrorGettingTag, new Object[]{tagName}));
            }
        }
    }

    @Override
    public long getNumStreams() throws FMEServerException
    {
        return execute(() ->
        {
            long streamCount = db_.getNumStreams();
            // The database layer reports a failed count as -1, which becomes an exception rather
            // than a count.
            if (streamCount == -1)
            {
                throw new FMEServerException(resBundle_.getMessage(kResUnableGetNumberStreams, new Object[0]));
            }
            return streamCount;
        });
    }

    private void updateDependenciesForStream(UUID streamID, String transformationRequest)
            throws SQLException, FMEServerException
    {
        // Existing rows are cleared first so dependencies from a previous transformation request
        // do not linger; the rows below are then added fresh.
        db_.deleteDependenciesForStream(streamID);

        String repository = Utils.parseRepositoryName(transformationRequest);
        String workspace = Utils.parseWorkspaceName(transformationRequest);
        long repositoryId = db_.getRepositoryId(repository);
        long itemId = db_.getItemId(repositoryId, workspace);

        // Both ids must pass isValidId; the dependency value is the item id written as a string,
        // e.g. item 42 is stored as "42".
        if (FMEServerDBUtils.isValidId(repositoryId) && FMEServerDBUtils.isValidId(itemId))
        {
            db_.insertDependencyForStream(streamID, "WORKSPACE", String.valueOf(itemId));
        }

        // check each shared resource path to ensure we add only valid dependencies
        IFMETransformationRequest request =
                FMETransformationRequest.getTransformationRequestFromEngineRequest(transformationRequest);
        for (String param : request.getPublishedParameters().values())
        {
            // A null name means the parameter is not a shared resource path; each qualifying
            // parameter is stored as its unresolved path, not the resolved location.
            String resourceName = FMESharedResourceClient.getSharedResourceNameFromUnresolvedPath(param);
            if (resourceName != null && sharedResourceManager_.sharedResourceExists(resourceName))
            {
                db_.insertDependencyForStream(streamID, "SHAREDRESOURCEPATH", param);
            }
        }
    }
}
