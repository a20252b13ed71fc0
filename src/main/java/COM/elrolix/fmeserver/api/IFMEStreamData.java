package COM.elrolix.fmeserver.api;

/**
 * A block of bytes passed to a stream reader or read from a stream writer.
 */
public interface IFMEStreamData
{
	public byte[] getData();
	public int getLength();
	public void setData(byte[] data, int length);
}
