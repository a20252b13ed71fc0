/*
 * A session is built from connection info made by a createServerConnectionInfo overload, which
 * init takes along with directives, and it ends with disconnect or close.
 */
package COM.elrolix.fmeserver.api;

import java.util.Map;

/**
 * What every session has: connecting with connection info, and disconnecting.
 */
public interface IFMEServerBaseSession extends AutoCloseable
{
	public void init(IFMEServerConnectionInfo connectionInfo, Map<String, String> directives) throws FMEServerException;
	/**
	 * Redeclared from AutoCloseable to narrow its exception to FMEServerException, so
	 * try-with-resources callers have only that to catch.
	 */
	public void close() throws FMEServerException;
	public void disconnect() throws FMEServerException;
	public IFMEServerConnectionInfo getServerConnectionInfo();
	public IFMEServerConnectionInfo createServerConnectionInfo(String host, int port, String userID, String password);
	public IFMEServerConnectionInfo createServerConnectionInfo(String host, int port, String token, Map<String, String> directives);
	public IFMEServerConnectionInfo createServerConnectionInfo(String host, int port, Map<String, String> directives);
}
