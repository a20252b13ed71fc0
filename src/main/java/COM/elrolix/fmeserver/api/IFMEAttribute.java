package COM.elrolix.fmeserver.api;

/**
 * An attribute of a feature type.
 */
public interface IFMEAttribute
{
	public String getName();
	public String getType();
	public int getWidth();
	public int getDecimals();
}
