/*
 * Serves a path-addressed hierarchy to ExtJS, where the depth of a path picks the reply key from
 * tiers. GET tries the paging hooks first, then the whole-tier hooks. When getTier returns null,
 * GET treats the path as naming a single object, found by the parent path and the last segment.
 * POST builds an object with createObject, fills it from the sent record and hands it to
 * addObject. DELETE passes the parent path and the last segment to deleteObject. Optional hooks
 * that are not overridden fail with EInvalid.
 */
package COM.elrolix.web.servlet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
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
 * A tree of objects served to ExtJS, one tier per path depth, each tier with its own root name
 * (the last name also serves deeper tiers). GET on a path lists the tier below it,
 * {"success":true,"total":N,"TIER":[...]}, paged by "start" and "limit"; where there is no
 * tier, it answers the object the path names. POST adds the object sent to the tier at the path;
 * DELETE removes the object that the path names from its parent's tier.
 */
public abstract class HttpExtJSONTreeModel extends HttpRESTModel
{
	private static final long serialVersionUID = 1L;

	private final String[] tiers;

	protected HttpExtJSONTreeModel(String[] tiers)
	{
		// The array is cloned, so later changes to the caller's array do not shift the keys. It
		// must be non-empty, or every tier lookup indexes -1 and throws.
		this.tiers = tiers.clone();
	}

	private String tier(int depth)
	{
		// Depths past the end reuse the last name. For example, with {"groups","users"}, depth 0
		// gives "groups", and depths 1 and 3 both give "users".
		return tiers[Math.min(depth, tiers.length - 1)];
	}

	private static RESTException unsupported()
	{
		return new RESTException(RESTException.ErrorCodes.EInvalid, "Operation not supported");
	}

	protected abstract Collection<?> getRootTier(HttpServletRequest request) throws ServletException, RESTException;

	/** A page of the root tier; null where only the whole tier is served. */
	protected HttpRESTModel.Slice<?> getRootTier(HttpServletRequest request, int nOffset, int nQuantity)
		throws ServletException, RESTException
	{
		return null;
	}

	/** The tier below the path; null where there is none. */
	protected abstract Collection<?> getTier(HttpServletRequest request, Pather path) throws ServletException, RESTException;

	protected HttpRESTModel.Slice<?> getTier(HttpServletRequest request, Pather path, int nOffset, int nQuantity)
		throws ServletException, RESTException
	{
		return null;
	}

	/** The object named id in the tier below the path. */
	protected Object getObject(HttpServletRequest request, Pather path, Object id) throws ServletException, RESTException
	{
		throw unsupported();
	}

	protected Object createObject(HttpServletRequest request, Pather path) throws ServletException, RESTException
	{
		throw unsupported();
	}

	protected Object addObject(HttpServletRequest request, Pather path, Object pojo) throws ServletException, RESTException
	{
		throw unsupported();
	}

	protected boolean deleteObject(HttpServletRequest request, Pather path, String id) throws ServletException, RESTException
	{
		throw unsupported();
	}

	protected boolean validate(JSONObject obj)
	{
		return true;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response, JSONWriter out, Pather path)
		throws ServletException, IOException, SerializeException, JSONException, RESTException
	{
		final String sLimit = request.getParameter("limit");
		// start is read only when limit is given. A non-numeric value in either gives one
		// ParamException. A negative start is clamped to 0.
		int nStart = 0, nLimit = -1;
		try {
			if (sLimit != null && !sLimit.isEmpty()) {
				nLimit = Integer.parseInt(sLimit);
				final String sStart = request.getParameter("start");
				nStart = sStart == null || sStart.isEmpty() ? 0 : Math.max(0, Integer.parseInt(sStart));
			}
		} catch (NumberFormatException e) {
			throw new ParamException(RESTException.ErrorCodes.EInvalid, "start/limit");
		}
		// A negative or missing limit skips the paging hooks. The root path and deeper paths use
		// different hooks.
		final HttpRESTModel.Slice<?> slice = nLimit < 0 ? null
			: path.count == 0 ? getRootTier(request, nStart, nLimit) : getTier(request, path, nStart, nLimit);
		Collection<?> data;
		long total;
		if (slice != null) {
			data = slice.getData();
			total = slice.getTotal();
		} else {
			data = path.count == 0 ? getRootTier(request) : getTier(request, path);
			if (data == null) {
				// The root path has no last segment, so a null root tier ends in EExist.
				final Object obj = path.count == 0 ? null : getObject(request, path.parent(), path.leaf());
				if (obj == null)
					throw new RESTException(RESTException.ErrorCodes.EExist, path.toRelativeString());
				out.object();
				appendSuccess(out);
				// A single object is written under the key of its own depth. For example, /g1/u1
				// has count 2, and its object goes under tier(1).
				appendObject(out, obj, tier(path.count - 1));
				out.endObject();
				return;
			}
			total = data.size();
			if (nLimit >= 0) {
				final List<Object> page = new ArrayList<Object>(data);
				// This pages in memory, as the store model does. Five items with start=4 and
				// limit=3 give subList(4,5).
				data = page.subList(Math.min(nStart, page.size()), Math.min(nStart + nLimit, page.size()));
			}
		}
		final JSONArray arr = new JSONArray();
		for (Object o : data)
			arr.put(serialize(o));
		out.object();
		appendSuccess(out);
		out.key("total").value(total);
		// A listing uses the key one level below the path. The empty path lists under tier(0).
		out.key(tier(path.count)).value(arr);
		out.endObject();
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response, JSONWriter out, Pather path)
		throws ServletException, IOException, SerializeException, JSONException, RESTException
	{
		// The record may come wrapped in the tier key of the target path, or bare. Anything that
		// is not an object fails with ENull.
		Object in = readInput(request, tier(path.count));
		if (in instanceof JSONObject && ((JSONObject) in).has(tier(path.count)))
			in = ((JSONObject) in).get(tier(path.count));
		if (!(in instanceof JSONObject))
			throw new RESTException(RESTException.ErrorCodes.ENull, tier(path.count));
		final JSONObject jsobj = (JSONObject) in;
		if (!validate(jsobj))
			throw new RESTException(RESTException.ErrorCodes.EInvalid, "Invalid " + tier(path.count) + " record");
		// A null from createObject is answered as an unsupported operation.
		final Object pojo = createObject(request, path);
		if (pojo == null)
			throw unsupported();
		propagateChecked(request, jsobj, pojo);
		final Object added = addObject(request, path, pojo);
		response.setStatus(HttpServletResponse.SC_CREATED);
		out.object();
		appendSuccess(out);
		// The reply carries addObject's return value under the tier key of the path.
		appendObject(out, added, tier(path.count));
		out.endObject();
	}

	@Override
	protected void doDelete(HttpServletRequest request, HttpServletResponse response, JSONWriter out, Pather path)
		throws ServletException, IOException, SerializeException, JSONException, RESTException
	{
		// The root path names no object, so it cannot be deleted.
		if (path.count == 0)
			throw new RESTException(RESTException.ErrorCodes.ENull, "path");
		// deleteObject receives the parent path and the last segment. A false answers EExist.
		if (!deleteObject(request, path.parent(), path.leaf()))
			throw new RESTException(RESTException.ErrorCodes.EExist, path.toRelativeString());
		out.object();
		appendSuccess(out);
		out.endObject();
	}
}
