/*
 * Manages the server's data-encryption key file. It reports the encryption mode, lists keys, sends
 * and receives the key file over a socket channel, merges uploaded keys, generates a new key and
 * switches to system mode. Each key-changing operation wraps its work in startEncryptionChange and
 * endEncryptionChange, which add and remove an "enc_change_in_prog" config row holding this node's
 * name. Between those calls it regenerates the transmission keys, stores checksums in the config
 * table and calls recrypt. recrypt rewrites and then validates encrypted values across many
 * database tables and the named connections. init must run first, because it sets the key file
 * paths, the node name and the repository file system that the other operations read.
 */
package COM.elrolix.fmeserver.encryption;

import COM.elrolix.fmeserver.Configuration;
import COM.elrolix.fmeserver.FMEServerInternalSessionManager;
import COM.elrolix.fmeserver.FMEServerManagerBase;
import COM.elrolix.fmeserver.IFMEServerInternalSession;
import COM.elrolix.fmeserver.RepositoryFileSystem;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerResourceHelper;
import COM.elrolix.fmeserver.api.FMEServerTCPIPChannel;
import COM.elrolix.fmeserver.api.management.encryption.FMEEncryptionInfo;
import COM.elrolix.fmeserver.api.management.encryption.FMEEncryptionKeyInfo;
import COM.elrolix.fmeserver.api.management.encryption.FMEEncryptionMode;
import COM.elrolix.fmeserver.api.management.encryption.FMEEncryptionStatus;
import COM.elrolix.fmeserver.api.management.encryption.IFMEEncryptionInfo;
import COM.elrolix.fmeserver.api.management.encryption.IFMEEncryptionKeyInfo;
import COM.elrolix.fmeserver.api.management.encryption.IFMEEncryptionStatus;
import COM.elrolix.fmeserver.api.management.security.FMEAzureTenant;
import COM.elrolix.fmeserver.api.management.security.IFMEAzureTenant;
import COM.elrolix.fmeserver.api.management.security.IFMELdapServer;
import COM.elrolix.fmeserver.configuration.migration.IMigrationManager;
import COM.elrolix.fmeserver.database.DatabaseLock;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.namedconnection.NamedConnectionManager;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The key-file operations read keyFilePath, transmissionKeyFilePath and repFileSys_, so they
 * depend on init having completed; until then these fields are null.
 */
public class EncryptionManager extends FMEServerManagerBase implements IEncryptionManager, IFMEEncryptionConstants, IFMEServerInternalConstants {
    /**
     * Every node uses this same lock name, so checking and setting the in-progress marker is
     * serialised across the whole system, not just within this process.
     */
    private static final String kEncChangeLockKey = "enc_change_operation";

    /**
     * Location of the data-encryption key file. getInfo, recrypt and the change operations treat
     * its presence on disk as the switch between the two encryption modes.
     */
    private String keyFilePath;
    /**
     * Transmission key file that generateTransmissionKeys rewrites on every key change; its
     * checksum is stored under "transmission_key_checksum".
     */
    private String transmissionKeyFilePath;
    /**
     * Built in init and used only for sending and receiving the key file over a socket channel.
     */
    private RepositoryFileSystem repFileSys_ = null;
    private final IMigrationManager migrationManager_;
    /**
     * Written into the in-progress marker row and compared in endEncryptionChange, so only the
     * node that started a change can finish it.
     */
    private String nodeName_;
    /**
     * Its recrypt(boolean) is called alongside the database recrypt, both to rewrite values and to
     * validate them.
     */
    private final NamedConnectionManager namedConnectionMgr_;

    public EncryptionManager(FMEServerDBConnectionPool db, IFMEAuthorizationProvider authorizationProvider, MessageLogger messageLogger, IFMEResourceBundle resourceBundle, IMigrationManager migrationManager, NamedConnectionManager namedConnectionMgr) {
        super(db, messageLogger, resourceBundle, authorizationProvider);
        migrationManager_ = migrationManager;
        namedConnectionMgr_ = namedConnectionMgr;
    }

