/*
 * Stores named connections, web service definitions and database types through SQL calls on a
 * lazily opened connection pool, and makes OAuth token requests over HTTP.
 * setNamedConnectionDatabase must be called before any method that touches the database; store()
 * then opens the pool on first use and keeps it until the parameters change. seal turns a
 * connection's key values and properties into Base64 text, encrypted when a key is available, and
 * open reverses that. read rebuilds connections from rows and hands each one this manager. Export
 * writes a JSON file of connections, their web services and database type parameters, and
 * readExportedData parses such a file into lists the caller supplies.
 */
package COM.elrolix.fmewebservices;

import COM.elrolix.fmeserver.Configuration;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.api.namedconnection.IFMEOAuthV1Service;
import COM.elrolix.fmeserver.api.namedconnection.IFMEOAuthV2Service;
import COM.elrolix.fmeserver.database.FMEServerDBAccess;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.FMEServerDBException;
import COM.elrolix.fmeserver.database.FMEServerDBParms;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.encryption.FMEEncryptionException;
import COM.elrolix.fmeserver.encryption.FMEEncryptionKeyAccessorFile;
import COM.elrolix.fmeserver.encryption.FMEEncryptionUtils;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessor;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The named connection manager of this process. Connections, web services and database types are
 * kept in the server database given by setNamedConnectionDatabase. A connection's values are
 * stored encrypted with the key file of FMENamedConnectionEnv when that file exists.
 */
class FMENamedConnectionManager implements IFMENamedConnectionManager, IWebServicesConstants
{
	/**
	 * The timeout given to every HTTP post made here, for both OAuth versions.
	 */
	private static final int kHttpTimeout = 60;
	/**
	 * The file name used when exportNamedConnections is given none.
	 */
	private static final String kExportFileName = "namedconnections.json";

	/**
	 * The last parameters given. They are compared with equals to decide whether the pool must be
	 * reopened.
	 */
	private Map<String, String> storageParameters_;
	/**
	 * Null until the first store() call. It is reset to null when the parameters change, so the
	 * next call opens a new pool.
	 */
	private Store store_;
	/**
	 * Volatile so that posts on any thread see the latest proxy setting without taking the lock.
	 * It may be null.
	 */
	private volatile IFMEProxyConfig proxyConfig_;

	/** The server database, through the SQL statements bundle of the storage parameters. */
	private static class Store extends ManagerBase
	{
		Store(FMEServerDBConnectionPool pool)
		{
			// Takes the environment's logger at construction, so a logger set later does not reach
			// an existing store.
			super(pool, FMENamedConnectionEnv.getNamedConnectionEnv().getServerLogger(), null);
		}

		<T> T call(Transaction<T> transaction) throws FMEWebServiceException
		{
			try {
				// FMEServerException is wrapped with its message kept, so callers see only
				// FMEWebServiceException.
				return execute(transaction);
			}
			catch (FMEServerException e) {
				throw new FMEWebServiceException(e.getMessage(), e);
			}
		}

		FMEServerDBAccess db()
		{
			return db_;
		}
	}

	private record OAuthV1Token(String getToken, String getSecret) implements IFMEOAuthV1Token
	{
	}

	@Override
	public synchronized void setNamedConnectionDatabase(FMEWSTypes.FME_NamedConnectionStorageType storageType, String owner, Map<String, String> parameters)
	throws FMEWebServiceException
	{
		// A JDBC URL is required. A null storage type or a null map is rejected the same way.
		if (storageType == null || parameters == null || parameters.get("DB_JDBC_URL") == null) {
			throw new FMEWebServiceException("No named connection database is given.");
		}
		// Equal parameters keep the open pool. Different ones drop it, and the next store() call
		// builds a new one.
		if (!parameters.equals(storageParameters_)) {
			storageParameters_ = new HashMap<>(parameters);
			store_ = null;
		}
	}

