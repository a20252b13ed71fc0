package COM.elrolix.fmeserver.webui.dataupload;

import COM.elrolix.fmeserver.webui.IMessages;
import COM.elrolix.fmeserver.webui.Util;
import COM.elrolix.utility.ds.FilteredCollection;
import COM.elrolix.utility.ds.Pather;
import COM.elrolix.utility.logging.LogHandler;
import COM.elrolix.web.ArtificialHttpRequest;
import COM.elrolix.web.client.AbstractHTTPRequestFacade;
import COM.elrolix.web.client.DefaultHTTPRequestFacade;
import COM.elrolix.web.client.HTTPClientFacade;
import COM.elrolix.web.client.HTTPResponseFacade;
import COM.elrolix.web.util.RequestInfo;
import COM.elrolix.webservices.security.Credential;
import COM.elrolix.webservices.security.FMEServerUser;
import COM.elrolix.webservices.security.TokenCredential;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.ParameterParser;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * A wrapper class which simplifies the task of invoking a POST request
 * that simultaneously processes and re-transmits a stream of uploaded
 * files through the multipart form data encoding.  The derived class
 * facilitates creating the request and ensuring the whole process
 * occurs from a different thread so we don't succumb to a "throw n-go"
 * scenario where the server closes the transaction before we're finished.
 */
public class AsyncMultipartRelay {

	/* ******************************************************************** */
	/* ****   STATIC MEMBERS                                           **** */
	/* ******************************************************************** */

	/** Padding character used to fill in any space left in the length field */
	private static final char PAD = ' ';

	/** Arbitrary dummy parameter field name */
	private static final String kDummyFieldName = "null";

	/** Arbitrary dummy parameter field value */
	private static final String kDummyFieldValue = "null";

	/**
	 * Exception thrown when dealing with a non-chunked transfer and we have no
	 * content length field to work with.
	 */
	public static class MissingContentLengthEx extends FileUploadException {
	}

	/* ******************************************************************** */
	/* ****   DERIVED CLASSES                                          **** */
	/* ******************************************************************** */

	/**
	 * This wrapper class facilitates the logic of building a stream in which
	 * uploaded files are aggregated together through multipart form data
	 * encoding along with one or more parameters.  Form fields of the
	 * incoming request are consumed into the new request, while file fields
	 * are passed through to the outgoing stream.
	 */
	private class FileUploadSetMultipartAggregatorInputStream extends InputStream {

		/* ******************************************************************** */
		/* ****   MEMBER ATTRIBUTES                                        **** */
		/* ******************************************************************** */

		/** The streaming facade into the incoming client's streamed request */
		private final ServletFileUpload upload;

		/** The unique boundary between fields */
		private final String boundary;

		/** A reference back to the host for whom we're working */
		private final AsyncRunner async;

		/** Occasional debugging pipeline */
		private OutputStream debugout = null;

		/// Parsing state variables ...

		private FileItemIterator iterator;
		private FileItemStream item;
		private String name;
		private String filename;
		private InputStream input;
		private byte[] aux;
		private int auxoffs;
		private boolean eof;
		private int partsout;
		private long bytesread;

		private long contentlength = -1;

		/* ******************************************************************** */
		/* ****   CONSTRUCTION                                             **** */
		/* ******************************************************************** */

		/**
		 *
		 * @param sBoundary The unique boundary between fields
		 * @param async The runner to notify once the files have been sent
		 */
		public FileUploadSetMultipartAggregatorInputStream(String sBoundary, AsyncRunner async) {
			// Both the generated header/trailer bytes (aux) and the current file body (input)
			// start empty, so the first read calls fetchNext.
			this.boundary = sBoundary;
			this.upload = new ServletFileUpload();
			this.async = async;
			item = null; name = null; filename = null; input = null; aux = null; auxoffs = 0;
			eof = false; partsout = 0; bytesread = 0L;
		}

		/**
		 * Sets the content length the stream will report regardless of aux
		 * information
		 * @param nLength The length in bytes
		 */
		public void setContentLength(long nLength) {
			this.contentlength = nLength;
		}

		/* ******************************************************************** */
		/* ****   OPERATIONS                                               **** */
		/* ******************************************************************** */

