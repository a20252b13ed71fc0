/*
 * Holds the settings for one HTTP request as nine public final strings, set once in the
 * constructor with no parsing, checks or defaults, so null or empty values are stored as given.
 */
package COM.elrolix.fmeserver.notification.plugin.httprequest;

public class HttpRequestConfig {
    public final String requestType_;
    public final String url_;
    public final String userName_;
    public final String password_;
    public final String acceptHeader_;
    public final String contentEncoding_;
    public final String contentType_;
    public final String body_;
    /**
     * Kept as raw text rather than a boolean, so its spelling is not checked here.
     */
    public final String verifySsl_;

    public HttpRequestConfig(
            String requestType,
            String url,
            String userName,
            String password,
            String acceptHeader,
            String contentEncoding,
            String contentType,
            String body,
            String verifySsl
    ) {
        requestType_ = requestType;
        url_ = url;
        userName_ = userName;
        password_ = password;
        acceptHeader_ = acceptHeader;
        contentEncoding_ = contentEncoding;
        contentType_ = contentType;
        body_ = body;
        verifySsl_ = verifySsl;
    }

}
