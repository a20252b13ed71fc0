package COM.elrolix.fmeserver.api;

/**
 * A stream that a job writes its output to: the client reads the data from it. The job learns
 * the host and port through two published parameters.
 */
public interface IFMEStreamWriter
{
	public String getHostPublishedParameterName();
	public String getPortPublishedParameterName();

	/**
	 * Waits for the job to connect, then reads the next block into data.
	 * @return false when the job has ended the stream
	 */
	public boolean read(IFMEStreamData data) throws FMEServerException;

	public void close() throws FMEServerException;
}
