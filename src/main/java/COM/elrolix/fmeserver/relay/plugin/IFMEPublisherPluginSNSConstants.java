package COM.elrolix.fmeserver.relay.plugin;

/**
 * Configuration key and resource string IDs for the SNS publisher plugin. The resource IDs run
 * upward from 807000, one number per logged event.
 */
public interface IFMEPublisherPluginSNSConstants {
  // Configuration Parameters
  static final String kConfSubscriptionArn  = "SUBSCRIPTION_ARN";

  // Resource Strngs
  // Publisher Plugin for SNS core resources
  static final int kResAppDescriptorCore =  807000;  // #

  // On startup
  // Recording the plugin version, etc.
  // (Do not generate NT event log entry)
  static final int kResOnStartup         =  807001;  // s

  // On configure
  // This string indicates the Publisher plugin has been configured.
  // (Do not generate NT event log entry)
  static final int kResOnConfigure        = 807002;  // s

  // On shutdown
  // (Do not generate NT event log entry)
  static final int kResOnShutdown         = 807003;  // s

  // On notification to result error
  // This string indicates the subscription ARN was not specified.
  static final int kResOnNoArnFound       = 807004;  // WE


  // On add new publication
  // This string indicates the publication is successfully added.
  static final int kResOnAddPublication	   = 807005;  // SI

  // On remove existing publication
  // This string indicates the publication is successfully removed.
  static final int kResOnRemovePublication  = 807006;  // S
}
