/*
 * Upgrades a migration package's configuration schema step by step until it reaches the latest
 * version. Each registered upgrader converts one base version into its next version, and upgraders
 * are keyed by that base version. upgrade() reads the package's version and walks the
 * base-to-upgraded links to build the whole chain of steps first. It then runs those steps in
 * order and writes the final version back into the package properties. The registry is filled
 * once, by the constructor, and can be read through an unmodifiable view.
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
import java.util.List;
import java.util.Map;

public class ConfigurationUpgradeManager implements IFMEConfigurationConstants, IUtilityConstants, IFMEServerInternalConstants {

  /**
   * Default target version used by the three-argument constructor. It is the version produced by
   * the last upgrader registered below.
   */
  public static final String kConfigurationSchemaVersion = "2.55";

  private final IFMEResourceBundle resBundle_;
  private final MessageLogger logger_;
  private final String schemaVersion_;

  /**
   * Keyed by each upgrader's trimmed base version. Registering a second upgrader with the same
   * base version replaces the first.
   */
  private final Map<String, IConfigurationSchemaUpgrader> upgraders_ = new HashMap<>();

  public ConfigurationUpgradeManager(IFMEResourceBundle resourceBundle,
                                     MessageLogger messageLogger,
                                     EncryptionKeyManager encryptionKeyManager) {
    this(resourceBundle, messageLogger, kConfigurationSchemaVersion, encryptionKeyManager);
  }

  public ConfigurationUpgradeManager(IFMEResourceBundle resourceBundle,
                                     MessageLogger messageLogger,
                                     String latestSchemaVersion,
                                     EncryptionKeyManager encryptionKeyManager) {
    // logger_ must be assigned before initUpgraders runs, because subscribeUpgrader logs every
    // registration through it.
    schemaVersion_ = latestSchemaVersion;
    resBundle_ = resourceBundle;
    logger_ = messageLogger;
    initUpgraders(encryptionKeyManager);
  }

  /**
   * Registration order does not affect the result, since upgrades are chained by version lookup
   * rather than by list position. Only two of the upgraders receive the encryption key manager.
   */
  private void initUpgraders(EncryptionKeyManager encryptionKeyManager) {
    subscribeUpgrader(new UpgraderV2());
    subscribeUpgrader(new UpgraderV2_1());
    subscribeUpgrader(new UpgraderV2_2());
    subscribeUpgrader(new UpgraderV2_3());
    subscribeUpgrader(new UpgraderV2_4());
    subscribeUpgrader(new UpgraderV2_5());
    subscribeUpgrader(new UpgraderV2_6());
    subscribeUpgrader(new UpgraderV2_7());
    subscribeUpgrader(new UpgraderV2_8());
    subscribeUpgrader(new UpgraderV2_9());
    subscribeUpgrader(new UpgraderV2_10());
    subscribeUpgrader(new UpgraderV2_11());
    subscribeUpgrader(new UpgraderV2_12());
    subscribeUpgrader(new UpgraderV2_13());
    subscribeUpgrader(new UpgraderV2_14());
    subscribeUpgrader(new UpgraderV2_15());
    subscribeUpgrader(new UpgraderV2_16());
    subscribeUpgrader(new UpgraderV2_17());
    subscribeUpgrader(new UpgraderV2_18());
    subscribeUpgrader(new UpgraderV2_19());
    subscribeUpgrader(new UpgraderV2_20());
    subscribeUpgrader(new UpgraderV2_21());
    subscribeUpgrader(new UpgraderV2_22());
    subscribeUpgrader(new UpgraderV2_23());
    subscribeUpgrader(new UpgraderV2_24());
    subscribeUpgrader(new UpgraderV2_25());
    subscribeUpgrader(new UpgraderV2_26());
    subscribeUpgrader(new UpgraderV2_27());
    subscribeUpgrader(new UpgraderV2_28());
    subscribeUpgrader(new UpgraderV2_29());
    subscribeUpgrader(new UpgraderV2_30());
    subscribeUpgrader(new UpgraderV2_31());
    subscribeUpgrader(new UpgraderV2_32());
    subscribeUpgrader(new UpgraderV2_33());
    subscribeUpgrader(new UpgraderV2_34(encryptionKeyManager));
    subscribeUpgrader(new UpgraderV2_35(encryptionKeyManager));
    subscribeUpgrader(new UpgraderV2_36());
    subscribeUpgrader(new UpgraderV2_37());
    subscribeUpgrader(new UpgraderV2_38());
    subscribeUpgrader(new UpgraderV2_39());
    subscribeUpgrader(new UpgraderV2_40());
    subscribeUpgrader(new UpgraderV2_41());
    subscribeUpgrader(new UpgraderV2_42());
    subscribeUpgrader(new UpgraderV2_43());
    subscribeUpgrader(new UpgraderV2_44());
    subscribeUpgrader(new UpgraderV2_45());
    subscribeUpgrader(new UpgraderV2_46());
    subscribeUpgrader(new UpgraderV2_47());
    subscribeUpgrader(new UpgraderV2_48());
    subscribeUpgrader(new UpgraderV2_49());
    subscribeUpgrader(new UpgraderV2_50());
    subscribeUpgrader(new UpgraderV2_51());
    subscribeUpgrader(new UpgraderV2_52());
    subscribeUpgrader(new UpgraderV2_53());
    subscribeUpgrader(new UpgraderV2_54());
    subscribeUpgrader(new UpgraderV2_55());
  }

  /**
   * Trims the base version before using it as the key, so an upgrader whose base version has
   * surrounding spaces still matches a trimmed package version.
   */
  public void subscribeUpgrader(IConfigurationSchemaUpgrader upgrader) {
    upgraders_.put(upgrader.getBaseVersion().trim(), upgrader);
    logger_.inform(408405, new Object[]{upgrader.getDisplayName()});
  }

  /**
   * Progress and errors for this run go to the logger passed in, not to the one given to the
   * constructor.
   */
  public void upgrade(IFMEConfigurationPackage inputPkg,
                      String extractPath,
                      MessageLogger logger,
                      MigrationRequestResource resources) throws FMEServerException {
    // The schema version is read from the CONFIG_SCHEMA_VERSION property in the CONFIG_MIGRATION
    // section. A package without that property is rejected before any change is made.
    String version = inputPkg.getProperties().getProperty("CONFIG_MIGRATION", "CONFIG_SCHEMA_VERSION");
    if (version == null) {
      logger.error(409507, new Object[0]);
      throw new FMEServerException(resBundle_.getMessage(408406, new Object[0]));
    }
    version = version.trim();
    // A package already at the target version is left untouched, and its version property is not
    // rewritten.
    if (!schemaVersion_.equals(version)) {
      // The full chain is resolved before any upgrader runs, so a missing step throws while the
      // package is still unmodified.
      List<IConfigurationSchemaUpgrader> upgraderList = getUpgraderList(version, logger);
      for (IConfigurationSchemaUpgrader upgrader : upgraderList) {
        logger.inform(409508,
            new Object[]{version, upgrader.getUpgradedVersion()});
        upgrader.upgrade(inputPkg, extractPath, logger, resources);
        // Tracks each step's output so the log message for the next step shows its correct
        // starting version. For example, starting from 2.52 with target 2.55, the run goes
        // 2.52→2.53, then 2.53→2.54, then 2.54→2.55.
        version = upgrader.getUpgradedVersion();
      }
      // Records the version reached after the last step, which equals schemaVersion_ because the
      // chain only ends there.
      inputPkg.getProperties().setProperty("CONFIG_MIGRATION", "CONFIG_SCHEMA_VERSION", version);
    }
  }

  /**
   * Returns a read-only view, so upgraders registered later through subscribeUpgrader still appear
   * in it.
   */
  public Map<String,IConfigurationSchemaUpgrader> getUpgradersMap() {
    return Collections.unmodifiableMap(upgraders_);
  }

  public String getSchemaVersion() {
    return schemaVersion_;
  }

  /**
   * Follows the links from the package version until the target is reached. Each upgrader's
   * upgraded version is looked up as the next key exactly as returned, without trimming.
   */
  private List<IConfigurationSchemaUpgrader> getUpgraderList(String version, MessageLogger logger)
      throws FMEServerException {
    List<IConfigurationSchemaUpgrader> upgraders = new ArrayList<>();
    String initialVersion = version;
    while (!version.equals(schemaVersion_)) {
      // The error reports the starting version, the target, and the version where the chain broke.
      // For example, starting at 2.40 and breaking at 2.47 names all three versions.
      if (!upgraders_.containsKey(version)) {
          logger.error(409510, new Object[]{initialVersion, schemaVersion_, version});
        throw new FMEServerException(resBundle_.getMessage(408407,
            new Object[] {initialVersion, schemaVersion_, version}));
      }
      IConfigurationSchemaUpgrader upgrader = upgraders_.get(version);
      upgraders.add(upgrader);
      version = upgrader.getUpgradedVersion();
    }
    return upgraders;
  }
}
