/*
 * Exposes stored named connections and web services to the rest of the server by delegating to the
 * IFMENamedConnectionManager held in fmeNamedConnectionMgr, while ownership and access permissions
 * live in the server database under the "NamedConnections" resource type. init must run first: it
 * wires the shared FMENamedConnectionEnv to the server's JDBC settings, proxy configuration,
 * metafile directory and key file, and keeps the key accessor. Most later calls refresh encryption
 * keys through ensureEncryptionKeysNotStale, call the manager with kUser as owner, and turn any
 * FMEWebServiceException into an FMEServerException built by getErrorMessage. Listing calls join
 * the manager's connections with owner names read from the database by connection name and filter
 * them through FMEAuthorizationHelper, while OAuth v1 handshake records go to db_ directly.
 */
package COM.elrolix.fmeserver.namedconnection;

import COM.elrolix.fmeserver.Configuration;
import COM.elrolix.fmeserver.FMEGuiLineParser;
import COM.elrolix.fmeserver.FMEServerManagerBase;
import COM.elrolix.fmeserver.FMEServerRequestCredential;
import COM.elrolix.fmeserver.api.FMEParameter;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.IFMEParameter;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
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
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.FMEServerDBParms;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.encryption.FMEEncryptionKeyAccessorFileDB;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessorDB;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.security.FMEAuthorizationHelper;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.fmeserver.security.IFMESecurityConstants;
import COM.elrolix.fmewebservices.FMENamedConnectionEnv;
import COM.elrolix.fmewebservices.FMENamedConnectionUtils;
import COM.elrolix.fmewebservices.FMEWSTypes;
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Stateful after init: fmeNamedConnectionMgr, keyAccessor and the two paths are written there and
 * read by the other methods, so an instance cannot serve requests until init has returned true.
 */
public class NamedConnectionManager extends FMEServerManagerBase implements INamedConnectionManager, IFMEServerInternalConstants, IFMESecurityConstants, IWebServicesConstants {

   /**
    * Obtained from FMENamedConnectionEnv in init; every store read and write in this class goes
    * through it, so it stays null until init reaches that step.
    */
   private IFMENamedConnectionManager fmeNamedConnectionMgr;
   /**
    * Passed as the owner argument to every manager lookup and write, and as the sole message
    * parameter in getErrorMessage, so all connections are stored and queried under this one owner
    * value while per-user owners are tracked in the database instead.
    */
   private final String kUser = "";
   /**
    * Set in init from SERVER_PATH and handed to the environment as its only format family resource
    * directory.
    */
   private String familyResourceDir = null;
   /**
    * Kept from init for ensureEncryptionKeysNotStale and for reading the proxy configuration in
    * init and refreshProxyConfig.
    */
   private IFMEEncryptionKeyAccessorDB keyAccessor = null;
   /**
    * Written late in init but read by the post-sync action registered earlier in init, which looks
    * the field up each time it runs rather than when it is registered.
    */
   private String encryptionFilePath = null;

   /**
    * Keys of the map that init fills from the server's database parameters and hands to
    * setNamedConnectionDatabase, so the connection store uses the same JDBC database as the
    * server.
    */
   private static final String kDB_Type = "DB_TYPE";
   private static final String kDB_Driver = "DB_DRIVER";
   private static final String kDB_JDBC_Url = "DB_JDBC_URL";
   private static final String kDB_UserName = "DB_USERNAME";
   private static final String kDB_Password = "DB_PASSWORD";
   private static final String kDB_ConnectExpiry = "DB_CONNECT_EXPIRY";
   private static final String kDB_SQLStmtsPath = "DB_SQLSTMTS_PATH";

   /**
    * Only forwards the pool, logger, resource bundle and authorization provider to the base class;
    * nothing named-connection related is set up until init is called.
    */
   public NamedConnectionManager(FMEServerDBConnectionPool db, IFMEAuthorizationProvider authorizationProvider, MessageLogger messageLogger, IFMEResourceBundle resourceBundle) {
      super(db, messageLogger, resourceBundle, authorizationProvider);
   }

   /**
    * Configures the shared named-connection environment and returns true, or logs the error with
    * its stack trace and returns false on any exception. The steps are ordered: the installation
    * root is set before the manager is fetched from the environment, and the manager must exist
    * before the database, proxy and key file are given to it. A false return can leave some fields
    * assigned and others still null.
    */
   public boolean init(IFMEEncryptionKeyAccessorDB encKeyAccessor) {
      try {
         String serverPath = configuration_.getString(Configuration.PropertyKey.SERVER_PATH);
         // Only a file-backed accessor gets this hook; after each key sync it points the
         // environment at the key file again. The lambda reads encryptionFilePath when it fires,
         // not now, so it sees the value assigned near the end of this method.
         if (encKeyAccessor instanceof FMEEncryptionKeyAccessorFileDB) {
            ((FMEEncryptionKeyAccessorFileDB) encKeyAccessor).registerPostSyncAction(() -> FMENamedConnectionEnv.getNamedConnectionEnv().setPublicEncryptionFile(encryptionFilePath, kUser));
         }
         // Stored before the proxy lookup below, which passes keyAccessor to db_.getProxyConfig.
         keyAccessor = encKeyAccessor;
         String encryptionKeyPath = configuration_.getString(Configuration.PropertyKey.KEY_PATH);
         FMENamedConnectionEnv namedConnectionEnv = FMENamedConnectionEnv.getNamedConnectionEnv();
         namedConnectionEnv.setInstallationRoot(serverPath);
         fmeNamedConnectionMgr = namedConnectionEnv.getFMENamedConnectionManager();

         FMEServerDBParms dbParams = dbPool_.getDbParams();
         // A Hashtable throws NullPointerException on a null value, so if any database parameter
         // below is null, init falls into the catch and returns false.
         Map<String, String> dbKeyVal = new Hashtable<>();
         dbKeyVal.put(kDB_Type, dbParams.getType());
         dbKeyVal.put(kDB_Driver, dbParams.getDriverName());
         dbKeyVal.put(kDB_JDBC_Url, dbParams.getConnectUrl());
         dbKeyVal.put(kDB_UserName, dbParams.getUsername());
         dbKeyVal.put(kDB_Password, dbParams.getPassword());
         // The expiry is stored as text because the map only holds strings; for example an expiry
         // of 30 becomes "30".
         dbKeyVal.put(kDB_ConnectExpiry, String.valueOf(dbParams.getConnectExpiry()));
         dbKeyVal.put(kDB_SQLStmtsPath, dbParams.getSQLStatementsResourcePath());
         // Points the store at the server's own database through JDBC, with kUser as owner, using
         // the seven entries just built.
         fmeNamedConnectionMgr.setNamedConnectionDatabase(FMEWSTypes.FME_NamedConnectionStorageType.FME_NAMEDCONNECTION_JDBC, kUser, dbKeyVal);

         // set Proxy info
         IFMEProxyConfig proxyConfig = execute(() -> db_.getProxyConfig(keyAccessor));
         // The manager takes the configuration read through execute above; refreshProxyConfig
         // repeats exactly these two steps on demand.
         fmeNamedConnectionMgr.setProxyConfig(proxyConfig);

         // local format family directory holding the metafiles
         familyResourceDir = serverPath + File.separator + "lib/fmeutil/metafile";
         // The environment accepts a list, but only this one directory is registered.
         List<String> familyResourceDirs = new ArrayList<String>();
         familyResourceDirs.add(familyResourceDir);
         namedConnectionEnv.setFormatFamilyResourceDirectories(familyResourceDirs);

         // Get encryption key files.
         encryptionFilePath = encryptionKeyPath + File.separator + "fme_server.jceks";
         // Same call the post-sync action makes, so the environment points at this file both now
         // and after each later sync of a file-backed accessor.
         namedConnectionEnv.setPublicEncryptionFile(encryptionFilePath, kUser);
         return true;
      } catch (Exception e) {
         msgLogger_.error(e.getMessage());
         msgLogger_.logStackTrace(e);
         return false;
      }
   }

