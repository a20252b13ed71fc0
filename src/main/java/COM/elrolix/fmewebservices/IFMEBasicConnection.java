package COM.elrolix.fmewebservices;

/**
 * A user name and password for a web service.
 */
public interface IFMEBasicConnection extends IFMENamedConnection
{
	String getUserName();

	void setUserName(String userName);

	String getPassword();

	void setPassword(String password);

	FMEWSTypes.FME_HTTPAuthMethod getAuthenticationMethod();

	void setAuthenticationMethod(FMEWSTypes.FME_HTTPAuthMethod method);
}
