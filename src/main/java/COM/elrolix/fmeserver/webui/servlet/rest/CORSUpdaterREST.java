/*
 * Reads and writes a CORS configuration kept in a mutable data source, then pushes the update to
 * the local web UI, token and REST services and to every registered service by POSTing a refresh
 * imperative from a fixed pool of four threads. init must run first, because it reads the init
 * parameters and builds the provider, the executor and the XML validator that the request methods
 * use. getObject and putObject accept only the "shared" path. putObject saves before it
 * propagates, so a propagation failure comes back as a multi-status error while the saved
 * configuration stays in place. Each worker thread carries its own HTTP client, and Pinger tasks
 * reach it through the current thread.
 */
package COM.elrolix.fmeserver.webui.servlet.rest;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMERepositoryManager;
import COM.elrolix.fmeserver.api.IFMEService;
import COM.elrolix.fmeserver.webui.ApplicationProperties;
import COM.elrolix.fmeserver.webui.beans.cors.Configuration;
import COM.elrolix.utility.ds.AggregateCollection;
import COM.elrolix.utility.ds.FilteredCollection;
import COM.elrolix.utility.ds.Pather;
import COM.elrolix.web.client.AbstractHTTPRequestFacade;
import COM.elrolix.web.client.DefaultHTTPRequestFacade;
import COM.elrolix.web.client.HTTPClientFacade;
import COM.elrolix.web.client.HTTPResponseFacade;
import COM.elrolix.web.client.HTTPStatusException;
import COM.elrolix.web.conn.ConnectionManager;
import COM.elrolix.web.marshaling.SerializationProps;
import COM.elrolix.web.servlet.HttpExtJSONStoreModel;
import COM.elrolix.web.servlet.RESTException;
import COM.elrolix.web.servlet.RESTMultiStatusException;
import COM.elrolix.web.validator.LoggerReporter;
import COM.elrolix.web.validator.XMLValidator;
import COM.elrolix.web.validator.XMLValidatorSession;
import COM.elrolix.webservices.security.Credential;
import COM.elrolix.webservices.security.CredentialFactory;
import COM.elrolix.webservices.security.FMEServerUser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.dom.DOMDocument;
import org.dom4j.dom.DOMDocumentFactory;
import org.dom4j.io.SAXReader;
import org.ebaysf.web.cors.CORSConfig;
import org.ebaysf.web.cors.DataSourceException;
import org.ebaysf.web.cors.IDataSource;
import org.ebaysf.web.cors.IMutablePropertySource;
import org.ebaysf.web.cors.ProviderException;
import org.ebaysf.web.cors.ProviderFactory;
import org.json.JSONObject;

/**
 * Servlet to support the CORS controller for FME Server.
 */
public class CORSUpdaterREST extends HttpExtJSONStoreModel<Configuration> {

    /**
     * Status node that adds the target URI string and a Reason category; putObject reports a batch
     * of these through RESTMultiStatusException.
     */
    public static class URIUpdateFailureNode extends RESTMultiStatusException.StatusNode {

        /**
         * addServiceURL sets uri on a parse failure; Pinger and the wait loop set io for failed
         * responses and timeouts, internal for interrupted or crashed tasks, and propagate for
         * HTTPStatusException.
         */
        public enum Reason {
            /**
             * The failure was related to the URI.
             */
            uri,
            /**
             * The failure was related to I/O errors.
             */
            io,
            /**
             * The failure was related to an internal reason.
             */
            internal,
            /**
             * The failure was related to some aspect of propagation to the given service.
             */
            propagate;
        }

        /**
         * The uri is stored as a string because it may be text that failed to parse as a URI, as
         * in addServiceURL.
         */
        public URIUpdateFailureNode(String message, RESTException.ErrorCodes code, String uri, Reason reason) {
            super(message, code);
            this.uri = uri;
            this.reason = reason;
        }

        /**
         * The string form of the URI.
         */
        public String uri;
        /**
         * The reason the transaction failed.
         */
        public Reason reason;

        public String getURI() {
            return this.uri;
        }

        public Reason getReason() {
            return reason;
        }

    }