	private synchronized Store store() throws FMEWebServiceException
	{
		if (store_ == null) {
			// Reached when no database has been set yet.
			if (storageParameters_ == null) {
				throw new FMEWebServiceException("No named connection database is set.");
			}
			Properties properties = new Properties();
			// Properties cannot hold null values, so null entries are skipped.
			storageParameters_.forEach((key, value) -> {
				if (value != null) {
					properties.setProperty(key, value);
				}
			});
			FMEServerDBConnectionPool pool;
			try {
				// KEY_PATH always comes from the server configuration and overrides a parameter of
				// the same name.
				properties.setProperty("KEY_PATH", Configuration.configuration().getString(Configuration.PropertyKey.KEY_PATH));
				pool = new FMEServerDBConnectionPool(new FMEServerDBParms(properties));
				// A failure here leaves store_ null, so the next call tries again.
				pool.init();
			}
			catch (FMEServerException | FMEServerDBException e) {
				throw new FMEWebServiceException("The named connection database cannot be opened.", e);
			}
			store_ = new Store(pool);
		}
		return store_;
	}

	@Override
	public void setProxyConfig(IFMEProxyConfig proxyConfig)
	{
		proxyConfig_ = proxyConfig;
	}

	// ---- Connections

	@Override
	public IFMENamedConnection getNamedConnection(String name, String owner) throws FMEWebServiceException
	{
		Store store = store();
		// read gets null keys, so open falls back to the environment's key file for encrypted
		// text.
		return store.call(() -> {
			try (ResultSet rs = store.db().getNamedConnectionByName(name)) {
				// Only the first matching row is used. The result is null when there is none.
				return rs.next() ? read(rs, null) : null;
			}
		});
	}

	@Override
	public IFMENamedConnection getNamedConnection(String nonce) throws FMEWebServiceException
	{
		Store store = store();
		return store.call(() -> {
			try (ResultSet rs = store.db().getNamedConnectionByNonce(nonce)) {
				return rs.next() ? read(rs, null) : null;
			}
		});
	}

	@Override
	public List<IFMENamedConnection> getNamedConnectionsForOwner(String owner) throws FMEWebServiceException
	{
		// Reads every connection and filters in memory. Only an exact owner match passes, so a
		// null owner gives an empty list.
		return list(null, nc -> owner != null && owner.equals(nc.getOwnerName()));
	}

	@Override
	public List<IFMENamedConnection> getNamedConnectionsByClass(List<FMEWSTypes.FME_NameConnectionType> types, String owner) throws FMEWebServiceException
	{
		// Filters every stored connection by kind. types must not be null once a row is read.
		return list(null, nc -> types.contains(nc.getConnectionType()));
	}

	@Override
	public List<IFMENamedConnection> getNamedConnectionsByService(String service, String owner) throws FMEWebServiceException
	{
		// Here the service filter runs in the SQL rather than in memory.
		return list(service, nc -> true);
	}

	private List<IFMENamedConnection> list(String service, Predicate<IFMENamedConnection> filter) throws FMEWebServiceException
	{
		Store store = store();
		return store.call(() -> {
			List<IFMENamedConnection> connections = new ArrayList<>();
			// The result set is closed when the loop ends, and the whole listing runs in one call
			// of the store.
			try (ResultSet rs = service == null ? store.db().getNamedConnections() : store.db().getNamedConnectionsByService(service)) {
				while (rs.next()) {
					IFMENamedConnection nc = read(rs, null);
					if (filter.test(nc)) {
						connections.add(nc);
					}
				}
			}
			return connections;
		});
	}

	/** Row: 1 id, 2 name, 3 owner, 4 service, 5 type, 6 nonce, 7 key values, 8 properties. */
	private FMENamedConnection read(ResultSet rs, IFMEEncryptionKeyAccessor keys) throws SQLException, FMEServerException
	{
		// The type column must hold an enum constant's name, or valueOf throws
		// IllegalArgumentException.
		FMENamedConnection nc = FMENamedConnection.create(FMEWSTypes.FME_NameConnectionType.valueOf(rs.getString(5)), rs.getString(4));
		// The numeric id is kept as text; updateNamedConnection parses it back.
		nc.setId(String.valueOf(rs.getLong(1)));
		nc.setName(rs.getString(2));
		nc.setOwnerName(rs.getString(3));
		nc.setNonce(rs.getString(6));
		nc.setKeyValues(open(rs.getString(7), keys));
		nc.properties_.putAll(open(rs.getString(8), keys));
		// Lets an OAuth 2 connection that was read back trade a code through this manager.
		nc.manager_ = this;
		return nc;
	}

