package COM.elrolix.fmeserver.api;

/**
 * The job queue mode that the core server reports for a GET_MODE request.
 */
public enum QueueMode
{
    QSERVERRICH
}
