/*
 * Wraps an IFMEParameter to expose its name and default value and to create a value bean for it.
 */
package COM.elrolix.fmeserver.webui.beans;

import COM.elrolix.fmeserver.api.IFMEParameter;

public class PubParamMeta
{
	private final IFMEParameter	param_;

	public PubParamMeta(final IFMEParameter param)
	{
		param_ = param;
	}

	public String getDefaultValue()
	{
		return param_.getDefaultValue();
	}

	public String getName()
	{
		return param_.getName();
	}

	/**
	 * The new bean starts with this parameter's default value and keeps this object as its parent.
	 */
	public AbstractParamBean createInstance()
	{
		return new ParamBean(this);
	}

	/**
	 * Overrides to show the parameter name and its type.
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
    public String toString()
	{
		return param_.getName() + " (" + param_.getType() + ')';
	}
}
