package COM.elrolix.fmeserver.api.event;

import COM.elrolix.fmeserver.api.IEncodable;

import java.util.List;

/**
 * The message keys a system event carries, and the topic it is published to.
 */
public interface IFMESystemEventMessageSchema extends IEncodable {
    String getName();

    String getTopic();

    List<IFMESystemEventMessageSchemaProp> getMessageSchemaProps();
}
