/*
 * Adapts a web-services named connection manager to the server's own named connection API,
 * translating between the two sets of connection and web service types. init must succeed first:
 * it points the shared named connection environment at the server install, the server database and
 * a key file, and obtains the manager that most methods delegate to. Listing and lookup methods
 * filter results by the caller's "namedconnection" permission and enrich each result with its
 * owner, read from the application resources table, and a shareable flag. Creating, importing,
 * removing and deleting-by-service also write or clear the matching "NamedConnections" security
 * permissions, always after the manager call succeeds. Failures from the manager are rethrown as
 * FMEServerException carrying the same message number and a localized message; OAuth v1 request
 * token records are kept directly in the server database.
 */
package COM.elrolix.fmeserver.namedconnection;

import COM.elrolix.fmeserver.FMEGuiLineParser;
import COM.elrolix.fmeserver.FMEServerManagerBase;
import COM.elrolix.fmeserver.FMEServerRequestCredential;
import COM.elrolix.fmeserver.api.FMEParameter;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.IFMEParameter;
import COM.elrolix.fmeserver.api.namedconnection.FMENamedConnectionSchema;
import COM.elrolix.fmeserver.api.namedconnection.FMENamedConnectionType;
import COM.elrolix.fmeserver.api.namedconnection.FMEOAuthV1ServiceInfo;
import COM.elrolix.fmeserver.api.namedconnection.FMEOAuthV1Token;
import COM.elrolix.fmeserver.api.namedconnection.FMEWebServiceType;
import COM.elrolix.fmeserver.api.namedconnection.IFMEBasicConnection;
import COM.elrolix.fmeserver.api.namedconnection.IFMEDatabaseConnection;
import COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnectionSchema;
import COM.elrolix.fmeserver.api.namedconnection.IFMEOAuthV1Connection;
import COM.elrolix.fmeserver.api.namedconnection.IFMEOAuthV1ServiceInfo;
import COM.elrolix.fmeserver.api.namedconnection.IFMEOAuthV1Token;
import COM.elrolix.fmeserver.api.namedconnection.IFMEOAuthV2Connection;
import COM.elrolix.fmeserver.api.namedconnection.IFMETokenConnection;
import COM.elrolix.fmeserver.database.FMEServerDBAccess;
import COM.elrolix.fmeserver.database.FMEServerDBParms;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.security.FMEAuthorizationHelper;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.fmeserver.security.IFMESecurityConstants;
import COM.elrolix.fmewebservices.FMENamedConnectionEnv;
import COM.elrolix.fmewebservices.FMENamedConnectionUtils;
import COM.elrolix.fmewebservices.FMEWSTypes.FME_NameConnectionType;
import COM.elrolix.fmewebservices.FMEWSTypes.FME_NamedConnectionStorageType;
import COM.elrolix.fmewebservices.FMEWSTypes.FME_WebServiceType;
import COM.elrolix.fmewebservices.FMEWebServiceException;
import COM.elrolix.fmewebservices.IFMEConnectionParameter;
import COM.elrolix.fmewebservices.IFMEDatabaseService;
import COM.elrolix.fmewebservices.IFMENamedConnection;
import COM.elrolix.fmewebservices.IFMENamedConnectionManager;
import COM.elrolix.fmewebservices.IFMENamedConnectionService;
import COM.elrolix.fmewebservices.IFMEOAuthV1WebService;
import COM.elrolix.fmewebservices.IFMEWebService;
import COM.elrolix.fmewebservices.IWebServicesConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.WWJDParser;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Server-side named connection manager; construct it, then call init once before any call that
 * uses the delegate manager, because that field stays null until init obtains it.
 */
public class NamedConnectionManager extends FMEServerManagerBase implements INamedConnectionManager, IFMEServerInternalConstants, IFMESecurityConstants, IWebServicesConstants {
   
   /**
    * Delegate obtained from the named connection environment in init; until then it is null, so
    * every method that touches it would fail with a NullPointerException.
    */
   private IFMENamedConnectionManager fmeNamedConnectionMgr;
   /**
    * Single owner name passed to every delegate call, so all named connections are stored and
    * looked up under this one owner; per-user ownership is tracked separately in the application
    * resources table.
    */
   private final String kUser = ""; //owner name used for all named connections
   /**
    * Metafile directory built in init from SERVER_PATH and registered as the only format family
    * resource directory.
    */
   private String familyResourceDir = null;
   /**
    * Full path of the key file set in init; refreshEncryptionKey reuses it, so that method depends
    * on init having reached the point where this is assigned.
    */
   private String encryptionFilePath = null;
   
   /**
    * Keys of the map that describes the server database to the delegate; together they carry type,
    * driver, JDBC URL, credentials, connection expiry and SQL statements path.
    */
   private static final String kDB_Type         = "DB_TYPE";
   private static final String kDB_Driver       = "DB_DRIVER";
   private static final String kDB_JDBC_Url     = "DB_JDBC_URL";
   private static final String kDB_UserName     = "DB_USERNAME";
   private static final String kDB_Password     = "DB_PASSWORD";
   private static final String kDB_ConnectExpiry= "DB_CONNECT_EXPIRY";
   private static final String kDB_SQLStmtsPath = "DB_SQLSTMTS_PATH";
   
   /**
    * Only hands the collaborators to the base class; nothing usable is set up until init runs.
    */
   public NamedConnectionManager(FMEServerDBAccess db, IFMEAuthorizationProvider authorizationProvider, MessageLogger messageLogger, IFMEResourceBundle resourceBundle)
   {          
      super(db, messageLogger, resourceBundle, authorizationProvider);
   }
   
   /**
    * Returns false, after logging, when the base init fails, a required property is missing or any
    * setup step throws; the steps run in order, so a failure part way leaves earlier environment
    * settings in place.
    */
   @Override
   public boolean init(Properties configProperties)
   {     
      
      // Base initialization comes first so db_ and msgLogger_ used below are ready.
      if (!super.init(configProperties)) {
         return false;
      }
      
      try {
         // SERVER_PATH is the install root; missing it logs message 408903 with the property name
         // and stops init before anything is configured.
         String serverPath = configProperties.getProperty("SERVER_PATH");
         if(serverPath == null) {
            msgLogger_.error(408903, new Object[]{"SERVER_PATH"});
            return false;
         }
         
         // KEY_PATH names the directory that holds the key file; it is checked before any
         // environment setting so a missing key path leaves the environment untouched.
         String encryptionKeyPath = configProperties.getProperty("KEY_PATH");
         if(encryptionKeyPath == null) {
            msgLogger_.error(408903, new Object[]{"KEY_PATH"});
            return false;
         }
       
          
         // The environment is a shared singleton, so the installation root set here affects every
         // user of it in the process.
         FMENamedConnectionEnv namedConnectionEnv = FMENamedConnectionEnv.getNamedConnectionEnv();
         namedConnectionEnv.setInstallationRoot(serverPath);

         // The installation root must be set before this call because the manager is obtained from
         // the already configured environment.
         fmeNamedConnectionMgr = namedConnectionEnv.getFMENamedConnectionManager(); //create an instance of the named connection manager

      
         // Copies the server's own database settings so the delegate stores named connections in
         // the same database.
         FMEServerDBParms dbParams = db_.getDbParams(); 
         
         // Hashtable rejects null values, so if any database parameter below is null the put
         // throws NullPointerException, which the catch turns into a logged failure and a false
         // return.
         Map<String, String> dbKeyVal = new Hashtable<String, String>();
         dbKeyVal.put(kDB_Type,         dbParams.getType());
         dbKeyVal.put(kDB_Driver,       dbParams.getDriverName());
         dbKeyVal.put(kDB_JDBC_Url,     dbParams.getConnectUrl());
         dbKeyVal.put(kDB_UserName,     dbParams.getUsername());
         dbKeyVal.put(kDB_Password,     dbParams.getPassword());
         // The expiry is numeric, so it is stored as its decimal string, for example 300 becomes
         // "300".
         dbKeyVal.put(kDB_ConnectExpiry,String.valueOf(dbParams.getConnectExpiry()));
         dbKeyVal.put(kDB_SQLStmtsPath, dbParams.getSQLStatementsResourcePath());      

         
      
         //set it to our server's named connection database     
         fmeNamedConnectionMgr.setNamedConnectionDatabase(FME_NamedConnectionStorageType.FME_NAMEDCONNECTION_JDBC, kUser, dbKeyVal);
         
         //set the family resource directories
         //set the metafile family directory to search for formats
         familyResourceDir = serverPath + File.separator + "lib/fmeutil/metafile";
         // The separator joins the root to a fixed forward-slash suffix; for SERVER_PATH
         // "/opt/srv" on Unix the directory is "/opt/srv/lib/fmeutil/metafile".
         List<String> familyResourceDirs = new ArrayList<String>();
         familyResourceDirs.add(familyResourceDir);
         namedConnectionEnv.setFormatFamilyResourceDirectories(familyResourceDirs);
         
         //set the public encryption file (fme_server.jceks)
         encryptionFilePath =  encryptionKeyPath + File.separator + "fme_server.jceks";
         // For KEY_PATH "/keys" on Unix the key file is "/keys/fme_server.jceks"; the path is kept
         // in the field so refreshEncryptionKey can load it again later.
         namedConnectionEnv.setPublicEncryptionFile(encryptionFilePath, kUser);      
      } catch (Exception e) {
         // Any setup exception, including unchecked ones, is logged with its stack trace and
         // reported as a false return rather than propagated.
         msgLogger_.logStackTrace(e);
         return false;
      }

      return true;
   }

