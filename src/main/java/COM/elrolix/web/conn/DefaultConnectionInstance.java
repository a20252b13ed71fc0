package COM.elrolix.web.conn;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerSession;

/**
 * One connected client API session, kept in an HTTP session. It disconnects when it leaves the
 * HTTP session, unless it is frozen to move into another one.
 */
public class DefaultConnectionInstance implements HttpSessionBindingListener
{
	private final IFMEServerSession server_;
	private volatile boolean frozen_ = false;

	public DefaultConnectionInstance(IFMEServerSession server)
	{
		server_ = server;
	}

	public IFMEServerSession getServer()
	{
		return server_;
	}

	void setFrozen(boolean frozen)
	{
		frozen_ = frozen;
	}

	/** Disconnects the client API session. */
	public void disconnect()
	{
		try {
			server_.disconnect();
		} catch (FMEServerException e) {
			Logger.getLogger(DefaultConnectionInstance.class.getName()).log(Level.FINE, "Disconnect failed", e);
		}
	}

	@Override
	public void valueBound(HttpSessionBindingEvent event)
	{
	}

	@Override
	public void valueUnbound(HttpSessionBindingEvent event)
	{
		if (!frozen_)
			disconnect();
	}
}
