/*
 * Picks a dependency resolver by resource category and forwards the request to it, returning the
 * repository resources the given resource depends on together with their permissions. Only the
 * Automations and Streams categories are handled, and any other category yields an empty list
 * rather than an error. The three collaborators are held here only to be passed to a resolver that
 * is built fresh on each call.
 */
package COM.elrolix.fmeserver.security;

import COM.elrolix.fmeserver.ISecurityManager;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.management.security.IFMEApplicationResource;
import COM.elrolix.fmeserver.automation.AutomationManager;
import COM.elrolix.fmeserver.streams.IStreamManager;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Resource permissions also depend on permissions on other resources. This class does the work necessary to determine
 * those dependencies when the user sets (or changes) the permissions on a resource.
 */
public class DependencyTracker {

    private final AutomationManager automations_;
    private final IStreamManager streamManager_;
    private final ISecurityManager security_;

    public DependencyTracker(AutomationManager automations, IStreamManager streamManager,
                             ISecurityManager security) {
        automations_ = automations;
        streamManager_ = streamManager;
        security_ = security;
    }

    public List<IFMEApplicationResource> getDependenciesForResource(String resourceCategory, String resourceName,
                                                                    List<String> permissions) throws FMEServerException {
        Optional<IDependencyResolver> resolver = getResolverFor(resourceCategory);
        // Collections.emptyList() is immutable, so callers must not add to the result for
        // unhandled categories.
        return resolver.isPresent() ? resolver.get().getDependenciesForResource(resourceName, permissions) : Collections.emptyList();
    }

    public List<IFMEApplicationResource> getDependenciesForRoles(String resourceCategory, String resourceName,
                                                                 Map<String, String> rolePermissions) throws FMEServerException {
        Optional<IDependencyResolver> resolver = getResolverFor(resourceCategory);
        return resolver.isPresent() ? resolver.get().getDependenciesForRoles(resourceName, rolePermissions) : Collections.emptyList();
    }

    /**
     * A new resolver is built on every lookup and none is cached. A null category makes the string
     * switch throw NullPointerException.
     */
    private Optional<IDependencyResolver> getResolverFor(String resourceCategory) {
        IDependencyResolver resolver = null;
        switch (resourceCategory) {
            case "Automations":
                resolver = new AutomationDependencyResolver(security_, automations_);
                break;
            case "Streams":
                resolver = new StreamDependencyResolver(security_, streamManager_);
                break;
        }
        // Unmatched categories leave resolver null, which becomes an empty Optional.
        return Optional.ofNullable(resolver);
    }
}
