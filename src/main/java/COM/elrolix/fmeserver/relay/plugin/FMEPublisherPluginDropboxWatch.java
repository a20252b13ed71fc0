package COM.elrolix.fmeserver.relay.plugin;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.relay.IFMEPublication;
import COM.elrolix.fmeserver.api.relay.IFMEPublisher;
import COM.elrolix.fmeserver.api.relay.IFMERelay;
import COM.elrolix.fmeserver.api.relay.IFMERelayConstants;
import COM.elrolix.fmeserver.api.relay.publisher.FMEPublisherStatus;
import COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherConfig;
import COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherListener;
import COM.elrolix.fmeserver.plugin.FMEPublisherPluginBase;
import COM.elrolix.fmeserver.plugin.IFMEPublisherPluginConstants;
import COM.elrolix.fmeserver.plugin.dropbox.Dropbox;
import COM.elrolix.fmeserver.plugin.dropbox.FMEDropboxException;
import COM.elrolix.fmeserver.plugin.dropbox.IDropboxClient;
import COM.elrolix.fmeserver.plugin.util.ServerLogger;
import COM.elrolix.fmeserver.relay.plugin.dropboxwatch.DropboxWatchConfig;
import COM.elrolix.fmeserver.relay.plugin.dropboxwatch.DropboxWatchServer;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.LogCallback;

/**
 * Publisher plugin that watches a Dropbox path per publication through one DropboxWatchServer,
 * with every client using the proxy settings from the configuration.
 */
