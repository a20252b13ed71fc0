/*
 * Sets up the Web UI's shared services when the servlet context starts and ends server sessions
 * when it stops. Startup follows a fixed order. It builds and publishes the JSON serializer, then
 * loads the properties file named by the propertiesFile init parameter and publishes those
 * properties. It then applies HTTP client defaults from them, and last creates the
 * ConnectionManager from the same properties. Other code reaches these objects through the
 * "serializer" and "config" context attributes and through ApplicationProperties.getInstance. A
 * failure while setting up the serializer is only logged, but any failure in the properties or
 * HTTP client steps aborts startup with a RuntimeException.
 */
package COM.elrolix.fmeserver.webui;

import COM.elrolix.fmeserver.api.IFMEService;
import COM.elrolix.fmeserver.api.management.security.IFMECategory;
import COM.elrolix.fmeserver.api.management.security.IFMEPermission;
import COM.elrolix.utility.logging.LogHandler;
import COM.elrolix.web.client.HTTPClientFacade;
import COM.elrolix.web.client.SelfSignedSSLSocketFactory;
import COM.elrolix.web.conn.ConnectionManager;
import COM.elrolix.web.marshaling.SerializationProps;
import COM.elrolix.web.marshaling.writer.ServiceTypeSerializer;

import java.beans.IntrospectionException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.EnumSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.http.HttpConnection;

