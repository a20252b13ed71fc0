/*
 * Read-only view of one version-control commit that can also write itself as XML through encodeTo.
 */
package COM.elrolix.fmeserver.api;

import java.util.Date;
import java.util.UUID;

/**
 * A commit in version control.
 */
public interface IFMECommit extends IEncodable
{
	public String getMessage();
	public String getSHA();
	public Date getTime();
	public String getCommitterName();
	public UUID getCommitterID();
	public String getItemName();
}
