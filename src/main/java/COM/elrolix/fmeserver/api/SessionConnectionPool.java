/*
 * Pools server sessions by filling in the creation, matching, validation and expiry hooks of
 * FMEServerObjectPool. A subclass supplies only a blank session through create(). This class
 * initialises that session with connection info and directives, matches sessions by host and port,
 * re-initialises a session to validate it, and disconnects it on expiry. Failures are reported
 * through msgLogger_ when it is set.
 */
package COM.elrolix.fmeserver.api;

import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;

import java.util.Map;

public abstract class SessionConnectionPool <T extends IFMEServerBaseSession> extends FMEServerObjectPool<T> implements IUtilityConstants
{
	protected MessageLogger msgLogger_ = null;
	
	//
	// if you use this constructor, then don't use msgLogger_
	//
	SessionConnectionPool(long connectionExpiryInSeconds)
	{
		super(connectionExpiryInSeconds);
	}

	public SessionConnectionPool(long connectionExpiryInSeconds, MessageLogger msgLogger)
	{
		this(connectionExpiryInSeconds);
		msgLogger_ = msgLogger;
	}
	
	/**
	 * Creates a new, uninitialized session for this pool
	 */
	protected abstract T create();

	/**
	 * A session with no connection info counts as free for any endpoint; otherwise the host must
	 * match ignoring case and the port must match exactly. For example, a session on HOSTA:7071
	 * suits a request for hosta:7071 but not hosta:7072.
	 */
	private boolean suitable(T t, String host, int port)
	{
		IFMEServerConnectionInfo connectionInfo = t.getServerConnectionInfo();
		
		boolean disconnected = connectionInfo == null;
		
		if(disconnected)
			return true;
		
		return host.equalsIgnoreCase(connectionInfo.getHost()) && port == connectionInfo.getPort();
	}
	
	private void init(T t, IFMEServerConnectionInfo connectionInfo, Map<String, String> directives) throws FMEServerException
	{
		t.init(connectionInfo, directives);
	}
	
	private void disconnect(T t) throws FMEServerException
	{
		t.disconnect();
	}
	
	@Override
	protected final T create(IFMEServerConnectionInfo connectionInfo, Map<String, String> directives) throws FMEServerException
	{
		T session = create();
		
		try
		{
			init(session, connectionInfo, directives);
		}
		catch(FMEServerException e)
		{
			// A session that fails to initialise is disconnected before the exception is rethrown,
			// so the caller gets the failure and no session.
			disconnect(session);
			throw e;
		}

		
		return session;
	}

	@Override
	protected final boolean suitable(T o, IFMEServerConnectionInfo connectionInfo, Map<String, String> directives)
	{
		return suitable(o, connectionInfo.getHost(), connectionInfo.getPort());
	}

	@Override
	protected final boolean validate(T o, IFMEServerConnectionInfo connectionInfo, Map<String, String> directives)
	{
		try
		{
			// Validation re-runs init with the requested info; PASSIVECOREREQUEST failures still
			// mark the session invalid but are not logged.
			init(o, connectionInfo, directives);
		}
		catch(FMEServerException e)
		{
			if(
					msgLogger_ != null
				&&
					e.getExceptionType() != FMEServerException.FMEServerExceptionType.PASSIVECOREREQUEST
			)
			{
				msgLogger_.error(e.getLocalizedMessage());
				msgLogger_.logStackTrace(e);
			}
			
			return false;
		}
		
		return true;
	}


	@Override
	protected final void expire(T o)
	{
		try
		{
			disconnect(o);
		}
		catch(FMEServerException e)
		{
			if(msgLogger_ == null)
			{
				e.printStackTrace();
			}
			else
			{
				msgLogger_.error(e.getLocalizedMessage());
				msgLogger_.logStackTrace(e);
			}
		}			
	}
	
	
}
