package COM.elrolix.fmeserver.api;

import java.io.File;

/**
 * A repository item to import: the repository it goes in, its name, its type (workspace,
 * template, customformat or customtransform) and the file that holds it.
 */
public class FMERepositoryItem
{
    private final String repositoryName_;
    private String name_;
    private final String type_;
    private final File file_;

    public FMERepositoryItem(String repositoryName, String name, String type, File file)
    {
        repositoryName_ = repositoryName;
        name_ = name;
        type_ = type;
        file_ = file;
    }

    public String getRepositoryName()
    {
        return repositoryName_;
    }

    public String getName()
    {
        return name_;
    }

    public void setName(String name)
    {
        name_ = name;
    }

    public String getType()
    {
        return type_;
    }

    public File getFile()
    {
        return file_;
    }
}
