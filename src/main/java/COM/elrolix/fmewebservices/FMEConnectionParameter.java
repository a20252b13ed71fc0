package COM.elrolix.fmewebservices;

/**
 * A connection parameter given by its GUI line and default value.
 */
public record FMEConnectionParameter(String getGuiLine, String getDefaultValue) implements IFMEConnectionParameter
{
}
