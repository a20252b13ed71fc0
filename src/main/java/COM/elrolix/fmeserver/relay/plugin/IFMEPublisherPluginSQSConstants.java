package COM.elrolix.fmeserver.relay.plugin;

/**
 * Configuration keys and resource string IDs for the SQS publisher plugin. The resource IDs
 * continue upward from 808000, with one number per logged event.
 */
public interface IFMEPublisherPluginSQSConstants {
  // Configuration parameters
  static final String kConfAccessKey  = "SQS_ACCESS";
  /**
   * These strings are the names of configuration keys. The access key, secret and queue URL values
   * are read under these names and are not stored here.
   */
  static final String kConfSecretKey  = "SQS_SECRET";
  static final String kConfQueueUrl  = "QUEUE_URL";
  static final String kConfDeleteMsgAfterReceived = "DELETE_MSG_AFTER_RECEIVED";
  static final String kConfVisiblityTimeout = "VISIBILITY_TIMEOUT";

  // Resource Strings
  static final int kResAppDescriptorCore = 808000;  // #

  // On startup
  // Recording the plugin version, etc.
  // (Do not generate NT event log entry)
  static final int kResOnStartup         = 808001;  // S

  // On configure
  // This string indicates the Publisher plugin has been configured.
  // (Do not generate NT event log entry)
  static final int kResOnConfigure       = 808002;  // S

  // On shutdown
  // (Do not generate NT event log entry)
  static final int kResOnShutdown        = 808003;  // SI

  // On notification to message received
  // This string is used when a subscription message has been received.
  static final int kResPublicationConfigured    = 808004;  // I

  // On Amazon Service exception
  static final int kResOnAmazonException    	= 808005;  // WE

  // On Invalid Queue URL
  static final int kResMalformedUrl=808006;		//WE

  // On notification fail
  static final int kResFmeServerException = 808007;  // E

  // On reconnection
  static final int kResReconnect = 808008;  // I

  // On interruption
  static final int kResInterrupted = 808009;  // I

  /**
   * The credential and queue validation messages that follow carry their own IDs, separate from
   * the startup and shutdown IDs above.
   */
  static final int kResInvalidAccessKey = 808011; // WE

  static final int kResInvalidSecretKey = 808012; // WE

  static final int kResInvalidQueueURL = 808013; // WE
  
  static final int kResIncorrectSecret = 808014;  //W
  
  static final int kResIncorrectAccess = 808015;  //W
  
  static final int kResPublicationIgnored = 808016;  //W
  
  static final int kResIncorrectQueueURL = 808017;	//W
  
  static final int kResIncorrectInput = 808018;	//W
  
  static final int kResMessageDeleted = 808019;  //I
  
  static final int kResDeleteFail = 808020;		//W
  
  static final int kResInvalidAttrType = 808021; // W
  
  static final int kResInvalidAttrNum  = 808022; //W

  // On add new publication
  // This string indicates the publication is successfully added.
  static final int kResOnAddPublication	    = 808023;  // SI

  // On remove existing publication
  // This string indicates the publication is successfully removed.
  static final int kResOnRemovePublication  = 808024;  // S

}
