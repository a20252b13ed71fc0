/*
 * Models each kind of named connection in memory. A base class holds the identity, owner, nonce,
 * key values and a string property map. Nested subclasses give typed accessors that read and write
 * fixed keys of that property map. FMENamedConnectionManager builds instances through create,
 * fills them from stored rows and sets manager_ on them, so that an OAuth 2 connection can ask it
 * to trade an authorization code for tokens. Token.applyTokenResponse turns a service's JSON token
 * answer into stored property values.
 */
package COM.elrolix.fmewebservices;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A named connection of this package. The kind's own fields are kept in a property map, which is
 * stored beside the connection's key values.
 */
class FMENamedConnection implements IFMENamedConnection, IWebServicesConstants
{
	/**
	 * Fixed at construction. Token takes the type as an argument so that OAuthV2 can reuse its
	 * constructor with its own kind.
	 */
	private final FMEWSTypes.FME_NameConnectionType type_;
	private final String family_;
	private String id_;
	/**
	 * Starts as "" and setOwnerName turns null into "", so getOwnerName never returns null.
	 */
	private String ownerName_ = "";
	private String name_;
	private String nonce_;
	private Map<String, String> keyValues_ = new LinkedHashMap<>();
	/**
	 * Package-visible because the manager seals it and fills it directly when reading rows and
	 * export files.
	 */
	final Map<String, String> properties_ = new LinkedHashMap<>();
	/** The manager that stores this connection, for the kinds that talk to their web service. */
	FMENamedConnectionManager manager_;

	FMENamedConnection(FMEWSTypes.FME_NameConnectionType type, String family)
	{
		type_ = type;
		family_ = family;
	}

	/** A new connection of the given kind. */
	static FMENamedConnection create(FMEWSTypes.FME_NameConnectionType type, String family)
	{
		// Picks the subclass for each kind. Any other type falls to OAuthV1, and a null type makes
		// the switch throw NullPointerException.
		switch (type) {
			case FME_NC_TYPE_DATABASE: return new Database(family);
			case FME_NC_TYPE_BASIC: return new Basic(family);
			case FME_NC_TYPE_TOKEN: return new Token(type, family);
			case FME_NC_TYPE_OAUTH: return new OAuthV2(family);
			default: return new OAuthV1(family);
		}
	}

	@Override public String getId() { return id_; }
	@Override public void setId(String id) { id_ = id; }
	@Override public String getOwnerName() { return ownerName_; }
	@Override public void setOwnerName(String ownerName) { ownerName_ = ownerName == null ? "" : ownerName; }
	@Override public String getName() { return name_; }
	@Override public void setName(String name) { name_ = name; }
	@Override public String getFamily() { return family_; }
	@Override public FMEWSTypes.FME_NameConnectionType getConnectionType() { return type_; }
	@Override public Map<String, String> getKeyValues() { return keyValues_; }

	@Override
	public void setKeyValues(Map<String, String> keyValues)
	{
		// Copies the map, so later changes to the caller's map do not reach this connection. Null
		// becomes an empty map, and insertion order is kept.
		keyValues_ = keyValues == null ? new LinkedHashMap<>() : new LinkedHashMap<>(keyValues);
	}

	String getNonce() { return nonce_; }
	/**
	 * An empty nonce is kept as null, so a missing or "" nonce from an export file reads back as
	 * null.
	 */
	void setNonce(String nonce) { nonce_ = nonce == null || nonce.isEmpty() ? null : nonce; }

	String get(String key) { return properties_.get(key); }

	/**
	 * A null value removes the key, so the typed getters then return null rather than a stored
	 * "null".
	 */
	void set(String key, String value)
	{
		if (value == null) {
			properties_.remove(key);
		}
		else {
			properties_.put(key, value);
		}
	}

	long getLong(String key)
	{
		String value = properties_.get(key);
		// A missing or empty value reads as 0. Non-numeric text throws NumberFormatException.
		return value == null || value.isEmpty() ? 0L : Long.parseLong(value);
	}

	static class Database extends FMENamedConnection implements IFMEDatabaseConnection
	{
		Database(String family) { super(FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_DATABASE, family); }
		/**
		 * A database connection has no typed properties; its name values are its key values.
		 */
		@Override public void setNameValues(Map<String, String> nameValues) { setKeyValues(nameValues); }
	}

