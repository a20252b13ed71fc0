package COM.elrolix.fmeserver.webui.servlet;

import COM.elrolix.fmeserver.webui.ServletHelper;
import COM.elrolix.web.servlet.PageServer2;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Dispatch servlet.

 */
public class JSPDispatchServlet extends PageServer2 {
	/** default serial version UID. */
	private static final long serialVersionUID = -5886808035235209624L;
	/** The helper_. */
	private ServletHelper helper_;

	/**
	 * Redirect response. Uses 301 with a Location header.
	 *
	 * @param response the response
	 * @param url the url
	 */
	private void redirectResponse(HttpServletResponse response, String url) {
		response.setContentType("text/html");
		response.setStatus(HttpServletResponse.SC_FOUND);
		response.setHeader("Location", url);		
	}

	/* (non-Javadoc)
	 * @see javax.servlet.GenericServlet#init()
	 */
	@Override
	public void init() throws ServletException {
		super.init();
		helper_ = new ServletHelper(getServletContext());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest
	 * , javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		resp.sendRedirect(req.getRequestURI());
	}

	/**
	 * Fetch repositories utility sub process.
	 *
	 * @param request the request
	 * @param response the response
	 * @throws ServletException the servlet exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void fetchRepositories(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if (helper_.isSectionPermitted(request, "ACCESS_REPOSITORIES")) {
			redirectResponse(response, request.getContextPath() + "/#/repositories");
		} else {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
		}
	}

	/**
	 * Fetch home.
	 *
	 * @param request the request
	 * @param response the response
	 * @throws ServletException the servlet exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void fetchHome(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {	
		request.getRequestDispatcher("/WEB-INF/jsp/index.jsp").forward(request, response);
	}

	/** Redirects to the services view. */
	public void fetchServices(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		if (helper_.isSectionPermitted(request, "ACCESS_SERVICES")) {
			redirectResponse(response, request.getContextPath() + "/#/services");
		} else {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
		}
	}
	
	/**
	 * Fetch schedules utility sub process.
	 *
	 * @param request the request
	 * @param response the response
	 */
	public void fetchSchedules(HttpServletRequest request, HttpServletResponse response) {
		redirectResponse(response, request.getContextPath() + "/#/schedules");
	}

	/**
	 * Fetch Security utility sub permissions
	 *
	 * @param request the request
	 * @param response the response
	 * @throws IOException 
	 */
	public void fetchSecurity(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {		
		if (helper_.isSectionPermitted(request, "ADMIN_SECURITY")) {
			redirectResponse(response, request.getContextPath() + "/#/security");
		} else
		{
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
		}
	}

	///
	/// Notifications utility
	///

	public void fetchNotifications(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		if(!helper_.isSectionPermitted(request, "ACCESS_TOPICS") &&
				!helper_.isSectionPermitted(request, "ACCESS_PUBLICATIONS") &&
				!helper_.isSectionPermitted(request, "ACCESS_SUBSCRIPTIONS")) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
		} else {
			redirectResponse(response, request.getContextPath() + "/#/notifications");
		}
	}
	
	public void fetchMonitoring(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		if (helper_.isSectionPermitted(request, "ACCESS_TOPICS") && helper_.isSectionPermitted(request, "ACCESS_SUBSCRIPTIONS")) {
			redirectResponse(response, request.getContextPath() + "/#/notifications/topics");
		} else {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
		}
	}
	
	///
	/// Resources utility
	///
	
	/**
	 * Fetch file system.
	 *
	 * @param request the request
	 * @param response the response
	 */
	public void fetchResources(HttpServletRequest request, HttpServletResponse response) {
		redirectResponse(response, request.getContextPath() + "/#/resources");
	}
	
	/**
	 * Fetch migration utility sub page.
	 *
	 * @param request the request
	 * @param response the response
	 * @throws ServletException the servlet exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void fetchMigration(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		if (helper_.isSectionPermitted(request, "ADMIN_SECURITY")) {
			redirectResponse(response, request.getContextPath() + "/#/migration");
		} else
		{
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
		}
	}

	/**
	 * Fetch engines utility sub permissions
	 *
	 * @param request the request
	 * @param response the response
	 * @throws ServletException the servlet exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void fetchEngines(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		if (helper_.isSectionPermitted(request, "ADMIN_ENGINES")) {
			redirectResponse(response, request.getContextPath() + "/#/engines");
		} else {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
		}
	}

	/** Fetch CORS utilty sub permissions
	 * @param request
	 * @param response
	 * @throws IOException
	 * @throws ServletException
	 */
	public void fetchCors(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		if (helper_.isSectionPermitted(request, "ADMIN_SECURITY")) {
			redirectResponse(response, request.getContextPath() + "/#/cors");
		} else {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
		}
	}

	/**
	 * Fetch maintenance utility sub permission; redirects to the cleanup page.
	 *
	 * @param request the request
	 * @param response the response
	 * @throws IOException Signals that an I/O exception has occurred.
	 */

	public void fetchMaintenance(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.sendRedirect(request.getContextPath() + "/cleanup");
	}

	/**
	 * Fetch cleanup utility sub permission.
	 *
	 * @param request the request
	 * @param response the response
	 * @throws ServletException the servlet exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void fetchCleanup(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		if (helper_.isSectionPermitted(request, "ADMIN_CLEANUP")) {
			redirectResponse(response, request.getContextPath() + "/#/cleanup");
		} else
		{
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
		}
	}

	/** Fetch database connections utility sub permissions
	 * @param request
	 * @param response
	 * @throws IOException
	 * @throws ServletException
	 */
	public void fetchDatabaseConnections(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		if (helper_.isSectionPermitted(request, "ACCESS_NAMEDCONNECTIONS")) {
			redirectResponse(response, request.getContextPath() + "/#/databaseConnections");
		} else {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
		}
	}

	/**
	 * Fetch file connections.
	 *
	 * @param request the request
	 * @param response the response
	 */
	public void fetchResourceConnections(HttpServletRequest request, HttpServletResponse response) {
		redirectResponse(response, request.getContextPath() + "/#/resources");
	}

	/**
	 * Fetch jobs.
	 *
	 * @param request the request
	 * @param response the response
	 */
	public void fetchJobs(HttpServletRequest request, HttpServletResponse response) {
		redirectResponse(response, request.getContextPath() + "/#/jobs");
	}

	/** Redirect to download page
	 * @param request
	 * @param response
	 * @throws IOException
	 * @throws ServletException
	 */
	public void fetchDownloader(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		request.getRequestDispatcher("/WEB-INF/jsp/download.jsp").forward(request, response);
	}
	
}