	@Override
	public IFMENamedConnection createNamedConnection(FMEWSTypes.FME_NameConnectionType type, String service) throws FMEWebServiceException
	{
		// Nothing is stored until updateNamedConnection. The null id marks the connection as new.
		FMENamedConnection nc = FMENamedConnection.create(type, service);
		nc.manager_ = this;
		return nc;
	}

	@Override
	public void updateNamedConnection(IFMENamedConnection connection) throws FMEWebServiceException
	{
		FMENamedConnection nc = (FMENamedConnection) connection;
		// Sealing runs before the database call, so an encryption failure stops before anything is
		// written.
		String keyValues = seal(nc.getKeyValues());
		String properties = seal(nc.properties_);
		String type = nc.getConnectionType().name();
		Store store = store();
		store.call(() -> {
			// Without an id the row is inserted and the new id is written back. Otherwise the row
			// with that id is updated, and the call fails if none matched.
			if (nc.getId() == null || nc.getId().isEmpty()) {
				long id = store.db().insertNamedConnection(nc.getName(), nc.getOwnerName(), nc.getFamily(), type, nc.getNonce(), keyValues, properties);
				nc.setId(String.valueOf(id));
			}
			else if (!store.db().updateNamedConnection(Long.parseLong(nc.getId()), nc.getName(), nc.getOwnerName(), nc.getFamily(),
					type, nc.getNonce(), keyValues, properties)) {
				throw new FMEServerException("Named connection \"" + nc.getName() + "\" does not exist.");
			}
			return null;
		});
		nc.manager_ = this;
	}

	@Override
	public void deleteNamedConnection(String name, String owner) throws FMEWebServiceException
	{
		Store store = store();
		// deleteNamedConnection returns false when no row was removed.
		if (!store.call(() -> store.db().deleteNamedConnection(name))) {
			throw new FMEWebServiceException("Named connection \"" + name + "\" does not exist.");
		}
	}

	// ---- Services

	@Override
	public IFMENamedConnectionService getNamedConnectionService(String name) throws FMEWebServiceException
	{
		// Web services are looked up first, so a web service shadows a database type of the same
		// name.
		FMEWebServiceDefinition ws = getWebService(name);
		if (ws != null) {
			return ws;
		}
		Store store = store();
		return store.call(() -> {
			FMEDatabaseService type;
			try (ResultSet rs = store.db().getDatabaseConnectionType(name)) {
				if (!rs.next()) {
					return null;
				}
				// Column 1 holds the type name and column 2 its installed flag.
				type = new FMEDatabaseService(rs.getBoolean(2));
				type.setName(rs.getString(1));
			}
			List<IFMEConnectionParameter> parameters = new ArrayList<>();
			try (ResultSet rs = store.db().getDatabaseTypeParametersByDatabaseType(name)) {
				while (rs.next()) {
					// Column 2 holds each parameter's JSON definition.
					parameters.add(toConnectionParameter(new JSONObject(rs.getString(2))));
				}
			}
			type.setConnectionParameters(parameters);
			return type;
		});
	}

	/**
	 * A database type's parameter in the GUI line form that the connection schema is read from:
	 * a text, or a password when its value is encoded, named and prompted as in its JSON.
	 */
	private static IFMEConnectionParameter toConnectionParameter(JSONObject json)
	{
		// For {"name":"host","prompt":"Host","required":false} this gives "GUI OPTIONAL TEXT host
		// Host" with default "". A missing required counts as required, a missing prompt uses the
		// name, and a missing name throws JSONException.
		boolean password = "password".equals(json.optString("type")) || "encoded".equals(json.optString("valueType"));
		String guiLine = "GUI " + (json.optBoolean("required", true) ? "" : "OPTIONAL ") + (password ? "PASSWORD " : "TEXT ")
				+ json.getString("name") + " " + json.optString("prompt", json.getString("name"));
		// A default of any JSON type becomes text, so 5432 gives "5432".
		return new FMEConnectionParameter(guiLine, json.has("defaultValue") ? String.valueOf(json.get("defaultValue")) : "");
	}

