package COM.elrolix.fmeserver;

/**
 * A macro sent to an engine at registration: a key and the value it stands for, such as a
 * shared resource name and its directory.
 */
public class FMEEngineMacroDef
{
    private final String key_;
    private final String value_;

    public FMEEngineMacroDef(String key, String value)
    {
        key_ = key;
        value_ = value;
    }

    public String getKey()
    {
        return key_;
    }

    public String getValue()
    {
        return value_;
    }
}
