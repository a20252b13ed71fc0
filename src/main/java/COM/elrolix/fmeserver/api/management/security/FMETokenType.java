package COM.elrolix.fmeserver.api.management.security;

/**
 * Who a token was issued for. The constant name is what is stored and sent.
 */
public enum FMETokenType
{
    USER,
    SYSTEM
}
