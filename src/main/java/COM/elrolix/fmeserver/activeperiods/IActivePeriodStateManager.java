/*
 * Contract for background and forced re-evaluation of active-period states.
 */
package COM.elrolix.fmeserver.activeperiods;

import COM.elrolix.fmeserver.api.FMEServerException;

public interface IActivePeriodStateManager {
    void checkIfActivePeriodStatesChanged();
    void refreshActivePeriods() throws FMEServerException;
}
