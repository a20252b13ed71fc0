package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;

import java.nio.CharBuffer;

/**
 * The response container for a server request.
 */
public class FMEServerResponse {

    /**
     * Never null after the no-argument constructor, which holds an empty buffer.
     */
    private CharBuffer buffer_ = null;

    public FMEServerResponse() {
        this.buffer_ = CharBuffer.wrap("");
    }

    public FMEServerResponse(String responseString) {
        this.buffer_ = CharBuffer.wrap(responseString);
    }

    public FMEServerResponse(CharBuffer responseBuffer) {
        this.buffer_ = responseBuffer;
    }

    public void setResponse(String responseString) {
        this.buffer_ = CharBuffer.wrap(responseString);
    }

    public void setResponse(CharBuffer responseBuffer) {
        this.buffer_ = responseBuffer;
    }

    /**
     * An error response "ERROR\0type\0message" that the client turns back into an
     * FMEServerException of the same type; any other exception gives type GENERAL.
     */
    public static FMEServerResponse createFromException(Exception ex) {
        FMEServerException.FMEServerExceptionType type = ex instanceof FMEServerException
            ? ((FMEServerException) ex).getExceptionType() : FMEServerException.FMEServerExceptionType.GENERAL;
        return new FMEServerResponse("ERROR\0" + type + "\0" + ex.getLocalizedMessage());
    }

    /**
     * Returns the held buffer itself, so reading it moves the position every caller sees.
     */
    public CharBuffer getResponseBuffer() {
        return this.buffer_;
    }

}
