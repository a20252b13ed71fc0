package COM.elrolix.fmeserver.webui.beans;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * This class specializes in providing a unique list interface for feature grouping parameters. On top of the
 * MultiParamBean list handling, this class makes sure that the list values do not contain duplicates. The internal
 * representation of the list value is a <code>Set</code> - ensures uniqueness.
 */
public class FeatureGroupingBean extends MultiParamBean 
{

	/**
	 * Constructor.
	 *
	 * @param parent
	 * the parameter meta about this parameter.
	 */
	FeatureGroupingBean(PubParamMeta parent)
	{
		super(parent);
	}
	
	/**
	 * Returns the given collection if it is already a Set, otherwise copies it into an insertion ordered Set.
	 * 
	 * @param list A list of CharSequence objects.
	 * @return A Set of CharSequence objects
	 */
	@SuppressWarnings("unchecked")
	private Collection<? extends CharSequence> eliminateDuplicates(Collection<? extends CharSequence> list)
	{
		// A Set passed in is returned as is, not copied. Otherwise LinkedHashSet keeps the first
		// occurrence in its original position. Example: [a, b, a] becomes [a, b].
		if (list instanceof Set)
			return list;
		else
			return new LinkedHashSet(list);
	}

	@Override
	public void setValueList(Collection<? extends CharSequence> col)
	{
		super.setValueList(eliminateDuplicates(col));
	}

	@Override
	protected Collection<? extends CharSequence> translateToCollection(
			String sEngineValue)
	{
		return eliminateDuplicates(super.translateToCollection(sEngineValue));
	}

	@Override
	public void setValue(String s)
	{
		// super.setValue replaces the list without going through setValueList, so the list is sent
		// back through it here to drop duplicates.
		super.setValue(s);
		// need to perform the duplicate elimination too
		this.setValueList(this.getValueList());
	}
}
