package COM.elrolix.fmeserver.api;

/**
 * Name and display name of a service.
 */
public interface IFMEServiceSummary extends IEncodable
{
	public String getName();
	public String getDisplayName();
}
