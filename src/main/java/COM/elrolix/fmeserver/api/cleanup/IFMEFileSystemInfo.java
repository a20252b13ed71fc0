package COM.elrolix.fmeserver.api.cleanup;

/** Size and free space of a file system seen by the server. */
public interface IFMEFileSystemInfo {
	public String getAbsolutePath();

	public long getTotalSpace();

	public long getFreeSpace();

	public long getUsableSpace();
}
