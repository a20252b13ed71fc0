package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;

import javax.net.ssl.SSLContext;

public class FMEWebSocketMgr implements IFMEServerInternalConstants, IFMEServerMessageConstants, IUtilityConstants {

	// The SSL context of the web socket server.
    private final SSLContext sslServerContext_;
    
    // The MessageLogger.
    private final MessageLogger msgLogger_;
 	// Whether the write buffer of each channel is limited.
 	private final boolean writeBufferLimited_;
 	// Whether verbose logging of received and/or sent messages is enabled.
 	private final boolean logVerbose_;
	// Should we log discarding of messages when a channel is not writable?
	private final boolean logDiscardEnabled_;
	// Hit log-receiver with discard message every X time.
	private final long logDiscardResetLimit_;
      
    /************************************************
     * Constructor.
     */
    public FMEWebSocketMgr( MessageLogger msgLogger, boolean logVerbose
    						, SSLContext sslServerContext, boolean writeBufferLimited
    						, boolean logDiscardEnabled, long logDiscardResetLimit ) {

    	msgLogger_ = msgLogger;
    	logVerbose_ = logVerbose;
    	sslServerContext_ = sslServerContext;		
    	writeBufferLimited_ = writeBufferLimited;
    	logDiscardEnabled_ = logDiscardEnabled;
    	logDiscardResetLimit_ = logDiscardResetLimit;
    	
    }
    
   /**
	 * Getter for the SSL Context.
	 */
	public SSLContext getSSLServerContext() {
		
		return sslServerContext_;
		
	}
    
	/**
    * Getter for the MessageLogger.
    */
   public MessageLogger getMessageLogger() {
   	
   	return msgLogger_;
   	
   }
   
   /**
    * Getter for the verbose logging value.
    */
   public boolean getLogVerbose() {
   	
   	return logVerbose_;
   	
   }
   
   /**
    * Getter for the writeBufferLimited flag.
    */
   public boolean getWriteBufferLimited() {
   	
   	return writeBufferLimited_;
   	
   }

   /**
    * Getter for the logDiscardEnabled flag.
    */
   public boolean getLogDiscardEnabled() {
   	
   	return logDiscardEnabled_;
   	
   }
   
   /**
    * Getter for the logDiscardResetLimit.
    */
   public long getLogDiscardResetLimit() {
   	
   	return logDiscardResetLimit_;
   	
   }


}
