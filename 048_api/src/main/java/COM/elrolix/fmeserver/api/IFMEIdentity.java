package COM.elrolix.fmeserver.api;

import java.util.List;

/**
 * Interface that defines the basic attributes of an FME identity.
 */
public interface IFMEIdentity extends IEncodable {
    /**
     * The identity id is a string, not a number.
     */
    String getID();

    List<String> getRoles();

    boolean getIsAuthenticated();
}
