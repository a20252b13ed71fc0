/*
 * Connects the server's named-connection API to a lower-level named-connection manager taken from
 * a shared environment, and converts connection and web-service objects between the two type sets.
 * init must succeed before any other method, because it stores the manager, the key accessor and
 * the encryption file path that later calls read. Connection data is held by the lower-level
 * manager. Owner names, security permissions and OAuth v1 request-token records are read and
 * written through the database access object inside the inherited execute helper. Most failures
 * raised as FMEWebServiceException are rethrown as FMEServerException with the same message number
 * and a localized text built by getErrorMessage.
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
import COM.elrolix.fmeserver.database.FMEServerDBAccess;
import COM.elrolix.fmeserver.database.FMEServerDBParms;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.encryption.FMEEncryptionException;
import COM.elrolix.fmeserver.encryption.FMEEncryptionKeyAccessorFile;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessor;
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
import java.util.Properties;

// Named Connection Manager
public class NamedConnectionManager
    extends FMEServerManagerBase
    implements INamedConnectionManager,
    IFMEServerInternalConstants,
    IFMESecurityConstants, IWebServicesConstants {
  /**
   * Set once by init from the named-connection environment. Every lookup, create, update, delete,
   * export and import in this class goes through it, so calling any of them before a successful
   * init finds it null.
   */
  private IFMENamedConnectionManager fmeNamedConnectionMgr;
  /**
   * Fixed owner value passed to every lower-level lookup, create, update and delete call. The
   * owner shown to callers does not come from here; it is read from the database rows used by
   * getNameOwnerMap and by the single-connection lookups.
   */
  private final String kUser = "";
  /**
   * Built in init from SERVER_PATH, then registered with the environment as the only format-family
   * resource directory.
   */
  private String familyResourceDir = null;
  /**
   * Built from the configuration properties in init. The proxy configuration is read with it in
   * init and again in refreshProxyConfig, and refreshEncryptionKey reloads it.
   */
  private IFMEEncryptionKeyAccessor keyAccessor = null;
  /**
   * Path of the key file handed to the environment in init. refreshEncryptionKey hands the same
   * path over again after the key accessor has reloaded.
   */
  private String encryptionFilePath = null;
  /**
   * These seven keys name the entries of the map that init fills from the server's own database
   * parameters and passes to the lower-level manager as its JDBC storage settings.
   */
  private static final String kDB_Type = "DB_TYPE";
  private static final String kDB_Driver = "DB_DRIVER";
  private static final String kDB_JDBC_Url = "DB_JDBC_URL";
  private static final String kDB_UserName = "DB_USERNAME";
  private static final String kDB_Password = "DB_PASSWORD";
  private static final String kDB_ConnectExpiry = "DB_CONNECT_EXPIRY";
  private static final String kDB_SQLStmtsPath = "DB_SQLSTMTS_PATH";

  /**
   * Passes the database access, logger, resource bundle and authorization provider to the base
   * class. No named-connection state exists until init runs.
   */
  public NamedConnectionManager(FMEServerDBAccess db,
      IFMEAuthorizationProvider authorizationProvider,
      MessageLogger messageLogger, IFMEResourceBundle resourceBundle) {
    super(db, messageLogger, resourceBundle,
        authorizationProvider);
  }

  /**
   * Returns true only when every step succeeds. A missing SERVER_PATH or KEY_PATH logs message
   * 408903 with the property name and returns false. An encryption error while building the key
   * accessor logs its localized text and returns false. Any other exception is logged with its
   * stack trace and also gives false. The key accessor is built before KEY_PATH is checked, so a
   * run that fails on KEY_PATH still leaves keyAccessor set.
   */
  @Override
  public boolean init(Properties configProperties) {
    if (!super.init(configProperties)) {
      return false;
    }

    try {
      String serverPath = configProperties.getProperty("SERVER_PATH");
      if (serverPath == null) {
        msgLogger_.error(408903, new Object[] { "SERVER_PATH" });
        return false;
      }

      try {
        // The accessor reads its own settings from the same properties. If its constructor throws,
        // init ends before the environment is touched.
        keyAccessor = new FMEEncryptionKeyAccessorFile(configProperties);
      } catch (FMEEncryptionException fee) {
        msgLogger_.error(
            ((FMEEncryptionException) fee).getLocalizedMessage());
        return false;
      }

      String encryptionKeyPath = configProperties
          .getProperty("KEY_PATH");
      // error if no key path is configured
      if (encryptionKeyPath == null) {
        msgLogger_.error(408903, new Object[] { "KEY_PATH" });
        return false;
      }

      // Initialize Named Connection Environment
      FMENamedConnectionEnv namedConnectionEnv = FMENamedConnectionEnv
          .getNamedConnectionEnv();
      // The installation root is set on the shared environment before the manager is fetched from
      // it. The manager obtained on the next line therefore comes from an environment already
      // pointed at SERVER_PATH.
      namedConnectionEnv.setInstallationRoot(serverPath);

      // Get Named Connection Manager
      fmeNamedConnectionMgr = namedConnectionEnv
          .getFMENamedConnectionManager();

      // Storage of database connection parameter
      FMEServerDBParms dbParams = db_.getDbParams();
      // Hashtable rejects null values, so a null from any of the database parameter getters throws
      // NullPointerException here. The outer catch logs it and init returns false. The expiry is
      // stored as its decimal string; for example, 300 becomes "300".
      Map<String, String> dbKeyVal = new Hashtable<String, String>();
      dbKeyVal.put(kDB_Type, dbParams.getType());
      dbKeyVal.put(kDB_Driver, dbParams.getDriverName());
      dbKeyVal.put(kDB_JDBC_Url, dbParams.getConnectUrl());
      dbKeyVal.put(kDB_UserName, dbParams.getUsername());
      dbKeyVal.put(kDB_Password, dbParams.getPassword());
      dbKeyVal.put(kDB_ConnectExpiry,
          String.valueOf(dbParams.getConnectExpiry()));
      dbKeyVal.put(kDB_SQLStmtsPath,
          dbParams.getSQLStatementsResourcePath());
      // Tells the lower-level manager to keep its connections in JDBC storage, with dbKeyVal
      // supplying the type, driver, URL, credentials, expiry and SQL statements path.
      fmeNamedConnectionMgr.setNamedConnectionDatabase(
          FMEWSTypes.FME_NamedConnectionStorageType
              .FME_NAMEDCONNECTION_JDBC,
          ""
          , dbKeyVal);

      // Reads the proxy configuration from the database through execute, using the key accessor
      // just built. refreshProxyConfig repeats these two steps later.
      IFMEProxyConfig proxyConfig = (IFMEProxyConfig) execute(
          (ManagerBase.Transaction) () -> db_
              .getProxyConfig(keyAccessor));
      fmeNamedConnectionMgr.setProxyConfig(proxyConfig);

      // Add metadata directory for formats
      familyResourceDir = serverPath + File.separator
          + "lib/fmeutil/metafile";
      List<String> familyResourceDirs = new ArrayList<String>();
      familyResourceDirs.add(familyResourceDir);
      namedConnectionEnv
          .setFormatFamilyResourceDirectories(familyResourceDirs);

      // Add file path for encryption
      encryptionFilePath = encryptionKeyPath + File.separator
          + "fme_server.jceks";
      namedConnectionEnv.setPublicEncryptionFile(
          encryptionFilePath,
          "");
      return true;
    } catch (Exception xcp) {
      msgLogger_.logStackTrace(xcp);
    }

    return false;
  }

  /**
   * Lists the names of all connections under the fixed owner that the credential may access on the
   * "namedconnection" resource type; the directives map is not read. Names keep the manager's
   * order, and an empty result only means that none passed the permission check.
   */
  @Override
  public List<String> getNamedConnectionNames(
      FMEServerRequestCredential credential,
      Map<String, String> directives)
      throws FMEServerException, FMEServerAuthorizationException {
    try {
      List<String> ncNames = new ArrayList<>();
      for (IFMENamedConnection nc : fmeNamedConnectionMgr
          .getNamedConnectionsForOwner(kUser)) {
        if (FMEAuthorizationHelper.isPermitted(
            authorizationProvider_,
            "namedconnection",
            nc.getName(), credential)) {
          ncNames.add(nc.getName());
        }
      }
      return ncNames;
    } catch (FMEWebServiceException e) {
      throw new FMEServerException(e.getMessageNumber(),
          getErrorMessage(e));
    }
  }

  /**
   * Wraps the single type in a list so toNamedConnectionTypes can convert it. A type with no
   * mapping produces an empty class filter, which is still passed to getNamedConnectionsByClass.
   */
  @Override
  public List<String> getNamedConnectionNames(
      FMEServerRequestCredential credential,
      FMENamedConnectionType type)
      throws FMEServerException, FMEServerAuthorizationException {
    try {
      List<String> ncNames = new ArrayList<>();
      List<FMENamedConnectionType> serverNCTypes = new ArrayList<>();
      serverNCTypes.add(type);
      for (IFMENamedConnection nc : fmeNamedConnectionMgr
          .getNamedConnectionsByClass(
              toNamedConnectionTypes(serverNCTypes), kUser)) {
        if (FMEAuthorizationHelper.isPermitted(
            authorizationProvider_,
            "namedconnection",
            nc.getName(), credential)) {
          ncNames.add(nc.getName());
        }
      }
      return ncNames;
    } catch (FMEWebServiceException e) {
      throw new FMEServerException(e.getMessageNumber(),
          getErrorMessage(e));
    }
  }

  /**
   * Filters by service family. The manager returns that family's connections for the fixed owner,
   * and each one is kept only if the credential passes the same permission check the other
   * overloads use.
   */
  @Override
  public List<String> getNamedConnectionNames(
      FMEServerRequestCredential credential, String family)
      throws FMEServerException, FMEServerAuthorizationException {
    try {
      List<String> ncNames = new ArrayList<>();
      for (IFMENamedConnection nc : fmeNamedConnectionMgr
          .getNamedConnectionsByService(family, kUser)) {
        if (FMEAuthorizationHelper.isPermitted(
            authorizationProvider_,
            "namedconnection",
            nc.getName(), credential)) {
          ncNames.add(nc.getName());
        }
      }
      return ncNames;
    } catch (FMEWebServiceException e) {
      throw new FMEServerException(e.getMessageNumber(),
          getErrorMessage(e));
    }
  }

  /**
   * Maps each API connection type to the lower-level enum one to one, keeping input order; for
   * example, [DATABASE, OAUTHV1] becomes [FME_NC_TYPE_DATABASE, FME_NC_TYPE_OAUTHV1]. A value that
   * matches none of the five branches, null included, adds nothing. The result can therefore be
   * shorter than the input, or empty.
   */
  private List<FMEWSTypes.FME_NameConnectionType> toNamedConnectionTypes(
      List<FMENamedConnectionType> serverNCTypes) {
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
   * Reads every application resource in the "NamedConnections" category in one execute call and
   * maps column 2, the name, to column 6, the owner. When names repeat, the owner from the last
   * row read wins. The try-with-resources closes the result set even when reading a row throws.
   */
  private Map<String, String> getNameOwnerMap()
      throws FMEServerException {
    return (Map<String, String>) execute((ManagerBase.Transaction) () -> {
      Map<String, String> nameMap = new HashMap<String, String>();
      try (ResultSet rs = db_
          .getApplicationResourcesByCategoryName(
              "NamedConnections")) {
        while (rs.next()) {
          String name = rs.getString(2);
          String owner = rs.getString(6);
          nameMap.put(name, owner);
        }
      }
      return nameMap;
    });
  }

  /**
   * Builds full connection objects for every connection under the fixed owner that the credential
   * may access. The name-to-owner map and the caller's share permission are each fetched once
   * before the loop, so the loop makes no database reads per connection. A connection whose
   * conversion returns null is dropped. The owner is set only when the database has a row for the
   * name. isShareable is called for every kept connection, and receives a null owner when no row
   * exists.
   */
  @Override
  public List<COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection> getNamedConnections(
      FMEServerRequestCredential credential,
      Map<String, String> directives)
      throws FMEServerException, FMEServerAuthorizationException {
    Map<String, String> nameOwnerMap = getNameOwnerMap();
    List<COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection> namedConnections = new ArrayList<COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection>();
    try {
      IFMEIdentity identity = credential.getIdentity();
      // Computed once per request inside execute, then reused for the shareable flag of every
      // connection below.
      boolean isPermittedToShare = (Boolean) execute(
          (ManagerBase.Transaction) () -> isPermittedToShareHelper(
              identity));
      for (IFMENamedConnection fmeNC : fmeNamedConnectionMgr
          .getNamedConnectionsForOwner(kUser)) {
        if (FMEAuthorizationHelper.isPermitted(
            authorizationProvider_,
            "namedconnection",
            fmeNC.getName(), credential)) {
          // Conversion to the API type happens only after the permission check passes, so
          // connections the credential may not access are never converted.
          COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection nc = FMENamedConnectionUtils
              .toNamedConnection(
                  fmeNC);
          if (nc != null) {
            String owner = nameOwnerMap.get(nc.getName());
            if (owner != null)
              nc.setOwner(owner);
            nc.setIsShareable(
                isShareable(identity, owner,
                    isPermittedToShare));
            namedConnections.add(nc);
          }
        }
      }
    } catch (FMEWebServiceException e) {
      throw new FMEServerException(e.getMessageNumber(),
          getErrorMessage(e));
    }
    return namedConnections;
  }

  /**
   * Returns ID-to-name pairs for all connections under the fixed owner, with no permission filter.
   * Each ID string is parsed as a long, so a non-numeric ID throws NumberFormatException out of
   * this method. Null entries from the manager are skipped. If two connections share a numeric ID,
   * only the name read later remains.
   */
  public Map<Long, String> getNamedConnections()
      throws FMEServerException {
    Map<Long, String> namedConnections = new HashMap<>();
    try {
      for (IFMENamedConnection fmeNC : fmeNamedConnectionMgr
          .getNamedConnectionsForOwner(kUser)) {
        if (fmeNC != null) {
          namedConnections.put(Long.parseLong(fmeNC.getId()),
              fmeNC.getName());
        }
      }
    } catch (FMEWebServiceException e) {
      throw new FMEServerException(e.getMessageNumber(),
          getErrorMessage(e));
    }
    return namedConnections;
  }

  /**
   * Builds the localized text for a lower-level exception from its message number. When the
   * exception has no parameters, the message is formatted with a one-element array holding an
   * empty string. Otherwise the parameter list is converted to an array in its own order.
   */
  private String getErrorMessage(FMEWebServiceException e) {
    String errorMsg;
    if (e.getMessageParameters() == null) {
      errorMsg = msgLogger_.getMessageResourceString(
          e.getMessageNumber(), new Object[] { "" });
    } else {
      errorMsg = msgLogger_.getMessageResourceString(
          e.getMessageNumber(), e.getMessageParameters().toArray());
    }
    return errorMsg;
  }

  /**
   * Delegates to the list overload with an immutable one-element list, so both share the same
   * owner, permission and shareable logic.
   */
  @Override
  public List<COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection> getNamedConnections(
      FMEServerRequestCredential credential,
      FMENamedConnectionType type)
      throws FMEServerException, FMEServerAuthorizationException {
    return getNamedConnections(credential, Collections.singletonList(type));
  }

  /**
   * Follows the same steps as the unfiltered overload, but asks the manager only for connections
   * whose class is among the converted types. Types with no mapping are dropped by
   * toNamedConnectionTypes before the call.
   */
  @Override
  public List<COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection> getNamedConnections(
      FMEServerRequestCredential credential,
      List<FMENamedConnectionType> types)
      throws FMEServerException, FMEServerAuthorizationException {
    Map<String, String> nameOwnerMap = getNameOwnerMap();
    List<COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection> namedConnections = new ArrayList<COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection>();
    try {
      IFMEIdentity identity = credential.getIdentity();
      boolean isPermittedToShare = (Boolean) execute(
          (ManagerBase.Transaction) () -> isPermittedToShareHelper(
              identity));
      for (IFMENamedConnection fmeNC : fmeNamedConnectionMgr
          .getNamedConnectionsByClass(
              toNamedConnectionTypes(
                  types), kUser)) {
        if (FMEAuthorizationHelper.isPermitted(
            authorizationProvider_,
            "namedconnection",
            fmeNC.getName(), credential)) {
          COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection nc = FMENamedConnectionUtils
              .toNamedConnection(
                  fmeNC);
          if (nc != null) {
            String owner = nameOwnerMap.get(nc.getName());
            if (owner != null)
              nc.setOwner(owner);
            nc.setIsShareable(
                isShareable(identity, owner,
                    isPermittedToShare));
            namedConnections.add(nc);
          }
        }
      }
    } catch (FMEWebServiceException e) {
      throw new FMEServerException(e.getMessageNumber(),
          getErrorMessage(e));
    }
    return namedConnections;
  }

  /**
   * Follows the same steps as the other overloads, filtering by service family. Here the shareable
   * check takes the identity from the credential again instead of using the local variable.
   */
  @Override
  public List<COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection> getNamedConnections(
      FMEServerRequestCredential credential, String family)
      throws FMEServerException, FMEServerAuthorizationException {
    Map<String, String> nameOwnerMap = getNameOwnerMap();
    List<COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection> namedConnections = new ArrayList<COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection>();
    try {
      IFMEIdentity identity = credential.getIdentity();
      boolean isPermittedToShare = (Boolean) execute(
          (ManagerBase.Transaction) () -> isPermittedToShareHelper(
              identity));
      for (IFMENamedConnection fmeNC : fmeNamedConnectionMgr
          .getNamedConnectionsByService(family, kUser)) {
        if (FMEAuthorizationHelper.isPermitted(
            authorizationProvider_,
            "namedconnection",
            fmeNC.getName(), credential)) {
          COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection nc = FMENamedConnectionUtils
              .toNamedConnection(
                  fmeNC);
          if (nc != null) {
            String owner = nameOwnerMap.get(nc.getName());
            if (owner != null)
              nc.setOwner(owner);
            nc.setIsShareable(
                isShareable(credential.getIdentity(),
                    owner,
                    isPermittedToShare));
            namedConnections.add(nc);
          }
        }
      }
    } catch (FMEWebServiceException e) {
      throw new FMEServerException(e.getMessageNumber(),
          getErrorMessage(e));
    }
    return namedConnections;
  }

  /**
   * Fetches one connection by name. The owner is read first, from column 6 of the database row for
   * this name; the connection itself then comes from the manager under the fixed owner. Unlike the
   * list methods, this method makes no permission check. The shareable flag comes from
   * isShareableHelper, given the identity and owner inside its own execute call.
   */
  @Override
  public COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection getNamedConnection(IFMEIdentity identity,
      String name) throws FMEServerException {
    String owner = (String) execute((ManagerBase.Transaction) () -> {
      try (ResultSet rs = db_
          .getApplicationResourceByName(
              "NamedConnections",
              name)) {
        // Only the first matching row is used. When no row exists the owner is null, and that null
        // is still passed on to isShareableHelper.
        if (rs.next()) {
          return rs.getString(6);
        }
      }
      return null;
    });
    try {
      IFMENamedConnection fmeNC = fmeNamedConnectionMgr
          .getNamedConnection(name, kUser);
      COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection nc = FMENamedConnectionUtils
          .toNamedConnection(fmeNC);
      if (nc != null) {
        if (owner != null)
          nc.setOwner(owner);
        final String finalOwner = owner;
        boolean shareable = (Boolean) execute((
            ManagerBase.Transaction) () -> isShareableHelper(identity,
                finalOwner));
        nc.setIsShareable(shareable);
      }
      return nc;
    } catch (FMEWebServiceException e) {
      throw new FMEServerException(e.getMessageNumber(),
          getErrorMessage(e));
    }
  }

  /**
   * Returns the manager's ID string for the named connection, or null when the manager has no
   * connection by that name under the fixed owner. No database read or permission check is
   * involved.
   */
  public String getNamedConnectionID(String name)
      throws FMEServerException {
    try {
      IFMENamedConnection fmeNC = fmeNamedConnectionMgr
          .getNamedConnection(name, kUser);
      if (fmeNC == null) {
        return null;
      } else {
        return fmeNC.getId();
      }
    } catch (FMEWebServiceException e) {
      throw new FMEServerException(e.getMessageNumber(),
          getErrorMessage(e));
    }
  }

  /**
   * Finds a connection by nonce through the one-argument manager lookup, which takes no owner. A
   * null result returns null before any database access. Otherwise the connection's own name is
   * used for the owner lookup, and the remaining steps match getNamedConnection by name.
   */
  @Override
  public COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection getNamedConnectionByNonce(
      IFMEIdentity identity, String nonce)
      throws FMEServerException {
    try {
      IFMENamedConnection fmeNC = fmeNamedConnectionMgr
          .getNamedConnection(nonce);
      if (fmeNC == null) {
        return null;
      }
      String name = fmeNC.getName();
      String owner = (String) execute((ManagerBase.Transaction) () -> {
        try (ResultSet rs = db_
            .getApplicationResourceByName(
                "NamedConnections",
                name)) {
          if (rs.next()) {
            return rs.getString(6);
          }
        }
        return null;
      });
      COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection nc = FMENamedConnectionUtils
          .toNamedConnection(fmeNC);
      if (nc != null) {
        if (owner != null)
          nc.setOwner(owner);
        final String finalOwner = owner;
        boolean shareable = (Boolean) execute((
            ManagerBase.Transaction) () -> isShareableHelper(identity,
                finalOwner));
        nc.setIsShareable(shareable);
      }
      return nc;
    } catch (FMEWebServiceException e) {
      throw new FMEServerException(e.getMessageNumber(),
          getErrorMessage(e));
    }
  }

  /**
   * Creates a new connection. The name is validated first: an illegal name throws message 930950
   * with the name and the character list shown, before anything is created. The instanceof chain
   * takes the first interface the object implements, so its order decides the branch for an object
   * that implements several. After the matching branch has stored the connection, a security
   * permission for the name is added using the caller's identity ID.
   */
  @Override
  public void addNamedConnection(COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection namedConnection,
      FMEServerRequestCredential credential)
      throws FMEServerException {
    if (!FMEServerUtils
        .isLegalName(namedConnection.getName())) {
      throw new FMEServerException(
          930950,
          this.resBundle_.getMessage(
              930950,
              new Object[] { namedConnection.getName(),
                  "\\/:*?\"<>|&='+%#" }));
    }
    String ncName = namedConnection.getName();
    if (namedConnection instanceof IFMEDatabaseConnection) {
      IFMEDatabaseConnection dbNamedConnection = (IFMEDatabaseConnection) namedConnection;
      try {
        // Each branch follows one pattern. It asks the manager for a fresh connection of the
        // matching lower-level type and family, casts it to the matching lower-level interface,
        // and copies the owner, the name and the type's own fields. It then passes the object to
        // updateNamedConnection, the only call in the branch that hands it back to the manager. No
        // ID is set here, unlike in the update path.
        COM.elrolix.fmewebservices.IFMENamedConnection fmeNamedConnection = fmeNamedConnectionMgr
            .createNamedConnection(
                COM.elrolix.fmewebservices.FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_DATABASE,
                dbNamedConnection.getFamily());
        // The cast requires createNamedConnection to return the lower-level interface for the
        // requested type. Any other class throws ClassCastException, which the catch here does not
        // handle.
        COM.elrolix.fmewebservices.IFMEDatabaseConnection fmeDatabaseConnection = (COM.elrolix.fmewebservices.IFMEDatabaseConnection) fmeNamedConnection;
        fmeDatabaseConnection.setOwnerName(kUser);
        fmeDatabaseConnection.setName(ncName);
        fmeDatabaseConnection
            .setNameValues(dbNamedConnection.getNameValues());
        fmeNamedConnectionMgr.updateNamedConnection(
            fmeDatabaseConnection);
      } catch (FMEWebServiceException e) {
        throw new FMEServerException(e.getMessageNumber(),
            getErrorMessage(e));
      }
    } else if (namedConnection instanceof IFMEBasicConnection) {
      IFMEBasicConnection nc = (IFMEBasicConnection) namedConnection;
      try {
        COM.elrolix.fmewebservices.IFMENamedConnection fmeNamedConnection = fmeNamedConnectionMgr
            .createNamedConnection(
                COM.elrolix.fmewebservices.FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_BASIC,
                nc.getFamily());
        COM.elrolix.fmewebservices.IFMEBasicConnection fmeBasicConnection = (COM.elrolix.fmewebservices.IFMEBasicConnection) fmeNamedConnection;
        fmeBasicConnection.setOwnerName(kUser);
        fmeBasicConnection.setName(ncName);
        fmeBasicConnection.setUserName(nc.getUserName());
        fmeBasicConnection.setPassword(nc.getPassword());
        // The API authentication method is converted to the lower-level HTTP enum through the
        // utility class before it is set.
        fmeBasicConnection
            .setAuthenticationMethod(FMENamedConnectionUtils
                .toHTTPAuthMethod(
                    nc.getAuthenticationMethod()));
        fmeNamedConnectionMgr.updateNamedConnection(
            fmeBasicConnection);
      } catch (FMEWebServiceException e) {
        throw new FMEServerException(e.getMessageNumber(),
            getErrorMessage(e));
      }
    } else if (namedConnection instanceof IFMETokenConnection) {
      IFMETokenConnection nc = (IFMETokenConnection) namedConnection;
      try {
        COM.elrolix.fmewebservices.IFMENamedConnection fmeNamedConnection = fmeNamedConnectionMgr
            .createNamedConnection(
                COM.elrolix.fmewebservices.FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_TOKEN,
                nc.getFamily());
        COM.elrolix.fmewebservices.IFMETokenConnection fmeTokenConnection = (COM.elrolix.fmewebservices.IFMETokenConnection) fmeNamedConnection;
        fmeTokenConnection.setOwnerName(kUser);
        fmeTokenConnection.setName(ncName);
        // Token connections copy key values, the access token and the expiry time. They carry no
        // refresh token, unlike the OAuth v2 branch.
        fmeTokenConnection.setKeyValues(nc.getKeyValues());
        fmeTokenConnection.setAccessToken(nc.getAccessToken());
        fmeTokenConnection.setExpiryTime(nc.getExpiryTime());
        fmeNamedConnectionMgr.updateNamedConnection(
            fmeTokenConnection);
      } catch (FMEWebServiceException e) {
        throw new FMEServerException(e.getMessageNumber(),
            getErrorMessage(e));
      }
    } else if (namedConnection instanceof IFMEOAuthV2Connection) {
      IFMEOAuthV2Connection nc = (IFMEOAuthV2Connection) namedConnection;
      try {
        COM.elrolix.fmewebservices.IFMENamedConnection fmeNamedConnection = fmeNamedConnectionMgr
            .createNamedConnection(
                COM.elrolix.fmewebservices.FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_OAUTH,
                nc.getFamily());
        COM.elrolix.fmewebservices.IFMEOAuthV2Connection fmeOAuthV2Connection = (COM.elrolix.fmewebservices.IFMEOAuthV2Connection) fmeNamedConnection;
        fmeOAuthV2Connection.setOwnerName(kUser);
        fmeOAuthV2Connection.setName(ncName);
        // OAuth v2 connections copy the access and refresh tokens, the expiry time, the nonce and
        // the key values.
        fmeOAuthV2Connection.setAccessToken(nc.getAccessToken());
        fmeOAuthV2Connection
            .setRefreshToken(nc.getRefreshToken());
        fmeOAuthV2Connection.setExpiryTime(nc.getExpiryTime());
        fmeOAuthV2Connection.setNonce(nc.getNonce());
        fmeOAuthV2Connection.setKeyValues(nc.getKeyValues());
        fmeNamedConnectionMgr.updateNamedConnection(
            fmeOAuthV2Connection);
      } catch (FMEWebServiceException e) {
        throw new FMEServerException(e.getMessageNumber(),
            getErrorMessage(e));
      }
    } else if (namedConnection instanceof IFMEOAuthV1Connection) {
      IFMEOAuthV1Connection nc = (IFMEOAuthV1Connection) namedConnection;
      try {
        COM.elrolix.fmewebservices.IFMENamedConnection fmeNamedConnection = fmeNamedConnectionMgr
            .createNamedConnection(
                COM.elrolix.fmewebservices.FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_OAUTHV1,
                nc.getFamily());
        COM.elrolix.fmewebservices.IFMEOAuthV1Connection fmeOAuthV1Connection = (COM.elrolix.fmewebservices.IFMEOAuthV1Connection) fmeNamedConnection;
        fmeOAuthV1Connection.setOwnerName(kUser);
        fmeOAuthV1Connection.setName(ncName);
        // Apart from owner and name, OAuth v1 connections carry only the access token and its
        // secret.
        fmeOAuthV1Connection.setAccessToken(nc.getAccessToken());
        fmeOAuthV1Connection
            .setAccessTokenSecret(
                nc.getAccessTokenSecret());
        fmeNamedConnectionMgr.updateNamedConnection(
            fmeOAuthV1Connection);
      } catch (FMEWebServiceException e) {
        throw new FMEServerException(e.getMessageNumber(),
            getErrorMessage(e));
      }
    }

    // Runs only when no branch above threw. A lower-level failure therefore leaves no permission
    // row behind. The ID comes from the request credential, not from the connection's owner field.
    // For an object that implements none of the five interfaces, no branch runs and only this step
    // executes.
    execute((ManagerBase.TransactionWithoutReturn) () -> FMEAuthorizationHelper
        .addSecurityPermissions(db_,
            "NamedConnections",
            ncName, credential.getIdentity().getID()));

  }

  /**
   * Rewrites an existing connection. It builds a fresh lower-level object of the same type and
   * sets its ID from the input, so the manager can match the stored record. Unlike
   * addNamedConnection, it neither validates the name nor changes security permissions. An object
   * that implements none of the five interfaces causes no call to the manager.
   */
  @Override
  public void updateNamedConnection(COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection namedConnection)
      throws FMEServerException {
    if (namedConnection instanceof IFMEDatabaseConnection) {
      IFMEDatabaseConnection dbNamedConnection = (IFMEDatabaseConnection) namedConnection;
      try {
        COM.elrolix.fmewebservices.IFMENamedConnection fmeNamedConnection = fmeNamedConnectionMgr
            .createNamedConnection(
                COM.elrolix.fmewebservices.FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_DATABASE,
                dbNamedConnection.getFamily());
        COM.elrolix.fmewebservices.IFMEDatabaseConnection fmeDatabaseConnection = (COM.elrolix.fmewebservices.IFMEDatabaseConnection) fmeNamedConnection;
        // In every branch, setting the ID is the one step that differs from the create path.
        fmeDatabaseConnection.setId(dbNamedConnection.getID());
        fmeDatabaseConnection.setOwnerName(kUser);
        fmeDatabaseConnection.setName(dbNamedConnection.getName());
        fmeDatabaseConnection
            .setNameValues(dbNamedConnection.getNameValues());
        fmeNamedConnectionMgr.updateNamedConnection(
            fmeDatabaseConnection);
      } catch (FMEWebServiceException e) {
        throw new FMEServerException(e.getMessageNumber(),
            getErrorMessage(e));
      }
    } else if (namedConnection instanceof IFMEBasicConnection) {
      IFMEBasicConnection nc = (IFMEBasicConnection) namedConnection;
      try {
        COM.elrolix.fmewebservices.IFMENamedConnection fmeNamedConnection = fmeNamedConnectionMgr
            .createNamedConnection(
                COM.elrolix.fmewebservices.FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_BASIC,
                nc.getFamily());
        COM.elrolix.fmewebservices.IFMEBasicConnection fmeBasicConnection = (COM.elrolix.fmewebservices.IFMEBasicConnection) fmeNamedConnection;
        String ncName = nc.getName();
        fmeBasicConnection.setId(nc.getID());
        fmeBasicConnection.setOwnerName(kUser);
        fmeBasicConnection.setName(ncName);
        fmeBasicConnection.setUserName(nc.getUserName());
        fmeBasicConnection.setPassword(nc.getPassword());
        fmeBasicConnection
            .setAuthenticationMethod(FMENamedConnectionUtils
                .toHTTPAuthMethod(
                    nc.getAuthenticationMethod()));
        fmeNamedConnectionMgr.updateNamedConnection(
            fmeBasicConnection);
      } catch (FMEWebServiceException e) {
        throw new FMEServerException(e.getMessageNumber(),
            getErrorMessage(e));
      }
    } else if (namedConnection instanceof IFMETokenConnection) {
      IFMETokenConnection nc = (IFMETokenConnection) namedConnection;
      try {
        COM.elrolix.fmewebservices.IFMENamedConnection fmeNamedConnection = fmeNamedConnectionMgr
            .createNamedConnection(
                COM.elrolix.fmewebservices.FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_TOKEN,
                nc.getFamily());
        COM.elrolix.fmewebservices.IFMETokenConnection fmeTokenConnection = (COM.elrolix.fmewebservices.IFMETokenConnection) fmeNamedConnection;
        String ncName = nc.getName();
        fmeTokenConnection.setId(nc.getID());
        fmeTokenConnection.setOwnerName(kUser);
        fmeTokenConnection.setName(ncName);
        fmeTokenConnection.setKeyValues(nc.getKeyValues());
        fmeTokenConnection.setAccessToken(nc.getAccessToken());
        fmeTokenConnection.setExpiryTime(nc.getExpiryTime());
        fmeNamedConnectionMgr.updateNamedConnection(
            fmeTokenConnection);
      } catch (FMEWebServiceException e) {
        throw new FMEServerException(e.getMessageNumber(),
            getErrorMessage(e));
      }
    } else if (namedConnection instanceof IFMEOAuthV2Connection) {
      IFMEOAuthV2Connection nc = (IFMEOAuthV2Connection) namedConnection;
      try {
        COM.elrolix.fmewebservices.IFMENamedConnection fmeNamedConnection = fmeNamedConnectionMgr
            .createNamedConnection(
                COM.elrolix.fmewebservices.FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_OAUTH,
                nc.getFamily());
        COM.elrolix.fmewebservices.IFMEOAuthV2Connection fmeOAuthV2Connection = (COM.elrolix.fmewebservices.IFMEOAuthV2Connection) fmeNamedConnection;
        String ncName = nc.getName();
        fmeOAuthV2Connection.setId(nc.getID());
        fmeOAuthV2Connection.setOwnerName(kUser);
        fmeOAuthV2Connection.setName(ncName);
        fmeOAuthV2Connection.setAccessToken(nc.getAccessToken());
        fmeOAuthV2Connection
            .setRefreshToken(nc.getRefreshToken());
        fmeOAuthV2Connection.setExpiryTime(nc.getExpiryTime());
        fmeOAuthV2Connection.setNonce(nc.getNonce());
        fmeOAuthV2Connection.setKeyValues(nc.getKeyValues());
        fmeNamedConnectionMgr.updateNamedConnection(
            fmeOAuthV2Connection);
      } catch (FMEWebServiceException e) {
        throw new FMEServerException(e.getMessageNumber(),
            getErrorMessage(e));
      }
    } else if (namedConnection instanceof IFMEOAuthV1Connection) {
      IFMEOAuthV1Connection nc = (IFMEOAuthV1Connection) namedConnection;
      try {
        COM.elrolix.fmewebservices.IFMENamedConnection fmeNamedConnection = fmeNamedConnectionMgr
            .createNamedConnection(
                COM.elrolix.fmewebservices.FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_OAUTHV1,
                nc.getFamily());
        COM.elrolix.fmewebservices.IFMEOAuthV1Connection fmeOAuthV1Connection = (COM.elrolix.fmewebservices.IFMEOAuthV1Connection) fmeNamedConnection;
        String ncName = nc.getName();
        fmeOAuthV1Connection.setId(nc.getID());
        fmeOAuthV1Connection.setOwnerName(kUser);
        fmeOAuthV1Connection.setName(ncName);
        fmeOAuthV1Connection.setAccessToken(nc.getAccessToken());
        fmeOAuthV1Connection
            .setAccessTokenSecret(
                nc.getAccessTokenSecret());
        fmeNamedConnectionMgr.updateNamedConnection(
            fmeOAuthV1Connection);
      } catch (FMEWebServiceException e) {
        throw new FMEServerException(e.getMessageNumber(),
            getErrorMessage(e));
      }
    }
  }

  /**
   * Deletes from the manager first; if that throws, the security permissions stay untouched. Once
   * the deletion succeeds, the permissions for the name are removed inside execute and the lambda
   * returns true.
   */
  @Override
  public boolean removeNamedConnection(String name)
      throws FMEServerException {

    try {
      fmeNamedConnectionMgr.deleteNamedConnection(name, kUser);
    } catch (FMEWebServiceException e) {
      throw new FMEServerException(e.getMessageNumber(),
          getErrorMessage(e));
    }

    return (Boolean) execute((ManagerBase.Transaction) () -> {
      FMEAuthorizationHelper
          .removeSecurityPermissions(db_,
              "NamedConnections",
              name);
      return true;
    });
  }

  /**
   * Existence is judged only by the manager's lookup under the fixed owner. Permission rows and
   * owner rows in the database are not consulted.
   */
  @Override
  public boolean namedConnectionExists(String name)
      throws FMEServerException {
    try {
      COM.elrolix.fmewebservices.IFMENamedConnection fmeNamedConnection = fmeNamedConnectionMgr
          .getNamedConnection(name, kUser);
      return fmeNamedConnection != null;
    } catch (FMEWebServiceException e) {
      throw new FMEServerException(e.getMessageNumber(),
          getErrorMessage(e));
    }
  }

  /**
   * Copies the manager's family collection into a new ArrayList, so adding to or removing from the
   * result does not change the collection the manager returned. The directives map is not read.
   */
  @Override
  public List<String> getNamedConnectionFamilyNames(
      Map<String, String> directives)
      throws FMEServerException {
    try {
      List<String> familyNames = new ArrayList<String>();
      familyNames.addAll(fmeNamedConnectionMgr.getFormatFamilies());
      return familyNames;
    } catch (FMEWebServiceException e) {
      throw new FMEServerException(e.getMessageNumber(),
          getErrorMessage(e));
    }
  }

  /**
   * Builds a parameter schema for database families only; a missing service, or one that is not a
   * database service, gives null. For each connection parameter the GUI line is parsed for name,
   * type and flags. The default value comes from the parameter itself, and the description and
   * auxiliary data pass through WWJDParser.wwjdDecode. The enabled flag is the negation of
   * isIgnore. Parameter order follows getConnectionParameters.
   */
  @Override
  public IFMENamedConnectionSchema getNamedConnectionSchema(
      String familyName)
      throws FMEServerException {
    FMEGuiLineParser guiLineParser = new FMEGuiLineParser();
    try {
      List<IFMEParameter> parameters = new ArrayList<IFMEParameter>();
      IFMENamedConnectionService service = fmeNamedConnectionMgr
          .getNamedConnectionService(familyName);
      if (service == null
          || !(service instanceof IFMEDatabaseService)) {
        return null;
      }

      IFMEDatabaseService dbService = (IFMEDatabaseService) service;
      for (IFMEConnectionParameter parameter : dbService
          .getConnectionParameters()) {
        FMEGuiLineParser.GuiLine guiLineObj = guiLineParser
            .parseGuiLine(parameter.getGuiLine());
        parameters.add(new FMEParameter(
            guiLineObj.name, guiLineObj.type,
            parameter.getDefaultValue(),
            WWJDParser.wwjdDecode(guiLineObj.description),
            guiLineObj.optionsType,
            WWJDParser.wwjdDecode(guiLineObj.auxData),
            !guiLineObj.isIgnore, guiLineObj.isOptional));
      }
      return new FMENamedConnectionSchema(familyName, parameters);
    } catch (FMEWebServiceException e) {
      throw new FMEServerException(e.getMessageNumber(),
          getErrorMessage(e));
    }
  }

  /**
   * Fetches family names with null directives, which the family-name method does not read, then
   * builds a schema for each. Only non-null schemas are kept, so non-database families are left
   * out. Each family costs its own service lookup.
   */
  @Override
  public List<IFMENamedConnectionSchema> getNamedConnectionSchemas(
      Map<String, String> directives)
      throws FMEServerException {
    List<IFMENamedConnectionSchema> ncSchemas = new ArrayList<IFMENamedConnectionSchema>();
    List<String> familyNames = getNamedConnectionFamilyNames(null);
    for (String familyName : familyNames) {
      IFMENamedConnectionSchema ncSchema = getNamedConnectionSchema(
          familyName);
      if (ncSchema != null) {
        ncSchemas.add(ncSchema);
      }
    }
    return ncSchemas;
  }

  /**
   * Looks up each named connection under the fixed owner in the collection's iteration order, then
   * exports them to the folder's absolute path with the two sensitive-data flags. The returned
   * string is the manager's export result, passed through unchanged.
   */
  @Override
  public String exportNamedConnections(Collection<String> namedConnections,
      File destinationFolder,
      boolean includeDbConnSensitiveData,
      boolean includeWebConnSensitiveData)
      throws FMEServerException {
    try {
      List<IFMENamedConnection> connections = new ArrayList<IFMENamedConnection>();
      for (String connectionName : namedConnections) {
        connections.add(fmeNamedConnectionMgr.getNamedConnection(connectionName,
            kUser));
      }
      return fmeNamedConnectionMgr.exportNamedConnections(connections,
          destinationFolder.getAbsolutePath(), null,
          includeDbConnSensitiveData, includeWebConnSensitiveData);
    } catch (COM.elrolix.fmewebservices.FMEWebServiceException e) {
      throw new FMEServerException(e.getMessageNumber(),
          getErrorMessage(e));
    }
  }

  /**
   * Exports the manager's whole connection database rather than chosen names. The second argument
   * is fixed at false, and the two sensitive-data flags pass through as given.
   */
  @Override
  public String exportNamedConnections(File destinationFolder,
      boolean includeDbConnSensitiveData,
      boolean includeWebConnSensitiveData)
      throws FMEServerException {
    try {
      return fmeNamedConnectionMgr.exportNamedConnectionDatabase(
          destinationFolder.getAbsolutePath(), false,
          includeDbConnSensitiveData, includeWebConnSensitiveData);
    } catch (COM.elrolix.fmewebservices.FMEWebServiceException e) {
      throw new FMEServerException(e.getMessageNumber(),
          getErrorMessage(e));
    }
  }

  /**
   * Imports a previously exported file. readExportedData fills three lists, and its boolean result
   * is negated, so a false return logs message 409715. Web services are saved first, then derived
   * web services, and both before any connection. An item that already exists is skipped with an
   * inform message unless override is set, in which case it is saved again. A failure ends the
   * import part way, and items saved before it remain.
   */
  @Override
  public void importNamedConnections(File connectionsFile,
      Map<String, String> connectionOwners, boolean override,
      MessageLogger logger)
      throws FMEServerException {
    try {
      List<IFMENamedConnection> connections = new ArrayList<IFMENamedConnection>();
      List<IFMEWebService> webServices = new ArrayList<IFMEWebService>();
      List<IFMEWebService> derivedWebServices = new ArrayList<IFMEWebService>();

      logger.inform(409666, new Object[] {});
      boolean hasPlaceholderData = !fmeNamedConnectionMgr.readExportedData(
          connectionsFile.getAbsolutePath(), null, connections, webServices,
          derivedWebServices);
      if (hasPlaceholderData) {
        logger.inform(409715, new Object[] {});
      }

      // Existence is checked by name through webServiceExists. saveWebService receives null as the
      // original name.
      for (IFMEWebService webService : webServices) {
        if (webServiceExists(webService.getName()) && !override) {
          logger.inform(409668, new Object[] { webService.getName() });
        } else {
          logger.inform(409667, new Object[] { webService.getName() });
          fmeNamedConnectionMgr.saveWebService(webService, null);
        }
      }

      for (IFMEWebService derivedWebService : derivedWebServices) {
        if (webServiceExists(derivedWebService.getName()) && !override) {
          logger.inform(409668, new Object[] { derivedWebService.getName() });
        } else {
          logger.inform(409667, new Object[] { derivedWebService.getName() });
          fmeNamedConnectionMgr.saveWebService(derivedWebService, null);
        }
      }

      // Each imported connection is checked against an existing one with the same name under the
      // fixed owner. With override set, the existing ID is copied onto the imported object, so the
      // update replaces the stored record instead of adding a second one. Permissions are added
      // only for a connection that did not exist before, and only when connectionOwners gives a
      // non-empty owner for its name. For example, a new "roads" mapped to owner "u1" gets a
      // permission row for "u1". An existing "roads" keeps its current permissions.
      for (IFMENamedConnection connection : connections) {
        String ncName = connection.getName();
        IFMENamedConnection fmeNamedConnection = fmeNamedConnectionMgr.getNamedConnection(ncName, kUser);
        boolean exists = fmeNamedConnection != null;
        if (exists && !override) {
          logger.inform(409670, new Object[] { connection.getName() });
        } else {
          if (exists) {
            connection.setId(fmeNamedConnection.getId());
          }

          logger.inform(409669, new Object[] { connection.getName() });
          fmeNamedConnectionMgr.updateNamedConnection(connection);

          if (!exists) {
            String owner = connectionOwners.get(ncName);
            if (owner != null && !owner.isEmpty()) {
              execute((ManagerBase.TransactionWithoutReturn) () -> FMEAuthorizationHelper
                  .addSecurityPermissions(db_,
                      "NamedConnections",
                      ncName, owner));
            }
          }
        }
      }
    } catch (COM.elrolix.fmewebservices.FMEWebServiceException e) {
      throw new FMEServerException(e.getMessageNumber(),
          getErrorMessage(e));
    }
  }

  /**
   * Parses an export file without saving anything and appends names to the caller's lists. Web
   * service names come first, then derived web service names, all into webServiceNames; connection
   * names go into connectionNames. Entries already in the lists are kept, because the method only
   * adds.
   */
  @Override
  public void readExportedData(File connectionsFile,
      List<String> connectionNames,
      List<String> webServiceNames)
      throws FMEServerException {
    try {
      List<IFMENamedConnection> connections = new ArrayList<IFMENamedConnection>();
      List<IFMEWebService> webServices = new ArrayList<IFMEWebService>();
      List<IFMEWebService> derivedWebServices = new ArrayList<IFMEWebService>();
      fmeNamedConnectionMgr.readExportedData(
          connectionsFile.getAbsolutePath(), null, connections, webServices,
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
    } catch (COM.elrolix.fmewebservices.FMEWebServiceException e) {
      throw new FMEServerException(e.getMessageNumber(),
          getErrorMessage(e));
    }
  }

  /**
   * Returns the converted web service for a name. It returns null when the name has no service, or
   * when the service is not a web service, such as a database service.
   */
  @Override
  public COM.elrolix.fmeserver.api.namedconnection.IFMEWebService getWebService(
      String name)
      throws FMEServerException {
    try {
      IFMENamedConnectionService service = fmeNamedConnectionMgr
          .getNamedConnectionService(name);
      if (service == null || !(service instanceof IFMEWebService)) {
        return null;
      }

      IFMEWebService ws = (IFMEWebService) service;
      return FMENamedConnectionUtils.toWebService(ws);
    } catch (COM.elrolix.fmewebservices.FMEWebServiceException e) {
      throw new FMEServerException(e.getMessageNumber(),
          getErrorMessage(e));
    }
  }

  /**
   * Resolves each name from getWebServiceNames with its own getWebService call, keeping the order.
   * Each result is added exactly as returned.
   */
  @Override
  public List<COM.elrolix.fmeserver.api.namedconnection.IFMEWebService> getWebServices(
      List<FMEWebServiceType> types)
      throws FMEServerException {
    List<COM.elrolix.fmeserver.api.namedconnection.IFMEWebService> webServices = new ArrayList<COM.elrolix.fmeserver.api.namedconnection.IFMEWebService>();
    for (String wsName : getWebServiceNames(types)) {
      COM.elrolix.fmeserver.api.namedconnection.IFMEWebService ws = getWebService(
          wsName);
      webServices.add(ws);
    }
    return webServices;
  }

  /**
   * Validates the name with the same rule and message as addNamedConnection, then converts and
   * saves. originalName goes to the manager unchanged. When conversion returns null, nothing is
   * saved and no error is raised.
   */
  @Override
  public void saveWebService(
      COM.elrolix.fmeserver.api.namedconnection.IFMEWebService ws,
      String originalName)
      throws FMEServerException {
    if (!FMEServerUtils
        .isLegalName(ws.getName())) {
      throw new FMEServerException(
          930950,
          this.resBundle_.getMessage(
              930950,
              new Object[] { ws.getName(),
                  "\\/:*?\"<>|&='+%#" }));
    }
    try {
      IFMEWebService webService = FMENamedConnectionUtils
          .toWebService(ws);
      if (webService != null) {
        fmeNamedConnectionMgr.saveWebService(webService, originalName);
      }
    } catch (COM.elrolix.fmewebservices.FMEWebServiceException e) {
      throw new FMEServerException(e.getMessageNumber(),
          getErrorMessage(e));
    }
  }

  /**
   * Removes a web service and the permission rows of its connections. The names of the service's
   * connections are collected while the service still exists. If deleteWebService throws, no
   * permissions are removed. Security permission rows are the only database change this method
   * makes.
   */
  @Override
  public void deleteWebService(String name)
      throws FMEServerException {
    List<String> ncNamesToDelete = new ArrayList<>();
    try {
      for (IFMENamedConnection nc : fmeNamedConnectionMgr
          .getNamedConnectionsByService(name, kUser)) {
        ncNamesToDelete.add(nc.getName());
      }
    } catch (COM.elrolix.fmewebservices.FMEWebServiceException e) {
      throw new FMEServerException(e.getMessageNumber(),
          getErrorMessage(e));
    }

    try {
      fmeNamedConnectionMgr.deleteWebService(name);
    } catch (FMEWebServiceException e) {
      throw new FMEServerException(e.getMessageNumber(),
          getErrorMessage(e));
    }

    // All permission removals for the collected names run inside one execute call.
    execute((ManagerBase.TransactionWithoutReturn) () -> {
      for (String ncNameToDelete : ncNamesToDelete) {
        FMEAuthorizationHelper.removeSecurityPermissions(
            db_, "NamedConnections",
            ncNameToDelete);
      }
    });
  }

  /**
   * Converts the single type to the lower-level enum and copies the manager's name collection into
   * a new list.
   */
  @Override
  public List<String> getWebServiceNames(
      FMEWebServiceType type)
      throws FMEServerException {
    try {
      List<FMEWSTypes.FME_WebServiceType> typeFilter = new ArrayList<FMEWSTypes.FME_WebServiceType>();
      typeFilter.add(FMENamedConnectionUtils.toWebServiceType(type));
      return new ArrayList<String>(fmeNamedConnectionMgr.getWebServices(
          typeFilter));
    } catch (COM.elrolix.fmewebservices.FMEWebServiceException e) {
      throw new FMEServerException(e.getMessageNumber(),
          getErrorMessage(e));
    }
  }

  /**
   * Works like the single-type overload, with one filter entry per input type. An empty input
   * gives an empty filter, which is passed on as is.
   */
  @Override
  public List<String> getWebServiceNames(List<FMEWebServiceType> types)
      throws FMEServerException {
    try {
      List<FMEWSTypes.FME_WebServiceType> typeFilter = new ArrayList<FMEWSTypes.FME_WebServiceType>();
      for (FMEWebServiceType type : types) {
        typeFilter.add(FMENamedConnectionUtils.toWebServiceType(type));
      }
      return new ArrayList<String>(fmeNamedConnectionMgr.getWebServices(
          typeFilter));
    } catch (COM.elrolix.fmewebservices.FMEWebServiceException e) {
      throw new FMEServerException(e.getMessageNumber(),
          getErrorMessage(e));
    }
  }

  /**
   * Passes the call to the manager under the fixed owner and returns its map unchanged.
   */
  @Override
  public Map<String, String> refreshAuthorizationInfo(String ncName)
      throws FMEServerException {
    try {
      return fmeNamedConnectionMgr.refreshAuthorizationInfo(ncName, kUser);
    } catch (COM.elrolix.fmewebservices.FMEWebServiceException e) {
      throw new FMEServerException(e.getMessageNumber(),
          getErrorMessage(e));
    }
  }

  /**
   * Returns true only when the name resolves to a service that is a web service. A database
   * service with that name gives false.
   */
  @Override
  public boolean webServiceExists(String name)
      throws FMEServerException {
    try {
      IFMENamedConnectionService service = fmeNamedConnectionMgr
          .getNamedConnectionService(name);
      return service != null && (service instanceof IFMEWebService);
    } catch (COM.elrolix.fmewebservices.FMEWebServiceException e) {
      throw new FMEServerException(e.getMessageNumber(),
          getErrorMessage(e));
    }
  }

  /**
   * Looks up the named connection under the fixed owner and casts it to the lower-level OAuth v2
   * type. A connection of another type throws ClassCastException, which is not caught here. A
   * missing connection is ignored without error. Otherwise the connection's own
   * retrieveAccessTokenForCode receives the code.
   */
  @Override
  public void retrieveAccessTokenForCode(String name, String authCode)
      throws FMEServerException {
    try {
      COM.elrolix.fmewebservices.IFMEOAuthV2Connection oauthV2Connection = (COM.elrolix.fmewebservices.IFMEOAuthV2Connection) fmeNamedConnectionMgr
          .getNamedConnection(name,
              kUser);
      if (oauthV2Connection != null) {
        oauthV2Connection.retrieveAccessTokenForCode(
            authCode);
      }
    } catch (COM.elrolix.fmewebservices.FMEWebServiceException e) {
      throw new FMEServerException(e.getMessageNumber(),
          getErrorMessage(e));
    }
  }

  /**
   * Reloads the key accessor, then registers the same key file path with the environment again.
   * Because of this order, the environment is updated only after a successful reload. An
   * encryption failure comes out as an FMEServerException that wraps it.
   */
  @Override
  public void refreshEncryptionKey()
      throws FMEServerException {
    try {
      keyAccessor.refresh();
    } catch (COM.elrolix.fmeserver.encryption.FMEEncryptionException fee) {
      throw new FMEServerException(fee);
    }
    FMENamedConnectionEnv.getNamedConnectionEnv()
        .setPublicEncryptionFile(encryptionFilePath, "");
  }

  /**
   * Repeats the proxy step from init: reads the configuration from the database with the current
   * key accessor and hands it to the manager, so a changed configuration reaches the manager
   * without running init again.
   */
  @Override
  public void refreshProxyConfig()
      throws FMEServerException {
    IFMEProxyConfig proxyConfig = (IFMEProxyConfig) execute(
        (ManagerBase.Transaction) () -> db_
            .getProxyConfig(keyAccessor));
    fmeNamedConnectionMgr.setProxyConfig(proxyConfig);
  }

  /**
   * The first argument passed to the manager is always true. When validateEncryption is set, a
   * lower-level failure returns false instead of throwing; when it is not set, the failure is
   * rethrown. For example, on the same failure recrypt(true) returns false and recrypt(false)
   * throws FMEServerException with the manager's message number.
   */
  @Override
  public boolean recrypt(boolean validateEncryption)
      throws FMEServerException {
    try {
      fmeNamedConnectionMgr.recrypt(true, validateEncryption);
      return true;
    } catch (COM.elrolix.fmewebservices.FMEWebServiceException e) {
      if (validateEncryption) {
        return false;
      } else {
        throw new FMEServerException(e.getMessageNumber(),
            getErrorMessage(e));
      }
    }
  }

  /**
   * Only a service that implements the OAuth v1 web service interface qualifies. A missing
   * service, any other service type, or a null token from the service gives null. The token and
   * secret are copied into the API token type.
   */
  @Override
  public IFMEOAuthV1Token getOAuthV1RequestToken(String name)
      throws FMEServerException {
    try {
      IFMENamedConnectionService service = fmeNamedConnectionMgr
          .getNamedConnectionService(name);
      if (service == null || !(service instanceof IFMEOAuthV1WebService)) {
        return null;
      }

      IFMEOAuthV1WebService oauthV1WebService = (IFMEOAuthV1WebService) service;
      COM.elrolix.fmewebservices.IFMEOAuthV1Token oauthV1Token = oauthV1WebService
          .getRequestToken();
      if (oauthV1Token == null) {
        return null;
      }

      return new FMEOAuthV1Token(oauthV1Token.getToken(), oauthV1Token
          .getSecret());
    } catch (FMEWebServiceException e) {
      throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
    }
  }

  /**
   * Exchanges a request token, its secret and the verifier for an access token, after the same
   * service checks as the request-token method. The three strings pass unchanged to the service.
   */
  @Override
  public IFMEOAuthV1Token getOAuthV1AccessToken(String name,
      String request_token, String request_secret, String verifier)
      throws FMEServerException {
    try {
      IFMENamedConnectionService service = fmeNamedConnectionMgr
          .getNamedConnectionService(name);
      if (service == null || !(service instanceof IFMEOAuthV1WebService)) {
        return null;
      }

      IFMEOAuthV1WebService oauthV1WebService = (IFMEOAuthV1WebService) service;
      COM.elrolix.fmewebservices.IFMEOAuthV1Token oauthV1Token = oauthV1WebService
          .getAccessToken(request_token, request_secret, verifier);
      if (oauthV1Token == null) {
        return null;
      }

      return new FMEOAuthV1Token(oauthV1Token.getToken(), oauthV1Token
          .getSecret());
    } catch (FMEWebServiceException e) {
      throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
    }
  }

  /**
   * Reads the stored record for a request token inside execute. Columns 2 to 5 supply the secret,
   * connection name, return URI and expiration. The token itself is the lookup key and is not read
   * from a column. No row gives null, and only the first row is used.
   */
  @Override
  public IFMEOAuthV1ServiceInfo getServiceInfo(String requestToken)
      throws FMEServerException {
    return (IFMEOAuthV1ServiceInfo) execute(
        (ManagerBase.Transaction) () -> {
          try (ResultSet rs = db_.getOAuthV1ByToken(requestToken)) {
          if (rs.next()) {
            String requestSecret = rs.getString(2);
            String connectionname = rs.getString(3);
            String returnURI = rs.getString(4);
            long expiration = rs.getLong(5);

            return new FMEOAuthV1ServiceInfo(requestToken, requestSecret,
                connectionname, returnURI, expiration);
          } else {
            return null;
          }
        }});
  }

  /**
   * Inserts a record built from the five fields of the service info, in the order token, secret,
   * connection name, return URI, expiration.
   */
  @Override
  public void addServiceInfo(IFMEOAuthV1ServiceInfo serviceInfo)
      throws FMEServerException {
    execute((ManagerBase.TransactionWithoutReturn) () -> db_.insertOAuthV1(
        serviceInfo.getRequestToken(), serviceInfo.getRequestSecret(),
        serviceInfo.getConnectionName(), serviceInfo.getReturnURI(),
        serviceInfo.getExpiration()));
  }

  /**
   * Passes the same five fields, in the same order as addServiceInfo, to the database's update
   * call.
   */
  @Override
  public void updateServiceInfo(IFMEOAuthV1ServiceInfo serviceInfo)
      throws FMEServerException {
    execute((ManagerBase.TransactionWithoutReturn) () -> db_.updateOAuthV1(
        serviceInfo.getRequestToken(), serviceInfo.getRequestSecret(),
        serviceInfo.getConnectionName(), serviceInfo.getReturnURI(),
        serviceInfo.getExpiration()));
  }

  /**
   * Passes the request token unchanged to deleteOAuthV1ByToken; the call's result is discarded.
   */
  @Override
  public void deleteServiceInfo(String requestToken)
      throws FMEServerException {
    execute((ManagerBase.Transaction) () -> db_.deleteOAuthV1ByToken(requestToken));
  }

  /**
   * Passes the expiration value unchanged to deleteOAuthV1ByExpiration; the call's result is
   * discarded.
   */
  @Override
  public void deleteServiceInfo(long expiration)
      throws FMEServerException {
    execute((ManagerBase.Transaction) () -> db_.deleteOAuthV1ByExpiration(expiration));
  }
}
