/*
 * Publishes one event to a topic each time get() is called and turns the outcome into a
 * NotifierResult. The constructor copies the topic settings out of an EventGridConfiguration.
 * get() then builds a client from the key, rebuilds it over an HTTP proxy when one is enabled,
 * sends a single event and closes the client's REST connection. Because publish closes that
 * connection, a new client is built on every call and never reused.
 */
package COM.elrolix.fmeserver.notification.plugin.eventgrid;

import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyCredentials;
import COM.elrolix.fmeserver.notification.plugin.IFMESubscriberPluginEventGridConstants;
import COM.elrolix.fmeserver.plugin.NotifierResult;
import COM.elrolix.utility.ILogger;

import com.microsoft.azure.eventgrid.EventGridClient;
import com.microsoft.azure.eventgrid.TopicCredentials;
import com.microsoft.azure.eventgrid.implementation.EventGridClientImpl;
import com.microsoft.azure.eventgrid.models.EventGridEvent;
import com.microsoft.rest.RestClient;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import okhttp3.Authenticator;
import okhttp3.Credentials;

import org.joda.time.DateTime;

public class EventGridClientWrapper implements Supplier<NotifierResult>
{
    private EventGridClient eventGridClient_;
	private ILogger logger_;

    private String topicEndpoint_;
	private String topicKey_;
	private String subject_;
	/**
	 * This is the same map object the configuration returned, not a copy, so later changes to it
	 * appear in events sent afterwards.
	 */
	private Map<String,String> content_;
	private String eventType_;
	private String subscriptionName_;

    private IFMEProxyConfig proxyConfig_;

	public EventGridClientWrapper(EventGridConfiguration configuration, ILogger logger, String name, IFMEProxyConfig proxyConfig)
	{
		this.eventGridClient_ = null;

        this.topicEndpoint_ = configuration.getTopicEndpoint();
		this.topicKey_ = configuration.getTopicKey();
		this.subject_ = configuration.getSubject();
		this.content_ = configuration.getData();
		this.eventType_ = configuration.getEventType();

        this.logger_ = logger;
		this.subscriptionName_ = name;
        this.proxyConfig_ = proxyConfig;
    }

	@Override
    public NotifierResult get()
	{
		// This runs outside the try, so a failure while building the client propagates to the
		// caller instead of becoming a dead letter.
		initializeEventGridClient();
		// Each event gets a random UUID as its id, the current time and data version "1.0". The
		// subject, data and event type are the same on every call.
		EventGridEvent event = new EventGridEvent(UUID.randomUUID().toString(), subject_, content_, eventType_, DateTime.now(), "1.0");

		try
		{
			publish(event);
			logger_.inform(IFMESubscriberPluginEventGridConstants.kResOnMessageSent, new Object[] { topicEndpoint_ });

            return NotifierResult.success(Collections.emptyMap());
        }
        catch (Exception e)
        {
            logger_.warn(IFMESubscriberPluginEventGridConstants.kResOnFail, new Object[] { subscriptionName_, topicEndpoint_ });
            logger_.warn(IFMESubscriberPluginEventGridConstants.kResOnException, new Object[] { e });

			return NotifierResult.deadLetter(e.getLocalizedMessage());
		}
	}

    private void initializeEventGridClient()
	{

        TopicCredentials topicCredentials = new TopicCredentials(topicKey_);
		eventGridClient_ = new EventGridClientImpl(topicCredentials);

        setupProxy();
    }

    private void setupProxy()
    {
		if (proxyConfig_ != null && proxyConfig_.getIsProxyEnabled())
        {
            String proxyHost = proxyConfig_.getHost();
            int proxyPort = proxyConfig_.getPort();
            RestClient eventgridRestClient;
            // Derives a builder from the current client's REST client and adds an HTTP proxy at
            // the configured host and port.
            RestClient.Builder restClientBuilder = eventGridClient_.restClient().newBuilder()
                    .withProxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort)));

            if (proxyConfig_.getRequiresAuthentication())
            {
                Authenticator proxyAuthenticator = (route, response) -> {
                    // Returning null when the request already carried proxy credentials stops
                    // OkHttp from retrying with the same rejected credentials.
                    if (response.request().header("Proxy-Authorization") != null)
                    {
                    	return null;
                    	}
					// Credentials are read when the proxy challenges, not when the authenticator
					// is built.
					IFMEProxyCredentials proxyCredentials = proxyConfig_.getAuthenticationCredentials();
                    String credential = Credentials.basic(proxyCredentials.getUserName(), proxyCredentials.getPassword());
                    return response.request().newBuilder()
                            .header("Proxy-Authorization", credential)
                            .build();
                };
                restClientBuilder.withProxyAuthenticator(proxyAuthenticator);
            }
            eventgridRestClient = restClientBuilder.build();
            // Replaces the client made in initializeEventGridClient, so this call's publish goes
            // through the proxy.
            eventGridClient_ = new EventGridClientImpl(eventgridRestClient);
        }
	}

	private void publish(EventGridEvent event) throws URISyntaxException
	{
        try
        {
            final String eventGridEndpoint = String.format("https://%s/", new URI(topicEndpoint_).getHost());
            eventGridClient_.publishEvents(eventGridEndpoint, Collections.singletonList(event));
        }
        finally
        {
            // Closing in finally releases the REST client even when publishing throws.
            eventGridClient_.restClient().close();
        }
	}
}
