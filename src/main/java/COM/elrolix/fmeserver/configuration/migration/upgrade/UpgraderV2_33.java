/*
 * Rewrites automation port event keys so that each non-empty event_key value is wrapped in curly
 * braces; for example abc becomes {abc}. upgrade selects every event_key under automation node
 * ports, keeps those that pass hasEventAttributeValue, and then applies wrapCustomAttribute to
 * each.
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.request.MigrationRequestResource;
import COM.elrolix.utility.MessageLogger;

import java.util.List;
import java.util.stream.Collectors;

public class UpgraderV2_33 extends BaseUpgrader {

    @Override
    public String getBaseVersion() {
        return "2.32";
    }

    @Override
    public String getUpgradedVersion() {
        return "2.33";
    }

    /**
     * The matches are collected into a list before any value is changed, so selecting and
     * filtering finish first and each item is wrapped once per run.
     */
    @Override
    public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger, MigrationRequestResource resources) throws FMEServerException {
        // Get all event_key items of automation node ports that have a non-empty value
        List<IFMEConfigurationItem> eventAttributes = pkg.selectItems("categories/automation/automations/*/node/*/port/*/event_key")
                .stream().filter(this::hasEventAttributeValue).collect(Collectors.toList());

        // Migrate event items
        eventAttributes.forEach(this::wrapCustomAttribute);
    }

    private boolean hasEventAttributeValue(IFMEConfigurationItem eventAttribute) {
        // Empty values are left alone, so no bare {} is ever written.
        return !eventAttribute.getStringAttribute("value").isEmpty();
    }

    // Wraps the attribute value in { }
    private void wrapCustomAttribute(IFMEConfigurationItem eventAttribute) {
        eventAttribute.setStringAttribute("value", "{" + eventAttribute.getStringAttribute("value") + "}");
    }
}
