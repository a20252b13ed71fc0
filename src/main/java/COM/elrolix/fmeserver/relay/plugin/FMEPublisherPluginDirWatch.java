package COM.elrolix.fmeserver.relay.plugin;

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
import COM.elrolix.fmeserver.relay.plugin.dirwatch.DirWatchConfig;
import COM.elrolix.fmeserver.relay.plugin.dirwatch.DirWatchServer;
import COM.elrolix.fmeserver.sharedresource.FMESharedResourceClient;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.LogCallback;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Publisher plugin that keeps one directory watch per publication that resolves to a usable path,
 * all run by a single DirWatchServer.
 */
public class FMEPublisherPluginDirWatch extends FMEPublisherPluginBase
        implements IFMEPublisherListener, IUtilityConstants, IFMERelayConstants,
        IFMEPublisherPluginConstants, IFMEPublisherPluginDirWatchConstants {
    private DirWatchServer dirWatchServer_ = null;

    /**
     * Entry point; the plugin passes itself to init as the listener, so the onXxx callbacks below
     * receive the publisher events.
     */
    public static void main(String[] args) {
        try {
            /* create and initialize a Directory Watch publisher plugin object */
            FMEPublisherPluginDirWatch publisher = new FMEPublisherPluginDirWatch();

            publisher.init(args, publisher);
        } catch (Exception e) {
            /* something wrong, print its stack trace and exit */
            e.printStackTrace();
            // A failed start ends the process with status 1 rather than leaving a plugin with no
            // listener running.
            System.exit(1);
        }
    }

    @Override
    public FMEPublisherStatus onStartup(IFMEPublisherConfig configuration) {
        /* get the publisher information from the configuration object and print
         * out a startup message */
        IFMEPublisher publisher = configuration.getPublisher();
        messageLogger_.inform(kResOnStartup, publisher.getName());

        // Created before configPublisher, because configPublisher and addPublication call it
        // without a null check.
        dirWatchServer_ = new DirWatchServer(this);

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
    public FMEPublisherStatus onAddPublication(IFMEPublication publication) {
        /* add the publication to the dictionaries */
        addPublication(publication);

        return new FMEPublisherStatus(FMEPublisherStatus.Status.SUCCESS);
    }

    @Override
    public FMEPublisherStatus onRemovePublication(IFMEPublication publication) {
        /* remove the publication from the dictionaries */
        removePublication(publication);

        return new FMEPublisherStatus(FMEPublisherStatus.Status.SUCCESS);
    }

    @Override
    public FMEPublisherStatus onConfigure(IFMEPublisherConfig configuration) {
        /* re-configure the publisher, and thus restart all directory watches */
        configPublisher(configuration);

        return new FMEPublisherStatus(FMEPublisherStatus.Status.SUCCESS);
    }

    @Override
    public FMEPublisherStatus onTest(IFMEPublication publication) {
        // Validation only: nothing is registered or started. Any exception, including one thrown
        // while reading properties, becomes an invalid status with its message.
        try {
            /* configure properties */
            DirWatchConfig config = configDirWatchProperties(publication, LogCallback.noop(this.messageLogger_));
            /* check configuration properties */
            if (config == null || config.getPath() == null || config.getPath().toString().length() == 0) {
                return invalidStatus(messageLogger_.getMessageResourceString(kResInvalidPath));
            }
            if (!Files.exists(config.getPath())) {
                return invalidStatus(messageLogger_.getMessageResourceString(kResPathDoesNotExist, config.getPath()));
            }
        } catch (Exception e) {
            return invalidStatus(e.getLocalizedMessage());
        }
        return validStatus();
    }

    @Override
    public FMEPublisherStatus onShutdown() {
        messageLogger_.inform(kResOnShutdown);

        // shutdown the directory watcher
        if (dirWatchServer_ != null) {
            // Watches are stopped before the server itself is shut down.
            dirWatchServer_.stopAll();
            dirWatchServer_.shutdown();
        }

        return new FMEPublisherStatus(FMEPublisherStatus.Status.SUCCESS);
    }

    /**
     * Configures publisher. It first stops all watches and cleans the dictionaries.
     * It then reads in the publications and starts watching for each of them.
     *
     * @param publisherConfig the publisher configuration object reference
     */
    private void configPublisher(IFMEPublisherConfig publisherConfig) {
        messageLogger_.inform(kResOnConfigure, publisherConfig.getPublisher().getName());

        // Stops every current watch before clearing the dictionaries, so a publication missing
        // from the new configuration does not keep running.
        dirWatchServer_.stopAll();

        clearPublicationDicts();

        /* read in publications read from Relay configuration file */
        List<IFMEPublication> publications = publisherConfig.getPublications();
        for (IFMEPublication publication : publications) {
            addPublication(publication);
        }
    }

    /**
     * Adds a publication to all dictionaries.
     *
     * @param publication the publication to be added
     */
    private void addPublication(IFMEPublication publication) {
        messageLogger_.inform(kResOnAddPublication, publication.getName());

        /* configure directory watch related properties */
        LogCallback logger = createLogCallback(publication);
        DirWatchConfig dirWatchConfig = configDirWatchProperties(publication, logger);
        // An unresolvable path leaves the publication out of every dictionary and unwatched. The
        // warning has already gone to its logger.
        if (dirWatchConfig == null) {
            // Failed to configure the publication. Do nothing.
            return;
        }

        /* add publication to various dictionaries */
        addPublicationToDicts(publication);
        addLogCallback(publication, logger);

        // Start watching
        dirWatchServer_.start(publication.getName(), dirWatchConfig, logger, publication.isAutomationComponent());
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

        // Stop watching
        dirWatchServer_.stop(publication.getName());
    }


    /**
     * Reads DirWatch related properties of the publication into a new configuration.
     * Returns null if the path to watch cannot be resolved.
     *
     * @param publication the publication
     * @param logger the logger for warnings
     */
    private DirWatchConfig configDirWatchProperties(IFMEPublication publication, LogCallback logger) {
        IFMEPropertyAccessor propAcc = publication.getPropertyAccessor();
        // Get the directory to watch
        String dirWatchPath = propAcc.getProperty("FMEPUBLISHERDATA", "DIRWATCH_PATH");

        // Get if the watch should be recursive
        String dirWatchRecursive = propAcc.getProperty("FMEPUBLISHERDATA", "DIRWATCH_RECURSIVE");
        // Only a case-insensitive "Yes" turns recursion on. Null or any other value means false.
        boolean recursive = ((dirWatchRecursive != null) && dirWatchRecursive.equalsIgnoreCase("Yes"));

        // Get if the watch should include the folder
        String dirWatchFolder = propAcc.getProperty("FMEPUBLISHERDATA", "DIRWATCH_INCLUDEFOLDER");
        boolean includeFolder = ((dirWatchFolder != null) && dirWatchFolder.equalsIgnoreCase("Yes"));

        // Get the file filter
        String dirWatchFilter = propAcc.getProperty("FMEPUBLISHERDATA", "DIRWATCH_FILTER");
        // A missing filter becomes an empty string, so DirWatchConfig never gets a null filter.
        if (dirWatchFilter == null) {
            dirWatchFilter = "";
        }

        // Get the poll interval
        String pollIntervalValue = propAcc.getProperty("FMEPUBLISHERDATA", "DIRWATCH_POLLINTERVAL");
        int pollInterval = Utility.toPollIntervalInSeconds(pollIntervalValue, s ->
                logger.warn(kResFrequentPollInterval, s), s ->
                logger.warn(kResInvalidPollInterval, s));

        DirWatchConfig dwConfig;

        // Create a DirWatchConfig instance
        try {
            // Both a null result and an exception give a null config with warning 801005. A null
            // property is logged as the text "null".
            Path path = FMESharedResourceClient.buildSharedResourcePath(dirWatchPath);

            if (path == null) {
                dwConfig = null;
                logger.warn(kResPublicationIgnored, dirWatchPath != null ? dirWatchPath : "null");
            } else {
                dwConfig = new DirWatchConfig(publication.getName(), path, recursive, dirWatchFilter,
                        publication.getAssignedTopics(), pollInterval, includeFolder);
            }
        } catch (Exception e) {
            dwConfig = null;
            logger.warn(kResPublicationIgnored, dirWatchPath != null ? dirWatchPath : "null");
        }

        return dwConfig;
    }
}
