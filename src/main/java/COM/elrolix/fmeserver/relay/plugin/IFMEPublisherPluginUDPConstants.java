package COM.elrolix.fmeserver.relay.plugin;

/**
 * Configuration keys and resource string IDs for the UDP publisher plugin. The resource IDs run
 * upward from 801000.
 */
public interface IFMEPublisherPluginUDPConstants {

  // Configuration parameters
  static final String kConfAutoPort = "AUTO_PORT"; 
  /**
   * AUTO_PORT and UDP_PORT are separate keys, so each is read on its own.
   */
  static final String kConfUDPPort = "UDP_PORT"; 
  /**
   * The WebSocket constants declare the same key string, MAX_WORKER_THREADS.
   */
  static final String kConfMaxWorkerThreads = "MAX_WORKER_THREADS";

  // Resource Strings
  static final int kResAppDescriptorCore = 801000;	// #

  // On startup
  // Recording the plugin version, etc.
  // (Do not generate NT event log entry)
  static final int kResOnStartup         = 801001;  // s

  // On configure
  // This string indicates the Publisher plugin has been configured.
  // (Do not generate NT event log entry)
  static final int kResOnConfigure       = 801002;  // s

  // On shutdown
  // (Do not generate NT event log entry)
  static final int kResOnShutdown        = 801003;  // SI

  // On publication skipped
  static final int kResSkipPublication   = 801004;  // W

  // On notification to start listening
  // Each UDP publication string will indicate the UDP port being listened
  // and also the topic which the subscription has been associated.
  static final int kResPublicationConfigured    = 801005;  // I

  // On notification interruption
  static final int kResInterrupted = 801006; // W

  // On Invalid Port Number
  static final int kResInvalidPort = 801007; // WE
  
  // On Port in use
  static final int kResPortInUse = 801008; // WE

  // On add new publication
  // This string indicates the publication is successfully added.
  static final int kResOnAddPublication	    = 801009;  // SI

  // On remove existing publication
  // This string indicates the publication is successfully removed.
  static final int kResOnRemovePublication  = 801010;  // S

}
