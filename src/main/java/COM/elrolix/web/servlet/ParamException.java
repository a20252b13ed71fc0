package COM.elrolix.web.servlet;

/**
 * A request parameter that is missing, invalid or names nothing.
 */
public class ParamException extends RESTException
{
	private static final long serialVersionUID = 1L;

	private final String param;

	public ParamException(ErrorCodes code, String param)
	{
		super(code, code.name() + ": " + param);
		this.param = param;
	}

	public String getParam()
	{
		return param;
	}
}
