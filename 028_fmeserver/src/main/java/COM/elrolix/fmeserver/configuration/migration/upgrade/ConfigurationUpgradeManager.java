/*
 * Holds the chain of schema upgraders, keyed by the version each starts from, and moves a
 * configuration package from the schema version recorded in it to this manager's target version.
 * The constructor stores the target version and registers the built-in upgraders through
 * subscribeUpgrader, which can also add or replace entries later. upgrade reads
 * CONFIG_SCHEMA_VERSION from the package's CONFIG_MIGRATION properties. It has getUpgraderList
 * build the whole chain first, so a missing step fails before any package change. It then runs
 * each upgrader in order and writes the reached version back into the properties.
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.configuration.migration.IFMEConfigurationConstants;
import COM.elrolix.fmeserver.configuration.migration.IConfigurationSchemaUpgrader;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigurationUpgradeManager implements IFMEConfigurationConstants, IUtilityConstants, IFMEServerInternalConstants
{
	/**
	 * Default target for the two-argument constructor. An upgrade succeeds only if following the
	 * upgraders from a package's version reaches this exact string, so "2.33" and "2.330" are
	 * different versions.
	 */
	public static final String kConfigurationSchemaVersion = "2.33"; //$NON-NLS-1$

	private String                                  schemaVersion_;
	private IFMEResourceBundle                      resBundle_;
	private MessageLogger                           logger_;
	/**
	 * One upgrader per trimmed base version; subscribing a second upgrader with the same base
	 * version replaces the first.
	 */
	private Map<String, IConfigurationSchemaUpgrader> upgraders_ = new HashMap<String, IConfigurationSchemaUpgrader>();

	///////////////////////////////////////////////////////////////////////////////////////////////
	// constructors
	///////////////////////////////////////////////////////////////////////////////////////////////
	public ConfigurationUpgradeManager(IFMEResourceBundle resourceBundle, MessageLogger messageLogger)
	{
		this(resourceBundle, messageLogger, kConfigurationSchemaVersion);
	}

	public ConfigurationUpgradeManager(IFMEResourceBundle resourceBundle, MessageLogger messageLogger, String latestSchemaVersion)
	{
		schemaVersion_ = latestSchemaVersion;
		resBundle_     = resourceBundle;
		logger_        = messageLogger;

		// Must run after the fields are set, because subscribeUpgrader logs through logger_.
		initUpgraders();
	}

	public void subscribeUpgrader(IConfigurationSchemaUpgrader upgrader)
	{
		// The key is trimmed to match the trimmed version that upgrade reads from the package;
		// without the trim a base version with stray spaces would never be found.
		upgraders_.put(upgrader.getBaseVersion().trim(), upgrader);
		logger_.inform(408405, new Object[]{ upgrader.getDisplayName() });
	}

	public void upgrade(IFMEConfigurationPackage inputPkg, String extractPath, MessageLogger logger) throws FMEServerException
	{
		String version = inputPkg.getProperties().getProperty("CONFIG_MIGRATION", "CONFIG_SCHEMA_VERSION"); //$NON-NLS-1$ //$NON-NLS-2$
		if (version == null)
		{
			logger.error(409507, new Object[0]);
			throw new FMEServerException(resBundle_.getMessage(408406, new Object[0]));
		}
		// Trimmed so that a stored value with surrounding spaces still matches the trimmed map
		// keys and the target version.
		version = version.trim();

		// A package already at the target version is left untouched, including its version
		// property.
		if (!schemaVersion_.equals(version))
		{
			// The full chain is resolved before any upgrader runs, so an unknown version throws
			// while the package is still unchanged.
			List<IConfigurationSchemaUpgrader> upgraders = getUpgraderList(version, logger);
			for (IConfigurationSchemaUpgrader upgrader : upgraders)
			{
				logger.inform(409508, new Object[]{version, upgrader.getUpgradedVersion()});
				upgrader.upgrade(inputPkg, extractPath, logger);
				// Advancing the version keeps the next log message's from-version correct and
				// leaves the final reached version for the property write below.
				version = upgrader.getUpgradedVersion();
			}

			// Written only after every upgrader returns; if one throws, the property keeps its old
			// value.
			inputPkg.getProperties().setProperty("CONFIG_MIGRATION", "CONFIG_SCHEMA_VERSION", version); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	public Map<String, IConfigurationSchemaUpgrader> getUpgradersMap()
	{
		// A read-only view over the live map, so later subscriptions show through it but callers
		// cannot change it.
		return Collections.unmodifiableMap(upgraders_);
	}

	public String getSchemaVersion()
	{
		return schemaVersion_;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// private methods
	///////////////////////////////////////////////////////////////////////////////////////////////
	private void initUpgraders()
	{
		// Registration order does not affect lookup, since upgraders are found by base version; it
		// only matters if two share a base version, when the later one wins.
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
	}

	/**
	 * Follows base version to upgraded version until the target is reached. Example with target
	 * "2.11" and start "2.9": key "2.9" gives UpgraderV2_10 ending at "2.10", then key "2.10"
	 * gives UpgraderV2_11 ending at "2.11", and the returned list holds those two in order. A
	 * start such as "1.5" with no key throws on the first pass.
	 */
	private List<IConfigurationSchemaUpgrader> getUpgraderList(String version, MessageLogger logger) throws FMEServerException
	{
		IConfigurationSchemaUpgrader upgrader;
		List<IConfigurationSchemaUpgrader> upgraders = new ArrayList<IConfigurationSchemaUpgrader>();
		// Kept because version is reassigned in the loop, while the error message needs the
		// starting version as well as the one that broke the chain.
		String initialVersion = version;
		while (!version.equals(schemaVersion_))
		{
			if (!upgraders_.containsKey(version))
			{
				logger.error(409510, new Object[]{initialVersion, schemaVersion_, version});
				throw new FMEServerException(resBundle_.getMessage(408407, new Object[]{initialVersion, schemaVersion_, version}));
			}

			upgrader = upgraders_.get(version);
			upgraders.add(upgrader);
			version = upgrader.getUpgradedVersion();
		}
		return upgraders;
	}
}
