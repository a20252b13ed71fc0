/*
 * Maps ExtJS data store requests onto hooks that subclasses override. GET reads through getObject
 * or the two getRootCollection forms. POST runs each sent record through validate, createObject,
 * propagateChecked and addObject. PUT runs each record through validate, a getObject lookup,
 * propagateChecked and putObject, and DELETE goes through deleteObject. Each hook that throws by
 * default fails with EInvalid "Operation not supported", so a subclass overrides only the
 * operations it serves. Two flags set after construction shape the behaviour: bExtJS3 wraps single
 * objects in an array, and bBatch makes PUT find objects by record instead of by path.
 */
package COM.elrolix.web.servlet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONWriter;

import COM.elrolix.utility.ds.Pather;
import COM.elrolix.web.marshaling.writer.SerializeException;

/**
 * A collection of objects served to an ExtJS data store, under the root name given to the
 * constructor. GET lists the collection, {"success":true,"total":N,"ROOT":[...]}, a page of it
 * with the "start" and "limit" parameters, or one object by its path. POST creates an object
 * from the record sent, PUT updates the object at the path (or, in batch mode, each record
 * sent), DELETE removes the object at the path or the records sent. Records come as JSON
 * bodies, or as the JSON text of the ROOT parameter.
 */
public abstract class HttpExtJSONStoreModel<T> extends HttpRESTModel
{
	private static final long serialVersionUID = 1L;

	private final String root;
	private boolean bExtJS3;
	private boolean bBatch;

	protected HttpExtJSONStoreModel(String root)
	{
		this.root = root;
	}

	/** ExtJS 3 readers take a single object as an array of one record. */
	protected void setExtJS3(boolean b)
	{
		bExtJS3 = b;
	}

	/** In batch mode, PUT updates each record sent, found by {@link #getObject(HttpServletRequest, JSONObject)}. */
	protected void setBatch(boolean b)
	{
		bBatch = b;
	}

	/**
	 * It returns the exception instead of throwing it, so each default hook can write "throw
	 * unsupported()" and still end in a throw.
	 */
	private static RESTException unsupported()
	{
		return new RESTException(RESTException.ErrorCodes.EInvalid, "Operation not supported");
	}

	protected Collection<T> getRootCollection(HttpServletRequest request) throws ServletException, RESTException
	{
		throw unsupported();
	}

	/** A page of the collection; null where only the whole collection is served. */
	protected HttpRESTModel.Slice<T> getRootCollection(HttpServletRequest request, int nOffset, int nQuantity)
		throws ServletException, RESTException
	{
		// Returning null makes doGet fall back to the whole collection and page it in memory.
		return null;
	}

	protected T getObject(HttpServletRequest request, Pather ident) throws ServletException, RESTException
	{
		throw unsupported();
	}

	protected T getObject(HttpServletRequest request, JSONObject jsobj) throws ServletException, RESTException
	{
		throw unsupported();
	}

	protected T createObject(HttpServletRequest request, Pather ident) throws ServletException, RESTException
	{
		throw unsupported();
	}

	protected T createObject(HttpServletRequest request, Pather ident, JSONObject raw) throws ServletException, RESTException
	{
		// By default the raw record is ignored and the two-argument form is called, so a subclass
		// may override either form. doPost always calls this one.
		return createObject(request, ident);
	}

	protected T addObject(HttpServletRequest request, Pather ident, T pojo) throws ServletException, RESTException
	{
		throw unsupported();
	}

	protected T putObject(HttpServletRequest request, Pather ident, T pojo) throws ServletException, RESTException
	{
		throw unsupported();
	}

	protected T putObject(HttpServletRequest request, T pojo) throws ServletException, RESTException
	{
		throw unsupported();
	}

	protected boolean deleteObject(HttpServletRequest request, Pather path) throws ServletException, RESTException
	{
		throw unsupported();
	}

