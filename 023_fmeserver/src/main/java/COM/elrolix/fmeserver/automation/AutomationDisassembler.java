package COM.elrolix.fmeserver.automation;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationManager;
import COM.elrolix.fmeserver.api.notification.IFMENotificationManager;
import COM.elrolix.fmeserver.api.project.IFMEProjectManager;

import java.util.UUID;

/**
 * An object capable of disassemblying a configured, connected and enabled automation.
 * See {@link AutomationAssembler}
 */
class AutomationDisassembler {

    /**
     * Only the automation, project and notification managers are needed to take an automation
     * apart.
     */
    private final IFMEAutomationManager automations_;
    private final IFMEProjectManager projects_;
    private final IFMENotificationManager subscribers_;

    /**
     * Instantiates an automation disassembler.
     *
     * @param automations the automation manager
     * @param projects    the project manager
     * @param subscribers the transactional subscription manager
     */
    AutomationDisassembler(IFMEAutomationManager automations, IFMEProjectManager projects,
                           IFMENotificationManager subscribers) {
        this.automations_ = automations;
        this.projects_ = projects;
        this.subscribers_ = subscribers;
    }

    /**
     * Disassembles the automation: if its project exists, removes the project and the
     * transactional subscription aggregators; then disables the automation.
     *
     * @param id the automation ID
     * @throws FMEServerException if any FME Server call fails
     */
    void disassemble(UUID id) throws FMEServerException {
        String name = id.toString();
        // The project is named after the automation ID; aggregators are removed only when that
        // project existed.
        if (this.projects_.projectExists(name)) {
            this.projects_.deepRemoveProject(name);
            // Runs after the project is removed; if removal throws, aggregators stay and the
            // automation stays enabled.
            this.subscribers_.removeAggregators(id);
        }
        // Runs even when no project exists, so an automation that was never assembled is still
        // disabled.
        this.automations_.setAutomationEnabled(id, false);
    }
}
