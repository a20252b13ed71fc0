/*
 * Stores the parameter value as a plain string, seeded by default from the description's default
 * value.
 */
package COM.elrolix.fmeserver.webui.beans;

import java.io.Serializable;

public class ParamBean extends AbstractParamBean implements Serializable
{
	private String	value_;

	public ParamBean(final PubParamMeta cnParamMeta)
	{
		// Starts with the description's default, so a fresh bean shows that default until setValue
		// changes it.
		this(cnParamMeta, cnParamMeta.getDefaultValue());
	}

	public ParamBean(final PubParamMeta cnParamMeta, final String value)
	{
		super(cnParamMeta);
		this.value_ = value;
	}

	@Override
    public String getValue()
	{
		return value_;
	}

	@Override
    public void setValue(final String value)
	{
		this.value_ = value;
	}

}
