/*
 * Tags an import item's source with a fixed integer code, 0 or 1, returned by asInteger().
 */
package COM.elrolix.fmeserver.configuration.migration;

public enum ImportSource {
    PROJECT_ITEM(0),
    DEPENDENCY(1);

    private final int value;

    ImportSource(int value) {
        this.value = value;
    }

    public int asInteger() {
        return value;
    }
}
