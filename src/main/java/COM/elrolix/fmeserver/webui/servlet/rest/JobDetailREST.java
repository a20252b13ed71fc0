/*
 * Serves one job's details as a form model. A path of exactly one segment is parsed as the job id,
 * fetched from the transformation manager and wrapped together with the application's date format.
 * Serialization starts from the shared job settings, then tags the job, request and result beans
 * and hides their derived list properties. Writes are not supported.
 */
package COM.elrolix.fmeserver.webui.servlet.rest;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.webui.ApplicationProperties;
import COM.elrolix.fmeserver.webui.jobman.JobBean;
import COM.elrolix.fmeserver.webui.jobman.JobsExtModelCommon;
import COM.elrolix.fmeserver.webui.jobman.TransRequestBean;
import COM.elrolix.fmeserver.webui.jobman.TransResultBean;
import COM.elrolix.utility.ds.Pather;
import COM.elrolix.web.conn.ConnectionManager;
import COM.elrolix.web.marshaling.SerializationProps;
import COM.elrolix.web.servlet.HttpExtJSONFormModel;
import COM.elrolix.web.servlet.ParamException;
import COM.elrolix.web.servlet.RESTException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

public class JobDetailREST extends HttpExtJSONFormModel<JobBean> {

	protected SerializationProps applySerializationProps(SerializationProps
	                                                     props) {
		// The shared job-list settings are inherited first, and a new props object wrapping them
		// is created, so the tags and hidden properties below are layered on top.
		props.getRoot().inherit(JobsExtModelCommon.getInstance(
				getServletContext()).getSerializationProperties());

		props = new SerializationProps(props);
		props.tagClasses(new Class[] { JobBean.class, TransRequestBean
				.class, TransResultBean.class });
		props.hideProps(JobBean.class,
				new String[] { "transformationRequest_toString" });
		props.hideProps(
				TransRequestBean.class,
				new String[] { "sortedPublishedParametersList",
						"sortedTMDirectivesList",
						"sortedFMEDirectivesList",
						"sortedNMDirectivesList" });
		props.hideProps(TransResultBean.class, new String[] {
				"allPropertyNames",
				"sortedPropertiesList",
				"request" });

		return props;
	}

	@Override
	protected JobBean getObject(HttpServletRequest request, Pather path)
			throws ServletException, RESTException {
		// Only a path with one segment selects a job, and any other count returns null. Example:
		// "42" loads job 42, while "abc" fails parseLong and yields ParamException EInvalid
		// carrying "abc".
		if (path.count == 1)
			try {
				return JobBean.wrap(
						ApplicationProperties.getInstance(getServletContext())
								.getDateFormat(),
						ConnectionManager
								.getServer(request, this)
								.getTransformationManager()
								.getJob(Long.parseLong(path.leaf())));
			} catch (FMEServerException e) {
				// Unlike the other models here, every server error becomes a ServletException,
				// including authentication and authorization failures.
				throw new ServletException(e);
			} catch (NumberFormatException e) {
				throw new ParamException(RESTException.ErrorCodes.EInvalid,
						path.leaf());
			}

		return null;
	}

	@Override
	protected void putObject(HttpServletRequest request,
	        Pather path,
	        JobBean pojo) throws ServletException,
	RESTException {
		// Every PUT ends in UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}
}
