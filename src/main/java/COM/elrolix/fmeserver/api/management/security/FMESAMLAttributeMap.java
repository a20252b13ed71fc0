/*
 * Holds five attribute names fixed at construction, each returned unchanged by its getter.
 */
package COM.elrolix.fmeserver.api.management.security;

/**
 * Names of the SAML assertion attributes that carry a user's id, names, email and role.
 */
public class FMESAMLAttributeMap implements IFMESAMLAttributeMap
{
    private final String userId_;
    private final String firstName_;
    private final String lastName_;
    private final String email_;
    private final String role_;

    /**
     * All five parameters are Strings, so passing them out of order still compiles. They must
     * follow userId, firstName, lastName, email, role, or the getters return the wrong names.
     */
    public FMESAMLAttributeMap(String userId, String firstName, String lastName, String email, String role)
    {
        userId_ = userId;
        firstName_ = firstName;
        lastName_ = lastName;
        email_ = email;
        role_ = role;
    }

    @Override
    public String getUserId()
    {
        return userId_;
    }

    @Override
    public String getFirstName()
    {
        return firstName_;
    }

    @Override
    public String getLastName()
    {
        return lastName_;
    }

    @Override
    public String getEmail()
    {
        return email_;
    }

    @Override
    public String getRole()
    {
        return role_;
    }
}
