package COM.elrolix.fmeserver.webui.beans;

import COM.elrolix.fmeserver.webui.ParamManager;

import java.io.Serializable;

/**
 * This is the abstract class for a simple engine parameter (a generic object that contains simple value, and not a list
 * of values). Subclasses add list value support. This class holds an integer, string, or file reference. Subclasses
 * provide list of ints, strings, and file references.
 */
public abstract class AbstractParamBean implements Serializable {

	/** Parent ParamMeta associated with this param. */
	protected transient PubParamMeta parent_;
	
	/**
	 * Make a new simple parameter with no value set (ie. an integer, single string, or single file).
	 */
	protected AbstractParamBean(PubParamMeta parent) {
		// parent_ is transient, so after deserialization it is null until inject() is called, and
		// every getter below that goes through it then throws NullPointerException.
		this.parent_ = parent;
	}

	/**
	 * Manually set the PubParamMeta
	 */
	public void inject(PubParamMeta meta) {
		// Restores the meta after deserialization, because the transient parent_ is not written
		// out with the bean.
		parent_ = meta;
	}

	/**
	 * Convenience method for determining if a parameter value is set, because if the parameter value set by the user is
	 * exactly the same as the default value, it is the same as if the parameter value was not set.
	 * <p>
	 * This method will return <b>false</b> if the parameter value is set to the same value as the default value.
	 * <p>
	 * However, it can only have knowledge of two objects, which are adapted into CharSequence instances for comparison.
	 * This might not be fool-proof (certainly Named Connections could be tricky).
	 */
	public boolean isSet() 
	{
		String sDefault = parent_.getDefaultValue();
		String sValue = getValue();

		// Two nulls count as not set and exactly one null counts as set. Example: default "5" with
		// value "5" gives false, and default null with value "" gives true.
		if (sValue != null && sDefault != null)
			return !sValue.equals(sDefault);
		else
			return sValue != null || sDefault != null;
	}

	/**
	 * Get the engine-format value as a string. This function should pass any string literals as-is, validate any
	 * numerics for ranges, and pass the string representations of filenames/folder names as far as possible.
	 */
	public abstract String getValue();

	/**
	 * Sets the engine-format value as a string. This is the dual function to getValue().
	 */
	public abstract void setValue(String value);

	/**
	 * Retrieve the ParamMeta for this parameter.
	 */
	public PubParamMeta getMeta() {
		return parent_;
	}

	/**
	 * Engine parameter values for lookup choices, listboxes and checkbox both have a shell side display format, and the
	 * actual engine format. This function will transliterate the UI value for use by the engine.
	 */
	public abstract String toEngineValue();

	/**
	 * Do the same thing as toEngineValue(), only the internal state will be set based off what was passed in as a String
	 * value.
	 */
	public abstract void fromEngineValue(String sValue);
	
	public String getName() {
		return parent_.getName();
	}

	public ParamManager.Types getType() {
		return parent_.getType();
	}
	
	public String getDefaultValue() {
		return parent_.getDefaultValue();
	}
	
	public String getDescription() {
		return parent_.getDescription();
	}
	
	public String toString()
	{
		// getValue() may return null, which prints as "null" here.
		return parent_.getName() + " = " + getValue();
	}
}
