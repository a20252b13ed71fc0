package COM.elrolix.fmeserver.webui.servlet;

import COM.elrolix.fmeserver.webui.ServletHelper;
import COM.elrolix.web.servlet.PageServer2;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Page navigation.
 * 
 * Dispatches page requests to the matching web UI view, checking the
 * section permissions of the user first where required.
 * 
 */
public class JSPDispatchServlet extends PageServer2 {

  private static final long serialVersionUID = -5886808035235209624L;

  /* Redirects the response */
  private void redirectResponse(final HttpServletResponse response,
      String url) {
    response.setContentType("text/html");
    // A 302 is a temporary redirect that browsers do not cache by default, so later requests for
    // the same page reach this servlet and its permission check again.
    response.setStatus(HttpServletResponse.SC_FOUND);
    // Only the status and Location header are set. No body is written, so the text/html content
    // type describes an empty response.
    response.setHeader("Location", url);
  }

  /* ServletHelper */
  private ServletHelper helper_;

  /**
   * Create ServletHelper.
   */
  public void init() throws ServletException {
    // helper_ stays null until init runs, and every section check below dereferences it.
    super.init();

    helper_ = new ServletHelper(getServletContext());

  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    // Every POST becomes a 302 back to the same URI, so the browser repeats the request as a GET.
    // Any POST body is dropped.
    resp.sendRedirect(req.getRequestURI());

  }

  /**
   * fetchRepositories().
   * 
   * Redirects to: #/repositories
   * 
   * @param request
   *          HttpServletRequest
   * @param response
   *          HttpServletResponse
   */
  public void fetchRepositories(final HttpServletRequest request,
      final HttpServletResponse response) throws ServletException,
      IOException {
    if (helper_.isSectionPermitted(request, "ACCESS_REPOSITORIES")) {
      // The part after '#' never reaches the server; the browser keeps it for client-side routing.
      // With context path "/fmeserver" the target is "/fmeserver/#/repositories".
      redirectResponse(response, new String(request.getContextPath() +
          "/#/repositories"));
    } else
      response.sendError(HttpServletResponse.SC_FORBIDDEN);
  }

  /**
   * fetchHome()
   * 
   * Forwards to: /WEB-INF/jsp/index.jsp
   * 
   * @param request
   *          HttpServletRequest
   * @param response
   *          HttpServletResponse
   */
  public void fetchHome(final HttpServletRequest request,
      final HttpServletResponse response) throws ServletException,
      IOException {
    // The home page is forwarded with no section check, so any request reaching this method gets
    // index.jsp.
    request.getRequestDispatcher(
        "/WEB-INF/jsp/index.jsp").forward(request, response);
  }

  /**
   * fetchServices()
   * 
   * Redirects to: #/services
   * 
   * @param request
   *          HttpServletRequest
   * @param response
   *          HttpServletResponse
   */
  public void fetchServices(final HttpServletRequest request,
      final HttpServletResponse response) throws IOException,
      ServletException {
    if (helper_.isSectionPermitted(request, "ACCESS_SERVICES")) {
      redirectResponse(response, new String(request.getContextPath() +
          "/#/services"));
    } else
      response.sendError(HttpServletResponse.SC_FORBIDDEN);

  }

  /**
   * fetchSchedules()
   * 
   * Redirects to: #/schedules
   * 
   * @param request
   *          HttpServletRequest
   * @param response
   *          HttpServletResponse
   */
  public void fetchSchedules(final HttpServletRequest request,
      final HttpServletResponse response) throws IOException,
      ServletException {
    // Schedules redirects without any section check, unlike the other client-side views.
    redirectResponse(response, new String(request.getContextPath() +
        "/#/schedules"));
  }

  /**
   * fetchSecurity()
   * 
   * Redirects to: #/security
   * 
   * @param request
   *          HttpServletRequest
   * @param response
   *          HttpServletResponse
   */
  public void fetchSecurity(final HttpServletRequest request,
      final HttpServletResponse response) throws IOException,
      ServletException {
    if (helper_.isSectionPermitted(request, "ADMIN_SECURITY")) {
      redirectResponse(response, new String(request.getContextPath() +
          "/#/security"));
    } else {
      response.sendError(HttpServletResponse.SC_FORBIDDEN);
    }
  }

