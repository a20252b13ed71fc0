package COM.elrolix.fmeserver.api;

/**
 * Information on a job's log file.
 */
public interface IFMELogFileInfo extends IEncodable
{
	public long getSize();
}
