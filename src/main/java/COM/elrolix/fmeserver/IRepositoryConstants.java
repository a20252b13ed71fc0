package COM.elrolix.fmeserver;

/**
 * Constants shared by the repository manager, its file system and the classes that read
 * repository items.
 */
public interface IRepositoryConstants
{
    /**
     * The kind of a repository item, taken from its file extension: .fmw, .fmwt, .fds or .fmx.
     */
    public enum RepositoryItemType
    {
        WORKSPACE,
        TEMPLATE,
        CUSTOMFORMAT,
        CUSTOMTRANSFORM,
        UNKNOWN
    }
}
