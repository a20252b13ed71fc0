package COM.elrolix.fmeserver.api;

/**
 * A resource file of a repository item.
 */
public interface IFMEResource extends IEncodable
{
	public String getName();
	public String getDescription();
	public long getFileSize();
}
