package COM.elrolix.utility.ds;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A read-only view of a source collection or iterator: the source elements that meet the
 * criteria, each formed into the target type as it is read.
 *
 * @param <T> the element type of the view
 * @param <S> the element type of the source
 */
public abstract class FilteredCollection<T, S> extends AbstractCollection<T>
{
	private Collection<? extends S> source_;
	private Iterator<? extends S> iterator_;

	public FilteredCollection(Collection<? extends S> source)
	{
		source_ = source;
	}

	/** A view that can be read once. */
	public FilteredCollection(Iterator<? extends S> source)
	{
		source_ = null;
		iterator_ = source;
	}

	/** Whether the source element belongs in the view; all do by default. */
	protected boolean meetsCriteria(S search)
	{
		return true;
	}

	/** Forms the view element of a source element. */
	protected abstract T form(S object);

	@Override
	public Iterator<T> iterator()
	{
		final Iterator<? extends S> it = source_ != null ? source_.iterator() : iterator_;
		return new Iterator<T>()
		{
			private S next_;
			private boolean hasNext_ = false;

			@Override
			public boolean hasNext()
			{
				while (!hasNext_ && it.hasNext()) {
					next_ = it.next();
					hasNext_ = meetsCriteria(next_);
				}
				return hasNext_;
			}

			@Override
			public T next()
			{
				if (!hasNext())
					throw new NoSuchElementException();
				hasNext_ = false;
				return form(next_);
			}
		};
	}

	@Override
	public int size()
	{
		if (source_ == null) {
			ArrayList<S> rest = new ArrayList<S>();
			while (iterator_.hasNext())
				rest.add(iterator_.next());
			source_ = rest;
		}
		int n = 0;
		for (Iterator<T> it = iterator(); it.hasNext(); it.next())
			n++;
		return n;
	}
}
