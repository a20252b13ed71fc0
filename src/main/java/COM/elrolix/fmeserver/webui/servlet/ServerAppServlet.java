/*
 * Parses the servlet path info of server-app URLs into slash-separated fragments. GET checks the
 * app name, and the gallery name when there is one, with setSecureAttribute and stores them as
 * request attributes, then forwards to /index.jsp, or to the 404 page when the fragment count fits
 * no known shape. POST accepts only paths with a streaming fragment at a fixed position and
 * forwards the rest of the path from that fragment on. Both methods set the serverApp attribute
 * first.
 */
package COM.elrolix.fmeserver.webui.servlet;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class ServerAppServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    /**
     * Compared case-insensitively with the last fragment, so /app/run and /app/RUN both match.
     */
    private String runFragment = "Run";

    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {
        try {
            request.setAttribute("serverApp", true);
            final String path = request.getPathInfo();
            final String cleanPath = path == null ? "" : path;

            // The leading slash yields an empty first element and trailing empty strings are
            // dropped, so /app/Run gives ["", "app", "Run"] (length 3), while an empty path gives
            // length 1.
            final String[] pathFragments = cleanPath.split("/");
            // path info of the form
            // /serverappName/Run
            if ((pathFragments.length == 3)
                    && pathFragments[2].equalsIgnoreCase(this.runFragment)) {
                // This check must come before the plain three-fragment case below, which would
                // otherwise read /app/Run as gallery app with app name Run.
                setSecureAttribute(request, "serverAppName", pathFragments[1]);
            }
            // path info of the form
            // /galleryName/serverappName/Run
            else if ((pathFragments.length == 4)
                    && pathFragments[3].equalsIgnoreCase(this.runFragment)) {
                setSecureAttribute(request, "serverAppName", pathFragments[2]);
                setSecureAttribute(request, "serverAppGalleryName",
                        pathFragments[1]);

            } else if ( pathFragments.length == 3 ) {

                //ServerApp with gallery
                ///galleryName/appName
                setSecureAttribute(request, "serverAppName", pathFragments[2]);
                setSecureAttribute(request, "serverAppGalleryName",
                        pathFragments[1]);
            } else if ( pathFragments.length == 2 ) {

                //ServerApp without gallery
                ///appName
                setSecureAttribute(request, "serverAppName", pathFragments[1]);
            }
            else {
                // Reached for one fragment (empty or null path) or for five or more; the return
                // skips the forward to /index.jsp.
                request.getRequestDispatcher("/WEB-INF/jsp/404.jsp").forward(
                        request, response);
                return;
            }
        } catch (final MalformedURLException e) {
            // A name with a character outside letters, digits and hyphen lands here; attributes
            // already set stay, this one becomes a space character, and the request still forwards
            // to /index.jsp.
            request.setAttribute("serverAppName", ' ');

        } catch (final Exception e) {
            throw new ServletException(e);
        }
        request.getRequestDispatcher("/index.jsp")
                .forward(request, response);

    }

    @Override
    protected void doPost(final HttpServletRequest request,
            final HttpServletResponse response) throws ServletException,
            IOException {
        final String streamingUrlFragment = "streaming";

        try {
            request.setAttribute("serverApp", true);
            final String path = request.getPathInfo();
            // A null path info throws here, and the catch below answers with the 404 page.
            final String[] pathFragments = path.split("/");

            int pathIndex = 0;

            // Six fragments put streaming at index 2, as in /app/streaming/a/b/c; seven add a
            // gallery and shift it to index 3.
            if (pathFragments.length == 6) {
                pathIndex = 2;
            } else if (pathFragments.length == 7) {
                pathIndex = 3;

            } else {
                //invalid URL, return 404
                request.getRequestDispatcher("/WEB-INF/jsp/404.jsp").forward(
                        request, response);
                return;
            }

            if (!(StringUtils.isNotEmpty(pathFragments[pathIndex]) && pathFragments[pathIndex]
                    .equalsIgnoreCase(streamingUrlFragment))) {
                request.getRequestDispatcher("/WEB-INF/jsp/404.jsp").forward(
                        request, response);
                return;
            }
            final String[] newFragments = Arrays.copyOfRange(
                    pathFragments, pathIndex, pathFragments.length);

            // For that six-fragment example this gives /streaming/a/b/c.
            final String newUrl = "/" + StringUtils.join(newFragments, "/");
            request.getRequestDispatcher(newUrl).forward(request, response);
        } catch (final Exception e) {
            // A committed response can no longer take a forward, so the error is rethrown instead.
            if (response.isCommitted()) {
                throw new ServletException(e);
            }
            request.getRequestDispatcher("/WEB-INF/jsp/404.jsp").forward(
                    request, response);
        }
    }

    private void setSecureAttribute(final HttpServletRequest request,
            final String attributeName, final String value) throws Exception {
        // Rejects any value containing a character outside letters, digits and hyphen; an empty
        // value passes.
        if (value.matches(".*[^A-Za-z0-9-].*")) {
            throw new MalformedURLException();
        }

        request.setAttribute(attributeName, value);
    }
}
