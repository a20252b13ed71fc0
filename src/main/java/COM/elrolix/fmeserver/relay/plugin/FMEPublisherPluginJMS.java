/*
 * Runs a JMS publisher. main passes a new instance to the inherited init as its own listener. Each
 * publication's properties become a JMSConnectionInfo plus a JMSMapping from its destinations to
 * its assigned topics. Publications with equal connection info share one JMSServer held in
 * servers_, and configDict_ records which server each publication name was added to so removal can
 * find it. onStartup and onConfigure rebuild by removing every known publication and adding the
 * configured ones; onTest builds the same objects but only connects a throwaway JMSClient.
 */
package COM.elrolix.fmeserver.relay.plugin;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.relay.IFMEPublication;
import COM.elrolix.fmeserver.api.relay.IFMERelay;
import COM.elrolix.fmeserver.api.relay.IFMERelayConstants;
import COM.elrolix.fmeserver.api.relay.publisher.FMEPublisherStatus;
import COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherConfig;
import COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherListener;
import COM.elrolix.fmeserver.plugin.FMEPublisherPluginBase;
import COM.elrolix.fmeserver.plugin.IFMEPublisherPluginConstants;
import COM.elrolix.fmeserver.plugin.jms.JMSClient;
import COM.elrolix.fmeserver.plugin.jms.JMSConnectionInfo;
import COM.elrolix.fmeserver.plugin.jms.JMSLookupException;
import COM.elrolix.fmeserver.relay.plugin.jms.JMSServer;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.LogCallback;

import java.net.ConnectException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;
import javax.naming.NoInitialContextException;

