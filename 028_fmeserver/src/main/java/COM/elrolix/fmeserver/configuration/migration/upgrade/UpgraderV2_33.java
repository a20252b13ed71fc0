/*
 * Wraps each non-empty automation port event key in curly brackets while upgrading a configuration
 * package from 2.32 to 2.33. upgrade selects every event_key item under all automations, nodes and
 * ports, keeps those whose value attribute is not empty, and rewrites each value in place.
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.utility.MessageLogger;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Wraps custom automation event keys with curly brackets.
 */
public class UpgraderV2_33 extends BaseUpgrader {

	@Override public String getBaseVersion() {
		return "2.32";
	}

	@Override public String getUpgradedVersion() {
		return "2.33";
	}

	@Override public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger)
			throws FMEServerException {

		List<IFMEConfigurationItem> eventKeys =
				pkg.selectItems("categories/automation/automations/*/node/*/port/*/event_key").stream()
						.filter(this::hasEventKeyValue)
						.collect(Collectors.toList());

		eventKeys.forEach(this::wrapCustomKey);
	}

	/**
	 * Empty values are skipped so that they do not become "{}".
	 */
	private boolean hasEventKeyValue(IFMEConfigurationItem eventKey) {
		return !eventKey.getStringAttribute("value").isEmpty();
	}

	private void wrapCustomKey(IFMEConfigurationItem eventKey) {
		// Nothing checks for brackets that are already there, so "abc" becomes "{abc}" and "{abc}"
		// would become "{{abc}}".
		eventKey.setStringAttribute("value", '{' + eventKey.getStringAttribute("value") + '}');
	}
}
