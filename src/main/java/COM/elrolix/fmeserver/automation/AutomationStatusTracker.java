/*
 * Records one status per request id in a concurrent map, holding a node status, an automation
 * status or a bare placeholder, until remove hands it back and drops it.
 */
package COM.elrolix.fmeserver.automation;

import COM.elrolix.fmeserver.api.automation.IFMEAutomationNodeStatus;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationStatus;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AutomationStatusTracker implements IAutomationStatusTracker {
    private final Map<UUID, Object> statuses_;

    public AutomationStatusTracker() {
        statuses_ = new ConcurrentHashMap<>();
    }

    @Override
    public void put(UUID requestId, IFMEAutomationNodeStatus status) {
        statuses_.put(requestId, status);
    }

    @Override
    public void put(UUID requestId, IFMEAutomationStatus status) {
        statuses_.put(requestId, status);
    }

    @Override
    public void put(UUID requestId) {
        // The placeholder marks the id as tracked, because ConcurrentHashMap rejects null values.
        statuses_.put(requestId, new Object());
    }

    @Override
    public Object remove(UUID requestId) {
        // Returns null when the id is absent.
        return statuses_.remove(requestId);
    }
}
