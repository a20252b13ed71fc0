package COM.elrolix.fmeserver.parser;

/**
 * FME Workspace types.
 */
public enum FMEWorkspaceType {

    /**
     * Data Virtualization type.
     */
    DATA_VIRTUALIZATION,

    /**
     * Workspace type.
     */
    WORKSPACE;
}
