/*
 * Holds one title and context-relative URI for a breadcrumb trail entry; navigate redirects the
 * client to that URI prefixed with the request's context path.
 */
package COM.elrolix.fmeserver.webui.sitemap;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Breadcrumb {
    private final String title_;
    private final String uri_;

    public Breadcrumb(String sTitle, String sURI) {
        title_ = sTitle;
        uri_ = sURI;
    }

    public String getTitle() {
        return title_;
    }

    public String getURI() {
        return uri_;
    }

    public String toString() {
        return "'" + title_ + "' (" + uri_ + ")";
    }

    public void navigate(HttpServletRequest request, HttpServletResponse response)
    throws IOException {
        // With context path /app and URI /jobs the client is redirected to /app/jobs.
        response.sendRedirect(request.getContextPath() + uri_.toString());
    }
}
// end of class Breadcrumb
