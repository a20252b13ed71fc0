package COM.elrolix.web.servlet;

import java.util.Arrays;

/**
 * A REST failure about the named arguments, e.g. the path components of an object that does not
 * exist.
 */
public class RESTArgException extends RESTException
{
	private static final long serialVersionUID = 1L;

	private final String[] args;

	public RESTArgException(ErrorCodes code, String[] args)
	{
		super(code, code.name() + ": " + String.join("/", Arrays.asList(args)));
		this.args = args.clone();
	}

	public String[] getArgs()
	{
		return args.clone();
	}
}
