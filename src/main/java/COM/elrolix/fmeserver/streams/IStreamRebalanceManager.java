/*
 * Declares what a stream rebalance needs: paging through per-stream rebalance info, counting all
 * streams, and deleting a stream or marking it in sync.
 */
package COM.elrolix.fmeserver.streams;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.streams.FMEStreamRebalanceInfo;
import COM.elrolix.fmeserver.api.streams.IFMEStream;

import java.util.List;

/**
 * Performs operations used in stream rebalance.
 */
public interface IStreamRebalanceManager {

    /**
     * The (long, long) to List signature matches IPaginatedRequest.makeRequest, so a method
     * reference to this can act as a requester.
     */
    List<FMEStreamRebalanceInfo> getAllStreamRebalanceInfo(long start, long length) throws FMEServerException;

    /**
     * @return stream count system-wide.
     */
    long getNumStreams() throws FMEServerException;

    void deleteStream(IFMEStream stream) throws FMEServerException;

    void markStreamAsInSync(IFMEStream stream) throws FMEServerException;
}
