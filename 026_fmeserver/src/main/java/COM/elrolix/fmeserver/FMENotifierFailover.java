/*
 * Specializes the generic failover monitor for the notifier process. It reads the owner host and
 * the monitor port from configuration properties. Its failover operation refreshes the runtime of
 * the notification dispatcher handed to the constructor, then logs a warning naming the node type
 * and monitor host.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.failover.FMEServerFailover;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.util.Properties;

public class FMENotifierFailover extends FMEServerFailover
{
    private NotificationRequestsDispatcher notifier_ = null;

    public FMENotifierFailover(IFMEResourceBundle resBundle,
                               MessageLogger msgLogger,
                               String resourcePath,
                               NotificationRequestsDispatcher notifier)
    {
        super(resBundle, msgLogger, resourcePath);
        this.notifier_ = notifier;
    }

    /**
     * Prefers FAILOVER_NOTIFIER_OWNER and falls back to FAILOVER_MONITOR_HOST, so the result is
     * null when neither property is set.
     */
    protected String getOwner(Properties configProperties)
    {
        String owner = configProperties.getProperty("FAILOVER_NOTIFIER_OWNER");

        if (owner == null)
            owner = configProperties.getProperty("FAILOVER_MONITOR_HOST");

        return owner;
    }

    /**
     * Lookup order is FAILOVER_MONITOR_PORT_NOTIFIER, then NOTIFIER_REQUEST_PORT, then 7072. For
     * example, with only NOTIFIER_REQUEST_PORT=7100 set the result is 7100. A non-numeric value in
     * whichever property was read logs a warning and yields 7072.
     */
    protected int getMonitorPort(Properties configProperties)
    {
        int port;
        int defaultNotifierPort = 7072;

        try
        {
            String portStr = configProperties.getProperty("FAILOVER_MONITOR_PORT_NOTIFIER");
            if (portStr == null)
            {
                String requestPortStringMaybe = String.valueOf(defaultNotifierPort);
                portStr = configProperties.getProperty("NOTIFIER_REQUEST_PORT",
                                                       requestPortStringMaybe);
            }
            port = Integer.parseInt(portStr);
        }
        catch (NumberFormatException e)
        {
            msgLogger_.warn(401881,
                            new Object [] { "FAILOVER_MONITOR_PORT_NOTIFIER",
                                            defaultNotifierPort});
            return defaultNotifierPort;
        }

        return port;
    }

    /**
     * Refreshes the notifier runtime and reports the failover.
     */
    protected void performFailoverOperation()
    {
        // A failed refresh is logged with its stack trace, and the warning below is still written
        // afterwards.
        try
        {
            notifier_.runtimeRefresh();
        }
        catch (FMEServerException e)
        {
            msgLogger_.error(408318, new Object[0]);
            msgLogger_.logStackTrace(e);
        }

        msgLogger_.warn(408317,
                       new Object [] { getNodeType(), monitorHost_ });
    }
}
