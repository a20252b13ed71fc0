package COM.elrolix.fmeserver.api.namedconnection;

/**
 * A web service whose connections sign in with a user name and password.
 */
public interface IFMEBasicService extends IFMEWebService {

	public FMEHTTPAuthMethod getAuthenticationMethod();
}
