package COM.elrolix.fmeserver.api.management.transformation;

import COM.elrolix.fmeserver.api.IEncodable;

/**
 * The result of a server health check.
 */
public interface IFMEHealthInfo extends IEncodable
{
	/** The kind of health check: READY checks readiness, LIVENESS checks that the server lives. */
	public enum Type
	{
		READY,
		LIVENESS
	}

	boolean isHealthy();

	String getStatus();
}
