/*
 * Keeps a named server process alive by probing it on a fixed schedule and destroying it through
 * the node admin service after repeated failures. main creates the watcher and calls init, which
 * loads the properties file named by the first argument, sets up the localized logger and reads
 * the host, ports and timing settings; every other method depends on the fields init fills. The
 * endless loop in main runs each ping asynchronously and waits at most the timeout for it. It
 * counts consecutive failed or timed-out pings, and when the count reaches the limit it calls
 * destroyProcess and starts counting again from zero. Node and process sessions are borrowed from
 * two static pools and always returned in finally blocks.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerSessionConnectionPool;
import COM.elrolix.fmeserver.api.IFMEServerConnectionInfo;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.fmeserver.api.management.distributed.FMEServerNodeSessionConnectionPool;
import COM.elrolix.fmeserver.api.management.distributed.IFMEServerNodeSession;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.security.IFMEInternalSecurityConstants;
import COM.elrolix.utility.FMEServerConfigFile;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.FMEResourceManager;
import COM.elrolix.utility.i18n.FMEResourceUtil;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class FMEServerWatcher implements
   IFMEServerMessageConstants,
   IFMEServerInternalConstants,
   IUtilityConstants,
   IFMEInternalSecurityConstants
{
   /**
    * Filled by init from the config file and read only during init.
    */
   private Properties                              configProperties;
   private MessageLogger                           msgLogger;
   private IFMEResourceBundle                      resBundle;
   /**
    * The same host is used both for pings and for the node admin connection that destroys the
    * process.
    */
   private String                                  fmeServerHostName;
   private int                                     nodeAdminPort;
   private String                                  processName;
   private int                                     processPort;
   /**
    * Seconds that main waits for a single ping before counting it as failed.
    */
   private int                                     watchTimeout;
   /**
    * Seconds main sleeps between ping cycles, whatever the outcome.
    */
   private int                                     watchInterval;
   /**
    * Number of consecutive failed cycles that triggers a destroy.
    */
   private int                                     watchMaxError;
   /**
    * Static, so the pools are shared by every instance and exist from class load, before init
    * runs.
    */
   private static FMEServerNodeSessionConnectionPool nodePool    = new FMEServerNodeSessionConnectionPool(60L);
   private static FMEServerSessionConnectionPool   sessionPool = new FMEServerSessionConnectionPool(60L);

   /**
    * Private, so main is the only place an instance is created.
    */
   private FMEServerWatcher()
   {
   }

   /**
    * Returns false when the config file cannot be read or a resource is missing during logger
    * setup. args must hold at least one element, which main checks first. A missing or non-numeric
    * value for a port or timing setting throws NumberFormatException, which is not caught here and
    * reaches main's outer handler.
    */
   public boolean init(String[] args)
   {
      final String configFilePath = args[0];

      try
      {
         configProperties = FMEServerConfigFile.getServerConfigFileProperties(configFilePath);

         try
         {
            final String resourcePath = configProperties.getProperty("RESOURCE_PATH");
            
            final String logConfigPath = configProperties.getProperty("LOG_CONFIG_PATH"); 
            final String logFileName = configProperties.getProperty("WATCHER_LOG_FILE_NAME");

            final String fmeLocalePath = configProperties.getProperty("LOCALE_CONFIG_PATH");
            Locale locale = FMEResourceUtil.getFMELocale(fmeLocalePath);
            // The bundle is assigned before the logger is built, so the catch below can still
            // print a localized message if logger setup fails.
            resBundle = FMEResourceManager.getResourceBundle(locale, "fmeserver", resourcePath);

            msgLogger = new MessageLogger(resourcePath, "fmeserver", locale, logConfigPath);

            msgLogger.init(logFileName);
            
            fmeServerHostName = configProperties.getProperty("FME_SERVER_HOST_NAME");
            // This setting has no default, so if it is absent, Integer.valueOf(null) throws
            // NumberFormatException.
            nodeAdminPort = Integer.valueOf(configProperties.getProperty("FME_SERVER_NODE_ADMIN_PORT"));
            
            processName = configProperties.getProperty("FME_SERVER_PROCESS_NAME", "Core");
            // Defaults when absent: port 7071, a 60 second interval, a 20 second timeout and 3
            // errors before a destroy.
            processPort = Integer.valueOf(configProperties.getProperty("FME_SERVER_PROCESS_PORT", "7071"));
            watchInterval = Integer.valueOf(configProperties.getProperty("WATCH_INTERVAL", "60"));
            watchTimeout = Integer.valueOf(configProperties.getProperty("WATCH_TIMEOUT", "20"));
            watchMaxError = Integer.valueOf(configProperties.getProperty("WATCH_MAX_ERROR", "3"));

            return true;
         }
         catch(MissingResourceException e)
         {
            // resBundle is still null if the failure happened while the locale or bundle was being
            // loaded, so nothing is printed in that case.
            if(resBundle != null)
            {
               System.err.println(resBundle.getMessage(kResMsgLogInitFailed));
            }
            return false;
         }
      }
      catch(IOException e)
      {
         return false;
      }
   }

   public MessageLogger getMessageLogger()
   {
      return msgLogger;
   }
   
   public String getProcessName()
   {
      return processName;
   }
   
   public int getProcessPort()
   {
      return processPort;
   }
   
   public int getWatchInterval()
   {
      return watchInterval;
   }
   
   public int getWatchTimeout()
   {
      return watchTimeout;
   }

   public int getWatchMaxError()
   {
      return watchMaxError;
   }

   /**
    * The caller must hand the returned session back through disconnectNode. Otherwise it stays
    * checked out of the shared pool.
    */
   public IFMEServerNodeSession connectNode(String host, int port) throws FMEServerException
   {
      final Map<String, String> directives = new HashMap<String, String>();
      
      final IFMEServerConnectionInfo connectionInfo = FMEServerInternalSessionManager.getInternalInfo(host, port, "DEFAULT", directives);

      return nodePool.checkOut(connectionInfo, directives);
   }

   /**
    * Accepts null so that finally blocks can call it even when checkout threw before a session was
    * assigned.
    */
   public void disconnectNode(IFMEServerNodeSession session)
   {
      if(session != null)
      {
         nodePool.checkIn(session);
      }
   }
   
   /**
    * Same as connectNode, but it borrows a general session from the process pool on the given
    * port.
    */
   public IFMEServerSession connect(String host, int port) throws FMEServerException
   {
      final Map<String, String> directives = new HashMap<String, String>();
      
      final IFMEServerConnectionInfo connectionInfo = FMEServerInternalSessionManager.getInternalInfo(host, port, "DEFAULT", directives);

      return sessionPool.checkOut(connectionInfo, directives);
   }

   public void disconnect(IFMEServerSession session)
   {
      if(session != null)
      {
         sessionPool.checkIn(session);
      }
   }

   /**
    * Exceptions from connecting or from the destroy request reach the caller. The node session is
    * returned in every case. The user argument is passed as null.
    */
   public void destroyProcess(final String processName) throws FMEServerException
   {
      msgLogger.inform(kResWatcherDestroyProcess, new Object [] { processName });

      IFMEServerNodeSession nodeSession = null;

      try
      {
         nodeSession = connectNode(fmeServerHostName, nodeAdminPort);

         nodeSession.destroyProcess(processName, null);         
      }
      finally
      {
         disconnectNode(nodeSession);
      }
   }
   
   /**
    * A ping succeeds as soon as a session can be checked out on the process port. No request is
    * sent over that session. Returns false only when checkout throws FMEServerException. The
    * Boolean return type lets the method serve as a CompletableFuture supplier.
    */
   public Boolean pingServerProcess(final String processName, int processPort)
   {
      msgLogger.inform(kResWatcherPing, new Object [] { processName, fmeServerHostName, processPort });

      IFMEServerSession session = null;
      
      try
      {
         session = connect(fmeServerHostName, processPort);
      }
      catch(FMEServerException e)
      {
         msgLogger.error(kResWatcherPingException, new Object [] { e.getLocalizedMessage() });
         return false;
      }
      finally
      {
         // Also runs on the failure path, where session is still null and disconnect does nothing.
         disconnect(session);
      }
      
      return true;
   }
   
   public static void main(String[] args)
   {
      try
      {
         // Exits before init runs, so args[0] inside init always exists.
         if(args.length < 1)
         {
            System.err.println("Not enough command line arguments");
            System.err.println("Usage is: FME Server <configFilePath>");
            System.exit(1);
         }

         try
         {
            FMEServerWatcher fmeServer = new FMEServerWatcher();

            if(!fmeServer.init(args))
            {
               // The server encountered serious problems initializing.

               MessageLogger log = fmeServer.getMessageLogger();

               // The logger is null if init failed before constructing it, so the message falls
               // back to stderr.
               if(log != null && log.isValid())
               {
                  log.error(kResServerInitFailed);
                  log.error(kResServerShutdown);
               }
               else
               {
                  System.err.println("FME Server initialization failed.");
                  System.err.println("FME Server shutting down.");
               }

               System.exit(1);
            }

            MessageLogger log = fmeServer.getMessageLogger();
            
            final String processName = fmeServer.getProcessName();
            final int processPort = fmeServer.getProcessPort();
            final int watchTimeout = fmeServer.getWatchTimeout();
            final int watchInterval = fmeServer.getWatchInterval();
            final int watchMaxError = fmeServer.getWatchMaxError();

            // Counts consecutive failures only. A successful ping resets it to zero.
            int errorCount = 0;
            
            while(true)
            {
               // supplyAsync runs the ping on the common ForkJoinPool. The timed get below stops
               // waiting for it but does not cancel the task.
               CompletableFuture<Boolean> timeoutFuture = CompletableFuture.supplyAsync(() -> fmeServer.pingServerProcess(processName, processPort));
               
               try
               {
                  Boolean success = timeoutFuture.get(watchTimeout, TimeUnit.SECONDS);
                  
                  if(success)
                  {
                     errorCount = 0;
                  }
                  else
                  {
                     errorCount++;
                     
                     // With the default limit of 3, failures in cycles 1, 2 and 3 bring the count
                     // to 3 and trigger a destroy. The count then goes back to 0, so the next
                     // destroy needs three more failures in a row.
                     if(errorCount >= watchMaxError)
                     {
                        errorCount = 0;
                        
                        try
                        {
                           fmeServer.destroyProcess(processName);
                        }
                        catch(FMEServerException ex)
                        {
                           log.error(kResWatcherDestroyException, new Object [] { ex.getLocalizedMessage() });
                        }
                     }
                  }
               }
               catch (TimeoutException | InterruptedException | ExecutionException e)
               {
                  log.error(kResWatcherPingTimedOut);
                  
                  errorCount++;
                  
                  if(errorCount >= watchMaxError)
                  {
                     errorCount = 0;

                     try
                     {
                        fmeServer.destroyProcess(processName);
                     }
                     catch(FMEServerException ex)
                     {
                        log.error(kResWatcherDestroyException, new Object [] { ex.getLocalizedMessage() });
                     }
                  }
               }
               
               try
               {
                 // With the default interval of 60, this sleeps 60000 ms. An interruption is
                 // logged and the loop carries on.
                 Thread.sleep(watchInterval * 1000);
               }
               catch(InterruptedException e)
               {
                  log.error(kResWatcherInterruptedException, new Object [] { e.getLocalizedMessage() });
               }
            }
         }
         catch(Exception ex)
         {
            // Logging may not be set up yet, so report to stderr.

            System.err.println("Exception thrown in FME Server constructor.");
            System.err.println("FME Server shutting down.");
            ex.printStackTrace();
            System.exit(1);
         }
         
      }
      catch(Throwable t)
      {
         t.printStackTrace();
         System.exit(1);
      }
   }
}
