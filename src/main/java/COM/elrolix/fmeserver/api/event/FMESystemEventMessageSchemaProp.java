/*
 * Immutable pair of a schema property's name and value. Both are fixed at construction and
 * returned unchanged, with no null checks.
 */
package COM.elrolix.fmeserver.api.event;

/**
 * Name and value of one system event message schema property.
 */
public class FMESystemEventMessageSchemaProp implements IFMESystemEventMessageSchemaProp {
    private final String name;
    private final String value;

    public FMESystemEventMessageSchemaProp(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getValue() {
        return this.value;
    }
}
