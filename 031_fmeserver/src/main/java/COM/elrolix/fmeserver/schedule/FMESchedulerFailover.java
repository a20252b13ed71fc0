/*
 * Adapts the base failover handling to the scheduler by reading the owner and monitor port from
 * configuration properties, and when failover runs it hands the owner's schedule tasks to the
 * dispatcher given at construction.
 */
package COM.elrolix.fmeserver.schedule;

import COM.elrolix.fmeserver.failover.FMEServerFailover;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.util.Properties;

/**
 * Failover handling for the FME Scheduler.
 */
public class FMESchedulerFailover extends FMEServerFailover {
	private  FMESchedulerRequestsDispatcher scheduler_ = null;

	public FMESchedulerFailover(IFMEResourceBundle resBundle, MessageLogger msgLogger, String resourcePath, FMESchedulerRequestsDispatcher scheduler) {
		super(resBundle, msgLogger, resourcePath);
		scheduler_ = scheduler;
	}

	@Override
	protected String getOwner(Properties configProperties) {
		// A scheduler-specific owner wins and the monitor host is the fallback, so null is
		// returned if neither key is set.
		String owner = configProperties.getProperty("FAILOVER_SCHEDULER_OWNER");
		if (owner == null) {
			owner = configProperties.getProperty("FAILOVER_MONITOR_HOST");
		}
		return owner;
	}

	@Override
	protected int getMonitorPort(Properties configProperties) {
		try {
			String port = configProperties.getProperty("FAILOVER_MONITOR_PORT_SCHEDULER");
			if (port == null) {
				// Without a dedicated monitor port, the scheduler request port is used, defaulting
				// to 7073.
				port = configProperties.getProperty("SCHEDULER_REQUEST_PORT", "7073");
			}
			return Integer.parseInt(port);
		} catch (NumberFormatException e) {
			// A non-numeric value is logged here and -1 is returned instead of a port.
			msgLogger_.warn(401881, new Object[]{"FAILOVER_MONITOR_PORT_SCHEDULER", "7073"});
		}
		return -1;
	}

	@Override
	protected void performFailoverOperation() {
		// Take over the schedule tasks
		scheduler_.takeOverScheduleTasks(owner_);
		// owner_ and monitorHost_ come from the base class, and this warning is logged only after
		// the takeover call returns.
		msgLogger_.warn(408311, new Object[]{getNodeType(), monitorHost_});
	}
}
