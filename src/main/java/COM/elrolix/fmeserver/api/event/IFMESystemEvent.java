package COM.elrolix.fmeserver.api.event;

import COM.elrolix.fmeserver.api.IEncodable;

import java.util.Map;

/**
 * A system event: a name, header entries and a body.
 */
public interface IFMESystemEvent extends IEncodable {
    String getName();

    Map<String, String> getHeader();

    String getBody();

    void setHeader(String key, String value);
}