    /**
     * Names the required init parameter for the provider class; init throws ServletException if it
     * is absent.
     */
    private static final String kConfKeyDataSourceProvider = "datasource-provider";

    /**
     * Required init parameter giving the provider properties resource path; it is checked after
     * the provider class.
     */
    private static final String kConfKeyDataSourceProviderProperties = "datasource-provider-properties";

    /**
     * Optional init parameter, parsed as a long number of milliseconds; when absent the timeout
     * field keeps 25000.
     */
    private static final String kConfKeyPropagationTimeout = "propagation-timeout";

    /**
     * The only relative path that getObject and putObject serve; any other path fails with EExist.
     */
    private static final String kPathCORSNamespace = "shared";

    /**
     * Gathers per-URI outcomes of one propagation; putObject picks its response from whether each
     * collection is empty.
     */
    public static class Result {

        public final Collection<URIUpdateFailureNode> failures = new ArrayList<URIUpdateFailureNode>();

        public final Collection<URI> successes = new ArrayList<URI>();

    }

    /**
     * Passes the configuration and both status node classes to tagClasses and returns the same
     * props instance it was given.
     */
    protected SerializationProps applySerializationProps(SerializationProps props) {
        props.tagClasses(new Class[] {
            Configuration.class,
            URIUpdateFailureNode.class,
            RESTMultiStatusException.StatusNode.class,
        });

        return props;
    }

    /**
     * This class simply allows us to associate an HTTP client with a thread.
     */
    private static class ClientThread extends Thread {

        /**
         * Owned by this thread for its lifetime; Pinger reads it through Thread.currentThread(),
         * so a pooled thread reuses one client across requests.
         */
        public final HTTPClientFacade httpclient;

        private ClientThread(HTTPClientFacade httpclient, Runnable r) {
            super(r, "CORS Updater HTTP Client");
            this.httpclient = httpclient;
            // Enabled once per client at thread creation, before any task runs on this thread.
            httpclient.setRedirectPOST(true);
        }

    }

    /**
     * Thread Factory for spawning statically allocated worker threads.
     */
    private static class ClientThreadFactory implements ThreadFactory {

        private final ServletContext context;

        public ClientThreadFactory(ServletContext context) {
            this.context = context;
        }

        @Override
        public Thread newThread(Runnable r) {
            // Each pool thread gets a fresh client made from the servlet context, so at most four
            // clients are in use at a time.
            return new ClientThread(HTTPClientFacade.createInstance(this.context), r);
        }

    }

    /**
     * Timeout in milliseconds
     */
    private long timeout = 25000;

    /**
     * Executor service with a static number of threads.
     */
    private ExecutorService executor;

    /**
     * XML Validator for validating the CORS configuration.
     */
    private XMLValidator vdtor;

    /**
     * The provider instance.
     */
    private IDataSource<IMutablePropertySource> provider;

    /**
     * Logger-specific reporter.
     */
    private final LoggerReporter logreporter = new LoggerReporter(CORSUpdaterREST.class.getName());

    /**
     * Provider factory.
     */
    private ProviderFactory profact;

    public CORSUpdaterREST() {
        super("config");
    }

    @Override
    public void init() throws ServletException {
        super.init();

        // Both provider parameters must be present; the timeout parameter may be omitted.
        String sProviderClass = getInitParameter(kConfKeyDataSourceProvider);
        String sPropertiesResource = getInitParameter(kConfKeyDataSourceProviderProperties);
        String sPropagationTimeout = getInitParameter(kConfKeyPropagationTimeout);

        if (sProviderClass == null) {
            throw new ServletException("Provider class was missing");
        } else if (sPropertiesResource == null) {
            throw new ServletException("Provider properties resource file path was missing");
        }

        if (sPropagationTimeout != null) {
            try {
                // A non-numeric value fails init. No range is checked, so a value of 0 makes each
                // Future.get time out unless its task has already finished.
                timeout = Long.parseLong(sPropagationTimeout);
            } catch (NumberFormatException e) {
                throw new ServletException(e);
            }
        }

        profact = new ProviderFactory(getServletContext());
        try {
            // A ClassCastException while creating the provider is reported as a provider class
            // that lacks mutability, naming the class.
            provider = profact.createProvider(sProviderClass, sPropertiesResource);
        } catch (ProviderException e) {
            throw new ServletException(e);
        } catch (ClassCastException e) {
            throw new ServletException(
                MessageFormat.format("Invalid CORS Provider Class: Required mutable provider class, \"{0}\" does not support mutability",
                    sProviderClass));
        }

        // Services beyond four wait in the executor queue; their queue time counts against their
        // own wait in propagateConfiguration.
        executor = Executors.newFixedThreadPool(4, new ClientThreadFactory(this.getServletContext()));

        try {
            vdtor = new XMLValidator(getServletContext().getResource("/form-validation/security/cors.xml"));
        } catch (DocumentException e) {
            throw new ServletException(e);
        } catch (MalformedURLException e) {
            throw new ServletException(e);
        }
    }

