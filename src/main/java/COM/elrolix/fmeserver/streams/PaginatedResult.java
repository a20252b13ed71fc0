/*
 * Walks a paged source one element at a time and asks the requester for the next page only when
 * the current one is used up. A forward walk stops at a short page, while a reverse walk runs from
 * the last page down to offset 0. Each call to iterator starts an independent walk and fetches its
 * first page at once. A failed request is handed out once as an error element, and then the walk
 * ends.
 */
package COM.elrolix.fmeserver.streams;

import COM.elrolix.fmeserver.api.FMEServerException;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An aggregated paged result, fetched page by page from a requester.
 *
 * The requester may throw an exception at any point during the request. This exception will be caught and returned to
 * the caller as if it were another element.
 */
public class PaginatedResult<T> implements Iterable<MaybeValue<T>> {

    private IPaginatedRequest<T> requester_;
    private long pageSize_;
    private long initialOffset_;

    /**
     * Construct a paginated result over the given range
     */
    public PaginatedResult(IPaginatedRequest<T> requester, long pageSize, long totalCount, boolean reverseOrder) {
        requester_ = requester;

        // Reverse order is stored as a negative step, which the iterator adds to the offset after
        // each page.
        this.pageSize_ = reverseOrder ? -pageSize : pageSize;
        // Rounds totalCount down to a page boundary: totalCount 25 with page size 10 gives 20 in
        // either direction, because Java's % takes the sign of the dividend. A page size of 0
        // throws ArithmeticException.
        this.initialOffset_ = totalCount - (totalCount % this.pageSize_);
    }

    /**
     * Construct a paginated result over all elements in {@code requester}
     */
    public PaginatedResult(IPaginatedRequest<T> requester, long pageSize) {
        this(requester, pageSize, 0, false);
    }

    private class Iter implements Iterator<MaybeValue<T>> {
        private IPaginatedRequest<T> requester_;
        private Iterator<T> currentPageIterator_;

        private long currentOffset_;
        private long pageSize_;
        private long currentPageElementCount_;

        private boolean errorReturned_ = false;
        private FMEServerException latestException_;

        public Iter(IPaginatedRequest<T> requester, long pageSize, long currentOffset) {
            this.requester_ = requester;
            this.pageSize_ = pageSize;
            this.currentOffset_ = currentOffset;
            this.currentPageIterator_ = null;
            this.currentPageElementCount_ = 0;
            this.latestException_ = null;

            fetchPage();
        }

        private void fetchPage() {
            currentPageElementCount_ = 0;
            try {
                // The requester always gets a positive length, whatever the direction.
                currentPageIterator_ = requester_.makeRequest(this.currentOffset_, Math.abs(this.pageSize_)).iterator();
            } catch (FMEServerException e) {
                latestException_ = e;
                currentPageIterator_ = null;
            }
        }

        @Override
        public boolean hasNext() {
            // Once the error has been handed out the walk is over, even if more pages exist.
            if (errorReturned_) {
                return false;
            } else if (latestException_ != null) {
                return true;
            } else if (currentPageIterator_.hasNext()) {
                return true;
            } else if (currentPageElementCount_ < pageSize_) {
                return false;
            } else if (pageSize_ < 0 && currentOffset_ == 0) {
                return false;
            } else {
                currentOffset_ += pageSize_;
                fetchPage();
                // An empty next page fails the count test on this recursive call, which ends a
                // forward walk.
                return hasNext();
            }
        }

        @Override
        public MaybeValue<T> next() {
            if (hasNext()) {
                boolean shouldReturnCachedException = !errorReturned_ && latestException_ != null;
                if (shouldReturnCachedException) {
                    errorReturned_ = true;
                    return MaybeValue.error(latestException_);
                } else {
                    currentPageElementCount_++;
                    return MaybeValue.value(currentPageIterator_.next());
                }
            } else {
                throw new NoSuchElementException();
            }
        }

    }


    @Override
    public Iterator<MaybeValue<T>> iterator() {
        return new Iter(requester_, pageSize_, initialOffset_);
    }

}
