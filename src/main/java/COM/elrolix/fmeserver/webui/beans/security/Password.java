package COM.elrolix.fmeserver.webui.beans.security;

/**
 *	JavaBean for a object that'll hold on to the provided password information given a user
 *	tries to change it.
 */
public class Password
{
	/**
	 * password0 is the current password, password the new one and passwordC its confirmation. This
	 * bean holds them without comparing them.
	 */
	private String password0;
	private String password;
	private String passwordC;


	public String getCurrentPassword()
	{
		return password0;
	}


	public String getPassword()
	{
		return password;
	}


	public String getPasswordConfirm()
	{
		return passwordC;
	}


	public void setCurrentPassword(String sPassword0)
	{
		password0 = sPassword0;
	}


	public void setPassword(String sPassword)
	{
		password = sPassword;
	}


	public void setPasswordConfirm(String sPasswordConfirm)
	{
		passwordC = sPasswordConfirm;
	}
}