    @Override
    public void destroy() {
        if (executor != null) {
            // executor is null when init failed before creating it; shutdownNow interrupts any
            // pings still running.
            executor.shutdownNow();
        }
        super.destroy();
    }

    protected boolean validate(JSONObject obj, HttpServletRequest request) {
        try {
            // Checks incoming JSON against the cors.xml rules; a DocumentException is rethrown
            // unchecked as IllegalStateException.
            return XMLValidatorSession.run(vdtor, logreporter, obj);
        } catch (DocumentException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected Configuration getObject(HttpServletRequest request, Pather path) throws ServletException, RESTException {
        if (!kPathCORSNamespace.equals(path.toRelativeString())) {
            throw new RESTException(RESTException.ErrorCodes.EExist);
        }

        IMutablePropertySource source = null;
        try {
            // A null source does not fail: the code falls back to the "cors.configuration" request
            // attribute, and when fromObject yields null for it, to a configuration built from an
            // empty CORSConfig.
            source = provider.acquire();
            if (source != null) {
                return Configuration.fromObject(source.retrieveConfiguration());
            } else {
                // Grab cached configuration
                Configuration configuration = Configuration.fromObject((CORSConfig) request.getAttribute("cors.configuration"));
                if (configuration == null) {
                    // Return blank configuration if not found.
                    return Configuration.fromObject(new CORSConfig());
                } else {
                    return configuration;
                }
            }
        } catch (DataSourceException e) {
            throw new ServletException(e);
        } finally {
            // The source is retired whether or not retrieval succeeded; retire errors are ignored
            // here, unlike in saveConfiguration.
            if (source != null) {
                try {
                    provider.retire(source);
                } catch (DataSourceException e) {
                    // Noop.
                }
            }
        }
    }

    /**
     * Add the URL to the specified set. If the URL is invalid, fail and report the failure.
     * 
     * @param sURL
     *            The URL to evaluate the validity of.
     * @param set
     *            The set to add to.
     * @param failures
     *            The failures collection to add failure nodes to.
     * @return <code>true</code> if the URL was queued, <code>false</code>
     *         otherwise.
     */
    private boolean addServiceURL(String sURL, Set<URI> set, Collection<URIUpdateFailureNode> failures) {
        try {
            // The set is a HashSet of URI, so equal URLs, for example the same pattern registered
            // twice, produce a single ping.
            set.add(new URI(sURL));
            return true;
        } catch (URISyntaxException e) {
            // An unparseable URL is recorded with EInvalid and Reason.uri and is never pinged.
            failures.add(new URIUpdateFailureNode(e.getLocalizedMessage(), RESTException.ErrorCodes.EInvalid, sURL, URIUpdateFailureNode.Reason.uri));
        }
        return false;
    }

    @Override
    protected Configuration putObject(HttpServletRequest request, Pather ident, Configuration pojo) throws ServletException, RESTException {
        // Example outcomes after save: 3 successes and 0 failures return pojo; 0 successes and 2
        // failures throw with the failures only; 2 and 1 throw with both. No targets at all also
        // returns pojo.
        if (!kPathCORSNamespace.equals(ident.toRelativeString())) {
            throw new RESTException(RESTException.ErrorCodes.EExist);
        }

        // Save it
        saveConfiguration(pojo);

        // Propagate to the services
        Result result = propagateConfiguration(request);

        // Build output based on results.
        if (result.failures.isEmpty()) {
            // Complete success.
            return pojo;
        } else if (result.successes.isEmpty()) {
            // Complete failure, but we did save it!
            throw new RESTMultiStatusException("Configuration was updated but propagation failed completely", result.failures);
        } else {
            // Some success, some failure.
            throw new RESTMultiStatusException("Configuration was updated but propagation failed for some services",
                new AggregateCollection<COM.elrolix.web.servlet.RESTMultiStatusException.StatusNode>(
                    result.failures,
                    new FilteredCollection<RESTMultiStatusException.StatusNode, URI>(result.successes) {

                        // Each success URI is turned into an ESuccess status node, so the
                        // multi-status body lists passing services alongside the failures.
                        @Override
                        protected RESTMultiStatusException.StatusNode form(URI object) {
                            return new RESTMultiStatusException.StatusNode(
                                MessageFormat.format("Propagation to service \"{0}\" succeeded", object),
                                RESTException.ErrorCodes.ESuccess);
                        }

                    }));
        }
    }

    /**
     * Propagate the new configuration file
     * 
     * @param request
     * @throws ServletException
     */
    private Result propagateConfiguration(HttpServletRequest request) throws ServletException {
        Result result = new Result();

        // The repository manager is obtained for this request and used only to list the registered
        // services below.
        IFMERepositoryManager repoman = ConnectionManager.getRepoMan(request, this);
        ApplicationProperties appprops = ApplicationProperties.getInstance(getServletContext());

        /*
         * Message all nodes in the cluster
         */
        Set<URI> services = new HashSet<URI>();

        /*
         * Service token URL.
         */
        String sTokenURI = appendTrailingSlash(appprops.tokenUrl);
        // The slash is added so that the token and REST paths, and the service patterns below,
        // share one form and collapse in the set when equal.
        String sRESTURI = appendTrailingSlash(appprops.restUrl);

        // The request URL is parsed only to take its path, so the servlet also pings its own
        // endpoint.
        try {
            /*
             * Use the request's local address to build tasks.
             */
            URI local = new URI(request.getRequestURL().toString());
            addServiceURL(localURL(request, local.getPath()), services, result.failures);
            addServiceURL(localURL(request, sTokenURI), services, result.failures);
            addServiceURL(localURL(request, sRESTURI), services, result.failures);
        } catch (URISyntaxException e) {
            // Only a warning is logged; entries added before the exception stay queued and
            // propagation continues with the registered services.
            Logger.getLogger(CORSUpdaterREST.class.getName()).warning(
                MessageFormat.format(
                    "Could not prepare to ping token and/or REST service, URL path \"{0}\" and/or \"{1}\" was invalid when ascertaning base URL From request: {2} - {3}",
                    appprops.tokenUrl, appprops.restUrl, request.getRequestURL(), e.getLocalizedMessage()));
        }

        try {
            // Each registered service URL pattern is normalized to end in a slash before being
            // queued. An FMEServerException aborts propagation after putObject has already saved
            // the configuration.
            for (IFMEService service : repoman.getServices(null)) {
                String sURL = service.getURLPattern();

                sURL = appendTrailingSlash(sURL);

                addServiceURL(sURL, services, result.failures);
            }
        } catch (FMEServerException e) {
            throw new ServletException(e);
        }

        /* 
         * Add URL imperative
         */
        COM.elrolix.web.util.RequestInfo reqinfo = new COM.elrolix.web.util.RequestInfo();
        // The current user's credential is serialized into the X-IPC-Imperative header; this one
        // reqinfo object is shared by every Pinger.
        FMEServerUser user = FMEServerUser.getCurrentUser(request.getSession());
        final String sSerializedAuthorization = CredentialFactory.serialize(user.getCredential());
        reqinfo.addHeader("X-IPC-Imperative", "refresh; authorization=" + sSerializedAuthorization);

        // Sends one authenticated POST to one URI and turns the XML reply, or the exception, into
        // an OperationResult. Exceptions not caught here surface from Future.get as
        // ExecutionException.
        final class Pinger implements Callable<OperationResult> {

            private final URI uri;

            private final Credential credential;

            private final COM.elrolix.web.util.RequestInfo reqinfo;

            public Pinger(COM.elrolix.web.util.RequestInfo reqinfo, Credential credential, URI uri) {
                this.reqinfo = reqinfo;
                this.uri = uri;
                this.credential = credential;
            }

            @Override
            public OperationResult call() throws Exception {
                OperationResult result = new OperationResult(CORSUpdaterREST.this, uri);

                // This cast holds only because every executor thread is created by
                // ClientThreadFactory.
                ClientThread cthread = (ClientThread) Thread.currentThread();

                final HTTPClientFacade httpclient = cthread.httpclient;
                try {
                    DefaultHTTPRequestFacade httprequest = httpclient.createRequest(uri, reqinfo, AbstractHTTPRequestFacade.RequestMethod.POST);

                    Logger.getLogger(Pinger.class.getName()).fine(MessageFormat.format(
                        "Thread ''{0}'' using HTTP Client #{1}",
                        Thread.currentThread().getId(), Integer.toHexString(httpclient.hashCode())));

                    // The credential is also set as request authentication, in addition to the
                    // serialized copy carried in the header.
                    httprequest.setAuthentication(credential);

                    Logger.getLogger(CORSUpdaterREST.class.getName()).info(MessageFormat.format("Issuing ping request to {0}", uri));

                    HTTPResponseFacade response = httpclient.execute(httprequest);
                    try {
                        // A failing status that surfaces as HTTPStatusException is recorded below
                        // with EDep and Reason.propagate.
                        response.assertOK();

                        // The body is parsed when the status is 200 or the content type is
                        // application/xml; otherwise the IOException below records an io failure.
                        if ((response.getStatus() == 200) || "application/xml".equals(response.getContentType())) {
                            InputStream in = response.openStream();

                            SAXReader r = new SAXReader();

                            // Reject DOCTYPE declarations to keep external entities out
                            r.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

                            // A DOM document factory makes read return a DOMDocument, which the
                            // cast on the next statement needs.
                            r.setDocumentFactory(new DOMDocumentFactory());

                            DOMDocument doc = (DOMDocument) r.read(in);

                            // Success requires /cors/status text to be exactly "true"; otherwise
                            // the /cors/message text, or "Response malformed" when it is missing,
                            // becomes the failure message.
                            Node nodeStatus = doc.selectSingleNode("/cors/status");

                            if (nodeStatus != null && Boolean.toString(true).equals(nodeStatus.getText())) {
                                result.success = true;
                            } else {
                                /*
                                 * Parse for failure message
                                 */
                                Node nodeMessage = doc.selectSingleNode("/cors/message");
                                result.failure = new URIUpdateFailureNode(nodeMessage == null ? "Response malformed" : nodeMessage.getText(),
                                    RESTException.ErrorCodes.EFail, uri.toString(), URIUpdateFailureNode.Reason.io);
                            }
                        } else {
                            throw new IOException("Expected an XML response body");
                        }
                    } finally {
                        // Runs after parsing or after any exception, so the response is always
                        // finished before call returns or throws.
                        response.finish();
                    }
                } catch (UnsupportedEncodingException e) {
                    // UnsupportedEncodingException is an IOException and gets the same EFail/io
                    // mapping; it is caught first only so it is handled before the
                    // HTTPStatusException clause.
                    result.failure = new URIUpdateFailureNode(e.getLocalizedMessage(), RESTException.ErrorCodes.EFail, uri.toString(), URIUpdateFailureNode.Reason.io);
                } catch (HTTPStatusException e) {
                    result.failure = new URIUpdateFailureNode(e.getLocalizedMessage(), RESTException.ErrorCodes.EDep, uri.toString(), URIUpdateFailureNode.Reason.propagate);
                } catch (IOException e) {
                    result.failure = new URIUpdateFailureNode(e.getLocalizedMessage(), RESTException.ErrorCodes.EFail, uri.toString(), URIUpdateFailureNode.Reason.io);
                }

                return result;
            }

        }

        // Keeps each URI beside its future, so a timeout or crash can still name the service.
        final class Pair {

            public final Future<OperationResult> future;

            public final URI uri;

            public Pair(Future<OperationResult> future, URI uri) {
                this.future = future;
                this.uri = uri;
            }

        }

        Collection<Pair> futures = new ArrayList<Pair>(services.size());

        /* 
         * Ping each service using a Future asynchronously
         */
        for (URI uri : services) {
            // All tasks are submitted before any wait begins, so up to four pings run
            // concurrently.
            Pinger ping = new Pinger(reqinfo, user.getCredential(), uri);

            Future<OperationResult> future = executor.submit(ping);

            futures.add(new Pair(future, uri));
        }

        /*
         * Wait for each Future to arrive, with the configured timeout.
         */ 
        for (Pair pair : futures) {
            OperationResult ores = null;
            try {
                // Waits run one after another, each up to timeout from its own start. For example,
                // five unresponsive services at 25000 ms can hold the request for about 125
                // seconds. A timed-out task is left running on its pool thread.
                ores = pair.future.get(timeout, TimeUnit.MILLISECONDS);
                if (ores.success) {
                    result.successes.add(pair.uri);
                } else {
                    result.failures.add(ores.failure);
                }
            } catch (InterruptedException e) {
                // An interrupt records an internal failure for this URI, and the loop goes on to
                // wait for the remaining futures.
                result.failures.add(new URIUpdateFailureNode(MessageFormat.format("The thread was interrupted while propagating to \"{0}\"", pair.uri),
                    RESTException.ErrorCodes.EFail, pair.uri.toString(), URIUpdateFailureNode.Reason.internal));
                Logger.getLogger(CORSUpdaterREST.class.getName()).log(Level.SEVERE, "Ping was interrupted!", e);
            } catch (ExecutionException e) {
                // ExecutionException wraps anything Pinger.call threw past its own catches, such
                // as a parse error from the SAX reader.
                result.failures.add(new URIUpdateFailureNode(MessageFormat.format("Failed to execute propagation task for \"{0}\"", pair.uri),
                    RESTException.ErrorCodes.EFail, pair.uri.toString(), URIUpdateFailureNode.Reason.internal));
                Logger.getLogger(CORSUpdaterREST.class.getName()).log(Level.SEVERE, "Ping failed!", e);
            } catch (TimeoutException e) {
                // A timeout is reported as EDep with Reason.io, the same codes as a failed
                // response, so clients see it as an unavailable dependency.
                result.failures.add(new URIUpdateFailureNode(MessageFormat.format("Timeout waiting for service at \"{0}\" to respond", pair.uri),
                    RESTException.ErrorCodes.EDep, pair.uri.toString(), URIUpdateFailureNode.Reason.io));
                Logger.getLogger(CORSUpdaterREST.class.getName()).log(Level.SEVERE, "Ping timeout!", e);
            }
        }

        return result;
    }

    private String localURL(HttpServletRequest request, String path) throws URISyntaxException {
        // Uses the connector's local address and port rather than the Host header, so pings reach
        // this node directly.
        return new URI(request.getScheme(), (String) null, request.getLocalAddr(), request.getLocalPort(), path, (String) null, (String) null).toString();
    }

    private String appendTrailingSlash(String sURL) {
        // Adds a slash only when one is missing: "a/b" becomes "a/b/", and "a/b/" is returned
        // unchanged.
        if (!sURL.endsWith("/")) {
            sURL = sURL + '/';
        }
        return sURL;
    }

    private void saveConfiguration(Configuration pojo) throws ServletException {
        IMutablePropertySource source = null;
        try {
            source = provider.acquire();
            // The Configuration is converted to the provider's object form before it is applied to
            // the acquired source.
            source.applyConfiguration(Configuration.toObject(pojo));
        } catch (DataSourceException e) {
            throw new ServletException(e);
        } finally {
            if (source != null) {
                try {
                    provider.retire(source);
                } catch (DataSourceException e) {
                    // Unlike getObject, a failure to retire the source here fails the save with
                    // ServletException.
                    throw new ServletException(e);
                }
            }
        }
    }

}
