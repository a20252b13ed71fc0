package COM.elrolix.fmeserver.jobs;

public interface IQueueConstants
{
    /**
     * Host, port and timeout settings for the queue server.
     */
    String kQueueInvalidHost = "invalidQueueHost";
    /**
     * -1 lies outside the TCP port range, so it marks an unset port alongside kQueueInvalidHost.
     */
    int kQueueInvalidPort = -1;
    int kQueueDefaultPort = 6379;
    int kQueueDefaultTimeout = 5000;

    /**
     * A Redis Queue with this prefix is reserved for internal use.
     */
    String kQueueReservedPrefix = "_";

    /**
     * The following are used internally in the Queue to differentiate the
     * administration queues from job queues.  By convention all the underscore
     * ('_') prefixed queue names are reserved for internal use.
     */
    String kAllTags = "_alltags";
    /**
     * Ends in an underscore so that a suffix can be appended to it. The leading underscore keeps
     * the composed name in the reserved namespace.
     */
    String kEngineConfig = "_enginecfg_";

    /**
     * Various prefixes used in composing queue names for internal use.
     */
    String kInit = "_init";
    /**
     * Used as a prefix with a suffix appended, like kEngineConfig, so the composed name also
     * starts with the reserved underscore.
     */
    String kPriorityZeroQueuePrefix = "_pzero_";

    /**
     * Utility Queue Name used for the utility engine.
     * The random suffix keeps it distinct from external engine queue names.
     */
    String kUtilityQueueName = "_UtilityQueue_a8fe9db0925d";
}
