package COM.elrolix.fmeserver.database;

import COM.elrolix.fmeserver.Configuration;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.sql.SQLException;
import java.util.function.Consumer;

/**
 * Base class for all FME Server database manager classes.
 */
public class ManagerBase {

    /** Resource bundle. */
    protected final IFMEResourceBundle resBundle_;

    /** Message logger. */
    protected final MessageLogger msgLogger_;

    /** The database access object. */
    protected final FMEServerDBAccess db_;

    /** The connection pool holding the connection for this manager. */
    protected final FMEServerDBConnectionPool dbPool_;

    /** The cached configuration. */
    protected final Configuration configuration_;

    /**
     * Instantiates a new Manager base.
     *
     * @param pool           the pool
     * @param messageLogger  the message logger
     * @param resourceBundle the resource bundle
     */
    protected ManagerBase(final FMEServerDBConnectionPool pool, final MessageLogger messageLogger,
                          final IFMEResourceBundle resourceBundle) {
        // Uses a fresh FMEServerDBAccess. The other constructor lets callers supply their own.
        this(pool, messageLogger, resourceBundle, new FMEServerDBAccess());
    }

    /**
     * Instantiates a new Manager base with a custom {@link FMEServerDBAccess}.
     *
     * @param pool           the pool
     * @param messageLogger  the message logger
     * @param resourceBundle the resource bundle
     * @param dbAccess       the db access
     */
    protected ManagerBase(final FMEServerDBConnectionPool pool, final MessageLogger messageLogger,
                          final IFMEResourceBundle resourceBundle, final FMEServerDBAccess dbAccess) {
        msgLogger_ = messageLogger;
        resBundle_ = resourceBundle;
        dbPool_ = pool;
        // The configuration is read once, at construction.
        configuration_ = Configuration.configuration();
        db_ = dbAccess;
    }

    /**
     * Handles a {@link SQLException} by optionally logging it and rolling back the transaction.
     *
     * @param e   the {@code SQLException}
     * @param log whether to log the error
     */
    private void handleSQLException(final SQLException e, final boolean log) {
        if (log) {
            msgLogger_.error("SQLException: " + e.getLocalizedMessage());
        }
        // The exception is passed to rollbackTransaction. The other handler rolls back without
        // one.
        db_.rollbackTransaction(e);
    }

    /**
     * Handles a {@link FMEServerException} or runtime exception by rolling back the transaction.
     */
    private void handleFMEServerException() {
        db_.rollbackTransaction();
    }

    @FunctionalInterface
    public interface Transaction<T> {
        /**
         * Executes the transaction.
         *
         * @throws SQLException       if anything goes wrong with the SQL statements
         * @throws FMEServerException if anything goes wrong with other FME Server API methods
         */
        T execute() throws SQLException, FMEServerException;
    }

    @FunctionalInterface
    public interface TransactionWithoutReturn {
        /**
         * Executes the transaction.
         *
         * @throws SQLException       if anything goes wrong with the SQL statements
         * @throws FMEServerException if anything goes wrong with other FME Server API methods
         */
        void execute() throws SQLException, FMEServerException;
    }

    /**
     * Executes the given database transaction.
     * <p>
     * Any errors will be rethrown.
     *
     * @param transaction the transaction to execute
     * @return the result of {@code transaction}
     * @throws FMEServerException when {@code transaction} fails
     */
    protected <T> T execute(final Transaction<T> transaction) throws FMEServerException {
        // A no-op handler, with logging on.
        return execute(e -> {
        }, transaction, true);
    }

    /**
     * Executes the given database transaction, performing the specified error handler on failure.
     *
     * @param errorHandler the error handler
     * @param transaction  the transaction to execute
     * @return the result of {@code transaction}
     * @throws FMEServerException when {@code transaction} fails, or {@code errorHandler} does
     */
    protected <T> T execute(final Consumer<Exception> errorHandler, final Transaction<T> transaction)
            throws FMEServerException {
        return execute(errorHandler, transaction, true);
    }

    /**
     * Executes the given database transaction without logging the exception in the log file.
     *
     * @param transaction the transaction to execute
     * @return the result of {@code transaction}
     * @throws FMEServerException when {@code transaction} fails
     */
    protected <T> T executeWithNoLogging(final Transaction<T> transaction)
            throws FMEServerException {
        return execute(e -> {
        }, transaction, false);
    }

    /**
     * Executes the given database transaction, performing the specified error handler on failure.
     *
     * @param errorHandler the error handler
     * @param transaction  the transaction to execute
     * @param log          whether to log the error
     * @return the result of {@code transaction}
     * @throws FMEServerException when {@code transaction} fails, or {@code errorHandler} does
     */
    private <T> T execute(final Consumer<Exception> errorHandler, final Transaction<T> transaction,
                          final boolean log)
            throws FMEServerException {
        // db_ holds one current connection, set below and reset in finally. Every call sharing db_
        // must therefore run one at a time, or one call would overwrite another's connection.
        synchronized (db_) {
            // The connection is returned through try-with-resources after the finally block has
            // reset db_. An exception from checkOut or close is wrapped by the outer catch.
            try (FMEServerDBConnection connection = dbPool_.checkOut()) {
                try {
                    db_.setConnection(connection);

                    final T result = transaction.execute();

                    // Commit happens only when the transaction returns normally. Any exception
                    // skips it and rolls back instead.
                    db_.commitTransaction();

                    return result;
                } catch (final SQLException e) {
                    // Order: log if asked, roll back, run the handler, rethrow. The rethrown
                    // SQLException reaches the outer catch and leaves wrapped in
                    // FMEServerException.
                    handleSQLException(e, log);
                    // If the handler throws, its exception replaces e. The rollback has already
                    // happened by then.
                    errorHandler.accept(e);
                    throw e;
                } catch (final FMEServerException | RuntimeException e) {
                    // FMEServerException and runtime exceptions are rolled back and propagate
                    // unwrapped.
                    handleFMEServerException();
                    errorHandler.accept(e);
                    throw e;
                } finally {
                    // Runs before the connection is closed, so db_ never keeps a closed
                    // connection.
                    db_.resetConnection();
                }
            } catch (final SQLException | FMEServerDBException ex) {
                throw new FMEServerException(ex);
            }
        }
    }

    /**
     * Executes the given database transaction - Suitable for SQL mutations that do not want to return values
     *
     * @param transaction the transaction to execute
     * @throws FMEServerException when {@code transaction} fails
     */
    protected void execute(final TransactionWithoutReturn transaction)
            throws FMEServerException {
        // Same flow as the generic execute, but errors are always logged and there is no error
        // handler.
        synchronized (db_) {
            try (FMEServerDBConnection connection = dbPool_.checkOut()) {
                try {
                    db_.setConnection(connection);

                    transaction.execute();
                    db_.commitTransaction();
                } catch (final SQLException e) {
                    handleSQLException(e, true);
                    throw e;
                } catch (final FMEServerException | RuntimeException e) {
                    handleFMEServerException();
                    throw e;
                } finally {
                    db_.resetConnection();
                }
            } catch (final SQLException | FMEServerDBException ex) {
                throw new FMEServerException(ex);
            }
        }
    }

}
