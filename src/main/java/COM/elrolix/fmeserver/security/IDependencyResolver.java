package COM.elrolix.fmeserver.security;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.management.security.IFMEApplicationResource;

import java.util.List;
import java.util.Map;

/**
 * Implemented per resource category to list the repository resources a resource depends on, with
 * permissions assigned either as one list or per role from comma-separated values.
 */
public interface IDependencyResolver {
    List<IFMEApplicationResource> getDependenciesForResource(String resourceName, List<String> permissions) throws FMEServerException;
    List<IFMEApplicationResource> getDependenciesForRoles(String resourceName, Map<String, String> rolePermissions) throws FMEServerException;
}
