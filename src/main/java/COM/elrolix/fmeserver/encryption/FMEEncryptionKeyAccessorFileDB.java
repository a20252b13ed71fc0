package COM.elrolix.fmeserver.encryption;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.database.FMEServerDBAccess;
import COM.elrolix.utility.MessageLogger;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The FMEEncryptionKeyAccessorFileDB class is an accessor of the encryption key from encryption key file and the database.
 * The encryption key file is the source of truth. The relevant database configuration value must be updated to reflect any
 * change. If the checksum on the encryption key file is different than that of the one in the database, the up-to-date content
 * is from the encryption key file, and the database configuration value must be updated to reflect that.
 *
 */

public class FMEEncryptionKeyAccessorFileDB implements IFMEEncryptionKeyAccessorDB {
  public static String checksumConfigurationKey = "enc_key_checksum";

  @FunctionalInterface
  public interface SyncAction {
    void execute() throws FMEServerException;
  }

  private final Integer lock = 0;
  private FMEEncryptionKeyAccessorFile keyAccessor_;
  private final Properties fmeServerProperties_;
  private MessageLogger messageLogger_;
  private String checksum_ = "";
  private List<SyncAction> postActions_ = new ArrayList<>();

  public FMEEncryptionKeyAccessorFileDB(Properties fmeServerProperties, MessageLogger messageLogger) {
    this.messageLogger_ = messageLogger;
    this.fmeServerProperties_ = fmeServerProperties;

    try {
      keyAccessor_ = new FMEEncryptionKeyAccessorFile(fmeServerProperties);
      // If the checksum cannot be computed, checksum_ stays empty and the failure is only logged.
      checksum_ = FMEEncryptionKeyFile.computeChecksum(keyAccessor_.getKeyFilePath());
    }
    catch (FMEEncryptionException | IOException e) {
      messageLogger_.error(e.getLocalizedMessage());
      messageLogger_.logStackTrace(e);
    }
  }

  public void registerPostSyncAction(SyncAction action) {
    postActions_.add(action);
  }

  @Override
  public FMEEncryptionKeys getEncryptionKeys(FMEServerDBAccess db) throws SQLException, FMEServerException {
    synchronized (lock) {
      reloadKeysIfChanged(db);
      // Without a readable key file there are no keys, as the failure was logged.
      if (keyAccessor_ == null) {
        return new FMEEncryptionKeys(null, new ArrayList<>(), checksum_);
      }
      return new FMEEncryptionKeys(keyAccessor_.getKeyUsedForEncryption(),
              keyAccessor_.getAllKeys(),
              checksum_);
    }
  }

  @Override
  public LazyLoad<FMEEncryptionKeys> lazyLoadEncryptionKeys(FMEServerDBAccess db) {
    AtomicReference<FMEEncryptionKeys> encryptionKeys = new AtomicReference<>();
    // The keys are fetched on the first get() and cached inside this instance. Later calls return
    // the same keys even if the key file changes.
    return () -> {
      if (encryptionKeys.get() == null) {
        encryptionKeys.set(getEncryptionKeys(db));
      }

      return encryptionKeys.get();
    };
  }

  private void reloadKeysIfChanged(FMEServerDBAccess db) throws SQLException, FMEServerException {
    try {
      String checksumFromDB = getCheckSum(db);

      // Reload the encryption keys from the file if the checksum is different.
      if (!checksum_.equals(checksumFromDB)) {
        // The file is reloaded and its checksum recomputed before the database is written, so the
        // stored value always describes what was actually loaded.
        // An accessor that could not be made at construction is made once the file reads.
        if (keyAccessor_ == null) {
          keyAccessor_ = new FMEEncryptionKeyAccessorFile(fmeServerProperties_);
        } else {
          keyAccessor_.refresh();
        }
        String newChecksum = FMEEncryptionKeyFile.computeChecksum(keyAccessor_.getKeyFilePath());
        checksum_ = newChecksum;
        // checksum_ is already updated here. If this write fails, the SQLException propagates, the
        // post actions are skipped, and the next call sees the mismatch again and retries.
        db.updateConfig(checksumConfigurationKey, checksum_);

        // Post actions run inside the lock, only after both the keys and the stored checksum are
        // updated.
        for(SyncAction action: postActions_) {
          action.execute();
        }
      }
    }
    // If the file checksum computation failed or the key file reload failed, just log the failure.
    catch (FMEEncryptionException | IOException e) {
      messageLogger_.error(e.getLocalizedMessage());
      messageLogger_.logStackTrace(e);
    }
  }

  private String getCheckSum(FMEServerDBAccess db) throws SQLException {
    try (ResultSet results = db.getConfig(checksumConfigurationKey)) {
      if (results.next()) {
        // Column 2 of the configuration row holds the value.
        String checksum = results.getString(2);

        // For null DB value replace it with empty str
        return checksum != null ? checksum : "";
      }

      // A missing row returns null, which differs from any non-null cached checksum and so forces
      // a reload and a write.
      return null;
    }

  }

}
