/*
 * Groups logging constants: upper-case error keys for SNS, integer message IDs for SQS subscriber
 * events, and result strings for SQS configuration validation, all public static final.
 */
package COM.elrolix.fmeserver.plugin;

//
// Constants used for logging.
//
public interface IGeneralLoggerConstants
{
   /**
     * SNS Errors
     */
    public final static String kSNSInvalidArnTopic = "ERROR_INVALID_SNS_TOPIC_ARN";
    public final static String kMissingCredentials = "ERROR_NO_CREDENTIALS";
    
    //
    // Message IDs for SQS subscriber error
    //
    public final static int kOnMessageSent = 1;
    /**
     * Counting kOnMessageSent, the IDs run 1 through 14 with no gaps or duplicates, so a new ID
     * would take 15.
     */
    public final static int kOnException = 2;
    public final static int kOnFail = 3;
    public final static int kInvalidTopic = 4;
    public final static int kInvalidUrl = 5;
    public final static int kReconnect = 6;
    public final static int kOnWarning = 7;
    public final static int kOnMessageDeleted = 8;
    public final static int kOnDeleteFail = 9;
    public final static int kInvalidAttributeNum = 10;
    /**
     * From here the IDs are written in hexadecimal but continue the decimal sequence: 0x0b is 11
     * and 0x0e is 14.
     */
    public final static int kInvalidAttributeType = 0x0b;
    public final static int kOnMessageNameChange = 0x0c;
    public final static int kOnMessageDelayChange = 0x0d;
    public final static int kNoNewMsg = 0x0e;
    
    
    
    // 
    // Results Strings for SQS subscriber validation configuration.
    // 
    public final static String kSQSInvalidAttributeNum = "InvalidParameterAttributeNumber";
    /**
     * These result strings are separate from the integer IDs above, even where names match, such
     * as kInvalidAttributeNum.
     */
    public final static String kSQSInvalidAttributeType = "InvalidParameterAttributeType";
    public final static String kSQSCannotReadFile = "ErrorCannotReadFile";
    public final static String kSQSUnableToExecuteHttp = "ErrorUnableToExecuteHttpRequest";
    public final static String kSQSDeletingFailed = "ErrorDeletingFailed";
    
}
