package COM.elrolix.utility.logging;

/**
 * Helps log records carry a message number: {@link #params} packs the number and the message
 * arguments into a record's parameters, first the number, then the arguments.
 */
public class LogHandler
{
	private LogHandler()
	{
	}

	public static Object[] params(int msgNumber, Object... args)
	{
		final Object[] params = new Object[args == null ? 1 : args.length + 1];
		params[0] = Integer.valueOf(msgNumber);
		if (args != null)
			System.arraycopy(args, 0, params, 1, args.length);
		return params;
	}

}
