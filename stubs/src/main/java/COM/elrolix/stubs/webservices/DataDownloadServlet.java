// Stand-in for the data download web service, which is not in the repo: the web UI posts
// /fmedatadownload/<repository>/<workspace> to it; the links it hands out come back here.
package COM.elrolix.stubs.webservices;

import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.fmeserver.api.IFMETransformationRequest;
import COM.elrolix.fmeserver.api.IFMETransformationResult;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * POST runs the workspace as a FILE_DOWNLOAD_SERVICE job with zipped results and answers with
 * the job result and its download url, which the core builds from the urlPrefix given here
 * (202 while the job is pending, see ServiceStub.transact).
 * GET .../results/.../name sends the result file of that name from the core's engine results
 * folder (init-param results-path, the core's ENGINE_RESULTS_PATH).
 */
public class DataDownloadServlet extends ServiceStub
{
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		try (IFMEServerSession session = connect(request)) {
			final IFMETransformationRequest trreq = createRequest(session, request, "FILE_DOWNLOAD_SERVICE");
			trreq.setResultMode(IFMETransformationRequest.ResultMode.ZIP);
			trreq.setNMDirective("urlPrefix", request.getRequestURL().toString().replace(request.getRequestURI(), "")
				+ request.getContextPath() + request.getServletPath() + "/results");
			final IFMETransformationResult result = transact(session, trreq, response);
			if (result != null)
				writeJSON(response, result.getTransformationSuccess() ? HttpServletResponse.SC_OK : 422,
					resultJSON(result).put("url", result.getAllProperties().get("downloadUrl")));
		} catch (Exception e) {
			writeError(response, e);
		}
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		final String[] path = pathInfo(request);
		if (path.length < 2 || !path[0].equals("results")) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		if (!send(resultFile(path[path.length - 1]), response))
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
	}

	/** The file of that name in the engine results folder. */
	protected File resultFile(String sName)
	{
		return new File(getInitParameter("results-path"), new File(sName).getName());
	}

	/** Sends the file as the response body; false when there is no such file. */
	protected boolean send(File f, HttpServletResponse response) throws IOException
	{
		if (!f.isFile())
			return false;
		final String sType = getServletContext().getMimeType(f.getName());
		response.setContentType(sType != null ? sType : "application/octet-stream");
		response.setContentLengthLong(f.length());
		response.setHeader("Content-Disposition", "attachment; filename=\"" + f.getName() + '"');
		Files.copy(f.toPath(), response.getOutputStream());
		return true;
	}
}
