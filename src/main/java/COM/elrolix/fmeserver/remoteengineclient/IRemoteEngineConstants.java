/*
 * Shared attempt limit and a notification property key.
 */
package COM.elrolix.fmeserver.remoteengineclient;

public interface IRemoteEngineConstants {
    // Max number of attempts
    int kMaxNumAttempts = 3;
    String kRemoteEngineNotificationSourceJob = "remoteengine.sourceJob";
}
