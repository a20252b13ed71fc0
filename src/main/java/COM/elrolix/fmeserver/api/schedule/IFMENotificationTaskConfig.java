package COM.elrolix.fmeserver.api.schedule;

import COM.elrolix.fmeserver.api.automation.FMEAutomationLoggingMode;

import java.util.List;

/**
 * Task configuration for a scheduled automation notification, identified by its topics, automation
 * name, runtime user and logging mode.
 */
public interface IFMENotificationTaskConfig extends IFMETaskConfig {

    /** Returns the automation topics that will be notified. */
    public List<String> getTopics();

    /** Returns the automation's logging mode (console output). */
    public FMEAutomationLoggingMode getLoggingMode();

    /** Returns the automation's name. */
    public String getAutomationName();

    /** Returns the automation's runtime user name. */
    public String getRuntimeUserName();
}
