/*
 * Implements the rebalance manager operations that StreamJobService's pass calls: paging stream
 * rebalance info, counting streams, deleting a stream along with its queue, and marking a stream
 * in sync. Deletion removes the queue tag from both the job router and the tag manager before
 * touching any database rows. If the tag manager reports failure, it throws, so no rows are
 * removed while the queue remains.
 */
package COM.elrolix.fmeserver.streams;

import COM.elrolix.fmeserver.FMEServerJobRouter;
import COM.elrolix.fmeserver.JobRouterManager;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerAPIConstants;
import COM.elrolix.fmeserver.api.streams.FMEStreamRebalanceInfo;
import COM.elrolix.fmeserver.api.streams.IFMEStream;
import COM.elrolix.fmeserver.database.FMEServerDBAccess;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.util.List;
import java.util.UUID;

public class StreamRebalanceManager extends ManagerBase implements IStreamRebalanceManager,
    IFMEServerAPIConstants, IFMEServerInternalConstants {
  private final JobRouterManager jobRouterManager_;
  private final FMEServerJobRouter jobRouter_;

  public StreamRebalanceManager(FMEServerDBConnectionPool database, MessageLogger messageLogger,
                                IFMEResourceBundle resourceBundle, FMEServerJobRouter jobRouter,
                                JobRouterManager jobRouterManager) {
    this(database, messageLogger, resourceBundle, jobRouter, jobRouterManager, new FMEServerDBAccess());
  }

  public StreamRebalanceManager(FMEServerDBConnectionPool database, MessageLogger messageLogger,
                                IFMEResourceBundle resourceBundle, FMEServerJobRouter jobRouter,
                                JobRouterManager jobRouterManager, FMEServerDBAccess dbAccess) {
    super(database, messageLogger, resourceBundle, dbAccess);
    jobRouter_ = jobRouter;
    jobRouterManager_ = jobRouterManager;
  }

  @Override
  public List<FMEStreamRebalanceInfo> getAllStreamRebalanceInfo(long offset, long limit)
      throws FMEServerException {
    return execute(() -> db_.getAllStreamRebalanceInfo(offset, limit));
  }

  @Override
  public long getNumStreams() throws FMEServerException {
    return execute(() -> {
      long streamCount = db_.getNumStreams();

      // A result of -1 from the database layer means the count could not be read, so it is raised
      // as an exception rather than returned.
      if (streamCount == -1) {
        throw new FMEServerException(resBundle_.getMessage(kResUnableGetNumberStreams));
      }

      return streamCount;
    });
  }

  @Override
  public void deleteStream(IFMEStream stream) throws FMEServerException {
    String queueName = stream.getQueueName();

    // A missing tag is skipped, so deletion still goes on to clean up the database rows.
    if (jobRouterManager_.tagExists(queueName)) {
      // The tag is removed from the running job router before the tag manager's removal below.
      jobRouter_.removeTag(queueName);

      boolean success = jobRouterManager_.removeTag(
          queueName, true, true
      );

      // Throwing here stops before any database rows are removed.
      if (!success) {
        throw new FMEServerException(
            resBundle_.getMessage(kResStreamDeleteError,
                stream.getName(), stream.getId())
        );
      }
    }

    // The permission resource, the dependency rows and the stream row are removed in one execute
    // call, with dependencies removed before the stream row.
    execute(() -> {
      UUID id = stream.getId();
      db_.removeApplicationResourceByName("Streams",
          id.toString());
      db_.deleteDependenciesForStream(id);
      db_.deleteStream(id);
    });
  }

  @Override
  public void markStreamAsInSync(IFMEStream stream) throws FMEServerException {
    // Stores the stream's last updated time together with the in-sync state.
    execute(() -> db_.updateStreamToInSync(stream.getId(), stream.getLastUpdatedTime()));
  }
}
