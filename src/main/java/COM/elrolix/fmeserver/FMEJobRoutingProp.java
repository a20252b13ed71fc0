/*
 * Holds the routing properties of one job: repository, workspace, source type and name, user name
 * and user roles. The values are set once in the constructor and the fields are final. The string
 * getters process each value when it is read.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerUtils;

import java.util.List;

public class FMEJobRoutingProp {

    private final String repository;
    private final String workspace;
    private final String sourceType;
    private final String sourceName;
    private final String userName;
    private final List<String> userRoles;

    public FMEJobRoutingProp(String repository, String workspace, String sourceType, String sourceName, String userName, List<String> userRoles) {
        this.repository = repository;
        this.workspace = workspace;
        this.sourceType = sourceType;
        this.sourceName = sourceName;
        this.userName = userName;
        this.userRoles = userRoles;
    }

    /**
     * Each string getter passes its raw field through FMEServerUtils.prettyUpString on every call,
     * so the stored value stays as the constructor received it.
     */
    public String getRepository() { return FMEServerUtils.prettyUpString(repository); }
    public String getWorkspace() { return FMEServerUtils.prettyUpString(workspace); }
    public String getSourceType() { return FMEServerUtils.prettyUpString(sourceType); }
    public String getSourceName() { return FMEServerUtils.prettyUpString(sourceName); }
    public String getUserName() { return FMEServerUtils.prettyUpString(userName); }
    /**
     * The roles are not processed. The same list reference passed to the constructor is returned.
     */
    public List<String> getUserRoles() { return userRoles; }
}
