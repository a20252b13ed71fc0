/*
 * Routes job pages for users with the ACCESS_JOBS permission and returns 403 to others. doGet
 * reads the path info and either forwards to the job list page or extracts a job id and calls
 * fetchJob. fetchJob loads that job through the server's transformation manager and forwards to
 * the detail page. Unmatched paths get 404.
 */
package COM.elrolix.fmeserver.webui.servlet.page;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEJob;
import COM.elrolix.fmeserver.api.IFMETransformationManager;
import COM.elrolix.fmeserver.webui.ServletHelper;
import COM.elrolix.utility.ds.Pather;
import COM.elrolix.web.conn.ConnectionManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JobManagementServlet extends HttpServlet {

  /* ServletHelper */
  private ServletHelper helper_;

  /**
   * Create ServletHelper.
   */
  public void init() throws ServletException {
    helper_ = new ServletHelper(getServletContext());
  }

  protected void doGet(final HttpServletRequest request,
      final HttpServletResponse response) throws ServletException,
      IOException {
    if (helper_.isSectionPermitted(request, "ACCESS_JOBS")) {
      Pather path = Pather.of(request.getPathInfo());
      Boolean lastUrlNumber = false;
      Long jobId = new Long(0);
      // Any parse failure, a null leaf included, leaves lastUrlNumber false and jobId at 0. The
      // branches below use jobId only after a successful parse.
      try {
        jobId = Long.parseLong(path.leaf());
        lastUrlNumber = true;
      } catch (Exception ex) {
      }
      // Count 0 shows the list. Count 1 with a numeric leaf such as "42" shows job 42. Count 2
      // with a non-numeric leaf takes the id from path.at(-2).leaf().
      if (path.count == 0)
        fetchDefault(request, response);
      else if ((path.count == 1) && lastUrlNumber)
        fetchJob(jobId, request, response);
      else if ((path.count == 2) && !lastUrlNumber) {
        try {
          // If that earlier segment is not numeric either, the request ends in 404.
          fetchJob(Long.parseLong(path.at(-2).leaf()), request, response);
        } catch (NumberFormatException e) {
          response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
      } else
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
    } else {
      response.sendError(HttpServletResponse.SC_FORBIDDEN);
    }
  }

  private void fetchJob(Long nJob, HttpServletRequest request,
      HttpServletResponse response) throws IOException, ServletException {
    try {
      IFMETransformationManager tmgr = ConnectionManager.getServer(
          request, this).getTransformationManager();
      IFMEJob job = tmgr.getJob(nJob);
      // An unknown id gets a 404 status and the 404 page. The return skips the detail forward,
      // which would fail on a response already forwarded.
      if (job == null) {
        response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        request.getRequestDispatcher("/WEB-INF/jsp/404.jsp").forward(
            request, response);
        return;
      }
      // These request attributes are visible to job-detail.jsp during the forward below.
      request.setAttribute("job", job);
      request.setAttribute("jobId", nJob);
    } catch (FMEServerException e) {
      throw new ServletException(e);
    }
    request.getRequestDispatcher("/WEB-INF/jsp/job-detail.jsp").forward(
        request, response);
  }

  private void fetchDefault(HttpServletRequest request,
      HttpServletResponse response) throws IOException, ServletException {
    request.getRequestDispatcher("/WEB-INF/jsp/job-management.jsp").forward(
        request, response);
  }

}
