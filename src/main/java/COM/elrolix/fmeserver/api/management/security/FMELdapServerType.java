package COM.elrolix.fmeserver.api.management.security;

/**
 * The kind of directory an LDAP server is. The constant name is the XML "type" value; asInteger
 * is the stored code.
 */
public enum FMELdapServerType
{
    Windows(0),
    Generic(1);

    private final int i;

    FMELdapServerType(int i) { this.i = i; }

    /**
     * Inverse of asInteger. Any other value throws IllegalArgumentException.
     */
    public static FMELdapServerType convertType(int i) {
        for (FMELdapServerType type : values()) {
            if (type.i == i) return type;
        }
        throw new IllegalArgumentException(String.valueOf(i));
    }

    public int asInteger() { return i; }
}
