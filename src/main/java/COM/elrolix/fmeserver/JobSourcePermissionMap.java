package COM.elrolix.fmeserver;

import java.util.HashMap;
import java.util.Map;

/**
 * A map that describes a custom read permission to check when trying to request
 * a log file/file info of a job submitted by a given source type.
 */
class JobSourcePermissionMap {

    // map of job source types to custom resource/permission pairs to check for 'can get logs'
    private static final Map<String, Permission> jobSourcePermissionsMap_ = new HashMap<String, Permission>() {{
        put("AUTOMATIONS", new Permission("automation", "AUTOMATION_GET"));
        put("STREAMS", new Permission("stream", "STREAM_GET"));
    }};

    public static boolean useJobSourceForReadPermission(String sourceType) {
        return jobSourcePermissionsMap_.containsKey(sourceType);
    }

    public static String getResourceType(String sourceType) {
        return getEntry(sourceType).resourceType;
    }

    public static String getReadPermission(String sourceType) {
        return getEntry(sourceType).readPermission;
    }

    private static Permission getEntry(String sourceType) {
        Permission permission = jobSourcePermissionsMap_.get(sourceType);
        if (!useJobSourceForReadPermission(sourceType)) {
            throw new IllegalArgumentException("Permission of parent resource cannot be used to access jobs submitted by source type " + sourceType);
        }
        return permission;
    }

    private static class Permission {
        public final String resourceType;
        public final String readPermission;

        Permission(String resourceType, String readPermission) {
            this.resourceType = resourceType;
            this.readPermission = readPermission;
        }
    }
}
