/*
 * Holds the settings for one JMS connection: JNDI environment properties, connection-factory name,
 * credentials and a transacted flag. init parses provider properties text, then maps a provider
 * type keyword to its initial-context factory class, or uses the type itself as the class name,
 * and sets the provider URL. Value equality over all fields lets instances act as map keys in
 * JMSClientManager.
 */
package COM.elrolix.fmeserver.plugin.jms;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

import javax.naming.Context;

import org.apache.commons.io.IOUtils;

public class JMSConnectionInfo
{
    /**
     * Handed unchanged to InitialContext by JMSClient.connect.
     */
    public Properties properties_ = new Properties();
    public String connectionFactory_ = "";
    public String user_ = "";
    public String pwd_ = "";
    /**
     * Not set by init, so it stays true unless assigned directly.
     */
    public boolean transacted_ = true;

    private static final String kConfWebsphere = "WEBSPHERE70";
    private static final String kConfWebsphereContext = "com.sun.jndi.fscontext.RefFSContextFactory";

    private static final String kConfActiveMq = "ACTIVEMQ";
    private static final String kConfActiveMqContext = "org.apache.activemq.jndi.ActiveMQInitialContextFactory";

    private static final String kConfHornetQ = "HORNETQ";
    private static final String kConfHornetQContext = "org.jnp.interfaces.NamingContextFactory";
    private static final String kConfHornetQUrlPkgs = "org.jboss.naming:org.jnp.interfaces";

    /**
     * properties_ is never cleared here, so a second call keeps earlier keys that the new text and
     * type do not overwrite.
     */
    public void init( String type, String url, String provider_properties, String connectionFactory, String user, String pwd )
    {
        if( !provider_properties.isEmpty() )
        {
            StringReader reader = new StringReader( provider_properties );
            try
            {
                // Expects standard Properties text, one key=value or key:value pair per line.
                properties_.load( reader );
            }
            catch( IOException e )
            {
                // Drops any entries loaded before the read failed, so a partial set is never used.
                properties_.clear();
            }
            finally
            {
                IOUtils.closeQuietly( reader );
            }
        }

        // Runs after the text is loaded, so the factory chosen by type replaces any
        // INITIAL_CONTEXT_FACTORY given in provider_properties.
        if( type.equals( kConfWebsphere ) )
        {
            properties_.put( Context.INITIAL_CONTEXT_FACTORY, kConfWebsphereContext );
        }
        else if( type.equals( kConfActiveMq ) )
        {
            properties_.put( Context.INITIAL_CONTEXT_FACTORY, kConfActiveMqContext );
        }
        else if( type.equals( kConfHornetQ ) )
        {
            properties_.put( Context.INITIAL_CONTEXT_FACTORY, kConfHornetQContext );
            properties_.put( Context.URL_PKG_PREFIXES, kConfHornetQUrlPkgs );
        }
        else
        {
            // An unrecognized type is taken as a fully qualified initial-context factory class
            // name.
            properties_.put( Context.INITIAL_CONTEXT_FACTORY, type );
        }

        // Likewise replaces any provider URL given in the properties text.
        properties_.put( Context.PROVIDER_URL, url );

        connectionFactory_ = connectionFactory;
        user_ = user;
        pwd_ = pwd;
    }

    @Override
    public boolean equals(Object other)
    {
        // test null
        if (other == null)
        {
            return false;
        }

        // test identity
        if (other == this)
        {
            return true;
        }

        // test type
        if (other.getClass() != this.getClass())
        {
            return false;
        }

        // cast to correct type
        final JMSConnectionInfo rhs = (JMSConnectionInfo) other;

        // compare fields
        return this.properties_.equals( rhs.properties_ ) &&
               this.connectionFactory_.equals( rhs.connectionFactory_ ) &&
               this.user_.equals( rhs.user_ ) &&
               this.pwd_.equals( rhs.pwd_ ) &&
               this.transacted_ == rhs.transacted_;
    }

    /**
     * A sum of the same fields that equals compares, so equal instances always hash alike.
     */
    @Override
    public int hashCode()
    {
        return this.properties_.hashCode() +
               this.connectionFactory_.hashCode() +
               this.user_.hashCode() +
               this.pwd_.hashCode() +
               Boolean.valueOf( this.transacted_ ).hashCode();
    }
}
