package COM.elrolix.fmeserver.api.event;

import COM.elrolix.fmeserver.api.IEncodable;
import COM.elrolix.fmeserver.api.IFMEProperty;

import java.util.List;

/**
 * The parameters that a system event configuration takes.
 */
public interface IFMESystemEventConfigParameterSchema extends IEncodable {
    String getName();

    String getTitle();

    String getDescription();

    List<IFMEProperty> getConfigParameters();
}
