/*
 * Manages the server's encryption key file and the steps of changing keys. init reads KEY_PATH and
 * NODE_NAME, makes sure the key directory exists, and builds a repository file system that streams
 * the key file over sockets. A key change starts with startEncryptionChange and ends with
 * endEncryptionChange, which write and delete an "enc_change_in_prog" config row holding the node
 * name. uploadKeyFile, generateKey and changeToSystemMode throw unless that row names this node
 * and no migration job runs. recrypt re-encrypts and validates encrypted database values with the
 * key file's keys, and refreshKey tells other server components to reload the key.
 */
package COM.elrolix.fmeserver.encryption;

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
import COM.elrolix.fmeserver.configuration.migration.IMigrationManager;
import COM.elrolix.fmeserver.configuration.migration.MigrationJobHandler;
import COM.elrolix.fmeserver.database.DatabaseLock;
import COM.elrolix.fmeserver.database.FMEServerDBAccess;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.namedconnection.NamedConnectionManager;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.io.File;
import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

public class EncryptionManager extends FMEServerManagerBase implements IEncryptionManager, IFMEEncryptionConstants, IFMEServerInternalConstants
{
    /**
     * Name of the database lock that serializes the start of a key change across nodes.
     */
    private static final String kEncChangeLockKey = "enc_change_operation";
    /**
     * Kept from init so that recrypt can initialize its NamedConnectionManager and refreshKey can
     * open internal sessions.
     */
    private Properties configProperties_;
    /**
     * Full path of the key file, set by init. Every method that tests or reads the key file
     * depends on init having reached that point.
     */
    private String keyFilePath;
    /**
     * Injected accessor that refreshKey reloads. getKeys and recrypt do not use it; they build
     * their own accessor over the key file for each call.
     */
    private IFMEEncryptionKeyAccessor keyAccessor_;
    private RepositoryFileSystem repFileSys_ = null;
    private IMigrationManager migrationManager_;
    private MigrationJobHandler migrationJobHandler_;
    /**
     * This node's name. It is stored in the in-progress row and compared with that row, so only
     * the node that started a change can act on it or end it.
     */
    private String nodeName_;

    /**
     * Only stores collaborators. init must run before any other method, because the key path, node
     * name and file system are set there.
     */
    public EncryptionManager(final FMEServerDBAccess db, final IFMEAuthorizationProvider authorizationProvider, final MessageLogger messageLogger, final IFMEResourceBundle resourceBundle, final IFMEEncryptionKeyAccessor keyAccessor, final IMigrationManager migrationManager, final MigrationJobHandler migrationJobHandler) {
        super(db, messageLogger, resourceBundle, authorizationProvider);
        keyAccessor_ = keyAccessor;
        migrationManager_ = migrationManager;
        migrationJobHandler_ = migrationJobHandler;
    }

