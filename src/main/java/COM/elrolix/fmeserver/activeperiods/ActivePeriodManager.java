/*
 * Reads and writes active-period records through the inherited db_ helper, running each database
 * step as a lambda passed to execute. Add and update imports both validate the recurrence string
 * first, so a rejected record never reaches the database. Reads rebuild FMEActivePeriod objects
 * from result-set columns by position, and an update that matches no row is reported as NOT_FOUND.
 */
package COM.elrolix.fmeserver.activeperiods;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.activeperiods.FMEActivePeriod;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

/**
 * This class manages active periods stored in the database.
 */
public class ActivePeriodManager extends ManagerBase implements IActivePeriodManager {

    public ActivePeriodManager(FMEServerDBConnectionPool pool, MessageLogger messageLogger,  IFMEResourceBundle resourceBundle) {
        super(pool, messageLogger, resourceBundle);
    }

    /**
     * Returns true iff the active period with the given id exists.
     *
     * @param activePeriodID The id of the active period to test for existence.
     * @return true iff the active period exists.
     */
    @Override
    public boolean activePeriodExists(final UUID activePeriodID) throws FMEServerException {
        // Returns true when the lookup yields at least one row; try-with-resources closes the
        // result set even if next() throws.
        return (Boolean) execute((ManagerBase.Transaction) () -> {
            try (ResultSet rs = db_.getActivePeriod(activePeriodID)) {
                return rs.next();
            }
        });
    }

    @Override
    public void importAddActivePeriod(final FMEActivePeriod  activePeriod) throws FMEServerException {

        // Validation runs outside execute, so an invalid recurrence fails with
        // UNPROCESSABLE_REQUEST before any database work begins.
        validateActivePeriod(activePeriod);

        execute((ManagerBase.TransactionWithoutReturn) () -> db_.insertActivePeriod(
                activePeriod.getId(),
                activePeriod.getName(),
                activePeriod.getDescription(),
                activePeriod.getStartDate(),
                activePeriod.getEndDate(),
                activePeriod.getStartTime(),
                activePeriod.getEndTime(),
                activePeriod.getRecurrence()));
    }

    @Override
    public void importUpdateActivePeriod(final FMEActivePeriod activePeriod) throws FMEServerException {
        validateActivePeriod(activePeriod);

        execute((ManagerBase.TransactionWithoutReturn) () -> {
            boolean isUpdated = db_.updateActivePeriod(
                    activePeriod.getId(),
                    activePeriod.getName(),
                    activePeriod.getDescription(),
                    activePeriod.getStartDate(),
                    activePeriod.getEndDate(),
                    activePeriod.getStartTime(),
                    activePeriod.getEndTime(),
                    activePeriod.getRecurrence());

            // A false result means no stored row matched the id; the exception is thrown inside
            // the lambda, so it leaves through execute.
            if (!isUpdated) {
                throw new FMEServerException(
                        FMEServerException.FMEServerExceptionType.NOT_FOUND,
                        msgLogger_.getMessage(IFMEServerInternalConstants.kResActivePeriodNotFound, new Object[0]));
            }
        });
    }

    @Override
    public List<FMEActivePeriod> getActivePeriods() throws FMEServerException {
        return (List<FMEActivePeriod>) execute((ManagerBase.Transaction) () -> {
            List<FMEActivePeriod> activePeriods = new ArrayList<>();
            try (ResultSet rs = db_.getActivePeriods()) {
                while (rs.next()) {
                    // Columns are read by position: 1 id, 2 name, 3 description, 4 to 7 start
                    // date, end date, start time and end time as timestamps, 8 recurrence. The
                    // query's column order must therefore match this constructor's argument order.
                    FMEActivePeriod activePeriod = new FMEActivePeriod(
                            db_.getUuid(rs, 1),
                            rs.getString(2),
                            rs.getString(3),
                            rs.getTimestamp(4),
                            rs.getTimestamp(5),
                            rs.getTimestamp(6),
                            rs.getTimestamp(7),
                            rs.getString(8));
                    activePeriods.add(activePeriod);
                }
            }
            return activePeriods;
        });
    }

    private void validateActivePeriod(FMEActivePeriod activePeriod) throws FMEServerException {
        // An empty recurrence is rejected outright, with the same message used for a bad token.
        if (activePeriod.getRecurrence().isEmpty()) {
            throw new FMEServerException(
                    FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    msgLogger_.getMessage(IFMEServerInternalConstants.kResActivePeriodRecurrenceSyntaxInvalid, new Object[0]));
        }

        // Tokens must match these day codes exactly and case-sensitively, so "mon" fails; repeated
        // codes such as "MON MON" pass.
        List<String> allowedParams = new ArrayList<>(Arrays.asList("MON","TUE","WED","THU","FRI","SAT","SUN"));
        // Splitting on a single space turns "MON WED" into [MON, WED], which passes. "MON  WED"
        // with two spaces gives [MON, "", WED] and fails on the empty token. A trailing space is
        // dropped by split, so "WED " still passes.
        String[] params = activePeriod.getRecurrence().split(" ");
        for(String param : params) {
            // The first token outside the allowed list stops validation with an error; later
            // tokens are not checked.
            if (!allowedParams.contains(param)) {
                throw new FMEServerException(
                        FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                        msgLogger_.getMessage(IFMEServerInternalConstants.kResActivePeriodRecurrenceSyntaxInvalid, new Object[0]));

            }
        }
    }
}