	static class Basic extends FMENamedConnection implements IFMEBasicConnection
	{
		Basic(String family) { super(FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_BASIC, family); }
		@Override public String getUserName() { return get(kNCUserName); }
		@Override public void setUserName(String userName) { set(kNCUserName, userName); }
		@Override public String getPassword() { return get(kNCPassword); }
		@Override public void setPassword(String password) { set(kNCPassword, password); }

		@Override
		public FMEWSTypes.FME_HTTPAuthMethod getAuthenticationMethod()
		{
			// Stored as the enum constant's name, so an unknown name makes valueOf throw
			// IllegalArgumentException.
			String method = get(kNCAuthenticationMethod);
			return method == null ? null : FMEWSTypes.FME_HTTPAuthMethod.valueOf(method);
		}

		@Override
		public void setAuthenticationMethod(FMEWSTypes.FME_HTTPAuthMethod method)
		{
			set(kNCAuthenticationMethod, method == null ? null : method.name());
		}
	}

	static class Token extends FMENamedConnection implements IFMETokenConnection
	{
		Token(FMEWSTypes.FME_NameConnectionType type, String family) { super(type, family); }
		@Override public String getAccessToken() { return get(kNCAccessToken); }
		@Override public void setAccessToken(String accessToken) { set(kNCAccessToken, accessToken); }
		@Override public long getExpiryTime() { return getLong(kNCExpiryTime); }
		@Override public void setExpiryTime(long expiryTime) { set(kNCExpiryTime, String.valueOf(expiryTime)); }

		/**
		 * Takes the access token, and the refresh token and lifetime when given, from a JSON token
		 * response.
		 */
		void applyTokenResponse(FMEHttpResponse response, String tokenKey, String expiryKey) throws FMEWebServiceException
		{
			// A non-2xx answer fails with its status, message and body, and leaves the connection
			// unchanged.
			if (!response.success()) {
				throw new FMEWebServiceException("The web service of \"" + getName() + "\" refused the token request: "
						+ response.getHttpStatus() + " " + response.getMessage() + " " + response.getResponse());
			}
			// The body must be a JSON object holding a string under tokenKey, or a JSONException
			// is thrown before anything is set.
			JSONObject json = new JSONObject(response.getResponse());
			setAccessToken(json.getString(tokenKey));
			// The refresh token is replaced only when the answer carries one, so an earlier
			// refresh token survives answers without it.
			if (json.has("refresh_token")) {
				set(kNCRefreshToken, json.getString("refresh_token"));
			}
			// The expiry is kept as absolute seconds: with now at 1000 s and a lifetime of 3600,
			// it stores 4600. A missing or non-positive lifetime stores 0.
			long lifetime = json.optLong(expiryKey, 0L);
			setExpiryTime(lifetime > 0 ? System.currentTimeMillis() / 1000 + lifetime : 0L);
		}
	}

	static class OAuthV2 extends Token implements IFMEOAuthV2Connection
	{
		OAuthV2(String family) { super(FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_OAUTH, family); }
		@Override public String getRefreshToken() { return get(kNCRefreshToken); }
		@Override public void setRefreshToken(String refreshToken) { set(kNCRefreshToken, refreshToken); }
		/**
		 * Makes the package-private nonce accessors public for the OAuth 2 interface.
		 */
		@Override public String getNonce() { return super.getNonce(); }
		@Override public void setNonce(String nonce) { super.setNonce(nonce); }
		@Override public String getCodeVerifier() { return get(kNCCodeVerifier); }
		@Override public void setCodeVerifier(String codeVerifier) { set(kNCCodeVerifier, codeVerifier); }

		@Override
		public void retrieveAccessTokenForCode(String authorizationCode) throws FMEWebServiceException
		{
			// Needs manager_, which the manager sets on create, read and update. Without it this
			// throws NullPointerException.
			manager_.retrieveAccessTokenForCode(this, authorizationCode);
		}
	}

	static class OAuthV1 extends FMENamedConnection implements IFMEOAuthV1Connection
	{
		OAuthV1(String family) { super(FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_OAUTHV1, family); }
		@Override public String getAccessToken() { return get(kNCAccessToken); }
		@Override public void setAccessToken(String accessToken) { set(kNCAccessToken, accessToken); }
		@Override public String getAccessTokenSecret() { return get(kNCAccessTokenSecret); }
		@Override public void setAccessTokenSecret(String secret) { set(kNCAccessTokenSecret, secret); }
	}
}
