package COM.elrolix.fmeserver;

/**
 * Control whether the FME Server Node will start unmanaged processes after loading a configuration file.
 */
public enum FMEServerNodeCapability
{
    /**
     * Do not start processes. Generally specified when the FME Server Node is controlled by an external system.
     */
    MANAGED,
    /**
     * Start processes as specified in the FME Server Node configuration file.
     */
    UNMANAGED;
}
