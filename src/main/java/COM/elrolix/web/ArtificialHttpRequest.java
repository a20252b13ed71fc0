package COM.elrolix.web;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A request that carries the parameters of the original request plus those added to it, e.g.
 * the form fields read out of a multipart body.
 */
public class ArtificialHttpRequest extends HttpServletRequestWrapper
{
	private final Map<String, String[]> params;

	public ArtificialHttpRequest(HttpServletRequest request)
	{
		super(request);
		params = new LinkedHashMap<String, String[]>(request.getParameterMap());
	}

	/** Adds a value to the parameter; earlier values of the same name are kept. */
	public synchronized void add(String name, String value)
	{
		final String[] old = params.get(name);
		if (old == null) {
			params.put(name, new String[] { value });
		} else {
			final String[] vals = Arrays.copyOf(old, old.length + 1);
			vals[old.length] = value;
			params.put(name, vals);
		}
	}

	@Override
	public synchronized String getParameter(String name)
	{
		final String[] vals = params.get(name);
		return vals == null || vals.length == 0 ? null : vals[0];
	}

	@Override
	public synchronized String[] getParameterValues(String name)
	{
		final String[] vals = params.get(name);
		return vals == null ? null : vals.clone();
	}

	@Override
	public synchronized Map<String, String[]> getParameterMap()
	{
		return Collections.unmodifiableMap(new LinkedHashMap<String, String[]>(params));
	}

	@Override
	public synchronized Enumeration<String> getParameterNames()
	{
		return Collections.enumeration(params.keySet());
	}
}
