package COM.elrolix.fmeserver.api.management.distributed;

/**
 * The run state of a process on a server node. The constant name is what travels in replies.
 */
public enum FMEProcessState
{
    UNKNOWN,
    STARTING,
    STARTED,
    STOPPING,
    STOPPED,
    UNLICENSED
}