	/** Deletes each object named; true when all were deleted. */
	protected boolean deleteObjects(HttpServletRequest request, Iterator<?> itIdent) throws ServletException, RESTException
	{
		// &= evaluates deleteObject for every id even after a false, so all ids are tried. For
		// example, results true, false, true give false with all three attempted. An exception
		// stops the loop.
		boolean bAll = true;
		while (itIdent.hasNext())
			bAll &= deleteObject(request, Pather.of(itIdent.next().toString()));
		return bAll;
	}

	/** Checks a record sent; false rejects it. */
	protected boolean validate(JSONObject obj, HttpServletRequest request)
	{
		return true;
	}

	private static int intParam(HttpServletRequest request, String name, int def) throws ParamException
	{
		final String s = request.getParameter(name);
		try {
			// A missing or empty parameter gives the default. Text that is not an integer becomes
			// a ParamException naming the parameter.
			return s == null || s.isEmpty() ? def : Integer.parseInt(s);
		} catch (NumberFormatException e) {
			throw new ParamException(RESTException.ErrorCodes.EInvalid, name);
		}
	}

	private JSONArray serializeAll(Collection<?> items) throws SerializeException
	{
		final JSONArray arr = new JSONArray();
		// A null collection is written as an empty array.
		if (items != null)
			for (Object item : items)
				arr.put(serialize(item));
		return arr;
	}

	private void writeOne(JSONWriter out, Object obj) throws JSONException, SerializeException
	{
		out.object();
		appendSuccess(out);
		// With bExtJS3 the object goes out as a one-element array, which an ExtJS 3 reader takes
		// as one record. Otherwise it goes out as the bare object.
		out.key(root).value(bExtJS3 ? new JSONArray().put(serialize(obj)) : serialize(obj));
		out.endObject();
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response, JSONWriter out, Pather path)
		throws ServletException, IOException, SerializeException, JSONException, RESTException
	{
		// A non-empty path names one object; only the empty path lists the collection.
		if (path.count > 0) {
			final T obj = getObject(request, path);
			if (obj == null)
				throw new RESTException(RESTException.ErrorCodes.EExist, path.toRelativeString());
			writeOne(out, obj);
			return;
		}
		// Paging applies only when limit is at least 0. The default of -1 skips the slice hook and
		// sends the whole collection. A negative start is clamped to 0.
		final int nLimit = intParam(request, "limit", -1);
		final int nStart = Math.max(0, intParam(request, "start", 0));
		Collection<? extends T> data;
		long total;
		final HttpRESTModel.Slice<T> slice = nLimit < 0 ? null : getRootCollection(request, nStart, nLimit);
		if (slice != null) {
			data = slice.getData();
			total = slice.getTotal();
		} else {
			data = getRootCollection(request);
			// total counts the whole collection before paging, so the store can size its pager.
			total = data == null ? 0 : data.size();
			if (data != null && nLimit >= 0) {
				final List<T> page = new ArrayList<T>(data);
				// Example: 25 items with start=20 and limit=10 give subList(20,25) and total 25.
				// With start=30 they give subList(25,25), an empty page.
				data = page.subList(Math.min(nStart, page.size()), Math.min(nStart + nLimit, page.size()));
			}
		}
		out.object();
		appendSuccess(out);
		out.key("total").value(total);
		out.key(root).value(serializeAll(data));
		out.endObject();
	}

