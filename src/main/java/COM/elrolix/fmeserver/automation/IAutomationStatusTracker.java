/*
 * Declares a tracker keyed by request UUID: three put overloads take a node status, an overall
 * automation status, or the id alone, and remove returns an untyped Object.
 */
package COM.elrolix.fmeserver.automation;

import COM.elrolix.fmeserver.api.automation.IFMEAutomationNodeStatus;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationStatus;

import java.util.UUID;

public interface IAutomationStatusTracker
{
    void put(
            UUID requestId,
            IFMEAutomationNodeStatus status
    );

    void put(
            UUID requestId,
            IFMEAutomationStatus status
    );

    void put(
            UUID requestId
    );

    Object remove(
            UUID requestId
    );
}
