package COM.elrolix.fmeserver.api.event;

import COM.elrolix.fmeserver.api.IEncodable;

import java.util.Date;
import java.util.Map;

/**
 * A system event the server has handled, with its id and the time it finished.
 */
public interface IFMESystemEventInfo extends IEncodable {
    long getID();

    String getName();

    Map<String, String> getHeader();

    String getBody();

    Date getDateFinished();
}
