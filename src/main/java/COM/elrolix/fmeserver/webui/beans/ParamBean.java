package COM.elrolix.fmeserver.webui.beans;

import java.io.Serializable;

/**
 * This is the engine parameter (a generic object that contains simple value, and not a list of values). This class
 * holds an integer, string, or file reference value. Do not use this class to hold a list of values (use MultiParamBean).
 */
public class ParamBean extends AbstractParamBean implements Serializable
{
	/**
	 * Holds the engine-format, possibly encoded, string. getValue and setValue convert it, while
	 * toEngineValue and fromEngineValue pass it through unchanged.
	 */
	private String value_;

	/**
	 * Make a new ParamBean set to the default value of the parameter.
	 */
	public ParamBean(PubParamMeta parent)
	{
		// The default is stored as given and does not go through setValue's encoding.
		this(parent, parent.getDefaultValue());
	}

	/**
	 * Initializes the ParamBean with the specified parent ParamMeta and with the initial value string.
	 * 
	 * @param parent
	 *            the parent ParamMeta
	 * @param value
	 *            the initial value string
	 */
	public ParamBean(PubParamMeta parent, String value)
	{
		super(parent);
		// The initial value is stored without encoding, the same as fromEngineValue.
		value_ = value;
	}

	public String getValue()
	{
		CharSequence chseq = parent_.ensureDecoded(value_);
		return chseq == null ? null : chseq.toString();
	}

	public String getDefaultValue()
	{
		return (String) parent_.ensureDecoded(parent_.getDefaultValue());
	}

	public void setValue(String value)
	{
		CharSequence encoded = parent_.ensureEncoded(value);
		value_ = encoded == null ? null : encoded.toString();
	}

	public String toEngineValue()
	{
		return value_;
	}

	public void fromEngineValue(String sValue)
	{
		value_  = sValue;
	}
}
