/*
 * Holds either a value or an FMEServerException, so that a failed page fetch can travel through an
 * iterator as one of its elements.
 */
package COM.elrolix.fmeserver.streams;

import COM.elrolix.fmeserver.api.FMEServerException;

/**
 * Either a value obtained from iterating over a result, or an error.
 */
public class MaybeValue<V> {

    private FMEServerException error;
    private V value;

    private MaybeValue(FMEServerException err, V val) {
        error = err;
        value = val;
    }

    public static <V> MaybeValue<V> value(V v) {
        return new MaybeValue<V>(null, v);
    }

    public static <V> MaybeValue<V> error(FMEServerException e) {
        return new MaybeValue<V>(e, null);
    }

    public V get() throws FMEServerException {
        // Presence is decided by a non-null value; otherwise the stored error is thrown.
        if (value != null) {
            return value;
        }
        throw error;
    }
}
