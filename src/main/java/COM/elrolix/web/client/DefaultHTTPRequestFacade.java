/*
 * Builds a relayed request from a RequestInfo. For POST and PUT the parameters go into a UTF-8
 * form body, which is chunked when asked; for every other method they are appended to the URI's
 * query. Each header value is copied onto the request.
 */
package COM.elrolix.web.client;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.message.BasicNameValuePair;

import COM.elrolix.web.util.RequestInfo;

/**
 * A relayed request whose parameters come from a RequestInfo: form-encoded in the body of a POST
 * or PUT, in the query string otherwise. The RequestInfo's headers are sent too.
 */
public class DefaultHTTPRequestFacade extends AbstractHTTPRequestFacade
{
	public DefaultHTTPRequestFacade(URI uri, RequestInfo reqinfo, RequestMethod method, boolean bChunked) throws UnsupportedEncodingException
	{
		// The argument to super is worked out before the object exists, so the query is added
		// here; a GET with a=[1,2] goes to ...?a=1&a=2.
		super(hasBody(method) ? uri : appendRequestParams(uri, reqinfo), method);
		// With no RequestInfo the request has no extra headers and no body; appendRequestParams
		// also leaves the URI as it is.
		if (reqinfo == null)
			return;
		// addHeader rather than setHeader, so a header with several values is sent once per value.
		for (Map.Entry<String, String[]> ent : reqinfo.getHeaders().entrySet())
			for (String value : ent.getValue())
				addHeader(ent.getKey(), value);
		if (hasBody(method)) {
			final UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pairs(reqinfo), StandardCharsets.UTF_8);
			// The chunked flag comes from the caller, as HTTPClientFacade passes its context
			// setting.
			entity.setChunked(bChunked);
			((HttpEntityEnclosingRequestBase) request).setEntity(entity);
		}
	}

	private static boolean hasBody(RequestMethod method)
	{
		return method == RequestMethod.POST || method == RequestMethod.PUT;
	}

	/**
	 * Flattens multi-valued parameters into one pair per value, keeping their order within each
	 * name.
	 */
	private static List<NameValuePair> pairs(RequestInfo reqinfo)
	{
		final List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String[]> ent : reqinfo.getParams().entrySet())
			for (String value : ent.getValue())
				pairs.add(new BasicNameValuePair(ent.getKey(), value));
		return pairs;
	}

	/** The URI with the RequestInfo's parameters added to its query string. */
	public static URI appendRequestParams(URI uri, RequestInfo reqinfo)
	{
		if (reqinfo == null || reqinfo.getParams().isEmpty())
			return uri;
		try {
			// URIBuilder keeps any query the URI already has and adds these pairs after it.
			return new URIBuilder(uri).addParameters(pairs(reqinfo)).build();
		} catch (URISyntaxException e) {
			// The syntax error is rethrown unchecked, so callers need no extra catch.
			throw new IllegalArgumentException(e);
		}
	}
}
