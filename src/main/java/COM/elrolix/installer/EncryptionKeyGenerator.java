package COM.elrolix.installer;

import COM.elrolix.fmeserver.Configuration;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.utility.MessageLogger;

/**
 * Has the configuration server generate the encryption key when it holds none yet.
 */
public class EncryptionKeyGenerator
{
	public static void run(MessageLogger logger) throws FMEServerException
	{
		AdderSupport.withInternalSession(Configuration.SessionType.Configuration, session -> {
			if (session.getEncryptionManager().getKeyInfos().isEmpty()) {
				session.getEncryptionManager().generateKey();
				logger.inform("Generated the encryption key");
			}
		});
	}
}
