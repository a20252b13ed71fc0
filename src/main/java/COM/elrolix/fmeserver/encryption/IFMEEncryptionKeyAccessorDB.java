package COM.elrolix.fmeserver.encryption;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.database.FMEServerDBAccess;

import java.sql.SQLException;

/**
 * Gives the encryption keys, kept in step with the key file checksum stored in the database.
 */
public interface IFMEEncryptionKeyAccessorDB {

  /**
   * A value fetched on the first get().
   */
  @FunctionalInterface
  interface LazyLoad<T> {
    T get() throws SQLException, FMEServerException;
  }

  FMEEncryptionKeys getEncryptionKeys(FMEServerDBAccess db) throws SQLException, FMEServerException;

  LazyLoad<FMEEncryptionKeys> lazyLoadEncryptionKeys(FMEServerDBAccess db);
}
