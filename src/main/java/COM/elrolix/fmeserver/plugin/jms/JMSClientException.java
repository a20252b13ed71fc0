/*
 * A checked exception wrapping a lower-level cause with a Reason telling whether it came from a
 * JNDI lookup, naming or JMS, plus detail objects such as the looked-up name.
 */
package COM.elrolix.fmeserver.plugin.jms;

public class JMSClientException extends Exception
{
    public enum Reason
    {
        LookupExceptionThrown,
        NamingExceptionThrown,
        JmsExceptionThrown
    };

    private Reason reason_;
    private Object[] objects_;

    public JMSClientException(JMSClientException.Reason reason, Throwable cause, Object... objects)
    {
        super( cause );
        reason_ = reason;
        objects_ = objects;
    }

    public Reason reason()
    {
        return reason_;
    }

    public Object[] objects()
    {
        return objects_;
    }
}
