package COM.elrolix.fmeserver.security.module;

/**
 * Wrapper class for the set of LDAP attributes that needs
 * to be retrieved from the server to map a directory entry to FME Server.
 */
public class FMEActiveDirectoryAttributeOptions {
  public final String name;
  public final String fullName;
  public final String email;
  public final String group;
  public final String userClass;
  public final String groupClass;
  public final String memberOf;
  public final String useSimpleSearch;

  /**
   * Each field stores the matching argument unchanged. Nothing is checked for null, and
   * useSimpleSearch stays a String rather than being parsed.
   */
  public FMEActiveDirectoryAttributeOptions(
    final String nameAttribute,
    final String fullNameAttribute,
    final String emailAttribute,
    final String groupAttribute,
    final String userClass,
    final String groupClass,
    final String memberOfAttribute,
    final String useSimpleSearch) {
    name = nameAttribute;
    fullName = fullNameAttribute;
    email = emailAttribute;
    group = groupAttribute;
    this.userClass = userClass;
    this.groupClass = groupClass;
    this.memberOf = memberOfAttribute;
    this.useSimpleSearch = useSimpleSearch;
  }
}