   /**
    * Lists names of connections stored under kUser that the credential may access; names failing
    * the "namedconnection" permission check are left out rather than raising an error.
    */
   @Override
   public List<String> getNamedConnectionNames(FMEServerRequestCredential credential, Map<String, String> directives) throws FMEServerException, FMEServerAuthorizationException {
      // Keys are refreshed before the manager is asked for anything, as in the other store-backed
      // methods.
      ensureEncryptionKeysNotStale();
      try {
         List<String> ncNames = new ArrayList<String>();
         for (IFMENamedConnection nc : fmeNamedConnectionMgr.getNamedConnectionsForOwner(kUser)) {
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
    * Same filtering as the directives variant, but the store is asked only for connections of one
    * type, converted by toNamedConnectionTypes; a type with no mapping there yields an empty
    * filter list.
    */
   @Override
   public List<String> getNamedConnectionNames(FMEServerRequestCredential credential, FMENamedConnectionType type) throws FMEServerException, FMEServerAuthorizationException {
      ensureEncryptionKeysNotStale();
      try {
         List<String> ncNames = new ArrayList<String>();
         List<FMENamedConnectionType> serverNCTypes = new ArrayList<>();
         serverNCTypes.add(type);
         for (IFMENamedConnection nc : fmeNamedConnectionMgr.getNamedConnectionsByClass(toNamedConnectionTypes(serverNCTypes), kUser)) {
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
    * Same filtering, restricted to connections whose service matches family, as returned by
    * getNamedConnectionsByService.
    */
   @Override
   public List<String> getNamedConnectionNames(FMEServerRequestCredential credential, String family) throws FMEServerException, FMEServerAuthorizationException {
      ensureEncryptionKeysNotStale();
      try {
         List<String> ncNames = new ArrayList<String>();
         for (IFMENamedConnection nc : fmeNamedConnectionMgr.getNamedConnectionsByService(family, kUser)) {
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
    * Converts API connection types to the web-services enum one by one, keeping order. For example
    * [DATABASE, OAUTHV1] becomes [FME_NC_TYPE_DATABASE, FME_NC_TYPE_OAUTHV1]; a value not among
    * the five handled, including null, is dropped, and an empty input yields an empty list.
    */
   private List<FMEWSTypes.FME_NameConnectionType> toNamedConnectionTypes(List<FMENamedConnectionType> serverNCTypes) {
      List<FMEWSTypes.FME_NameConnectionType> ncTypes = new ArrayList<>();
      for (FMENamedConnectionType serverNCType : serverNCTypes) {
         if (FMENamedConnectionType.DATABASE == serverNCType) {
            ncTypes.add(FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_DATABASE);
         } else if (FMENamedConnectionType.BASIC == serverNCType) {
            ncTypes.add(FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_BASIC);
         } else if (FMENamedConnectionType.TOKEN == serverNCType) {
            ncTypes.add(FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_TOKEN);
         } else if (FMENamedConnectionType.OAUTH == serverNCType) {
            ncTypes.add(FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_OAUTH);
         } else if (FMENamedConnectionType.OAUTHV1 == serverNCType) {
            ncTypes.add(FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_OAUTHV1);
         }
      }
      return ncTypes;
   }

   /**
    * Pairs a connection owner's account UUID with the account name read for it, so the lookup
    * methods can set both on a connection from one map or query result.
    */
   private static class OwnerInfo {
      String owner;
      UUID ownerID;

      OwnerInfo(UUID ownerID, String owner) {
         this.ownerID = ownerID;
         this.owner = owner;
      }
   }

   /**
    * Reads every "NamedConnections" resource row, taking the name from column 2 and the owner UUID
    * from column 6, and maps name to owner. Rows whose owner UUID has no account name are skipped,
    * and if two rows share a name the later one replaces the earlier in the HashMap.
    */
   private Map<String, OwnerInfo> getNameOwnerMap() throws FMEServerException {
      return execute(() -> {
         Map<String, OwnerInfo> nameMap = new HashMap<>();
         // try-with-resources closes the ResultSet even when a row read throws.
         try (ResultSet rs = db_.getApplicationResources(null, "NamedConnections")) {
            while (rs.next()) {
               String name = rs.getString(2);
               UUID owner = db_.getUuid(rs, 6);
               db_.getUserAccountName(owner).ifPresent(ownerName -> {
                  OwnerInfo info = nameMap.put(name, new OwnerInfo(owner, ownerName));
               });
            }
         }
         return nameMap;
      });
   }

   /**
    * Builds API connection objects for every stored connection the credential may access, filling
    * in owner and shareability. The owner map and the caller's share permission are each fetched
    * once before the loop, so the per-connection work is a map lookup and the isShareable check.
    * Connections that toNamedConnection turns into null are skipped.
    */
   @Override
   public List<COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection> getNamedConnections(FMEServerRequestCredential credential, Map<String, String> directives) throws FMEServerException, FMEServerAuthorizationException {
      ensureEncryptionKeysNotStale();
      // Loaded before the try, so a database error here propagates directly instead of passing
      // through the FMEWebServiceException handler.
      Map<String, OwnerInfo> nameOwnerMap = getNameOwnerMap();
      List<COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection> namedConnections = new ArrayList<COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection>();
      try {
         IFMEIdentity identity = credential.getIdentity();
         // Evaluated once per call and reused for every connection in the loop below.
         boolean isPermittedToShare = execute(() -> isPermittedToShare(identity));
         for (IFMENamedConnection fmeNC : fmeNamedConnectionMgr.getNamedConnectionsForOwner(kUser)) {
            if (FMEAuthorizationHelper.isPermitted(authorizationProvider_, "namedconnection", fmeNC.getName(), credential)) {
               COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection nc = FMENamedConnectionUtils.toNamedConnection(fmeNC);
               if (nc != null) {
                  OwnerInfo owner = nameOwnerMap.get(nc.getName());
                  // A connection with no entry in the owner map keeps whatever owner the converted
                  // object already has, and isShareable receives null as the owner name.
                  if (owner != null) {
                     nc.setOwner(owner.owner);
                     nc.setOwnerID(owner.ownerID);
                  }
                  nc.setIsShareable(isShareable(identity, owner == null ? null : owner.owner, isPermittedToShare));
                  namedConnections.add(nc);
               }
            }
         }
         return namedConnections;
      } catch (FMEWebServiceException e) {
         throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
      }
   }

   /**
    * Maps the numeric id of each stored connection to its name, with no permission check and
    * skipping null entries. Each id string goes through Long.parseLong, so "42" becomes key 42L; a
    * non-numeric id throws NumberFormatException out of this method, since only
    * FMEWebServiceException is caught. Two connections with the same id leave only the later name.
    */
   public Map<Long, String> getNamedConnections() throws FMEServerException {
      Map<Long, String> namedConnections = new HashMap<>();
      ensureEncryptionKeysNotStale();
      try {
         for (IFMENamedConnection fmeNC : fmeNamedConnectionMgr.getNamedConnectionsForOwner(kUser)) {
            if (fmeNC != null) {
               namedConnections.put(Long.parseLong(fmeNC.getId()), fmeNC.getName());
            }
         }
         return namedConnections;
      } catch (FMEWebServiceException e) {
         throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
      }
   }

   /**
    * Looks up the localized text for the exception's message number. With no parameters it
    * supplies kUser as the single argument; otherwise the exception's parameters are passed in
    * order, so a message with parameters [a, b] gets a and b as arguments 0 and 1.
    */
   private String getErrorMessage(FMEWebServiceException e) {
      String errorMsg;
      if (e.getMessageParameters() == null) {
         errorMsg = msgLogger_.getMessageResourceString(e.getMessageNumber(), new Object[] {kUser});
      } else {
         errorMsg = msgLogger_.getMessageResourceString(e.getMessageNumber(), e.getMessageParameters().toArray());
      }
      return errorMsg;
   }

   /**
    * Delegates to the list variant with a one-element list, so both share the owner and
    * shareability logic.
    */
   @Override
   public List<COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection> getNamedConnections(FMEServerRequestCredential credential, FMENamedConnectionType type) throws FMEServerException, FMEServerAuthorizationException {
      return getNamedConnections(credential, Collections.singletonList(type));
   }

   /**
    * Same per-connection steps as the directives variant, but the store returns only connections
    * whose type is among types after conversion by toNamedConnectionTypes.
    */
   @Override
   public List<COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection> getNamedConnections(FMEServerRequestCredential credential, List<FMENamedConnectionType> types) throws FMEServerException, FMEServerAuthorizationException {
      ensureEncryptionKeysNotStale();
      Map<String, OwnerInfo> nameOwnerMap = getNameOwnerMap();
      List<COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection> namedConnections = new ArrayList<COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection>();
      try {
         IFMEIdentity identity = credential.getIdentity();
         boolean isPermittedToShare = execute(() -> isPermittedToShare(identity));
         for (IFMENamedConnection fmeNC : fmeNamedConnectionMgr.getNamedConnectionsByClass(toNamedConnectionTypes(types), kUser)) {
            if (FMEAuthorizationHelper.isPermitted(authorizationProvider_, "namedconnection", fmeNC.getName(), credential)) {
               COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection nc = FMENamedConnectionUtils.toNamedConnection(fmeNC);
               if (nc != null) {
                  OwnerInfo owner = nameOwnerMap.get(nc.getName());
                  if (owner != null) {
                     nc.setOwner(owner.owner);
                     nc.setOwnerID(owner.ownerID);
                  }
                  nc.setIsShareable(isShareable(identity, owner == null ? null : owner.owner, isPermittedToShare));
                  namedConnections.add(nc);
               }
            }
         }
         return namedConnections;
      } catch (FMEWebServiceException e) {
         throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
      }
   }

   /**
    * Same per-connection steps, limited to connections whose service is the given family.
    */
   @Override
   public List<COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection> getNamedConnections(FMEServerRequestCredential credential, String family) throws FMEServerException, FMEServerAuthorizationException {
      ensureEncryptionKeysNotStale();
      Map<String, OwnerInfo> nameOwnerMap = getNameOwnerMap();
      List<COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection> namedConnections = new ArrayList<COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection>();
      try {
         IFMEIdentity identity = credential.getIdentity();
         boolean isPermittedToShare = execute(() -> isPermittedToShare(identity));
         for (IFMENamedConnection fmeNC : fmeNamedConnectionMgr.getNamedConnectionsByService(family, kUser)) {
            if (FMEAuthorizationHelper.isPermitted(authorizationProvider_, "namedconnection", fmeNC.getName(), credential)) {
               COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection nc = FMENamedConnectionUtils.toNamedConnection(fmeNC);
               if (nc != null) {
                  OwnerInfo owner = nameOwnerMap.get(nc.getName());
                  if (owner != null) {
                     nc.setOwner(owner.owner);
                     nc.setOwnerID(owner.ownerID);
                  }
                  nc.setIsShareable(isShareable(credential.getIdentity(), owner == null ? null : owner.owner, isPermittedToShare));
                  namedConnections.add(nc);
               }
            }
         }
         return namedConnections;
      } catch (FMEWebServiceException e) {
         throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
      }
   }

   /**
    * Looks up one connection by name. The owner is resolved from the database first; an unknown
    * resource or an owner UUID with no account name gives a null OwnerInfo, in which case no owner
    * is set and shareability is checked with a null owner name. This path makes no
    * "namedconnection" permission check and uses the two-argument isShareable inside execute.
    */
   @Override
   public COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection getNamedConnection(IFMEIdentity identity, String name) throws FMEServerException {
      ensureEncryptionKeysNotStale();
      OwnerInfo owner = execute(() -> {
         Optional<UUID> ownerID = db_.getApplicationResourceOwnerByName("NamedConnections", name);
         if (!ownerID.isPresent()) {
            return null;
         }
         Optional<String> ownerName = db_.getUserAccountName(ownerID.get());
         // An OwnerInfo is built only when both the UUID and its account name exist.
         return ownerName.map(s -> new OwnerInfo(ownerID.get(), s)).orElse(null);
      });
      try {
         IFMENamedConnection fmeNC = fmeNamedConnectionMgr.getNamedConnection(name, kUser);
         COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection nc = FMENamedConnectionUtils.toNamedConnection(fmeNC);
         if (nc != null) {
            if (owner != null) {
               nc.setOwner(owner.owner);
               nc.setOwnerID(owner.ownerID);
            }
            boolean shareable = execute(() -> isShareable(identity, owner == null ? null : owner.owner));
            nc.setIsShareable(shareable);
         }
         return nc;
      } catch (FMEWebServiceException e) {
         throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
      }
   }

   /**
    * Returns the stored id string for name, or null when the store has no connection of that name
    * under kUser.
    */
   public String getNamedConnectionID(String name) throws FMEServerException {
      ensureEncryptionKeysNotStale();
      try {
         IFMENamedConnection fmeNC = fmeNamedConnectionMgr.getNamedConnection(name, kUser);
         if (fmeNC == null) {
            return null;
         }
         return fmeNC.getId();
      } catch (FMEWebServiceException e) {
         throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
      }
   }

   /**
    * Finds a connection by its nonce alone, with no owner argument, then resolves the owner from
    * the found connection's name in the same way as getNamedConnection. Returns null when no
    * connection has that nonce.
    */
   @Override
   public COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection getNamedConnectionByNonce(IFMEIdentity identity, String nonce) throws FMEServerException {
      ensureEncryptionKeysNotStale();
      try {
         IFMENamedConnection fmeNC = fmeNamedConnectionMgr.getNamedConnection(nonce);
         if (fmeNC == null) {
            return null;
         }
         String name = fmeNC.getName();
         // The name is only known after the nonce lookup, so the owner query has to follow it here
         // instead of preceding the store call as in getNamedConnection.
         OwnerInfo owner = execute(() -> {
            Optional<UUID> ownerID = db_.getApplicationResourceOwnerByName("NamedConnections", name);
            if (!ownerID.isPresent()) {
               return null;
            }
            Optional<String> ownerName = db_.getUserAccountName(ownerID.get());
            return ownerName.map(s -> new OwnerInfo(ownerID.get(), s)).orElse(null);
         });
         COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection nc = FMENamedConnectionUtils.toNamedConnection(fmeNC);
         if (nc != null) {
            if (owner != null) {
               nc.setOwner(owner.owner);
               nc.setOwnerID(owner.ownerID);
            }
            boolean shareable = execute(() -> isShareable(identity, owner == null ? null : owner.owner));
            nc.setIsShareable(shareable);
         }
         return nc;
      } catch (FMEWebServiceException e) {
         throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
      }
   }

   /**
    * Rejects an illegal name before touching keys or the store, then builds a store-side
    * connection matching the runtime type of namedConnection, copies its fields and writes it with
    * updateNamedConnection. The instanceof checks run in a fixed order, so an object implementing
    * more than one of the five interfaces takes the first matching branch. After the write,
    * permissions for the credential's identity are added under the connection's name.
    */
   @Override
   public void addNamedConnection(COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection namedConnection, FMEServerRequestCredential credential) throws FMEServerException {
      if (!FMEServerUtils.isLegalName(namedConnection.getName())) {
         // The error message receives the rejected name and the list of disallowed characters as
         // its two parameters.
         throw new FMEServerException(930950, resBundle_.getMessage(930950, new Object[] { namedConnection.getName(), "\\/:*?\"<>|&='+%#" }));
      }
      ensureEncryptionKeysNotStale();
      // Captured once so the store entry and the permission rows added at the end use the same
      // name.
      String ncName = namedConnection.getName();
      if (namedConnection instanceof IFMEDatabaseConnection) {
         IFMEDatabaseConnection dbNamedConnection = (IFMEDatabaseConnection) namedConnection;
         try {
            // create a named connection from FMEWebServices and set its attributes
            IFMENamedConnection fmeNamedConnection = fmeNamedConnectionMgr.createNamedConnection(FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_DATABASE, dbNamedConnection.getFamily());
            COM.elrolix.fmewebservices.IFMEDatabaseConnection fmeDatabaseConnection = (COM.elrolix.fmewebservices.IFMEDatabaseConnection) fmeNamedConnection;
            // The store entry is always owned by kUser; the requesting identity is recorded only
            // through the permissions added at the end of this method.
            fmeDatabaseConnection.setOwnerName(kUser);
            fmeDatabaseConnection.setName(ncName);
            // No id is set on a new connection, unlike updateNamedConnection which copies the
            // caller's id.
            fmeDatabaseConnection.setNameValues(dbNamedConnection.getNameValues());
            // now add this newly created named connection into named connection database
            fmeNamedConnectionMgr.updateNamedConnection(fmeDatabaseConnection);
         } catch (FMEWebServiceException e) {
            throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
         }
      } else if (namedConnection instanceof IFMEBasicConnection) {
         IFMEBasicConnection nc = (IFMEBasicConnection) namedConnection;
         try {
            // create a named connection from FMEWebServices and set its attributes
            IFMENamedConnection fmeNamedConnection = fmeNamedConnectionMgr.createNamedConnection(FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_BASIC, nc.getFamily());
            COM.elrolix.fmewebservices.IFMEBasicConnection fmeBasicConnection = (COM.elrolix.fmewebservices.IFMEBasicConnection) fmeNamedConnection;
            fmeBasicConnection.setOwnerName(kUser);
            fmeBasicConnection.setName(ncName);
            fmeBasicConnection.setUserName(nc.getUserName());
            fmeBasicConnection.setPassword(nc.getPassword());
            // The API authentication method is converted to the web-services HTTP form by
            // FMENamedConnectionUtils.
            fmeBasicConnection.setAuthenticationMethod(FMENamedConnectionUtils.toHTTPAuthMethod(nc.getAuthenticationMethod()));
            // now add this newly created named connection into named connection database
            fmeNamedConnectionMgr.updateNamedConnection(fmeBasicConnection);
         } catch (FMEWebServiceException e) {
            throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
         }
      } else if (namedConnection instanceof IFMETokenConnection) {
         IFMETokenConnection nc = (IFMETokenConnection) namedConnection;
         try {
            // create a named connection from FMEWebServices and set its attributes
            IFMENamedConnection fmeNamedConnection = fmeNamedConnectionMgr.createNamedConnection(FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_TOKEN, nc.getFamily());
            COM.elrolix.fmewebservices.IFMETokenConnection fmeTokenConnection = (COM.elrolix.fmewebservices.IFMETokenConnection) fmeNamedConnection;
            fmeTokenConnection.setOwnerName(kUser);
            fmeTokenConnection.setName(ncName);
            fmeTokenConnection.setKeyValues(nc.getKeyValues());
            fmeTokenConnection.setAccessToken(nc.getAccessToken());
            fmeTokenConnection.setExpiryTime(nc.getExpiryTime());
            // now add this newly created named connection into named connection database
            fmeNamedConnectionMgr.updateNamedConnection(fmeTokenConnection);
         } catch (FMEWebServiceException e) {
            throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
         }
      } else if (namedConnection instanceof IFMEOAuthV2Connection) {
         IFMEOAuthV2Connection nc = (IFMEOAuthV2Connection) namedConnection;
         try {
            // create a named connection from FMEWebServices and set its attributes
            IFMENamedConnection fmeNamedConnection = fmeNamedConnectionMgr.createNamedConnection(FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_OAUTH, nc.getFamily());
            COM.elrolix.fmewebservices.IFMEOAuthV2Connection fmeOAuthV2Connection = (COM.elrolix.fmewebservices.IFMEOAuthV2Connection) fmeNamedConnection;
            fmeOAuthV2Connection.setOwnerName(kUser);
            fmeOAuthV2Connection.setName(ncName);
            fmeOAuthV2Connection.setAccessToken(nc.getAccessToken());
            fmeOAuthV2Connection.setRefreshToken(nc.getRefreshToken());
            fmeOAuthV2Connection.setExpiryTime(nc.getExpiryTime());
            // Only the OAuth v2 branch copies a nonce onto the stored connection.
            fmeOAuthV2Connection.setNonce(nc.getNonce());
            fmeOAuthV2Connection.setKeyValues(nc.getKeyValues());
            // now add this newly created named connection into named connection database
            fmeNamedConnectionMgr.updateNamedConnection(fmeOAuthV2Connection);
         } catch (FMEWebServiceException e) {
            throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
         }
      } else if (namedConnection instanceof IFMEOAuthV1Connection) {
         IFMEOAuthV1Connection nc = (IFMEOAuthV1Connection) namedConnection;
         try {
            // create a named connection from FMEWebServices and set its attributes
            IFMENamedConnection fmeNamedConnection = fmeNamedConnectionMgr.createNamedConnection(FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_OAUTHV1, nc.getFamily());
            COM.elrolix.fmewebservices.IFMEOAuthV1Connection fmeOAuthV1Connection = (COM.elrolix.fmewebservices.IFMEOAuthV1Connection) fmeNamedConnection;
            fmeOAuthV1Connection.setOwnerName(kUser);
            fmeOAuthV1Connection.setName(ncName);
            fmeOAuthV1Connection.setAccessToken(nc.getAccessToken());
            // OAuth v1 connections carry just the token and its secret, with no expiry or key
            // values.
            fmeOAuthV1Connection.setAccessTokenSecret(nc.getAccessTokenSecret());
            // now add this newly created named connection into named connection database
            fmeNamedConnectionMgr.updateNamedConnection(fmeOAuthV1Connection);
         } catch (FMEWebServiceException e) {
            throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
         }
      }

      // Runs only after the store write returned; if a branch threw, no permissions are added.
      execute(() -> {
         FMEAuthorizationHelper.addSecurityPermissions(db_, "NamedConnections", ncName, credential.getIdentity().getId());
      });
   }

   /**
    * Rewrites a connection by building a fresh store object of the matching type and copying every
    * field, including the caller's ID, then handing it to the manager's updateNamedConnection.
    * Unlike addNamedConnection there is no name check and permission rows are not touched. Branch
    * order is the same as in addNamedConnection.
    */
   @Override
   public void updateNamedConnection(COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection namedConnection) throws FMEServerException {
      ensureEncryptionKeysNotStale();
      if (namedConnection instanceof IFMEDatabaseConnection) {
         IFMEDatabaseConnection dbNamedConnection = (IFMEDatabaseConnection) namedConnection;
         try {
            // create a named connection from FMEWebServices and set its attributes
            IFMENamedConnection fmeNamedConnection = fmeNamedConnectionMgr.createNamedConnection(FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_DATABASE, dbNamedConnection.getFamily());
            COM.elrolix.fmewebservices.IFMEDatabaseConnection fmeDatabaseConnection = (COM.elrolix.fmewebservices.IFMEDatabaseConnection) fmeNamedConnection;
            // Copying the ID is what sets this apart from addNamedConnection;
            // importNamedConnections likewise copies an existing id before writing when it
            // overrides.
            fmeDatabaseConnection.setId(dbNamedConnection.getID());
            fmeDatabaseConnection.setOwnerName(kUser);
            fmeDatabaseConnection.setName(dbNamedConnection.getName());
            fmeDatabaseConnection.setNameValues(dbNamedConnection.getNameValues());
            // now add this newly created named connection into named connection database
            fmeNamedConnectionMgr.updateNamedConnection(fmeDatabaseConnection);
         } catch (FMEWebServiceException e) {
            throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
         }
      } else if (namedConnection instanceof IFMEBasicConnection) {
         IFMEBasicConnection nc = (IFMEBasicConnection) namedConnection;
         try {
            // create a named connection from FMEWebServices and set its attributes
            IFMENamedConnection fmeNamedConnection = fmeNamedConnectionMgr.createNamedConnection(FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_BASIC, nc.getFamily());
            COM.elrolix.fmewebservices.IFMEBasicConnection fmeBasicConnection = (COM.elrolix.fmewebservices.IFMEBasicConnection) fmeNamedConnection;
            String ncName = nc.getName();
            fmeBasicConnection.setId(nc.getID());
            fmeBasicConnection.setOwnerName(kUser);
            fmeBasicConnection.setName(ncName);
            fmeBasicConnection.setUserName(nc.getUserName());
            fmeBasicConnection.setPassword(nc.getPassword());
            fmeBasicConnection.setAuthenticationMethod(FMENamedConnectionUtils.toHTTPAuthMethod(nc.getAuthenticationMethod()));
            // now add this newly created named connection into named connection database
            fmeNamedConnectionMgr.updateNamedConnection(fmeBasicConnection);
         } catch (FMEWebServiceException e) {
            throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
         }
      } else if (namedConnection instanceof IFMETokenConnection) {
         IFMETokenConnection nc = (IFMETokenConnection) namedConnection;
         try {
            // create a named connection from FMEWebServices and set its attributes
            IFMENamedConnection fmeNamedConnection = fmeNamedConnectionMgr.createNamedConnection(FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_TOKEN, nc.getFamily());
            COM.elrolix.fmewebservices.IFMETokenConnection fmeTokenConnection = (COM.elrolix.fmewebservices.IFMETokenConnection) fmeNamedConnection;
            String ncName = nc.getName();
            fmeTokenConnection.setId(nc.getID());
            fmeTokenConnection.setOwnerName(kUser);
            fmeTokenConnection.setName(ncName);
            fmeTokenConnection.setKeyValues(nc.getKeyValues());
            fmeTokenConnection.setAccessToken(nc.getAccessToken());
            fmeTokenConnection.setExpiryTime(nc.getExpiryTime());
            // now add this newly created named connection into named connection database
            fmeNamedConnectionMgr.updateNamedConnection(fmeTokenConnection);
         } catch (FMEWebServiceException e) {
            throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
         }
      } else if (namedConnection instanceof IFMEOAuthV2Connection) {
         IFMEOAuthV2Connection nc = (IFMEOAuthV2Connection) namedConnection;
         try {
            // create a named connection from FMEWebServices and set its attributes
            IFMENamedConnection fmeNamedConnection = fmeNamedConnectionMgr.createNamedConnection(FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_OAUTH, nc.getFamily());
            COM.elrolix.fmewebservices.IFMEOAuthV2Connection fmeOAuthV2Connection = (COM.elrolix.fmewebservices.IFMEOAuthV2Connection) fmeNamedConnection;
            String ncName = nc.getName();
            fmeOAuthV2Connection.setId(nc.getID());
            fmeOAuthV2Connection.setOwnerName(kUser);
            fmeOAuthV2Connection.setName(ncName);
            fmeOAuthV2Connection.setAccessToken(nc.getAccessToken());
            fmeOAuthV2Connection.setRefreshToken(nc.getRefreshToken());
            fmeOAuthV2Connection.setExpiryTime(nc.getExpiryTime());
            fmeOAuthV2Connection.setNonce(nc.getNonce());
            fmeOAuthV2Connection.setKeyValues(nc.getKeyValues());
            // now add this newly created named connection into named connection database
            fmeNamedConnectionMgr.updateNamedConnection(fmeOAuthV2Connection);
         } catch (FMEWebServiceException e) {
            throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
         }
      } else if (namedConnection instanceof IFMEOAuthV1Connection) {
         IFMEOAuthV1Connection nc = (IFMEOAuthV1Connection) namedConnection;
         try {
            // create a named connection from FMEWebServices and set its attributes
            IFMENamedConnection fmeNamedConnection = fmeNamedConnectionMgr.createNamedConnection(FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_OAUTHV1, nc.getFamily());
            COM.elrolix.fmewebservices.IFMEOAuthV1Connection fmeOAuthV1Connection = (COM.elrolix.fmewebservices.IFMEOAuthV1Connection) fmeNamedConnection;
            String ncName = nc.getName();
            fmeOAuthV1Connection.setId(nc.getID());
            fmeOAuthV1Connection.setOwnerName(kUser);
            fmeOAuthV1Connection.setName(ncName);
            fmeOAuthV1Connection.setAccessToken(nc.getAccessToken());
            fmeOAuthV1Connection.setAccessTokenSecret(nc.getAccessTokenSecret());
            // now add this newly created named connection into named connection database
            fmeNamedConnectionMgr.updateNamedConnection(fmeOAuthV1Connection);
         } catch (FMEWebServiceException e) {
            throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
         }
      }
   }

   /**
    * Deletes the connection from the store first and only then removes its permission rows, so a
    * failed store delete leaves the permissions in place. Returns true whenever neither step
    * throws.
    */
   @Override
   public boolean removeNamedConnection(String name) throws FMEServerException {
      ensureEncryptionKeysNotStale();
      try {
         fmeNamedConnectionMgr.deleteNamedConnection(name, kUser);
      } catch (FMEWebServiceException e) {
         throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
      }

      return execute(() -> {
         FMEAuthorizationHelper.removeSecurityPermissions(db_, "NamedConnections", name);
         return true;
      });
   }

   /**
    * True when the store returns a connection for name under kUser; no permission check is made.
    */
   @Override
   public boolean namedConnectionExists(String name) throws FMEServerException {
      ensureEncryptionKeysNotStale();
      try {
         IFMENamedConnection fmeNamedConnection = fmeNamedConnectionMgr.getNamedConnection(name, kUser);
         return fmeNamedConnection != null;
      } catch (FMEWebServiceException e) {
         throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
      }
   }

   /**
    * Copies the manager's format family names into a new list the caller may modify.
    */
   @Override
   public List<String> getNamedConnectionFamilyNames(Map<String, String> directives) throws FMEServerException {
      ensureEncryptionKeysNotStale();
      try {
         return new ArrayList<String>(fmeNamedConnectionMgr.getFormatFamilies());
      } catch (FMEWebServiceException e) {
         throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
      }
   }

   /**
    * Builds a parameter schema for a family from its database service; any other service, and a
    * null service, return null because the instanceof test fails. Each connection parameter's GUI
    * line is parsed, and the first line that cannot be parsed aborts the whole call with an
    * FMEServerException built from resource message 930998 and the raw line.
    */
   @Override
   public IFMENamedConnectionSchema getNamedConnectionSchema(String familyName) throws FMEServerException {
      FMEGuiLineParser guiLineParser = new FMEGuiLineParser();
      ensureEncryptionKeysNotStale();
      try {
         List<IFMEParameter> parameters = new ArrayList<IFMEParameter>();
         // only database services provide a connection schema
         IFMENamedConnectionService service = fmeNamedConnectionMgr.getNamedConnectionService(familyName);
         if (!(service instanceof IFMEDatabaseService)) {
            return null;
         }
         IFMEDatabaseService dbService = (IFMEDatabaseService) service;
         for (IFMEConnectionParameter parameter : dbService.getConnectionParameters()) {
            Optional<FMEGuiLineParser.GuiLine> guiLineOptional = guiLineParser.parseGuiLine(parameter.getGuiLine());
            FMEGuiLineParser.GuiLine guiLineObj = guiLineOptional.orElseThrow(() -> new FMEServerException(resBundle_.getMessage(930998, new Object[] { parameter.getGuiLine() })));
            // The parameter is enabled unless the GUI line is marked ignore; description and aux
            // data are decoded with WWJDParser.wwjdDecode, name, type and options type are used as
            // parsed, and the default value comes from the service.
            parameters.add(new FMEParameter(guiLineObj.name, guiLineObj.type, parameter.getDefaultValue(), WWJDParser.wwjdDecode(guiLineObj.description), guiLineObj.optionsType, WWJDParser.wwjdDecode(guiLineObj.auxData), !guiLineObj.isIgnore, guiLineObj.isOptional));
         }
         return new FMENamedConnectionSchema(familyName, parameters);
      } catch (FMEWebServiceException e) {
         throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
      }
   }

   /**
    * Asks for every family name, then builds each schema; families whose schema is null, those not
    * backed by a database service, are left out, so the result can be shorter than the family
    * list. Each getNamedConnectionSchema call refreshes keys again.
    */
   @Override
   public List<IFMENamedConnectionSchema> getNamedConnectionSchemas(Map<String, String> directives) throws FMEServerException {
      List<IFMENamedConnectionSchema> ncSchemas = new ArrayList<IFMENamedConnectionSchema>();
      List<String> familyNames = getNamedConnectionFamilyNames(null);
      for (String familyName : familyNames) {
         IFMENamedConnectionSchema ncSchema = getNamedConnectionSchema(familyName);
         if (ncSchema != null) {
            ncSchemas.add(ncSchema);
         }
      }
      return ncSchemas;
   }

   /**
    * Looks up each named connection under kUser in the caller's order and passes the list, the
    * folder's absolute path and the two sensitive-data flags to the manager, returning the
    * manager's result string unchanged.
    */
   @Override
   public String exportNamedConnections(Collection<String> namedConnections, File destinationFolder, boolean includeDbConnSensitiveData, boolean includeWebConnSensitiveData) throws FMEServerException {
      ensureEncryptionKeysNotStale();
      try {
         List<IFMENamedConnection> connections = new ArrayList<IFMENamedConnection>();
         for (String connectionName : namedConnections) {
            connections.add(fmeNamedConnectionMgr.getNamedConnection(connectionName, kUser));
         }
         return fmeNamedConnectionMgr.exportNamedConnections(connections, destinationFolder.getAbsolutePath(), null, includeDbConnSensitiveData, includeWebConnSensitiveData);
      } catch (FMEWebServiceException e) {
         throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
      }
   }

   /**
    * Exports the whole connection database instead of a chosen set; the second argument is fixed
    * at false and the two sensitive-data flags are passed through.
    */
   @Override
   public String exportNamedConnections(File destinationFolder, boolean includeDbConnSensitiveData, boolean includeWebConnSensitiveData) throws FMEServerException {
      ensureEncryptionKeysNotStale();
      try {
         return fmeNamedConnectionMgr.exportNamedConnectionDatabase(destinationFolder.getAbsolutePath(), false,
               includeDbConnSensitiveData, includeWebConnSensitiveData);
      } catch (FMEWebServiceException e) {
         throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
      }
   }

   /**
    * Reads an export file and writes its web services, then derived web services, then
    * connections, each only when absent or when override is true, logging one message per item
    * saved or skipped. Services are all written before any connection in the last loop.
    * Permissions are added only for connections that did not exist before and only when
    * connectionOwners has an owner for that name; an overridden connection keeps its existing
    * permissions.
    */
   @Override
   public void importNamedConnections(File connectionsFile, Map<String, UUID> connectionOwners, boolean override, MessageLogger logger) throws FMEServerException {
      ensureEncryptionKeysNotStale();
      try {
         List<IFMENamedConnection> connections = new ArrayList<IFMENamedConnection>();
         List<IFMEWebService> webServices = new ArrayList<IFMEWebService>();
         List<IFMEWebService> derivedWebServices = new ArrayList<IFMEWebService>();
         logger.inform(409666, new Object[0]);
         // The manager fills the three lists; its negated return value is treated as meaning the
         // file holds placeholder data, which only adds an informational log line and does not
         // stop the import.
         boolean hasPlaceholderData = !fmeNamedConnectionMgr.readExportedData(connectionsFile.getAbsolutePath(), null, connections, webServices, derivedWebServices);
         if (hasPlaceholderData) {
            logger.inform(409715, new Object[0]);
         }
         for (IFMEWebService webService : webServices) {
            // With override false an existing service of that name is kept and only logged; with
            // override true it is overwritten. webServiceExists only counts web-service entries,
            // so a name held by a non-web service counts as absent.
            if (!webServiceExists(webService.getName()) || override) {
               logger.inform(409667, new Object[] { webService.getName() });
               fmeNamedConnectionMgr.saveWebService(webService, null);
            } else {
               logger.inform(409668, new Object[] { webService.getName() });
            }
         }
         // Derived services go through the same exists-or-override test, after all base services
         // are saved.
         for (IFMEWebService derivedWebService : derivedWebServices) {
            if (!webServiceExists(derivedWebService.getName()) || override) {
               logger.inform(409667, new Object[] { derivedWebService.getName() });
               fmeNamedConnectionMgr.saveWebService(derivedWebService, null);
            } else {
               logger.inform(409668, new Object[] { derivedWebService.getName() });
            }
         }
         for (IFMENamedConnection connection : connections) {
            String ncName = connection.getName();
            IFMENamedConnection fmeNamedConnection = fmeNamedConnectionMgr.getNamedConnection(ncName, kUser);
            // For example, with override true and an existing connection, the stored id is copied
            // onto the imported object before the write; with override false the connection is
            // skipped and message 409670 logged.
            boolean exists = fmeNamedConnection != null;
            if (!exists || override) {
               if (exists) {
                  connection.setId(fmeNamedConnection.getId());
               }
               logger.inform(409669, new Object[] { connection.getName() });
               fmeNamedConnectionMgr.updateNamedConnection(connection);
               if (!exists) {
                  // Only new connections get permissions; a name missing from connectionOwners
                  // leaves the new connection without permission rows.
                  UUID owner = connectionOwners.get(ncName);
                  if (owner != null) {
                     execute(() -> {
                        FMEAuthorizationHelper.addSecurityPermissions(db_, "NamedConnections", ncName, owner);
                     });
                  }
               }
            } else {
               logger.inform(409670, new Object[] { connection.getName() });
            }
         }
      } catch (FMEWebServiceException e) {
         throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
      }
   }

   /**
    * Collects names from an export file without saving anything: web service names and then
    * derived web service names go into webServiceNames, connection names into connectionNames.
    * Both lists are appended to, so entries already present are kept, and the manager's boolean
    * return is ignored here.
    */
   @Override
   public void readExportedData(File connectionsFile, List<String> connectionNames, List<String> webServiceNames)
         throws FMEServerException {
      ensureEncryptionKeysNotStale();
      try {
         List<IFMENamedConnection> connections = new ArrayList<IFMENamedConnection>();
         List<IFMEWebService> webServices = new ArrayList<IFMEWebService>();
         List<IFMEWebService> derivedWebServices = new ArrayList<IFMEWebService>();
         fmeNamedConnectionMgr.readExportedData(connectionsFile.getAbsolutePath(), null, connections, webServices,
               derivedWebServices);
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
    * Returns the converted service only when the name resolves to a web service; a database
    * service or an unknown name gives null.
    */
   @Override
   public COM.elrolix.fmeserver.api.namedconnection.IFMEWebService getWebService(String name) throws FMEServerException {
      ensureEncryptionKeysNotStale();
      try {
         // check for web service type
         IFMENamedConnectionService service = fmeNamedConnectionMgr.getNamedConnectionService(name);
         if (!(service instanceof IFMEWebService)) {
            return null;
         }
         IFMEWebService ws = (IFMEWebService) service;
         return FMENamedConnectionUtils.toWebService(ws);
      } catch (FMEWebServiceException e) {
         throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
      }
   }

   /**
    * Resolves names with getWebServiceNames, then fetches each service through getWebService, so
    * keys are refreshed once for the list and once more per name.
    */
   @Override
   public List<COM.elrolix.fmeserver.api.namedconnection.IFMEWebService> getWebServices(List<FMEWebServiceType> types) throws FMEServerException {
      List<COM.elrolix.fmeserver.api.namedconnection.IFMEWebService> webServices = new ArrayList<COM.elrolix.fmeserver.api.namedconnection.IFMEWebService>();
      for (String wsName : getWebServiceNames(types)) {
         COM.elrolix.fmeserver.api.namedconnection.IFMEWebService ws = getWebService(wsName);
         webServices.add(ws);
      }
      return webServices;
   }

   /**
    * Checks the name, converts the API service to the web-services form and saves it, passing
    * originalName through to the manager; if conversion yields null nothing is saved and no error
    * is raised.
    */
   @Override
   public void saveWebService(COM.elrolix.fmeserver.api.namedconnection.IFMEWebService ws, String originalName) throws FMEServerException {
      if (!FMEServerUtils.isLegalName(ws.getName())) {
         throw new FMEServerException(930950, resBundle_.getMessage(930950, new Object[] {ws.getName(), "\\/:*?\"<>|&='+%#"}));
      }
      ensureEncryptionKeysNotStale();
      try {
         IFMEWebService webService = FMENamedConnectionUtils.toWebService(ws);
         if (webService != null) {
            fmeNamedConnectionMgr.saveWebService(webService, originalName);
         }
      } catch (FMEWebServiceException e) {
         throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
      }
   }

   /**
    * Deletes a web service and the permission rows of its connections. The connection names are
    * gathered first, while the service still exists, then the service is deleted, and only after
    * that are permissions removed; a failure in either manager call throws before any permission
    * row is touched.
    */
   @Override
   public void deleteWebService(String name) throws FMEServerException {
      ensureEncryptionKeysNotStale();

      List<String> ncNamesToDelete = new ArrayList<>();
      try {
         for (IFMENamedConnection nc : fmeNamedConnectionMgr.getNamedConnectionsByService(name, kUser)) {
            ncNamesToDelete.add(nc.getName());
         }
      } catch (FMEWebServiceException e) {
         throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
      }

      try {
         fmeNamedConnectionMgr.deleteWebService(name);
      } catch (FMEWebServiceException e) {
         throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
      }

      // One permission removal per collected name, all inside a single execute call.
      execute(() -> {
         for (String ncNameToDelete : ncNamesToDelete) {
            FMEAuthorizationHelper.removeSecurityPermissions(db_, "NamedConnections", ncNameToDelete);
         }
      });
   }

   /**
    * Wraps the single type in a one-element filter and returns a mutable copy of the manager's
    * names.
    */
   @Override
   public List<String> getWebServiceNames(FMEWebServiceType type) throws FMEServerException {
      ensureEncryptionKeysNotStale();
      try {
         List<FMEWSTypes.FME_WebServiceType> typeFilter = new ArrayList<FMEWSTypes.FME_WebServiceType>();
         typeFilter.add(FMENamedConnectionUtils.toWebServiceType(type));
         return new ArrayList<String>(fmeNamedConnectionMgr.getWebServices(typeFilter));
      } catch (FMEWebServiceException e) {
         throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
      }
   }

   /**
    * Converts each type in order into the filter before one manager call, and returns a mutable
    * copy of the names.
    */
   @Override
   public List<String> getWebServiceNames(List<FMEWebServiceType> types) throws FMEServerException {
      ensureEncryptionKeysNotStale();
      try {
         List<FMEWSTypes.FME_WebServiceType> typeFilter = new ArrayList<FMEWSTypes.FME_WebServiceType>();
         for (FMEWebServiceType type : types) {
            typeFilter.add(FMENamedConnectionUtils.toWebServiceType(type));
         }
         return new ArrayList<String>(fmeNamedConnectionMgr.getWebServices(typeFilter));
      } catch (FMEWebServiceException e) {
         throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
      }
   }

   /**
    * Returns the manager's map for the named connection under kUser unchanged.
    */
   @Override
   public Map<String, String> refreshAuthorizationInfo(String ncName) throws FMEServerException {
      ensureEncryptionKeysNotStale();
      try {
         return fmeNamedConnectionMgr.refreshAuthorizationInfo(ncName, kUser);
      } catch (FMEWebServiceException e) {
         throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
      }
   }

   /**
    * True only for a web service; a database service with that name, or no service at all, gives
    * false. importNamedConnections uses this to decide whether to overwrite.
    */
   @Override
   public boolean webServiceExists(String name) throws FMEServerException {
      ensureEncryptionKeysNotStale();
      try {
         // check for web service type
         IFMENamedConnectionService service = fmeNamedConnectionMgr.getNamedConnectionService(name);
         return service instanceof IFMEWebService;
      } catch (FMEWebServiceException e) {
         throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
      }
   }

   /**
    * Exchanges an authorization code through the stored connection's own
    * retrieveAccessTokenForCode; when no connection of that name exists under kUser the call does
    * nothing.
    */
   @Override
   public void retrieveAccessTokenForCode(String name, String authCode) throws FMEServerException {
      ensureEncryptionKeysNotStale();
      try {
         COM.elrolix.fmewebservices.IFMEOAuthV2Connection oauthV2Connection = (COM.elrolix.fmewebservices.IFMEOAuthV2Connection) fmeNamedConnectionMgr.getNamedConnection(name, kUser);
         if (oauthV2Connection != null) {
            oauthV2Connection.retrieveAccessTokenForCode(authCode);
         }
      } catch (FMEWebServiceException e) {
         throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
      }
   }

   /**
    * Reloads the proxy configuration from the database with the stored key accessor and gives it
    * to the manager; unlike most methods it does not call ensureEncryptionKeysNotStale first.
    */
   @Override
   public void refreshProxyConfig() throws FMEServerException {
      IFMEProxyConfig proxyConfig = execute(() -> db_.getProxyConfig(keyAccessor));
      fmeNamedConnectionMgr.setProxyConfig(proxyConfig);
   }

   /**
    * Re-encrypts stored connections through the manager, always passing true as the first
    * argument. When validateEncryption is true a manager failure is reported as false; otherwise
    * it becomes an FMEServerException.
    */
   @Override
   public boolean recrypt(boolean validateEncryption) throws FMEServerException {
      ensureEncryptionKeysNotStale();
      try {
         fmeNamedConnectionMgr.recrypt(true, validateEncryption);
         return true;
      } catch (FMEWebServiceException e) {
         if (validateEncryption) {
            return false;
         }
         throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
      }
   }

   /**
    * Starts an OAuth v1 handshake for a web service: null when the name is not an OAuth v1 web
    * service or when it returns no request token, otherwise the token and secret copied into the
    * API FMEOAuthV1Token.
    */
   @Override
   public IFMEOAuthV1Token getOAuthV1RequestToken(String name) throws FMEServerException {
      ensureEncryptionKeysNotStale();
      try {
         // check for OAuth v1 web service type
         IFMENamedConnectionService service = fmeNamedConnectionMgr.getNamedConnectionService(name);
         if (!(service instanceof IFMEOAuthV1WebService)) {
            return null;
         }
         IFMEOAuthV1WebService oauthV1WebService = (IFMEOAuthV1WebService) service;
         COM.elrolix.fmewebservices.IFMEOAuthV1Token oauthV1Token = oauthV1WebService.getRequestToken();
         if (oauthV1Token == null) {
            return null;
         }
         return new FMEOAuthV1Token(oauthV1Token.getToken(), oauthV1Token.getSecret());
      } catch (FMEWebServiceException e) {
         throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
      }
   }

   /**
    * Exchanges the request token, secret and verifier for an access token through the named OAuth
    * v1 web service; the null cases match getOAuthV1RequestToken.
    */
   @Override
   public IFMEOAuthV1Token getOAuthV1AccessToken(String name, String request_token, String request_secret, String verifier) throws FMEServerException {
      ensureEncryptionKeysNotStale();
      try {
         // check for OAuth v1 web service type
         IFMENamedConnectionService service = fmeNamedConnectionMgr.getNamedConnectionService(name);
         if (!(service instanceof IFMEOAuthV1WebService)) {
            return null;
         }
         IFMEOAuthV1WebService oauthV1WebService = (IFMEOAuthV1WebService) service;
         COM.elrolix.fmewebservices.IFMEOAuthV1Token oauthV1Token = oauthV1WebService.getAccessToken(request_token, request_secret, verifier);
         if (oauthV1Token == null) {
            return null;
         }
         return new FMEOAuthV1Token(oauthV1Token.getToken(), oauthV1Token.getSecret());
      } catch (FMEWebServiceException e) {
         throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
      }
   }

   /**
    * Reads the stored OAuth v1 handshake record for a request token; columns 2 to 5 give secret,
    * connection name, return URI and expiration. Only the first matching row is used, and null
    * means no row.
    */
   @Override
   public IFMEOAuthV1ServiceInfo getServiceInfo(String requestToken) throws FMEServerException {
      return execute(() -> {
         try (ResultSet rs = db_.getOAuthV1ByToken(requestToken)) {
            if (rs.next()) {
               String requestSecret = rs.getString(2);
               String connectionname = rs.getString(3);
               String returnURI = rs.getString(4);
               long expiration = rs.getLong(5);
               return new FMEOAuthV1ServiceInfo(requestToken, requestSecret, connectionname, returnURI, expiration);
            }
            return null;
         }
      });
   }

   /**
    * Inserts a handshake record with the same five fields getServiceInfo reads back.
    */
   @Override
   public void addServiceInfo(IFMEOAuthV1ServiceInfo serviceInfo) throws FMEServerException {
      execute(()-> db_.insertOAuthV1(serviceInfo.getRequestToken(), serviceInfo.getRequestSecret(), serviceInfo.getConnectionName(), serviceInfo.getReturnURI(), serviceInfo.getExpiration()));
   }

   /**
    * Passes the same five fields to db_.updateOAuthV1 inside execute.
    */
   @Override
   public void updateServiceInfo(IFMEOAuthV1ServiceInfo serviceInfo) throws FMEServerException {
      execute(()-> db_.updateOAuthV1(serviceInfo.getRequestToken(), serviceInfo.getRequestSecret(), serviceInfo.getConnectionName(), serviceInfo.getReturnURI(), serviceInfo.getExpiration()));
   }

   /**
    * Removes the handshake record for one request token.
    */
   @Override
   public void deleteServiceInfo(String requestToken) throws FMEServerException {
      execute(()-> db_.deleteOAuthV1ByToken(requestToken));
   }

   /**
    * Removes handshake records by an expiration value, so stale requests can be cleared without
    * knowing their tokens.
    */
   @Override
   public void deleteServiceInfo(long expiration) throws FMEServerException {
      execute(()-> db_.deleteOAuthV1ByExpiration(expiration));
   }

   /**
    * Called at the start of most public methods: runs the accessor's getEncryptionKeys through
    * execute and discards the result, so that call completes before the manager is used in the
    * same request. Relies on init having set keyAccessor.
    */
   private void ensureEncryptionKeysNotStale() throws FMEServerException {
      execute(() -> keyAccessor.getEncryptionKeys(db_));
   }

}
