package COM.elrolix.fmeserver.api.management.security;

/**
 * Where a user account comes from. The constant name is the XML "type" value; asInteger is the
 * stored code.
 */
public enum FMEUserAccountType
{
    System(0),
    Ldap(1),
    Azure(2),
    SAML(3);

    private final int i;

    FMEUserAccountType(int i) { this.i = i; }

    /**
     * Inverse of asInteger. Any other value throws IllegalArgumentException.
     */
    public static FMEUserAccountType convertType(int i) {
        for (FMEUserAccountType type : values()) {
            if (type.i == i) return type;
        }
        throw new IllegalArgumentException(String.valueOf(i));
    }

    public int asInteger() { return i; }
}
