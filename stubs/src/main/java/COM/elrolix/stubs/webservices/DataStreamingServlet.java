// Stand-in for the data streaming web service, which is not in the repo: the web UI posts
// /fmedatastreaming/<repository>/<workspace> to it.
package COM.elrolix.stubs.webservices;

import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.fmeserver.api.IFMETransformationResult;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Runs the workspace, waits for it, and sends its output (the result's OutputLocation, or the
 * file of that name in the engine results folder) as the body; 204 when it wrote none, 422 with
 * the job result when it failed, 202 while it is pending (ServiceStub.transact).
 */
public class DataStreamingServlet extends DataDownloadServlet
{
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		try (IFMEServerSession session = connect(request)) {
			final IFMETransformationResult result = transact(session, createRequest(session, request, "DATA_STREAMING_SERVICE"), response);
			if (result == null)
				return;
			if (!result.getTransformationSuccess()) {
				writeJSON(response, 422, resultJSON(result));
				return;
			}
			final String sOutput = result.getAllProperties().get("OutputLocation");
			if (sOutput == null || !(send(new File(sOutput), response) || send(resultFile(sOutput), response)))
				response.setStatus(HttpServletResponse.SC_NO_CONTENT);
		} catch (Exception e) {
			writeError(response, e);
		}
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		doPost(request, response);
	}
}
