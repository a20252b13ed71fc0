/*
 * Sends GET, POST and DELETE requests with Apache HttpClient and returns the status, reason phrase
 * and body as an FMEHttpResponse. Each public method builds its request and body and hands them to
 * execute. execute sets the timeouts, copies the headers, asks configureContext for proxy routing
 * and credentials, and runs the request on a new system client. Timeouts must be set before
 * configureContext, because it copies the request's existing config when it adds the proxy;
 * setting them afterwards would drop the proxy. Each call opens and closes its own client, so
 * calls share no connection state.
 */
package COM.elrolix.fmewebservices;

import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyCredentials;
import COM.elrolix.utility.ds.MultipartFileRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * HTTP calls made by the server, through the configured proxy when it applies to the host.
 * A failure to connect or read raises FMEWebServiceException; any HTTP status is returned in the
 * response.
 */
public class FMEServerHttpUtils
{
	/** Socket and connect timeout in seconds when the caller gives none. */
	private static final int kDefaultTimeout = 60;

	/**
	 * Private so the class is never instantiated; only its static methods are used.
	 */
	private FMEServerHttpUtils()
	{
	}

	public static FMEHttpResponse get(String url, IFMEProxyConfig proxyConfig) throws FMEWebServiceException
	{
		// Uses the 60-second default for the connect, socket and connection-request timeouts.
		return get(url, proxyConfig, kDefaultTimeout);
	}

	public static FMEHttpResponse get(String url, IFMEProxyConfig proxyConfig, int timeoutSeconds) throws FMEWebServiceException
	{
		// A null header map adds no headers.
		return get(url, null, proxyConfig, timeoutSeconds);
	}

	public static FMEHttpResponse get(String url, Map<String, String> header, IFMEProxyConfig proxyConfig, int timeoutSeconds) throws FMEWebServiceException
	{
		return execute(new HttpGet(url), header, proxyConfig, timeoutSeconds, null);
	}

	/**
	 * Writes the body of a successful GET to the given file. The response text is the file path.
	 */
	public static FMEHttpResponse getFile(String url, String filePath, IFMEProxyConfig proxyConfig) throws FMEWebServiceException
	{
		// With a target file, a 2xx body goes to disk. Any other status returns the body as text,
		// like the other calls.
		return execute(new HttpGet(url), null, proxyConfig, kDefaultTimeout, new File(filePath));
	}

	public static FMEHttpResponse post(String url, String postData, IFMEProxyConfig proxyConfig, int timeoutSeconds) throws FMEWebServiceException
	{
		return post(url, null, postData, proxyConfig, timeoutSeconds);
	}

	/**
	 * Posts the bytes as they are, e.g. a compressed payload.
	 */
	public static FMEHttpResponse post(String url, byte[] postData, IFMEProxyConfig proxyConfig, int timeoutSeconds) throws FMEWebServiceException
	{
		HttpPost post = new HttpPost(url);
		// A null array is sent as an empty body, so the request always carries an entity.
		post.setEntity(new ByteArrayEntity(postData == null ? new byte[0] : postData));
		return execute(post, null, proxyConfig, timeoutSeconds, null);
	}

	public static FMEHttpResponse post(String url, Map<String, String> header, String postData, IFMEProxyConfig proxyConfig, int timeoutSeconds) throws FMEWebServiceException
	{
		HttpPost post = new HttpPost(url);
		// The string is encoded as UTF-8, and null is sent as an empty body.
		post.setEntity(new StringEntity(postData == null ? "" : postData, StandardCharsets.UTF_8));
		return execute(post, header, proxyConfig, timeoutSeconds, null);
	}

