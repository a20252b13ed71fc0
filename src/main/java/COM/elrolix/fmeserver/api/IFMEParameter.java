package COM.elrolix.fmeserver.api;

import java.util.ArrayList;

/**
 * A parameter of a workspace, as returned by the FME Server.
 */
public interface IFMEParameter
{
	public String getName();
	public String getDescription();
	public String getDefaultValue();
	public String getFMEParsableTextDecodedDefaultValue();
	public String getNullableInternalRepresentation();
	public String getType();
	public String getOptionsType();
	public ArrayList<String> getOptionsList();
	public String getOptions();
	public boolean isOptional();
	public boolean isPublished();
	public boolean getIsPublished();
}
