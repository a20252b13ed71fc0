package COM.elrolix.fmeserver.api.management.security;

/**
 * The names of the SAML assertion attributes that carry a user's id, name, email and role.
 */
public interface IFMESAMLAttributeMap
{
    String getUserId();

    String getFirstName();

    String getLastName();

    String getEmail();

    String getRole();
}
