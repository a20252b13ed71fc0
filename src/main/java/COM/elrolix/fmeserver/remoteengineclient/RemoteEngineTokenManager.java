package COM.elrolix.fmeserver.remoteengineclient;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmewebservices.FMEHttpResponse;
import COM.elrolix.fmewebservices.FMEWebServiceException;
import COM.elrolix.utility.MessageLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages caching of FME Platform remote engine tokens.
 * Thread safe.
 */
public class RemoteEngineTokenManager implements IFMEServerInternalConstants 
{

	/**
	 * Keyed by remote engine ID, so each engine has one cached token. ConcurrentHashMap lets
	 * getToken and remove run from several threads without extra locking.
	 */
	private final Map<UUID, RemoteEngineTokenInfo> cachedTokens = new ConcurrentHashMap<>();

	private final RemoteEngineHttpClient httpClient;
	
	public RemoteEngineTokenManager(RemoteEngineHttpClient httpClient) {
		this.httpClient = httpClient;
	}

	/**
	 * Returns the current valid cached token for the remote engine
	 * By default, current system time is used to check against the token expiry
	 * @param remoteEngineInfo Remote engine info
	 * @param logger Message logger
	 * @param proxyConfig Proxy configuration
	 * @return Valid cached token
	 * @throws FMEServerException Server exception if error was encountered during token generation
	 */
	public String getToken(RemoteEngineInfo remoteEngineInfo, MessageLogger logger, IFMEProxyConfig proxyConfig) throws FMEServerException
	{
		RemoteEngineTokenInfo cachedToken = cachedTokens.get(remoteEngineInfo.getID());
		// A token is reused only while its local expiry is still in the future. A missing entry,
		// or one at or past expiry, triggers a new request; two threads that miss together may
		// both request, and the last put wins.
		if(cachedToken != null && cachedToken.getCachedTokenExpiry() > System.currentTimeMillis()) {
			return cachedToken.getCachedToken();
		}
		else {
			return generateToken(remoteEngineInfo, logger, proxyConfig);
		}
	}

	/**
	 * Removes a remote engine token from the cache
	 */
	public void remove(RemoteEngineInfo re) 
	{
		// The next getToken for this engine requests a fresh token. Removing an ID that is not
		// cached does nothing.
		this.cachedTokens.remove(re.getID());
	}

	/**
	 * Generates a new remote engine token and requests time expiration to be 5 minutes
	 * Note that the generated token expires in (5 minutes - time it takes to create a remote engine token 
	 * and sendto engine remote host).
	 * @param remoteEngineInfo Remote engine info
	 * @param logger Message logger
	 * @param proxyConfig Proxy configuration
	 */
	private String generateToken(RemoteEngineInfo remoteEngineInfo, MessageLogger logger, IFMEProxyConfig proxyConfig) throws FMEServerException
	{
		Map<String, String> header = new HashMap<>();
		header.put("Accept", "application/json");
		header.put("Content-Type", "application/x-www-form-urlencoded");
		// 2 * 150 = 300 seconds, the five minutes asked of the remote host.
		long secondsFromNow = 2 * 150;
		
		String url = (remoteEngineInfo.getUrl() + "/fmetoken/generate");
		String postData = "user=" + encodeFormValue(remoteEngineInfo.getUsername()) + "&password=" + encodeFormValue(remoteEngineInfo.getPassword()) + "&expiration=" + secondsFromNow;
		
		FMEHttpResponse response;
		try {
			response = httpClient.post(url, header, postData, proxyConfig);
			
			if(response.getHttpStatus() == 200) {
				// Local expiry in milliseconds: now + 300 * 1000, i.e. now + 300000.
				long cachedTokenExpiry = System.currentTimeMillis() + (secondsFromNow * 1000);
				String cachedTokenVal = response.getResponse();
				// Only a 200 response is cached. Any other status logs 411615 and throws, and any
				// older entry stays as it was.
				cachedTokens.put(remoteEngineInfo.getID(), new RemoteEngineTokenInfo(cachedTokenExpiry, cachedTokenVal));
				return cachedTokenVal;
			}
			else {
				logger.error(kResRemoteEngineGetTokenFail, new Object[]{remoteEngineInfo.getName(), remoteEngineInfo.getUrl()});
				throw new FMEServerException(logger.getMessageResourceString(kResRemoteEngineGetTokenFail, new Object[]{remoteEngineInfo.getName(), remoteEngineInfo.getUrl()}));
			}
			
			
		} catch (FMEWebServiceException e) {
			// Transport failures are rethrown as server exceptions, and nothing is cached.
			throw new FMEServerException(e);
		}

		
	}

	private static String encodeFormValue(String value)
	{
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}


	
}
