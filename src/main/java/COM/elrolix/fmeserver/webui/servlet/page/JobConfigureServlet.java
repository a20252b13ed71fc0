/*
 * Serves the workspace configuration page to users with the ACCESS_REPOSITORIES permission and
 * returns 403 to everyone else. Before forwarding, it passes the page an upload URL built from the
 * request path.
 */
package COM.elrolix.fmeserver.webui.servlet.page;

import COM.elrolix.fmeserver.webui.ServletHelper;
import COM.elrolix.utility.ds.Pather;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JobConfigureServlet extends HttpServlet {

  /* ServletHelper */
  private ServletHelper helper_;

  public JobConfigureServlet() {
  }

  /**
   * Create ServletHelper.
   */
  public void init() throws ServletException {
    helper_ = new ServletHelper(getServletContext());
  }

  protected void doGet(final HttpServletRequest req,
      final HttpServletResponse resp) throws ServletException, IOException {
    if (helper_.isSectionPermitted(req, "ACCESS_REPOSITORIES")) {
      // dataUploadUrl joins the context path, "dataupload", and the part of the request URI that
      // Pather.from(-2) selects. The upload target therefore follows the URI the page was opened
      // from.
      req.setAttribute(
          "dataUploadUrl",
          Pather.of(req.getContextPath()).plus("dataupload").plus(
              Pather.of(req.getRequestURI()).from(-2)));
      req.getRequestDispatcher("/WEB-INF/jsp/configure-workspace.jsp").forward(
          req, resp);
    } else
      resp.sendError(HttpServletResponse.SC_FORBIDDEN);
  }

}