public class ContextListener implements ServletContextListener
{
    @Override
    public void contextInitialized(ServletContextEvent sce)
    {
        ServletContext sc = sce.getServletContext();
        Logger logger = Logger.getLogger(ContextListener.class.getName());
        
        // Rules are added to traits first and compile is called after them, so the serializer is
        // built from a finished rule set.
        SerializationProps traits = new SerializationProps();
        
        try
        {
            configureSerializer(traits);
            traits.compile();
            sc.setAttribute("serializer", new ServiceTypeSerializer(traits));
        }
        catch (IntrospectionException e)
        {
            // An introspection failure is logged and startup continues without a "serializer"
            // attribute in the context.
            Logger.getLogger(ContextListener.class.getName()).log(Level.SEVERE, 
                "Failed to introspect classes for JSON serialization", e);
        }
      
        ApplicationProperties props;
        try
        {
            // Deal with application properties
            String propsfile = sc.getInitParameter("propertiesFile");
            // The init parameter is a path inside the web application; getResourceAsStream returns
            // null when no resource exists there, which the check below turns into a startup
            // failure.
            InputStream inprops = sc.getResourceAsStream(propsfile);
            
            if (inprops == null)
            {
                logger.log(Level.SEVERE, "Failed to locate the properties file: " + propsfile, 
                            LogHandler.params(IMessages.CannotFindPropsFile, new Object[]{propsfile}));
                throw new RuntimeException("No properties file");
            }
            
            // Record the properties in a unified instance of the properties object
            props = ApplicationProperties.createInstance(inprops);
            // The properties are registered both with ApplicationProperties and as the "config"
            // attribute. AuthFilter, AuthRESTFilter and BundleHelper read them back through
            // ApplicationProperties.getInstance.
            ApplicationProperties.setInstance(sc, props);
            sc.setAttribute("config", props);

            // Log build information if present
            if (props.build != null)
                logger.log(Level.INFO, "Build information: " + props.build);

            // This runs only after the properties are registered, since it reads the log level,
            // pool sizes, timeout, chunking scenarios and the self-signed certificate flag from
            // them.
            setupHttpClient(sc, props, logger);
        }
        catch(Exception e)
        {
            Logger.getLogger(ContextListener.class.getName()).log(Level.SEVERE, null, e);
            // Rethrowing stops context startup, so ConnectionManager.createInstance below runs
            // only once props has been assigned.
            throw new RuntimeException(e);
        }
        
        // Create the connection manager instance for this context
        ConnectionManager.createInstance(sc, props.host, props.port, props.ctto, props.chto, props.sec_client_id, props.locale, props.resources.getAbsolutePath());
    }
     
    
    /**
     * Performs property definition for use during JSON serialization of
     * service-layer objects.
     * 
     * @param traits    The annotation container to populate with rules.
     */
    private void configureSerializer(SerializationProps traits)
    {
        // These properties are hidden from the JSON produced for IFMEService objects.
        traits.hideProps(IFMEService.class, "propertyAccessor", 
                                            "isWorkspaceRegistrationAllowed", 
                                            "class");
        
        // These four IFMECategory properties are tagged for serialization, and the renames below
        // change their JSON keys; for example, resourcePermissions is written as permset.
        traits.tagProps(IFMECategory.class, "name", 
                                            "displayName", 
                                            "resourcePermissions",
                                            "categoryPermissions");
        traits.renameProperty(IFMECategory.class, "displayName", "caption");
        traits.renameProperty(IFMECategory.class, "resourcePermissions", "permset");
        traits.renameProperty(IFMECategory.class, "categoryPermissions", "superperms");
        // The whole IFMEPermission class is tagged, and its displayName is renamed to caption, the
        // same as for categories.
        traits.tagClass(IFMEPermission.class);
        traits.renameProperty(IFMEPermission.class, "displayName", "caption");
    }
    
    
    /**
     * Enforces platform-specific settings on the HTTP client libraries such
     * as connection pool configuration.
     * 
     * @param sc        The servlet context.
     * @param props     A shared application properties object.
     * @param logger    The logger instance to provide information to. 
     */
    private void setupHttpClient(ServletContext sc, ApplicationProperties props, Logger logger)
    {
        // The same level name goes into several logger-level system properties used by HTTP client
        // logging, including one built from the package of HttpConnection, so wire and header
        // logging follow the configured level.
        System.setProperty("org.apache.http.wire.level", props.loglevel.getName());
        System.setProperty("org.apache.http.headers.level", props.loglevel.getName());
        System.setProperty("httpclient.wire.level", props.loglevel.getName());        
        System.setProperty("org.apache.commons.httpclient.level", props.loglevel.getName());
        System.setProperty(HttpConnection.class.getPackage().getName() + ".level", props.loglevel.getName());
        
        // The last argument is true only when the chunked transfer-encoding scenario set contains
        // post.
        HTTPClientFacade.setDefaults(sc, props.maxConnPerRoute, props.totalMaxPoolConn, props.connTimeout, 
                props.getCTES().contains(ApplicationProperties.ChunkedTransferEncodingScenario.post));
        
        logger.log(Level.FINE, "HTTP connection pooling: " + 
                                props.maxConnPerRoute + " maximum connections per route, " +
                                props.totalMaxPoolConn + " total maximum pooled connections, timeout " +
                                props.connTimeout, 
                LogHandler.params(IMessages.ReportConnPoolProps, new Object[]{props.maxConnPerRoute,props.totalMaxPoolConn}));

        // The second set is the EnumSet complement of the first, so each scenario shows up in
        // exactly one of the two logged lists.
        logger.log(Level.FINE, MessageFormat.format("Chunked transfer-encoding usage scenarios: {0}, legacy HTTP 1.0 non-CTE usage scenarios: {1}", 
                                                    props.setCTES_, EnumSet.complementOf(props.setCTES_)), 
                    LogHandler.params(IMessages.ChunkedTransferEncodingUsage, new Object[]{props.getCTES(),props.getNotCTES()}));
        
        // Accepting self-signed certificates is opt-in through enableInvalidCerts. If the socket
        // factory cannot be created, the default factory stays in place and only warnings are
        // logged.
        if (props.enableInvalidCerts)
        {
            try
            {
                HTTPClientFacade.setDefaultSSLSocketFactory(sc, new SelfSignedSSLSocketFactory());
                
                logger.log(Level.WARNING, "You are currently permitting self-signed certificates for connections to other services via Web UI!",
                                            LogHandler.params(IMessages.AllowingSelfSignedCerts));
            }
            catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException e1)
            {
                logger.log(Level.WARNING, null, e1);
                logger.log(Level.WARNING, "Failure allowing self-signed certificates, default behaviour will ensue",
                                            LogHandler.params(IMessages.FailedAllowSelfSignedCerts));
            }
        }
    }
    
    @Override
    public void contextDestroyed(ServletContextEvent sce)
    {
        ServletContext sc = sce.getServletContext();
        try
        {
            // This ends the server sessions held for this context through the ConnectionManager
            // that was created during startup.
            ConnectionManager.acquireInstance(sc).destroySeverSessions(sc);
        }
        catch (IllegalStateException e)
        {
            // Doesn't matter, too late
        }
        catch (Exception ex)
        {
            // Other failures are logged and also stored in the "DisconnectionException" context
            // attribute instead of being rethrown.
            Logger.getLogger(ContextListener.class.getName()).log(Level.SEVERE, null, ex);
            sc.setAttribute("DisconnectionException", ex);
        }
    }
}
