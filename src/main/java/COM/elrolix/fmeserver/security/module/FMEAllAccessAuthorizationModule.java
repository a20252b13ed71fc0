/*
 * Authorization module that allows any request whose identity is non-null, ignoring the requested
 * resource, action and init directives.
 */
package COM.elrolix.fmeserver.security.module;

import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.fmeserver.security.IFMEAuthorizationModule;

import java.util.List;
import java.util.Map;

/**
 * Gives every non-null identity access to all resources and actions.
 */
public class FMEAllAccessAuthorizationModule implements IFMEAuthorizationModule {
    /**
     * The fully qualified class name serves as the module ID.
     */
    public String getID() {
        return FMEAllAccessAuthorizationModule.class.getName();
    }

    /**
     * Needs no configuration, so the directives are ignored.
     */
    public void init(Map<String, Object> directives)
            throws FMEServerAuthorizationException {
    }

    public boolean isPermitted(IFMEIdentity identity,
                               List<String> resource,
                               List<String> action)
            throws FMEServerAuthorizationException {
        // A null identity is refused; resource and action are never read.
        return identity != null;
    }
}
