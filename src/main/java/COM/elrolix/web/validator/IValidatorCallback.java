package COM.elrolix.web.validator;

/**
 * Is told of each variable that fails a rule.
 */
public interface IValidatorCallback
{
	void onFailure(String sVariable, String sMessage);
}