    /**
     * Reports failure by logging and returning false instead of throwing. This covers missing
     * properties, a failed base init, and I/O or server errors.
     */
    public boolean init(final Properties configProperties, final String resourcePath) {
        msgLogger_.inform(409403, new Object[0]);
        if (!super.init(configProperties)) {
            return false;
        }
        configProperties_ = configProperties;
        try {
            // KEY_PATH is required, and init stops before touching the file system when it is
            // absent.
            final String keyPath = configProperties.getProperty("KEY_PATH");
            if (keyPath == null) {
                msgLogger_.error(409401, new Object[] { "KEY_PATH" });
                return false;
            }
            // NODE_NAME is required because the in-progress marker records which node started a
            // key change.
            nodeName_ = configProperties.getProperty("NODE_NAME");

            if (nodeName_ == null) {
                msgLogger_.error(401805, new Object[] { "NODE_NAME" });
                return false;
            }

            // Only the last directory is created. Files.createDirectory throws IOException when a
            // parent is missing, and the catch below turns that into a false return.
            if (!Files.exists(Paths.get(keyPath))) {
                msgLogger_.warn(409402, new Object[] { keyPath });
                Files.createDirectory(Paths.get(keyPath));
            }
            // The key file has a fixed name inside KEY_PATH. For example, a KEY_PATH of /data/keys
            // with a "/" separator gives /data/keys/fme_server.jceks.
            keyFilePath = keyPath + File.separator + "fme_server.jceks";
            if (!super.init(configProperties)) {
                return false;
            }
            // The channel helper and repository file system are rooted at the key directory.
            // downloadKeyFile and uploadKeyFile use them to move the file over a socket.
            final FMEServerTCPIPChannel channelHelper = new FMEServerTCPIPChannel(new FMEServerResourceHelper(resBundle_.getLocale(), resourcePath));
            channelHelper.init(null, null);
            repFileSys_ = new RepositoryFileSystem(resBundle_, msgLogger_, channelHelper, keyPath, configProperties);
            repFileSys_.init(null);
            msgLogger_.inform(409404, new Object[0]);
        }
        catch (FMEServerException | IOException e) {
            msgLogger_.error(e.getLocalizedMessage());
            return false;
        }
        return true;
    }

    /**
     * The mode depends only on whether the key file exists: RESTRICTED when it does, SECURE when
     * it does not. Deleting the file in recrypt therefore switches the reported mode to SECURE.
     */
    @Override
    public IFMEEncryptionInfo getInfo() {
        if (Files.exists(Paths.get(keyFilePath))) {
            return new FMEEncryptionInfo(FMEEncryptionMode.RESTRICTED);
        }
        return new FMEEncryptionInfo(FMEEncryptionMode.SECURE);
    }

    /**
     * Opens a new file accessor on each call so the list reflects the file as it is now. Each
     * entry carries the key name, its encryption flag and true as the third flag.
     */
    @Override
    public List<IFMEEncryptionKeyInfo> getKeys() throws FMEServerException {
        final List<IFMEEncryptionKeyInfo> keyInfos = new ArrayList<IFMEEncryptionKeyInfo>();
        FMEEncryptionKeyAccessorFile keyAccessor;
        try {
            keyAccessor = new FMEEncryptionKeyAccessorFile(keyFilePath, "");
        }
        catch (FMEEncryptionException e) {
            throw new FMEServerException(e);
        }
        for (final FMEEncryptionKey key : keyAccessor.getAllKeys()) {
            keyInfos.add(new FMEEncryptionKeyInfo(key.getName(), key.getUsedForEncryption(), true));
        }
        return keyInfos;
    }

