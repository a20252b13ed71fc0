/*
 * Holds the base name of a resource bundle and the string keys looked up in it for messages about
 * parameters, connections, reading and decoding messages, failover hosts and transformation data.
 */
package COM.elrolix.fmeserver.api;

public interface IFMEServerResourceConstants
{
	/**
	 * Kept as a bare base name so the bundle loader adds the extension itself.
	 */
	static final String kResourceBundleFile = "fmeserverapi";  // .properties is implied

	/**
	 * Fields of an interface are implicitly public, static and final, so every class that
	 * implements or names this interface reads these keys directly.
	 */
	static final String kInvalidParameter = "QSInvalidParameter";
	static final String kWrongParameterType = "QSWrongParameterType";
	static final String kSetupCommsException = "QSSetupCommsException";
	static final String kConnectionLost = "QSConnectionLost";
	static final String kCloseConnectionFailed = "QSCloseConnectionFailed";
	static final String kIncompleteResponse = "QSIncompleteResponse";
	static final String kInvalidResponse = "QSInvalidResponse";
	static final String kInvalidRequest = "QSInvalidRequest";
	static final String kMessageReadFailed = "QSMessageReadFailed";
	static final String kMessageWriteFailed = "QSMessageWriteFailed";
	static final String kInvalidMessageLength = "QSInvalidMessageLength";
	static final String kMessageDecodeFailed = "QSMessageDecodeFailed";
	static final String kNoMoreFailoverServerHosts = "QSNoMoreFailoverServerHosts";
	static final String kConnectionMismatch = "QSConnectionMismatch";

	static final String kTransformationDataNull = "QSTransformationDataNull";

}