  /**
   * fetchNotifications()
   * 
   * Redirects to: #/notifications
   * 
   * @param request
   *          HttpServletRequest
   * @param response
   *          HttpServletResponse
   */
  public void fetchNotifications(final HttpServletRequest request,
      final HttpServletResponse response) throws IOException,
      ServletException {
    // Having any one of the three sections is enough to reach the notifications view.
    if (helper_.isSectionPermitted(request, "ACCESS_TOPICS") || //
        helper_.isSectionPermitted(request, "ACCESS_PUBLICATIONS") || //
        helper_.isSectionPermitted(request, "ACCESS_SUBSCRIPTIONS")) {
      redirectResponse(response, new String(request.getContextPath() +
          "/#/notifications"));
    } else {
      response.sendError(HttpServletResponse.SC_FORBIDDEN);
    }
  }

  /**
   * fetchMonitoring()
   * 
   * Redirects to: #/notifications/topics
   * 
   * @param request
   *          HttpServletRequest
   * @param response
   *          HttpServletResponse
   */
  public void fetchMonitoring(final HttpServletRequest request,
      final HttpServletResponse response) throws IOException,
      ServletException {
    // Monitoring needs both topics and subscriptions; ACCESS_PUBLICATIONS is not considered here,
    // unlike in fetchNotifications.
    if (helper_.isSectionPermitted(request, "ACCESS_TOPICS") && //
        helper_.isSectionPermitted(request, "ACCESS_SUBSCRIPTIONS")) {
      redirectResponse(response, new String(request.getContextPath() +
          "/#/notifications/topics"));
    } else {
      response.sendError(HttpServletResponse.SC_FORBIDDEN);
    }
  }

  /**
   * fetchResources()
   * 
   * Forwards to: /WEB-INF/jsp/resources.jsp
   * 
   * @param request
   *          HttpServletRequest
   * @param response
   *          HttpServletResponse
   */
  public void fetchResources(final HttpServletRequest request,
      final HttpServletResponse response) throws IOException,
      ServletException {
    if (helper_.isSectionPermitted(request, "ACCESS_SHAREDRESOURCES")) {
      // This is a forward, not a redirect, so the browser URL does not change and resources.jsp is
      // rendered inside this request.
      request.getRequestDispatcher(
          "/WEB-INF/jsp/resources.jsp").forward(request, response);
    } else
      response.sendError(HttpServletResponse.SC_FORBIDDEN);
  }

  /**
   * fetchMigration()
   * 
   * Redirects to: #/migration
   * 
   * @param request
   *          HttpServletRequest
   * @param response
   *          HttpServletResponse
   */
  public void fetchMigration(final HttpServletRequest request,
      final HttpServletResponse response) throws IOException,
      ServletException {
    // Migration shares the ADMIN_SECURITY section with the security and CORS views.
    if (helper_.isSectionPermitted(request, "ADMIN_SECURITY")) {
      redirectResponse(response, new String(request.getContextPath() +
          "/#/migration"));
    } else
      response.sendError(HttpServletResponse.SC_FORBIDDEN);
  }

  /**
   * fetchEngines()
   * 
   * Redirects to: #/engines
   * 
   * @param request
   *          HttpServletRequest
   * @param response
   *          HttpServletResponse
   */
  public void fetchEngines(final HttpServletRequest request,
      final HttpServletResponse response) throws IOException,
      ServletException {
    if (helper_.isSectionPermitted(request, "ADMIN_ENGINES")) {
      redirectResponse(response, new String(request.getContextPath() +
          "/#/engines"));
    } else
      response.sendError(HttpServletResponse.SC_FORBIDDEN);

  }

