/*
 * Joins several collections into one read-only collection, parts in their given order; size adds
 * up the parts' current sizes on each call.
 */
package COM.elrolix.utility.ds;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A read-only view of several collections one after the other.
 */
public class AggregateCollection<E> extends AbstractCollection<E>
{
	private final List<Collection<? extends E>> parts_;

	@SafeVarargs
	public AggregateCollection(Collection<? extends E>... parts)
	{
		parts_ = Arrays.asList(parts);
	}

	@Override
	public Iterator<E> iterator()
	{
		final List<E> all = new ArrayList<E>();
		for (Collection<? extends E> part : parts_)
			all.addAll(part);
		// The copy means later changes to the parts are not seen by this iterator, and its remove
		// throws.
		return java.util.Collections.unmodifiableList(all).iterator();
	}

	@Override
	public int size()
	{
		int n = 0;
		for (Collection<? extends E> part : parts_)
			n += part.size();
		return n;
	}
}
