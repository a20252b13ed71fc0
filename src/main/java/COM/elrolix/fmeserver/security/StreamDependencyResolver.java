/*
 * Finds the single repository that a stream's transformation request refers to and assigns it the
 * repository permissions that match the given stream permissions. Both public methods resolve the
 * repository the same way and use one mapping from stream to repository permissions. The per-role
 * method merges new permissions with what each role already holds. The repository resource is
 * modified in place and returned in a one-element list.
 */
package COM.elrolix.fmeserver.security;

import COM.elrolix.fmeserver.ISecurityManager;
import COM.elrolix.fmeserver.Utils;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.management.security.IFMEApplicationResource;
import COM.elrolix.fmeserver.api.streams.IFMEStream;
import COM.elrolix.fmeserver.streams.IStreamManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Given the right permission(s) on a stream, users need to have equivalent permission(s) on the associated repo.
 */
public class StreamDependencyResolver implements IDependencyResolver {

    private final IStreamManager streamManager_;
    private final ISecurityManager security_;

    public StreamDependencyResolver(ISecurityManager security, IStreamManager streamManager) {
        security_ = security;
        streamManager_ = streamManager;
    }

    @Override
    public List<IFMEApplicationResource> getDependenciesForResource(String streamId, List<String> permissions)
            throws FMEServerException {
        IFMEApplicationResource resource = getDependentRepository(streamId);
        resource.setAssignedPermissions(getExpectedRepositoryPermissions(permissions));
        // Collections.singletonList returns an immutable list, unlike the ArrayList returned for
        // roles.
        return Collections.singletonList(resource);
    }

    @Override
    public List<IFMEApplicationResource> getDependenciesForRoles(String streamId, Map<String, String> rolePermissions)
            throws FMEServerException {
        IFMEApplicationResource resource = getDependentRepository(streamId);

        for (Map.Entry<String, String> rolePermission : rolePermissions.entrySet()) {
            String role = rolePermission.getKey();
            List<String> expectedRepositoryPermissions =
                    getExpectedRepositoryPermissions(Arrays.asList(rolePermission.getValue().split(",")));

            // Roles with no mapped permission keep their existing repository permissions
            // unchanged.
            if (!expectedRepositoryPermissions.isEmpty()) {
                List<String> prevPermissions = resource.getAssignedPermissions(role);
                // Earlier permissions stay first and duplicates are dropped, so repeating a call
                // for the same role adds nothing.
                List<String> distinctPermissions = Stream
                        .concat(prevPermissions.stream(), expectedRepositoryPermissions.stream())
                        .distinct()
                        .collect(Collectors.toList());
                resource.setAssignedPermissions(Collections.singletonList(role), distinctPermissions);
            }
        }
        List<IFMEApplicationResource> resources = new ArrayList<>();
        resources.add(resource);
        return resources;
    }

    private IFMEApplicationResource getDependentRepository(String streamId) throws FMEServerException {
        // streamId must be UUID text, or UUID.fromString throws IllegalArgumentException before
        // any lookup.
        IFMEStream stream = streamManager_.getStream(UUID.fromString(streamId));
        // The repository name is taken from the stream's transformation request string, not from a
        // stored field.
        String repository = Utils.parseRepositoryName(stream.getTransformationRequestString());
        return security_.getApplicationResource("Repositories", repository);
    }

    private List<String> getExpectedRepositoryPermissions(List<String> permissions) {
        List<String> expectedRepositoryPermissions = new ArrayList<>();

        if (permissions.contains("STREAMS_READ")) {
            expectedRepositoryPermissions.add("REPOSITORY_READ");
        }
        if (permissions.contains("STREAMS_WRITE")) {
            // Stream write permission maps to repository execute rather than to a write
            // permission.
            expectedRepositoryPermissions.add("REPOSITORY_EXECUTE");
        }

        return expectedRepositoryPermissions;
    }
}
