package COM.elrolix.web.template;

/**
 * Gives the values that template expressions name.
 */
public interface ScopeReader
{
	/** The value of the name, or null when the scope has none. */
	Object read(String sName);
}
