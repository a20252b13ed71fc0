/*
 * Connects the server's named-connection API to the web-services named-connection manager. It adds
 * owner lookups, permission filtering, security-permission rows and remote-engine cache resets
 * around each call. init must succeed before any other method is used, because it stores the key
 * accessor and builds fmeNamedConnectionMgr, and nearly every method reads one or both of them.
 * Most public methods first refresh the encryption keys, then delegate to fmeNamedConnectionMgr
 * and turn each FMEWebServiceException into an FMEServerException through getErrorMessage.
 * Database work (owners, permissions, service parameters, OAuth v1 request-token rows, cache rows)
 * runs through execute on db_. Import and export move connections, web services and non-installed
 * database types through files read or written by the web-services manager.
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
import COM.elrolix.fmeserver.encryption.FMEEncryptionKeyAccessorDefault;
import COM.elrolix.fmeserver.encryption.FMEEncryptionKeyAccessorFileDB;
import COM.elrolix.fmeserver.encryption.FMEEncryptionKeys;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessor;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessorDB;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.parser.GuiLineToJsonConverter;
import COM.elrolix.fmeserver.security.FMEAuthorizationHelper;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.fmeserver.security.IFMESecurityConstants;
import COM.elrolix.fmewebservices.FMEDatabaseService;
import COM.elrolix.fmewebservices.FMEImportExportData;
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
import COM.elrolix.fmewebservices.IFMETokenService;
import COM.elrolix.fmewebservices.IFMEWebService;
import COM.elrolix.fmewebservices.IWebServicesConstants;
import COM.elrolix.utility.FMEParsableTextUtil;
import COM.elrolix.utility.MessageLogger;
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
import java.util.stream.Collectors;

import org.json.JSONObject;

/**
 * Implementation of INamedConnectionManager.
 */
public class NamedConnectionManager extends FMEServerManagerBase implements INamedConnectionManager, IFMEServerInternalConstants, IFMESecurityConstants, IWebServicesConstants {

    /**
     * Web-services manager that holds the actual connection and service records; it is assigned
     * only in init, so any method that uses it before a successful init dereferences null and
     * throws NullPointerException.
     */
    private IFMENamedConnectionManager fmeNamedConnectionMgr;
    /**
     * Key accessor stored by init; ensureEncryptionKeysNotStale, refreshProxyConfig and
     * getEncryptionKeyAccessor all read it, so they need init to have run first.
     */
    private IFMEEncryptionKeyAccessorDB keyAccessor = null;

    /**
     * Only hands the pool, logger, resource bundle and authorization provider to the base class;
     * no named-connection state exists until init is called.
     */
    public NamedConnectionManager(FMEServerDBConnectionPool db, IFMEAuthorizationProvider authorizationProvider, MessageLogger messageLogger, IFMEResourceBundle resourceBundle) {
        super(db, messageLogger, resourceBundle, authorizationProvider);
    }


    /**
     * Returns true once the manager is built and false when any step throws, after logging the
     * message and stack trace; on false, fmeNamedConnectionMgr keeps its earlier value (null on a
     * first call) while keyAccessor may already hold the new accessor.
     */
    public boolean init(IFMEEncryptionKeyAccessorDB encKeyAccessor) {
        try {
        	// The key file path is the configured key directory plus the platform separator and a
        	// fixed file name, e.g. a KEY_PATH of "/opt/keys" on a Unix host gives
        	// "/opt/keys/fme_flow_key.jceks"; the same string is registered for the post-sync
        	// action and passed to initNamedConnections.
        	String encryptionFilePath = configuration_.getString(Configuration.PropertyKey.KEY_PATH) + File.separator + "fme_flow_key.jceks";
            // Only a file-backed accessor gets the post-sync action, which points the shared
            // named-connection environment at the same key file again with an empty second
            // argument, matching the call made in initNamedConnections.
            if (encKeyAccessor instanceof FMEEncryptionKeyAccessorFileDB) {
            	((FMEEncryptionKeyAccessorFileDB)encKeyAccessor).registerPostSyncAction(() -> FMENamedConnectionEnv.getNamedConnectionEnv().setPublicEncryptionFile(encryptionFilePath, ""));
            }

            // Assigned before the next line on purpose: the lambda given to execute reads
            // keyAccessor to load the proxy configuration, so assigning it afterwards would pass
            // the old value (null on a first call) to getProxyConfig.
            keyAccessor = encKeyAccessor;
            // The proxy configuration is read from the server database through execute before the
            // web-services manager is configured, and the resulting manager replaces any earlier
            // one.
            fmeNamedConnectionMgr = initNamedConnections(configuration_, dbPool_.getDbParams(), execute(() -> db_.getProxyConfig(keyAccessor)), encryptionFilePath, msgLogger_);
            return true;
        } catch(Exception e) {
            msgLogger_.error(e.getMessage());
            msgLogger_.logStackTrace(e);
            return false;
        }
    }

    /**
     * Retrieve the Named Connections manager from the FME Webservices API and initialize it.
     * @return Instance of FMENamedConnectionManager
     * @throws FMEServerException if the named connections manager cannot be initialized
     */
    public static IFMENamedConnectionManager initNamedConnections(Configuration configuration, FMEServerDBParms dbParams, IFMEProxyConfig proxyConfig, String encryptionFilePath, MessageLogger messageLogger)
    throws FMEServerException, FMEWebServiceException {
        // The installation root set below and the format-family directory both come from
        // SERVER_PATH; the setting is read a second time for the installation root.
        String serverPath = configuration.getString(Configuration.PropertyKey.SERVER_PATH);
		// The environment comes from a static accessor, the same one init's post-sync action uses,
		// so every setting made on it here applies to whatever that accessor returns to other
		// callers.
		FMENamedConnectionEnv namedConnectionEnv = FMENamedConnectionEnv.getNamedConnectionEnv();
		namedConnectionEnv.setInstallationRoot(configuration.getString(Configuration.PropertyKey.SERVER_PATH));
		IFMENamedConnectionManager namedConnectionMgr = namedConnectionEnv.getFMENamedConnectionManager();

		// Set up NCs for the DB.
		Map<String, String> dbKeyVal = new Hashtable<>();
		dbKeyVal.put("DB_TYPE", dbParams.getType());
		dbKeyVal.put("DB_DRIVER", dbParams.getDriverName());
		dbKeyVal.put("DB_JDBC_URL", dbParams.getConnectUrl());
		dbKeyVal.put("DB_USERNAME", dbParams.getUsername());
		dbKeyVal.put("DB_PASSWORD", dbParams.getPassword());
        // The connect expiry is stored as its decimal text, e.g. 3600 becomes "3600", because the
        // map holds only strings.
        dbKeyVal.put("DB_CONNECT_EXPIRY",
                String.valueOf(dbParams.getConnectExpiry()));
        dbKeyVal.put("DB_SQLSTMTS_PATH", dbParams.getSQLStatementsResourcePath());
		// The web-services manager is told to keep its connection records in the server's own JDBC
		// database, using the key-value map just built; the proxy configuration is set afterwards
		// on the same manager.
		namedConnectionMgr.setNamedConnectionDatabase(FMEWSTypes.FME_NamedConnectionStorageType.FME_NAMEDCONNECTION_JDBC,
		        "", dbKeyVal);
		namedConnectionMgr.setProxyConfig(proxyConfig);

		// The separator from File joins the server path to a relative part written with forward
		// slashes, e.g. "/srv/app" gives "/srv/app/lib/fmeutil/metafile"; this is the only
		// format-family directory registered.
		String familyResourceDir = serverPath + File.separator + "lib/fmeutil/metafile";
		List<String> familyResourceDirs = new ArrayList<>();
		familyResourceDirs.add(familyResourceDir);
		namedConnectionEnv.setFormatFamilyResourceDirectories(familyResourceDirs);
		// The same key file path that init computed is registered here, with an empty second
		// argument, so the environment and the post-sync action refer to one file.
		namedConnectionEnv.setPublicEncryptionFile(encryptionFilePath, "");

		// The server logger is handed to the environment last, after storage, proxy and directory
		// settings, and the configured manager is returned for init to keep.
		namedConnectionEnv.setServerLogger(messageLogger);

		return namedConnectionMgr;
    }


	/**
	 * @see	INamedConnectionManager#getNamedConnectionNames(FMEServerRequestCredential, Map)
	 */
	@Override
	public List<String> getNamedConnectionNames(FMEServerRequestCredential credential, Map<String, String> directives)
	throws FMEServerException, FMEServerAuthorizationException {
        // The directives map is not read; every connection listed under the empty owner string is
        // checked against the "namedconnection" resource, and only names the credential may access
        // are returned, in the manager's order.
        ensureEncryptionKeysNotStale();
		try {
			List<String> ncNames = new ArrayList<>();
			for(IFMENamedConnection nc : fmeNamedConnectionMgr.getNamedConnectionsForOwner("")) {
			    if (FMEAuthorizationHelper.isPermitted(authorizationProvider_, "namedconnection", nc.getName(), credential)) {
			        ncNames.add(nc.getName());
			    }
			}
			return ncNames;
		} catch (FMEWebServiceException e) {
			// Every FMEWebServiceException from the lookup becomes an FMEServerException with the
			// same message number and the text built by getErrorMessage; authorization failures
			// are not caught here.
			throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
		}
	}

