package COM.elrolix.fmeserver.webui.beans;

import COM.elrolix.utility.string.QuoteDelimitedFormat;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

/**
 * MultiFileParamBean represents the parameters that are a list of files or folders
 */
public class MultiFileParamBean extends MultiParamBean implements Serializable
{
	/** Set of physical paths */
	private Set <String> physicals_ = null;
	
	MultiFileParamBean (PubParamMeta parent)
	{
		super (parent);
	}

	/** @see MultiParamBean#translateToCollection */
	protected Collection<? extends CharSequence> translateToCollection (String sEngineValue)
	{
		return PubParamMeta.convertToFileNames (sEngineValue);
	}
	
	/** setValueList should reset physicals_ */
	public void setValueList (Collection<? extends CharSequence> col)
	{
		super.setValueList(col);
		// Physical paths belong to the previous selection, so any value change clears them.
		// fromEngineValue clears them too, because it calls this method.
		physicals_ = null;
	}

	/** setValue should reset physicals_ */
	public void setValue (String s)
	{
		super.setValue (s);
		physicals_ = null;
	}

	/**
	 * Decodes the list again from getValue() on each call instead of returning the stored list.
	 */
	public Collection<? extends CharSequence> getValueList ()
	{
		// decode the quote delimited value
		return QuoteDelimitedFormat.decodeList(getValue());
	}

	/** used to update the engine parameters; prefers the physical paths when they are set */
	public String toEngineValue ()
	{
		// Physical paths, when set, take precedence over the decoded list. setPhysicalPaths must
		// be called after the last setValue or setValueList, or they are dropped.
		return PubParamMeta.convertFromFileNames (physicals_ == null ? getValueList() : physicals_);
	}

	/** 
	 * fromEngineValue: set the values from a string parsed from engine parameters.
	 * NOTE: this resets the physicals_ member data. Use setPhysicalPaths to set it again.
	 */
	public void fromEngineValue (String sValue)
	{
		this.setValueList (PubParamMeta.convertToFileNames (sValue));
	}
	
	/** set the physical paths corresponding to user's selection */
	public void setPhysicalPaths (Set<String> pathset)
	{
		// The set is kept by reference, so later changes the caller makes to it show up in
		// toEngineValue.
		physicals_ = pathset;
	}

	/** convenience method */
	public Set<String> getPhysicalPaths ()
	{
		return physicals_;
	}

}
