/*
 * Holds CORS settings and converts them among three forms: a flat string map keyed by cors.*
 * names, this serializable bean, and the CORSConfig object. toMap and fromMap go through the map,
 * joining lists with a comma and space and splitting them back. fromObject and toObject copy field
 * by field to and from CORSConfig. The four lists are final and filled in place, so setters
 * replace their contents rather than the list objects.
 */
package COM.elrolix.fmeserver.webui.beans.cors;

import COM.elrolix.utility.ds.ArrayListExt;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.ebaysf.web.cors.CORSConfig;

public class Configuration implements Serializable
{
    /**
     * Map keys shared by toMap and fromMap; both must use the same names for a round trip to keep
     * every setting.
     */
    private static final String         PARAM_CORS_ALLOWED_ORIGINS      = "cors.allowed.origins";
    private static final String         PARAM_CORS_SUPPORT_CREDENTIALS  = "cors.support.credentials";
    private static final String         PARAM_CORS_EXPOSED_HEADERS      = "cors.exposed.headers";
    private static final String         PARAM_CORS_ALLOWED_HEADERS      = "cors.allowed.headers";
    private static final String         PARAM_CORS_ALLOWED_METHODS      = "cors.allowed.methods";
    private static final String         PARAM_CORS_PREFLIGHT_MAXAGE     = "cors.preflight.maxage";
    /**
     * Declared as Collection but built as ArrayListExt, which toMap relies on when it casts them
     * to call join.
     */
    private final Collection<String>    allowedOrigins  = new ArrayListExt();
    private final Collection<String>    allowedMethods  = new ArrayListExt();
    private final Collection<String>    exposedHeaders  = new ArrayListExt();
    private final Collection<String>    allowedHeaders  = new ArrayListExt();
    private long                        preflightMaximumAge;
    private boolean                     supportsCredentials;

	public Collection<String> getAllowedOrigins()
	{
		return allowedOrigins;
	}

	public Collection<String> getAllowedMethods()
	{
		return allowedMethods;
	}

	public Collection<String> getExposedHeaders()
	{
		return exposedHeaders;
	}

	public Collection<String> getAllowedHeaders()
	{
		return allowedHeaders;
	}

	public void setAllowedOrigins(final Collection<String> origins)
	{
		// Clears first, so the call replaces the list contents instead of appending to them.
		allowedOrigins.clear();
		allowedOrigins.addAll(origins);
	}

	public void setAllowedMethods(final Collection<String> methods)
	{
		allowedMethods.clear();
		allowedMethods.addAll(methods);
	}

	public void setExposedHeaders(final Collection<String> headers)
	{
		exposedHeaders.clear();
		exposedHeaders.addAll(headers);
	}

	public void setAllowedHeaders(final Collection<String> headers)
	{
		allowedHeaders.clear();
		allowedHeaders.addAll(headers);
	}

	public long getPreflightMaximumAge()
	{
		return preflightMaximumAge;
	}

	public void setPreflightMaximumAge(final long age)
	{
		this.preflightMaximumAge = age;
	}

	public boolean isSupportsCredentials()
	{
		return supportsCredentials;
	}

	public void setSupportsCredentials(final boolean suppressCredentials)
	{
		this.supportsCredentials = suppressCredentials;
	}

	public static Map<String, String> toMap(final Configuration bean)
	{
	    final Map<String, String> map = new HashMap<String, String>();
		// Lists are joined with ", ", which parseList later splits on commas with any surrounding
		// spaces, so [GET, POST] becomes "GET, POST" and back.
		map.put(PARAM_CORS_ALLOWED_ORIGINS, ((ArrayListExt)bean.allowedOrigins).join(", "));
		map.put(PARAM_CORS_EXPOSED_HEADERS, ((ArrayListExt)bean.exposedHeaders).join(", "));
		map.put(PARAM_CORS_ALLOWED_HEADERS, ((ArrayListExt)bean.allowedHeaders).join(", "));
		map.put(PARAM_CORS_ALLOWED_METHODS, ((ArrayListExt)bean.allowedMethods).join(", "));
		map.put(PARAM_CORS_SUPPORT_CREDENTIALS, Boolean.toString(bean.supportsCredentials));
		map.put(PARAM_CORS_PREFLIGHT_MAXAGE, Long.toString(bean.preflightMaximumAge));
		return map;
	}

	public static Configuration fromMap(final Map<String, String> map)
	{
		final Configuration bean = new Configuration();
		// A missing key leaves the list empty, the credentials flag false and the max age 0.
		bean.allowedOrigins.addAll(parseList(map.get(PARAM_CORS_ALLOWED_ORIGINS)));
		bean.exposedHeaders.addAll(parseList(map.get(PARAM_CORS_EXPOSED_HEADERS)));
		bean.allowedHeaders.addAll(parseList(map.get(PARAM_CORS_ALLOWED_HEADERS)));
		bean.allowedMethods.addAll(parseList(map.get(PARAM_CORS_ALLOWED_METHODS)));
		bean.supportsCredentials = parseBool(map.get(PARAM_CORS_SUPPORT_CREDENTIALS));
		bean.preflightMaximumAge = parseLong(map.get(PARAM_CORS_PREFLIGHT_MAXAGE));
		return bean;
	}

    private static long parseLong(final String sLong)
    {
        // An absent value gives 0; text that is not a number makes Long.parseLong throw
        // NumberFormatException, which is not caught here.
        return sLong == null ? 0 : Long.parseLong(sLong);
    }
    
    private static boolean parseBool(final String sBool)
    {
        // Only "true" in any letter case gives true; absent or any other text gives false.
        return sBool == null ? false : Boolean.parseBoolean(sBool);
    }

    private static Collection<String> parseList(final String sList)
    {
        // Null or empty gives an empty list; otherwise "GET , POST,PUT" splits into GET, POST and
        // PUT with the spaces around commas removed.
        return sList == null || sList.isEmpty() ? Collections.EMPTY_LIST : Arrays.asList(sList.split("\\s*,\\s*"));
    }

	/**
	 * Converts the entity form to external form.
	 */
	public static Configuration fromObject(final CORSConfig in)
	{
		// A null input gives null rather than an empty configuration.
		if (in == null)
			return null;

		final Configuration out = new Configuration();
		out.setAllowedHeaders(in.getAllowedHttpHeaders());
		out.setAllowedMethods(in.getAllowedHttpMethods());
		// When CORSConfig allows any origin, that is stored as the single origin "*" instead of
		// its origin list.
		out.setAllowedOrigins(in.isAnyOriginAllowed() ? Arrays.asList("*") : in.getAllowedOrigins());
		out.setExposedHeaders(in.getExposedHeaders());
		out.setPreflightMaximumAge(in.getPreflightMaxAge());
		out.setSupportsCredentials(in.isSupportsCredentials());
		return out;
	}

	/**
	 * Converts the external form to entity form.
	 */
	public static CORSConfig toObject(final Configuration in)
	{
	    final CORSConfig out = new CORSConfig();
		// Passes this bean's own collections rather than copies made here.
		out.setAllowedHttpHeaders(in.allowedHeaders);
		out.setAllowedHttpMethods(in.allowedMethods);
		out.setAllowedOrigins(in.allowedOrigins);
		out.setExposedHeaders(in.exposedHeaders);
		out.setPreflightMaxAge(in.preflightMaximumAge);
		out.setSupportsCredentials(in.supportsCredentials);
		return out;
	}
}