public class FMEPublisherPluginDropboxWatch extends FMEPublisherPluginBase
        implements IFMEPublisherListener, IUtilityConstants, IFMERelayConstants,
        IFMEPublisherPluginConstants, IFMEPublisherPluginDropboxWatchConstants {
    private DropboxWatchServer dropboxWatchServer_ = null;

    public static void main(String[] args) {
        try {
            /* create and initialize a Dropbox Watch publisher plugin object */
            FMEPublisherPluginDropboxWatch publisher = new FMEPublisherPluginDropboxWatch();
            // The plugin passes itself as the listener. A failed init exits with status 1.
            publisher.init(args, publisher);
        } catch (Exception e) {
            /* something wrong, print its stack trace and exit */
            e.printStackTrace();
            System.exit(1);
        }
    }

    @Override
    public FMEPublisherStatus onStartup(IFMEPublisherConfig configuration) {
        /* get the publisher information from the configuration object and print
         * out a startup message */
        IFMEPublisher publisher = configuration.getPublisher();
        messageLogger_.inform(kResOnStartup, publisher.getName());
        // Proxy settings are stored before the server starts any watch, because addPublication
        // passes getProxyConfig() to each start.
        setProxyConfig(configuration.getProxyConfig());

        // Created before configPublisher, which calls it without a null check.
        dropboxWatchServer_ = new DropboxWatchServer(this);

        /* configure the publisher to let configurations take effect */
        configPublisher(configuration);

        return new FMEPublisherStatus(FMEPublisherStatus.Status.SUCCESS);
    }

    @Override
    public FMEPublisherStatus onRelay(IFMERelay relay) {
        // Do nothing and return success
        return new FMEPublisherStatus(FMEPublisherStatus.Status.SUCCESS);
    }

    @Override
    public FMEPublisherStatus onTest(IFMEPublication publication) {
        // Configure Dropbox properties
        DropboxWatchConfig dropboxWatchConfig;
        try {
            // A configuration error is logged and returned as invalid before any Dropbox client is
            // built.
            dropboxWatchConfig = configDropboxProperties(publication);
        } catch (FMEServerException e) {
            messageLogger_.error(e.getLocalizedMessage());
            return invalidStatus(e.getLocalizedMessage());
        }

        // Setup the dropbox client
        ServerLogger logger = new ServerLogger(messageLogger_);
        IDropboxClient client = Dropbox.createClient(logger, dropboxWatchConfig.getAccessToken(), getProxyConfig());

        // Check account
        try {
            // The account is checked first, so a bad token reports 801010 rather than a path
            // error.
            client.checkAccountInfo();
        } catch (FMEDropboxException e) {
            String errorMsg = messageLogger_.getMessageResourceString(kResInvalidAccessToken);
            messageLogger_.error(errorMsg);
            return invalidStatus(errorMsg);
        }

        // Check path
        try {
            // A missing path (801006) and a failed lookup (801011) give separate messages. The
            // lookup failure also carries the cause.
            if (!client.fileExists(dropboxWatchConfig.getPathToWatch())) {
                String errorMsg =
                        messageLogger_.getMessageResourceString(kResPathNotFound, dropboxWatchConfig.getPathToWatch());
                messageLogger_.error(errorMsg);
                return invalidStatus(errorMsg);
            }
        } catch (FMEDropboxException e) {
            String errorMsg = messageLogger_.getMessageResourceString(kResUnknownPathIssue, dropboxWatchConfig.getPathToWatch(),
                    e.getLocalizedMessage());
            messageLogger_.error(errorMsg);
            return invalidStatus(errorMsg);
        }

        return validStatus();
    }

    @Override
    public FMEPublisherStatus onShutdown() {
        messageLogger_.inform(kResOnShutdown);

        if (dropboxWatchServer_ != null) {
            // Only the watches are stopped. No server shutdown call is made here.
            dropboxWatchServer_.stopAll();
        }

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
        // The proxy is replaced before the publications restart, so the restarted watches pick up
        // the new settings.
        setProxyConfig(configuration.getProxyConfig());
        configPublisher(configuration);

        return new FMEPublisherStatus(FMEPublisherStatus.Status.SUCCESS);
    }

    /**
     * Configures publisher.
     * It first stops all running publications and cleans the dictionaries.
     * It then reads in the publications and starts each of them.
     *
     * @param publisherConfig the publisher configuration object reference
     */
    private void configPublisher(IFMEPublisherConfig publisherConfig) {

        messageLogger_.inform(kResOnConfigure, publisherConfig.getPublisher().getName());

        /* stop all running publications */
        dropboxWatchServer_.stopAll();

        /* clear all publications from dictionaries */
        clearPublicationDicts();

        /* re-read the publications read from Relay configuration file */
        for (IFMEPublication publication : publisherConfig.getPublications()) {
            // Every publication is restarted from scratch, because the watches were all stopped
            // just above.
            addPublication(publication);
        }
    }

    /**
     * Configures the publication, adds it to all dictionaries and starts
     * the running publication.
     *
     * @param publication the publication to be configured
     */
    private void addPublication(IFMEPublication publication) {

        messageLogger_.inform(kResOnAddPublication, publication.getName());

        LogCallback logger = createLogCallback(publication);

        /* configure the publication and start it */
        try {
            // If configuration throws, the publication is neither registered nor started, and only
            // a warning plus stack trace is logged.
            DropboxWatchConfig dropboxWatchConfig = configDropboxProperties(publication);

            /* add publication to various dictionaries */
            addPublicationToDicts(publication);
            addLogCallback(publication, logger);

            dropboxWatchServer_.start(publication.getName(), dropboxWatchConfig, logger,
                    publication.isAutomationComponent(), getProxyConfig());
        } catch (FMEServerException e) {
            logger.warn(kResErrorOccurred, e.getLocalizedMessage());
            logger.logStackTrace(e);
        }
    }

    /**
     * Removes a publication from all dictionaries.
     *
     * @param publication the publication to be removed
     */
    private void removePublication(IFMEPublication publication) {

        removeLogCallback(publication);

        messageLogger_.inform(kResOnRemovePublication, publication.getName());

        /* remove the publication from the dictionaries */
        removePublicationFromDict(publication);

        /* stop the running publication */
        dropboxWatchServer_.stop(publication.getName());
    }

    /**
     * Reads Dropbox related properties of the publication into a new configuration.
     *
     * @param config the publication
     */
    private DropboxWatchConfig configDropboxProperties(IFMEPublication config) throws FMEServerException {
        // Reads the encrypted access token and normalizes the path. Example: "//data/in/" becomes
        // "/data/in", "///" becomes "/", and "" stays "".
        IFMEPropertyAccessor propertyAccessor = config.getPropertyAccessor();

        // Get the access token
        String accessToken = decryptPassword(propertyAccessor.getProperty("FMEPUBLISHERDATA", "DROPBOXWATCH_ACCESSTOKEN"));

        // Get the path to watch
        String path = propertyAccessor.getProperty("FMEPUBLISHERDATA", "DROPBOXWATCH_PATH");

        // If the path is not empty then strip all leading and trailing "/" then add a single leading "/"
        // If the path is an empty string then leave it as an empty string
        if (!path.matches("")) {
            // matches("") is true only for the empty string, so this block runs for any non-empty
            // path.
            path = path.replaceFirst("^/+", "");
            path = path.replaceFirst("/+$", "");

            if (!path.matches("")) {
                // String is not empty so add a single leading "/"
                path = "/" + path;
            } else {
                // String is empty so Dropbox uses "/" for the root so set the string to that
                path = "/";
            }
        }

        // Get if the watch should be recursive
        String recursive = propertyAccessor.getProperty("FMEPUBLISHERDATA", "DROPBOXWATCH_RECURSIVE");
        // Only a case-insensitive "Yes" enables recursion. Null means false.
        boolean recursiveBool = (recursive != null) && (recursive.equalsIgnoreCase("Yes"));

        // Get the file filter
        String filter = propertyAccessor.getProperty("FMEPUBLISHERDATA", "DROPBOXWATCH_FILTER");

        // Create a DropboxWatchConfig instance
        return new DropboxWatchConfig(accessToken, path, recursiveBool, filter, config.getAssignedTopics());
    }
}
