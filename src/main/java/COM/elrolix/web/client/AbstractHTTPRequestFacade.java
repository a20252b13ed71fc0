/*
 * Wraps one Apache HttpClient request object, chosen once by the request method, so callers set
 * headers and credentials through this facade. HTTPClientFacade, in the same package, reaches the
 * wrapped object through getRequest to run it.
 */
package COM.elrolix.web.client;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;

import COM.elrolix.webservices.security.Credential;
import COM.elrolix.webservices.security.TokenCredential;

/**
 * An HTTP request to relay to another service; subclasses set its body.
 */
public abstract class AbstractHTTPRequestFacade
{
	public enum RequestMethod { GET, POST, PUT, DELETE, HEAD }

	protected final HttpRequestBase request;
	protected final RequestMethod method;

	protected AbstractHTTPRequestFacade(URI uri, RequestMethod method)
	{
		this.method = method;
		// Each constant maps to the matching HttpClient class; GET is built through the default
		// branch.
		switch (method) {
		case POST: request = new HttpPost(uri); break;
		case PUT: request = new HttpPut(uri); break;
		case DELETE: request = new HttpDelete(uri); break;
		case HEAD: request = new HttpHead(uri); break;
		default: request = new HttpGet(uri);
		}
	}

	public void addHeader(String name, String value)
	{
		request.addHeader(name, value);
	}

	/** Sends the credential in the Authorization header: a token, or user name and password. */
	public void setAuthentication(Credential credential)
	{
		// A null credential leaves any Authorization header already set as it is.
		if (credential == null)
			return;
		// setHeader replaces an earlier Authorization header, so the last call wins; for Basic,
		// user a with password b sends the Base64 of "a:b", which is YTpi.
		if (credential instanceof TokenCredential)
			request.setHeader("Authorization", "fmetoken token=" + ((TokenCredential) credential).token());
		else
			request.setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(
				(credential.getUserName() + ':' + credential.getPassword()).getBytes(StandardCharsets.UTF_8)));
	}

	public URI getURI()
	{
		return request.getURI();
	}

	/**
	 * Package-private so that only the executing client in this package sees the raw request.
	 */
	HttpRequestBase getRequest()
	{
		return request;
	}
}
