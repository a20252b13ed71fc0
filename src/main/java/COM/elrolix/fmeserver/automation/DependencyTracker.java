/*
 * Finds the repository resources that an automation's workspace nodes depend on and sets on each
 * the repository permissions that match given automation permissions. Both public methods read the
 * automation's nodes and collect the REPOSITORY parameter of each Workspace node. They then fetch
 * the matching "Repositories" resources from the security manager and assign permissions, either
 * as one flat list or merged per role. A private helper turns automation permission names into
 * repository permission names.
 */
package COM.elrolix.fmeserver.automation;

import COM.elrolix.fmeserver.ISecurityManager;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationNode;
import COM.elrolix.fmeserver.api.management.security.IFMEApplicationResource;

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

public class DependencyTracker {

    private final AutomationManager automations_;
    private final ISecurityManager security_;

    public DependencyTracker(AutomationManager automations, ISecurityManager security) {
        automations_ = automations;
        security_ = security;
    }

    public List<IFMEApplicationResource> getDependenciesForResource(UUID id, List<String> permissions) throws FMEServerException {
        List<IFMEAutomationNode> nodes = automations_.getNodes(id);
        // Only Workspace nodes that carry a REPOSITORY parameter count, and the set drops
        // duplicates, so two workspaces in one repository yield a single resource.
        Set<String> repositories = nodes.stream()
                .filter(node -> node.getType() == IFMEAutomationNode.NodeType.Workspace)
                .map(node -> node.getParameters().get("REPOSITORY"))
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        // The name check keeps only resources whose name is in the requested set, whatever else
        // the lookup returns.
        List<IFMEApplicationResource> resources = security_.getApplicationResources("Repositories", repositories)
                .stream()
                .filter(it -> repositories.contains(it.getName()))
                .collect(Collectors.toList());

        final List<String> expectedRepositoryPermissions = getExpectedRepositoryPermissions(permissions);
        // Every resource receives the same list; if neither automation permission is present, that
        // list is empty.
        resources.forEach(it -> it.setAssignedPermissions(expectedRepositoryPermissions));

        return resources;
    }

    public List<IFMEApplicationResource> getDependenciesForRoles(UUID id, Map<String, String> rolePermissions) throws FMEServerException {
        List<IFMEAutomationNode> nodes = automations_.getNodes(id);
        Set<String> repositories = nodes.stream()
                .filter(node -> node.getType() == IFMEAutomationNode.NodeType.Workspace)
                .map(node -> node.getParameters().get("REPOSITORY"))
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        List<IFMEApplicationResource> resources = security_.getApplicationResources("Repositories", repositories)
                .stream()
                .filter(it -> repositories.contains(it.getName()))
                .collect(Collectors.toList());

        for (Map.Entry<String, String> rolePermission : rolePermissions.entrySet()) {
            final String role = rolePermission.getKey();
            // The value is a comma-separated list, and entries are compared exactly after
            // splitting, so "AUTOMATIONS_READ,AUTOMATIONS_EXECUTE" yields both repository
            // permissions.
            final List<String> expectedRepositoryPermissions = getExpectedRepositoryPermissions(Arrays.asList(rolePermission.getValue().split(",")));
            // A role that maps to no repository permission leaves every resource's permissions for
            // that role unchanged.
            if (!expectedRepositoryPermissions.isEmpty()) {
                for (IFMEApplicationResource resource : resources) {
                    List<String> prevPermissions = resource.getAssignedPermissions(role);
                    // Merges with the role's earlier permissions, keeping order and dropping
                    // repeats: [REPOSITORY_READ] plus [REPOSITORY_READ, REPOSITORY_EXECUTE] gives
                    // [REPOSITORY_READ, REPOSITORY_EXECUTE].
                    List<String> distinctPermissions = Stream.concat(prevPermissions.stream(), expectedRepositoryPermissions.stream())
                            .distinct()
                            .collect(Collectors.toList());
                    resource.setAssignedPermissions(Collections.singletonList(role), distinctPermissions);
                }
            }
        }

        return resources;
    }

    /**
     * Maps AUTOMATIONS_READ to REPOSITORY_READ and AUTOMATIONS_EXECUTE to REPOSITORY_EXECUTE by
     * exact match, ignores other names, and always lists read before execute.
     */
    private List<String> getExpectedRepositoryPermissions(List<String> permissions) {
        List<String> expectedRepositoryPermissions = new ArrayList<>();
        if (permissions.contains("AUTOMATIONS_READ"))
            expectedRepositoryPermissions.add("REPOSITORY_READ");

        if (permissions.contains("AUTOMATIONS_EXECUTE"))
            expectedRepositoryPermissions.add("REPOSITORY_EXECUTE");

        return expectedRepositoryPermissions;
    }
}