  /**
   * fetchCors()
   * 
   * Redirects to: #/cors
   * 
   * @param request
   *          HttpServletRequest
   * @param response
   *          HttpServletResponse
   */
  public void fetchCors(final HttpServletRequest request,
      final HttpServletResponse response) throws IOException,
      ServletException {
    if (helper_.isSectionPermitted(request, "ADMIN_SECURITY")) {
      redirectResponse(response, new String(request.getContextPath() +
          "/#/cors"));
    } else
      response.sendError(HttpServletResponse.SC_FORBIDDEN);

  }

  /**
   * fetchMaintenance()
   * 
   * Redirects to: /cleanup
   * 
   * @param request
   *          HttpServletRequest
   * @param response
   *          HttpServletResponse
   */
  public void fetchMaintenance(final HttpServletRequest request,
      final HttpServletResponse response) throws IOException,
      ServletException {
    // This is a container sendRedirect, normally a 302, to a server path without '#'. No section
    // check is made here; fetchCleanup checks ADMIN_CLEANUP before its redirect.
    response.sendRedirect(request.getContextPath() + "/cleanup");
  }

  /**
   * fetchCleanup()
   * 
   * Redirects to: #/cleanup
   * 
   * @param request
   *          HttpServletRequest
   * @param response
   *          HttpServletResponse
   */
  public void fetchCleanup(final HttpServletRequest request,
      final HttpServletResponse response) throws IOException,
      ServletException {
    if (helper_.isSectionPermitted(request, "ADMIN_CLEANUP")) {
      redirectResponse(response, new String(request.getContextPath() +
          "/#/cleanup"));
    } else
      response.sendError(HttpServletResponse.SC_FORBIDDEN);
  }

  /**
   * fetchDatabaseConnections()
   * 
   * Redirects to: #/databaseConnections
   * 
   * @param request
   *          HttpServletRequest
   * @param response
   *          HttpServletResponse
   */
  public void fetchDatabaseConnections(final HttpServletRequest request,
      final HttpServletResponse response) throws IOException,
      ServletException {
    if (helper_.isSectionPermitted(request, "ACCESS_NAMEDCONNECTIONS")) {
      redirectResponse(response, new String(request.getContextPath() +
          "/#/databaseConnections"));
    } else
      response.sendError(HttpServletResponse.SC_FORBIDDEN);
  }

  /**
   * fetchResourceConnections()
   * 
   * Forwards to: /WEB-INF/jsp/resourceConnections.jsp
   * 
   * @param request
   *          HttpServletRequest
   * @param response
   *          HttpServletResponse
   */
  public void fetchResourceConnections(final HttpServletRequest request,
      final HttpServletResponse response) throws IOException,
      ServletException {
    if (helper_.isSectionPermitted(request, "ACCESS_SHAREDRESOURCES")) {
      // This uses the same ACCESS_SHAREDRESOURCES gate as fetchResources, and is also a forward,
      // so the URL stays unchanged.
      request.getRequestDispatcher(
          "/WEB-INF/jsp/resourceConnections.jsp").forward(request,
                                                          response);
    } else
      response.sendError(HttpServletResponse.SC_FORBIDDEN);
  }

  /**
   * fetchJobs()
   * 
   * Redirects to: #/jobs
   * 
   * @param request
   *          HttpServletRequest
   * @param response
   *          HttpServletResponse
   */
  public void fetchJobs(final HttpServletRequest request,
      final HttpServletResponse response) throws IOException,
      ServletException {
    // Jobs redirects without any section check.
    redirectResponse(response, new String(request.getContextPath() +
        "/#/jobs"));
  }

  /**
   * fetchDownloader()
   * 
   * Forwards to: /WEB-INF/jsp/download.jsp
   * 
   * @param request
   *          HttpServletRequest
   * @param response
   *          HttpServletResponse
   */

  public void fetchDownloader(final HttpServletRequest request,
      final HttpServletResponse response) throws IOException,
      ServletException {
    // The downloader page is forwarded without any section check.
    request.getRequestDispatcher(
        "/WEB-INF/jsp/download.jsp").forward(request, response);
  }

}
