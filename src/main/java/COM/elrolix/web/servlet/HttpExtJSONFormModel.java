/*
 * Serves one object per path to an ExtJS form. GET fetches it with getObject and writes it under
 * "data". POST reads the sent fields, fetches the same object, copies the fields onto it with
 * propagateChecked and hands it to putObject. PUT goes the same way as POST. Both paths fail with
 * EExist when getObject returns null, so a subclass should return null only for a missing object.
 */
package COM.elrolix.web.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONWriter;

import COM.elrolix.utility.ds.Pather;
import COM.elrolix.web.marshaling.writer.SerializeException;

/**
 * An object served to an ExtJS form. GET loads it, {"success":true,"data":{...}}; POST and PUT
 * submit the form fields (request parameters or a JSON body) into the object at the path and
 * store it, {"success":true}. Failed validation answers {"success":false,"errors":...}.
 */
public abstract class HttpExtJSONFormModel<T> extends HttpRESTModel
{
	private static final long serialVersionUID = 1L;

	protected abstract T getObject(HttpServletRequest request, Pather path) throws ServletException, RESTException;

	protected abstract void putObject(HttpServletRequest request, Pather path, T pojo) throws ServletException, RESTException;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response, JSONWriter out, Pather path)
		throws ServletException, IOException, SerializeException, JSONException, RESTException
	{
		final T obj = getObject(request, path);
		if (obj == null)
			throw new RESTException(RESTException.ErrorCodes.EExist, path.toRelativeString());
		out.object();
		appendSuccess(out);
		appendObject(out, obj, "data");
		out.endObject();
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response, JSONWriter out, Pather path)
		throws ServletException, IOException, SerializeException, JSONException, RESTException
	{
		// readInput gets no root name, so the value is either a JSON body or the request
		// parameters gathered into one object. A JSON body that is an array or a scalar fails the
		// check below with EInvalid.
		final Object in = readInput(request, null);
		if (!(in instanceof JSONObject))
			throw new RESTException(RESTException.ErrorCodes.EInvalid, "Expected form fields");
		final T obj = getObject(request, path);
		if (obj == null)
			throw new RESTException(RESTException.ErrorCodes.EExist, path.toRelativeString());
		// propagateChecked passes on a RESTException thrown by a setter, so a rejected field stops
		// the request before putObject stores anything.
		propagateChecked(request, (JSONObject) in, obj);
		putObject(request, path, obj);
		out.object();
		appendSuccess(out);
		out.endObject();
	}

	@Override
	protected void doPut(HttpServletRequest request, HttpServletResponse response, JSONWriter out, Pather path)
		throws ServletException, IOException, SerializeException, JSONException, RESTException
	{
		doPost(request, response, out, path);
	}
}
