package COM.elrolix.fmeserver.webui.beans;

import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * This bean provides access to the FAMILY portion of a named db connection parameter's options.
 * If this option exists for this parameter, this bean parses out the family as follows:
 * 
 * 		Option: 		FAMILY:family:
 * 		Tokens(":"):	[FAMILY, family]
 * 		Result: 		family
 * 
 */
public class NamedDBConnectionParamBean extends ParamBean
{
	private Object family_ = null;

	public NamedDBConnectionParamBean(PubParamMeta parent)
	{
		super(parent);
		try
		{
			Iterator<PubParamMeta.IOption> it = parent_.getListOptions().iterator();
			while(it.hasNext())
			{
				// Example: option "FAMILY:family:" gives tokens [FAMILY, family], so family_
				// becomes "family". Only the first FAMILY option counts, and family_ stays null
				// when there is none.
				String option  = it.next().toString();
				StringTokenizer tokenizer  = new StringTokenizer(option, ":");
				String label = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : "";
				if(label.equals("FAMILY"))
				{
					family_ = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : new String();
					break;
				}
			}
		}
		catch (java.lang.Error err)
		{
			// A java.lang.Error leaves an empty string, not null.
			family_ = new String();
		}
	}
	
	public Object getFamily()
	{
		return family_;
	}
}
