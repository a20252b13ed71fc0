package COM.elrolix.fmeserver.api.event;

import COM.elrolix.fmeserver.api.IEncodable;
import COM.elrolix.fmeserver.api.IFMEProperty;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;

import java.util.List;

/**
 * How the server reacts to one kind of system event: whether it is enabled, the topic it is
 * published to, whether email goes out, and its parameter values.
 */
public interface IFMESystemEventConfig extends IEncodable {
    String getName();

    String getTitle();

    String getDescription();

    boolean getIsEnabled();

    boolean getIsSendEmail();

    String getTopic();

    List<IFMEProperty> getParameterValues();

    IFMEPropertyAccessor getPropertyAccessor();
}
