package COM.elrolix.web.servlet;

/**
 * Form input that failed validation; the reply carries the failures as its "errors".
 */
public class RESTFormValidationException extends RESTException
{
	private static final long serialVersionUID = 1L;

	private final transient Object failures;

	/** @param failures the failures of the validator session, written as the reply's "errors" */
	public RESTFormValidationException(Object failures)
	{
		super(ErrorCodes.EInvalid, "Form validation failed");
		this.failures = failures;
	}

	public Object getFailures()
	{
		return failures;
	}
}
