package COM.elrolix.fmeserver.plugin.websocket;

/**
 * General WebSocket Exception for wrapping up other exceptions thrown by
 * WebSocket clients/servers
 */
public class FMEWebSocketException extends Exception {
    private static final long serialVersionUID = 1L;
    
    public FMEWebSocketException() {

    }
    
    public FMEWebSocketException(String message) {
        super(message);
    }
    
    public FMEWebSocketException(String message, Throwable cause) {
        super(message, cause);
    }
    
    /**
     * Lets open and send report JSON, connect or channel failures as one checked type; the message
     * comes from the cause's toString.
     */
    public FMEWebSocketException(Throwable cause) {
        super(cause);
    }
    
}
