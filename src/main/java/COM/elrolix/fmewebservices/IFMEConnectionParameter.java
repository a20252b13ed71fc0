package COM.elrolix.fmewebservices;

/**
 * One parameter of a service's connections: its GUI line and default value.
 */
public interface IFMEConnectionParameter
{
	String getGuiLine();

	String getDefaultValue();
}
