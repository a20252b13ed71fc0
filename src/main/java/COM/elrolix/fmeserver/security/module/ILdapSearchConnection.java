/*
 * Declares the contract of a closeable LDAP directory connection that looks up user accounts and
 * roles and returns them as plain data objects, mostly in maps keyed by string. Most lookups come
 * in two forms: a long form that takes the user class, search member and member type on each call,
 * and a short form that takes only search bases, a distinguished name or an id and relies on the
 * options handed to setAttributeOptions. A list of FMEServerException is readable through
 * getExceptions, and the lookup methods themselves declare no checked exceptions.
 */
package COM.elrolix.fmeserver.security.module;

import COM.elrolix.fmeserver.api.FMEServerException;

import java.util.List;
import java.util.Map;

public interface ILdapSearchConnection extends AutoCloseable
{
	/**
	 * Plain mutable record of one directory user; every field is public and is set by whoever
	 * builds the object.
	 */
	public static class UserAccount
	{
		public String name;
		public String fullName;
		public String email;
		public String distinguishedName;
		public String authenticationId;
		/** Stable id of the directory entry, kept when the entry is renamed or moved. */
		public String id;
	}

	/**
	 * Role entry whose members are listed by distinguished name, not as UserAccount objects.
	 */
	public static class UserRole
	{
		public String name;
		public String distinguishedName;
		public List<String> memberDistinguishedNames;
	}

	public Map<String, UserAccount> getAllUsers(List<String> userNames,
		String userClass, String searchMember, String memberType);

	/**
	 * Unlike getAllUsers, this narrows the lookup with filter and caps the result at
	 * maxResultCount entries.
	 */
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

	/**
	 * Sets the attributes and classes the short forms below search with.
	 */
	public void setAttributeOptions(FMEActiveDirectoryAttributeOptions attributeOptions);

	/**
	 * @return true if entries carry a memberOf attribute, so members can be searched for directly
	 */
	public boolean hasMemberOfAttribute();

	public UserAccount getUserById(String id);
	public UserAccount getUser(String distinguishedName);
	public UserRole getRole(String distinguishedName);
	public Map<String, UserAccount> searchUsers(List<String> searchBases, String filter, int maxResultCount);
	public Map<String, UserRole> searchRoles(List<String> searchBases, String filter, int maxResultCount);
	public Map<String, UserAccount> getMemberUsers(List<String> searchBases, String roleDN);
	public Map<String, UserRole> getMemberRoles(List<String> searchBases, String roleDN);

	public List<FMEServerException> getExceptions();
	public String getCommonName(String distinguishedName);
	/**
	 * Redeclared without throws Exception, so try-with-resources over this type needs no catch for
	 * a checked exception from close.
	 */
	@Override
	public void close();
}
