package COM.elrolix.fmeserver.security.module;

import COM.elrolix.fmeserver.api.FMEServerException;

import java.util.List;
import java.util.Map;

/**
 * close is redeclared without a checked exception, so try-with-resources blocks need not catch
 * Exception.
 */
public interface ILdapSearchConnection extends AutoCloseable
{
	/**
	 * Plain mutable holder filled from search results.
	 */
	public static class UserAccount
	{
		public String name;
		public String fullName;
		public String email;
		public String distinguishedName;
		public String authenticationId;
	}

	/**
	 * memberDistinguishedNames lists the entries that belong to this role.
	 */
	public static class UserRole
	{
		public String name;
		public String distinguishedName;
		public List<String> memberDistinguishedNames;
	}

	public Map<String, UserAccount> getAllUsers(List<String> userNames,
		String userClass, String searchMember, String memberType);

	public Map<String, UserAccount> searchUsers(List<String> userNames,
		String userClass, String searchMember, String memberType, String filter,
		int maxResultCount);

	public UserAccount getUser(String userClass, String searchMember, String groupType,
		String distinguishedName);

	public Map<String, UserAccount> getMemberUsers(List<String> userNames,
		String userClass, String searchMember, String memberType, String userDN);

	public Map<String, UserRole> getAllRoles(List<String> distinguishedNames, String userDN);
	public Map<String, UserRole> searchRoles(List<String> distinguishedNames, String userDN,
		String filter, int maxResultCount);

	public UserRole getRole(String distinguishedName, String userDN);
	public Map<String, UserRole> getMemberRoles(List<String> distinguishedNames, String userDN,
		String roleDN);

	public List<FMEServerException> getExceptions();
	public String getCommonName(String distinguishedName);
	@Override
	public void close();
}