   /**
    * Lists names of every connection under the shared owner that the caller may access; directives
    * is not consulted.
    */
   @Override
   public List<String> getNamedConnectionNames(FMEServerRequestCredential credential, Map<String, String> directives) throws FMEServerException, FMEServerAuthorizationException
   {
      try {
         List<String> ncNames = new ArrayList<String>();
         List<IFMENamedConnection> namedConnections = fmeNamedConnectionMgr.getNamedConnectionsForOwner(kUser);
         for (IFMENamedConnection nc : namedConnections) {
            // Each connection is checked individually against the "namedconnection" resource type,
            // so names the caller lacks permission for are silently left out instead of raising an
            // error.
            if (FMEAuthorizationHelper.isPermitted(authorizationProvider_, "namedconnection", nc.getName(), credential)) {
               ncNames.add(nc.getName());
            }
         }
         return ncNames; 
      } catch (FMEWebServiceException e) {
         // Keeps the delegate's message number and resolves its text through getErrorMessage so
         // callers see a localized message.
         throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
      }
   }

   /**
    * Same permission filtering as the other name listings, but limited to one connection class.
    */
   @Override
   public List<String> getNamedConnectionNames(FMEServerRequestCredential credential, FMENamedConnectionType type) throws FMEServerException, FMEServerAuthorizationException
   {
      try {    
         List<String> ncNames = new ArrayList<String>();
         List<FMENamedConnectionType> serverTypes = new ArrayList<FMENamedConnectionType>();
         // Wraps the single type in a list because the delegate query and the type converter both
         // take lists.
         serverTypes.add(type);
         List<IFMENamedConnection> namedConnections = fmeNamedConnectionMgr.getNamedConnectionsByClass(toNamedConnectionTypes(serverTypes), kUser);

         for (IFMENamedConnection nc : namedConnections) {
            if (FMEAuthorizationHelper.isPermitted(authorizationProvider_, "namedconnection", nc.getName(), credential)) {
               ncNames.add(nc.getName());
            }
         }
         return ncNames;
      } catch (FMEWebServiceException e) {
         throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
      }
   }
   
   /**
    * Same permission filtering, but selects connections by the service or family name passed in.
    */
   @Override
   public List<String> getNamedConnectionNames(FMEServerRequestCredential credential, String family) throws FMEServerException, FMEServerAuthorizationException
   {
      try {    
         List<String> ncNames = new ArrayList<String>();
         List<IFMENamedConnection> namedConnections = fmeNamedConnectionMgr.getNamedConnectionsByService(family, kUser);
         for (IFMENamedConnection nc : namedConnections) {
            if (FMEAuthorizationHelper.isPermitted(authorizationProvider_, "namedconnection", nc.getName(), credential)) {
               ncNames.add(nc.getName());
            }
         }
         return ncNames;
      } catch (FMEWebServiceException e) {
         throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
      }
   }

