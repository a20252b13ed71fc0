package COM.elrolix.fmeserver.api.management.distributed;

/**
 * The kinds of process a server node runs. The constant name is what travels in requests.
 */
public enum FMEProcessType
{
    ENGINE,
    SYSTEM
}
