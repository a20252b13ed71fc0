/*
 * Checks out a pooled session to the configuration server at -host on -config_port, has it install
 * its default SAML configuration, and always returns the session.
 */
package COM.elrolix.installer;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerSessionConnectionPool;
import COM.elrolix.utility.MessageLogger;

import java.util.Map;

/**
 * Has the configuration server install its default SAML configuration.
 */
public class SAMLConfigAdder implements IUtilityInstallConstants
{
	public static void run(Map<String, String> args, MessageLogger logger, FMEServerSessionConnectionPool pool) throws FMEServerException
	{
		// A -config_port that is not a number fails with FMEServerException before any session is
		// opened.
		AdderSupport.withSession(args, kArgConfigurationPort, pool,
				session -> session.getConfigurationManager().installDefaultSAMLConfig());
	}
}
