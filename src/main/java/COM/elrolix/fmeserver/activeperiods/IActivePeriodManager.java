/*
 * Contract for reading, existence-checking and importing stored active periods;
 * ActivePeriodManager implements it against the database.
 */
package COM.elrolix.fmeserver.activeperiods;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.activeperiods.FMEActivePeriod;

import java.util.List;
import java.util.UUID;

public interface IActivePeriodManager {
    List<FMEActivePeriod> getActivePeriods() throws FMEServerException;

    boolean activePeriodExists(UUID activePeriodId) throws FMEServerException;

    void importAddActivePeriod(FMEActivePeriod activePeriod) throws FMEServerException;

    void importUpdateActivePeriod(FMEActivePeriod activePeriod) throws FMEServerException;
}
