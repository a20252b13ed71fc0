/*
 * Declares shared string constants: two keys naming queue pause settings and a context ID prefix.
 */
package COM.elrolix.fmeserver.jobs;

/**
 * Job Config Constants
 *
 */
public interface IJobConfigConstants
{
  public static final String kPauseQueueIncoming = "pause_queue_incoming";
  public static final String kPauseQueueOutgoing = "pause_queue_outgoing";

  public static final String kContextIDPrefix = "context-id-";
}
