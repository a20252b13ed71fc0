/*
 * Builds the web application's shared state when the servlet context starts and detaches its
 * server sessions when it stops. Startup runs in a fixed order: the JSON serializer, then the
 * properties file named by the context, then the site map and HTTP client defaults, and last four
 * connection managers built from those properties. A serializer introspection failure is only
 * logged. An exception while loading properties or setting up the HTTP client aborts startup with
 * a RuntimeException, before any connection manager exists. Shutdown destroys the sessions held by
 * the context's ConnectionManager.
 */
package COM.elrolix.fmeserver.webui;

import COM.elrolix.fmeserver.api.IFMEService;
import COM.elrolix.fmeserver.api.management.security.IFMECategory;
import COM.elrolix.fmeserver.api.management.security.IFMEPermission;
import COM.elrolix.fmeserver.webui.sitemap.SiteMap;
import COM.elrolix.utility.logging.LogHandler;
import COM.elrolix.web.client.HTTPClientFacade;
import COM.elrolix.web.client.SelfSignedSSLSocketFactory;
import COM.elrolix.web.conn.ConnectionManager;
import COM.elrolix.web.conn.NotifierConnectionManager;
import COM.elrolix.web.conn.RelayerConnectionManager;
import COM.elrolix.web.conn.SchedulerConnectionManager;
import COM.elrolix.web.marshaling.SerializationProps;
import COM.elrolix.web.marshaling.writer.ServiceTypeSerializer;

import java.beans.IntrospectionException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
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
import org.dom4j.DocumentException;

/**
 * Sets up the web application: the JSON serializer, the application properties
 * read from the file named by the <code>propertiesFile</code> init parameter,
 * the site map, the HTTP client and the connection managers.
 */
public class ContextListener implements ServletContextListener
{
  @Override
  public void contextInitialized(ServletContextEvent sce)
  {
    final ServletContext sc = sce.getServletContext();
    final Logger logger = Logger.getLogger(ContextListener.class.getName());

    // Traits must be configured and then compiled before the serializer is built; if introspection
    // fails, the "serializer" attribute is never set and startup goes on without it.
    final SerializationProps traits = new SerializationProps();
    try
    {
      configureSerializer(traits);
      traits.compile();
      sc.setAttribute("serializer", new ServiceTypeSerializer(traits));
    }
    catch (IntrospectionException e)
    {
      Logger.getLogger(ContextListener.class.getName()).log(Level.SEVERE, "Failed to introspect classes for JSON serialization", e);
    }

    // props is assigned on every path that reaches the managers below, because the catch always
    // rethrows.
    ApplicationProperties props;
    try
    {
      // configuration file name from the context settings
      final String propsfile = sc.getInitParameter("propertiesFile");

      final InputStream inprops = sc.getResourceAsStream(propsfile);
      // getResourceAsStream gives null when the named resource does not exist; this is logged with
      // its message id and thrown, and the catch below logs it again and wraps it.
      if (inprops == null) {
        logger.log(Level.SEVERE, "Failed to locate the properties file: " + propsfile, LogHandler.params(IMessages.CannotFindPropsFile, propsfile));
        throw new RuntimeException("No properties file");
      }
      props = ApplicationProperties.createInstance(inprops);
      // Stored both through setInstance, which AuthFilter reads with getInstance, and as the
      // "config" attribute.
      ApplicationProperties.setInstance(sc, props);
      sc.setAttribute("config", props);
      if (null != props.build)
        logger.log(Level.INFO, "Build information: " + props.build);

      setupSiteMap(sc);
      setupHttpClient(sc, props, logger);
    }
    catch (Exception e)
    {
      Logger.getLogger(ContextListener.class.getName()).log(Level.SEVERE, null, e);
      throw new RuntimeException(e);
    }

    // The four managers share every setting except the port: port, schport, notport and relport.
    // ConnectionManager.createInstance must have run before AuthFilter or contextDestroyed call
    // acquireInstance.
    ConnectionManager.createInstance(sc, props.host, props.port, props.ctto, props.chto, props.sec_client_id, props.locale, props.failoverServerNames, props.resources.getAbsolutePath());
    SchedulerConnectionManager.createSingleton(sc, props.host, props.schport, props.ctto, props.chto, props.sec_client_id, props.locale, props.failoverServerNames, props.resources.getAbsolutePath());
    NotifierConnectionManager.createSingleton(sc, props.host, props.notport, props.ctto, props.chto, props.sec_client_id, props.locale, props.failoverServerNames, props.resources.getAbsolutePath());
    RelayerConnectionManager.createSingleton(sc, props.host, props.relport, props.ctto, props.chto,
                                             props.sec_client_id, props.locale,
                                             props.failoverServerNames, props.resources.getAbsolutePath());
  }

  /** Prepare the serializer for the service data model. */
  private void configureSerializer(final SerializationProps traits) {
    // Hide some props that we don't always want to expose.
    traits.hideProps(IFMEService.class,
            new String[]{"propertyAccessor","isWorkspaceRegistrationAllowed","class"});

    // Configure the category serialization.
    traits.tagProps(IFMECategory.class,
            new String[] {"name","displayName","resourcePermissions","categoryPermissions"});
    traits.renameProperty(IFMECategory.class, "displayName", "caption");
    traits.renameProperty(IFMECategory.class, "resourcePermissions", "permset");
    traits.renameProperty(IFMECategory.class, "categoryPermissions", "superperms");

    // Configure permission serialization.
    traits.tagClass(IFMEPermission.class);
    traits.renameProperty(IFMEPermission.class, "displayName", "caption");
  }

