package COM.elrolix.utility.ds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * Extension for {@link java.util.ArrayList}.
 */
public class ArrayListExt<E> extends ArrayList<E> {

	private static final long serialVersionUID = 14579352824408040L;

	/**
	 * Creates a new array list.
	 */
	public ArrayListExt() {
		super();
	}
	/**
	 * Creates an array list of given elements.
	 * @param en the enumeration to insert
	 * @return array list with all elements in enumeration
	 */
	public static <E> ArrayListExt<E> fromEnumeration(final Enumeration<E> en) {
		// The private overload ignores its argument and yields an empty list. The loop does the
		// filling and consumes the enumeration.
		final ArrayListExt<E> list = new ArrayListExt<E>(en);
		while (en.hasMoreElements()) {
			list.add(en.nextElement());
		}
		return list;
	}
	private ArrayListExt(final Enumeration<E> en) {
		super();
	}
	/**
	 * Creates an array list of given elements.
	 * @param it the iterator to insert
	 * @return array list with all elements in iterator
	 */
	public static <E> ArrayListExt<E> fromIterator(final Iterator<E> it) {
		final ArrayListExt<E> list = new ArrayListExt<E>(it);
		while (it.hasNext()) {
			list.add(it.next());
		}
		return list;
	}
	public ArrayListExt(final Iterator<E> it) {
		super();
		while (it.hasNext())
			add(it.next());
	}
	/**
	 * Creates an array list of given elements.
	 * @param vList the elements to insert
	 * @return array list with all elements
	 */
	public static <E> ArrayListExt<E> fromElemList(final E... vList) { //NOSONAR
		final ArrayListExt<E> list = new ArrayListExt<E>(vList.length);
		for (final E bean : vList) {
			list.add(bean);
		}
		return list;
	}
	@SafeVarargs
	public ArrayListExt(final E... vList) {
		super(java.util.Arrays.asList(vList));
	}
	
	public ArrayListExt(final int initialCapacity) {
		super(initialCapacity);
	}

	public ArrayListExt(final Collection<? extends E> c) {
		super(c);
	}

	/**
	 * Joins the String representation of all elements using the given glue element
	 * @param sGlue the glue to insert between elements
	 * @return string representation of joined array list
	 */
	public String join(final String sGlue) {
		// Each element is prefixed with the glue, then the leading glue is cut. For example, [a,
		// b] with ", " gives ", a, b" and then "a, b". An empty list gives "", and null elements
		// print as "null".
		final StringBuffer sb = new StringBuffer();
		for (final E bean : this) {
			sb.append(sGlue);
			sb.append(bean);
		}
		sb.delete(0, sGlue.length());
		return sb.toString();
	}
	
	/**
	 * Finds an element using a comparator.
	 * 
	 * This method assumes that this array list is already sorted.
	 * 
	 * @param elem the element to search
	 * @param calculator the comparator to use
	 * @return the element if found, otherwise null
	 */
	public <T> E find(final T elem, final Comparator<T, E> calculator)
    {
        if (!this.isEmpty())
        {
            // The probe starts at the last index and moves by halving steps. A negative compare
            // moves it down, a positive one moves it up. For size 8 the probes fall at 3, then 1
            // or 5, and so on.
            int nHalf = this.size(), nIdx = this.size() - 1;
            int i = -1;

            do
            {
                nIdx += (i < 0 ? -1 : 1) * (nHalf /= 2);
                final E bean = this.get(nIdx);
        
                i = calculator.compare(elem, bean);
                if (i == 0)
                    return bean;
            } while (nHalf > 1);

            // fall back to a linear scan of all elements
            for (final E bean : this)
            {
            	if (calculator.compare(elem, bean) == 0)
                    return bean;
            }
        }
        return null;
    }
	
	/**
	 * Represents a comparator interface.
	 */
	public static interface Comparator<T,E> {
		
		/**
		 * Compares 2 elements
		 * @param element1
		 * @param element2
		 * @return negative if element1 is less than element2, positive if 
		 * element1 is greater than element2, otherwise zero.
		 */
		public int compare(final T element1, final E element2);
		
	}
}
