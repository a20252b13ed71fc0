/*
 * Holds a file's length and CRC as two mutable long values, each set through the two-argument
 * constructor or its setter and otherwise zero.
 */
package COM.elrolix.fmeserver.api;

/**
 * Length and CRC of a file sent over a channel.
 */
public class FMEFileInfoParms
{
	private long fileLength_ = 0;
	private long fileCRC_ = 0;

	/**
	 * Both values stay at zero until the setters are called.
	 */
	public FMEFileInfoParms()
	{
	}

	public FMEFileInfoParms(long fileLength, long fileCRC)
	{
		fileLength_ = fileLength;
		fileCRC_ = fileCRC;
	}

	public long getFileLength()
	{
		return fileLength_;
	}

	public void setFileLength(long fileLength)
	{
		fileLength_ = fileLength;
	}

	public long getFileCRC()
	{
		return fileCRC_;
	}

	public void setFileCRC(long fileCRC)
	{
		fileCRC_ = fileCRC;
	}
}
