package COM.elrolix.web.validator;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads variables from the parameters of a request.
 */
public class HttpVarReader implements IVarReader
{
	private final HttpServletRequest request_;

	public HttpVarReader(HttpServletRequest request)
	{
		request_ = request;
	}

	@Override
	public String read(String sName)
	{
		return request_.getParameter(sName);
	}
}