	private FMEWebServiceDefinition getWebService(String name) throws FMEWebServiceException
	{
		Store store = store();
		String xml = store.call(() -> {
			try (ResultSet rs = store.db().getWebService(name)) {
				// Column 3 holds the definition XML.
				return rs.next() ? rs.getString(3) : null;
			}
		});
		if (xml == null) {
			return null;
		}
		// XML that fromXml cannot turn into a definition gives null, the same as a missing
		// service.
		FMEWebServiceDefinition ws = FMEWebServiceDefinition.fromXml(xml);
		if (ws != null) {
			ws.manager_ = this;
		}
		return ws;
	}

	@Override
	public List<String> getFormatFamilies() throws FMEWebServiceException
	{
		Store store = store();
		return store.call(() -> {
			List<String> names = new ArrayList<>();
			try (ResultSet rs = store.db().getDatabaseConnectionTypes()) {
				while (rs.next()) {
					names.add(rs.getString(1));
				}
			}
			return names;
		});
	}

	@Override
	public List<String> getWebServices(List<FMEWSTypes.FME_WebServiceType> types) throws FMEWebServiceException
	{
		Store store = store();
		return store.call(() -> {
			List<String> names = new ArrayList<>();
			try (ResultSet rs = store.db().getWebServices()) {
				while (rs.next()) {
					// A null or empty list accepts every service. Column 2 must hold a
					// FME_WebServiceType name.
					if (types == null || types.isEmpty() || types.contains(FMEWSTypes.FME_WebServiceType.valueOf(rs.getString(2)))) {
						names.add(rs.getString(1));
					}
				}
			}
			return names;
		});
	}

	@Override
	public void saveWebService(IFMEWebService webService, String originalName) throws FMEWebServiceException
	{
		FMEWebServiceDefinition ws = (FMEWebServiceDefinition) webService;
		String name = ws.getName();
		// originalName names the stored row to replace. Renaming "A" to "B" updates row A and then
		// repoints A's connections to B.
		String target = originalName == null || originalName.isEmpty() ? name : originalName;
		String type = ws.getWebServiceType().name();
		String xml = ws.toXml();
		Store store = store();
		store.call(() -> {
			// When no row has the target name, the service is inserted under its new name.
			if (store.db().webServiceExists(target)) {
				store.db().updateWebService(target, name, type, xml);
				if (!target.equals(name)) {
					store.db().updateNamedConnectionsService(target, name);
				}
			}
			else {
				store.db().insertWebService(name, type, xml);
			}
			return null;
		});
	}

	@Override
	public void deleteWebService(String name) throws FMEWebServiceException
	{
		Store store = store();
		boolean deleted = store.call(() -> {
			// The service's connections are deleted first, then the service itself, both inside
			// one call of the store.
			store.db().deleteNamedConnectionsByService(name);
			return store.db().deleteWebService(name);
		});
		if (!deleted) {
			throw new FMEWebServiceException("Web service \"" + name + "\" does not exist.");
		}
	}

	@Override
	public List<String> getWebServiceJSONParameters(String webServiceName) throws FMEWebServiceException
	{
		Store store = store();
		return store.call(() -> jsonParameters(store.db().getWebServiceParameters(webServiceName)));
	}

	private static List<String> jsonParameters(ResultSet parameters) throws SQLException
	{
		List<String> json = new ArrayList<>();
		// Closes the given result set even when reading fails.
		try (ResultSet rs = parameters) {
			while (rs.next()) {
				json.add(rs.getString(2));
			}
		}
		return json;
	}

	// ---- Authorization through the web services