	/** The records sent: the ROOT member of an object that has one, an array, or the object itself. */
	private List<JSONObject> records(HttpServletRequest request) throws IOException, RESTException
	{
		Object in = readInput(request, root);
		// An object that carries the root key is unwrapped to that member. Otherwise the value is
		// used as sent.
		if (in instanceof JSONObject && ((JSONObject) in).has(root))
			in = ((JSONObject) in).get(root);
		final List<JSONObject> list = new ArrayList<JSONObject>();
		if (in instanceof JSONArray) {
			// Array elements that are not objects are skipped without error.
			for (Object o : (JSONArray) in)
				if (o instanceof JSONObject)
					list.add((JSONObject) o);
		} else if (in instanceof JSONObject) {
			list.add((JSONObject) in);
		}
		// If no record is left, the request fails with ENull naming the root.
		if (list.isEmpty())
			throw new RESTException(RESTException.ErrorCodes.ENull, root);
		return list;
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response, JSONWriter out, Pather path)
		throws ServletException, IOException, SerializeException, JSONException, RESTException
	{
		final JSONArray done = new JSONArray();
		for (JSONObject jsobj : records(request)) {
			// Records are handled one after another. A failure on a later record throws after
			// earlier records were already added, and no success reply is written.
			if (!validate(jsobj, request))
				throw new RESTException(RESTException.ErrorCodes.EInvalid, "Invalid " + root + " record");
			T pojo = createObject(request, path, jsobj);
			propagateChecked(request, jsobj, pojo);
			// The reply carries addObject's return value, not the object built before it.
			pojo = addObject(request, path, pojo);
			done.put(serialize(pojo));
		}
		response.setStatus(HttpServletResponse.SC_CREATED);
		out.object();
		appendSuccess(out);
		// One record goes back bare unless bExtJS3 asks for an array; two or more always go back
		// as an array.
		out.key(root).value(done.length() == 1 && !bExtJS3 ? done.get(0) : done);
		out.endObject();
	}

	@Override
	protected void doPut(HttpServletRequest request, HttpServletResponse response, JSONWriter out, Pather path)
		throws ServletException, IOException, SerializeException, JSONException, RESTException
	{
		final JSONArray done = new JSONArray();
		for (JSONObject jsobj : records(request)) {
			if (!validate(jsobj, request))
				throw new RESTException(RESTException.ErrorCodes.EInvalid, "Invalid " + root + " record");
			// In batch mode each record finds its own object through getObject(request, jsobj).
			// Otherwise every record targets the object at the path.
			T pojo = bBatch ? getObject(request, jsobj) : getObject(request, path);
			if (pojo == null)
				throw new RESTException(RESTException.ErrorCodes.EExist, path.toRelativeString());
			propagateChecked(request, jsobj, pojo);
			pojo = bBatch ? putObject(request, pojo) : putObject(request, path, pojo);
			done.put(serialize(pojo));
		}
		out.object();
		appendSuccess(out);
		out.key(root).value(done.length() == 1 && !bExtJS3 ? done.get(0) : done);
		out.endObject();
	}

	@Override
	protected void doDelete(HttpServletRequest request, HttpServletResponse response, JSONWriter out, Pather path)
		throws ServletException, IOException, SerializeException, JSONException, RESTException
	{
		final boolean bDone;
		// A path deletes that one object. Otherwise the ids come from the body.
		if (path.count > 0) {
			bDone = deleteObject(request, path);
		} else {
			Object in = readInput(request, root);
			if (in instanceof JSONObject && ((JSONObject) in).has(root))
				in = ((JSONObject) in).get(root);
			final List<Object> ids = new ArrayList<Object>();
			for (Object o : in instanceof JSONArray ? (JSONArray) in : new JSONArray().put(in))
				ids.add(o instanceof JSONObject ? ((JSONObject) o).opt("id") : o);
			// Objects without an "id" leave null, which is dropped here. If nothing remains, the
			// request fails with ENull.
			ids.removeIf(java.util.Objects::isNull);
			if (ids.isEmpty())
				throw new RESTException(RESTException.ErrorCodes.ENull, root);
			bDone = deleteObjects(request, ids.iterator());
		}
		// A false from either delete path answers EExist with the request path.
		if (!bDone)
			throw new RESTException(RESTException.ErrorCodes.EExist, path.toRelativeString());
		out.object();
		appendSuccess(out);
		out.endObject();
	}
}
