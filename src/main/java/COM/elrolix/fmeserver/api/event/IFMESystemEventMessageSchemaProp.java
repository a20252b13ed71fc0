package COM.elrolix.fmeserver.api.event;

/**
 * One key of a system event message schema, with its description.
 */
public interface IFMESystemEventMessageSchemaProp {
    String getName();

    String getValue();
}