	private <T> T service(String name, Class<T> kind) throws FMEWebServiceException
	{
		// Resolves a connection's family to its web service. The definition must implement the
		// requested interface, such as IFMEOAuthV2Service.
		FMEWebServiceDefinition ws = getWebService(name);
		if (ws == null || !kind.isInstance(ws.getDefinition())) {
			throw new FMEWebServiceException("\"" + name + "\" is not a web service of the kind its connections need.");
		}
		return kind.cast(ws.getDefinition());
	}

	private FMEHttpResponse postForm(String url, Map<String, String> header, Map<String, String> form) throws FMEWebServiceException
	{
		// A form post with the given headers, using the current proxy setting.
		return FMEServerHttpUtils.post(url, header, form, null, proxyConfig_, kHttpTimeout);
	}

	private static Map<String, String> clientForm(IFMEOAuthV2Service ws, String grantType)
	{
		Map<String, String> form = new LinkedHashMap<>();
		form.put("grant_type", grantType);
		form.put("client_id", ws.getClientID());
		// The client secret is sent only when it is non-empty; otherwise the form carries just
		// client_id.
		if (ws.getClientSecret() != null && !ws.getClientSecret().isEmpty()) {
			form.put("client_secret", ws.getClientSecret());
		}
		return form;
	}

	void retrieveAccessTokenForCode(FMENamedConnection.OAuthV2 connection, String code) throws FMEWebServiceException
	{
		IFMEOAuthV2Service ws = service(connection.getFamily(), IFMEOAuthV2Service.class);
		Map<String, String> form = clientForm(ws, "authorization_code");
		form.put("code", code);
		form.put("redirect_uri", ws.getRedirectURI());
		// The code verifier is sent only when the connection holds a non-empty one.
		if (connection.getCodeVerifier() != null && !connection.getCodeVerifier().isEmpty()) {
			form.put("code_verifier", connection.getCodeVerifier());
		}
		// The answer is read for access_token and expires_in, and any refresh_token replaces the
		// stored one.
		connection.applyTokenResponse(postForm(ws.getAuthCodeForTokenURL(), ws.getAuthCodeForTokenHeaders(), form), "access_token", "expires_in");
		// The tokens are stored at once. A connection without an id is inserted.
		updateNamedConnection(connection);
	}

	@Override
	public Map<String, String> refreshAuthorizationInfo(String name, String owner) throws FMEWebServiceException
	{
		IFMENamedConnection nc = getNamedConnection(name, owner);
		Map<String, String> info = new LinkedHashMap<>();
		// OAuthV2 is tested before Token because it extends Token. In the other order, OAuth 2
		// connections would take the plain token path.
		if (nc instanceof FMENamedConnection.OAuthV2 oauth) {
			IFMEOAuthV2Service ws = service(oauth.getFamily(), IFMEOAuthV2Service.class);
			Map<String, String> form = clientForm(ws, "refresh_token");
			// Sends the stored refresh token. The map then gets the refresh token held after the
			// answer, which may be a new one.
			form.put("refresh_token", oauth.getRefreshToken());
			oauth.applyTokenResponse(postForm(ws.getTokenRefreshURL(), ws.getTokenRefreshHeaders(), form), "access_token", "expires_in");
			info.put(kNCRefreshToken, oauth.getRefreshToken());
		}
		else if (nc instanceof FMENamedConnection.Token token) {
			COM.elrolix.fmeserver.api.namedconnection.IFMETokenService ws =
					service(token.getFamily(), COM.elrolix.fmeserver.api.namedconnection.IFMETokenService.class);
			// A plain token connection posts its key values as the form.
			token.applyTokenResponse(postForm(ws.getAccessTokenURL(), ws.getAccessTokenHeaders(), token.getKeyValues()), "access_token", "expires_in");
		}
		else {
			// Other kinds end here, and so does a missing connection, since null fails both
			// instanceof tests.
			throw new FMEWebServiceException("Named connection \"" + name + "\" has no authorization to refresh.");
		}
		// Both branches above hold a Token, so this cast holds. The map ends with the access token
		// and the expiry in seconds.
		FMENamedConnection.Token token = (FMENamedConnection.Token) nc;
		updateNamedConnection(token);
		info.put(kNCAccessToken, token.getAccessToken());
		info.put(kNCExpiryTime, String.valueOf(token.getExpiryTime()));
		return info;
	}

