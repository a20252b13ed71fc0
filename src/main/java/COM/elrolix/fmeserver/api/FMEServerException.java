package COM.elrolix.fmeserver.api;

/**
 * This exception type is thrown by FME server API.
 */
public class FMEServerException extends Exception
{
        
    public enum FMEServerExceptionType{
        GENERAL,
        AUTHENTICATION,
        AUTHORIZATION,
        COMMUNICATION,
        FILE_INTEGRITY,
        CONFLICT,
        UNPROCESSABLE_REQUEST,
        NOT_FOUND,
        PASSIVECOREREQUEST,
        NOT_READY
    }
    
    private FMEServerExceptionType exceptionType_ = FMEServerExceptionType.GENERAL;

    private static final long serialVersionUID = 1L;
    
    /**
     * Constructs a new exception with null as its detail message. 
     * The cause is not initialized, and may subsequently be 
     * initialized by a call to Throwable.initCause(java.lang.Throwable) 
     * Prefer to use the other constructors
     */
    public FMEServerException()
    {
        super();
    }
    
    /**
     * Constructs a new exception with the appropriate detail message based on
     * the specified error number and error message, and having no cause
     * @param errorNum the error number prefixed to the message
     * @param message String containing a description of what caused this exception to occur
     */
    public FMEServerException(
        int errorNum,
        String message)
    {
        super(String.valueOf(errorNum) + ":" + message);
    }

    /**
     * Constructs a new exception with the specified detail message. The cause is not
     * initialized, and may subsequently be initialized by a call to Throwable.initCause(java.lang.Throwable)
     *
     * @param message String containing a description of what caused this exception to occur
     */
    public FMEServerException(String message)
    {
        super(message);
    }

    /**
     * Constructs a new exception with the specified detail message and cause.
     *
     * @param    message String containing the detail message. The detail message is saved for later retrieval by the getMessage() method.
     * @param    cause the cause (which is saved for later retrieval by the getCause() method). (A null value is permitted, and indicates that the cause is nonexistent or unknown.) 
     */
    public FMEServerException(String message, Throwable cause) 
    { 
      super(message, cause); 
    } 

    /**
     * Constructs a new exception with the specified cause and a detail message of (cause==null ? null : cause.toString())
     *
     * @param    cause the cause (which is saved for later retrieval by the getCause() method). (A null value is permitted, and indicates that the cause is nonexistent or unknown.) 
     */
    public FMEServerException(Throwable cause)
    { 
      super(cause); 
    } 
    
    
    /**
     * Constructs a new exception with the exception type. The cause is not
     * initialized, and may subsequently be initialized by a call to Throwable.initCause(java.lang.Throwable)
     * 
     * @param exceptionType the cause of the exception
     */
    public FMEServerException(FMEServerExceptionType exceptionType){
        super();
        this.exceptionType_ = exceptionType;
    }
    
    /**
     * Constructs a new exception with the error message and the exception type. The cause is not
     * initialized, and may subsequently be initialized by a call to Throwable.initCause(java.lang.Throwable)
     * 
     * @param exceptionType the cause of the exception
     * @param message the detailed message of the exception
     */
    public FMEServerException(FMEServerExceptionType exceptionType, String message){
        super(message);
        this.exceptionType_ = exceptionType;
    }

    /**
     * Constructs a new exception with the specified detail message, cause and the exception type.
     * 
     * @param exceptionType the cause of the exception
     * @param message String containing the detail message. The detail message is saved for later retrieval by the getMessage() method.
     * @param cause the cause (which is saved for later retrieval by the getCause() method). (A null value is permitted, and indicates that the cause is nonexistent or unknown.) 
     */
    public FMEServerException(FMEServerExceptionType exceptionType, String message, Throwable cause) 
    { 
      super(message, cause); 
      this.exceptionType_ = exceptionType;
    } 

    /**
     * Constructs a new exception with the specified cause, detail message and the exception type.
     * 
     * @param exceptionType the cause of the exception
     * @param cause the cause (which is saved for later retrieval by the getCause() method). (A null value is permitted, and indicates that the cause is nonexistent or unknown.) 
     */
    public FMEServerException(FMEServerExceptionType exceptionType, Throwable cause)
    { 
      super(cause);
      this.exceptionType_ = exceptionType;
    }
    

    /**
     * Returns the exception type
     * @return exceptionType_ 
     */
    public FMEServerExceptionType getExceptionType(){
        return this.exceptionType_;
    }
    
    /**
     * Anything inside this API or derived classes should use the following APIs to
     * create or retrieve the exception data type. This is to ensure any future changes
     * in the exception encoding/decoding w.r.t protocol be taken care of in one place.
     * 
     * @param ex Exception object
     * @return String containing data to be encoded and generated as a message
     */
    public static String getMessageFromException(FMEServerException ex) {
        return ex.getExceptionType().toString() + "\u0000" + ex.getLocalizedMessage();
    }
    
    /**
     * Construction of new FMEServerException based on message Gained from server.
     * This is designed to construct relevant exceptions based on responses from server
     *
     * @param message String containing detail message regarding current exception.
     * @return FMEServerException containing exception description 
     */
    public static FMEServerException getExceptionFromMessage (String message, FMEServerResourceHelper resourceHelper){
        
        FMEServerExceptionType exceptionType = null;
        String messageString = null;
        // Split only one time
        String[] messageParts = message.split("\u0000",2);        
        if (messageParts.length == 2){
     	    // Try to see if it is one of the acceptable ones
    	   try {
    	      exceptionType = FMEServerExceptionType.valueOf(messageParts[0]);
    	   } catch (IllegalArgumentException e) {
    	      // not a type name: the whole message stands, below
    	   }
    	   messageString = messageParts[1];
        }

        if(null == exceptionType){
           return new FMEServerException(resourceHelper.getMessageResourceString("QSInvalidRequest", new Object[]{message}));
        }
        else{
           return new FMEServerException(exceptionType, resourceHelper.getMessageResourceString("QSInvalidRequest", new Object[]{messageString}));
        }        
    }    
}
