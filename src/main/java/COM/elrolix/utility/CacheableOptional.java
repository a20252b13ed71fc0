package COM.elrolix.utility;

import java.util.Optional;
import java.util.function.Supplier;

/**
 * An optional value computed on first request and kept, whether present or empty.
 */
public class CacheableOptional<T> {

	private Optional<T> value_ = null;

	/** Computes the value on the first call; later calls return the kept one. */
	public synchronized Optional<T> computeIfAbsent(Supplier<Optional<T>> supplier) {
		if (value_ == null)
			value_ = supplier.get();
		return value_;
	}
}