    /**
     * Streams the live key file to the client, with CRC checking if requested. When no key file
     * exists it logs and throws a NOT_FOUND exception.
     */
    @Override
    public void downloadKeyFile(final SocketChannel channel, final boolean enableFileCRCChecking) throws FMEServerException {
        msgLogger_.inform(409405, new Object[0]);
        if (Files.exists(Paths.get(keyFilePath))) {
            repFileSys_.sendFile(channel, keyFilePath, enableFileCRCChecking);
            return;
        }
        msgLogger_.error(409406, new Object[0]);
        throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, msgLogger_.getMessageResourceString(409406));
    }

    /**
     * Receives a key file into a sibling ".upload" file, so a bad upload never replaces the live
     * file. It checks that at least one uploaded key is marked for encryption, merges in the
     * existing keys, then moves the result over the live file. For example, an upload of {B
     * (encrypt)} over existing {A (encrypt)} gives {B encrypt, A decrypt-only}. If A is both
     * uploaded and existing, only the uploaded A is kept.
     */
    @Override
    public void uploadKeyFile(final SocketChannel channel, final boolean enableFileCRCChecking) throws FMEServerException {
        // The node must own the current key change and no migration job may be running; otherwise
        // nothing is received.
        ensureMigrationJobNotRunning();
        ensureEncryptionStartedOnThisNode();
        msgLogger_.inform(409407, new Object[0]);
        final String tmpKeyFilePath = keyFilePath + ".upload";
        try {
            try {
                repFileSys_.receiveFile(channel, tmpKeyFilePath, enableFileCRCChecking);
                boolean valid = false;

                final List<String> uploadedKeyNames = new ArrayList<String>();
                final List<FMEEncryptionKey> uploadedKeys = FMEEncryptionKeyFile.read(tmpKeyFilePath, "");
                for (final FMEEncryptionKey key : uploadedKeys) {
                    uploadedKeyNames.add(key.getName());
                    if (key.getUsedForEncryption()) {
                        valid = true;
                    }
                }
                // An upload with no encryption key is rejected before the live file is read or
                // changed.
                if (!valid) {
                    msgLogger_.error(409408, new Object[0]);
                    throw new FMEServerException(msgLogger_.getMessageResourceString(409408));
                }
                List<FMEEncryptionKey> existingKeys;
                if (Files.exists(Paths.get(keyFilePath))) {
                    msgLogger_.inform(409409, new Object[0]);
                    existingKeys = FMEEncryptionKeyFile.read(keyFilePath, "");
                }
                else {
                    msgLogger_.inform(409410, new Object[0]);
                    existingKeys = new ArrayList<FMEEncryptionKey>();
                }
                msgLogger_.inform(409411, new Object[0]);
                // Keep existing keys for decryption only; uploaded keys with the same name take precedence
                for (final FMEEncryptionKey existingKey : existingKeys) {
                    // Existing keys are demoted so that only uploaded keys can encrypt. Old keys
                    // stay available to decrypt values that recrypt has not yet rewritten.
                    existingKey.setUsedForEncryption(false);
                    final String existingKeyName = existingKey.getName();
                    msgLogger_.inform(409412, new Object[] { existingKeyName });
                    if (!uploadedKeyNames.contains(existingKey.getName())) {
                        uploadedKeys.add(existingKey);
                        msgLogger_.inform(409413, new Object[] { existingKeyName });
                    }
                    else {
                        msgLogger_.inform(409414, new Object[] { existingKeyName });
                    }
                }
                // The merged list is written back to the temporary file, and the move below then
                // replaces the live file with it.
                FMEEncryptionKeyFile.write(tmpKeyFilePath, "", uploadedKeys);
                msgLogger_.inform(409415, new Object[0]);
                FMEEncryptionFiles.move(tmpKeyFilePath, keyFilePath);
                msgLogger_.inform(409416, new Object[0]);
            }
            catch (Exception e) {
                msgLogger_.error(e.getLocalizedMessage());
                msgLogger_.logStackTrace(e);
                throw new FMEServerException(e);
            }
        }
        finally {
            try {
                // Removes the temporary file on every path. After a successful move nothing is
                // left to delete. If deletion throws, that exception replaces any exception from
                // the try block.
                FMEEncryptionFiles.deleteIfExists(tmpKeyFilePath);
            }
            catch (FMEEncryptionException e) {
                throw new FMEServerException(e);
            }
        }
    }

    /**
     * Adds a new key to the key file through FMEEncryptionKeyFile.createNewKey. It has the same
     * ownership and migration preconditions as an upload.
     */
    @Override
    public void generateKey() throws FMEServerException {
        ensureMigrationJobNotRunning();
        ensureEncryptionStartedOnThisNode();
        msgLogger_.inform(409419, new Object[0]);
        try {
            FMEEncryptionKeyFile.createNewKey(keyFilePath, "", "");
            msgLogger_.inform(409420, new Object[0]);
        }
        catch (Exception e) {
            msgLogger_.error(e.getLocalizedMessage());
            msgLogger_.logStackTrace(e);
            throw new FMEServerException(e);
        }
    }

    /**
     * Rewrites an existing key file through createWithSystemKey. When no key file exists, it only
     * logs and returns without error.
     */
    @Override
    public void changeToSystemMode() throws FMEServerException {
        ensureMigrationJobNotRunning();
        ensureEncryptionStartedOnThisNode();
        msgLogger_.inform(409421, new Object[0]);
        if (Files.exists(Paths.get(keyFilePath))) {
            try {
                FMEEncryptionKeyFile.createWithSystemKey(keyFilePath, "", "");
                msgLogger_.inform(409422, new Object[0]);
            }
            catch (Exception e) {
                msgLogger_.error(e.getLocalizedMessage());
                msgLogger_.logStackTrace(e);
                throw new FMEServerException(e);
            }
        }
        else {
            msgLogger_.inform(409423, new Object[0]);
        }
    }

    /**
     * The first flag is false while a key change is marked in progress and true when idle.
     */
    @Override
    public IFMEEncryptionStatus getStatus() throws FMEServerException {
        if (isEncryptionChangeInProgress()) {
            return new FMEEncryptionStatus(false, "In Progress");
        }
        return new FMEEncryptionStatus(true, "Idle");
    }

    /**
     * Does nothing when no key file exists. Otherwise it re-encrypts server-database values and
     * named connections with the keys in the file, then repeats re-encrypt-and-validate until both
     * pass or 5 rounds have run. For example, if validation first passes in round 3, the loop
     * stops with valid true. If all 5 rounds fail, it throws 409435 and leaves the key file as it
     * is.
     */
    @Override
    public void recrypt(final boolean removeKeyFile) throws FMEServerException {
        if (!Files.exists(Paths.get(keyFilePath))) {
            return;
        }
        msgLogger_.inform(409417, new Object[0]);
        msgLogger_.inform(409424, new Object[0]);
        FMEEncryptionKeyAccessorFile keyAccessor;
        try {
            keyAccessor = new FMEEncryptionKeyAccessorFile(keyFilePath, "");
        }
        catch (FMEEncryptionException e) {
            msgLogger_.error(e.getLocalizedMessage());
            throw new FMEServerException(e);
        }
        // A separate NamedConnectionManager handles named connections. If it cannot initialize
        // from the stored config, recrypt throws before any value is rewritten.
        final NamedConnectionManager namedConnectionMgr = new NamedConnectionManager(db_, authorizationProvider_, msgLogger_, resBundle_);
        if (!namedConnectionMgr.init(configProperties_)) {
            msgLogger_.error(408902, new Object[0]);
            throw new FMEServerException(msgLogger_.getMessageResourceString(408902));
        }
        msgLogger_.inform(409426, new Object[0]);
        // A first re-encryption pass of both stores runs before the validation loop.
        recrypt(false, keyAccessor);
        msgLogger_.inform(409427, new Object[0]);
        namedConnectionMgr.recrypt(false);
        msgLogger_.inform(409428, new Object[0]);
        final int kNumRetries = 5;
        int numRetries = 0;
        boolean valid;
        // Re-encrypt and then validate, retrying until everything uses the current key
        do {
            recrypt(false, keyAccessor);
            msgLogger_.inform(409429, new Object[0]);
            namedConnectionMgr.recrypt(false);
            msgLogger_.inform(409430, new Object[0]);
            final boolean serverDBValid = recrypt(true, keyAccessor);
            msgLogger_.inform(409431, new Object[] { serverDBValid });
            final boolean ncValid = namedConnectionMgr.recrypt(true);
            msgLogger_.inform(409432, new Object[] { ncValid });
            // A round succeeds only if both the server database and the named connections
            // validate.
            valid = (serverDBValid && ncValid);
            ++numRetries;
        } while (!valid && numRetries < 5);
        if (valid) {
            try {
                msgLogger_.inform(409433, new Object[0]);
                // The key file is compacted only after every value validates against the current
                // key.
                FMEEncryptionKeyFile.compact(keyFilePath, "");
                msgLogger_.inform(409434, new Object[0]);
            }
            catch (Exception e) {
                msgLogger_.error(e.getLocalizedMessage());
                msgLogger_.logStackTrace(e);
                throw new FMEServerException(e);
            }
            // When requested, the key file is deleted after compaction. getInfo then reports
            // SECURE.
            if (removeKeyFile) {
                try {
                    FMEEncryptionFiles.deleteIfExists(keyFilePath);
                }
                catch (FMEEncryptionException e) {
                    throw new FMEServerException(e);
                }
            }
            msgLogger_.inform(409418, new Object[0]);
        }
        else {
            msgLogger_.inform(409435, new Object[0]);
            throw new FMEServerException(msgLogger_.getMessageResourceString(409435));
        }
    }

    /**
     * Asks each internal session to reload. Core and connection sessions refresh their runtime,
     * and the relayer, notifier and shared-resource sessions refresh key and proxy. Each session
     * is closed before the next opens. It then reloads the injected accessor and the migration job
     * handler, and waits two seconds. An exception from any step stops all later steps.
     */
    @Override
    public void refreshKey() throws FMEServerException {
        msgLogger_.inform(409425, new Object[0]);
        try (final IFMEServerInternalSession session = FMEServerInternalSessionManager.getCoreSession(configProperties_)) {
            session.refreshRuntime();
        }
        try (final IFMEServerInternalSession session = FMEServerInternalSessionManager.getConnectionSession(configProperties_)) {
            session.refreshRuntime();
        }
        try (final IFMEServerInternalSession session = FMEServerInternalSessionManager.getRelayerSession(configProperties_)) {
            session.refreshEncryptionKeyAndProxy();
        }
        try (final IFMEServerInternalSession session = FMEServerInternalSessionManager.getNotifierSession(configProperties_)) {
            session.refreshEncryptionKeyAndProxy();
        }
        try (final IFMEServerInternalSession session = FMEServerInternalSessionManager.getSharedResourceSession(configProperties_)) {
            session.refreshEncryptionKeyAndProxy();
        }
        try {
            keyAccessor_.refresh();
        }
        catch (FMEEncryptionException e) {
            throw new FMEServerException(e);
        }
        migrationJobHandler_.refreshEncryptionKey();
        try {
            // The two-second pause ignores interruption and any other exception.
            Thread.sleep(2000L);
        }
        catch (Exception ex) {}
    }

    /**
     * Marks a key change as started by this node. The marker row stores nodeName_, which the
     * change operations and endEncryptionChange check.
     */
    @Override
    public void startEncryptionChange() throws FMEServerException {
        ensureMigrationJobNotRunning();
        ensureEncryptionChangeNotInProgress();
        // The in-progress check runs before the lock is taken and again once it is held. The lock
        // guards the second check and writing the marker, and it is released in the finally block
        // on every path, including when it could not be acquired.
        final DatabaseLock lock = DatabaseLock.createDatabaseLockWithExpiryTime(db_, resBundle_, msgLogger_, "enc_change_operation", 1000);
        try {
            // Failing to acquire the lock becomes an FMEServerException, and the finally block
            // still releases the lock.
            if (!lock.acquire()) {
                throw new FMEServerException(msgLogger_.getMessage(409441, new Object[0]));
            }
            ensureEncryptionChangeNotInProgress();
            setEncryptionChangeInProgress();
        }
        catch (InterruptedException e) {
            throw new FMEServerException(resBundle_.getMessage(409442, new Object[] { e.getLocalizedMessage() }));
        }
        finally {
            lock.release();
        }
    }

    /**
     * Runs in one transaction. With no marker it returns quietly, so repeated calls are harmless.
     * A marker from another node causes a throw, and only this node's own marker is deleted.
     */
    @Override
    public void endEncryptionChange() throws FMEServerException {
        this.execute((ManagerBase.TransactionWithoutReturn) () -> {
            final String encChangeNodeName = this.getEncryptionChangeNodeHelper();
            if (encChangeNodeName == null) {
                return;
            }
            else if (!encChangeNodeName.equals(this.nodeName_)) {
                throw new FMEServerException(this.resBundle_.getMessage(409443, new Object[] { encChangeNodeName, this.nodeName_ }));
            }
            else {
                this.db_.deleteConfig("enc_change_in_prog");
                this.msgLogger_.inform(409444, new Object[] { this.nodeName_ });
                return;
            }
        });
    }

    /**
     * Returns true when any row exists for the in-progress key. The result set is closed so that a
     * close failure is attached as suppressed to an earlier exception rather than hiding it.
     */
    @Override
    public boolean isEncryptionChangeInProgress() throws FMEServerException {
        return (Boolean) this.execute((ManagerBase.Transaction) () -> {
            final ResultSet rs = this.db_.getConfig("enc_change_in_prog");
            Throwable e = null;
            try {
                return rs.next();
            }
            catch (Throwable e1) {
                e = e1;
                throw e1;
            }
            finally {
                if (rs != null) {
                    if (e != null) {
                        try {
                            rs.close();
                        } catch (Throwable e1) {
                            e.addSuppressed(e1);
                        }
                    }
                    else {
                        rs.close();
                    }
                }
            }
        });
    }

    /**
     * Works in two modes inside one transaction. With validateEncryption true it writes nothing
     * and returns false at the first value that is encrypted but not with the accessor's key;
     * unencrypted values pass. With false it re-encrypts each encrypted value and writes it back.
     * Sources, in order: config properties, the version-control token, subscription properties,
     * publication properties and automation encrypted parameters.
     */
    private boolean recrypt(final boolean validateEncryption, final IFMEEncryptionKeyAccessor keyAccessor) throws FMEServerException {
        return (Boolean) this.execute((ManagerBase.Transaction) () -> {
            final ResultSet rs = this.db_.getAllConfigProps();
            // Same close pattern as isEncryptionChangeInProgress: the first exception wins and a
            // close failure is added as suppressed.
            Throwable e = null;
            try {
                while (rs.next()) {
                    final String propKey = rs.getString(1);
                    String propValue = rs.getString(2);
                    if (validateEncryption) {
                        if (FMEEncryptionUtils.isEncrypted(propValue) && !FMEEncryptionUtils.AESalreadyEncryptedWithKey(propValue, keyAccessor)) {
                            return false;
                        }
                    }
                    else if (FMEEncryptionUtils.isEncrypted(propValue)) {
                        propValue = FMEEncryptionUtils.AESencryptData(propValue, keyAccessor);
                        this.db_.updateConfigProp(propKey, propValue);
                    }
                }
            }
            catch (Throwable e1) {
                e = e1;
                throw e1;
            }
            finally {
                if (rs != null) {
                    if (e != null) {
                        try {
                            rs.close();
                        }
                        catch (Throwable e1) {
                            e.addSuppressed(e1);
                        }
                    }
                    else {
                        rs.close();
                    }
                }
            }
            final ResultSet versionControl = this.db_.getVersionControl();
            Throwable e1 = null;
            try {
                // Only the first version-control row is read; any further rows are ignored.
                if (versionControl.next()) {
                    final String remoteUrl = versionControl.getString(1);
                    final String remoteToken = versionControl.getString(2);
                    final boolean isEnabled = versionControl.getBoolean(3);
                    if (!validateEncryption) {
                        if (FMEEncryptionUtils.isEncrypted(remoteToken)) {
                            final String encryptedToken = FMEEncryptionUtils.AESencryptData(remoteToken, keyAccessor);
                            this.db_.updateVersionControl(remoteUrl, encryptedToken, isEnabled);
                        }
                    }
                    else if (FMEEncryptionUtils.isEncrypted(remoteToken) && !FMEEncryptionUtils.AESalreadyEncryptedWithKey(remoteToken, keyAccessor)) {
                        return false;
                    }
                }
            }
            catch (Throwable e2) {
                e1 = e2;
                throw e2;
            }
            finally {
                if (versionControl != null) {
                    if (e1 != null) {
                        try {
                            versionControl.close();
                        }
                        catch (Throwable e2) {
                            e1.addSuppressed(e2);
                        }
                    }
                    else {
                        versionControl.close();
                    }
                }
            }
            final ResultSet subscriptionProps = this.db_.getSubscriptionProps();
            Throwable e2 = null;
            try {
                while (subscriptionProps.next()) {
                    final long subscriptionPropID = subscriptionProps.getLong(1);
                    final String propCategory = subscriptionProps.getString(3);
                    final String propName = subscriptionProps.getString(4);
                    String propValue = subscriptionProps.getString(5);
                    // Password published parameters are skipped in both modes. For example,
                    // category FMEPUBPARAMDATA with name db_password (upper-cased DB_PASSWORD) is
                    // skipped, while the name user is not.
                    if (this.isPasswordPublishedParameter(propCategory, propName)) {
                        continue;
                    }
                    if (validateEncryption) {
                        if (FMEEncryptionUtils.isEncrypted(propValue) && !FMEEncryptionUtils.AESalreadyEncryptedWithKey(propValue, keyAccessor)) {
                            return false;
                        }
                    }
                    else {
                        if (!FMEEncryptionUtils.isEncrypted(propValue)) {
                            continue;
                        }
                        propValue = FMEEncryptionUtils.AESencryptData(propValue, keyAccessor);
                        this.db_.updateSubscriptionPropValueByID(propValue, subscriptionPropID);
                    }
                }
            }
            catch (Throwable e3) {
                e2 = e3;
                throw e3;
            }
            finally {
                if (subscriptionProps != null) {
                    if (e2 != null) {
                        try {
                            subscriptionProps.close();
                        }
                        catch (Throwable e3) {
                            e2.addSuppressed(e3);
                        }
                    }
                    else {
                        subscriptionProps.close();
                    }
                }
            }
            final ResultSet publicationProps = this.db_.getPublicationProps();
            Throwable e3 = null;
            try {
                while (publicationProps.next()) {
                    final long publicationPropID = publicationProps.getLong(1);
                    // Only the ID and the value column are read from publication properties.
                    // Unlike subscriptions, no parameter is skipped.
                    String propValue = publicationProps.getString(5);
                    if (validateEncryption) {
                        if (FMEEncryptionUtils.isEncrypted(propValue) && !FMEEncryptionUtils.AESalreadyEncryptedWithKey(propValue, keyAccessor)) {
                            return false;
                        }
                    }
                    else {
                        if (!FMEEncryptionUtils.isEncrypted(propValue)) {
                            continue;
                        }
                        propValue = FMEEncryptionUtils.AESencryptData(propValue, keyAccessor);
                        this.db_.updatePublicationPropValueByID(propValue, publicationPropID);
                    }
                }
            }
            catch (Throwable e4) {
                e3 = e4;
                throw e4;
            }
            finally {
                if (publicationProps != null) {
                    if (e3 != null) {
                        try {
                            publicationProps.close();
                        }
                        catch (Throwable e4) {
                            e3.addSuppressed(e4);
                        }
                    }
                    else {
                        publicationProps.close();
                    }
                }
            }
            final ResultSet results = this.db_.getAllAutomationEncryptedParameters();
            Throwable e4 = null;
            try {
                while (results.next()) {
                    final String value = results.getString(4);
                    // Automation parameter values have no isEncrypted check. Validation fails for
                    // any value not encrypted with the accessor's key, and re-encryption rewrites
                    // every row by id, node id and name.
                    if (validateEncryption) {
                        if (FMEEncryptionUtils.AESalreadyEncryptedWithKey(value, keyAccessor)) {
                            continue;
                        }
                        return false;
                    }
                    else {
                        final UUID id = this.db_.getUuid(results, 1);
                        final UUID nodeId = this.db_.getUuid(results, 2);
                        final String name = results.getString(3);
                        final String newValue = FMEEncryptionUtils.AESencryptData(value, keyAccessor);
                        this.db_.updateAutomationEncryptedParameter(id, nodeId, name, newValue);
                    }
                }
            }
            catch (Throwable e5) {
                e4 = e5;
                throw e5;
            }
            finally {
                if (results != null) {
                    if (e4 != null) {
                        try {
                            results.close();
                        }
                        catch (Throwable e5) {
                            e4.addSuppressed(e5);
                        }
                    }
                    else {
                        results.close();
                    }
                }
            }
            // Reached only when every source validated in check mode, or once all rewrites were
            // issued in re-encrypt mode.
            return true;
        });
    }

    /**
     * Null-safe. The category must equal FMEPUBPARAMDATA exactly, while PASSWORD is matched
     * anywhere in the name, ignoring case.
     */
    private boolean isPasswordPublishedParameter(final String propCategory, final String propName) {
        return propCategory != null && propName != null && propCategory.equals("FMEPUBPARAMDATA") && propName.toUpperCase().contains("PASSWORD");
    }

    /**
     * Blocks changes to keys while the migration manager reports a running job, and throws message
     * 409439.
     */
    private void ensureMigrationJobNotRunning() throws FMEServerException {
        if (this.migrationManager_.hasRunningJob()) {
            throw new FMEServerException(this.msgLogger_.getMessageResourceString(409439));
        }
    }

    /**
     * Throws 409440 when a key change is already marked. startEncryptionChange calls it both
     * before and after taking the lock.
     */
    private void ensureEncryptionChangeNotInProgress() throws FMEServerException {
        if (this.isEncryptionChangeInProgress()) {
            throw new FMEServerException(this.resBundle_.getMessage(409440, new Object[0]));
        }
    }

    /**
     * Throws 409446 when no key change is marked, or 409447 with the owner's name when another
     * node started it.
     */
    private void ensureEncryptionStartedOnThisNode() throws FMEServerException {
        this.execute((ManagerBase.TransactionWithoutReturn) () -> {
            final String encChangeNodeName = this.getEncryptionChangeNodeHelper();
            if (encChangeNodeName == null) {
                throw new FMEServerException(this.resBundle_.getMessage(409446, new Object[0]));
            }
            else if (!encChangeNodeName.equals(this.nodeName_)) {
                throw new FMEServerException(this.resBundle_.getMessage(409447, new Object[] { encChangeNodeName }));
            }
        });
    }

    /**
     * Reads the owning node name from the second column of the marker row, or null when there is
     * no row. It has no transaction of its own, so callers run it inside execute.
     */
    private String getEncryptionChangeNodeHelper() throws SQLException {
        final ResultSet rs = this.db_.getConfig("enc_change_in_prog");
        Throwable e = null;
        try {
            if (!rs.next()) {
                return null;
            }
            return rs.getString(2);
        }
        catch (Throwable e1) {
            e = e1;
            throw e1;
        }
        finally {
            if (rs != null) {
                if (e != null) {
                    try {
                        rs.close();
                    } catch (Throwable e1) {
                        e.addSuppressed(e1);
                    }
                }
                else {
                    rs.close();
                }
            }
        }
    }

    /**
     * Writes the marker row with this node's name in its own transaction. startEncryptionChange
     * calls it only while holding the lock, after checking again that no marker exists.
     */
    private void setEncryptionChangeInProgress() throws FMEServerException {
        this.execute((ManagerBase.TransactionWithoutReturn) () -> {
            this.db_.addConfig("enc_change_in_prog", this.nodeName_);
            this.msgLogger_.inform(409445, new Object[] { this.nodeName_ });
        });
    }
}
