package COM.elrolix.fmeserver.api.management.transformation;

import COM.elrolix.fmeserver.api.IEncodable;

/**
 * The outcome of testing a connection to a queue node.
 */
public interface IFMEQueueNodeStatus extends IEncodable
{
	boolean isSuccess();

	String getStatusMsg();
}
