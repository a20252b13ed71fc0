package COM.elrolix.web.servlet;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.json.JSONWriter;

import COM.elrolix.utility.ds.Pather;
import COM.elrolix.web.FileHttpRequest;
import COM.elrolix.web.conn.AuthenticationFailureException;
import COM.elrolix.web.conn.AuthorizationFailureException;
import COM.elrolix.web.marshaling.SerializationProps;
import COM.elrolix.web.marshaling.writer.SerializeException;
import COM.elrolix.web.marshaling.writer.ServiceTypeSerializer;
import COM.elrolix.web.util.JSONWriterExt;

/**
 * A REST resource under the servlet's path. GET, POST, PUT and DELETE go to the handlers of the
 * same name with a JSON writer and the path info; multipart POSTs go to
 * {@link #doFileUploadRequest}. Replies are JSON, written with the serializer of the servlet
 * context as adjusted by {@link #applySerializationProps}. A failure is answered with the status
 * of its error code and {"success":false,"message":...}.
 */
public abstract class HttpRESTModel extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	public enum RequestMethod
	{
		GET, POST, PUT, DELETE
	}

	/** One page of a collection, with the size of the whole collection. */
	public static class Slice<T>
	{
		private final Collection<? extends T> data;
		private final long total;

		public Slice(Collection<? extends T> data, long total)
		{
			this.data = data;
			this.total = total;
		}

		public Collection<? extends T> getData()
		{
			return data;
		}

		public long getTotal()
		{
			return total;
		}
	}

	private transient ServiceTypeSerializer serializer_;

	@Override
	public void init() throws ServletException
	{
		super.init();
		final Object global = getServletContext().getAttribute("serializer");
		final SerializationProps props = applySerializationProps(new SerializationProps(
			global instanceof ServiceTypeSerializer ? ((ServiceTypeSerializer) global).getProps() : new SerializationProps()));
		try {
			props.compile();
		} catch (IntrospectionException e) {
			throw new ServletException(e);
		}
		serializer_ = new ServiceTypeSerializer(props) {
			@Override
			protected Object handleType(Object original, Object ret) throws JSONException, SerializeException
			{
				return HttpRESTModel.this.handleType(original, ret);
			}
		};
	}

	/** Adjusts the serialization rules of this resource; returns the rules to use. */
	protected SerializationProps applySerializationProps(SerializationProps props)
	{
		return props;
	}

	/** Called with each object the serializer wrote as JSON object; returns the value to write. */
	public Object handleType(Object original, Object ret) throws JSONException, SerializeException
	{
		return ret;
	}

	/** The JSON value of the object. */
	protected Object serialize(Object node) throws SerializeException
	{
		return serializer_.serialize(node);
	}

	protected JSONWriterExt createWriter(HttpServletResponse response) throws IOException
	{
		response.setContentType("application/json;charset=UTF-8");
		return new JSONWriterExt(response.getWriter());
	}

	protected void appendObject(JSONWriter out, Object obj, String key) throws JSONException, SerializeException
	{
		out.key(key).value(serialize(obj));
	}

	protected void appendSuccess(JSONWriter out) throws JSONException
	{
		out.key("success").value(true);
	}

	// ---- handlers, answered with 405 unless overridden

	protected void doGet(HttpServletRequest request, HttpServletResponse response, JSONWriter out, Pather path)
		throws ServletException, IOException, SerializeException, JSONException, RESTException
	{
		response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response, JSONWriter out, Pather path)
		throws ServletException, IOException, SerializeException, JSONException, RESTException
	{
		response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
	}

	protected void doPut(HttpServletRequest request, HttpServletResponse response, JSONWriter out, Pather path)
		throws ServletException, IOException, SerializeException, JSONException, RESTException
	{
		response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
	}

	protected void doDelete(HttpServletRequest request, HttpServletResponse response, JSONWriter out, Pather path)
		throws ServletException, IOException, SerializeException, JSONException, RESTException
	{
		response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
	}

	protected void doFileUploadRequest(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException, JSONException, SerializeException
	{
		response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
	}

	/** A POST or PUT whose body is no multipart upload. */
	protected void doBodyRequest(RequestMethod meth, HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException
	{
		handle(meth, request, response);
	}

	// ---- dispatch

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		handle(RequestMethod.GET, req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		if (FileHttpRequest.isMultipartContent(req)) {
			try {
				doFileUploadRequest(req, resp);
			} catch (JSONException | SerializeException e) {
				throw new ServletException(e);
			}
		} else {
			doBodyRequest(RequestMethod.POST, req, resp);
		}
	}

	@Override
	protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		doBodyRequest(RequestMethod.PUT, req, resp);
	}

	@Override
	protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		handle(RequestMethod.DELETE, req, resp);
	}

	/** Runs the handler into a buffer, so that a failure is not mixed with partial output. */
	private void handle(RequestMethod meth, HttpServletRequest req, HttpServletResponse resp)
		throws ServletException, IOException
	{
		final Pather path = Pather.of(req.getPathInfo());
		final StringWriter buf = new StringWriter();
		final JSONWriterExt out = new JSONWriterExt(buf);
		resp.setContentType("application/json;charset=UTF-8");
		try {
			switch (meth) {
			case GET: doGet(req, resp, out, path); break;
			case POST: doPost(req, resp, out, path); break;
			case PUT: doPut(req, resp, out, path); break;
			default: doDelete(req, resp, out, path);
			}
			if (buf.getBuffer().length() > 0 && !resp.isCommitted())
				resp.getWriter().append(buf.getBuffer());
		} catch (RESTException e) {
			handleException(req, resp, meth, path, e);
		} catch (AuthenticationFailureException e) {
			resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			handleException(req, resp, meth, path, e);
		} catch (AuthorizationFailureException e) {
			resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
			handleException(req, resp, meth, path, e);
		} catch (UnsupportedOperationException e) {
			resp.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
			handleException(req, resp, meth, path, e);
		} catch (SerializeException | JSONException e) {
			throw new ServletException(e);
		}
	}

	/**
	 * Answers a failure: a status not set before comes from the error code of a RESTException,
	 * else 500. The body is {"success":false,"message":...}, with "code", "errors" of a form
	 * validation and "status" nodes of a multi-status failure where given.
	 */
	protected void handleException(HttpServletRequest request, HttpServletResponse response, RequestMethod meth,
		Pather path, Exception e) throws IOException
	{
		Logger.getLogger(getClass().getName()).log(e instanceof RESTException ? Level.FINE : Level.WARNING,
			meth + " " + request.getRequestURI() + " failed", e);
		if (response.isCommitted())
			return;
		response.resetBuffer();
		if (response.getStatus() == HttpServletResponse.SC_OK)
			response.setStatus(e instanceof RESTException ? ((RESTException) e).getStatus()
				: HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		response.setContentType("application/json;charset=UTF-8");
		try {
			final JSONObject body = new JSONObject();
			body.put("success", false);
			body.put("message", e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
			if (e instanceof RESTException)
				body.put("code", ((RESTException) e).getCode().name());
			if (e instanceof RESTFormValidationException)
				body.put("errors", serialize(((RESTFormValidationException) e).getFailures()));
			if (e instanceof RESTMultiStatusException)
				body.put("status", serialize(((RESTMultiStatusException) e).getNodes()));
			response.getWriter().append(body.toString());
		} catch (JSONException | SerializeException x) {
			response.getWriter().append("{\"success\":false}");
		}
	}

	// ---- request bodies

	/**
	 * The JSON value sent: the body of a JSON request, else the request parameters as an object,
	 * or the JSON text of the parameter named root where the client sent one.
	 */
	protected Object readInput(HttpServletRequest request, String root) throws IOException, RESTException
	{
		try {
			final String type = request.getContentType();
			if (type != null && type.toLowerCase().contains("json")) {
				return new JSONTokener(request.getReader()).nextValue();
			}
			if (root != null && request.getParameter(root) != null)
				return new JSONTokener(request.getParameter(root)).nextValue();
			final JSONObject jsobj = new JSONObject();
			for (Map.Entry<String, String[]> ent : request.getParameterMap().entrySet())
				jsobj.put(ent.getKey(), ent.getValue().length == 1 ? ent.getValue()[0] : new JSONArray(ent.getValue()));
			return jsobj;
		} catch (JSONException e) {
			throw new RESTException(RESTException.ErrorCodes.EInvalid, e);
		}
	}

	/**
	 * Sets the bean's writable properties from the members of the same name in the JSON object,
	 * converting strings, numbers, booleans, enums, dates, string lists and string maps; an object
	 * member reaches an Object property as a Map. Members that fit no property are left out.
	 */
	protected void propagate(HttpServletRequest request, JSONObject jsobj, Object bean)
		throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, IntrospectionException
	{
		for (PropertyDescriptor pd : Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors()) {
			final Method setter = pd.getWriteMethod();
			if (setter == null || !jsobj.has(pd.getName()))
				continue;
			final Object value = convert(jsobj.opt(pd.getName()), setter.getGenericParameterTypes()[0]);
			if (value != NO_VALUE)
				setter.invoke(bean, value);
		}
	}

	/** Runs {@link #propagate}, passing on the REST or servlet failure a subclass wrapped. */
	protected void propagateChecked(HttpServletRequest request, JSONObject jsobj, Object bean)
		throws ServletException, RESTException
	{
		try {
			propagate(request, jsobj, bean);
		} catch (InvocationTargetException e) {
			final Throwable cause = e.getCause();
			if (cause instanceof RESTException)
				throw (RESTException) cause;
			if (cause instanceof ServletException)
				throw (ServletException) cause;
			if (cause instanceof IllegalArgumentException)
				throw new RESTException(RESTException.ErrorCodes.EInvalid, cause);
			throw new ServletException(cause);
		} catch (IllegalArgumentException e) {
			throw new RESTException(RESTException.ErrorCodes.EInvalid, e);
		} catch (IllegalAccessException | IntrospectionException e) {
			throw new ServletException(e);
		}
	}

	private static final Object NO_VALUE = new Object();

	private static final String[] kDateFormats = { "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" };

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object convert(Object v, Type type)
	{
		final Class<?> cls = type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType()
			: type instanceof Class ? (Class<?>) type : Object.class;
		if (v == null || v == JSONObject.NULL)
			return cls.isPrimitive() ? NO_VALUE : null;
		final String s = v.toString();
		if (cls == Object.class && v instanceof JSONObject)
			return ((JSONObject) v).toMap();
		if (cls == Object.class || cls.isInstance(v))
			return v;
		if (cls == String.class)
			return s;
		if (cls == boolean.class || cls == Boolean.class)
			return Boolean.valueOf(s);
		if (cls.isEnum())
			return Enum.valueOf((Class<? extends Enum>) cls, s);
		if (s.isEmpty() && !Collection.class.isAssignableFrom(cls))
			return cls.isPrimitive() ? NO_VALUE : null;
		if (cls == int.class || cls == Integer.class)
			return Integer.valueOf((int) Double.parseDouble(s));
		if (cls == long.class || cls == Long.class)
			return Long.valueOf((long) Double.parseDouble(s));
		if (cls == double.class || cls == Double.class)
			return Double.valueOf(s);
		if (cls == Date.class) {
			if (v instanceof Number || s.matches("\\d+"))
				return new Date(Long.parseLong(s));
			for (String f : kDateFormats)
				try {
					return new SimpleDateFormat(f).parse(s);
				} catch (ParseException e) {
					// try the next form
				}
			throw new IllegalArgumentException("Not a date: " + s);
		}
		final boolean bStrings = type instanceof ParameterizedType
			&& ((ParameterizedType) type).getActualTypeArguments()[((ParameterizedType) type).getActualTypeArguments().length - 1] == String.class;
		if (Collection.class.isAssignableFrom(cls) && cls.isAssignableFrom(ArrayList.class) && bStrings) {
			final List<String> list = new ArrayList<String>();
			if (v instanceof JSONArray)
				for (Object o : (JSONArray) v)
					list.add(String.valueOf(o));
			else if (!s.isEmpty())
				list.add(s);
			return list;
		}
		if (Map.class.isAssignableFrom(cls) && cls.isAssignableFrom(HashMap.class) && bStrings && v instanceof JSONObject) {
			final Map<String, String> map = new HashMap<String, String>();
			for (String key : ((JSONObject) v).keySet())
				map.put(key, String.valueOf(((JSONObject) v).get(key)));
			return map;
		}
		return NO_VALUE;
	}
}
