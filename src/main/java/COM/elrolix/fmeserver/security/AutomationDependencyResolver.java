/*
 * Finds the repositories an automation depends on and the repository permissions that should go
 * with permissions on that automation. Both public methods collect the repositories named by the
 * automation's workspace nodes and translate automation permissions through one mapping. One
 * method gives every repository the same list. The other merges per-role lists into what each role
 * already holds. The resources come from the security manager and are changed in place before
 * being returned.
 */
package COM.elrolix.fmeserver.security;

import COM.elrolix.fmeserver.ISecurityManager;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationNode;
import COM.elrolix.fmeserver.api.management.security.IFMEApplicationResource;
import COM.elrolix.fmeserver.automation.AutomationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Given the right permission(s) on a flow / subflow, users need to have equivalent permission(s) on all contained
 * repos in order to run the flow. This class handles finding those repos and the expected permissions on them.
 */
public class AutomationDependencyResolver implements IDependencyResolver {

    private final AutomationManager automations_;
    private final ISecurityManager security_;

    public AutomationDependencyResolver(ISecurityManager security, AutomationManager automations) {
        security_ = security;
        automations_ = automations;
    }

    @Override
    public List<IFMEApplicationResource> getDependenciesForResource(String resourceName, List<String> permissions)
            throws FMEServerException {
        List<IFMEApplicationResource> resources = getDependentRepositories(resourceName);
        List<String> expectedRepositoryPermissions = getExpectedRepositoryPermissions(permissions);

        // Every dependent repository receives the same translated list, which is empty when no
        // automation permission maps.
        resources.forEach(it -> it.setAssignedPermissions(expectedRepositoryPermissions));
        return resources;
    }

    @Override
    public List<IFMEApplicationResource> getDependenciesForRoles(String resourceName, Map<String, String> rolePermissions)
            throws FMEServerException {
        List<IFMEApplicationResource> resources = getDependentRepositories(resourceName);

        for (Map.Entry<String, String> rolePermission : rolePermissions.entrySet()) {
            String role = rolePermission.getKey();
            // A value such as "AUTOMATIONS_READ,AUTOMATIONS_EXECUTE" splits into exact, untrimmed
            // tokens and maps to REPOSITORY_READ and REPOSITORY_EXECUTE.
            List<String> expectedRepositoryPermissions = getExpectedRepositoryPermissions(Arrays.asList(rolePermission.getValue().split(",")));

            // Roles whose permissions map to nothing are skipped, so their existing repository
            // permissions stay as they are.
            if (!expectedRepositoryPermissions.isEmpty()) {
                for (IFMEApplicationResource resource : resources) {
                    List<String> prevPermissions = resource.getAssignedPermissions(role);
                    // Earlier permissions stay first and only new ones are appended:
                    // [REPOSITORY_READ] plus [REPOSITORY_READ, REPOSITORY_EXECUTE] gives
                    // [REPOSITORY_READ, REPOSITORY_EXECUTE].
                    List<String> distinctPermissions = Stream
                            .concat(prevPermissions.stream(), expectedRepositoryPermissions.stream())
                            .distinct()
                            .collect(Collectors.toList());
                    resource.setAssignedPermissions(Collections.singletonList(role), distinctPermissions);
                }
            }
        }
        return resources;
    }

    private List<IFMEApplicationResource> getDependentRepositories(String resourceName) throws FMEServerException {
        // resourceName must be the automation's UUID text, or UUID.fromString throws
        // IllegalArgumentException.
        UUID id = UUID.fromString(resourceName);
        List<IFMEAutomationNode> nodes = automations_.getNodes(id);
        // Only Workspace nodes with a REPOSITORY parameter contribute, and the set drops repeats
        // when several workspaces share a repository.
        Set<String> repositories = nodes.stream()
                .filter(node -> node.getType() == IFMEAutomationNode.NodeType.Workspace)
                .map(node -> node.getParameters().get("REPOSITORY"))
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());

        // Filtering by name again keeps only repositories the automation actually names.
        return security_.getApplicationResources("Repositories", repositories)
                .stream()
                .filter(it -> repositories.contains(it.getName()))
                .collect(Collectors.toList());
    }

    /**
     * Any automation permission other than read or execute adds nothing.
     */
    private List<String> getExpectedRepositoryPermissions(List<String> permissions) {
        List<String> expectedRepositoryPermissions = new ArrayList<>();

        if (permissions.contains("AUTOMATIONS_READ")) {
            expectedRepositoryPermissions.add("REPOSITORY_READ");
        }
        if (permissions.contains("AUTOMATIONS_EXECUTE")) {
            expectedRepositoryPermissions.add("REPOSITORY_EXECUTE");
        }

        return expectedRepositoryPermissions;
    }
}
