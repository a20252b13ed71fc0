/*
 * Lists the kinds of item an import can contain, each with a fixed integer code that asInteger()
 * returns, such as the type code ImportItemManager writes. Changing a code changes what is stored,
 * while reordering the constants does not.
 */
package COM.elrolix.fmeserver.configuration.migration;

import java.util.Set;

public enum ImportItemType {

    AUTOMATION(0),
    CLEANUP_TASK(1),
    CONNECTION(2),
    CUSTOM_FORMAT(3),
    CUSTOM_TRANSFORMER(4),
    DEPLOYMENT_PARAMETER(5),
    PACKAGE(6),
    PROJECT(7),
    PUBLICATION(8),
    REPOSITORY(9),
    RESOURCE_CONNECTION(10),
    RESOURCE_PATH(11),
    ROLE(12),
    SCHEDULE(13),
    AUTOMATION_APP(14),
    GALLERY_APP(15),
    WORKSPACE_APP(16),
    STREAM(17),
    SUBSCRIPTION(18),
    TEMPLATE(19),
    TOKEN(20),
    TOPIC(21),
    USER(22),
    WORKSPACE(23),
    AR_APP(24);


    private final int value;

    public static final Set<ImportItemType> SELECTABLE_TYPES = Set.of(CONNECTION, DEPLOYMENT_PARAMETER, USER, TOKEN, RESOURCE_CONNECTION);

    ImportItemType(int value) {
        this.value = value;
    }

    public int asInteger() {
        return value;
    }
}
