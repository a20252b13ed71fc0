/*
 * Stores and reads streams in the database through ManagerBase's execute wrapper, and keeps each
 * stream's job router queue and workspace dependency in step with its row. Creating a stream adds
 * its queue tag first, because the insert needs that tag's id. If the database work then fails,
 * the tag is removed again. Creating and updating both rewrite the stream's dependency rows from
 * the repository and workspace named in its transformation request.
 */
package COM.elrolix.fmeserver.streams;

import COM.elrolix.fmeserver.JobRouterManager;
import COM.elrolix.fmeserver.Utils;
import COM.elrolix.fmeserver.api.FMEJobRouterTag;
import COM.elrolix.fmeserver.api.FMEJobRouterTagType;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEJobRouterTag;
import COM.elrolix.fmeserver.api.IFMEServerAPIConstants;
import COM.elrolix.fmeserver.api.streams.IFMEStream;
import COM.elrolix.fmeserver.database.FMEServerDBAccess;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.FMEServerDBUtils;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.security.FMEAuthorizationHelper;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public class StreamManager extends ManagerBase implements IStreamManager, IFMEServerAPIConstants,
    IFMEServerInternalConstants {
  private final JobRouterManager jobRouterManager_;

  public StreamManager(FMEServerDBConnectionPool database, MessageLogger messageLogger,
                       IFMEResourceBundle resourceBundle, JobRouterManager jobRouterManager) {
    // Uses a new FMEServerDBAccess; the second constructor takes one as a parameter.
    this(database, messageLogger, resourceBundle, new FMEServerDBAccess(), jobRouterManager);
  }

  public StreamManager(FMEServerDBConnectionPool database, MessageLogger messageLogger,
                       IFMEResourceBundle resourceBundle, FMEServerDBAccess dbAccess,
                       JobRouterManager jobRouterManager) {
    super(database, messageLogger, resourceBundle, dbAccess);
    jobRouterManager_ = jobRouterManager;
  }

  @Override
  public boolean streamExists(UUID id) throws FMEServerException {
    // A missing id gives false rather than an exception.
    return getOptionalStream(id).isPresent();
  }

  @Override
  public Optional<IFMEStream> getOptionalStream(UUID id) throws FMEServerException {
    return execute(() -> db_.getStream(id));
  }

  @Override
  public IFMEStream getStream(UUID id) throws FMEServerException {
    return getStreamHelper(id);
  }

  /**
   * Turns an empty lookup into a NOT_FOUND exception naming the id, so getStream never returns
   * without a stream.
   */
  private IFMEStream getStreamHelper(UUID id) throws FMEServerException {
    Optional<IFMEStream> stream = getOptionalStream(id);

    if (!stream.isPresent()) {
      throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
          resBundle_.getMessage(411315, id.toString()));
    }

    return stream.get();
  }

  @Override
  public List<IFMEStream> getStreams(String userName, long offset, long limit)
      throws FMEServerException {
    return execute(() -> db_.getStreams(userName, offset, limit));
  }

  @Override
  public void updateStream(UUID streamID, String name, Date updated, boolean isEnabled, String description,
                           String transformationRequest) throws FMEServerException {
    execute(() -> {
      // A false result from the update means there is no such stream. The exception leaves the
      // lambda early, so the display name and dependencies are left untouched.
      if (!db_.updateStream(streamID, name, updated, isEnabled, description, transformationRequest)) {
        throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
          resBundle_.getMessage(411315, streamID.toString()));
      }

      // Keeps the name of the stream's permission resource matching the new stream name.
      FMEAuthorizationHelper.updateDisplayName(db_, "Streams",
          streamID, name);

      updateDependenciesForStream(streamID, transformationRequest);
    });
  }

  @Override
  public void createStream(IFMEStream stream, Date created, Date updated, UUID owner)
      throws FMEServerException {
    // The queue gets the stream's queue name and the STREAM type. It must exist before the insert
    // below, which looks up its id by name.
    IFMEJobRouterTag jobRouterTag = new FMEJobRouterTag(stream.getQueueName(),
        "Queue created for stream " + stream.getId().toString(), FMEJobRouterTagType.STREAM);

    jobRouterManager_.addTag(jobRouterTag);

    try {
      execute(() -> {
        db_.insertStream(stream.getId(), getIdForTagByName(stream.getQueueName()), stream.getName(),
            created, updated, stream.getEnabled(), stream.getDescription(), stream.getTransformationRequestString());
        FMEAuthorizationHelper.addSecurityPermissions(db_, "Streams",
            stream.getId(), stream.getName(), owner);
        updateDependenciesForStream(stream.getId(), stream.getTransformationRequestString());
      });
    } catch (FMEServerException e) {
      // try removing queue if failed to create stream
      jobRouterManager_.removeTag(jobRouterTag.getName(), true, true);
      // The original failure is rethrown after the tag is removed.
      throw e;
    }
  }

  @Override
  public boolean markForDeletion(UUID streamID) throws FMEServerException {
    // Only changes the stored state; StreamJobService later aborts the stream's jobs and deletes
    // it once it sees DELETING.
    return execute(() -> db_.updateStreamToDeleting(streamID));
  }

  /**
   * Reads the first column of the first row. If there is no row, the tag is missing and NOT_FOUND
   * is thrown. try-with-resources closes the result set on both paths.
   */
  private long getIdForTagByName(String tagName) throws SQLException, FMEServerException {
    try (ResultSet rs = db_.getTagIdByName(tagName)) {
      if (rs.next()) {
        return rs.getLong(1);
      } else {
        throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
            resBundle_.getMessage(409207, tagName));
      }
    }
  }

  /**
   * Clears the existing dependency rows first so that each call replaces rather than adds.
   * Example: a request whose repository and workspace both exist leaves one WORKSPACE row holding
   * the item id. If either is missing, the stream ends up with no dependency rows.
   */
  private void updateDependenciesForStream(UUID streamID, String transformationRequest) throws SQLException {
    db_.deleteDependenciesForStream(streamID);

    String repository = Utils.parseRepositoryName(transformationRequest);
    String workspace = Utils.parseWorkspaceName(transformationRequest);
    long repositoryId = db_.getRepositoryId(repository);
    long itemId = db_.getItemId(repositoryId, workspace);

    // The workspace dependency is only recorded when both the repository and the workspace exist
    if (FMEServerDBUtils.isValidId(repositoryId) && FMEServerDBUtils.isValidId(itemId)) {
      db_.insertDependencyForStream(streamID, "WORKSPACE", String.valueOf(itemId));
    }
  }
}
