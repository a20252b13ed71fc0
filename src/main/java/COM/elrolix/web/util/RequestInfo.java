package COM.elrolix.web.util;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Parameters and headers of a request that the web UI relays to another service.
 */
public class RequestInfo
{
	private final Map<String, String[]> params = new LinkedHashMap<String, String[]>();
	private final Map<String, String[]> headers = new LinkedHashMap<String, String[]>();

	private static void add(Map<String, String[]> map, String name, String value)
	{
		final String[] old = map.get(name);
		if (old == null) {
			map.put(name, new String[] { value });
		} else {
			final String[] vals = Arrays.copyOf(old, old.length + 1);
			vals[old.length] = value;
			map.put(name, vals);
		}
	}

	/** Adds a value to the parameter; earlier values of the same name are kept. */
	public void addParam(String name, String value)
	{
		add(params, name, value);
	}

	public void addParameters(Map<String, String> map)
	{
		for (Map.Entry<String, String> ent : map.entrySet())
			addParam(ent.getKey(), ent.getValue());
	}

	public void removeParameters(String... names)
	{
		for (String name : names)
			params.remove(name);
	}

	/** Takes over all parameters of the servlet request. */
	public void setParameters(HttpServletRequest request)
	{
		for (Map.Entry<String, String[]> ent : request.getParameterMap().entrySet())
			params.put(ent.getKey(), ent.getValue().clone());
	}

	public Map<String, String[]> getParams()
	{
		return params;
	}

	public void addHeader(String name, String value)
	{
		add(headers, name, value);
	}

	public Map<String, String[]> getHeaders()
	{
		return headers;
	}

	/** Writes the parameters form-encoded, e.g. "a=1&b=x+y". */
	public void generateQueryString(Appendable out, Charset charset) throws IOException
	{
		boolean bFirst = true;
		for (Map.Entry<String, String[]> ent : params.entrySet())
			for (String value : ent.getValue()) {
				if (!bFirst)
					out.append('&');
				bFirst = false;
				out.append(URLEncoder.encode(ent.getKey(), charset))
					.append('=').append(URLEncoder.encode(value == null ? "" : value, charset));
			}
	}
}
