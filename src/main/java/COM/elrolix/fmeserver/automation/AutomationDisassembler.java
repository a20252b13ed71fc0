package COM.elrolix.fmeserver.automation;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationManager;
import COM.elrolix.fmeserver.api.notification.IFMENotificationManager;
import COM.elrolix.fmeserver.api.project.IFMEProjectManager;

import java.util.UUID;

/**
 * Tears down what assembly created for one automation: its project, named by the automation id,
 * and its aggregators. The automation is then marked disabled.
 */
class AutomationDisassembler {

    private final IFMEAutomationManager automations_;
    private final IFMEProjectManager projects_;
    private final IFMENotificationManager subscribers_;

    AutomationDisassembler(IFMEAutomationManager automations, IFMEProjectManager projects, IFMENotificationManager subscribers) {
        automations_ = automations;
        projects_ = projects;
        subscribers_ = subscribers;
    }

    void disassemble(UUID automationId) throws FMEServerException {
        final String automationName = automationId.toString();
        // Without a matching project nothing is removed, so repeating a disassembly does nothing.
        if (projects_.projectExists(automationName)) {
            projects_.deepRemoveProject(automationName);
            // Runs only after the project removal succeeds; if that throws, aggregators are left
            // in place.
            subscribers_.removeAggregators(automationId);
        }
        automations_.setAutomationEnabled(automationId, false);
    }
}
