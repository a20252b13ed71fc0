/*
 * Opens an internal session to the configuration process, has it initialize usage data, and always
 * closes the session, even when the call fails.
 */
package COM.elrolix.installer;

import COM.elrolix.fmeserver.Configuration;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.utility.MessageLogger;

/**
 * Has the configuration server initialize its usage data.
 */
public class DataCollectionInitializer
{
	public static void run(MessageLogger logger) throws FMEServerException
	{
		AdderSupport.withInternalSession(Configuration.SessionType.Configuration,
				session -> session.getDataCollectionManager().initializeUsageData());
	}
}
