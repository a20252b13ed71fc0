/*
 * Declares a getter and setter pair for each of six monitoring settings, all int except the
 * boolean log-output flag. As an interface, it fixes no defaults, units or ranges for any of them.
 */
package COM.elrolix.fmeserver.api.management.distributed;

/**
 * How a server node watches a process and restarts it.
 */
public interface IFMEProcessMonitorParams
{
    int getMaxNumStartAttempts();

    void setMaxNumStartAttempts(int maxNumStartAttempts);

    boolean getLogProcessOutput();

    void setLogProcessOutput(boolean logProcessOutput);

    int getNoRestartReturnValue();

    void setNoRestartReturnValue(int noRestartReturnValue);

    int getMonitorPort();

    void setMonitorPort(int monitorPort);

    int getWaitForStartupTimeout();

    void setWaitForStartupTimeout(int waitForStartupTimeout);

    int getContinualAttempts();

    void setContinualAttempts(int continualAttempts);
}