   /**
    * Maps server connection types to delegate types one for one and keeps the input order; a type
    * with no branch here is dropped, so [DATABASE, OAUTHV1] becomes [FME_NC_TYPE_DATABASE,
    * FME_NC_TYPE_OAUTHV1] and an empty list stays empty.
    */
   private List<FME_NameConnectionType> toNamedConnectionTypes(List<FMENamedConnectionType> serverNCTypes)
   {
      List<FME_NameConnectionType> ncTypes = new ArrayList<FME_NameConnectionType>();
      for (FMENamedConnectionType serverNCType : serverNCTypes) {
         if (FMENamedConnectionType.DATABASE == serverNCType) {
            ncTypes.add(FME_NameConnectionType.FME_NC_TYPE_DATABASE);
         } else if (FMENamedConnectionType.BASIC == serverNCType) {
            ncTypes.add(FME_NameConnectionType.FME_NC_TYPE_BASIC);
         } else if (FMENamedConnectionType.TOKEN == serverNCType) {
            ncTypes.add(FME_NameConnectionType.FME_NC_TYPE_TOKEN);
         } else if (FMENamedConnectionType.OAUTH == serverNCType) {
            ncTypes.add(FME_NameConnectionType.FME_NC_TYPE_OAUTH);
         } else if (FMENamedConnectionType.OAUTHV1 == serverNCType) {
            ncTypes.add(FME_NameConnectionType.FME_NC_TYPE_OAUTHV1);
         }
      }
      return ncTypes;
   }

   
   /**
    * Reads every "NamedConnections" application resource into a name-to-owner map through the
    * inherited execute helper; the result set is closed by try-with-resources even when reading
    * fails.
    */
   private Map<String, String> getNameOwnerMap() throws FMEServerException {
      return execute(new ManagerBase.Transaction<Map<String, String>>()
         {
            @Override
            public Map<String, String> execute() throws SQLException, FMEServerException
            {
               Map<String, String> nameMap = new HashMap<String, String>();
               // Column 2 holds the resource name and column 6 the owner; the same column
               // positions are used by the single-name lookups further down.
               try (ResultSet rs = db_.getApplicationResourcesByCategoryName("NamedConnections") ) {
                  while (rs.next()) {
                     String name = rs.getString(2);
                     String owner = rs.getString(6);
                     // If two rows share a name, the later row's owner replaces the earlier one in
                     // the map.
                     nameMap.put(name, owner);
                  }
               }
               return nameMap;
            }
         });
   }

   
   /**
    * Returns every permitted connection converted to the server API type, each with owner and
    * shareable flag filled in; directives is not consulted.
    */
   @Override
   public List<COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection> getNamedConnections(FMEServerRequestCredential credential, Map<String, String> directives) throws FMEServerException, FMEServerAuthorizationException
   {
      // The owner map is read once per call, before the delegate query, and reused for every
      // connection in the loop.
      Map <String, String>nameOwnerMap = getNameOwnerMap();
      
      List<COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection> namedConnections = new ArrayList<COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection>();    
      try {
         boolean isPermittedToShare;
         IFMEIdentity identity;
         
         identity = credential.getIdentity();
         // Computed once per call and passed to each isShareable check instead of being recomputed
         // per connection.
         isPermittedToShare = isPermittedToShare(identity);         
         List<COM.elrolix.fmewebservices.IFMENamedConnection> fmeNCs = fmeNamedConnectionMgr.getNamedConnectionsForOwner(kUser);
         for (COM.elrolix.fmewebservices.IFMENamedConnection fmeNC : fmeNCs) {
            if (FMEAuthorizationHelper.isPermitted(authorizationProvider_, "namedconnection", fmeNC.getName(), credential)) {               
               // A connection the converter cannot represent comes back null and is left out of
               // the result.
               COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection nc = FMENamedConnectionUtils.toNamedConnection(fmeNC);
               if (nc != null) {
                  // A connection with no resource row keeps whatever owner the conversion set, but
                  // its null owner is still passed to isShareable.
                  String owner  = nameOwnerMap.get(nc.getName());
                  if(owner != null) {
                     nc.setOwner(owner);
                  }
                  nc.setIsShareable(isShareable(identity, owner, isPermittedToShare));
                  namedConnections.add(nc);
               }
            }
         }
      } catch (FMEWebServiceException e) {
         throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));   
      }
      return namedConnections;
   }
   
   /*
    * Maps the IDs of all named connections to their names.
    */
   public Map<Long, String> getNamedConnections() throws FMEServerException
   {
      // Keys are parsed delegate IDs, so an ID that is not a decimal number throws
      // NumberFormatException out of this method; two connections with the same ID keep only the
      // later name.
      Map<Long, String> namedConnections = new HashMap<Long, String>();    
      try {
         List<COM.elrolix.fmewebservices.IFMENamedConnection> fmeNameConnections = fmeNamedConnectionMgr.getNamedConnectionsForOwner(kUser);
         for (IFMENamedConnection fmeNC : fmeNameConnections) {
            if (fmeNC != null) {
               namedConnections.put(Long.parseLong(fmeNC.getId()), fmeNC.getName());
            }
         }
      } catch (FMEWebServiceException e) {
         throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));   
      }
      return namedConnections;
   }

   /**
    * Builds the localized text for a delegate failure from its message number and parameters.
    */
   private String getErrorMessage(FMEWebServiceException e) {
      String errorMsg;
      // With no parameters, a single blank argument is supplied so the message lookup still
      // receives an argument array.
      if(e.getMessageParameters() == null) {
         errorMsg = msgLogger_.getMessageResourceString(e.getMessageNumber(), new Object[]{""});
      } else {
         errorMsg  = msgLogger_.getMessageResourceString(e.getMessageNumber(), e.getMessageParameters().toArray());
      }
      return errorMsg;
   }

   
   /**
    * Delegates to the list version with a one-element immutable list, so both share permission,
    * owner and shareable handling.
    */
   @Override
   public List<COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection> getNamedConnections(FMEServerRequestCredential credential, FMENamedConnectionType type) throws FMEServerException, FMEServerAuthorizationException
   {
      return getNamedConnections(credential, Collections.singletonList(type));
   }

   /**
    * Same steps as the directives version, but the delegate query is limited to the converted
    * connection classes; types the converter drops are simply not queried.
    */
   @Override
   public List<COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection> getNamedConnections(FMEServerRequestCredential credential, List<FMENamedConnectionType> types) throws FMEServerException, FMEServerAuthorizationException
   {
      Map <String, String>nameOwnerMap = getNameOwnerMap();
      List<COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection> namedConnections = new ArrayList<COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection>();
      try {
         boolean isPermittedToShare;
         IFMEIdentity identity;
         
         identity = credential.getIdentity();
         isPermittedToShare = isPermittedToShare(identity);         

         // An input list whose types all fail to convert passes an empty class list to the
         // delegate.
         List<COM.elrolix.fmewebservices.IFMENamedConnection> fmeNCs = fmeNamedConnectionMgr.getNamedConnectionsByClass(toNamedConnectionTypes(types), kUser);          
         for (COM.elrolix.fmewebservices.IFMENamedConnection fmeNC : fmeNCs) {
            if (FMEAuthorizationHelper.isPermitted(authorizationProvider_, "namedconnection", fmeNC.getName(), credential)) {
               COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection nc = FMENamedConnectionUtils.toNamedConnection(fmeNC);
               if (nc != null) {
                  String owner  = nameOwnerMap.get(nc.getName());
                  if(owner != null) {
                     nc.setOwner(owner);
                  }
                  nc.setIsShareable(isShareable(identity, owner, isPermittedToShare));
                  namedConnections.add(nc);
               }
            }
         }
      } catch (FMEWebServiceException e) {
         throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
      }      
      return namedConnections;      
   }

   /**
    * Same steps as the other listings, but selects connections by service or family name.
    */
   @Override
   public List<COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection> getNamedConnections(FMEServerRequestCredential credential, String family) throws FMEServerException, FMEServerAuthorizationException
   {
      Map <String, String>nameOwnerMap = getNameOwnerMap();
      List<COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection> namedConnections = new ArrayList<COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection>();
      try {
         boolean isPermittedToShare;
         IFMEIdentity identity;
         
         identity = credential.getIdentity();
         isPermittedToShare = isPermittedToShare(identity);   
         
         List<COM.elrolix.fmewebservices.IFMENamedConnection> fmeNCs = fmeNamedConnectionMgr.getNamedConnectionsByService(family, kUser);                
         for (COM.elrolix.fmewebservices.IFMENamedConnection fmeNC : fmeNCs) {
            if (FMEAuthorizationHelper.isPermitted(authorizationProvider_, "namedconnection", fmeNC.getName(), credential)) {
               COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection nc = FMENamedConnectionUtils.toNamedConnection(fmeNC);
               if (nc != null) {
                  String owner  = nameOwnerMap.get(nc.getName());
                  if(owner != null) {
                     nc.setOwner(owner);
                  }
                  // The identity is read from the credential again here; it is the same identity
                  // held in the local variable above.
                  nc.setIsShareable(isShareable(credential.getIdentity(), owner, isPermittedToShare));
                  namedConnections.add(nc);
               }
            }
         }
      } catch (FMEWebServiceException e) {
         throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
      }
      return namedConnections;
   }

   /**
    * Looks up one connection by name without a permission check; returns null when the delegate's
    * result converts to null.
    */
   @Override
   public COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection getNamedConnection(IFMEIdentity identity, String name) throws FMEServerException
   {
      String owner = execute(new ManagerBase.Transaction<String>()
         {
            @Override
            public String execute() throws SQLException, FMEServerException
            {
               // Only the first matching row is read; its column 6 is the owner, and no row yields
               // a null owner.
               try (ResultSet rs = db_.getApplicationResourceByName("NamedConnections", name)) {
                  if(rs.next())
                     return rs.getString(6);
               }
               return null;
            }
         });

      try {         
         // The owner lookup has already committed before this delegate call, so a delegate failure
         // here discards it.
         COM.elrolix.fmewebservices.IFMENamedConnection fmeNC = fmeNamedConnectionMgr.getNamedConnection(name, kUser);
         COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection nc = FMENamedConnectionUtils.toNamedConnection(fmeNC);
         if (nc != null) {
            if(owner != null)
               nc.setOwner(owner);
            // Uses the two-argument isShareable overload, which works out sharing permission
            // itself instead of taking a precomputed flag.
            nc.setIsShareable(isShareable(identity, owner));
         }
         
         return nc;
      } catch (FMEWebServiceException e) {
         throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
      }
   }
   
   /**
    * Returns the delegate's ID string for the name, or null when no connection by that name exists
    * under the shared owner.
    */
   public String getNamedConnectionID(String name) throws FMEServerException
   {
      try {    
         COM.elrolix.fmewebservices.IFMENamedConnection fmeNC = fmeNamedConnectionMgr.getNamedConnection(name, kUser);
         if(fmeNC==null)
            return null;
         return fmeNC.getId();
      } catch (FMEWebServiceException e) {
         throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
      }
   }

   
   /**
    * Finds a connection by its nonce alone, without the owner argument, then attaches owner and
    * shareable flag as the name lookup does.
    */
   @Override
   public COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection getNamedConnectionByNonce(IFMEIdentity identity, String nonce) throws FMEServerException
   {
      try {
         // A missing nonce returns null before any database query is made.
         COM.elrolix.fmewebservices.IFMENamedConnection fmeNC = fmeNamedConnectionMgr.getNamedConnection(nonce);
         if(fmeNC==null)
            return null;
         
         // The name is copied to a final local so the anonymous transaction below can read it.
         final String name = fmeNC.getName();
         
         String owner = execute(new ManagerBase.Transaction<String>()
            {
               @Override
               public String execute() throws SQLException, FMEServerException
               {
                  try (ResultSet rs = db_.getApplicationResourceByName("NamedConnections", name)) {
                     if(rs.next())
                        return rs.getString(6);
                  }
                  return null;
               }
            });
         
         COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection nc = FMENamedConnectionUtils.toNamedConnection(fmeNC);
         if (nc != null) {
            if(owner != null)
               nc.setOwner(owner);
            nc.setIsShareable(isShareable(identity, owner));
         }
         return nc;
         
      } catch (FMEWebServiceException e) {
         throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));  
      }
   }

   
   /**
    * Validates the name, creates the connection through the delegate for whichever server type
    * matches, then records security permissions for the creating identity.
    */
   @Override
   public void addNamedConnection(COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection namedConnection, final FMEServerRequestCredential credential) throws FMEServerException
   {
      //validate the name that's being set on the named connection
      if (!FMEServerUtils.isLegalName(namedConnection.getName())) {
         // Message 930950 receives the rejected name and the literal list of characters that the
         // message reports to the user.
         throw new FMEServerException(930950, resBundle_.getMessage(930950, new Object[]{namedConnection.getName(), "\\/:*?\"<>|&='+%#"}));
      }
      final String ncName = namedConnection.getName();
      
      // The instanceof checks run in this order and only the first match is stored, so an object
      // implementing several connection interfaces is saved as the earliest one listed.
      if (namedConnection instanceof IFMEDatabaseConnection) {
         IFMEDatabaseConnection dbNamedConnection = (IFMEDatabaseConnection) namedConnection;
         
         COM.elrolix.fmewebservices.IFMENamedConnection fmeNamedConnection;
         try {
            // The delegate builds an empty connection of the matching class and family, which is
            // then cast to the database subtype and filled.
            fmeNamedConnection = fmeNamedConnectionMgr.createNamedConnection(FME_NameConnectionType.FME_NC_TYPE_DATABASE, dbNamedConnection.getFamily());
            COM.elrolix.fmewebservices.IFMEDatabaseConnection fmeDatabaseConnection = (COM.elrolix.fmewebservices.IFMEDatabaseConnection)fmeNamedConnection;
            
            // No ID is set when adding, unlike updateNamedConnection, so the delegate treats this
            // as a new connection.
            fmeDatabaseConnection.setOwnerName(kUser);
            fmeDatabaseConnection.setName(ncName);
            fmeDatabaseConnection.setNameValues(dbNamedConnection.getNameValues());
            
            // The filled object is stored through updateNamedConnection; creating it alone does
            // not persist anything.
            fmeNamedConnectionMgr.updateNamedConnection(fmeDatabaseConnection);
         } catch (FMEWebServiceException e) {
            throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
         }
      } else if (namedConnection instanceof IFMEBasicConnection) {
         IFMEBasicConnection nc = (IFMEBasicConnection) namedConnection;
         
         COM.elrolix.fmewebservices.IFMENamedConnection fmeNamedConnection;
         try {
            fmeNamedConnection = fmeNamedConnectionMgr.createNamedConnection(FME_NameConnectionType.FME_NC_TYPE_BASIC, nc.getFamily());
            COM.elrolix.fmewebservices.IFMEBasicConnection fmeBasicConnection = (COM.elrolix.fmewebservices.IFMEBasicConnection)fmeNamedConnection;
            
            fmeBasicConnection.setOwnerName(kUser);
            fmeBasicConnection.setName(ncName);
            fmeBasicConnection.setUserName(nc.getUserName());
            fmeBasicConnection.setPassword(nc.getPassword());
            // The server authentication method enum is converted to the delegate's HTTP method
            // type before storing.
            fmeBasicConnection.setAuthenticationMethod(FMENamedConnectionUtils.toHTTPAuthMethod(nc.getAuthenticationMethod()));
            
            fmeNamedConnectionMgr.updateNamedConnection(fmeBasicConnection);
         } catch (FMEWebServiceException e) {
            throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
         }
      } else if (namedConnection instanceof IFMETokenConnection) {
         IFMETokenConnection nc = (IFMETokenConnection) namedConnection;
         
         COM.elrolix.fmewebservices.IFMENamedConnection fmeNamedConnection;
         try {
            fmeNamedConnection = fmeNamedConnectionMgr.createNamedConnection(FME_NameConnectionType.FME_NC_TYPE_TOKEN, nc.getFamily());
            COM.elrolix.fmewebservices.IFMETokenConnection fmeTokenConnection = (COM.elrolix.fmewebservices.IFMETokenConnection)fmeNamedConnection;
            
            fmeTokenConnection.setOwnerName(kUser);
            fmeTokenConnection.setName(ncName);
            // Token connections carry arbitrary key values plus an access token and its expiry
            // time.
            fmeTokenConnection.setKeyValues(nc.getKeyValues());
            fmeTokenConnection.setAccessToken(nc.getAccessToken());
            fmeTokenConnection.setExpiryTime(nc.getExpiryTime());        
            
            fmeNamedConnectionMgr.updateNamedConnection(fmeTokenConnection);
         } catch (FMEWebServiceException e) {
            throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
         }
      } else if (namedConnection instanceof IFMEOAuthV2Connection) {
         IFMEOAuthV2Connection nc = (IFMEOAuthV2Connection) namedConnection;
            
         COM.elrolix.fmewebservices.IFMENamedConnection fmeNamedConnection;
         try {
            // OAuth v2 connections store access token, refresh token, expiry and nonce; the nonce
            // is what getNamedConnectionByNonce later searches by.
            fmeNamedConnection = fmeNamedConnectionMgr.createNamedConnection(FME_NameConnectionType.FME_NC_TYPE_OAUTH, nc.getFamily());
            COM.elrolix.fmewebservices.IFMEOAuthV2Connection fmeOAuthV2Connection = (COM.elrolix.fmewebservices.IFMEOAuthV2Connection)fmeNamedConnection;
            
            fmeOAuthV2Connection.setOwnerName(kUser);
            fmeOAuthV2Connection.setName(ncName);
            fmeOAuthV2Connection.setAccessToken(nc.getAccessToken());
            fmeOAuthV2Connection.setRefreshToken(nc.getRefreshToken());
            fmeOAuthV2Connection.setExpiryTime(nc.getExpiryTime());
            fmeOAuthV2Connection.setNonce(nc.getNonce());
         
            fmeNamedConnectionMgr.updateNamedConnection(fmeOAuthV2Connection);
         } catch (FMEWebServiceException e) {
            throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
         }
      } else if (namedConnection instanceof IFMEOAuthV1Connection) {
        IFMEOAuthV1Connection nc = (IFMEOAuthV1Connection) namedConnection;

        COM.elrolix.fmewebservices.IFMENamedConnection fmeNamedConnection;
        try {
           // OAuth v1 connections store only the access token and its secret.
           fmeNamedConnection = fmeNamedConnectionMgr.createNamedConnection(FME_NameConnectionType.FME_NC_TYPE_OAUTHV1, nc.getFamily());
           COM.elrolix.fmewebservices.IFMEOAuthV1Connection fmeOAuthV1Connection = (COM.elrolix.fmewebservices.IFMEOAuthV1Connection)fmeNamedConnection;
         
           fmeOAuthV1Connection.setOwnerName(kUser);
           fmeOAuthV1Connection.setName(ncName);
           fmeOAuthV1Connection.setAccessToken(nc.getAccessToken());
           fmeOAuthV1Connection.setAccessTokenSecret(nc.getAccessTokenSecret());
           
           fmeNamedConnectionMgr.updateNamedConnection(fmeOAuthV1Connection);
        } catch (FMEWebServiceException e) {
           throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
        }     
      }
      
      // Runs after whichever branch ran; a delegate failure above throws first, so permissions are
      // written only for a stored connection or when no branch matched.
      execute(new ManagerBase.Transaction<Void>()
         {
            @Override
            public Void execute() throws SQLException, FMEServerException
            {
               // The connection name fills the three name arguments, and the requesting identity's
               // ID is recorded as the owner, with an empty array for the last argument.
               FMEAuthorizationHelper.addSecurityPermissions(db_, "NamedConnections", ncName, ncName, ncName, credential.getIdentity().getID(), new String[0]);
               return null;
            }
        });
   }
   
   /**
    * Rebuilds a fresh delegate object of the matching type and stores it with the existing ID;
    * nothing is validated and security permissions are not touched; an object of any other type
    * falls through with no change.
    */
   @Override
   public void updateNamedConnection(COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection namedConnection) throws FMEServerException
   {
      if (namedConnection instanceof IFMEDatabaseConnection) {
         IFMEDatabaseConnection dbNamedConnection = (IFMEDatabaseConnection) namedConnection;
         
         COM.elrolix.fmewebservices.IFMENamedConnection fmeNamedConnection;
         try {
            fmeNamedConnection = fmeNamedConnectionMgr.createNamedConnection(FME_NameConnectionType.FME_NC_TYPE_DATABASE, dbNamedConnection.getFamily());
            COM.elrolix.fmewebservices.IFMEDatabaseConnection fmeDatabaseConnection = (COM.elrolix.fmewebservices.IFMEDatabaseConnection)fmeNamedConnection;
            
            // Copying the ID makes the delegate update the existing record instead of creating a
            // new one.
            fmeDatabaseConnection.setId(dbNamedConnection.getID());
            fmeDatabaseConnection.setOwnerName(kUser);
            fmeDatabaseConnection.setName(dbNamedConnection.getName());
            fmeDatabaseConnection.setNameValues(dbNamedConnection.getNameValues());
            
            fmeNamedConnectionMgr.updateNamedConnection(fmeDatabaseConnection);
         } catch (FMEWebServiceException e) {
            throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
         }
      } else if (namedConnection instanceof IFMEBasicConnection) {
         IFMEBasicConnection nc = (IFMEBasicConnection) namedConnection;
         
         COM.elrolix.fmewebservices.IFMENamedConnection fmeNamedConnection;
         try {
            fmeNamedConnection = fmeNamedConnectionMgr.createNamedConnection(FME_NameConnectionType.FME_NC_TYPE_BASIC, nc.getFamily());
            COM.elrolix.fmewebservices.IFMEBasicConnection fmeBasicConnection = (COM.elrolix.fmewebservices.IFMEBasicConnection)fmeNamedConnection;
            
            // The final local name mirrors addNamedConnection's handling; here it is only passed
            // to setName.
            final String ncName = nc.getName();
            
            fmeBasicConnection.setId(nc.getID());
            fmeBasicConnection.setOwnerName(kUser);
            fmeBasicConnection.setName(ncName);
            fmeBasicConnection.setUserName(nc.getUserName());
            fmeBasicConnection.setPassword(nc.getPassword());
            fmeBasicConnection.setAuthenticationMethod(FMENamedConnectionUtils.toHTTPAuthMethod(nc.getAuthenticationMethod()));
            
            fmeNamedConnectionMgr.updateNamedConnection(fmeBasicConnection);
         } catch (FMEWebServiceException e) {
            throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
         }
      } else if (namedConnection instanceof IFMETokenConnection) {
         IFMETokenConnection nc = (IFMETokenConnection) namedConnection;
         
         COM.elrolix.fmewebservices.IFMENamedConnection fmeNamedConnection;
         try {
            fmeNamedConnection = fmeNamedConnectionMgr.createNamedConnection(FME_NameConnectionType.FME_NC_TYPE_TOKEN, nc.getFamily());
            COM.elrolix.fmewebservices.IFMETokenConnection fmeTokenConnection = (COM.elrolix.fmewebservices.IFMETokenConnection)fmeNamedConnection;
            
            final String ncName = nc.getName();
            
            fmeTokenConnection.setId(nc.getID());
            fmeTokenConnection.setOwnerName(kUser);
            fmeTokenConnection.setName(ncName);
            fmeTokenConnection.setKeyValues(nc.getKeyValues());
            fmeTokenConnection.setAccessToken(nc.getAccessToken());
            fmeTokenConnection.setExpiryTime(nc.getExpiryTime());   
            
            fmeNamedConnectionMgr.updateNamedConnection(fmeTokenConnection);
         } catch (FMEWebServiceException e) {
            throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
         }
      } else if (namedConnection instanceof IFMEOAuthV2Connection) {
         IFMEOAuthV2Connection nc = (IFMEOAuthV2Connection) namedConnection;
            
         COM.elrolix.fmewebservices.IFMENamedConnection fmeNamedConnection;
         try {
            fmeNamedConnection = fmeNamedConnectionMgr.createNamedConnection(FME_NameConnectionType.FME_NC_TYPE_OAUTH, nc.getFamily());
            COM.elrolix.fmewebservices.IFMEOAuthV2Connection fmeOAuthV2Connection = (COM.elrolix.fmewebservices.IFMEOAuthV2Connection)fmeNamedConnection;
            
            final String ncName = nc.getName();
            
            fmeOAuthV2Connection.setId(nc.getID());
            fmeOAuthV2Connection.setOwnerName(kUser);
            fmeOAuthV2Connection.setName(ncName);
            fmeOAuthV2Connection.setAccessToken(nc.getAccessToken());
            fmeOAuthV2Connection.setRefreshToken(nc.getRefreshToken());
            fmeOAuthV2Connection.setExpiryTime(nc.getExpiryTime());
            fmeOAuthV2Connection.setNonce(nc.getNonce());
         
            fmeNamedConnectionMgr.updateNamedConnection(fmeOAuthV2Connection);
         } catch (FMEWebServiceException e) {
            throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
         }
      } else if (namedConnection instanceof IFMEOAuthV1Connection) {
        IFMEOAuthV1Connection nc = (IFMEOAuthV1Connection) namedConnection;

        COM.elrolix.fmewebservices.IFMENamedConnection fmeNamedConnection;
        try {
           fmeNamedConnection = fmeNamedConnectionMgr.createNamedConnection(FME_NameConnectionType.FME_NC_TYPE_OAUTHV1, nc.getFamily());
           COM.elrolix.fmewebservices.IFMEOAuthV1Connection fmeOAuthV1Connection = (COM.elrolix.fmewebservices.IFMEOAuthV1Connection)fmeNamedConnection;
          
           final String ncName = nc.getName();
          
           fmeOAuthV1Connection.setId(nc.getID());
           fmeOAuthV1Connection.setOwnerName(kUser);
           fmeOAuthV1Connection.setName(ncName);
           fmeOAuthV1Connection.setAccessToken(nc.getAccessToken());
           fmeOAuthV1Connection.setAccessTokenSecret(nc.getAccessTokenSecret());
         
           fmeNamedConnectionMgr.updateNamedConnection(fmeOAuthV1Connection);
        } catch (FMEWebServiceException e) {
           throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
        } 
      }        
   }
   
   /**
    * Deletes from the delegate first; if that throws, the security permissions stay in place
    * because the transaction is never reached.
    */
   @Override
   public boolean removeNamedConnection(final String name) throws FMEServerException
   {
      try {
         // Removal is by name under the shared owner.
         fmeNamedConnectionMgr.deleteNamedConnection(name, kUser);
      } catch (FMEWebServiceException e) {
         throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
      }
      
      // The transaction body returns true once permissions for the name are removed, and that
      // value is returned to the caller.
      return execute(new ManagerBase.Transaction<Boolean>()
      {
         @Override
         public Boolean execute() throws SQLException, FMEServerException
         {
            FMEAuthorizationHelper.removeSecurityPermissions(db_, "NamedConnections", name);
            return true;
         }
      });
   }

   /**
    * True only when the delegate finds a connection with this name under the shared owner.
    */
   @Override
   public boolean namedConnectionExists(String name) throws FMEServerException
   {
      try {
         COM.elrolix.fmewebservices.IFMENamedConnection fmeNamedConnection = fmeNamedConnectionMgr.getNamedConnection(name, kUser);
         return fmeNamedConnection != null;
      } catch (FMEWebServiceException e) {
         throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));   
      }
   }
   
   /**
    * Copies the delegate's format family names into a new list; directives is not consulted.
    */
   @Override
   public List<String> getNamedConnectionFamilyNames(Map<String, String> directives) throws FMEServerException
   {
      List<String> familyNames;
      try {
         familyNames = new ArrayList<String>();
         familyNames.addAll(fmeNamedConnectionMgr.getFormatFamilies());
      } catch (FMEWebServiceException e) {
         throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));   
      }
      
      return familyNames;
   }


   /**
    * Builds a parameter schema only for database services; an unknown family or a non-database
    * service returns null.
    */
   @Override
   public IFMENamedConnectionSchema getNamedConnectionSchema(String familyName) throws FMEServerException
   {
      // One parser instance is reused for every parameter line of the service.
      FMEGuiLineParser guiLineParser = new FMEGuiLineParser();
      
      try {
         List<IFMEParameter> parameters = new ArrayList<IFMEParameter>();
         
         IFMENamedConnectionService service = fmeNamedConnectionMgr.getNamedConnectionService(familyName);
         if (service == null)
            return null;
         
         // Services that are not database services have no connection parameters to describe, so
         // they also yield null.
         if (!(service instanceof IFMEDatabaseService))
            return null;
         
         IFMEDatabaseService dbService = (IFMEDatabaseService)service;
         // Each connection parameter's GUI line is parsed into name, type, description, options
         // type, auxiliary data and an ignore flag.
         for (IFMEConnectionParameter parameter : dbService.getConnectionParameters()) {
            FMEGuiLineParser.GuiLine guiLineObj = guiLineParser.parseGuiLine(parameter.getGuiLine());                  
               
            // Description and auxiliary data are decoded before use, and the last argument is the
            // negation of the ignore flag, so an ignored parameter is created with false.
            parameters.add(new FMEParameter(guiLineObj.name,
                                       guiLineObj.type,
                                       parameter.getDefaultValue(),
                                       WWJDParser.wwjdDecode(guiLineObj.description),
                                       guiLineObj.optionsType,
                                       WWJDParser.wwjdDecode(guiLineObj.auxData),
                                       !guiLineObj.isIgnore));
         }
         
         // The schema keeps parameters in the order the service listed them.
         return new FMENamedConnectionSchema(familyName, parameters);
      } catch (FMEWebServiceException e) {
         throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));   
      }
   }

   /**
    * Builds schemas for every family, leaving out those getNamedConnectionSchema returns null for.
    */
   @Override
   public List<IFMENamedConnectionSchema> getNamedConnectionSchemas(Map<String, String> directives) throws FMEServerException
   {
      List<IFMENamedConnectionSchema> ncSchemas = new ArrayList<IFMENamedConnectionSchema>();
      // Null directives are accepted because the family name listing does not read them.
      List<String> familyNames = getNamedConnectionFamilyNames(null);
      
      for (String familyName : familyNames) {
         IFMENamedConnectionSchema ncSchema = getNamedConnectionSchema(familyName);
         if (ncSchema != null)
            ncSchemas.add(ncSchema);
      }
   
      return ncSchemas;
   }

   /**
    * Resolves each requested name under the shared owner, then exports those connections to the
    * given folder and returns the delegate's result string.
    */
   @Override
   public String exportNamedConnections(Collection<String> namedConnections, File destinationFolder) throws FMEServerException
   {
      try {
         List<IFMENamedConnection> connections = new ArrayList<IFMENamedConnection>();
         for (String connectionName : namedConnections) {
            // Every name is looked up before exporting, so a lookup failure aborts the whole
            // export.
            connections.add(fmeNamedConnectionMgr.getNamedConnection(connectionName, kUser));
         }
         
         // The folder is passed as an absolute path; the third argument is null.
         return fmeNamedConnectionMgr.exportNamedConnections(connections, destinationFolder.getAbsolutePath(), null);
      } catch (FMEWebServiceException e) {
         throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));   
      }
   }
   
   /**
    * Exports the whole named connection database to the folder and returns the delegate's result
    * string; the false flag is passed through unchanged.
    */
   @Override
   public String exportNamedConnections(File destinationFolder) throws FMEServerException
   {
      try {         
         return fmeNamedConnectionMgr.exportNamedConnectionDatabase(destinationFolder.getAbsolutePath(), false);
      } catch (FMEWebServiceException e) {
         throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));   
      }
   }


   
   /**
    * Reads an export file, saves its web services, then derived web services, then its
    * connections; with override false, existing items are kept and only new ones are written.
    */
   @Override
   public void importNamedConnections(File connectionsFile, Map<String, String> connectionOwners, boolean override) throws FMEServerException
   {
      try {         
         List<IFMENamedConnection> connections = new ArrayList<IFMENamedConnection>();
         List<IFMEWebService> webServices = new ArrayList<IFMEWebService>();
         List<IFMEWebService> derivedWebServices = new ArrayList<IFMEWebService>();
         
         // The delegate fills the three empty lists in place from the file; the second argument is
         // null.
         fmeNamedConnectionMgr.readExportedData(connectionsFile.getAbsolutePath(), null, connections, webServices, derivedWebServices);
         
         //save the web services
         for (IFMEWebService webService : webServices) {            
            // A service is saved when it does not yet exist or when override is true; an existing
            // one is otherwise left as is.
            boolean webServiceExists = webServiceExists(webService.getName());
            if (!webServiceExists || override) {
               fmeNamedConnectionMgr.saveWebService(webService, null);
            }
         }
         
         //save the derived web services
         for (IFMEWebService derivedWebService : derivedWebServices) {
            boolean derivedWebServiceExists = webServiceExists(derivedWebService.getName());
            if (!derivedWebServiceExists || override) {
               fmeNamedConnectionMgr.saveWebService(derivedWebService, null);
            }
         }
         
         // Connections are handled after both service lists have been saved.
         for (IFMENamedConnection connection : connections) {
            final String ncName = connection.getName();            
            IFMENamedConnection fmeNamedConnection = fmeNamedConnectionMgr.getNamedConnection(ncName, kUser);
            boolean exists = (fmeNamedConnection != null);

            if (!exists || override) {
               // When overwriting, the imported connection takes the existing ID so the update
               // replaces the stored record instead of adding a duplicate.
               if (exists)
                  connection.setId(fmeNamedConnection.getId());
               fmeNamedConnectionMgr.updateNamedConnection(connection);
               if(!exists) {
                  //add it to auth table as this is a new named connection
                  final String owner = connectionOwners.get(ncName);
                  // Permissions are added only for newly created connections whose owner in
                  // connectionOwners is present and non-empty; overwritten connections keep their
                  // existing permissions.
                  if(owner != null && !owner.isEmpty()) {
                     this.execute(new ManagerBase.Transaction<Void>()
                        {
                           @Override
                           public Void execute() throws SQLException, FMEServerException
                           {
                              FMEAuthorizationHelper.addSecurityPermissions(db_, "NamedConnections", ncName, ncName, ncName, owner, new String[0]);
                              return null;
                           }
                        });
                  }
               }
            }
         }
      } catch (FMEWebServiceException e) {
         throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));   
      }
   }

   /**
    * Reads an export file without saving anything, and appends web service names and connection
    * names to the caller's lists.
    */
   @Override
   public void readExportedData(File connectionsFile, List<String> connectionNames, List<String> webServiceNames) throws FMEServerException
   {
      try {
         List<IFMENamedConnection> connections = new ArrayList<IFMENamedConnection>();
         List<IFMEWebService> webServices = new ArrayList<IFMEWebService>();
         List<IFMEWebService> derivedWebServices = new ArrayList<IFMEWebService>();
         fmeNamedConnectionMgr.readExportedData(connectionsFile.getAbsolutePath(), null, connections, webServices, derivedWebServices);
         
         // Plain web service names are appended first, followed by derived ones, so
         // webServiceNames holds both kinds in that order.
         for (IFMEWebService webService : webServices) { 
            webServiceNames.add(webService.getName());
         }
         
         for (IFMEWebService derivedWebService : derivedWebServices) {
            webServiceNames.add(derivedWebService.getName());
         }
         
         for (IFMENamedConnection connection : connections) {
            connectionNames.add(connection.getName());
         } 
      } catch (FMEWebServiceException e) {
         throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));   
      }
   }
   
   /**
    * Returns the named service converted to the server API type, or null when it does not exist or
    * is not a web service.
    */
   @Override
   public COM.elrolix.fmeserver.api.namedconnection.IFMEWebService getWebService(String name) throws FMEServerException
   {
      try {
         IFMENamedConnectionService service = fmeNamedConnectionMgr.getNamedConnectionService(name);
         if (service == null)
            return null;
         
         // Named connection services that are not web services, such as database services, give
         // null here.
         if (!(service instanceof COM.elrolix.fmewebservices.IFMEWebService))
            return null;

         COM.elrolix.fmewebservices.IFMEWebService ws = (COM.elrolix.fmewebservices.IFMEWebService)service;

         return FMENamedConnectionUtils.toWebService(ws);
      } catch (FMEWebServiceException e) {
         throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));   
      }
   }

  
   /**
    * Looks up each name of the requested types one at a time through getWebService, preserving the
    * name order.
    */
   @Override
   public List<COM.elrolix.fmeserver.api.namedconnection.IFMEWebService> getWebServices(List<FMEWebServiceType> types) throws FMEServerException
   {
      List<COM.elrolix.fmeserver.api.namedconnection.IFMEWebService> webServices = new ArrayList<COM.elrolix.fmeserver.api.namedconnection.IFMEWebService>();
      List<String> wsNames = getWebServiceNames(types);
      for(String wsName: wsNames) {
         COM.elrolix.fmeserver.api.namedconnection.IFMEWebService ws = getWebService(wsName);
         webServices.add(ws);
      }
      return webServices;
   }

   /**
    * Validates the new name with the same rule and message as connections, converts the service
    * and saves it; originalName is passed through unchanged.
    */
   @Override
   public void saveWebService(COM.elrolix.fmeserver.api.namedconnection.IFMEWebService ws, String originalName) throws FMEServerException
   {
      //validate the name that's being set on the web service
      if (!FMEServerUtils.isLegalName(ws.getName())) {
         throw new FMEServerException(930950, resBundle_.getMessage(930950, new Object[]{ws.getName(), "\\/:*?\"<>|&='+%#"}));
      }
      try {      
         // A service the converter returns null for is not saved and no error is raised.
         COM.elrolix.fmewebservices.IFMEWebService webService = FMENamedConnectionUtils.toWebService(ws);
         if (webService != null)
            fmeNamedConnectionMgr.saveWebService(webService, originalName);
      } catch (FMEWebServiceException e) {
         throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));   
      }
   }

   /**
    * Deletes a web service and clears security permissions of every connection that used it.
    */
   @Override
   public void deleteWebService(String name) throws FMEServerException
   {
      final List<String> ncNamesToDelete = new ArrayList<String>();
      
      try {
         // Connection names are gathered before the service is deleted, while they can still be
         // found through the service.
         List<IFMENamedConnection> fmeNCs = fmeNamedConnectionMgr.getNamedConnectionsByService(name, kUser);
         for (IFMENamedConnection fmeNC : fmeNCs) {
            ncNamesToDelete.add(fmeNC.getName());  // keep named connection names so we can remove the security info
         }
      } catch (FMEWebServiceException e) {
         throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));   
      }
      
      try {
         // If this delete throws, the method stops and the collected permissions are left in
         // place.
         fmeNamedConnectionMgr.deleteWebService(name);
      } catch (FMEWebServiceException e) {
         throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));   
      }
      
      // One transaction removes the permissions for every collected name.
      execute(new ManagerBase.Transaction<Void>() {
         @Override
         public Void execute() throws SQLException, FMEServerException {
            for (String ncNameToDelete : ncNamesToDelete) {
               FMEAuthorizationHelper.removeSecurityPermissions(db_, "NamedConnections", ncNameToDelete);
            }
            return null;
         }
         
      });
      
         
   }

   
   /**
    * Converts the single type to a one-element filter and returns the matching service names in a
    * new list.
    */
   @Override
   public List<String> getWebServiceNames(FMEWebServiceType type) throws FMEServerException
   {
      try {
         List<FME_WebServiceType> typeFilter = new ArrayList<FME_WebServiceType>();
         typeFilter.add(FMENamedConnectionUtils.toWebServiceType(type));         
         return new ArrayList<String>(fmeNamedConnectionMgr.getWebServices(typeFilter));
      } catch (FMEWebServiceException e) {
         throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));   
      }
   }


   
   /**
    * Converts each requested type into the filter, so the returned names cover all of the given
    * types.
    */
   @Override
   public List<String> getWebServiceNames(List<FMEWebServiceType> types) throws FMEServerException
   {
      List<String> wsNames;
      try {
         List<FME_WebServiceType> typeFilter = new ArrayList<FME_WebServiceType>();
         for (FMEWebServiceType type : types) {
            typeFilter.add(FMENamedConnectionUtils.toWebServiceType(type));
         }   
         wsNames = new ArrayList<String>(fmeNamedConnectionMgr.getWebServices(typeFilter));
      } catch (FMEWebServiceException e) {
         throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));   
      }
      return wsNames;
   }


   /**
    * Delegates the refresh for the named connection under the shared owner and returns the
    * delegate's key-value result.
    */
   @Override
   public Map<String, String> refreshAuthorizationInfo(String ncName) throws FMEServerException
   {
      try {
         return fmeNamedConnectionMgr.refreshAuthorizationInfo(ncName, kUser);
      } catch (FMEWebServiceException e) {
         throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));   
      } 
   }

   /**
    * False when no service has that name and also when the service exists but is not a web
    * service.
    */
   @Override
   public boolean webServiceExists(String name) throws FMEServerException
   {
      boolean exists = false;
      try {
         IFMENamedConnectionService service = fmeNamedConnectionMgr.getNamedConnectionService(name);
         if (service != null) {
            exists = service instanceof IFMEWebService;
         }
      } catch (FMEWebServiceException e) {
         throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));   
      }
      return exists;
   }

   /**
    * Exchanges an authorization code for tokens on the named OAuth v2 connection; when no
    * connection by that name exists, nothing happens.
    */
   @Override
   public void retrieveAccessTokenForCode(String name, String authCode) throws FMEServerException
   {
      try {
         // The result is cast to the OAuth v2 subtype, so the name must refer to an OAuth v2
         // connection.
         COM.elrolix.fmewebservices.IFMEOAuthV2Connection oauthV2Connection = (COM.elrolix.fmewebservices.IFMEOAuthV2Connection)fmeNamedConnectionMgr.getNamedConnection(name, kUser);
         if(oauthV2Connection != null )
            oauthV2Connection.retrieveAccessTokenForCode(authCode);
      } catch (FMEWebServiceException e) {
         throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
      }
   }
   
   /* 
    * Reloads the encryption key from the public encryption file.
    */
   @Override
   public void refreshEncryptionKey() throws FMEServerException
   {
      // Re-registers the key file path stored by init with the shared environment under the shared
      // owner.
      FMENamedConnectionEnv namedConnectionEnv = FMENamedConnectionEnv.getNamedConnectionEnv();
      namedConnectionEnv.setPublicEncryptionFile(encryptionFilePath, kUser);
   }

   /**
    * Asks the delegate to re-encrypt stored connections; with validateEncryption true, a delegate
    * failure is reported as false instead of an exception.
    */
   @Override
   public boolean recrypt(boolean validateEncryption) throws FMEServerException
   {
      try {
         fmeNamedConnectionMgr.recrypt(true, validateEncryption);
         return true;
      } catch (FMEWebServiceException e) {
         // Only validation turns a failure into a false result; without it the failure is rethrown
         // like elsewhere.
         if(validateEncryption) //this is a valid result - we don't throw exception, we just return the state
            return false;
         throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
      }
   }
   
   /**
    * Starts the OAuth v1 exchange for the named service; null when the service is missing, is not
    * an OAuth v1 web service, or returns no token.
    */
   @Override
   public IFMEOAuthV1Token getOAuthV1RequestToken(String name) throws FMEServerException
   {      
      try {
         IFMENamedConnectionService service = fmeNamedConnectionMgr.getNamedConnectionService(name);
         if (service == null)
            return null;
         
         if (!(service instanceof IFMEOAuthV1WebService))
            return null;
         
         IFMEOAuthV1WebService oauthV1WebService = (IFMEOAuthV1WebService)service;
         
         // The delegate token's value and secret are copied into the server API token type.
         COM.elrolix.fmewebservices.IFMEOAuthV1Token oauthV1Token = oauthV1WebService.getRequestToken();
         if(oauthV1Token == null)
            return null;
         
         return new FMEOAuthV1Token(oauthV1Token.getToken(), oauthV1Token.getSecret());          
      } catch (FMEWebServiceException e) {
         throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));   
      }
   }
   
   /**
    * Trades the request token, its secret and the verifier for an access token, with the same null
    * cases as the request token method.
    */
   @Override
   public IFMEOAuthV1Token getOAuthV1AccessToken(String name, String request_token, String request_secret, String verifier) throws FMEServerException
   {
      try {
         IFMENamedConnectionService service = fmeNamedConnectionMgr.getNamedConnectionService(name);
         if (service == null)
            return null;
         
         if (!(service instanceof IFMEOAuthV1WebService))
            return null;
         
         IFMEOAuthV1WebService oauthV1WebService = (IFMEOAuthV1WebService)service;
         
         COM.elrolix.fmewebservices.IFMEOAuthV1Token oauthV1Token = oauthV1WebService.getAccessToken(request_token, request_secret, verifier);
         if(oauthV1Token == null)
            return null;
         
         return new FMEOAuthV1Token(oauthV1Token.getToken(), oauthV1Token.getSecret());
      } catch (FMEWebServiceException e) {
         throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));   
      }
   }
   
   /**
    * Loads the stored OAuth v1 request record for a token, or null when no row matches.
    */
   @Override
   public IFMEOAuthV1ServiceInfo getServiceInfo(final String requestToken) throws FMEServerException
   {
      return execute(new ManagerBase.Transaction<FMEOAuthV1ServiceInfo>()
         {
            @Override
            public FMEOAuthV1ServiceInfo execute() throws SQLException, FMEServerException
            {
               // Columns 2 to 5 hold request secret, connection name, return URI and expiration;
               // the token itself comes from the argument.
               try (ResultSet rs = db_.getOAuthV1ByToken(requestToken)) {
                  if (rs.next()) {
                     String requestSecret = rs.getString(2);
                     String connectionname = rs.getString(3);
                     String returnURI = rs.getString(4);
                     long expiration = rs.getLong(5);
                     return new FMEOAuthV1ServiceInfo(requestToken, requestSecret, connectionname, returnURI, expiration);
                  }
               }
               return null;
            }
         });
   }
   
   /**
    * Inserts a new OAuth v1 request record built from all five fields of the service info.
    */
   @Override
   public void addServiceInfo(final IFMEOAuthV1ServiceInfo serviceInfo) throws FMEServerException
   {             
      execute(new ManagerBase.Transaction<Void>()
         {
            @Override
            public Void execute() throws SQLException, FMEServerException
            {
               db_.insertOAuthV1(serviceInfo.getRequestToken(), serviceInfo.getRequestSecret(), serviceInfo.getConnectionName(), serviceInfo.getReturnURI(), serviceInfo.getExpiration());
               return null;
            }
         });
   }
   
   /**
    * Updates the stored OAuth v1 request record with all five fields of the service info.
    */
   @Override
   public void updateServiceInfo(final IFMEOAuthV1ServiceInfo serviceInfo) throws FMEServerException
   {                                   
      execute(new ManagerBase.Transaction<Void>()
         {
            @Override
            public Void execute() throws SQLException, FMEServerException
            {
               db_.updateOAuthV1(serviceInfo.getRequestToken(), serviceInfo.getRequestSecret(), serviceInfo.getConnectionName(), serviceInfo.getReturnURI(), serviceInfo.getExpiration());
               return null;
            }
         });            
   }
   
   /**
    * Deletes the OAuth v1 request record for one request token.
    */
   @Override
   public void deleteServiceInfo(final String requestToken) throws FMEServerException
   {
      execute(new ManagerBase.Transaction<Void>()
         {
            @Override
            public Void execute() throws SQLException, FMEServerException
            {
               db_.deleteOAuthV1ByToken(requestToken);
               return null;
            }
         });
   }
   
   /**
    * Passes the expiration value to the database helper that deletes OAuth v1 request records by
    * expiration.
    */
   @Override
   public void deleteServiceInfo(final long expiration) throws FMEServerException
   {
      execute(new ManagerBase.Transaction<Void>()
         {
            @Override
            public Void execute() throws SQLException, FMEServerException
            {
               db_.deleteOAuthV1ByExpiration(expiration);
               return null;
            }
         });    
   }
}
