/*
 * An SQS error that carries an optional error code and HTTP status. Constructors that omit them
 * leave the code as an empty string and the status as -1. The wrapping constructor keeps the
 * original exception as the cause.
 */
package COM.elrolix.fmeserver.plugin.sqs;

public class FMESQSException extends Exception {
  private String errorCode_ = "";
  private int httpStatusCode_ = -1;
  
  public FMESQSException(Exception e) {
    super(e);
  }
  
  public FMESQSException(String message) {
    super(message);
  }
  
  public FMESQSException(String message,String errorCode) {
    super(message);
    errorCode_ = errorCode;
  }
  
  public FMESQSException(String message,String errorCode, int httpStatusCode) {
    super(message);
    errorCode_ = errorCode;
    httpStatusCode_ = httpStatusCode;
  }
  
  public String getErrorCode() {
    return errorCode_;
  }
  public int getStatusCode() {
    return httpStatusCode_;
  }
}
