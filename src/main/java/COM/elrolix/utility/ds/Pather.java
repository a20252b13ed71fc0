package COM.elrolix.utility.ds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An immutable path of '/'-separated components, such as a URI path. Empty components are
 * dropped; a leading separator is kept. Negative indexes count from the end.
 */
public class Pather implements Comparable<Pather>
{
	/** The components, without separators. */
	public final String[] component;
	/** The number of components. */
	public final int count;
	/** What stands before the first component: "/" for a rooted path, else "". */
	protected final String lead;

	protected Pather(String lead, String[] component)
	{
		this.lead = lead;
		this.component = component;
		this.count = component.length;
	}

	/** The path of the string; an empty path for null. */
	public Pather(String sPath)
	{
		this(sPath != null && sPath.startsWith("/") ? "/" : "", split(sPath == null ? "" : sPath, "/"));
	}

	public static Pather of(String sPath)
	{
		return new Pather(sPath);
	}

	protected static String[] split(String sPath, String separators)
	{
		final List<String> list = new ArrayList<String>();
		for (String s : sPath.split("[" + separators.replace("\\", "\\\\") + "]"))
			if (s.length() > 0)
				list.add(s);
		return list.toArray(new String[list.size()]);
	}

	/** A path of the same kind as this one. */
	protected Pather make(String sLead, String[] components)
	{
		return new Pather(sLead, components);
	}

	private int index(int i)
	{
		return i < 0 ? i + count : i;
	}

	/** This path with the components of the string appended; this path for null. */
	public Pather plus(String sPath)
	{
		return sPath == null ? this : plus(Pather.of(sPath));
	}

	public Pather plus(Pather path)
	{
		final String[] all = Arrays.copyOf(component, count + path.count);
		System.arraycopy(path.component, 0, all, count, path.count);
		return make(lead, all);
	}

	/** The relative path of the components from index i on. */
	public Pather from(int i)
	{
		return make("", Arrays.copyOfRange(component, index(i), count));
	}

	/** The path of the components before index i. */
	public Pather until(int i)
	{
		return make(lead, Arrays.copyOfRange(component, 0, index(i)));
	}

	/** The relative path of the one component at index i. */
	public Pather at(int i)
	{
		return make("", new String[] { component[index(i)] });
	}

	/** The path without its last component; null for an empty path. */
	public Pather parent()
	{
		return count == 0 ? null : until(count - 1);
	}

	/** The last component; null for an empty path. */
	public String leaf()
	{
		return count == 0 ? null : component[count - 1];
	}

	private boolean startsWith(Pather other)
	{
		for (int c = 0; c < other.count; c++)
			if (!component[c].equals(other.component[c]))
				return false;
		return true;
	}

	/** Whether this path lies directly below the other. */
	public boolean childOf(Pather other)
	{
		return count == other.count + 1 && startsWith(other);
	}

	/** Whether this path lies somewhere below the other. */
	public boolean descendantOf(Pather other)
	{
		return count > other.count && startsWith(other);
	}

	/** The components joined by '/', without the lead. */
	public String toRelativeString()
	{
		return String.join("/", component);
	}

	@Override
	public String toString()
	{
		return lead + toRelativeString();
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof Pather && obj.getClass() == getClass() && obj.toString().equals(toString());
	}

	@Override
	public int hashCode()
	{
		return toString().hashCode();
	}

	@Override
	public int compareTo(Pather other)
	{
		return toString().compareTo(other.toString());
	}
}
