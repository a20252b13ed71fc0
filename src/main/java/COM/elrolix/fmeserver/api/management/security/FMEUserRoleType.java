package COM.elrolix.fmeserver.api.management.security;

/**
 * Where a user role comes from. The constant name is the XML "type" value; asInteger is the
 * stored code.
 */
public enum FMEUserRoleType
{
    System(0),
    Ldap(1),
    Azure(2);

    private final int i;

    FMEUserRoleType(int i) { this.i = i; }

    /**
     * Inverse of asInteger. Any other value throws IllegalArgumentException.
     */
    public static FMEUserRoleType convertType(int i) {
        for (FMEUserRoleType type : values()) {
            if (type.i == i) return type;
        }
        throw new IllegalArgumentException(String.valueOf(i));
    }

    public int asInteger() { return i; }
}