	/**
	 * @see	INamedConnectionManager#getNamedConnectionNames(FMEServerRequestCredential, FMENamedConnectionType)
	 */
    @Override
	public List<String> getNamedConnectionNames(FMEServerRequestCredential credential, FMENamedConnectionType type)
	throws FMEServerException, FMEServerAuthorizationException {
        ensureEncryptionKeysNotStale();
		try {
			List<String> ncNames = new ArrayList<>();
	        // The single requested type is wrapped in a list because the manager filters by a list
	        // of web-services types; a type that toNamedConnectionTypes does not map adds nothing
	        // to that list.
	        List<FMENamedConnectionType> serverNCTypes = new ArrayList<>();
	        serverNCTypes.add(type);
			for(IFMENamedConnection nc : fmeNamedConnectionMgr.getNamedConnectionsByClass(toNamedConnectionTypes(serverNCTypes), "")) {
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
	 * @see	INamedConnectionManager#getNamedConnectionNames(FMEServerRequestCredential, String)
	 */
    @Override
	public List<String> getNamedConnectionNames(FMEServerRequestCredential credential, String family)
	throws FMEServerException, FMEServerAuthorizationException {
        ensureEncryptionKeysNotStale();
		try {
			List<String> ncNames = new ArrayList<>();
			// The family string is used as the service name, so this lists only connections whose
			// service has that name, again filtered by the credential's permissions.
			for(IFMENamedConnection nc : fmeNamedConnectionMgr.getNamedConnectionsByService(family, "")) {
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
     * Map our NC types to the style used in the FMEWebservices layer
     */
    private List<FMEWSTypes.FME_NameConnectionType> toNamedConnectionTypes(List<FMENamedConnectionType> serverNCTypes) {
        List<FMEWSTypes.FME_NameConnectionType> ncTypes = new ArrayList<>();
        for (FMENamedConnectionType serverNCType : serverNCTypes) {
            if (FMENamedConnectionType.DATABASE == serverNCType) {
                ncTypes.add(FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_DATABASE);
            } else if (FMENamedConnectionType.BASIC == serverNCType) {
                ncTypes.add(FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_BASIC);
            }  else if (FMENamedConnectionType.TOKEN == serverNCType) {
                ncTypes.add(FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_TOKEN);
            } else if (FMENamedConnectionType.OAUTH == serverNCType) {
                ncTypes.add(FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_OAUTH);
            } else if (FMENamedConnectionType.OAUTHV1 == serverNCType){
                ncTypes.add(FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_OAUTHV1);
            }
        }
        return ncTypes;
    }

    /**
     * Pairs an owner's account UUID with its account name, as read from the server database, so
     * list and lookup methods can copy both onto a returned connection.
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
     * Builds a name-to-owner map from every "NamedConnections" application resource, reading the
     * name from column 2 and the owner UUID from column 6; try-with-resources closes the result
     * set even when a read throws.
     */
    private Map<String, OwnerInfo> getNameOwnerMap() throws FMEServerException {
        return execute(() -> {
            Map<String, OwnerInfo> nameMap = new HashMap<>();

            try (ResultSet rs = db_.getApplicationResources(null, "NamedConnections")) {
                while (rs.next()) {
                    String name = rs.getString(2);
                    UUID owner = db_.getUuid(rs, 6);
                    // A row is kept only when the owner UUID resolves to an account name; rows
                    // without one are left out, so callers see no owner for that connection, and a
                    // repeated name keeps the last row read.
                    db_.getUserAccountName(owner).ifPresent((ownerName) -> {
                        nameMap.put(name, new OwnerInfo(owner, ownerName));
                    });
                }
                return nameMap;
            }
        });
    }

	/**
	 * @see	INamedConnectionManager#getNamedConnections(FMEServerRequestCredential, Map)
	 */
	@Override
    public List<COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection> getNamedConnections(FMEServerRequestCredential credential, Map<String, String> directives)
	throws FMEServerException, FMEServerAuthorizationException {
        // Owner information is loaded once from the database before the web-services listing, so
        // each connection in the loop needs only a map lookup instead of its own query.
        ensureEncryptionKeysNotStale();

        Map<String, OwnerInfo> nameOwnerMap = getNameOwnerMap();

		List<COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection> namedConnections = new ArrayList<>();
		try {
        	IFMEIdentity identity = credential.getIdentity();
            // Whether the caller may share is computed once per call inside execute and reused for
            // every connection; the cast unboxes the value execute returns.
            boolean isPermittedToShare = (boolean)execute(() -> isPermittedToShare(identity));

            for(COM.elrolix.fmewebservices.IFMENamedConnection fmeNC : fmeNamedConnectionMgr.getNamedConnectionsForOwner("")) {
                if (FMEAuthorizationHelper.isPermitted(authorizationProvider_, "namedconnection", fmeNC.getName(), credential)) {
                    // Conversion to the server type can yield null, and such connections are
                    // silently left out of the result even though they passed the permission
                    // check.
                    COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection nc = FMENamedConnectionUtils.toNamedConnection(fmeNC);
                    if (nc != null) {
                        // Owner name and UUID are set only when the map has an entry for this
                        // name; otherwise the converted connection keeps whatever owner values
                        // conversion gave it.
                        OwnerInfo owner = nameOwnerMap.get(nc.getName());
                        if (owner != null) {
                            nc.setOwner(owner.owner);
                            nc.setOwnerID(owner.ownerID);
                        }
                        // The shareable flag is decided from the caller's identity, the owner's
                        // account name (null when no owner was found) and the precomputed sharing
                        // permission.
                        nc.setIsShareable(isShareable(identity,(owner == null) ? null : owner.owner, isPermittedToShare));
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
     * Returns every connection under the empty owner string, with no permission check, keyed by
     * its numeric id; Long.parseLong turns an id such as "42" into 42L and throws
     * NumberFormatException for an id that is not a decimal number.
     */
    public Map<Long, String> getNamedConnections() throws FMEServerException {
        Map<Long, String> namedConnections = new HashMap<Long, String>();

        ensureEncryptionKeysNotStale();

        try {
            for (IFMENamedConnection fmeNC : fmeNamedConnectionMgr.getNamedConnectionsForOwner("")) {
                // Null entries from the manager are skipped; two connections with the same id
                // would leave only the later name in the map.
                if (fmeNC != null ) {
                    namedConnections.put(Long.parseLong(fmeNC.getId()), fmeNC.getName());
                }
            }
            return namedConnections;
        } catch (FMEWebServiceException e) {
            throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
        }
    }

    /**
     * Builds the text for a converted exception in three cases: message number 0 uses the
     * exception's own message, a number without parameters formats its resource string with one
     * empty argument, and a number with parameters formats it with those parameters in list order.
     */
    private String getErrorMessage(FMEWebServiceException e) {
        String errorMsg;
        if (e.getMessageNumber() == 0) {
            // A failure without a message number carries its text itself.
            errorMsg = e.getMessage();
        } else if (null == e.getMessageParameters()) {
            errorMsg = msgLogger_.getMessageResourceString(e.getMessageNumber(), new Object[] { "" });
        } else {
            errorMsg = msgLogger_.getMessageResourceString(e.getMessageNumber(), e.getMessageParameters().toArray());
        }
        return errorMsg;
    }

	/**
	 * @see	INamedConnectionManager#getNamedConnections(FMEServerRequestCredential, FMENamedConnectionType)
	 */
    @Override
	public List<COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection> getNamedConnections(FMEServerRequestCredential credential, FMENamedConnectionType type)
	    throws FMEServerException, FMEServerAuthorizationException {
        // Delegates to the list overload with an immutable one-element list, so a single type
        // follows exactly the same owner and sharing logic.
        return getNamedConnections(credential, Collections.singletonList(type));
	}

	/**
	 * @see	INamedConnectionManager#getNamedConnections(FMEServerRequestCredential, List)
	 */
    @Override
	public List<COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection> getNamedConnections(FMEServerRequestCredential credential, List<FMENamedConnectionType> types)
	    throws FMEServerException, FMEServerAuthorizationException {
        // Same flow as the directives overload, except that the manager is asked only for
        // connections whose class matches one of the converted types.
        ensureEncryptionKeysNotStale();

        Map<String, OwnerInfo> nameOwnerMap = getNameOwnerMap();

		List<COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection> namedConnections = new ArrayList<>();
		try {
        	IFMEIdentity identity = credential.getIdentity();
            boolean isPermittedToShare = (boolean)execute(() -> isPermittedToShare(identity));

            for(COM.elrolix.fmewebservices.IFMENamedConnection fmeNC : fmeNamedConnectionMgr.getNamedConnectionsByClass(toNamedConnectionTypes(types), "")) {
                if (FMEAuthorizationHelper.isPermitted(authorizationProvider_, "namedconnection", fmeNC.getName(), credential)) {
                    COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection nc = FMENamedConnectionUtils.toNamedConnection(fmeNC);
                    if (nc != null) {
                        OwnerInfo owner = nameOwnerMap.get(nc.getName());
                        if (owner != null) {
                            nc.setOwner(owner.owner);
                            nc.setOwnerID(owner.ownerID);
                        }
                        nc.setIsShareable(isShareable(identity,(owner == null) ? null : owner.owner, isPermittedToShare));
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
	 * @see	INamedConnectionManager#getNamedConnections(FMEServerRequestCredential, String)
	 */
    @Override
	public List<COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection> getNamedConnections(FMEServerRequestCredential credential, String family)
	throws FMEServerException, FMEServerAuthorizationException {
        // Same owner, permission and sharing flow as the other list overloads, filtered by service
        // name instead of by class.
        ensureEncryptionKeysNotStale();

        Map<String, OwnerInfo> nameOwnerMap = getNameOwnerMap();

		List<COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection> namedConnections = new ArrayList<>();
		try {
        	IFMEIdentity identity = credential.getIdentity();
            boolean isPermittedToShare = (boolean)execute(() -> isPermittedToShare(identity));

            for(COM.elrolix.fmewebservices.IFMENamedConnection fmeNC : fmeNamedConnectionMgr.getNamedConnectionsByService(family, "")) {
                if (FMEAuthorizationHelper.isPermitted(authorizationProvider_, "namedconnection", fmeNC.getName(), credential)) {
                    COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection nc = FMENamedConnectionUtils.toNamedConnection(fmeNC);
                    if (nc != null) {
                        OwnerInfo owner = nameOwnerMap.get(nc.getName());
                        if (owner != null) {
                            nc.setOwner(owner.owner);
                            nc.setOwnerID(owner.ownerID);
                        }
                        nc.setIsShareable(isShareable(credential.getIdentity(),(owner == null) ? null : owner.owner, isPermittedToShare));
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
	 * @see		INamedConnectionManager#getNamedConnection(IFMEIdentity, java.lang.String)
	 */
    @Override
	public COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection getNamedConnection(IFMEIdentity identity, final String name)
	throws FMEServerException {
        // Looks up the owner in the database before asking the manager for the connection; the
        // identity passed in is used only to decide the shareable flag, not to filter by
        // permission.
        ensureEncryptionKeysNotStale();

        // Returns null when no owner UUID is recorded for the name or when the UUID has no account
        // name, so both cases leave the connection without an owner.
        OwnerInfo owner = execute(() -> {
            Optional<UUID> ownerID = db_.getApplicationResourceOwnerByName("NamedConnections", name);
            if (!ownerID.isPresent()) {
                return null;
            }
            Optional<String> ownerName = db_.getUserAccountName(ownerID.get());
            return ownerName.map(s -> new OwnerInfo(ownerID.get(), s)).orElse(null);
        });

		try {
			// The empty string is the owner under which every connection in this class is stored
			// and looked up.
			COM.elrolix.fmewebservices.IFMENamedConnection fmeNC = fmeNamedConnectionMgr.getNamedConnection(name, "");
			COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection nc = FMENamedConnectionUtils.toNamedConnection(fmeNC);
            if (nc != null) {
                if (owner != null) {
                    nc.setOwner(owner.owner);
                    nc.setOwnerID(owner.ownerID);
                }

                // Unlike the list methods, the two-argument isShareable runs inside execute, so
                // the sharing permission is checked against the database for this single
                // connection.
                boolean shareable = execute(() -> isShareable(identity, (owner == null) ? null : owner.owner));
                nc.setIsShareable(shareable);
            }
			// The converted connection is returned as is, so a null conversion result reaches the
			// caller as null.
			return nc;
		} catch (FMEWebServiceException e) {
            throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
		}
	}

    /**
     * Get ID of the named connection
     * @throws FMEServerException
     */
    public String getNamedConnectionID(String name) throws FMEServerException {
        // Returns the manager's id string for the name, or null when the manager has no connection
        // of that name.
        ensureEncryptionKeysNotStale();
        try {
            COM.elrolix.fmewebservices.IFMENamedConnection fmeNC = fmeNamedConnectionMgr.getNamedConnection(name, "");
            if(null == fmeNC) {
                return null;
            }
            return fmeNC.getId();
        } catch (FMEWebServiceException e) {
            throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
        }
    }

	/**
	 * @see		INamedConnectionManager#getNamedConnectionByNonce(IFMEIdentity, java.lang.String)
	 */
    @Override
	public COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection getNamedConnectionByNonce(IFMEIdentity identity, String nonce) throws FMEServerException {
        // The single-argument lookup finds a connection by its nonce; only after that is the owner
        // found, because the owner query needs the connection's name.
        ensureEncryptionKeysNotStale();
		try {
			COM.elrolix.fmewebservices.IFMENamedConnection fmeNC = fmeNamedConnectionMgr.getNamedConnection(nonce);
            if (fmeNC == null) {
                return null;
            }
            String name = fmeNC.getName();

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

                boolean shareable = execute(() -> isShareable(identity, (owner == null) ? null : owner.owner));
                nc.setIsShareable(shareable);
            }
			return nc;
		} catch (FMEWebServiceException e) {
			throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
		}
	}

	/**
	 * @see		INamedConnectionManager#addNamedConnection(COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection, FMEServerRequestCredential)
	 */
    @Override
	public void addNamedConnection(COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection namedConnection, final FMEServerRequestCredential credential)
    throws FMEServerException {

        // The name is checked before anything else, so an illegal name fails without touching keys
        // or storage; the message includes the name and the list of characters that names may not
        // contain.
        if (!FMEServerUtils.isLegalName(namedConnection.getName())) {
            throw new FMEServerException(930950,
                    resBundle_.getMessage(930950,
                    new Object[] { namedConnection.getName(), "\\/:*?\"<>|&='+%#" }));
        }

        // The key refresh happens after validation and before the web-services manager creates and
        // stores the new record.
        ensureEncryptionKeysNotStale();


		String ncName = namedConnection.getName();
		// The instanceof tests run in this order and the first match wins, so an object
		// implementing more than one connection interface is stored as the earliest matching type.
		if(namedConnection instanceof IFMEDatabaseConnection dbNamedConnection) {
			try {
				// Each branch asks the manager for a new, empty connection of the matching
				// web-services type and family, copies the fields onto it, and then persists it
				// with updateNamedConnection; no id is set, so the record is created rather than
				// matched to an existing one.
				IFMENamedConnection fmeNamedConnection = fmeNamedConnectionMgr.createNamedConnection(
				        FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_DATABASE, dbNamedConnection.getFamily());
				COM.elrolix.fmewebservices.IFMEDatabaseConnection fmeDatabaseConnection = (COM.elrolix.fmewebservices.IFMEDatabaseConnection)fmeNamedConnection;
				// Owner name is the empty string, the same owner used by every lookup and listing
				// in this class.
				fmeDatabaseConnection.setOwnerName("");
				fmeDatabaseConnection.setName(ncName);
				fmeDatabaseConnection.setNameValues(dbNamedConnection.getNameValues());
				fmeNamedConnectionMgr.updateNamedConnection(fmeDatabaseConnection);

			} catch (FMEWebServiceException e) {
				throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
			}
		}
		else if(namedConnection instanceof IFMEBasicConnection basicConnection) {
			try {
				IFMENamedConnection fmeNamedConnection = fmeNamedConnectionMgr.createNamedConnection(
				        FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_BASIC, basicConnection.getFamily());
				COM.elrolix.fmewebservices.IFMEBasicConnection fmeBasicConnection = (COM.elrolix.fmewebservices.IFMEBasicConnection)fmeNamedConnection;
				fmeBasicConnection.setOwnerName("");
				fmeBasicConnection.setName(ncName);
                fmeBasicConnection.setUserName(basicConnection.getUserName());
                fmeBasicConnection.setPassword(basicConnection.getPassword());
				// The server's authentication method value is converted to the web-services HTTP
				// method type before being stored.
				fmeBasicConnection.setAuthenticationMethod(FMENamedConnectionUtils.toHTTPAuthMethod(basicConnection.getAuthenticationMethod()));
				fmeNamedConnectionMgr.updateNamedConnection(fmeBasicConnection);

			} catch (FMEWebServiceException e) {
				throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
			}
		}
		else if(namedConnection instanceof IFMETokenConnection tokenConnection) {
			try {
				IFMENamedConnection fmeNamedConnection = fmeNamedConnectionMgr.createNamedConnection(
				        FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_TOKEN, tokenConnection.getFamily());
				COM.elrolix.fmewebservices.IFMETokenConnection fmeTokenConnection = (COM.elrolix.fmewebservices.IFMETokenConnection)fmeNamedConnection;
				fmeTokenConnection.setOwnerName("");
				fmeTokenConnection.setName(ncName);
				fmeTokenConnection.setKeyValues(tokenConnection.getKeyValues());
				fmeTokenConnection.setAccessToken(tokenConnection.getAccessToken());
				fmeTokenConnection.setExpiryTime(tokenConnection.getExpiryTime());

				fmeNamedConnectionMgr.updateNamedConnection(fmeTokenConnection);

			} catch (FMEWebServiceException e) {
				throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
			}
		}
		else if(namedConnection instanceof IFMEOAuthV2Connection oauthV2Connection) {
			try {
				IFMENamedConnection fmeNamedConnection = fmeNamedConnectionMgr.createNamedConnection(
				        FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_OAUTH, oauthV2Connection.getFamily());
				COM.elrolix.fmewebservices.IFMEOAuthV2Connection fmeOAuthV2Connection = (COM.elrolix.fmewebservices.IFMEOAuthV2Connection)fmeNamedConnection;
				fmeOAuthV2Connection.setOwnerName("");
				fmeOAuthV2Connection.setName(ncName);

				fmeOAuthV2Connection.setAccessToken(oauthV2Connection.getAccessToken());
				fmeOAuthV2Connection.setRefreshToken(oauthV2Connection.getRefreshToken());
				fmeOAuthV2Connection.setExpiryTime(oauthV2Connection.getExpiryTime());
				// For an OAuth v2 connection the access token, refresh token, expiry time, nonce
				// and key values are copied before the record is stored.
				fmeOAuthV2Connection.setNonce(oauthV2Connection.getNonce());
				fmeOAuthV2Connection.setKeyValues(oauthV2Connection.getKeyValues());

				fmeNamedConnectionMgr.updateNamedConnection(fmeOAuthV2Connection);

			} catch (FMEWebServiceException e) {
				throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
			}
		}
        else if(namedConnection instanceof IFMEOAuthV1Connection oauthV1Connection)
        {
            try {
                IFMENamedConnection fmeNamedConnection = fmeNamedConnectionMgr.createNamedConnection(
                        FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_OAUTHV1, oauthV1Connection.getFamily());
                COM.elrolix.fmewebservices.IFMEOAuthV1Connection fmeOAuthV1Connection = (COM.elrolix.fmewebservices.IFMEOAuthV1Connection)fmeNamedConnection;
                fmeOAuthV1Connection.setOwnerName("");
                fmeOAuthV1Connection.setName(ncName);

                fmeOAuthV1Connection.setAccessToken(oauthV1Connection.getAccessToken());
                fmeOAuthV1Connection.setAccessTokenSecret(oauthV1Connection.getAccessTokenSecret());

                fmeNamedConnectionMgr.updateNamedConnection(fmeOAuthV1Connection);

            } catch (FMEWebServiceException e) {
                throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
            }
        }

        // Security permissions for the new name are granted to the creating identity only after
        // the record is stored; if storing throws, this line is never reached.
        execute(() -> FMEAuthorizationHelper.addSecurityPermissions(db_, "NamedConnections", ncName, credential.getIdentity().getId() ));

        // Any remote-engine cache row for this name is cleared last, so remote engines load the
        // newly stored connection.
        resetRemoteEngineNamedConnectionCache(ncName);
	}

	/**
	 * @see		INamedConnectionManager#updateNamedConnection(COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection)
	 */
    @Override
	public void updateNamedConnection(COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection namedConnection)
	throws FMEServerException {

        // Follows the same per-type copying as addNamedConnection, but sets the id from the input
        // so the manager updates that record; the name is not validated here and permissions are
        // not changed.
        ensureEncryptionKeysNotStale();

		if(namedConnection instanceof IFMEDatabaseConnection dbNamedConnection) {
			try {
				IFMENamedConnection fmeNamedConnection = fmeNamedConnectionMgr.createNamedConnection(
				        FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_DATABASE, dbNamedConnection.getFamily());
				COM.elrolix.fmewebservices.IFMEDatabaseConnection fmeDatabaseConnection = (COM.elrolix.fmewebservices.IFMEDatabaseConnection)fmeNamedConnection;
				// Setting the id is what ties this new connection object to the stored record
				// being replaced.
				fmeDatabaseConnection.setId(dbNamedConnection.getID());
                fmeDatabaseConnection.setOwnerName("");
				fmeDatabaseConnection.setName(dbNamedConnection.getName());
				fmeDatabaseConnection.setNameValues(dbNamedConnection.getNameValues());
				fmeNamedConnectionMgr.updateNamedConnection(fmeDatabaseConnection);

			} catch (FMEWebServiceException e) {
				throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
			}
		}
		else if(namedConnection instanceof IFMEBasicConnection basicConnection) {
			try {
				IFMENamedConnection fmeNamedConnection = fmeNamedConnectionMgr.createNamedConnection(
				        FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_BASIC, basicConnection.getFamily());
				COM.elrolix.fmewebservices.IFMEBasicConnection fmeBasicConnection = (COM.elrolix.fmewebservices.IFMEBasicConnection)fmeNamedConnection;
				String ncName = basicConnection.getName();
				fmeBasicConnection.setId(basicConnection.getID());
                fmeBasicConnection.setOwnerName("");
				fmeBasicConnection.setName(ncName);
                fmeBasicConnection.setUserName(basicConnection.getUserName());
                fmeBasicConnection.setPassword(basicConnection.getPassword());
				fmeBasicConnection.setAuthenticationMethod(FMENamedConnectionUtils.toHTTPAuthMethod(basicConnection.getAuthenticationMethod()));
				fmeNamedConnectionMgr.updateNamedConnection(fmeBasicConnection);

			} catch (FMEWebServiceException e) {
				throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
			}
		}
		else if(namedConnection instanceof IFMETokenConnection tokenConnection) {
			try {
				IFMENamedConnection fmeNamedConnection = fmeNamedConnectionMgr.createNamedConnection(
				        FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_TOKEN, tokenConnection.getFamily());
				COM.elrolix.fmewebservices.IFMETokenConnection fmeTokenConnection = (COM.elrolix.fmewebservices.IFMETokenConnection)fmeNamedConnection;
				String ncName = tokenConnection.getName();
				fmeTokenConnection.setId(tokenConnection.getID());
                fmeTokenConnection.setOwnerName("");
				fmeTokenConnection.setName(ncName);
				fmeTokenConnection.setKeyValues(tokenConnection.getKeyValues());
				fmeTokenConnection.setAccessToken(tokenConnection.getAccessToken());
				fmeTokenConnection.setExpiryTime(tokenConnection.getExpiryTime());

				fmeNamedConnectionMgr.updateNamedConnection(fmeTokenConnection);

			} catch (FMEWebServiceException e) {
				throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
			}
		}
		else if(namedConnection instanceof IFMEOAuthV2Connection oauthV2Connection) {
			try {
				IFMENamedConnection fmeNamedConnection = fmeNamedConnectionMgr.createNamedConnection(
				        FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_OAUTH, oauthV2Connection.getFamily());
				COM.elrolix.fmewebservices.IFMEOAuthV2Connection fmeOAuthV2Connection = (COM.elrolix.fmewebservices.IFMEOAuthV2Connection)fmeNamedConnection;
				String ncName = oauthV2Connection.getName();
                fmeOAuthV2Connection.setId(oauthV2Connection.getID());
                fmeOAuthV2Connection.setOwnerName("");
				fmeOAuthV2Connection.setName(ncName);
				fmeOAuthV2Connection.setAccessToken(oauthV2Connection.getAccessToken());
				fmeOAuthV2Connection.setRefreshToken(oauthV2Connection.getRefreshToken());
				fmeOAuthV2Connection.setExpiryTime(oauthV2Connection.getExpiryTime());
				fmeOAuthV2Connection.setNonce(oauthV2Connection.getNonce());
                // The OAuth v2 code verifier is copied in this update path along with the other
                // token fields.
                fmeOAuthV2Connection.setCodeVerifier(oauthV2Connection.getCodeVerifier());
				fmeOAuthV2Connection.setKeyValues(oauthV2Connection.getKeyValues());

				fmeNamedConnectionMgr.updateNamedConnection(fmeOAuthV2Connection);

			} catch (FMEWebServiceException e) {
				throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
			}
		}
        else if(namedConnection instanceof IFMEOAuthV1Connection oauthV1Connection)
        {
            try {
                IFMENamedConnection fmeNamedConnection = fmeNamedConnectionMgr.createNamedConnection(
                        FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_OAUTHV1, oauthV1Connection.getFamily());
                COM.elrolix.fmewebservices.IFMEOAuthV1Connection fmeOAuthV1Connection = (COM.elrolix.fmewebservices.IFMEOAuthV1Connection)fmeNamedConnection;
                String ncName = oauthV1Connection.getName();
                fmeOAuthV1Connection.setId(oauthV1Connection.getID());
                fmeOAuthV1Connection.setOwnerName("");
                fmeOAuthV1Connection.setName(ncName);

                fmeOAuthV1Connection.setAccessToken(oauthV1Connection.getAccessToken());
                fmeOAuthV1Connection.setAccessTokenSecret(oauthV1Connection.getAccessTokenSecret());

                fmeNamedConnectionMgr.updateNamedConnection(fmeOAuthV1Connection);

            } catch (FMEWebServiceException e) {
                throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
            }
        }

        // The cache reset uses the name from the input; resetRemoteEngineNamedConnectionCache
        // finds the id for that name in the database and does nothing when there is none.
        resetRemoteEngineNamedConnectionCache(namedConnection.getName());
	}

	/**
	 * @see		INamedConnectionManager#removeNamedConnection(java.lang.String)
	 */
    @Override
    public boolean removeNamedConnection(final String name) throws FMEServerException {
        // The connection is deleted from the manager first; only if that succeeds are the security
        // permissions for the name removed, and true is returned whenever no exception occurs.
        ensureEncryptionKeysNotStale();
		try {
            fmeNamedConnectionMgr.deleteNamedConnection(name, "");
		} catch (FMEWebServiceException e) {
			throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
		}

        return execute(() -> {
            FMEAuthorizationHelper.removeSecurityPermissions(db_, "NamedConnections", name);
            return true;
        });
	}

	/**
	 * @see		INamedConnectionManager#namedConnectionExists(java.lang.String)
	 */
    @Override
	public boolean namedConnectionExists(String name)
	throws FMEServerException {
        ensureEncryptionKeysNotStale();
		try {
			// Existence means the manager returns a non-null connection for the name under the
			// empty owner.
			return fmeNamedConnectionMgr.getNamedConnection(name, "") != null;

		} catch (FMEWebServiceException e) {
            throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
		}
	}

	/**
	 * @see		INamedConnectionManager#getNamedConnectionFamilyNames(Map)
	 */
    @Override
	public List<String> getNamedConnectionFamilyNames(Map<String, String> directives) throws FMEServerException {
        ensureEncryptionKeysNotStale();
		try {
			// The manager's format families are copied into a new list, so the caller can change
			// the result without affecting the manager's collection.
			return new ArrayList<>(fmeNamedConnectionMgr.getFormatFamilies());

		} catch (FMEWebServiceException e) {
            throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
		}
	}

	/**
	 * @see		INamedConnectionManager#getNamedConnectionSchema(java.lang.String)
	 */
    @Override
	public IFMENamedConnectionSchema getNamedConnectionSchema(String familyName) throws FMEServerException {
        // Only database services have a schema here: for a web service or an unknown family the
        // method returns null after the key refresh.
        FMEGuiLineParser guiLineParser = new FMEGuiLineParser();
        ensureEncryptionKeysNotStale();
		try {
			List<IFMEParameter> parameters = new ArrayList<>();
			IFMENamedConnectionService service = fmeNamedConnectionMgr.getNamedConnectionService(familyName);
            if (!(service instanceof IFMEDatabaseService dbService)) {
                return null;
            }
			for (IFMEConnectionParameter parameter : dbService.getConnectionParameters()) {
                // Parse info from the gui_line property.
                Optional<FMEGuiLineParser.GuiLine> guiLineOptional = Optional.of(guiLineParser.parseGuiLine(parameter.getGuiLine())).filter(g -> g.name != null);
                // If we are unable to parse the gui line then throw an error.
                var guiLineObj = guiLineOptional.orElseThrow(() -> new FMEServerException(resBundle_.getMessage(kResWebServicesInvalidGUILine, new Object[] {parameter.getGuiLine()})));

				// Each parameter takes its name, type, options type and optional flag from the gui
				// line, its default from the service, and decoded description and auxiliary text;
				// it is enabled unless the gui line marks it as ignored.
				IFMEParameter param = new FMEParameter(guiLineObj.name, guiLineObj.type,
						parameter.getDefaultValue(), FMEParsableTextUtil.FMEParsableTextDecode(guiLineObj.description),
						guiLineObj.optionsType, FMEParsableTextUtil.FMEParsableTextDecode(guiLineObj.auxData), !guiLineObj.isIgnore, guiLineObj.isOptional);
				parameters.add(param);
			}

			return new FMENamedConnectionSchema(familyName, parameters);

		} catch (FMEWebServiceException e) {
            throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
		}
	}


    @Override
	public List<IFMENamedConnectionSchema> getNamedConnectionSchemas(Map<String, String> directives)
	throws FMEServerException {
		// The directives are not used; each family name is turned into a schema one at a time, and
		// families that are not database services return null and are left out.
		List<IFMENamedConnectionSchema> ncSchemas = new ArrayList<>();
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
	 * @see		INamedConnectionManager#exportNamedConnections(Collection, File, boolean, boolean)
	 */
    @Override
	public String exportNamedConnections(Collection<String> namedConnections, File destinationFolder,
	        boolean includeDbConnSensitiveData, boolean includeWebConnSensitiveData)
	        throws FMEServerException {
        // Connections are looked up in the order given and passed to the manager together with the
        // non-installed database types; the string the manager returns is passed back unchanged.
        ensureEncryptionKeysNotStale();
		try {
			List<IFMENamedConnection> connections = new ArrayList<>();
			for(String connectionName : namedConnections) {
				connections.add(fmeNamedConnectionMgr.getNamedConnection(connectionName, ""));
			}
			List<IFMEDatabaseService> nonInstalledDatabaseTypes = getNonInstalledDatabaseTypes();
			return fmeNamedConnectionMgr.exportNamedConnections(connections, nonInstalledDatabaseTypes,
			        destinationFolder.getAbsolutePath(), null, includeDbConnSensitiveData, includeWebConnSensitiveData);

		} catch (FMEWebServiceException e) {
			throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
		}
	}

    /**
     * Builds one service object per database type name that the server database lists as not
     * installed, each created with the installed flag false.
     */
    private List<IFMEDatabaseService> getNonInstalledDatabaseTypes() throws FMEServerException {
        return execute(() -> {
            List<IFMEDatabaseService> databaseServices = new ArrayList<>();
            boolean installedDatabaseType = false;
            for (String databaseType : db_.getNonInstalledDatabaseTypes()) {
                IFMEDatabaseService databaseService = new FMEDatabaseService(installedDatabaseType);
                databaseService.setName(databaseType);
                databaseServices.add(databaseService);
            }
            return databaseServices;
        });
    }

	/**
	 * @see		INamedConnectionManager#exportNamedConnections(File, boolean, boolean)
	 */
    @Override
	public String exportNamedConnections(File destinationFolder, boolean includeDbConnSensitiveData,
	        boolean includeWebConnSensitiveData) throws FMEServerException {
        // Exports the manager's whole connection database together with the non-installed database
        // types; the third argument to the manager is fixed at false.
        ensureEncryptionKeysNotStale();
		try {
			List<IFMEDatabaseService> nonInstalledDatabaseTypes = getNonInstalledDatabaseTypes();
			return fmeNamedConnectionMgr.exportNamedConnectionDatabase(destinationFolder.getAbsolutePath(),
			        nonInstalledDatabaseTypes, false, includeDbConnSensitiveData, includeWebConnSensitiveData);

		} catch (FMEWebServiceException e) {
			throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
		}
	}

    @Override
    public void importNamedConnections(File connectionsFile, Map<String, UUID> connectionOwners,
            boolean overrideConnections, boolean overrideServices, MessageLogger logger,
            IConnectionImportModerator moderator) throws FMEServerException {

        // Import order: read the file, tell the moderator which services the connections need,
        // import web services and database types, import the connections, and finally clear all
        // remote-engine caches.
        ensureEncryptionKeysNotStale();

        try {
            List<IFMENamedConnection> connections = new ArrayList<>();
            List<IFMEWebService> webServices = new ArrayList<>();
            List<IFMEWebService> derivedWebServices = new ArrayList<>();
            List<FMEImportExportData.WebServiceJsonParameter> webServiceJsonParameters = new ArrayList<>();
            List<IFMEDatabaseService> databaseServices = new ArrayList<>();
            List<FMEImportExportData.DatabaseTypeJsonParameter> databaseTypeJsonParameters = new ArrayList<>();

            logger.inform(kResMigLogBuildingNamedConnectionsAndWebServices, new Object[0]);
            // readExportedData fills the empty lists from the file and returns false when
            // sensitive data was replaced by placeholders, so the result is inverted and only used
            // for the log message.
            boolean hasPlaceholderData = !fmeNamedConnectionMgr.readExportedData(connectionsFile.getAbsolutePath(), null,
                    connections, webServices, derivedWebServices, webServiceJsonParameters, databaseServices,
                    databaseTypeJsonParameters, getEncryptionKeyAccessor());
            if (hasPlaceholderData) {
                logger.inform(kResMigLogNamedConnectionsAndWebServicesHasSensitiveDataRemoved, new Object[0]);
            }
            // This must come before the service imports, because importWebServices and
            // importDatabaseTypes skip every service for which moderator.serviceRequired returns
            // false.
            moderator.setRequiredServicesFromConnections(connections);

            // First import web services and database types
            moderator.alter(() -> importWebServices(webServices, webServiceJsonParameters, logger, overrideServices, moderator));
            moderator.alter(() -> importWebServices(derivedWebServices, webServiceJsonParameters, logger, overrideServices, moderator));
            moderator.alter(() -> importDatabaseTypes(databaseServices, databaseTypeJsonParameters, logger, overrideServices, moderator));

            // Now import the connections associated with the services
            for(IFMENamedConnection connection : connections) {
                String ncName = connection.getName();
                // An existing connection is found by name under the empty owner; when it exists
                // and overrides are off it is only logged and its name reported to the moderator.
                IFMENamedConnection fmeNamedConnection = fmeNamedConnectionMgr.getNamedConnection(ncName, "");
                boolean exists = (fmeNamedConnection != null);
                if (exists && !overrideConnections) {
                    logger.inform(kResMigLogSkippingImportNamedConnection, new Object[] {ncName});
                    moderator.alter(ncName);
                } else {
                    if (exists) {
                        // When overriding, the imported connection takes the existing id so that
                        // updateNamedConnection replaces the stored record instead of adding a
                        // second one with the same name.
                        connection.setId(fmeNamedConnection.getId());
                    }
                    logger.inform(kResMigLogImportingNamedConnection, new Object[] {ncName});
                    moderator.alter(() -> {
                        try {
                            fmeNamedConnectionMgr.updateNamedConnection(connection);
                        } catch (FMEWebServiceException e) {
                            throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
                        }
                        // Permissions are added only for connections that did not exist before,
                        // and only when connectionOwners has an owner for the name; overwritten
                        // connections keep their current permissions.
                        if (!exists) {
                            UUID owner = connectionOwners.get(ncName);
                            if (null != owner) {
                                execute(() -> FMEAuthorizationHelper.addSecurityPermissions(db_, "NamedConnections", ncName, owner));
                            }
                        }
                    }, ncName);
                }
            }
        } catch (FMEWebServiceException e) {
            // A web-services failure while reading the file or looking up a connection ends the
            // import with an FMEServerException, so the final cache reset is skipped.
            throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
        }

        // Clears every remote-engine web-service and connection cache row, since any number of
        // services and connections may have changed during the import.
        moderator.alter(this::resetRemoteEngineCache); // for all
    }

    /**
     * Only token services get parameters saved; all exported JSON parameters whose service field
     * equals the service name are used, in file order.
     */
    private void saveTokenWebServiceJsonParameters(IFMEWebService webService,
            List<FMEImportExportData.WebServiceJsonParameter> webServiceJsonParameters, MessageLogger logger) throws FMEServerException {
        if (webService instanceof IFMETokenService tokenService) {
            List<String> jsonParamStrings = webServiceJsonParameters.stream()
                    .filter(p -> p.service.equals(tokenService.getName()))
                    .map(p -> p.jsonParameter).toList();

            // When the export holds no JSON for this service, the parameters are rebuilt from its
            // gui lines, converted to JSON and written in gui-line order.
            if (jsonParamStrings.isEmpty()) {
                // Payload does not contain JSON parameters, build them from web service connection parameters
                List<IFMEParameter> guiLineParameters = parseConnectionParameters(tokenService.getName(),
                        tokenService.getConnectionParameters(), logger);
                Map<String, JSONObject> jsonParameters = GuiLineToJsonConverter.convertGuiLinesToJson(guiLineParameters);
                jsonParamStrings = guiLineParameters.stream()
                        .map(p -> jsonParameters.get(p.getName()).toString())
                        .collect(Collectors.toList());
            }
            saveWebServiceParameters(tokenService.getName(), jsonParamStrings);
        }
    }

    /**
     * Lenient parsing: a gui line that cannot be parsed or has no name is logged as a warning with
     * the service name and skipped, e.g. three parameters of which one fails give a list of two.
     */
    private List<IFMEParameter> parseConnectionParameters(String serviceName, List<IFMEConnectionParameter> connectionParameters, MessageLogger logger) {
        List<IFMEParameter> parameters = new ArrayList<>();
        FMEGuiLineParser guiLineParser = new FMEGuiLineParser();
        for (IFMEConnectionParameter connectionParameter : connectionParameters) {
            String guiLine = connectionParameter.getGuiLine();
            Optional<FMEGuiLineParser.GuiLine> guiLineOptional = Optional.of(guiLineParser.parseGuiLine(guiLine)).filter(g -> g.name != null);
            if (guiLineOptional.isEmpty()) {
                logger.warn(kResNamedConnectionMgrParseWebServiceGuiLineFailure, new Object[] { serviceName, guiLine });
                continue;
            }
            var guiLineObj = guiLineOptional.get();
            IFMEParameter param = new FMEParameter(guiLineObj.name, guiLineObj.type,
                    connectionParameter.getDefaultValue(), FMEParsableTextUtil.FMEParsableTextDecode(guiLineObj.description),
                    guiLineObj.optionsType, FMEParsableTextUtil.FMEParsableTextDecode(guiLineObj.auxData), !guiLineObj.isIgnore, guiLineObj.isOptional);
            parameters.add(param);
        }
        return parameters;
    }

    /**
     * For each web service, skips it when the moderator does not require it or when it exists and
     * override is off; otherwise it is saved and its token parameters stored.
     */
    private void importWebServices(List<IFMEWebService> webServices, List<FMEImportExportData.WebServiceJsonParameter> webServiceJsonParameters,
            MessageLogger logger, boolean override, IConnectionImportModerator moderator) throws FMEServerException {

        for (IFMEWebService webService : webServices) {
            if (!moderator.serviceRequired(webService.getName())) {
                continue;
            }
            boolean exists = webServiceExists(webService.getName());
            if(exists && !override) {
                logger.inform(kResMigLogSkippingImportWebService, new Object[] {webService.getName()});
            } else {
                // A service whose source web service name equals its own name is not imported; a
                // message is logged with its name instead.
                if (webService.getName().equals(webService.getSourceWebServiceName())) {
                    logger.inform(logger.getMessage(
                            kResMigLogImportSkipWebServiceInvalidData, new Object[] { webService.getName() }));
                } else {
                    logger.inform(kResMigLogImportingWebService, new Object[] {webService.getName()});
                    try {
                        // The null second argument means no original name is given to
                        // saveWebService.
                        fmeNamedConnectionMgr.saveWebService(webService, null);
                        saveTokenWebServiceJsonParameters(webService, webServiceJsonParameters, logger);
                    } catch (FMEWebServiceException e) {
                        // log issues for single web service but continue on so it doesn't break whole import process
                        logger.error(logger.getMessage(e.getMessageNumber(), new Object[0]));
                    }
                }
            }
        }
    }

    /**
     * Same skip rules as importWebServices; when a type already exists and override is on,
     * saveNonInstalledDatabaseType returns without inserting, but the type's parameters are still
     * replaced.
     */
    private void importDatabaseTypes(List<IFMEDatabaseService> databaseServices, List<FMEImportExportData.DatabaseTypeJsonParameter> databaseTypeJsonParameters,
            MessageLogger logger, boolean override, IConnectionImportModerator moderator) throws FMEServerException {
        for (IFMEDatabaseService databaseService : databaseServices) {
            if (!moderator.serviceRequired(databaseService.getName())) {
                continue;
            }
            boolean databaseTypeExists = databaseTypeExists(databaseService.getName());
            if(databaseTypeExists && !override) {
                logger.inform(kResMigLogSkippingImportDatabaseType, new Object[]{databaseService.getName()});
            } else {
                logger.inform(kResMigLogImportingDatabaseType, new Object[]{databaseService.getName()});
                saveNonInstalledDatabaseType(databaseService, databaseTypeExists);
                // Only exported parameters whose type field matches this database type's name are
                // kept, in file order.
                List<String> jsonParamStrings = databaseTypeJsonParameters.stream()
                    .filter(p -> p.type.equals(databaseService.getName()))
                    .map(p -> p.jsonParameter).toList();
                saveDatabaseTypeParameters(databaseService.getName(), jsonParamStrings);
            }
        }
    }

    /**
     * Checks run in order: an existing type returns at once, an illegal name throws, and a type
     * marked installed throws; only a new, legal, non-installed type is inserted with installed
     * false.
     */
    private void saveNonInstalledDatabaseType(IFMEDatabaseService databaseService, boolean databaseTypeExists) throws FMEServerException {
        // If the database connection type already exists in the DB, we do not save it.
        if (databaseTypeExists) {
            return;
        }
        if (!FMEServerUtils.isLegalName(databaseService.getName())) {
            throw new FMEServerException(930950,
                    resBundle_.getMessage(930950,
                    new Object[] { databaseService.getName(), "\\/:*?\"<>|&='+%#" }));
        }

        // The cast requires the service to be an FMEDatabaseService; any other implementation
        // throws ClassCastException here.
        if (((FMEDatabaseService)databaseService).isInstalled()) {
            throw new FMEServerException(kResDatabaseTypeInstalledService, databaseService.getName());
        }
        execute(() -> {
            boolean installedDatabaseType = false;
            db_.insertDatabaseConnectionType(databaseService.getName(), installedDatabaseType);
        });
    }

    /**
     * Replaces all stored parameters for the type: existing rows are deleted, then each JSON
     * string is inserted with an order number counting from 1, e.g. parameters named HOST then
     * PORT get 1 and 2; an empty list leaves the type with none.
     */
    private void saveDatabaseTypeParameters(String databaseType, List<String> jsonParameters) throws FMEServerException {
        execute(() -> {
            db_.deleteDatabaseConnectionTypeParameters(databaseType);

            int orderID = 1;
            if (!jsonParameters.isEmpty()) {
                for (String jsonParamString : jsonParameters) {
                    JSONObject jsonParam = new JSONObject(jsonParamString);
                    // Each string must parse as a JSON object with a string "name" field; org.json
                    // throws JSONException otherwise.
                    String paramName = jsonParam.getString("name");
                    db_.insertDatabaseConnectionTypeParameter(databaseType, paramName, orderID, jsonParamString);
                    orderID++;
                }
            }
        });
    }

    /**
     * @see	INamedConnectionManager#readExportedData(File, List, List, List)
     */
    @Override
    public void readExportedData(File connectionsFile, List<String> connectionNames, List<String> webServiceNames,
            List<String> databaseTypeNames) throws FMEServerException {

        // Reads the export only to report names: web service names from plain then derived
        // services, database type names and connection names are appended to the caller's lists,
        // which are not cleared first.
        ensureEncryptionKeysNotStale();

        try {
            List<IFMENamedConnection> connections = new ArrayList<>();
            List<IFMEWebService> webServices = new ArrayList<>();
            List<IFMEWebService> derivedWebServices = new ArrayList<>();
            List<FMEImportExportData.WebServiceJsonParameter> webServiceJsonParameters = new ArrayList<>();
            List<IFMEDatabaseService> databaseServices = new ArrayList<>();
            List<FMEImportExportData.DatabaseTypeJsonParameter> databaseTypeJsonParameters = new ArrayList<>();

            // The placeholder result returned by the reader is ignored here, since only names are
            // collected.
            fmeNamedConnectionMgr.readExportedData(connectionsFile.getAbsolutePath(), null,
                    connections, webServices, derivedWebServices, webServiceJsonParameters, databaseServices,
                    databaseTypeJsonParameters, getEncryptionKeyAccessor());

            for (IFMEWebService webService : webServices) {
                webServiceNames.add(webService.getName());
            }
            for (IFMEWebService derivedWebService : derivedWebServices) {
                webServiceNames.add(derivedWebService.getName());
            }
            for (IFMEDatabaseService databaseService : databaseServices) {
                databaseTypeNames.add(databaseService.getName());
            }
            for(IFMENamedConnection connection : connections) {
                connectionNames.add(connection.getName());
            }
        } catch (FMEWebServiceException e) {
            throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
        }
    }

    /**
     * @see	INamedConnectionManager#readNamedConnections(File)
     */
    @Override
    public List<COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection> readNamedConnections(File connectionsFile)
            throws FMEServerException {

        // Reads the file with keys taken through getEncryptionKeyAccessor and converts each
        // web-services connection to the server type; Stream.toList returns an unmodifiable list.
        List<COM.elrolix.fmewebservices.IFMENamedConnection> connections = new ArrayList<>();
        List<IFMEWebService> webServices = new ArrayList<>();
        List<IFMEWebService> derivedWebServices = new ArrayList<>();
        List<FMEImportExportData.WebServiceJsonParameter> webServiceJsonParameters = new ArrayList<>();
        List<IFMEDatabaseService> databaseServices = new ArrayList<>();
        List<FMEImportExportData.DatabaseTypeJsonParameter> databaseTypeJsonParameters = new ArrayList<>();

        try {
            fmeNamedConnectionMgr.readExportedData(connectionsFile.getAbsolutePath(), null, connections, webServices,
                    derivedWebServices, webServiceJsonParameters, databaseServices, databaseTypeJsonParameters,
                    getEncryptionKeyAccessor());
        } catch (FMEWebServiceException e) {
            throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
        }

        return connections.stream().map(c -> FMENamedConnectionUtils.toNamedConnection(c)).toList();
    }


	/**
     * Gets a web/cloud service given a specific name.
     *
     * @param name Name of the service to be retrieved.
     *
     * @return Instance of {@link COM.elrolix.fmeserver.api.namedconnection.IFMEWebService}, null if none is found
     * @throws FMEServerException
     */
    @Override
    public COM.elrolix.fmeserver.api.namedconnection.IFMEWebService getWebService(String name) throws FMEServerException {
        // Returns null both for an unknown name and for a service that is not a web service, such
        // as a database type, because instanceof is false for null.
        ensureEncryptionKeysNotStale();
        try {
            COM.elrolix.fmewebservices.IFMENamedConnectionService service = fmeNamedConnectionMgr.getNamedConnectionService(name);
        	if (!(service instanceof COM.elrolix.fmewebservices.IFMEWebService ws)) {
        		return null;
        	}
            return FMENamedConnectionUtils.toWebService(ws);

        } catch (FMEWebServiceException e) {
            throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
        }
    }

	/**
     * @see		INamedConnectionManager#getWebServices(List)
     */
    @Override
    public List<COM.elrolix.fmeserver.api.namedconnection.IFMEWebService> getWebServices(List<FMEWebServiceType> types)
    throws FMEServerException {
        // Web service names matching the types are fetched first, then each service is loaded by
        // name in turn, so the keys are refreshed once per name as well.
        List<COM.elrolix.fmeserver.api.namedconnection.IFMEWebService> webServices = new ArrayList<>();
        for (String wsName : getWebServiceNames(types)) {
        	COM.elrolix.fmeserver.api.namedconnection.IFMEWebService ws = getWebService(wsName);
        	webServices.add(ws);
        }
    	return webServices;
    }

    /**
     * @see		INamedConnectionManager#saveWebService
     */
    @Override
    public void saveWebService(COM.elrolix.fmeserver.api.namedconnection.IFMEWebService ws, String originalName) throws FMEServerException {
    	// The name is validated before the key refresh; the message includes the name and the list
    	// of characters names may not contain.
    	if (!FMEServerUtils.isLegalName(ws.getName())) {
            throw new FMEServerException(930950, resBundle_.getMessage(930950,
                    new Object[] { ws.getName(), "\\/:*?\"<>|&='+%#" }));
    	}
    	ensureEncryptionKeysNotStale();
   		try {
            // The server-side web service is converted to the web-services type; when conversion
            // gives null nothing is saved, but the cache entry for the name is still cleared
            // below.
            COM.elrolix.fmewebservices.IFMEWebService webService = FMENamedConnectionUtils.toWebService(ws);
            if (webService != null) {
                fmeNamedConnectionMgr.saveWebService(webService, originalName);
                // Parameters are saved after the service itself, using the connection parameters
                // of the converted service.
                saveWebServiceParameters(ws, webService.getConnectionParameters());
            }
		} catch (FMEWebServiceException e) {
            throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
		}

        // Clears the remote-engine cache row for the service's current name, so engines load the
        // saved definition.
        resetRemoteEngineWebServiceCache(ws.getName());
    }

    /**
     * Only token services store parameters; when the service carries no JSON parameters they are
     * built from the gui lines of the given connection parameters, logging unparsable lines
     * through msgLogger_.
     */
    private void saveWebServiceParameters(COM.elrolix.fmeserver.api.namedconnection.IFMEWebService webService, List<IFMEConnectionParameter> connectionParameters) throws FMEServerException {
        if (webService instanceof COM.elrolix.fmeserver.api.namedconnection.IFMETokenService tokenService) {
            if (tokenService.getJsonParameters().isEmpty()) {
                List<IFMEParameter> guiLineParameters = parseConnectionParameters(tokenService.getName(),
                        connectionParameters, msgLogger_);
                Map<String, JSONObject> jsonParameters = GuiLineToJsonConverter.convertGuiLinesToJson(guiLineParameters);
                List<String> jsonParamStrings = guiLineParameters.stream()
                        .map(p -> jsonParameters.get(p.getName()).toString())
                        .collect(Collectors.toList());
                saveWebServiceParameters(tokenService.getName(), jsonParamStrings);
            } else {
                saveWebServiceParameters(tokenService.getName(), tokenService.getJsonParameters());
            }
        }
    }

    /**
     * Same replace scheme as saveDatabaseTypeParameters: all rows for the service are deleted,
     * then each JSON string is inserted by its "name" field with order numbers counting from 1.
     */
    private void saveWebServiceParameters(String serviceName, List<String> jsonParameters) throws FMEServerException {
        execute(() -> {
            db_.deleteWebServiceParameters(serviceName);

            int orderID = 1;
            if (!jsonParameters.isEmpty()) {
                for (String jsonParamString : jsonParameters) {
                    JSONObject jsonParam = new JSONObject(jsonParamString);
                    String paramName = jsonParam.getString("name");
                    db_.insertWebServiceParameter(serviceName, paramName, orderID, jsonParamString);
                    orderID++;
                }
            }
        });
    }

    /**
     * @see		INamedConnectionManager#deleteWebService(java.lang.String)
     */
    @Override
    public void deleteWebService(String name) throws FMEServerException {
        // Connection names are collected before the web service is deleted, so their permissions
        // can still be removed afterwards; if either step fails, no permissions are touched.
        ensureEncryptionKeysNotStale();

        // Retrieve the list of ncs based on the web service before it is deleted
        List<String> ncNamesToDelete = new ArrayList<>();
        try {
            for(COM.elrolix.fmewebservices.IFMENamedConnection nc : fmeNamedConnectionMgr.getNamedConnectionsByService(name, "")) {
                ncNamesToDelete.add(nc.getName());
            }
        } catch (FMEWebServiceException e) {
            throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
        }

        // First delete the web service
        try {
            fmeNamedConnectionMgr.deleteWebService(name);
        } catch (FMEWebServiceException e) {
            throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
        }

        // Next remove the nc security permissions
        execute(() -> {
            for(String ncNameToDelete : ncNamesToDelete) {
                FMEAuthorizationHelper.removeSecurityPermissions(db_, "NamedConnections", ncNameToDelete);
            }
        });
    }

    @Override
    public void deleteDatabaseType(String name) throws FMEServerException {
        // The list of connection names for the type is fetched once before the loop starts, so
        // every name still gets its permissions removed while connections of that type are
        // deleted; the type itself is deleted last.
        ensureEncryptionKeysNotStale();
        execute(() -> {
            for (String ncNameToDelete : db_.getNamedConnectionNamesByDatabaseType(name)) {
                db_.deleteDatabaseConnectionsByDatabaseType(name);
                FMEAuthorizationHelper.removeSecurityPermissions(db_, "NamedConnections", ncNameToDelete);
            }
            db_.deleteDatabaseType(name);
        });
    }

    /**
     * @see		INamedConnectionManager#getWebServiceNames(FMEWebServiceType)
     */
	@Override
	public List<String> getWebServiceNames(FMEWebServiceType type) throws FMEServerException {
        // Builds a one-element filter from the converted type and copies the manager's result into
        // a new list the caller may change.
        ensureEncryptionKeysNotStale();
		try {
	    	List<FMEWSTypes.FME_WebServiceType> typeFilter = new ArrayList<>();
	    	typeFilter.add(FMENamedConnectionUtils.toWebServiceType(type));
	    	return new ArrayList<>(fmeNamedConnectionMgr.getWebServices(typeFilter));
		} catch (FMEWebServiceException e) {
            throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
		}
	}

    /**
     * @see		INamedConnectionManager#getWebServiceNames(List)
     */
	@Override
	public List<String> getWebServiceNames(List<FMEWebServiceType> types) throws FMEServerException {
        // Converts each requested type in order into the filter, then copies the manager's
        // matching service names into a new list.
        ensureEncryptionKeysNotStale();
		try {
	    	List<FMEWSTypes.FME_WebServiceType> typeFilter = new ArrayList<>();
	    	for (FMEWebServiceType type : types) {
	    		typeFilter.add(FMENamedConnectionUtils.toWebServiceType(type));
	    	}
	    	return new ArrayList<>(fmeNamedConnectionMgr.getWebServices(typeFilter));
		} catch (FMEWebServiceException e) {
            throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
		}
	}

    /**
     * Refresh the authorization information for a named connection of a given name.
     *
     * @param ncName name of the named connection to be refreshed
     * @see INamedConnectionManager#refreshAuthorizationInfo(String)
     */
    @Override
    public Map<String, String> refreshAuthorizationInfo(String ncName) throws FMEServerException {
        // Logs the connection name, then returns the map the manager produces when it refreshes
        // that connection's authorization under the empty owner.
        ensureEncryptionKeysNotStale();
        try {
            msgLogger_.inform(kResNamedConnectionMgrRefreshAuthInfo, new Object[] {ncName});
            return fmeNamedConnectionMgr.refreshAuthorizationInfo(ncName, "");
        } catch (FMEWebServiceException e) {
            throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
        }
    }

	/**
	 * @see		INamedConnectionManager#webServiceExists(java.lang.String)
	 */
	@Override
	public boolean webServiceExists(String name) throws FMEServerException {
        ensureEncryptionKeysNotStale();
		try {
			// True only when the service with this name is a web service; database types and
			// unknown names give false.
			return fmeNamedConnectionMgr.getNamedConnectionService(name) instanceof IFMEWebService;

		} catch (FMEWebServiceException e) {
            throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
		}
	}

	/**
	 * @see		INamedConnectionManager#databaseTypeExists(java.lang.String)
	 */
	@Override
	public boolean databaseTypeExists(String name) throws FMEServerException {
        ensureEncryptionKeysNotStale();
		try {
			// True only when the service with this name is a database service; web services and
			// unknown names give false.
			IFMENamedConnectionService service = fmeNamedConnectionMgr.getNamedConnectionService(name);
			return service instanceof IFMEDatabaseService;

        } catch (FMEWebServiceException e) {
            throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
        }
    }

    /**
     * Retreive the OAuth v2 connection access token from the authorization code for the given OAuth v2 connection name.
     *
     * @param name name of the OAuth v2 connection
     * @param authCode authorization code used by the OAuth v2 connection to retreive the access token
     * @see INamedConnectionManager#retrieveAccessTokenForCode(String, String)
     */
    @Override
    public void retrieveAccessTokenForCode(String name, String authCode) throws FMEServerException {
        ensureEncryptionKeysNotStale();
        try {
            // The name must refer to an OAuth v2 connection: any other connection type fails this
            // cast with ClassCastException, while an unknown name does nothing.
            COM.elrolix.fmewebservices.IFMEOAuthV2Connection oauthV2Connection =
                    (COM.elrolix.fmewebservices.IFMEOAuthV2Connection)fmeNamedConnectionMgr.getNamedConnection(name, "");
            if ( null != oauthV2Connection ) {
                msgLogger_.inform(kResNamedConnectionMgrRetrievingAccessToken, new Object[] {name});
                oauthV2Connection.retrieveAccessTokenForCode(authCode);
            }
        } catch (FMEWebServiceException e) {
            throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
        }
    }

    /**
     * Reload the proxy configuration from the database.
     */
    @Override
    public void refreshProxyConfig() throws FMEServerException {
        // Reloads the proxy configuration from the database with the stored key accessor and hands
        // it to the manager; no key refresh is done first.
        IFMEProxyConfig proxyConfig = execute(() -> db_.getProxyConfig(keyAccessor) );
        fmeNamedConnectionMgr.setProxyConfig(proxyConfig);
    }

    /**
     * @see		INamedConnectionManager#recrypt(boolean)
     */
    @Override
    public boolean recrypt(boolean validateEncryption) throws FMEServerException {
        ensureEncryptionKeysNotStale();
        try {
            // The first argument is always true; when validateEncryption is set, a failure is
            // reported as false instead of an exception.
            fmeNamedConnectionMgr.recrypt(true, validateEncryption);
            return true;
        } catch (FMEWebServiceException e) {
            if (validateEncryption) {
                return false;
            } else {
                throw new FMEServerException(e.getMessageNumber(), getErrorMessage(e));
            }
        }
    }


    /**
     * Get a request token for a OAuth v1.0 connection
     *
     * @return IFMEOAuthV1Token containing the request token
     * @throws FMEServerException
     */
    @Override
    public IFMEOAuthV1Token getOAuthV1RequestToken(String name) throws FMEServerException {
        // The name is a service name: null is returned when it is not an OAuth v1 web service or
        // when the service gives no request token; otherwise token and secret are copied into a
        // server-side token.
        ensureEncryptionKeysNotStale();

        try {
            IFMENamedConnectionService service = fmeNamedConnectionMgr.getNamedConnectionService(name);
            if (!(service instanceof IFMEOAuthV1WebService oauthV1WebService)) {
                return null;
            }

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
     * Get an access token for a OAuth 1.0 connection
     *
     * @return IFMEOAuthV1Token containing the access token
     * @throws FMEServerException
     */
    @Override
    public IFMEOAuthV1Token getOAuthV1AccessToken(String name, String request_token, String request_secret, String verifier)
            throws FMEServerException {
        // Exchanges the request token, secret and verifier through the OAuth v1 service with this
        // name; null is returned for a non-OAuth v1 service or a missing token.
        ensureEncryptionKeysNotStale();

        try {
            IFMENamedConnectionService service = fmeNamedConnectionMgr.getNamedConnectionService(name);
            if (!(service instanceof IFMEOAuthV1WebService oauthV1WebService)) {
                return null;
            }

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
     * Get the service info for a given request token
     *
     * @return IFMEOAuthV1ServiceInfo containing the service info
     * @throws FMEServerException
     */
    @Override
    public IFMEOAuthV1ServiceInfo getServiceInfo(final String requestToken) throws FMEServerException {
        // Reads the stored row for the request token, taking secret, connection name, return URI
        // and expiration from columns 2 to 5; only the first row is used and null is returned when
        // there is none.
        return execute(() -> {
            try (ResultSet rs = db_.getOAuthV1ByToken(requestToken)) {
                if (rs.next()) {
                    String requestSecret   = rs.getString(2);
                    String connectionname  = rs.getString(3);
                    String returnURI       = rs.getString(4);
                    long   expiration      = rs.getLong(5);
                    return new FMEOAuthV1ServiceInfo(requestToken, requestSecret, connectionname, returnURI, expiration);
                }
                return null;
            }
        });
    }


    /**
     * Add a service info (request token/secret, expiration, etc)
     *
     * @param serviceInfo IFMEOAuthV1ServiceInfo containing the service info
     * @throws FMEServerException
     */
    @Override
    public void addServiceInfo(final IFMEOAuthV1ServiceInfo serviceInfo) throws FMEServerException {
        // Stores the request token, secret, connection name, return URI and expiration as one row
        // in the server database.
        execute(() -> {
            db_.insertOAuthV1(serviceInfo.getRequestToken(), serviceInfo.getRequestSecret(),
                              serviceInfo.getConnectionName(), serviceInfo.getReturnURI(),
                              serviceInfo.getExpiration());
        });
    }

    /**
     * Update a service info (request token/secret, expiration, etc)
     *
     * @param serviceInfo IFMEOAuthV1ServiceInfo containing the service info
     * @throws FMEServerException
     */
    @Override
    public void updateServiceInfo(final IFMEOAuthV1ServiceInfo serviceInfo) throws FMEServerException {
        // Passes the same five values to the database update, so all stored fields of the row are
        // replaced.
        execute(() -> {
            db_.updateOAuthV1(serviceInfo.getRequestToken(), serviceInfo.getRequestSecret(),
                    serviceInfo.getConnectionName(), serviceInfo.getReturnURI(),
                    serviceInfo.getExpiration());
        });
    }

    /**
     * Delete the service info for a given request token
     *
     * @throws FMEServerException
     */
    @Override
    public void deleteServiceInfo(final String requestToken) throws FMEServerException {
        // Removes the stored request-token row for the given token.
        execute(() -> db_.deleteOAuthV1ByToken(requestToken));
    }

    /**
     * Delete the service info for a given expiration
     *
     * @throws FMEServerException
     */
    @Override
    public void deleteServiceInfo(final long expiration) throws FMEServerException {
        // Passes the expiration value to the database delete for OAuth v1 request-token rows.
        execute(() -> db_.deleteOAuthV1ByExpiration(expiration));
    }

    /**
     * Every guarded method calls this before using the manager; the returned keys are discarded
     * and keyAccessor must already be set by init.
     */
    private void ensureEncryptionKeysNotStale() throws FMEServerException {
        // Calling getEncryptionKeys has the side effect of updating the keys currently in use
        execute(() -> keyAccessor.getEncryptionKeys(db_));
    }

    /**
     * Deletes the remote-engine cache row stored under the web service's name.
     */
    private void resetRemoteEngineWebServiceCache(String webServiceName) throws FMEServerException {
        // Remote engines cache web service information they have retrieved
        // when performing a job or accesing dynamic resource. If the Web Service
        // has been modified, we need to reset the cache entry so remote engines
        // will load the latest information.
        execute(() -> db_.deleteRemoteEngineWebService(webServiceName));
    }

    /**
     * Resolves the connection's id by name in the server database and deletes its cache row; when
     * the name has no id nothing is deleted.
     */
    private void resetRemoteEngineNamedConnectionCache(String connectionName) throws FMEServerException {
        // Remote engines cache connection information they have retrieved
        // when performing a job or accesing dynamic resource. If the Named Connection
        // has been modified, we need to reset the cache entry so remote engines
        // will load the latest information.
        execute(() -> {
            Optional<Long> ncid = db_.getNamedConnectionID(connectionName);
            if (ncid.isPresent()) {
                db_.deleteRemoteEngineNamedConnection(ncid.get());
            }
        });
    }


    /**
     * Deletes every remote-engine web-service and connection cache row in one execute call, used
     * once after an import.
     */
    private void resetRemoteEngineCache() throws FMEServerException {
        // Remote engines cache connection information they have retrieved
        // when performing a job or accessing dynamic resource. If the Named Connection
        // or web service has been modified, we need to reset the cache entry so remote engines
        // will load the latest information.
        execute(() -> {
            db_.deleteAllRemoteEngineWebService();
            db_.deleteAllRemoteEngineNamedConnection();
        });
    }

    /**
     * Fetches the current keys from the database and wraps the key used for encryption together
     * with all keys in a default accessor, which the export readers receive.
     */
    private IFMEEncryptionKeyAccessor getEncryptionKeyAccessor() throws FMEServerException {
        FMEEncryptionKeys keys = execute(() -> keyAccessor.getEncryptionKeys(db_));
        return new FMEEncryptionKeyAccessorDefault(keys.getKeyUsedForEncryption(), keys.getAllKeys());
    }
}
