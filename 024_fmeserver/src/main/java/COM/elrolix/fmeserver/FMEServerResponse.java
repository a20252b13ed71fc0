package COM.elrolix.fmeserver;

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
     * Returns the held buffer itself, so reading it moves the position every caller sees.
     */
    public CharBuffer getResponseBuffer() {
        return this.buffer_;
    }

}
