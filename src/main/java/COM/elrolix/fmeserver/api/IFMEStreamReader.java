package COM.elrolix.fmeserver.api;

/**
 * A stream that a job reads its input from: the client writes the data into it. The job learns
 * the host and port through two published parameters.
 */
public interface IFMEStreamReader
{
	public String getHostPublishedParameterName();
	public String getPortPublishedParameterName();

	/**
	 * Waits for the job to connect, then sends the data.
	 */
	public void write(IFMEStreamData data) throws FMEServerException;

	/**
	 * Ends the stream; the job sees the end of its input.
	 */
	public void close() throws FMEServerException;
}
