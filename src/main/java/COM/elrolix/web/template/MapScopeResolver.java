package COM.elrolix.web.template;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads a name from a map first, then from the request's attributes, then from its parameters.
 */
public class MapScopeResolver implements ScopeReader
{
	private final Map<String, Object> map_;
	private final HttpServletRequest request_;

	public MapScopeResolver(Map<String, Object> map, HttpServletRequest request)
	{
		map_ = map;
		request_ = request;
	}

	@Override
	public Object read(String sName)
	{
		if (map_ != null && map_.containsKey(sName))
			return map_.get(sName);
		if (request_ == null)
			return null;
		final Object attr = request_.getAttribute(sName);
		return attr != null ? attr : request_.getParameter(sName);
	}
}
