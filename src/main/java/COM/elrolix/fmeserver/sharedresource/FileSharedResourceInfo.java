/*
 * Extends the common shared resource record with the file system directory that backs the
 * resource.
 */
package COM.elrolix.fmeserver.sharedresource;

import COM.elrolix.fmeserver.api.FMEServerUtils;

import java.util.List;

/**
 * Shared resource information for a file system directory
 */
public class FileSharedResourceInfo extends SharedResourceInfo {
    private final String dir;

    public FileSharedResourceInfo(final String type, final String name, final String displayName, final String description,
                                  final boolean isMigratable, final List<String> defaultRoles, final String defaultOwner, final String dir) {
        super(type, name, displayName, description, isMigratable, defaultRoles, defaultOwner);
        this.dir = dir;

    }

    /**
     * Returns the stored directory passed through FMEServerUtils.prettyUpString, not the raw
     * constructor value.
     */
    public String getDir() {
        return FMEServerUtils.prettyUpString(dir);
    }
}
