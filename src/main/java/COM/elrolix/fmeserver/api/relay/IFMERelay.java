package COM.elrolix.fmeserver.api.relay;

import java.util.Map;

import COM.elrolix.fmeserver.api.IEncodable;

/**
 * A message handed to the relay for the named publisher, as name/value pairs.
 */
public interface IFMERelay extends IEncodable {

    public String getPublisherName();

    public Map<String, String> getMessage();
}
