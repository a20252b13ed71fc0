// Stand-in for the job submitter web service, which is not in the repo: the web UI posts
// /fmejobsubmitter/<repository>/<workspace> to it.
package COM.elrolix.stubs.webservices;

import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.fmeserver.api.IFMETransformationResult;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Runs the workspace through the transformation manager, waits for its result and answers with
 * it; a failed job answers 422 with the same body, one still pending 202 (ServiceStub.transact).
 */
public class JobSubmitterServlet extends ServiceStub
{
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		try (IFMEServerSession session = connect(request)) {
			final IFMETransformationResult result = transact(session, createRequest(session, request, "JOB_SUBMITTER_SERVICE"), response);
			if (result != null)
				writeJSON(response, result.getTransformationSuccess() ? HttpServletResponse.SC_OK : 422, resultJSON(result));
		} catch (Exception e) {
			writeError(response, e);
		}
	}
}
