package COM.elrolix.fmeserver.api.sharedresource;

/**
 * Whether a shared resource entry is a directory or a file. Stored by constant name.
 */
public enum FMEFileType
{
    DIR, FILE
}
