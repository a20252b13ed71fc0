package COM.elrolix.web.client;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;

/**
 * The answer of a relayed request. It must be finished to give its connection back.
 */
public class HTTPResponseFacade
{
	private static final java.util.Set<String> kHopHeaders = new java.util.HashSet<String>(java.util.Arrays.asList(
		"connection", "keep-alive", "transfer-encoding", "te", "trailer", "upgrade", "proxy-authenticate", "content-length"));

	private final CloseableHttpResponse response_;

	HTTPResponseFacade(CloseableHttpResponse response)
	{
		response_ = response;
	}

	public int getStatus()
	{
		return response_.getStatusLine().getStatusCode();
	}

	/** The first value of the header, or null. */
	public String getHeader(String name)
	{
		final Header header = response_.getFirstHeader(name);
		return header == null ? null : header.getValue();
	}

	/** The MIME type of the body, without parameters; null when there is none. */
	public String getContentType()
	{
		final HttpEntity entity = response_.getEntity();
		if (entity == null || entity.getContentType() == null)
			return null;
		return ContentType.parse(entity.getContentType().getValue()).getMimeType();
	}

	/** The body; an empty stream when there is none. */
	public InputStream openStream() throws IOException
	{
		final HttpEntity entity = response_.getEntity();
		return entity == null ? InputStream.nullInputStream() : entity.getContent();
	}

	/**
	 * @throws HTTPStatusException if the status is not a 2xx one.
	 */
	public void assertOK() throws HTTPStatusException
	{
		final int status = getStatus();
		if (status < 200 || status >= 300)
			throw new HTTPStatusException(status, response_.getStatusLine().getReasonPhrase());
	}

	/**
	 * Sends this answer on as the servlet's response: status, headers but those of the
	 * connection, and body; then finishes it.
	 */
	public void dump(HttpServletResponse to) throws IOException
	{
		try {
			to.setStatus(getStatus());
			for (Header header : response_.getAllHeaders())
				if (!kHopHeaders.contains(header.getName().toLowerCase()))
					to.addHeader(header.getName(), header.getValue());
			try (InputStream in = openStream()) {
				in.transferTo(to.getOutputStream());
			}
		} finally {
			finish();
		}
	}

	/** Reads what is left of the body and closes the response. */
	public void finish() throws IOException
	{
		try {
			EntityUtils.consume(response_.getEntity());
		} finally {
			response_.close();
		}
	}
}
