/*
 * Brings a configuration package up to the current schema version by running a chain of
 * per-version upgraders. Construction registers each upgrader in a map keyed by its trimmed base
 * version. upgrade reads the package's CONFIG_SCHEMA_VERSION property and asks getUpgraderList for
 * the chain: it looks up the upgrader for the current version, then jumps to that upgrader's
 * upgraded version, until it reaches the target. upgrade then runs the chain in order and writes
 * the final version back. A missing version property or a break in the chain throws
 * FMEServerException before any upgrader touches the package.
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.configuration.migration.IFMEConfigurationConstants;
import COM.elrolix.fmeserver.configuration.migration.IConfigurationSchemaUpgrader;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.request.MigrationRequestResource;
import COM.elrolix.fmeserver.encryption.EncryptionKeyManager;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ConfigurationUpgradeManager implements IFMEConfigurationConstants, IUtilityConstants, IFMEServerInternalConstants {
    /**
     * Latest schema version that the manager upgrades to by default; the shorter constructor
     * passes the same literal, so the two must change together.
     */
    public static final String kConfigurationSchemaVersion = "2.83";
    private final IFMEResourceBundle resBundle_;
    private final MessageLogger logger_;
    private final String schemaVersion_;
    /**
     * Registered upgraders keyed by base version, the version each one upgrades from. Registering
     * a second upgrader with the same base version replaces the first, because HashMap.put
     * overwrites the entry. Registration order does not matter, since the chain is found by lookup
     * and not by position.
     */
    private final Map<String, IConfigurationSchemaUpgrader> upgraders_ = new HashMap();

    public ConfigurationUpgradeManager(IFMEResourceBundle resourceBundle, MessageLogger messageLogger, EncryptionKeyManager encryptionKeyManager) {
        // Targets the built-in latest schema version, 2.83.
        this(resourceBundle, messageLogger, "2.83", encryptionKeyManager);
    }

    /**
     * Lets the caller pick the target version; getUpgraderList stops the chain at exactly this
     * string.
     */
    public ConfigurationUpgradeManager(IFMEResourceBundle resourceBundle, MessageLogger messageLogger, String latestSchemaVersion, EncryptionKeyManager encryptionKeyManager) {
        this.schemaVersion_ = latestSchemaVersion;
        this.resBundle_ = resourceBundle;
        this.logger_ = messageLogger;
        // Must stay after logger_ is assigned, because subscribeUpgrader logs through logger_ and
        // would hit a null reference otherwise.
        this.initUpgraders(encryptionKeyManager);
    }

    /**
     * Registers one upgrader per schema step; only the upgraders that need the key manager receive
     * it.
     */
    private void initUpgraders(EncryptionKeyManager encryptionKeyManager) {
        this.subscribeUpgrader(new UpgraderV2());
        this.subscribeUpgrader(new UpgraderV2_1());
        this.subscribeUpgrader(new UpgraderV2_2());
        this.subscribeUpgrader(new UpgraderV2_3());
        this.subscribeUpgrader(new UpgraderV2_4());
        this.subscribeUpgrader(new UpgraderV2_5());
        this.subscribeUpgrader(new UpgraderV2_6());
        this.subscribeUpgrader(new UpgraderV2_7());
        this.subscribeUpgrader(new UpgraderV2_8());
        this.subscribeUpgrader(new UpgraderV2_9());
        this.subscribeUpgrader(new UpgraderV2_10());
        this.subscribeUpgrader(new UpgraderV2_11());
        this.subscribeUpgrader(new UpgraderV2_12());
        this.subscribeUpgrader(new UpgraderV2_13());
        this.subscribeUpgrader(new UpgraderV2_14());
        this.subscribeUpgrader(new UpgraderV2_15());
        this.subscribeUpgrader(new UpgraderV2_16());
        this.subscribeUpgrader(new UpgraderV2_17());
        this.subscribeUpgrader(new UpgraderV2_18());
        this.subscribeUpgrader(new UpgraderV2_19());
        this.subscribeUpgrader(new UpgraderV2_20());
        this.subscribeUpgrader(new UpgraderV2_21());
        this.subscribeUpgrader(new UpgraderV2_22());
        this.subscribeUpgrader(new UpgraderV2_23());
        this.subscribeUpgrader(new UpgraderV2_24());
        this.subscribeUpgrader(new UpgraderV2_25());
        this.subscribeUpgrader(new UpgraderV2_26());
        this.subscribeUpgrader(new UpgraderV2_27());
        this.subscribeUpgrader(new UpgraderV2_28());
        this.subscribeUpgrader(new UpgraderV2_29());
        this.subscribeUpgrader(new UpgraderV2_30());
        this.subscribeUpgrader(new UpgraderV2_31());
        this.subscribeUpgrader(new UpgraderV2_32());
        this.subscribeUpgrader(new UpgraderV2_33());
        this.subscribeUpgrader(new UpgraderV2_34(encryptionKeyManager));
        this.subscribeUpgrader(new UpgraderV2_35(encryptionKeyManager));
        this.subscribeUpgrader(new UpgraderV2_36());
        this.subscribeUpgrader(new UpgraderV2_37());
        this.subscribeUpgrader(new UpgraderV2_38());
        this.subscribeUpgrader(new UpgraderV2_39());
        this.subscribeUpgrader(new UpgraderV2_40());
        this.subscribeUpgrader(new UpgraderV2_41());
        this.subscribeUpgrader(new UpgraderV2_42());
        this.subscribeUpgrader(new UpgraderV2_43());
        this.subscribeUpgrader(new UpgraderV2_44());
        this.subscribeUpgrader(new UpgraderV2_45());
        this.subscribeUpgrader(new UpgraderV2_46());
        this.subscribeUpgrader(new UpgraderV2_47());
        this.subscribeUpgrader(new UpgraderV2_48());
        this.subscribeUpgrader(new UpgraderV2_49());
        this.subscribeUpgrader(new UpgraderV2_50());
        this.subscribeUpgrader(new UpgraderV2_51());
        this.subscribeUpgrader(new UpgraderV2_52());
        this.subscribeUpgrader(new UpgraderV2_53());
        this.subscribeUpgrader(new UpgraderV2_54());
        this.subscribeUpgrader(new UpgraderV2_55());
        this.subscribeUpgrader(new UpgraderV2_56());
        this.subscribeUpgrader(new UpgraderV2_57());
        this.subscribeUpgrader(new UpgraderV2_58());
        this.subscribeUpgrader(new UpgraderV2_59());
        this.subscribeUpgrader(new UpgraderV2_60());
        this.subscribeUpgrader(new UpgraderV2_61());
        this.subscribeUpgrader(new UpgraderV2_62());
        this.subscribeUpgrader(new UpgraderV2_63());
        this.subscribeUpgrader(new UpgraderV2_64());
        this.subscribeUpgrader(new UpgraderV2_65());
        this.subscribeUpgrader(new UpgraderV2_66());
        this.subscribeUpgrader(new UpgraderV2_67());
        this.subscribeUpgrader(new UpgraderV2_68());
        this.subscribeUpgrader(new UpgraderV2_69());
        this.subscribeUpgrader(new UpgraderV2_70());
        this.subscribeUpgrader(new UpgraderV2_71());
        this.subscribeUpgrader(new UpgraderV2_72());
        this.subscribeUpgrader(new UpgraderV2_73());
        this.subscribeUpgrader(new UpgraderV2_74());
        this.subscribeUpgrader(new UpgraderV2_75(encryptionKeyManager));
        this.subscribeUpgrader(new UpgraderV2_76());
        this.subscribeUpgrader(new UpgraderV2_77());
        this.subscribeUpgrader(new UpgraderV2_78());
        this.subscribeUpgrader(new UpgraderV2_79());
        this.subscribeUpgrader(new UpgraderV2_80());
        this.subscribeUpgrader(new UpgraderV2_81());
        this.subscribeUpgrader(new UpgraderV2_82());
        this.subscribeUpgrader(new UpgraderV2_83());
    }

    public void subscribeUpgrader(IConfigurationSchemaUpgrader upgrader) {
        // The key is trimmed so that it matches the trimmed version read from a package in
        // upgrade; an untrimmed key could never be found.
        this.upgraders_.put(upgrader.getBaseVersion().trim(), upgrader);
        this.logger_.inform(kResMigLoadedUpgraderFile, new Object[]{upgrader.getDisplayName()});
    }

    /**
     * Upgrades the package in place and records the new schema version in its properties;
     * extractPath and resources are passed through unchanged to every upgrader.
     */
    public void upgrade(IFMEConfigurationPackage inputPkg, String extractPath, MessageLogger logger, MigrationRequestResource resources) throws FMEServerException {
        String version = inputPkg.getProperties().getProperty("CONFIG_MIGRATION", "CONFIG_SCHEMA_VERSION");
        if (version == null) {
            logger.error(kResMigLogPackageMissingSchemaVersion, new Object[0]);
            throw new FMEServerException(this.resBundle_.getMessage(kResMigPackageMissingSchemaVersion, new Object[0]));
        } else {
            version = version.trim();
            // Plain string comparison: a package already at the target is left untouched,
            // including its version property.
            if (!this.schemaVersion_.equals(version)) {
                // The whole chain is resolved before the first upgrader runs, so a missing step
                // fails without partly changing the package.
                List<IConfigurationSchemaUpgrader> upgraders = this.getUpgraderList(version, logger);
                Iterator<IConfigurationSchemaUpgrader> upgraderIterator = upgraders.iterator();

                while(upgraderIterator.hasNext()) {
                    IConfigurationSchemaUpgrader upgrader = upgraderIterator.next();
                    logger.inform(kResMigLogUpgradeApplyingTransformation, new Object[]{version, upgrader.getUpgradedVersion()});
                    upgrader.upgrade(inputPkg, extractPath, logger, resources);
                    // Tracks the version reached so far, for the next log message and for the
                    // final write-back.
                    version = upgrader.getUpgradedVersion();
                }

                // Only reached when every upgrader succeeded; if one throws, the package keeps its
                // old version property even though earlier steps may have changed it.
                inputPkg.getProperties().setProperty("CONFIG_MIGRATION", "CONFIG_SCHEMA_VERSION", version);
            }

        }
    }

    public Map<String, IConfigurationSchemaUpgrader> getUpgradersMap() {
        return Collections.unmodifiableMap(this.upgraders_);
    }

    public String getSchemaVersion() {
        return this.schemaVersion_;
    }

    // Follows the chain of upgraders from the given version up to the current schema version.
    private List<IConfigurationSchemaUpgrader> getUpgraderList(String version, MessageLogger logger) throws FMEServerException {
        List<IConfigurationSchemaUpgrader> upgraders = new ArrayList();

        String initialVersion;
        // Example: a package at "2.27" adds the upgrader keyed "2.27" (upgrading to 2.28), then
        // the one keyed "2.28" (upgrading to 2.29), and so on until the version equals
        // schemaVersion_. The update expression runs only after the containsKey check in the body
        // has passed.
        for(initialVersion = version; !version.equals(this.schemaVersion_); version = this.upgraders_.get(version).getUpgradedVersion()) {
            if (!this.upgraders_.containsKey(version)) {
                // The message names the starting version, the target, and the version at which the
                // chain broke.
                logger.error(kResMigLogUnableToUpgradeToLatest, new Object[]{initialVersion, this.schemaVersion_, version});
                throw new FMEServerException(this.resBundle_.getMessage(kResMigUnableToUpgradeToLatest, new Object[]{initialVersion, this.schemaVersion_, version}));
            }

            IConfigurationSchemaUpgrader upgrader = this.upgraders_.get(version);
            upgraders.add(upgrader);
        }

        return upgraders;
    }
}
