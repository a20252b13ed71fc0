package COM.elrolix.fmeserver.encryption;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.utility.MessageLogger;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads the current encryption keys through the key accessor, on a pooled database connection.
 */
public class EncryptionKeyManager extends ManagerBase {
    private final IFMEEncryptionKeyAccessorDB keyAccessor_;

    public EncryptionKeyManager(FMEServerDBConnectionPool pool, MessageLogger messageLogger,
            IFMEEncryptionKeyAccessorDB keyAccessor) {
        // No messages are looked up here, so no resource bundle is needed.
        super(pool, messageLogger, null);
        keyAccessor_ = keyAccessor;
    }

    public IFMEEncryptionKeyAccessorDB getKeyAccessor() {
        return keyAccessor_;
    }

    /**
     * The keys and the checksum stored in the database; read anew on every call.
     */
    public FMEEncryptionKeys getEncryptionKeysDB() throws FMEServerException {
        return execute(() -> keyAccessor_.getEncryptionKeys(db_));
    }

    /**
     * A value fetched on the first get() and kept for later calls.
     */
    @FunctionalInterface
    public interface LazyLoad<T> {
        T get() throws FMEServerException;
    }

    /**
     * The keys are read from the database on the first get() only, so one loader can serve a
     * whole notification.
     */
    public LazyLoad<FMEEncryptionKeys> lazyLoadEncryptionKeys() {
        AtomicReference<FMEEncryptionKeys> keys = new AtomicReference<>();
        return () -> {
            if (keys.get() == null) {
                keys.set(getEncryptionKeysDB());
            }
            return keys.get();
        };
    }

    public String aesDecrypt(String data) throws FMEServerException {
        return getEncryptionKeysDB().aesDecrypt(data);
    }

    public String aesEncrypt(String data) throws FMEServerException {
        return getEncryptionKeysDB().aesEncrypt(data);
    }

    public List<FMEEncryptionKey> getAllKeys() throws FMEServerException {
        return getEncryptionKeysDB().getAllKeys();
    }
}
