package COM.elrolix.fmeserver.webui.servlet.rest;

import java.net.URI;

/**
 * Operation result.
 */
class OperationResult {

    /**
     * @param rest
     *            Enclosing class instance.
     * @param uri
     *            The URI of the server we attempted to propagate the change
     *            to.
     */
    public OperationResult(CORSUpdaterREST rest, URI uri) {
        // Pinger sets success to true or sets failure, so failure is only meaningful when success
        // is false.
        this.rest = rest;
        this.uri = uri;
    }

    /**
     * Enclosing class instance.
     */
    final CORSUpdaterREST rest;

    /**
     * The URI of the server we attempted to propagate the change to.
     */
    public final URI uri;

    /**
     * <code>true</code> if the operation succeeded.
     */
    public boolean success;

    /**
     * The failure node if the operation failed.
     */
    public CORSUpdaterREST.URIUpdateFailureNode failure;

}
