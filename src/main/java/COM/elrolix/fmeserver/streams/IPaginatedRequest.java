package COM.elrolix.fmeserver.streams;

import COM.elrolix.fmeserver.api.FMEServerException;

import java.util.List;

/**
 * Fetches one page of results, starting at the given offset and holding at most the given number of elements.
 */
public interface IPaginatedRequest<T> {
    /**
     * PaginatedResult always passes a non-negative length and, in forward order, treats a short
     * page as the end.
     */
    List<T> makeRequest(long startingOffset, long length) throws FMEServerException;
}
