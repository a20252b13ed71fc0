package COM.elrolix.fmeserver.webui.beans;

import java.util.Collection;

/**
 * This class deals with delimited parameter values and turns them into usable lists. The key change of this list
 * adapter class is that we know about delimiting, and that our endpoints are of getValue() type (endpoints are also
 * CharSequence values).
 * <p>
 * This class really just provides the basis for the other classes. What's important is we insure that the moving of
 * strings in and out of parameters works as planned.
 */
public class MultiParamBean extends VectorParamBean
{
	/** Linear list of string parameter values */
	private Collection<? extends CharSequence> list_;

	/**
	 * The immutable default value
	 */
	private Collection<? extends CharSequence> defaultList_;

	/**
	 * Making instances of MultiParamBean is package private; the list starts out as the default value.
	 */
	MultiParamBean(PubParamMeta parent)
	{
		super(parent);
		// Calls the overridable translateToCollection from the constructor, so subclass overrides
		// run before the subclass's own field initializers. list_ and defaultList_ start as the
		// same object.
		this.list_ = this.defaultList_ = translateToCollection(this.parent_
				.getDefaultValue());
	}

	/**
	 * Translates the engine-format string to the string list that MultiParamBean holds.
	 * 
	 * @param sEngineValue
	 *            the engine value that is string formatted.
	 * @return a list of CharSequence objects.
	 */
	protected Collection<? extends CharSequence> translateToCollection(
			String sEngineValue)
	{
		return PubParamMeta.convertToList(sEngineValue);
	}

	/**
	 * Set a value list into the parameter bean.
	 */
	public void setValueList(Collection<? extends CharSequence> col)
	{
		// Stores the caller's collection by reference; later changes to it change this value.
		list_ = col;
	}

	/**
	 * Show caller the current value list of this parameter.
	 */
	public Collection<? extends CharSequence> getValueList()
	{
		return list_;
	}

	/**
	 * Show caller the default value list of our shared parameter
	 */
	public Collection<? extends CharSequence> getDefaultValueList()
	{
		return defaultList_;
	}

	/**
	 * getValue is the quote delimited string representation of the value list.
	 */
	public String getValue()
	{
		// A null or empty list gives the empty string.
		return PubParamMeta.convertFromList(list_);
	}

	/**
	 * Set a string value into the parameter value list.
	 */
	public void setValue(String s)
	{
		// Uses convertToList directly, not translateToCollection, so subclass parsing overrides
		// are bypassed here.
		list_ = PubParamMeta.convertToList(s);
	}

	/**
	 * Returns the value list as an encoded engine string.
	 */
	public String toEngineValue()
	{
		// Unlike getValue(), the result is WWJD encoded when the parameter is encoded.
		return this.parent_.ensureEncoded(PubParamMeta.convertFromList(list_))
				.toString();
	}
}
