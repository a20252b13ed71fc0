/*
 * Runs caller-supplied lambdas as database transactions through one shared FMEServerDBAccess per
 * manager: it locks on that object, binds a checked-out pool connection to it, runs the lambda,
 * then commits, or rolls back on an SQLException or FMEServerException. The value-returning
 * overloads differ only in the error callback and whether SQL errors are logged.
 */
package COM.elrolix.fmeserver.database;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.sql.SQLException;
import java.util.function.Consumer;

/**
 * Base class for managers that run transactions on a pooled database connection.
 *
 */
public class ManagerBase{
  protected final IFMEResourceBundle resBundle_;
  protected final MessageLogger msgLogger_;
  /**
   * This object has a connection only between setConnection and resetConnection, inside blocks
   * that lock on it.
   */
  protected final FMEServerDBAccess db_ = new FMEServerDBAccess();
  protected final FMEServerDBConnectionPool dbPool_;

  protected ManagerBase(FMEServerDBConnectionPool dbPool, MessageLogger msgLogger, IFMEResourceBundle resBundle) {
    msgLogger_ = msgLogger;
    resBundle_ = resBundle;
    dbPool_ = dbPool;
  }

  /**
   * With shouldLog false only the log entry is skipped; the rollback still runs.
   */
  private void handleSQLException(SQLException e, boolean shouldLog) {
    if(shouldLog){
      msgLogger_.error("SQLException: " + e.getLocalizedMessage());
    }
    db_.rollbackTransaction(e);
  }

  private void handleFMEServerException() {
    db_.rollbackTransaction();
  }

  protected <T> T execute(Transaction<T> transaction) throws FMEServerException {
    return execute(e -> {}, transaction, true);
  }

  protected <T> T execute(Consumer<java.lang.Exception> exceptionHandler, Transaction<T> transaction) throws FMEServerException {
    return execute(exceptionHandler, transaction, true);
  }

  /**
   * Same as execute(transaction), except SQL failures are rolled back without an error log entry.
   */
  protected <T> T executeWithNoLogging(Transaction<T> transaction) throws FMEServerException {
    return execute(e -> {}, transaction, false);
  }

  private <T> T execute(Consumer<java.lang.Exception> exceptionHandler, Transaction<T> transaction, boolean shouldLog) throws FMEServerException {
    // Every call rebinds the same db_ to a new connection, so locking on it keeps two transactions
    // from sharing or unbinding each other's connection.
    synchronized (db_) {
      T result;

      try (final FMEServerDBConnection conn = (FMEServerDBConnection) dbPool_.checkOut()) {
        try {
          db_.setConnection(conn);
          result = transaction.execute();
          // Commit runs only if the lambda returns normally; a commit that throws SQLException is
          // rolled back like any other SQL failure.
          db_.commitTransaction();
        } catch (SQLException e) {
          handleSQLException(e, shouldLog);
          // The handler sees the original exception after the rollback; the rethrown SQLException
          // then reaches the outer catch and is wrapped.
          exceptionHandler.accept(e);
          throw e;
        } catch (FMEServerException e) {
          handleFMEServerException();
          exceptionHandler.accept(e);
          throw e;
        } finally {
          // Runs before the connection is closed, so db_ never keeps a connection that is about to
          // be closed.
          db_.resetConnection();
        }
      } catch (SQLException e) {
        // checkOut, close or the transaction itself failed
        throw new FMEServerException(e);
      }

      return result;
    }
  }

  /**
   * The void variant always logs SQL failures and takes no error callback.
   */
  protected void execute(TransactionWithoutReturn transaction) throws FMEServerException {
    synchronized (db_) {
      try (final FMEServerDBConnection conn = (FMEServerDBConnection) dbPool_.checkOut()) {
        try {
          db_.setConnection(conn);
          transaction.execute();
          db_.commitTransaction();
        } catch (SQLException e) {
          handleSQLException(e, true);
          throw e;
        } catch (FMEServerException e) {
          handleFMEServerException();
          throw e;
        } finally {
          db_.resetConnection();
        }
      } catch (SQLException e) {
        // checkOut, close or the transaction itself failed
        throw new FMEServerException(e);
      }
    }
  }

  @FunctionalInterface
  public interface Transaction<T> {
    T execute() throws SQLException, FMEServerException;
  }

  @FunctionalInterface
  public interface TransactionWithoutReturn {
    void execute() throws SQLException, FMEServerException;
  }
}
