package COM.elrolix.fmeserver.api;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Interface that defines the basic attributes of an FME identity.
 */
public interface IFMEIdentity extends IEncodable {
    /**
     * The identity id is a string, not a number.
     */
    String getID();

    UUID getId();

    String getUserName();

    /**
     * USER for a login by name, RESTRICTEDTOKEN for one by restricted token.
     */
    enum LoginType { USER, RESTRICTEDTOKEN }

    LoginType getLoginType();

    Optional<String> getRestrictedToken();

    List<String> getRoles();

    boolean getIsAuthenticated();
}
