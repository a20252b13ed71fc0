package COM.elrolix.installer;

import COM.elrolix.fmeserver.Configuration;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.utility.MessageLogger;

/**
 * Has the core create the statistics row of the default job routing tag.
 */
public class DefaultTagStatisticsInitializer
{
	public static void run(MessageLogger logger) throws FMEServerException
	{
		AdderSupport.withInternalSession(Configuration.SessionType.Core,
				session -> session.getJobRouterManager().initializeDefaultTagStatistics());
	}
}
