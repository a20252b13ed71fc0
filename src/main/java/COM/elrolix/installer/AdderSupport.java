package COM.elrolix.installer;

import COM.elrolix.fmeserver.Configuration;
import COM.elrolix.fmeserver.FMEServerInternalSessionManager;
import COM.elrolix.fmeserver.InternalClient;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerSessionConnectionPool;
import COM.elrolix.fmeserver.api.IFMEServerConnectionInfo;
import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.utility.MessageLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Sessions and definition files shared by the adders.
 */
final class AdderSupport implements IUtilityInstallConstants
{
	private AdderSupport()
	{
	}

	/** Work done with a session to one server. */
	interface SessionWork
	{
		void run(IFMEServerSession session) throws FMEServerException;
	}

	/**
	 * Opens an internal session to the host in the arguments on the port under portArg, runs the
	 * work and returns the session to the pool.
	 */
	static void withSession(Map<String, String> args, String portArg, FMEServerSessionConnectionPool pool, SessionWork work) throws FMEServerException
	{
		int port;
		try {
			port = Integer.parseInt(args.get(portArg));
		} catch (NumberFormatException e) {
			throw new FMEServerException("Invalid port for " + portArg + ": " + args.get(portArg));
		}
		Map<String, String> directives = new HashMap<>();
		IFMEServerConnectionInfo info = FMEServerInternalSessionManager.getInternalInfo(args.get(kArgHost), port, args.get(kArgSecurityCluster), directives);
		IFMEServerSession session = pool.checkOut(info, directives);
		try {
			work.run(session);
		} finally {
			pool.checkIn(session);
		}
	}

	/** Runs the work with an internal session to this server's process of the given type. */
	static void withInternalSession(Configuration.SessionType type, SessionWork work) throws FMEServerException
	{
		IFMEServerSession session = InternalClient.connect(type);
		try {
			work.run(session);
		} finally {
			session.close();
		}
	}

	/**
	 * The child elements of the definition file's root element. A missing file gives none and is
	 * logged; a file that does not parse fails.
	 */
	static List<Element> readDefinitions(String path, MessageLogger logger) throws FMEServerException
	{
		File file = path == null ? null : new File(path);
		if (file == null || !file.isFile()) {
			logger.warn("Post install definition file not found: " + path);
			return new ArrayList<>();
		}
		try {
			return new SAXReader().read(file).getRootElement().elements();
		} catch (DocumentException e) {
			throw new FMEServerException("Cannot read " + path + ": " + e.getMessage(), e);
		}
	}
}
