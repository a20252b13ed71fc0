package COM.elrolix.web.validator;

/**
 * Gives the submitted values that validation rules check.
 */
public interface IVarReader
{
	/** The value of the variable as text, or null when it was not submitted. */
	String read(String sName);
}