	/** A signed (HMAC-SHA1) OAuth 1.0 POST whose form-encoded answer holds a token and its secret. */
	IFMEOAuthV1Token oauthV1Request(IFMEOAuthV1Service ws, String url, Map<String, String> parameters, String tokenSecret) throws FMEWebServiceException
	{
		// The TreeMap keeps the parameters sorted by key, and both the signature base string and
		// the header are built in that order.
		Map<String, String> oauth = new TreeMap<>(parameters);
		oauth.put("oauth_consumer_key", ws.getConsumerKey());
		// A fresh random nonce per request: a UUID without its hyphens.
		oauth.put("oauth_nonce", UUID.randomUUID().toString().replace("-", ""));
		oauth.put("oauth_signature_method", "HMAC-SHA1");
		// The timestamp is in seconds.
		oauth.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		oauth.put("oauth_version", "1.0");
		// The base string is the method, the encoded URL and the encoded joined parameters. Each
		// pair is encoded, and then the joined string is encoded again as a whole.
		String base = "POST&" + encode(url) + "&" + encode(oauth.entrySet().stream()
				.map(e -> encode(e.getKey()) + "=" + encode(e.getValue())).collect(Collectors.joining("&")));
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			// The signing key is the encoded consumer secret, "&" and the encoded token secret. A
			// null token secret gives "cs&" for a consumer secret "cs".
			String key = encode(ws.getConsumerSecret()) + "&" + encode(tokenSecret == null ? "" : tokenSecret);
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			// The signature is added after signing, so it goes into the header but not into the
			// base string.
			oauth.put("oauth_signature", Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8))));
		}
		catch (java.security.GeneralSecurityException e) {
			throw new FMEWebServiceException("The OAuth 1.0 request cannot be signed.", e);
		}
		String header = "OAuth " + oauth.entrySet().stream()
				.map(e -> encode(e.getKey()) + "=\"" + encode(e.getValue()) + "\"").collect(Collectors.joining(", "));
		// The body is empty, and every OAuth parameter, including the caller's, travels in the
		// Authorization header.
		FMEHttpResponse response = FMEServerHttpUtils.post(url, Map.of("Authorization", header), "", proxyConfig_, kHttpTimeout);
		if (!response.success()) {
			throw new FMEWebServiceException("The web service \"" + ws.getName() + "\" refused the token request: "
					+ response.getHttpStatus() + " " + response.getMessage());
		}
		Map<String, String> answer = new HashMap<>();
		// The answer is form-encoded, as in "oauth_token=t&oauth_token_secret=s".
		for (NameValuePair pair : URLEncodedUtils.parse(response.getResponse(), StandardCharsets.UTF_8)) {
			answer.put(pair.getName(), pair.getValue());
		}
		// Gives null when no token came back. The secret may be null.
		return answer.containsKey("oauth_token") ? new OAuthV1Token(answer.get("oauth_token"), answer.get("oauth_token_secret")) : null;
	}

	/** Percent-encoding of RFC 3986, as OAuth 1.0 signs with. */
	private static String encode(String value)
	{
		// URLEncoder writes a space as "+", keeps "*" and writes "~" as "%7E". The replacements
		// give %20, %2A and "~", so "a b*~" becomes "a%20b%2A~".
		return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	// ---- Encryption of the stored values

	/** The accessor of the environment's key file, or null while there is no key file. */
	private static IFMEEncryptionKeyAccessor keys() throws FMEWebServiceException
	{
		String path = FMENamedConnectionEnv.getNamedConnectionEnv().getPublicEncryptionFile();
		// With no path, or a path that is not a file, the result is null, and seal stores plain
		// Base64.
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		try {
			return new FMEEncryptionKeyAccessorFile(path, "");
		}
		catch (FMEEncryptionException e) {
			throw new FMEWebServiceException("The named connection key file cannot be read.", e);
		}
	}

	private static String seal(Map<String, String> values) throws FMEWebServiceException
	{
		// The map is turned into Base64 text before any encryption.
		String text = COM.elrolix.fmeserver.api.namedconnection.FMENamedConnection.mapToBase64EncodedString(values);
		IFMEEncryptionKeyAccessor keys = keys();
		try {
			return keys == null ? text : FMEEncryptionUtils.AESencryptData(text, keys);
		}
		catch (FMEServerException e) {
			throw new FMEWebServiceException("A named connection cannot be encrypted.", e);
		}
	}

	/** Decrypts with the given keys, or with the key file's when none are given. */
	private static Map<String, String> open(String text, IFMEEncryptionKeyAccessor keys) throws FMEServerException
	{
		IFMEEncryptionKeyAccessor accessor = keys;
		// The key file is looked up only for text marked as AES-encrypted; other text is decoded
		// without it.
		if (accessor == null && text != null && FMEEncryptionUtils.isAESEncrypted(text)) {
			try {
				accessor = keys();
			}
			catch (FMEWebServiceException e) {
				// Converted because read and readExportedData declare FMEServerException; the
				// message is kept.
				throw new FMEServerException(e.getMessage());
			}
		}
		String plain = accessor == null ? text : FMEEncryptionUtils.AESdecryptData(text, accessor);
		return COM.elrolix.fmeserver.api.namedconnection.FMENamedConnection.base64EncodedStringToMap(plain);
	}

	@Override
	public void recrypt(boolean allConnections, boolean validate) throws FMEWebServiceException
	{
		// Reading decrypts every connection; writing it back encrypts it with the current key.
		for (IFMENamedConnection nc : list(null, nc -> true)) {
			// With validate, only the reading runs, so a decryption failure still shows while
			// nothing is rewritten.
			if (!validate) {
				updateNamedConnection(nc);
			}
		}
	}

	// ---- Export and import

	@Override
	public String exportNamedConnectionDatabase(String folder, List<IFMEDatabaseService> databaseTypes, boolean webServicesOnly,
			boolean includeDbSensitiveData, boolean includeWebSensitiveData) throws FMEWebServiceException
	{
		// webServicesOnly writes no connections; the given database types are still exported.
		List<IFMENamedConnection> connections = webServicesOnly ? new ArrayList<>() : list(null, nc -> true);
		return exportNamedConnections(connections, databaseTypes, folder, null, includeDbSensitiveData, includeWebSensitiveData);
	}

	@Override
	public String exportNamedConnections(List<IFMENamedConnection> connections, List<IFMEDatabaseService> databaseTypes, String folder,
			String fileName, boolean includeDbSensitiveData, boolean includeWebSensitiveData) throws FMEWebServiceException
	{
		boolean placeholders = false;
		Set<String> services = new LinkedHashSet<>();
		JSONArray jsonConnections = new JSONArray();
		for (IFMENamedConnection connection : connections) {
			FMENamedConnection nc = (FMENamedConnection) connection;
			// Database connections follow the database data flag, and all other kinds the web
			// flag.
			boolean database = nc.getConnectionType() == FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_DATABASE;
			boolean sensitive = database ? includeDbSensitiveData : includeWebSensitiveData;
			// Becomes true when any connection is written without its values. readExportedData
			// returns the negation.
			placeholders |= !sensitive;
			if (!database) {
				// Only the services of exported web connections are collected, each once, in
				// first-seen order.
				services.add(nc.getFamily());
			}
			// Without sensitive data an empty map is sealed, so every entry still has valid
			// keyValues and properties. Values are encrypted like stored ones when the key file
			// exists.
			jsonConnections.put(new JSONObject().put("name", nc.getName()).put("type", nc.getConnectionType().name())
					.put("family", nc.getFamily()).put("nonce", nc.getNonce() == null ? "" : nc.getNonce())
					.put("keyValues", seal(sensitive ? nc.getKeyValues() : Map.of()))
					.put("properties", seal(sensitive ? nc.properties_ : Map.of())));
		}
		JSONArray jsonServices = new JSONArray();
		for (String service : services) {
			FMEWebServiceDefinition ws = getWebService(service);
			// Services missing from the database are left out.
			if (ws != null) {
				jsonServices.put(new JSONObject().put("definition", ws.toXml()).put("parameters", getWebServiceJSONParameters(service)));
			}
		}
		JSONArray jsonTypes = new JSONArray();
		Store store = store();
		for (IFMEDatabaseService type : databaseTypes) {
			// Parameters are read from the database by type name; the given objects supply only
			// the names.
			List<String> parameters = store.call(() -> jsonParameters(store.db().getDatabaseTypeParametersByDatabaseType(type.getName())));
			jsonTypes.put(new JSONObject().put("name", type.getName()).put("parameters", parameters));
		}
		JSONObject export = new JSONObject().put("connections", jsonConnections).put("webServices", jsonServices)
				.put("databaseTypes", jsonTypes).put("placeholders", placeholders);
		// The file is written in the given folder and replaces any existing file of that name.
		File file = new File(folder, fileName == null ? kExportFileName : fileName);
		try {
			Files.writeString(file.toPath(), export.toString(2));
		}
		catch (IOException e) {
			throw new FMEWebServiceException("The named connections cannot be written to " + file + ".", e);
		}
		return file.getAbsolutePath();
	}

	@Override
	public boolean readExportedData(String path, String fileName, List<IFMENamedConnection> connections, List<IFMEWebService> webServices,
			List<IFMEWebService> derivedWebServices, List<FMEImportExportData.WebServiceJsonParameter> webServiceJsonParameters,
			List<IFMEDatabaseService> databaseServices, List<FMEImportExportData.DatabaseTypeJsonParameter> databaseTypeJsonParameters,
			IFMEEncryptionKeyAccessor keyAccessor) throws FMEWebServiceException
	{
		// Without a file name, path names the file itself.
		File file = fileName == null ? new File(path) : new File(path, fileName);
		try {
			JSONObject export = new JSONObject(Files.readString(file.toPath()));
			for (Object item : export.getJSONArray("connections")) {
				JSONObject json = (JSONObject) item;
				FMENamedConnection nc = FMENamedConnection.create(FMEWSTypes.FME_NameConnectionType.valueOf(json.getString("type")), json.getString("family"));
				nc.setName(json.getString("name"));
				// optString gives "" for a missing nonce, which setNonce stores as null.
				nc.setNonce(json.optString("nonce"));
				// keyAccessor decrypts values sealed with the exporting side's key. With null,
				// encrypted text falls back to the local key file.
				nc.setKeyValues(open(json.getString("keyValues"), keyAccessor));
				nc.properties_.putAll(open(json.getString("properties"), keyAccessor));
				nc.manager_ = this;
				connections.add(nc);
			}
			for (Object item : export.getJSONArray("webServices")) {
				JSONObject json = (JSONObject) item;
				FMEWebServiceDefinition ws = FMEWebServiceDefinition.fromXml(json.getString("definition"));
				if (ws == null) {
					continue;
				}
				ws.manager_ = this;
				(ws.isDerivedWebService() ? derivedWebServices : webServices).add(ws);
				for (Object parameter : json.getJSONArray("parameters")) {
					// Parameters are tied to the name from the parsed definition, not to a name in
					// the file.
					webServiceJsonParameters.add(new FMEImportExportData.WebServiceJsonParameter(ws.getName(), (String) parameter));
				}
			}
			for (Object item : export.getJSONArray("databaseTypes")) {
				JSONObject json = (JSONObject) item;
				// Imported database types are marked as not installed.
				FMEDatabaseService type = new FMEDatabaseService(false);
				type.setName(json.getString("name"));
				databaseServices.add(type);
				for (Object parameter : json.getJSONArray("parameters")) {
					databaseTypeJsonParameters.add(new FMEImportExportData.DatabaseTypeJsonParameter(type.getName(), (String) parameter));
				}
			}
			// True only when the file holds every value; a missing flag counts as complete.
			return !export.optBoolean("placeholders", false);
		}
		catch (IOException | FMEServerException | RuntimeException e) {
			throw new FMEWebServiceException("The named connections cannot be read from " + file + ": " + e.getMessage(), e);
		}
	}
}
