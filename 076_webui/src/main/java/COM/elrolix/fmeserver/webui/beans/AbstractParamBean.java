/*
 * Base for beans holding one parameter's value, taking the name from a linked parameter
 * description.
 */
package COM.elrolix.fmeserver.webui.beans;

import java.io.Serializable;

public abstract class AbstractParamBean implements Serializable
{

	/**
	 * Transient, so it is null after deserialization until inject restores it; getName and
	 * toString need it set.
	 */
	protected transient PubParamMeta	parent_;

	protected AbstractParamBean(final PubParamMeta cnParamMeta)
	{
		this.parent_ = cnParamMeta;
	}

	public void inject(final PubParamMeta parent)
	{
		parent_ = parent;
	}

	public abstract String getValue();

	public abstract void setValue(String value);

	public String getName()
	{
		return (parent_.getName());
	}

	@Override
    public String toString()
	{
		return (parent_.getName() + " = " + getValue());
	}
}
