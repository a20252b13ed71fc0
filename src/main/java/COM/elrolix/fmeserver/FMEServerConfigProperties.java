/*
 * Typed reads over a Properties set, each able to fall back to a default value.
 */
package COM.elrolix.fmeserver;

import java.util.Properties;

public class FMEServerConfigProperties 
{
	protected Properties props;
	
	public FMEServerConfigProperties(Properties properties) {
		props = properties;
	}
	
	public String getString(String keyword) {
		// An absent key yields an empty string rather than null.
		return props.getProperty(keyword, "");
	}
	
	public String getString(String keyword, String defaultValue) {
		return props.getProperty(keyword, defaultValue);
	}
	
	public String getConfigKeywordID(String keyword, int id) {
		// Joins the keyword and the number with an underscore, e.g. ("ENGINE", 3) gives
		// "ENGINE_3".
		return keyword+"_"+String.valueOf(id);
	}
	
	public long getLong(String keyword, long defaultValue) { 
		long lval;
		try {
			// A missing key also yields the default, because parsing null throws
			// NumberFormatException, just as "abc" does.
			lval = Long.valueOf(props.getProperty(keyword));
		} catch (NumberFormatException e) {
			lval = defaultValue;
		}
		return lval;
	}
	
	public boolean getBoolean(String keyword, boolean defaultValue) {
		String val = props.getProperty(keyword);
		if (val == null)
			return defaultValue;

		// Any present value other than "true", with case ignored, gives false instead of the
		// default.
		return Boolean.valueOf(val);
	}

}