    /**
     * Resolves both key file paths and the node name from the global configuration, then builds a
     * TCP/IP channel helper and a RepositoryFileSystem rooted at the key path. An
     * FMEServerException is logged and turns into a false result, and fields set before the
     * failure keep their values.
     */
    public boolean init(Properties configProperties, String resourcePath) {
        msgLogger_.inform(kResEncMgrInitializing);
        Configuration configuration = Configuration.configuration();
        try {
            keyFilePath = EncryptionManagerUtils.getKeyFilePath(configuration, msgLogger_);
            transmissionKeyFilePath = EncryptionManagerUtils.getTransmissionKeyFilePath(configuration, msgLogger_);
            nodeName_ = configuration.getString(Configuration.PropertyKey.NODE_NAME);
            FMEServerTCPIPChannel channelHelper = new FMEServerTCPIPChannel(new FMEServerResourceHelper(resBundle_.getLocale(), resourcePath));
            channelHelper.init(null,null);
            repFileSys_ = new RepositoryFileSystem(resBundle_, msgLogger_, channelHelper, EncryptionManagerUtils.getKeyPath(configuration), configProperties);
            repFileSys_.init(null);
            msgLogger_.inform(kResEncMgrInitSuccessful);
            return true;
        } catch (FMEServerException e) {
            msgLogger_.error(e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Wraps an IOException from checksum computation in an FMEServerException after logging it and
     * its stack trace.
     */
    private String computeChecksum(String filePath) throws FMEServerException {
        try {
            return FMEEncryptionKeyFile.computeChecksum(filePath);
        } catch (IOException e) {
            msgLogger_.error(e.getLocalizedMessage());
            msgLogger_.logStackTrace(e);
            throw new FMEServerException(e);
        }
    }

    /**
     * The mode depends only on whether the key file exists: present gives RESTRICTED, absent gives
     * SECURE. After changeToSystemMode deletes the file, this reports SECURE.
     */
    @Override
    public IFMEEncryptionInfo getInfo() {
        if (Files.exists(Paths.get(keyFilePath))) {
            return new FMEEncryptionInfo(FMEEncryptionMode.RESTRICTED);
        }
        return new FMEEncryptionInfo(FMEEncryptionMode.SECURE);
    }

    /**
     * Opens the key file through an accessor and reports each key's name and used-for-encryption
     * flag, with the third field always true. An accessor failure is rethrown as
     * FMEServerException.
     */
    @Override
    public List<IFMEEncryptionKeyInfo> getKeys() throws FMEServerException {
        List<IFMEEncryptionKeyInfo> keyInfos = new ArrayList<>();
        FMEEncryptionKeyAccessorFile keyAccessor;
        try {
            keyAccessor = new FMEEncryptionKeyAccessorFile(keyFilePath, "");
        } catch (FMEEncryptionException e) {
            throw new FMEServerException(e);
        }
        for (FMEEncryptionKey key : keyAccessor.getAllKeys()) {
            keyInfos.add(new FMEEncryptionKeyInfo(key.getName(), key.getUsedForEncryption(), true));
        }
        return keyInfos;
    }

    /**
     * Sends the existing key file as is. When there is no file, it logs the problem and throws
     * NOT_FOUND instead of sending anything.
     */
    @Override
    public void downloadKeyFile(SocketChannel channel, boolean enableFileCRCChecking) throws FMEServerException {
        msgLogger_.inform(kResEncMgrDownloadingKeyFile);

        if (Files.exists(Paths.get(keyFilePath))) {
            repFileSys_.sendFile(channel, keyFilePath, enableFileCRCChecking);
        } else {
            msgLogger_.error(kResEncMgrKeyFileNotExist);
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, msgLogger_.getMessageResourceString(kResEncMgrKeyFileNotExist));
        }
    }

    /**
     * Receives the file into keyFilePath plus ".upload", rejects it unless some key is marked for
     * encryption, and merges in existing keys the upload lacks. It then moves the merged file over
     * the live one, records its checksum, regenerates the transmission keys and recrypts the data.
     * For example, an upload with A (encryption) over an existing file with A and B yields A
     * (encryption) and B (decryption flag kept, encryption false).
     */
    @Override
    public void uploadKeyFile(SocketChannel channel, boolean enableFileCRCChecking) throws FMEServerException {
        // Called outside the try block, so a refusal here never reaches the finally block: the
        // temp file is not touched and another node's marker is left in place.
        startEncryptionChange();
        msgLogger_.inform(kResEncMgrUploadingKeyFile);
        String tmpKeyFilePath = keyFilePath + ".upload";
        try {
            repFileSys_.receiveFile(channel, tmpKeyFilePath, enableFileCRCChecking);
            // Becomes true once any uploaded key is marked used for encryption; an upload whose
            // keys all have that flag false is rejected below.
            boolean valid = false;
            List<String> uploadedKeyNames = new ArrayList<>();
            List<FMEEncryptionKey> uploadedKeys = FMEEncryptionKeyFile.read(tmpKeyFilePath, "");
            for (FMEEncryptionKey key : uploadedKeys) {
                uploadedKeyNames.add(key.getName());
                if (key.getUsedForEncryption()) {
                    valid = true;
                }
            }
            if (!valid) {
                msgLogger_.error(kResEncMgrInvalidKeyFile);
                throw new FMEServerException(msgLogger_.getMessageResourceString(kResEncMgrInvalidKeyFile));
            }

            // A first upload has no live file, so the merge starts from an empty list and the
            // result is just the uploaded keys.
            List<FMEEncryptionKey> existingKeys;
            if (Files.exists(Paths.get(keyFilePath))) {
                msgLogger_.inform(kResEncMgrExistKeyFileDetected);
                existingKeys = FMEEncryptionKeyFile.read(keyFilePath, "");
            } else {
                msgLogger_.inform(kResEncMgrNoExistKeyFileDetected);
                existingKeys = new ArrayList<>();
            }
            msgLogger_.inform(kResEncMgrMergingKeys);
            for (FMEEncryptionKey existingKey : existingKeys) {
                String existingKeyName = existingKey.getName();
                msgLogger_.inform(kResEncMgrDetectedExistKey,existingKeyName);
                // On a name clash the uploaded key wins and the existing key is dropped, which is
                // logged as a duplicate.
                if (!uploadedKeyNames.contains(existingKeyName)) {
                    // Existing keys are kept with used-for-encryption forced to false and their
                    // decryption flag unchanged, so data still under them stays readable while new
                    // encryption uses the uploaded key.
                    uploadedKeys.add(new FMEEncryptionKey(existingKeyName, existingKey.getPrefix(), existingKey.getBytes(), false, existingKey.getUsedForDecryption()));
                    msgLogger_.inform(kResEncMgrAddedKey,existingKeyName);
                } else {
                    msgLogger_.inform(kResEncMgrDuplicateKey,existingKeyName);
                }
            }
            // The merged list goes back into the temp file first, and the move then replaces the
            // live file in one step.
            FMEEncryptionKeyFile.write(tmpKeyFilePath, "", uploadedKeys);
            msgLogger_.inform(kResEncMgrKeysMergedSuccessfully);
            FMEEncryptionFiles.move(tmpKeyFilePath, keyFilePath);
            // The checksum is taken after the move, so the stored value matches the live key file.
            execute(() -> db_.updateConfig("enc_key_checksum", computeChecksum(keyFilePath)));
            generateTransmissionKeys();
            msgLogger_.inform(kResEncMgrKeyFileSuccessfullyUploaded);
            recrypt(false);
        } catch (Exception e) {
            msgLogger_.error(e.getLocalizedMessage());
            msgLogger_.logStackTrace(e);
            throw new FMEServerException(e);
        } finally {
            // Clears this node's marker on success and on failure alike, so a failed upload does
            // not block later changes.
            endEncryptionChange();
            try {
                FMEEncryptionFiles.deleteIfExists(tmpKeyFilePath);
            } catch (IOException e) {
                throw new FMEServerException(e);
            }
        }
        // Reached only when no exception was thrown, so engines are refreshed and remote engine
        // keys reset only after a completed change.
        refreshEngines();
        execute(() -> db_.resetAllRemoteEngineKeys(new Date()));
    }

    /**
     * Regenerates the transmission keys, creates a new key in the key file, records its checksum
     * and re-encrypts the stored data with the keys now in the file. The marker bracketing and the
     * follow-up steps match uploadKeyFile.
     */
    @Override
    public void generateKey() throws FMEServerException {
        startEncryptionChange();
        msgLogger_.inform(kResEncMgrGenNewKeyFile);
        try {
            generateTransmissionKeys();
            FMEEncryptionKeyFile.createNewKey(keyFilePath, "", "");
            execute(() -> db_.updateConfig("enc_key_checksum", computeChecksum(keyFilePath)));
            msgLogger_.inform(kResEncMgrKeyFileGenerated);
            recrypt(false);
        } catch (Exception e) {
            msgLogger_.error(e.getLocalizedMessage());
            msgLogger_.logStackTrace(e);
            throw new FMEServerException(e);
        } finally {
            endEncryptionChange();
        }
        refreshEngines();
        execute(() -> db_.resetAllRemoteEngineKeys(new Date()));
    }

    /**
     * Acts only when a key file exists. It writes a system key into the file and calls
     * recrypt(true), which deletes the key file after validation passes. Without a key file it
     * just logs that the system is already in this mode, yet still refreshes engines and resets
     * remote engine keys.
     */
    @Override
    public void changeToSystemMode() throws FMEServerException {
        startEncryptionChange();
        msgLogger_.inform(kResEncMgrChangeSystemMode);
        try {
            if (Files.exists(Paths.get(keyFilePath))) {
                generateTransmissionKeys();
                FMEEncryptionKeyFile.createWithSystemKey(keyFilePath, "", "");
                execute(() -> db_.updateConfig("enc_key_checksum", computeChecksum(keyFilePath)));
                msgLogger_.inform(kResEncMgrChangedToSystemMode);
                recrypt(true);
            } else {
                msgLogger_.inform(kResEncMgrAlreadySystemMode);
            }
        } catch (Exception e) {
            msgLogger_.error(e.getLocalizedMessage());
            msgLogger_.logStackTrace(e);
            throw new FMEServerException(e);
        } finally {
            endEncryptionChange();
        }
        refreshEngines();
        execute(() -> db_.resetAllRemoteEngineKeys(new Date()));
    }

    /**
     * Reports "In Progress" whenever any marker row exists, whichever node wrote it; otherwise
     * "Idle".
     */
    @Override
    public IFMEEncryptionStatus getStatus() throws FMEServerException {
        if (isEncryptionChangeInProgress()) {
            return new FMEEncryptionStatus(false, "In Progress");
        }
        return new FMEEncryptionStatus(true, "Idle");
    }

    /**
     * Rewrites the transmission key file and stores its new checksum in the config table.
     */
    private void generateTransmissionKeys() throws Exception {
        FMETransmissionEncryptionKeyFile.createNewKey(transmissionKeyFilePath, "");
        execute(() -> db_.updateConfig("transmission_key_checksum", computeChecksum(transmissionKeyFilePath)));
    }
    /**
     * Opens an internal Core session only long enough to ask it to refresh its runtime;
     * try-with-resources closes it.
     */
    private void refreshEngines() throws FMEServerException {
        try (IFMEServerInternalSession session = FMEServerInternalSessionManager.getInternalSession(Configuration.SessionType.Core)) {
            session.refreshRuntime();
        }
    }

    /**
     * Does nothing when there is no key file. Otherwise it loads the keys once and uses that same
     * accessor for every pass, runs one recrypt pass, then up to five rounds that each recrypt
     * again and validate. Example: validation failing in rounds one to four and passing in round
     * five succeeds, while five failures throw. On success it compacts the key file and stores its
     * checksum, and removeKeyFile then decides whether the key file is deleted.
     */
    private void recrypt(boolean removeKeyFile) throws FMEServerException {
        if (!Files.exists(Paths.get(keyFilePath))) {
            return;
        }
        msgLogger_.inform(kResEncMgrStartingRecrypt);

        msgLogger_.inform(kResEncMgrInitializingKeyAccess);
        FMEEncryptionKeyAccessorFile keyAccessor;
        try {
            keyAccessor = new FMEEncryptionKeyAccessorFile(keyFilePath, "");
        } catch (FMEEncryptionException e) {
            throw new FMEServerException(e);
        }

        // first pass: re-encrypt all data with the current keys
        msgLogger_.inform(kResEncMgrRecryptStarting);
        recrypt(false, keyAccessor);
        msgLogger_.inform(kResEncMgrDBRecryptScanFinished);
        namedConnectionMgr_.recrypt(false);
        msgLogger_.inform(kResEncMgrConnectionRecryptScanFinished);

        // Caps the recrypt-and-validate loop so an operation whose validation keeps failing ends
        // with an exception instead of looping.
        final int kNumRetries = 5;
        int numRetries = 0;
        boolean valid;
        // A do-while, so at least one recrypt-and-validate round always runs after the first pass.
        do {
            // re-encrypt again, then check that everything is encrypted with the current keys
            recrypt(false, keyAccessor);
            msgLogger_.inform(kResEncMgrDBRecryptFinished);
            namedConnectionMgr_.recrypt(false);
            msgLogger_.inform(kResEncMgrConnectionRecryptFinished);

            // validation
            boolean serverDBValid = recrypt(true, keyAccessor);
            msgLogger_.inform(kResEncMgrDBRecryptValidation,serverDBValid);
            boolean ncValid = namedConnectionMgr_.recrypt(true);
            msgLogger_.inform(kResEncMgrConnectionRecryptValidation,ncValid);
            // Both the server database and the named connections must validate before the loop can
            // exit early.
            valid = (serverDBValid && ncValid);
            ++numRetries;
        } while (!valid && numRetries < kNumRetries);

        // The key file is compacted only after every value has validated against the current keys.
        if (valid) {
            try {
                msgLogger_.inform(kResEncMgrCompactingKeyFile);
                FMEEncryptionKeyFile.compact(keyFilePath, "");
                execute(() -> db_.updateConfig("enc_key_checksum", computeChecksum(keyFilePath)));
                msgLogger_.inform(kResEncMgrRecryptSucceeded);
            } catch (Exception e) {
                msgLogger_.error(e.getLocalizedMessage());
                msgLogger_.logStackTrace(e);
                throw new FMEServerException(e);
            }
        } else {
            msgLogger_.inform(kResEncMgrRecryptFailed);
            throw new FMEServerException(msgLogger_.getMessageResourceString(kResEncMgrRecryptFailed));
        }
        // Set by changeToSystemMode, which deletes the key file once the data has been recrypted.
        if (removeKeyFile) {
            try {
                FMEEncryptionFiles.deleteIfExists(keyFilePath);
            } catch (IOException e) {
                throw new FMEServerException(e);
            }
        }
        execute(() -> db_.updateConfig("enc_key_checksum", computeChecksum(keyFilePath)));
        msgLogger_.inform(kResEncMgrRecryptComplete);
    }

    /**
     * This starts an encryption change operation.  These are restricted to using
     * a database lock so only one at a time happens on the system.
     */
    private void startEncryptionChange() throws FMEServerException {
        // A change is refused while a migration job runs or while another node's marker row
        // exists. Both checks happen before the lock is taken, and the marker check again once
        // it is held.
        ensureMigrationJobNotRunning();
        ensureEncryptionChangeNotInProgress();

        // The lock serialises checking and setting the in-progress marker and is released straight
        // after. From then on, the "enc_change_in_prog" row, holding this node's name, keeps other
        // changes out until endEncryptionChange deletes it.
        DatabaseLock lock = DatabaseLock.createDatabaseLockWithExpiryTime(dbPool_, resBundle_, msgLogger_, kEncChangeLockKey, 1000);
        try {
            // A false result from acquire becomes an exception; the finally block still runs
            // release.
            if(!lock.acquire()) {
                throw new FMEServerException(msgLogger_.getMessage(kResEncMgrCannotAcquireLockChangeKey));
            }
            ensureEncryptionChangeNotInProgress();
            setEncryptionChangeInProgress();
        } catch (InterruptedException e) {
            // An interrupted wait is reported as an FMEServerException carrying the interruption's
            // message.
            throw new FMEServerException(resBundle_.getMessage(kResEncMgrAcquireLockInterrupted,e.getLocalizedMessage()));
        } finally {
            // Releases on every path, including the exception paths, so the lock is held only
            // while the marker is checked and set.
            lock.release();
        }
    }

    /**
     * With no marker row it returns quietly. A row written by another node raises an exception and
     * the row stays. Only a row holding this node's name is deleted. Example: nodeName_ "A" with a
     * stored value "B" throws.
     */
    private void endEncryptionChange() throws FMEServerException {
        execute(() -> {
            String encChangeNodeName = getEncryptionChangeNodeHelper();
            if (encChangeNodeName == null) {
                return;
            }
            if (!encChangeNodeName.equals(nodeName_)) {
                throw new FMEServerException(resBundle_.getMessage(kResEncMgrCannotCompleteChangeKeyFromAnotherHost,encChangeNodeName,nodeName_));
            }
            db_.deleteConfig("enc_change_in_prog");
            msgLogger_.inform(kResEncMgrChangeKeyCompleted,nodeName_);
        });
    }

    /**
     * True when any config row has the marker key, whatever its value.
     */
    @Override
    public boolean isEncryptionChangeInProgress() throws FMEServerException {
        return execute(() -> {
            try (ResultSet rs = db_.getConfig("enc_change_in_prog")) {
                return rs.next();
            }
        });
    }

    /**
     * This recrypts all encrypted values in the server database with the keys found in keyAccessor,
     * or validates that they are already encrypted with them.
     *
     * @param validateEncryption True to only validate the data instead of recrypting it
     * @param keyAccessor The keys to recrypt or validate with
     * @return False if validating and a value is not encrypted with the keys, true otherwise.
     */
    private boolean recrypt(final boolean validateEncryption, final IFMEEncryptionKeyAccessor keyAccessor) throws FMEServerException {
        // All table sections run inside one execute call. In validate mode the first value that
        // fails the key check returns false at once, and the remaining tables are not examined. In
        // recrypt mode each qualifying value is passed to AESencryptData with the given keys and
        // written back row by row.
        return execute(() -> {

            // Config Table section
            try(ResultSet rs = db_.getAllConfigProps()) {
                // Config rows are read as key in column 1 and value in column 2, and values are
                // updated by key.
                while (rs.next()) {
                    String propKey = rs.getString(1);
                    String propValue = rs.getString(2);
                    if (validateEncryption) {
                        if (FMEEncryptionUtils.isEncrypted(propValue) &&
                        !FMEEncryptionUtils.AESalreadyEncryptedWithKey(propValue, keyAccessor)) {
                            return false;
                        }
                    } else {
                        // Plain values that isEncrypted rejects are left untouched; only values it
                        // reports as encrypted are rewritten.
                        if (FMEEncryptionUtils.isEncrypted(propValue)) {
                            db_.updateConfigProp(propKey, FMEEncryptionUtils.AESencryptData(propValue, keyAccessor));
                        }
                    }
                }
            }

            // versionControl Table section
            try (ResultSet rs = db_.getVersionControl()) {
                // Only the first version-control row is read; its URL and enabled flag are written
                // back unchanged with the rewritten token.
                if (rs.next()) {
                    String remoteUrl = rs.getString(1);
                    String remoteToken = rs.getString(2);
                    boolean isEnabled = rs.getBoolean(3);
                    if (!validateEncryption) {
                        if (FMEEncryptionUtils.isEncrypted(remoteToken)) {
                            db_.updateVersionControl(remoteUrl,
                                    FMEEncryptionUtils.AESencryptData(remoteToken, keyAccessor), isEnabled);
                        }
                    } else {
                        if (FMEEncryptionUtils.isEncrypted(remoteToken) &&
                                !FMEEncryptionUtils.AESalreadyEncryptedWithKey(remoteToken, keyAccessor)) {
                            return false;
                        }
                    }
                }
            }

            // Subscription properties, skipping published password parameters
            try (ResultSet rs = db_.getSubscriptionProps()) {
                while (rs.next()) {
                    final String propValue = rs.getString(5);
                    // Values that isFMEEncrypted reports are skipped in both modes, before the
                    // category and name are even read.
                    if (FMEEncryptionUtils.isFMEEncrypted(propValue)) {
                        continue;
                    }

                    long subscriptionPropID = rs.getLong(1);
                    String propCategory = rs.getString(3);
                    String propName = rs.getString(4);
                    // Published password parameters are skipped, so they are neither validated nor
                    // rewritten here.
                    if (isPasswordPublishedParameter(propCategory, propName)) {
                        continue;
                    }

                    if (validateEncryption) {
                        if (FMEEncryptionUtils.isEncrypted(propValue) &&
                                !FMEEncryptionUtils.AESalreadyEncryptedWithKey(propValue, keyAccessor)) {
                            return false;
                        }
                    } else {
                        if (FMEEncryptionUtils.isEncrypted(propValue)) {
                            db_.updateSubscriptionPropValueByID(FMEEncryptionUtils.AESencryptData(propValue, keyAccessor), subscriptionPropID);
                        }
                    }
                }
            }

            // Publication properties
            try (ResultSet rs = db_.getPublicationProps()) {
                while (rs.next()) {
                    // Publication properties have no category filter; each property whose value
                    // isEncrypted reports is handled.
                    long publicationPropID = rs.getLong(1);
                    final String propValue = rs.getString(5);

                    if (validateEncryption) {
                        if (FMEEncryptionUtils.isEncrypted(propValue) &&
                                !FMEEncryptionUtils.AESalreadyEncryptedWithKey(propValue, keyAccessor)) {
                            return false;
                        }
                    } else {
                        if (FMEEncryptionUtils.isEncrypted(propValue)) {
                            db_.updatePublicationPropValueByID(FMEEncryptionUtils.AESencryptData(propValue, keyAccessor), publicationPropID);
                        }
                    }
                }
            }

            // Automation ENCRYPTED parameters
            try (ResultSet results = db_.getAllAutomationEncryptedParameters()) {
                while (results.next()) {
                    String value = results.getString(4);

                    // The same isFMEEncrypted skip as for subscription properties applies to
                    // automation encrypted parameters.
                    if (FMEEncryptionUtils.isFMEEncrypted(value)) {
                        continue;
                    }

                    if (validateEncryption) {
                        // Unlike most sections, there is no isEncrypted test here: any value not
                        // skipped above must already match the current keys.
                        if (!FMEEncryptionUtils.AESalreadyEncryptedWithKey(value, keyAccessor)) {
                            return false;
                        }
                    } else {
                        // The row is identified by id, node id and name from columns 1 to 3, and
                        // all three are passed back with the new value.
                        UUID id = db_.getUuid(results, 1);
                        UUID nodeId = db_.getUuid(results, 2);
                        String name = results.getString(3);
                        String newValue = FMEEncryptionUtils.AESencryptData(value, keyAccessor);
                        db_.updateAutomationEncryptedParameter(id, nodeId, name, newValue);
                    }
                }
            }

            // Automation MANUAL parameters
            try (ResultSet results = db_.getAllAutomationManualParameters()) {
                while (results.next()) {
                    UUID automationId = db_.getUuid(results, 1);
                    String parameterName = results.getString(2);
                    String jsonString = results.getString(3);

                    // Each parameter's JSON is parsed per row, and only its "defaultValue" member
                    // is checked; on rewrite the whole JSON is stored back with that member
                    // replaced.
                    JSONObject json = new JSONObject(jsonString);
                    String defaultValue = json.optString("defaultValue");

                    if (validateEncryption) {
                        if (FMEEncryptionUtils.isEncrypted(defaultValue) &&
                                !FMEEncryptionUtils.AESalreadyEncryptedWithKey(defaultValue, keyAccessor)) {
                            return false;
                        }
                    } else {
                        if (FMEEncryptionUtils.isEncrypted(defaultValue)) {
                            String recryptedDefaultValue = FMEEncryptionUtils.AESencryptData(defaultValue, keyAccessor);
                            json.put("defaultValue", recryptedDefaultValue);
                            db_.updateAutomationManualParameterByAutomationIdAndParameterName(automationId, parameterName, json.toString());
                        }
                    }
                }
            }

            // apps tokens
            try (ResultSet results = db_.getAllAppsTokens()) {
                while (results.next()) {
                    UUID appID = db_.getUuid(results, 1);
                    String tokenValue = results.getString(2);
                    // Validation checks only tokens that isEncrypted reports, while the rewrite
                    // branch passes every token to AESencryptData; the two following token
                    // sections follow the same pattern.
                    if (validateEncryption) {
                        if (FMEEncryptionUtils.isEncrypted(tokenValue) &&
                                !FMEEncryptionUtils.AESalreadyEncryptedWithKey(tokenValue, keyAccessor)) {
                            return false;
                        }
                    } else {
                        String recryptedTokenValue = FMEEncryptionUtils.AESencryptData(tokenValue, keyAccessor);
                        db_.updateAppToken(appID, recryptedTokenValue);
                    }
                }
            }

            // automation apps tokens
            try (ResultSet results = db_.getAllAutomationAppsTokens()) {
                while (results.next()) {
                    UUID automationAppID = db_.getUuid(results, 1);
                    String tokenValue = results.getString(2);
                    if (validateEncryption) {
                        if (FMEEncryptionUtils.isEncrypted(tokenValue) &&
                                !FMEEncryptionUtils.AESalreadyEncryptedWithKey(tokenValue, keyAccessor)) {
                            return false;
                        }
                    } else {
                        String recryptedTokenValue = FMEEncryptionUtils.AESencryptData(tokenValue, keyAccessor);
                        db_.updateAutomationAppToken(automationAppID, recryptedTokenValue);
                    }
                }
            }

            // app-resources tokens
            try (ResultSet results = db_.getAllARAppsTokens()) {
                while (results.next()) {
                    UUID appID = db_.getUuid(results, 1);
                    String tokenValue = results.getString(2);
                    if (validateEncryption) {
                        if (FMEEncryptionUtils.isEncrypted(tokenValue) &&
                                !FMEEncryptionUtils.AESalreadyEncryptedWithKey(tokenValue, keyAccessor)) {
                            return false;
                        }
                    } else {
                        String recryptedTokenValue = FMEEncryptionUtils.AESencryptData(tokenValue, keyAccessor);
                        db_.updateARAppToken(appID, recryptedTokenValue);
                    }
                }
            }

            // shared resource props
            try (ResultSet rs = db_.getAllSharedResourceProps()) {
                // Shared resource properties use column 1 as the ID and column 5 as the value, the
                // same column positions as publication properties.
                while (rs.next()) {
                    final long propID = rs.getLong(1);
                    final String propValue = rs.getString(5);
                    if (validateEncryption) {
                        if (FMEEncryptionUtils.isEncrypted(propValue) &&
                                !FMEEncryptionUtils.AESalreadyEncryptedWithKey(propValue, keyAccessor)) {
                            return false;
                        }
                    } else {
                        if (FMEEncryptionUtils.isEncrypted(propValue)) {
                            db_.updateSharedResourcePropValueByID(FMEEncryptionUtils.AESencryptData(propValue, keyAccessor), propID);
                        }
                    }
                }
            }

            // recrypt Azure tenants table
            List<IFMEAzureTenant> tenants = db_.getAllAzureTenants();
            // Tenants arrive as objects, not a result set; an update builds a new tenant copying
            // every other field and replacing only the client secret.
            for (IFMEAzureTenant tenant : tenants) {
                String clientSecret = tenant.getClientSecret();
                if (validateEncryption) {
                    if (FMEEncryptionUtils.isEncrypted(clientSecret) &&
                            !FMEEncryptionUtils.AESalreadyEncryptedWithKey(clientSecret, keyAccessor)) {
                        return false;
                    }
                } else {
                    if (FMEEncryptionUtils.isEncrypted(clientSecret)) {
                        db_.updateAzureTenant(new FMEAzureTenant(tenant.getTenantId(), tenant.getName(), tenant.getIsPrimaryTenant(), tenant.getClientId(),
                                FMEEncryptionUtils.AESencryptData(clientSecret, keyAccessor), tenant.getLastSync(),
                                tenant.getSyncEnabled(), tenant.getSyncIntervalSeconds()));
                    }
                }
            }

            // encrypt remote engine table
            try (ResultSet rs = db_.getRemoteEngineInfos()) {
                while (rs.next()){
                    // The connection password is in column 5 and the engine id in column 1; an
                    // update also stamps the current time.
                    final String userpassword = rs.getString(5);
                    if (validateEncryption) {
                        if (FMEEncryptionUtils.isEncrypted(userpassword) &&
                                !FMEEncryptionUtils.AESalreadyEncryptedWithKey(userpassword, keyAccessor)) {
                            return false;
                        }
                    } else {
                        if (FMEEncryptionUtils.isEncrypted(userpassword)) {
                            db_.updateRemoteEngineConnectionPassword(FMEEncryptionUtils.AESencryptData(userpassword, keyAccessor),
                                    db_.getUuid(rs, 1), new Date());
                        }
                    }
                }
            }

            // recrypt deployment parameters
            try (ResultSet rs = db_.getAllDeploymentParameters()) {
                while (rs.next()) {
                    String name = rs.getString(2);
                    String value = rs.getString(3);
                    String json = rs.getString(4);
                    String type = new JSONObject(json).optString("type");
                    // Only deployment parameters whose JSON "type" is exactly "password" are
                    // examined; the JSON is written back unchanged.
                    if (type.equals("password")) {
                        if (validateEncryption) {
                            if (FMEEncryptionUtils.isEncrypted(value) &&
                                !FMEEncryptionUtils.AESalreadyEncryptedWithKey(value, keyAccessor)) {
                                return false;
                            }
                        } else {
                            if (FMEEncryptionUtils.isEncrypted(value)) {
                                db_.updateDeploymentParameter(name, FMEEncryptionUtils.AESencryptData(value, keyAccessor),
                                        json, new Date());
                            }
                        }
                    }
                }
            }

            // recrypt LDAP server credentials
            List<IFMELdapServer> ldapServers = db_.getAllLdapServers();
            for (IFMELdapServer ldapServer : ldapServers) {
                String searchPassword = ldapServer.getSearchPassword();
                String ssoPassword = ldapServer.getProperty(IFMELdapServer.Property.SsoPassword);
                // The search password and the SSO password are checked separately, and either one
                // failing returns false.
                if (validateEncryption) {
                    if (FMEEncryptionUtils.isEncrypted(searchPassword) &&
                            !FMEEncryptionUtils.AESalreadyEncryptedWithKey(searchPassword, keyAccessor)) {
                        return false;
                    }
                    if (FMEEncryptionUtils.isEncrypted(ssoPassword) &&
                            !FMEEncryptionUtils.AESalreadyEncryptedWithKey(ssoPassword, keyAccessor)) {
                        return false;
                    }
                } else {
                    // Each LDAP password is rewritten independently, so a server with only one
                    // encrypted password gets only that one updated.
                    if (FMEEncryptionUtils.isEncrypted(searchPassword)) {
                        db_.updateLdapServerSearchPassword(ldapServer.getId(), FMEEncryptionUtils.AESencryptData(searchPassword,
                                keyAccessor));
                    }
                    if (FMEEncryptionUtils.isEncrypted(ssoPassword)) {
                        db_.updateLdapServerProperty(ldapServer.getId(), IFMELdapServer.Property.SsoPassword.toString(),
                                FMEEncryptionUtils.AESencryptData(ssoPassword, keyAccessor));
                    }
                }
            }
            // Reached only when no section returned false, so in recrypt mode a completed pass
            // always reports true.
            return true;
        });
    }

    /**
     * A null category or name yields false. Otherwise a match needs category "FMEPUBPARAMDATA" and
     * a name that contains "PASSWORD" once upper-cased; for example, "db_Password" matches.
     */
    private boolean isPasswordPublishedParameter(String propCategory, String propName) {
        if (propCategory != null && propName != null) {
            return propCategory.equals("FMEPUBPARAMDATA") &&
                    propName.toUpperCase().contains("PASSWORD");
        }
        return false;
    }

    /**
     * Refuses a key change while the migration manager reports a running job.
     */
    private void ensureMigrationJobNotRunning() throws FMEServerException {
        if (migrationManager_.hasRunningJob()) {
            throw new FMEServerException(msgLogger_.getMessageResourceString(kResEncMgrCannotChangeKeyMigRunning));
        }
    }

    /**
     * Throws when any marker row exists, including one this node wrote itself.
     */
    private void ensureEncryptionChangeNotInProgress() throws FMEServerException {
        if (isEncryptionChangeInProgress()) {
            throw new FMEServerException(resBundle_.getMessage(kResEncMgrCannotChangeKeyWhileKeyChangeRunning));
        }
    }

    /**
     * Returns column 2 of the marker row, which is the node name stored by
     * setEncryptionChangeInProgress, or null when there is no row. SQLException is left to the
     * caller's execute wrapper.
     */
    private String getEncryptionChangeNodeHelper() throws SQLException {
        try (ResultSet rs = db_.getConfig("enc_change_in_prog")) {
            if (!rs.next())
                return null;
            return rs.getString(2);
        }

    }

    /**
     * Called only from startEncryptionChange while the database lock is held, right after the
     * marker was found absent.
     */
    private void setEncryptionChangeInProgress() throws FMEServerException {
        execute(() -> {
            db_.addConfig("enc_change_in_prog", nodeName_);
            msgLogger_.inform(kResEncMgrChangeKeyStarted, nodeName_);
        });
    }
}
