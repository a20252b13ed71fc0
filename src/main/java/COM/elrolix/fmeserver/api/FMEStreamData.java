package COM.elrolix.fmeserver.api;

/**
 * A block of bytes; only the first getLength() bytes of getData() are valid.
 */
public class FMEStreamData implements IFMEStreamData
{
	private byte[] data_ = new byte[0];
	private int length_ = 0;

	public byte[] getData()
	{
		return data_;
	}

	public int getLength()
	{
		return length_;
	}

	public void setData(byte[] data, int length)
	{
		if (length < 0 || length > data.length)
			throw new IllegalArgumentException("length " + length);
		data_ = data;
		length_ = length;
	}
}