		/**
		 * Initializes the file upload wrapper iterator for reading over
		 * its incoming stream and unfortunately must be explicitly called
		 * upon first initial read.
		 */
		public void init() throws FileUploadException, IOException {
			// This reads the client's request body. It is called from writeTo on the thread that
			// executes the outgoing request, not from the constructor.
			iterator = upload.getItemIterator(origreq);
		}

		/**
		 * Allows for a shadow output stream to the internal buffer.
		 * @param out The output stream
		 */
		public void setAlternateOutput(OutputStream out) {
			debugout = out;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int read(byte[] b, int off, int len) throws IOException {

			// Basic bouncer
			if (b == null) throw new NullPointerException();
			if (off < 0 || len < 0 || len > b.length - off)
				throw new IndexOutOfBoundsException();
			if (len == 0) return 0;

			// Read as much as we can
			int len2 = len, off2 = off;
			// Keeps pulling until the caller's buffer is full or the trailer is produced. One call
			// may span the end of one file, the next part header and the start of that file's
			// body.
			do {
				if (aux==null && input==null) {
					fetchNext();
				}
				while (len2>0 && (aux!=null || input!=null)) {
					// Header bytes are drained before the body, because fetchNext sets both aux
					// and input for a new file part.
					if (aux!=null) {
						int nAmt = (aux.length - auxoffs < len2 )? (aux.length - auxoffs) : len2;
						System.arraycopy(aux, auxoffs, b, off2, nAmt);
						auxoffs += nAmt;
						if (auxoffs >= aux.length){
							auxoffs = 0;
							aux = null;
						}
						len2 -= nAmt; off2 +=nAmt;
					}
					if (input!=null) {
						int nAmt = input.read(b, off2, len2);
						// End of this file's body. The outer loop then fetches the next part.
						if (-1 == nAmt) {
							nAmt = 0;
							input = null;
						}
						len2 -= nAmt; off2 += nAmt;
					}
				}
			} while (len2 > 0 && !eof);

			// Pad out the remainder of the announced content length
			if (eof && len-len2==0 && bytesread<contentlength){
				// Only reached when this call produced nothing after the end of the body. The
				// shortfall is reported as read, capped at len, and the buffer is left untouched,
				// so the total matches the declared Content-Length. Example: contentlength 1000,
				// bytesread 940, len 100 gives len2 = 40, so 60 is returned.
				if(contentlength - bytesread < len2) {
					len2 = (int)(len2 - (contentlength - bytesread));
				} else {
					len2 = 0;
				}
			}

			// Write to shadow buffer if it exists
			if (debugout != null) {
				// The shadow stream receives exactly the bytes counted as read in this call.
				debugout.write(b, off, len - len2);
				debugout.flush();
			}

			// Done
			if (eof && len-len2==0) {
				// -1 is returned only when nothing is left, including padding.
				return -1;
			} else {
				int nTotalRead = len - len2;
				bytesread += nTotalRead;
				return nTotalRead;
			}
		}

		/**
		 * Facility for building a multipart form data section
		 * @param sName The name of the field
		 * @param sFilename The name of the uploaded file
		 * @param sContentType The name of the content type
		 * @return The multipart header section
		 */
		private String buildFileMultipartHeaderSection(String sName, String sFilename, String sContentType){
			StringBuilder sb = new StringBuilder();
			sb.append("--"); sb.append(boundary); sb.append("\r\n");
			sb.append("Content-Disposition: form-data; name=\""); sb.append(sName); sb.append("\"; filename=\""); sb.append(sFilename); sb.append("\"");  sb.append("\r\n");
			sb.append("Content-Type: "); sb.append(sContentType); sb.append("\r\n");
			sb.append("\r\n");
			return sb.toString();
		}

		/**
		 * Grabs the next file or parameter and prepares it to perform reading on
		 */
		private void fetchNext() throws IOException {
			try {
				if (!eof) {
					// LOCK guards newreq, files and params, which the caller thread edits at the
					// same time. The lock is released before onPayloadSent, which parks this
					// thread until finish(). Holding the lock there would block add() and set() on
					// the caller thread.
					synchronized (LOCK) {

						// Fetch next field from the server
						while (iterator.hasNext()) {
							// Form fields are read fully into newreq and are not forwarded. Only
							// file parts reach the outgoing body.
							item = iterator.next();
							name = item.getFieldName();
							filename = item.getName();
							input = item.openStream();
							if (item.isFormField()) {
								newreq.add(name, Streams.asString(input, encoding.name()));
								input = null;
								continue;
							}
							files.add(item);

							// Got it, build up a multipart form field
							aux = ((partsout>0 ? "\r\n" : "") + buildFileMultipartHeaderSection(name, filename, item.getContentType())).getBytes(encoding.name());
							auxoffs = 0;
							partsout++;
							return;
						}
					}

					// If we arrive here, it means we're done with the file collection
					async.onPayloadSent();

					// Sequence any remaining parameters
					synchronized (LOCK) {
						item = null; name = null; filename = null;
						StringBuffer sbLast = new StringBuffer();
						// Either branch puts a CRLF after the last file body. With no files and no
						// parameters, the body is only the closing delimiter.
						if (!params.isEmpty()) {
							appendParams( sbLast );
						} else if (partsout>0) {
							sbLast.append("\r\n");
						}
						sbLast.append("--"); sbLast.append(boundary); sbLast.append("--\r\n");
						aux = sbLast.toString().getBytes(encoding.name());
						auxoffs = 0;

						// eof is set together with the trailer, so later calls never reach the
						// iterator again.
						eof = true;
					}
				}
			} catch (FileUploadException e) {
				final Logger logger = Logger.getLogger(AsyncMultipartRelay.class.getName());
				logger.log(Level.SEVERE, "File upload processing error", LogHandler.params(IMessages.FileUploadProcessingErrorLog));
				logger.log(Level.SEVERE, e.getLocalizedMessage(), e);
				// Wrapped because the InputStream read methods may only throw IOException.
				throw new IOException(e);
			}
		}

		/**
		 * Calculates the size of a multipart form data parameter set
		 * @param sName The parameter name
		 * @param sValue The corresponding key's value
		 *
		 * @return The size in bytes
		 */
		public int calcParamSectionByteSize( String sName, String sValue ) throws IOException {
			// Measured in the target encoding, because multi-byte characters make the byte count
			// exceed the character count.
			return buildParamPart( sName, sValue ).getBytes( encoding.name() ).length;
		}

		/**
		 * Facility for building a multipart form data stream section for encoding
		 * a parameter key/value combination
		 *
		 * @param sName The parameter name
		 * @param sValue The corresponding key's value
		 *
		 * @return The multipart form data block set content
		 */
		private String buildParamPart( String sName, String sValue ) {
			StringBuilder sb = new StringBuilder();
			sb.append("--"); sb.append(boundary); sb.append("\r\n");
			sb.append("Content-Disposition: form-data; name=\""); sb.append(sName); sb.append("\""); sb.append("\r\n");
			sb.append("\r\n");
			sb.append(sValue); sb.append("\r\n");
			return sb.toString();
		}

		/**
		 * Appends the set of parameters we've been sitting on
		 * @param sb The buffer to append to
		 */
		private void appendParams( StringBuffer sb ) {
			if (!params.isEmpty()) {
				if (partsout>0) {
					sb.append("\r\n");
				}
				ListIterator<NameValuePair> it = params.listIterator();
				while (it.hasNext()) {
					NameValuePair pair = it.next();
					sb.append(buildParamPart(pair.getName(), pair.getValue()));
					// Each pair is removed once it is written, so params is empty after the
					// trailer is built.
					it.remove();
				}
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int read() throws IOException {
			int val = -1;
			if (input == null && aux == null) {
				fetchNext();
			}
			if (aux == null && input == null) {
				// contentlength stays -1 in chunked mode, so padding only happens when a length
				// was announced.
				if (bytesread < contentlength) {
					val = 0x20;// ASCII space, pads out the remaining announced content length
				}
			} else if (aux != null) {
				// Masked so byte values 0x80 to 0xFF come back as 128 to 255 and are not mistaken
				// for -1.
				val = aux[auxoffs++] & 0xFF;
				if (auxoffs >= aux.length){
					auxoffs = 0;
					aux = null;
				}
			} else if (input != null) {
				val = input.read();
				if (val == -1) {
					input = null;
					return read();
				}
			}
			if (debugout != null) {
				debugout.write(val);
				debugout.flush();
			}
			bytesread++;
			return val;
		}
	}

	/**
	 * A thin derived wrapper to accommodate the issue of a stream passed through
	 * to a servlet having its processing interrupted without prejudice.
	 */
	private class RequestFacade extends AbstractHTTPRequestFacade {
		/**
		 * Constructs a multipart form data request object by creating an aggregate input stream
		 * and piping it to the entity
		 *
		 * @param to The server destination
		 * @param runner The runner executing this request
		 *
		 * @throws FileUploadException if there was an error encountered during stream processing
		 */
		public RequestFacade(URI to, AsyncRunner runner) throws FileUploadException, IOException {
			super(to, RequestMethod.POST);

			//Reuse the client's boundary so the rebuilt parts are no longer than the original ones,
			//otherwise create a unique boundary between the fields, a customized timestamp plus object identity
			final ParameterParser boundaryParser = new ParameterParser();
			boundaryParser.setLowerCaseNames(true);
			final Object oOrigBoundary = boundaryParser.parse(origreq.getContentType(), new char[] {';', ','}).get("boundary");
			final String sBoundary = oOrigBoundary != null ? oOrigBoundary.toString() : "----------------------MultipartBoundary_" + Long.toString(System.currentTimeMillis(), 16)
				.concat(Integer.toString(System.identityHashCode(this), 16));

			final FileUploadSetMultipartAggregatorInputStream aggrin = new FileUploadSetMultipartAggregatorInputStream(sBoundary, runner);

			long nLengthField = -1L;

			// Without chunking, Content-Length must be fixed before any of the body is read, so it
			// is estimated here.
			if (!chunked) {
				//Compute length of output
				final long nOriginalContentLength = origreq.getContentLength();
				// The servlet container reports -1 when the client sent no length.
				if(nOriginalContentLength == -1) {
					throw new MissingContentLengthEx();
				}

				// calcMetrics must have been called with at least one pair. Otherwise the key and
				// value sizes stay -1.
				if(!isMetricsSet()) {
					throw new IllegalStateException("Metrics were not set and chunked transfer encoding is off");
				}

				// Every added parameter is sized as if it had the longest key and the longest
				// value. maxParams such parts are added on top of the original body length, and
				// the stream pads any remainder up to this total.
				final int nParamLengthField = aggrin.calcParamSectionByteSize(
					/* use the longest key and value as estimate of new content length */
					Util.fill(maxParamKeySize, '*'),
					Util.fill(maxParamValueSize, '*'));
				nLengthField =
					/* source body content */
					nOriginalContentLength +
					/* new parameters */
					(maxParams * nParamLengthField);
				aggrin.setContentLength(nLengthField);
			}

			//Initialize request entity and set multipart mime type
			final InputStreamEntity reqEnt = new InputStreamEntity( aggrin, nLengthField ) {
				@Override
				public void writeTo(OutputStream outstream) throws IOException {
					// Runs on the thread executing the request. FileUploadException is wrapped
					// because writeTo may only throw IOException.
					try {
						// The upload iterator has to be initialized right before the first read
						((FileUploadSetMultipartAggregatorInputStream)super.getContent()).init();
						super.writeTo( outstream );
					} catch ( FileUploadException e ) {
						throw new FileUploadBase.FileUploadIOException( e );
					}
				}
			};
			reqEnt.setContentType("multipart/form-data; charset=\""+encoding.name()+"\"; boundary=" + sBoundary);
			reqEnt.setContentEncoding(encoding.name());
			// When chunked, the -1 length is passed and no Content-Length is declared.
			reqEnt.setChunked(chunked);

			// Attach it
			((HttpPost)super.request).setEntity(reqEnt);
		}
	}

	/**
	 * Threaded runner class which drains the stream aggregator in a way
	 * that's not prone to thread stopping or rapid termination as if being
	 * passed through the servlet output.
	 */
	private class AsyncRunner extends Thread {
		/**
		 * Held closed while the stream is parked after the last file. finish() opens it so the
		 * trailing parameters can be written.
		 */
		private final CountDownLatch streamFloodGate;
		private final RequestFacade reqf;
		private HTTPResponseFacade response;
		private Throwable throwable;

		public AsyncRunner( URI to ) throws MalformedURLException, FileUploadException, IOException {
			super("AsyncRunner (" + Thread.currentThread().getName() + ")");
			reqf = new RequestFacade( to, this );
			if (user != null) {
				reqf.setAuthentication(user.getCredential());
			}
			streamFloodGate = new CountDownLatch(1);
		}

		/**
		 * Triggers the gate driving the stream that its payload has been transmitted
		 * and can now compile additional parameters.
		 */
		public void onPayloadSent() {
			// mainGate is released first so submit() returns while this thread waits. An interrupt
			// ends the wait early, and the trailer is built from whatever parameters exist at that
			// moment.
			mainGate.countDown();
			try {
				streamFloodGate.await();
			} catch ( InterruptedException e ) {
			}
		}

		public RequestFacade request() {
			return reqf;
		}

		public HTTPResponseFacade response() {
			return response;
		}

		@Override
		public void run() {
			//Do the request
			try {
				// execute pulls the whole body through the aggregator on this thread, reading the
				// client's upload as it goes.
				response = client.execute( reqf );
			} catch ( Throwable th ) {
				throwable = th;
				// Without this, submit() would wait on mainGate forever when the failure comes
				// before onPayloadSent.
				mainGate.countDown(); //if our own thread has crashed, unstuck the waiting main thread
			}
		}

		public void assertState() throws HttpHostConnectException, SSLException, IOException, FileUploadException, ClientProtocolException {
			if (throwable != null) {
				// This branch must stay ahead of the IOException branch. ClientProtocolException
				// is an IOException, and the SSL cause search would otherwise be skipped.
				if (throwable instanceof ClientProtocolException) {
					//chase down for any SSLException
					Throwable cause = throwable;
					// Walks the cause chain so a nested SSLException surfaces as itself.
					while (null != (cause = cause.getCause()) ) {
						if (cause instanceof SSLException) {
							throw (SSLException)cause;
						}
					}
					throw (ClientProtocolException)throwable;
				} else if (throwable instanceof HttpHostConnectException) {
					throw (HttpHostConnectException)throwable;
				} else if (throwable instanceof IOException) {
					throw (IOException)throwable;
				} else if (throwable instanceof FileUploadException) {
					throw (FileUploadException)throwable;
				} else {
					//bug catcher. Cannot happen if our contract is followed.
					throw new IllegalStateException(throwable);
				}
			}
		}
	}

	/* ******************************************************************** */
	/* ****   MEMBER ATTRIBUTES                                        **** */
	/* ******************************************************************** */

	/** The common mutex shared between the multiple contexts updating the stream */
	private final Object LOCK = new Object();

	/** The new request receiving the form fields of the original request */
	private final ArtificialHttpRequest newreq;

	/** The original servlet request body we're going to piggyback along */
	private final HttpServletRequest origreq;

	/** The list of parameters the user's set this request with */
	private final List<NameValuePair> params = new LinkedList<NameValuePair>();

	/** The encoding scheme used */
	private final Charset encoding;

	/** The list of file items out of the original request */
	private final List<FileItemStream> files = new LinkedList<FileItemStream>();

	/** The facade for executing methods in the API via established connections */
	private final HTTPClientFacade client;

	/** The gate upon which the two threads will wait and coordinate getting the new request in */
	private final CountDownLatch mainGate = new CountDownLatch(1);

	/** The streamed request thread */
	private AsyncRunner async;

	/** Whether the resulting request is to be sent using chunked transfer encoding */
	private final boolean chunked;

	/** The user's credentials for performing the FME Server tasks */
	private FMEServerUser user;
	/**
	 * -1 marks a value as unset. isMetricsSet requires all three to be set.
	 */
	private int maxParams = -1;
	private int maxParamKeySize = -1;
	private int maxParamValueSize = -1;

	/* ******************************************************************** */
	/* ****   CONSTRUCTION                                             **** */
	/* ******************************************************************** */

	/**
	 * Constructs a new multipart form data request with massaged override
	 * parameters from the original client
	 * <p>
	 * The logic behind the superclasses stems from having to augment an
	 * original request and being forced to muffle the original signal and
	 * accommodate it with ours.  We must also sequence the two with a custom
	 * stream tube pipeline upon being pulled, or the server responder ends a
	 * session too rapidly.
	 *
	 * @param request The original request we've gotten from the client
	 * @param encoding The character encoding of the new request
	 * @param bUseChunked Whether to send the request using chunked transfer encoding
	 */
	public AsyncMultipartRelay( HttpServletRequest request, Charset encoding, boolean bUseChunked ) {
		origreq = request;
		this.encoding = encoding;
		newreq = new ArtificialHttpRequest( request );
		client = HTTPClientFacade.getSessionInstance( request );
		async = null;
		chunked = bUseChunked;
	}

	/* ******************************************************************** */
	/* ****   OPERATIONS                                               **** */
	/* ******************************************************************** */

	public boolean isMetricsSet() {
		return maxParamKeySize != -1 && maxParams != -1 && maxParamValueSize != -1;
	}

	/**
	 * Scans the params to allow estimate of new content length
	 * @param nMaxParams up bound number of params to be added
	 * @param vsParamCombos Even-number list of KVP sets
	 */
	public void calcMetrics( int nMaxParams, String ...vsParamCombos ) {
		this.maxParams = nMaxParams;
		// An odd length is rejected only after maxParams has been stored.
		if (vsParamCombos.length % 2 != 0) {
			throw new IllegalArgumentException("Must be an even-numbered list of key/value pairs");
		}
		for ( int c = 0; c < vsParamCombos.length; c += 2 ) {
			String sKey = vsParamCombos[c+0]; String sValue = vsParamCombos[c+1];
			// With no pairs, both sizes stay -1 and isMetricsSet stays false.
			if ( sKey.length() > maxParamKeySize ) {
				maxParamKeySize = sKey.length();
			}
			if ( sValue.length() > maxParamValueSize ) {
				maxParamValueSize = sValue.length();
			}
		}
	}

	private void assertAlive() {
		// Before submit, async is null and edits are allowed. Once the runner thread has ended,
		// the trailer is already written and further parameters could not be sent.
		if (async != null) {
			if (!async.isAlive()) {
				throw new IllegalStateException( "Cannot add anymore parameters because the file upload transmission has already completed" );
			}
		}
	}

	/**
	 * Adds the set of params taken from a request info object
	 * @param reqinfo The parameters we want to add
	 */
	public void add( RequestInfo reqinfo ) {
		assertAlive();
		synchronized (LOCK) {
			// Each value becomes its own pair. Existing pairs with the same name are kept.
			for (Map.Entry<String, String[]> ent : reqinfo.getParams().entrySet()) {
				final String key = ent.getKey();
				String [] vals = ent.getValue();
				for (int c=0;c< vals.length;c++) {
					params.add(new BasicNameValuePair(key, vals[c]));
				}
			}
		}
	}

	/**
	 * Appends another parameter to the end, without bargaining it against any others
	 * @param sName The name
	 * @param sValue The value
	 */
	public void add( String sName, String sValue ) {
		assertAlive();
		synchronized (LOCK) {
			params.add(new BasicNameValuePair(sName, sValue));
		}
	}

	/**
	 * Includes or replaces the collective set of parameters in a request info object
	 * into the main aggregating stream
	 * @param reqinfo The request parameters to include
	 */
	public void include( RequestInfo reqinfo ) {
		assertAlive();
		synchronized (LOCK) {
			final Set<String> names = reqinfo.getParams().keySet();

			// Every existing pair whose name appears in reqinfo is dropped, then all reqinfo
			// values are appended. Names absent from reqinfo are untouched.
			Iterator<NameValuePair> it = params.iterator();
			while (it.hasNext()) {
				final NameValuePair pair = it.next();

				if (names.contains(pair.getName())) {
					it.remove();
				}
			}

			for (Map.Entry<String, String[]> ent : reqinfo.getParams().entrySet()) {
				final String key = ent.getKey();
				final String [] vals = ent.getValue();
				for (int c=0;c< vals.length;c++) {
					params.add(new BasicNameValuePair(key, vals[c]));
				}
			}
		}
	}

	/**
	 * Sets a parameter that occurs along the stream.  Any existing ones of the
	 * like name are removed and the new one is appended to the end of the list.
	 * @param sName The name of the parameter
	 * @param sValue The value of the corresponding it
	 */
	public void set( String sName, String sValue ) {
		assertAlive();
		synchronized (LOCK) {
			Iterator<NameValuePair> it = params.iterator();
			while (it.hasNext()) {
				NameValuePair pair = it.next();
				// All earlier pairs of this name go, so exactly one remains and it is last.
				if (pair.getName().equals(sName)) {
					it.remove();
				}
			}
			params.add(new BasicNameValuePair(sName, sValue));
		}
	}

	/**
	 * Sets the user for this request.
	 * @param u The new user navigating the request
	 */
	public void setUserAuth( FMEServerUser u ) {
		user = u;
	}

	/**
	 * Sets up an execution path of the request
	 *
	 * @param to The target server we're pushing to
	 *
	 * @throws IOException if an exception occurred preparing the stream object
	 * @throws URISyntaxException if the given URL was invalid
	 * @throws HttpHostConnectException if the target server could not be connected to
	 */
	public void submit( URL to ) throws IOException, HttpHostConnectException, URISyntaxException {
		try {
			if (async != null) {
				throw new IllegalStateException( "Already submitted, cannot execute more than once per request" );
			}
			URI uriTo = to.toURI();
			// A token credential is put in the target's query string, so it goes with both the
			// HEAD and the POST.
			if (user != null) {
				final Credential credential = user.getCredential();
				if (credential instanceof TokenCredential) {
					final TokenCredential tokenCredential = (TokenCredential)credential;
					final RequestInfo requestInfo = new RequestInfo();
					requestInfo.addParam("token", tokenCredential.token());
					uriTo = DefaultHTTPRequestFacade.appendRequestParams(uriTo, requestInfo);
				}
			}
			/* lightweight HEAD request against the target before uploading anything */
			client.execute(client.createRequest(uriTo, null, AbstractHTTPRequestFacade.RequestMethod.HEAD)).finish();

			// async is set before start, so a second submit throws.
			async = new AsyncRunner( uriTo );
			async.start();
			try {
				// Returns once all files have been streamed and the runner is parked, or once the
				// runner has failed. Only then are newreq's form fields and the files list
				// complete. An interrupt is swallowed.
				mainGate.await();
			} catch ( InterruptedException e ) {
			}
			async.assertState();
		} catch ( FileUploadException e ) {
			final Logger logger = Logger.getLogger(AsyncMultipartRelay.class.getName());
			logger.log(Level.SEVERE, "File upload processing error", LogHandler.params(IMessages.FileUploadProcessingErrorLog));
			logger.log(Level.SEVERE, e.getLocalizedMessage(), e);
			throw new IOException(e);
		}
	}

	/**
	 * Retrieves the new modified request
	 */
	public ArtificialHttpRequest getNewRequest() {
		return newreq;
	}

	/**
	 * Finishes off the execution stream
	 */
	public void finish() throws ClientProtocolException, SSLException, IOException, FileUploadException {
		// Opening the floodgate lets the runner write the pending parameters and the closing
		// boundary. join then waits for the response.
		if (async.isAlive()) {
			async.streamFloodGate.countDown();
			try {
				synchronized (this) {
					async.join();
				}
			} catch ( InterruptedException e ) {
			}
			async.assertState();
		}
	}

	/**
	 * Finishes the response and shuts everything down
	 */
	public void shutdown() throws ClientProtocolException, IOException, FileUploadException {
		if (async != null) {
			try {
				finish();
			} finally {
				// The response is finished even when finish() throws.
				HTTPResponseFacade response = async.response();
				if (response != null) {
					response.finish();
				}
			}
		}
	}

	/**
	 * Returns an iterator over the file names uploaded to the server
	 * @return The iterator
	 */
	public Iterator<String> fileNameIterator() {
		return new FilteredCollection<String, FileItemStream>(files.listIterator()) {
			@Override
			protected boolean meetsCriteria(FileItemStream search) {
				// Parts without a file name are skipped.
				return search.getName() != null && search.getName().length()>0; // Filter out non-files
			}
			@Override
			protected String form(FileItemStream object) {
				return Pather.of(object.getName()).leaf();
			}
		}.iterator();
	}

	/**
	 * Returns the response of the submitted request
	 * @return The response facade INDIRECTLY attached to the execution path
	 */
	public HTTPResponseFacade getResponse() {
		if(async == null) {
			throw new IllegalStateException("Object has not yet been submitted");
		}
		return async.response();
	}
}