public class FMEPublisherPluginJMS extends FMEPublisherPluginBase implements
        IFMEPublisherListener, IFMEPublisherPluginConstants,
        IFMEPublisherPluginJMSConstants, IUtilityConstants,
        IFMERelayConstants {
    /**
     * @description Dictionary of JMSServers:  ConnectionInfo->JMSServer.
     */
    private final Map<JMSConnectionInfo, JMSServer> servers_ = new HashMap<>();

    /**
     * @description Lookup dictionary of publication name to JMSServer.  populated
     * in addPublication and removed in removePublication
     */
    private final Map<String, JMSServer> configDict_ = new HashMap<>();

    /**
     * Only FMEServerException is caught here; any other exception propagates out of main.
     */
    public static void main(String[] args) {
        try {
            FMEPublisherPluginJMS publisher = new FMEPublisherPluginJMS();
            publisher.init(args, publisher);
        } catch (FMEServerException e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    @Override
    public FMEPublisherStatus onStartup(IFMEPublisherConfig configuration) {
        messageLogger_.inform(kResOnStartup, new Object[] { configuration.getPublisher().getName() });
        // Startup delegates to onConfigure, so any previously known publications are removed
        // before the configured ones are added.
        onConfigure(configuration);
        return new FMEPublisherStatus(FMEPublisherStatus.Status.SUCCESS);
    }

    @Override
    public FMEPublisherStatus onRelay(IFMERelay relay) {
        return new FMEPublisherStatus(FMEPublisherStatus.Status.SUCCESS);
    }

    @Override
    public FMEPublisherStatus onAddPublication(IFMEPublication publication) {
        addPublication(publication);
        return new FMEPublisherStatus(FMEPublisherStatus.Status.SUCCESS);
    }

    @Override
    public FMEPublisherStatus onRemovePublication(IFMEPublication publication) {
        removePublication(publication);
        return new FMEPublisherStatus(FMEPublisherStatus.Status.SUCCESS);
    }

    @Override
    public FMEPublisherStatus onConfigure(IFMEPublisherConfig configuration) {
        // stop all current configuration
        messageLogger_.inform(kResOnConfigure, new Object[] { configuration.getPublisher().getName() });

        // Removing before adding means a publication kept in the new config is detached from its
        // old server and re-added, possibly to a different server if its connection settings
        // changed.
        for (IFMEPublication publication : getPublicationsFromDict()) {
            removePublication(publication);
        }

        for (IFMEPublication publication : configuration.getPublications()) {
            addPublication(publication);
        }

        return new FMEPublisherStatus(FMEPublisherStatus.Status.SUCCESS);
    }

    /**
     * Steps stop at the first FMEServerException. The publication is recorded in configDict_ and
     * the base dictionaries only after server.add succeeds, so a failed one is logged as ignored
     * and left out, though a server already created by getServer stays in servers_.
     */
    private void addPublication(IFMEPublication publication) {
        messageLogger_.inform(kResOnAddPublication, new Object[] { publication.getName() });

        LogCallback logger = createLogCallback(publication);
        try {
            JMSConnectionInfo connection = configureConnectionInfo(publication.getPropertyAccessor());
            JMSServer server = getServer(connection);
            JMSClient.JMSMapping mapping = parseMapping(publication);
            server.add(publication.getName(), mapping);
            configDict_.put(publication.getName(), server);

            addPublicationToDicts(publication);
            addLogCallback(publication, logger);
        } catch (FMEServerException e) {
            logger.logStackTrace(e);
            logger.warn(kResPublicationIgnored, new Object[] { e.getLocalizedMessage() });
        }
    }

    private void removePublication(IFMEPublication publication) {
        removeLogCallback(publication);

        messageLogger_.inform(kResOnRemovePublication, new Object[] { publication.getName() });
        removePublicationFromDict(publication);
        JMSServer server = configDict_.remove(publication.getName());
        // Null when the publication was never added successfully or was already removed.
        if (server == null) {
            return;
        }
        server.remove(publication.getName());
    }

    /**
     * Test the JMS server connection.  Success is defined as successfully connecting a JMSClient
     * and getting a consumer for each destination.
     * @param publication The publication configuration to test.
     * @return The status of the test
     * @see COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherListener#onTest(
     * COM.elrolix.fmeserver.api.relay.IFMEPublication)
     */
    @Override
    public FMEPublisherStatus onTest(IFMEPublication publication) {
        IFMEPropertyAccessor properties = publication.getPropertyAccessor();
        JMSConnectionInfo config;
        try {
            config = configureConnectionInfo(properties);
        } catch (FMEServerException e) {
            messageLogger_.logStackTrace(e);
            return invalidStatus(e.getLocalizedMessage());
        }

        // Read from the JNDI properties built by configureConnectionInfo, under the standard
        // provider URL key.
        String providerURL = config.properties_.getProperty("java.naming.provider.url");

        String connectionFactory = config.connectionFactory_;

        // Destinations come from a comma split with no trimming; for example "orders,alerts" gives
        // two names, each of which must yield a consumer below.
        JMSClient.JMSMapping mapping = parseMapping(publication);
        List<String> destinations = mapping.destinations_;
        if (providerURL == null || providerURL.length() == 0) {
            return invalidStatus(messageLogger_.getMessageResourceString(kResInvalidProvider));
        }
        if (connectionFactory == null || connectionFactory.length() == 0) {
            return invalidStatus(messageLogger_.getMessageResourceString(kResInvalidFactory));
        }
        // A null JMS_DESTINATIONS yields an empty list and fails here.
        if (destinations == null || destinations.size() == 0) {
            return invalidStatus(messageLogger_.getMessageResourceString(kResInvalidDestination));
        }
        try {
            // try-with-resources closes the client whether the loop finishes or throws. Any
            // exception, including one from the constructor, becomes an invalid status through
            // parseErrorMessage.
            try (JMSClient client = new JMSClient()) {
                client.connect(config);
                for (String destination : destinations) {
                    client.getConsumer(destination);
                }
            }
        } catch (Exception e) {
            String errorMessage = parseErrorMessage(e, properties);
            return invalidStatus(errorMessage);
        }

        return validStatus();
    }

    /**
     * Reformulate some of the low level exceptions into more user understandable exceptions
     */
    private String parseErrorMessage(Exception e, IFMEPropertyAccessor properties) {
        if (e.getCause() instanceof NoInitialContextException)
            return messageLogger_.getMessageResourceString(kResCannotFindProvider,
                    new Object[] {properties.getProperty("FMEPUBLISHERDATA", "JMS_TYPE")});

        if (e.getCause() instanceof JMSException) {
            JMSException jmsException = (JMSException) e.getCause();
            // A refused connection is recognised either by the linked exception type or by these
            // message substrings.
            if (jmsException.getLinkedException() instanceof ConnectException
                    || jmsException.toString().contains("Could not connect to broker URL")
                    || jmsException.toString().contains("Could not create Transport"))
                return messageLogger_.getMessageResourceString(kResFailedConnectionInvalidProvider,
                    new Object[] {properties.getProperty("FMEPUBLISHERDATA", "JMS_URL")});
        } else if ((Object) e.getCause() instanceof JMSLookupException) {
            JMSLookupException lookupException = ((JMSLookupException) (Object) e.getCause());
            switch (lookupException.reason()) {
            case LookupReturnedReference:
                Object[] params = lookupException.objects();
                // Both params are placed into the message, so at least two are required; otherwise
                // the break leads to the generic fallback.
                if (params.length >= 2)
                    return messageLogger_.getMessageResourceString(kResFailedJmsObjectInstantiation,
                            new Object[] {params[0], params[1]});
                break;

            case LookupFailed:
                params = lookupException.objects();
                // At least one param is required for the lookup message; otherwise the break leads
                // to the generic fallback.
                if (params.length >= 1)
                    return messageLogger_.getMessageResourceString(kResFailedJmsObjectLookup, new Object[] {params[0]});
                break;
            }
        }

        messageLogger_.logStackTrace(e);
        return e.getLocalizedMessage();
    }

    @Override
    public FMEPublisherStatus onShutdown() {
        messageLogger_.inform(kResOnShutdown, new Object[0]);
        // Publications are detached from their servers before the servers are stopped.
        for (IFMEPublication publication : getPublicationsFromDict()) {
            removePublication(publication);
        }
        for (JMSServer server : servers_.values()) {
            server.stop();
        }
        return new FMEPublisherStatus(FMEPublisherStatus.Status.SUCCESS);
    }

    /**
     * Creates a server the first time a connection info is seen and caches it for every later
     * publication with equal settings.
     */
    private JMSServer getServer(JMSConnectionInfo connection) {
        JMSServer server = servers_.get(connection);
        if (server == null) {
            server = new JMSServer(connection, this, messageLogger_);
            servers_.put(connection, server);
        }
        return server;
    }

    /**
     * Only the password passes through decryptPassword; every other property goes to
     * JMSConnectionInfo.init as read. Errors from init propagate to the caller as
     * FMEServerException.
     */
    private JMSConnectionInfo configureConnectionInfo(IFMEPropertyAccessor properties)
            throws FMEServerException {
        JMSConnectionInfo connection = new JMSConnectionInfo();
        connection.init(properties.getProperty("FMEPUBLISHERDATA", "JMS_TYPE"),
                   properties.getProperty("FMEPUBLISHERDATA", "JMS_URL"),
                   properties.getProperty("FMEPUBLISHERDATA", "JMS_PROPERITES"),
                   properties.getProperty("FMEPUBLISHERDATA", "JMS_CONNECTION_FACTORY"),
                   properties.getProperty("FMEPUBLISHERDATA", "JMS_USERNAME"),
                   decryptPassword(properties.getProperty("FMEPUBLISHERDATA", "JMS_PASSWORD")));
        return connection;
    }

    /**
     * Example: JMS_DESTINATIONS "a,b" with assigned topics [t1] gives destinations [a, b] and
     * topics [t1]. The automation flag is copied from the publication.
     */
    private JMSClient.JMSMapping parseMapping(IFMEPublication configuration) {
        IFMEPropertyAccessor properties = configuration.getPropertyAccessor();
        String destinations = properties.getProperty("FMEPUBLISHERDATA", "JMS_DESTINATIONS");
        List<String> topics = configuration.getAssignedTopics();
        JMSClient.JMSMapping mapping = new JMSClient.JMSMapping();
        mapping.destinations_ = destinations == null
                ? Arrays.<String>asList() : Arrays.asList(destinations.split(","));
        mapping.topics_ = topics;
        mapping.useAutomationSchema_ = configuration.isAutomationComponent();
        return mapping;
    }
}