  /**
   * Sets JVM-wide system properties, so the configured log level reaches any code in the JVM that
   * reads these keys, not only this application. The pool and timeout defaults are then registered
   * on the context, with chunked transfer encoding for POST only when the post scenario is
   * configured.
   */
  private void setupHttpClient(ServletContext sc, ApplicationProperties props, Logger logger) {
    // Apply the configured log level to the HTTP client libraries' loggers.
    System.setProperty("org.apache.http.wire.level", props.loglevel.getName()); 
    System.setProperty("org.apache.http.headers.level", props.loglevel.getName());
    System.setProperty("httpclient.wire.level", props.loglevel.getName()); 
    System.setProperty("org.apache.commons.httpclient.level", props.loglevel.getName());    
    // The key is HttpConnection's package name plus ".level", in the same form as the
    // package-level keys above.
    System.setProperty(HttpConnection.class.getPackage().getName() + ".level", props.loglevel.getName());  
    // Pooling, connection timeout and chunked TE scenarios ...
    HTTPClientFacade.setDefaults(sc, props.maxConnPerRoute, props.totalMaxPoolConn, props.connTimeout, props.getCTES().contains(ApplicationProperties.ChunkedTransferEncodingScenario.post));
    logger.log(Level.FINE, "HTTP connection pooling: " + props.maxConnPerRoute +
        " maximum connections per route, " + props.totalMaxPoolConn +
        " total maximum pooled connections, timeout " + props.connTimeout,
        LogHandler.params(IMessages.ReportConnPoolProps, props.maxConnPerRoute, props.totalMaxPoolConn));
    // The second set in the message is the complement of the configured scenarios, that is, those
    // that use HTTP 1.0 without chunking.
    logger.log(Level.FINE, MessageFormat.format("Chunked transfer-encoding usage scenarios: {0}, legacy HTTP 1.0 non-CTE usage scenarios: {1}", props.setCTES_, EnumSet.complementOf(props.setCTES_)),
        LogHandler.params(IMessages.ChunkedTransferEncodingUsage, props.getCTES(), props.getNotCTES()));
    // Only with enableInvalidCerts is the context's default SSL socket factory replaced; if any of
    // the three setup exceptions occurs, it is logged as a warning and the default factory stays.
    if (props.enableInvalidCerts) {
      try {
        HTTPClientFacade.setDefaultSSLSocketFactory(sc, new SelfSignedSSLSocketFactory());
        logger.log(Level.WARNING, "You are currently permitting self-signed certificates for connections to other services via Web UI!", LogHandler.params(IMessages.AllowingSelfSignedCerts));
      } catch (final KeyManagementException e) {
        logger.log(Level.WARNING, null, e);
        logger.log(Level.WARNING, "Failure allowing self-signed certificates, default behaviour will ensue", LogHandler.params(IMessages.FailedAllowSelfSignedCerts));
      } catch (final NoSuchAlgorithmException e) {
        logger.log(Level.WARNING, null, e);
        logger.log(Level.WARNING, "Failure allowing self-signed certificates, default behaviour will ensue", LogHandler.params(IMessages.FailedAllowSelfSignedCerts));
      } catch (final KeyStoreException e) {
        logger.log(Level.WARNING, null, e);
        logger.log(Level.WARNING, "Failure allowing self-signed certificates, default behaviour will ensue", LogHandler.params(IMessages.FailedAllowSelfSignedCerts));
      }
    }
  }

  /**
   * A malformed URL or a document error is logged as a warning and does not stop startup.
   */
  private void setupSiteMap(final ServletContext sc) {
    URL urlSiteMap = null;
    try
    {
      // Initialize site map.
      urlSiteMap = sc.getResource("/SiteMap.xml");
      SiteMap.createInstance(sc, urlSiteMap);
      Logger.getLogger(ContextListener.class.getName()).log(Level.FINE, "Initialized site map from: " + urlSiteMap);
    }
    catch (MalformedURLException ex)
    {
      Logger.getLogger(ContextListener.class.getName()).log(Level.WARNING, "Malformed URL to site map document: " + urlSiteMap, ex);
    }
    catch (DocumentException ex)
    {
      Logger.getLogger(ContextListener.class.getName()).log(Level.WARNING, "Failed to initialize site map", ex);
    }
  }

  /**
   * Detaches the sessions of this servlet context from the server.
   * 
   * @param sce
   *          a descriptor for the servlet context being destroyed
   */
  @Override
  public void contextDestroyed(final ServletContextEvent sce)
  {
    // Failures other than an absent manager are logged and stored in the "DisconnectionException"
    // context attribute rather than thrown, so shutdown carries on.
    final ServletContext sc = sce.getServletContext();
    try
    {
      final ConnectionManager conman = ConnectionManager.acquireInstance(sc);
      // Detach this servlet and all its sessions from the server
      conman.destroySeverSessions(sc);
    }
    // Ignore calls where the connection manager has not been instantiated.
    catch (IllegalStateException e) {
    }
    catch (Exception ex)
    {
      Logger.getLogger(ContextListener.class.getName()).log(Level.SEVERE, null, ex);
      // Record the failure in the servlet context.
      sc.setAttribute("DisconnectionException", ex);
    }
  }
}