	/**
	 * Posts the form data, as a multipart form when files are given and URL-encoded otherwise.
	 */
	public static FMEHttpResponse post(String url, Map<String, String> header, Map<String, String> formData,
			List<MultipartFileRequest> fileRequests, IFMEProxyConfig proxyConfig, int timeoutSeconds) throws FMEWebServiceException
	{
		HttpPost post = new HttpPost(url);
		// Multipart is used only for a non-empty list; an empty list with form data falls through
		// to URL encoding.
		if (fileRequests != null && !fileRequests.isEmpty()) {
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			if (formData != null) {
				// Each form field becomes a text part with a UTF-8 text/plain content type.
				formData.forEach((k, v) -> builder.addTextBody(k, v, ContentType.create("text/plain", StandardCharsets.UTF_8)));
			}
			for (MultipartFileRequest request : fileRequests) {
				// Every file of one request uses that request's name as its part name. For
				// example, request "files" with a.txt and b.txt adds two parts named "files", with
				// file names a.txt and b.txt.
				for (File file : request.getFiles()) {
					builder.addBinaryBody(request.getName(), file, ContentType.APPLICATION_OCTET_STREAM, file.getName());
				}
			}
			post.setEntity(builder.build());
		}
		else if (formData != null) {
			List<NameValuePair> pairs = new ArrayList<>();
			formData.forEach((k, v) -> pairs.add(new BasicNameValuePair(k, v)));
			post.setEntity(new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8));
		}
		return execute(post, header, proxyConfig, timeoutSeconds, null);
	}

	public static FMEHttpResponse delete(String url, Map<String, String> header, IFMEProxyConfig proxyConfig, int timeoutSeconds) throws FMEWebServiceException
	{
		return execute(new HttpDelete(url), header, proxyConfig, timeoutSeconds, null);
	}

	/**
	 * Sets the request's proxy when the proxy is enabled and not bypassed for the request's host,
	 * and returns a context that holds the proxy credentials.
	 */
	public static HttpClientContext configureContext(HttpRequestBase request, IFMEProxyConfig proxyConfig)
	{
		HttpClientContext context = HttpClientContext.create();
		URI uri = request.getURI();
		// Returns a context with no proxy when there is no config, the proxy is disabled, or the
		// host is bypassed. A request with no URI skips the bypass check and uses the proxy.
		if (proxyConfig == null || !proxyConfig.getIsProxyEnabled() || (uri != null && proxyConfig.bypassProxy(uri.getHost()))) {
			return context;
		}
		HttpHost proxy = new HttpHost(proxyConfig.getHost(), proxyConfig.getPort(), proxyConfig.getScheme());
		// Starts from the request's current config so the timeouts already set by execute are kept
		// and only the proxy is added.
		RequestConfig base = request.getConfig() == null ? RequestConfig.DEFAULT : request.getConfig();
		request.setConfig(RequestConfig.copy(base).setProxy(proxy).build());
		IFMEProxyCredentials credentials = proxyConfig.getAuthenticationCredentials();
		// Credentials are attached only when authentication is required and credentials exist;
		// otherwise the proxy is used without authentication.
		if (proxyConfig.getRequiresAuthentication() && credentials != null) {
			BasicCredentialsProvider provider = new BasicCredentialsProvider();
			if (credentials.getAuthenticationMethod() == IFMEProxyCredentials.AuthenticationMethod.NTLM) {
				// NTLM credentials are built with a null workstation and domain. AuthScope(proxy)
				// limits both kinds of credentials to the proxy's host and port.
				provider.setCredentials(new AuthScope(proxy), new NTCredentials(credentials.getUserName(), credentials.getPassword(), null, null));
			}
			else {
				provider.setCredentials(new AuthScope(proxy), new UsernamePasswordCredentials(credentials.getUserName(), credentials.getPassword()));
			}
			context.setCredentialsProvider(provider);
		}
		return context;
	}

	private static FMEHttpResponse execute(HttpRequestBase request, Map<String, String> header, IFMEProxyConfig proxyConfig,
			int timeoutSeconds, File target) throws FMEWebServiceException
	{
		// For example, 60 seconds gives 60000 ms for all three timeouts; 0 gives 0, which
		// HttpClient treats as no timeout.
		int timeoutMillis = timeoutSeconds * 1000;
		// Replaces any config already on the request, which is why configureContext must run after
		// this line.
		request.setConfig(RequestConfig.custom().setConnectTimeout(timeoutMillis).setSocketTimeout(timeoutMillis)
				.setConnectionRequestTimeout(timeoutMillis).build());
		if (header != null) {
			// setHeader replaces any earlier header of the same name, so each map key yields one
			// header.
			header.forEach(request::setHeader);
		}
		HttpClientContext context = configureContext(request, proxyConfig);
		// The system client honours the JVM's system properties; the client and response are both
		// closed when the call ends.
		try (CloseableHttpClient client = HttpClients.createSystem();
				CloseableHttpResponse response = client.execute(request, context)) {
			int status = response.getStatusLine().getStatusCode();
			String reason = response.getStatusLine().getReasonPhrase();
			HttpEntity entity = response.getEntity();
			// The file is written only on a 2xx status, and the response text is then the file's
			// path rather than the body.
			if (target != null && status >= 200 && status < 300) {
				// FileOutputStream creates the file or truncates an existing one; with no entity
				// the file is left empty.
				try (OutputStream out = new FileOutputStream(target)) {
					if (entity != null) {
						entity.writeTo(out);
					}
				}
				return new FMEHttpResponse(target.getPath(), status, reason);
			}
			// Decodes with the charset declared by the entity, and with UTF-8 when it declares
			// none.
			String body = entity == null ? "" : EntityUtils.toString(entity, StandardCharsets.UTF_8);
			return new FMEHttpResponse(body, status, reason);
		}
		catch (IOException | IllegalArgumentException e) {
			throw new FMEWebServiceException(request.getMethod() + " " + request.getURI() + " failed: " + e.getMessage(), e);
		}
	}
}
