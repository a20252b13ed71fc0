package COM.elrolix.fmeserver.relay.plugin;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.relay.FMEPublicationStatus;
import COM.elrolix.fmeserver.api.relay.IFMEPublication;
import COM.elrolix.fmeserver.api.relay.IFMEPublicationStatus;
import COM.elrolix.fmeserver.api.relay.IFMEPublisher;
import COM.elrolix.fmeserver.api.relay.IFMERelay;
import COM.elrolix.fmeserver.api.relay.IFMERelayConstants;
import COM.elrolix.fmeserver.api.relay.publisher.FMEPublisherStatus;
import COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherConfig;
import COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherListener;
import COM.elrolix.fmeserver.plugin.FMEPublisherPluginBase;
import COM.elrolix.fmeserver.plugin.IFMEPublisherPluginConstants;
import COM.elrolix.fmeserver.relay.plugin.email.EmailConfig;
import COM.elrolix.fmeserver.relay.plugin.email.EmailServer;
import COM.elrolix.fmeserver.sharedresource.FMESharedResourceClient;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.LogCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.lang.StringUtils;

/**
 * Provides relay plugin which provides email service for incoming messages.
 * Email receiving is farmed out to an email server, which listens on the
 * configured SMTP port (25 by default); incoming messages are relayed to the
 * topics of the matching publication.
 */
public class FMEPublisherPluginEmail extends FMEPublisherPluginBase
        implements IFMEPublisherListener, IUtilityConstants, IFMERelayConstants,
        IFMEPublisherPluginConstants, IFMEPublisherPluginEmailConstants {

    /** email server */
    private EmailServer emailServer_;

    /** configuration parameters */
    private static final String kConfSmtpPort = "SMTP_PORT";

    public static void main(String[] args) {
        try {
            // create and initialize an Email publisher plugin object
            FMEPublisherPluginEmail publisher = new FMEPublisherPluginEmail();

            publisher.init(args, publisher);
        } catch (Exception e) {
            // something wrong, Print its stack trace and exit
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Reads in relay config file to get integer value for a property.
     *
     * @param property the property name
     * @param defaultValue the default value in case of error
     * @return the integer property if found, default value otherwise
     */
    private int getIntegerProperty(String property, int defaultValue) {
        int value = 0;
        try {
            // A missing or non-numeric SMTP_PORT falls back to the default with warning 801007.
            value = Integer.parseInt(configFile_.getProperty(kConfSmtpPort));
        } catch (NumberFormatException e) {
            // property not found or not an integer, so use the default value
            messageLogger_.warn(kResUsingDefaultValue, property, defaultValue);
            value = defaultValue;
        }

        return value;
    }


    /**
     * Uses relay config file to read the SMTP port and start an email server
     * listening on it, then configures itself with the given configuration.
     *
     * @param configuration publisher configuration object
     * @return the plugin status
     */
    @Override
    public FMEPublisherStatus onStartup(IFMEPublisherConfig configuration) {
        // get the publisher information and print out a startup message
        IFMEPublisher publisher = configuration.getPublisher();
        messageLogger_.inform(kResOnStartup, publisher.getName());

        // read any properties from relay config file
        int smtpPort = getIntegerProperty(kConfSmtpPort, 25);

        // A failure to create the server or to load the publications becomes an ERROR status
        // instead of an exception.
        try {
            // create an email server at a given port
            messageLogger_.inform(kResOnServerStartup, smtpPort);
            emailServer_ = new EmailServer(this, smtpPort, emailConfigDict_, messageLogger_);

            messageLogger_.inform(kResSucceededServerStartup);

            // configure the server with the publisher configurations
            configPublisher(configuration);

        } catch (Exception e) {
            messageLogger_.error(kResFailedServerStartup, e.getLocalizedMessage());
            return new FMEPublisherStatus(FMEPublisherStatus.Status.ERROR, e.getLocalizedMessage());
        }

        return new FMEPublisherStatus(FMEPublisherStatus.Status.SUCCESS);
    }

    /**
     * Notifies relay of each message coming in from email received by the email
     * server, by extracting publication name from the message, submits the
     * message to all topics.
     *
     * @param relay the relay object
     * @return the publisher status
     */
    @Override
    public FMEPublisherStatus onRelay(IFMERelay relay) {
        // extract the publication name from the message
        Map<String, String> message = relay.getMessage();
        // Removing the key means the routing name is not forwarded to the topics along with the
        // rest of the message.
        String publicationName = message.remove("__publication_name__");

        // find the subscribed topics for the given publication
        IFMEPublication publication = getPublicationFromDict(publicationName);
        // A message for an unknown publication is dropped, and success is still returned.
        if (publication != null) {
            try {
                // notify all topics about the message
                submitNotification(publication.getAssignedTopics(), message);
            } catch (FMEServerException e) {
                // A failed submit is reported against the publication, while the relay still gets
                // success.
                submitFailureNotification(publicationName, e.getLocalizedMessage());
            }
        }

        return new FMEPublisherStatus(FMEPublisherStatus.Status.SUCCESS);
    }

    /**
     * Calls this.addPublication to add a publication to each dictionary.
     *
     * @param publication the publication added to relay
     * @return the status
     */
    @Override
    public FMEPublisherStatus onAddPublication(IFMEPublication publication) {
        addPublication(publication);
        return new FMEPublisherStatus(FMEPublisherStatus.Status.SUCCESS);
    }

    /**
     * Calls this.removePublication to remove a publication from each dictionary.
     *
     * @param publication the removed publication
     * @return the publisher status
     */
    @Override
    public FMEPublisherStatus onRemovePublication(IFMEPublication publication) {
        removePublication(publication);
        return new FMEPublisherStatus(FMEPublisherStatus.Status.SUCCESS);
    }

    /**
     * Calls this.configPublisher to re-configure the publisher with new publications.
     *
     * @param configuration the publisher configuration object
     * @return the publisher status
     */
    @Override
    public FMEPublisherStatus onConfigure(IFMEPublisherConfig configuration) {
        configPublisher(configuration);
        return new FMEPublisherStatus(FMEPublisherStatus.Status.SUCCESS);
    }

    @Override
    public FMEPublisherStatus onTest(IFMEPublication publication) {
        // configure email properties
        EmailConfig config = configEmailProperties(publication, LogCallback.noop(messageLogger_));

        // check configuration properties
        if (StringUtils.isEmpty(config.emailUser)) {
            // Checked before isValidUserName, so a null or empty user gives 801006 rather than
            // reaching contains.
            return invalidStatus(messageLogger_.getMessageResourceString(kResInvalidEmailUser));
        }

        if (!isValidUserName(config.emailUser)) {
            return invalidStatus(messageLogger_.getMessageResourceString(kResInvalidEmailUser));
        }

        // When an attachment path is given, it must resolve as a shared resource. A failure
        // reports 801015.
        if (!config.attachmentPath.isEmpty()) {
            try {
                FMESharedResourceClient.getSharedResourcePath(config.attachmentPath);
            } catch (FMEServerException e) {
                return invalidStatus(messageLogger_.getMessageResourceString(kResInvalidDownloadPath));
            }
        }
        return validStatus();
    }

    /**
     * Keyed by lower-cased EMAIL_USER. Each value is a list, because several publications may
     * share one user. The field is final, so the map handed to the EmailServer at startup is the
     * one that is cleared and refilled here.
     */
    private final Map<String,List<EmailConfig>> emailConfigDict_ =new ConcurrentHashMap<>();

    /**
     * Stops the email server and clears all dictionaries.
     *
     * @return the publisher status
     */
    @Override
    public FMEPublisherStatus onShutdown() {
        // print a shutdown message, clear all mappings and email server
        messageLogger_.inform(kResOnShutdown);
        // Cleared before the server shuts down, so no publication can be matched while the
        // shutdown is running.
        emailConfigDict_.clear();
        if (emailServer_ != null) {
            // stop the email server
            emailServer_.shutdown();
        }

        return new FMEPublisherStatus(FMEPublisherStatus.Status.SUCCESS);
    }

    /**
     * Clears all mappings, and add every publication from relay's configuration
     * by calling this.addPublication(publication).
     *
     * @param publisherConfig the publisher configuration object
     */
    private void configPublisher(IFMEPublisherConfig publisherConfig) {
        messageLogger_.inform(kResOnConfigure, publisherConfig.getPublisher().getName());

        // clear all maps
        emailConfigDict_.clear();
        // Both maps are emptied even when the new configuration has no publications, so an empty
        // config removes all mappings.
        clearPublicationDicts();

        // re-read the publications from the configuration
        List<IFMEPublication> publications = publisherConfig.getPublications();

        if (publications.size() <= 0) {
            return;
        }

        for (IFMEPublication publication : publications) {
            addPublication(publication);
        }
    }

    /**
     * Adds a publication to all dictionaries.
     *
     * @param publication the added publication
     */
    private void addPublication(IFMEPublication publication) {
        messageLogger_.inform(kResOnAddPublication, publication.getName());

        // configure email properties
        LogCallback logger = createLogCallback(publication);
        EmailConfig emailConfig = configEmailProperties(publication, logger);

        // store the email configuration under the lower-cased email user in the emailConfigDict_ dictionary
        String userName = getLowerUser(publication);
        // The lookup is case-insensitive, because the key is lower-cased. A second publication
        // with the same user is appended, not replacing the first.
        emailConfigDict_.computeIfAbsent(userName, it-> new ArrayList<>()).add(emailConfig);


        // add a mapping from publication to its topic name
        addPublicationToDicts(publication);
        addLogCallback(publication, logger);
        // publication status
        setStatus(publication.getName(), new FMEPublicationStatus(IFMEPublicationStatus.Type.Valid));

        logger.inform(kResConfigureEmailAcct, emailConfig.emailUser);
    }

    private static String getLowerUser(IFMEPublication publication) {
        return publication
                .getPropertyAccessor().getProperty("FMEPUBLISHERDATA", "EMAIL_USER").toLowerCase();
    }

    /**
     * Removes a publication from all dictionaries.
     *
     * @param publication the removed publication
     */
    private void removePublication(IFMEPublication publication) {

        removeLogCallback(publication);

        messageLogger_.inform(kResOnRemovePublication, publication.getName());

        // Get the user name before erasing it from the hashmap
        String userName = getLowerUser(publication);

        // Only the entry for this publication is removed, so other publications sharing the user
        // stay. An unknown user is a no-op on the empty list. The key itself is never removed,
        // even when its list ends up empty.
        emailConfigDict_.getOrDefault(userName, Collections.emptyList()).removeIf(it-> it.publicationName.equals(publication.getName()));

        // Now remove the publication from the dictionary
        removePublicationFromDict(publication);
    }

    /**
     * Configures email related properties for the given publication, including
     * publication name, email user, topic names, attachment path, automation
     * schema use and logger.
     *
     * @param publication the publication used to be configured
     * @param logger the logger for the publication
     * @return an object of EmailConfig with config values
     */
    private EmailConfig configEmailProperties(IFMEPublication publication, LogCallback logger) {

        IFMEPropertyAccessor propMgr =publication.getPropertyAccessor();

        // configure all properties
        EmailConfig emailConfig = new EmailConfig();
        emailConfig.publicationName = publication.getName();
        emailConfig.emailUser = propMgr.getProperty("FMEPUBLISHERDATA", "EMAIL_USER");
        emailConfig.topicNames = publication.getAssignedTopics();
        emailConfig.attachmentPath = propMgr.getProperty("FMEPUBLISHERDATA", "EMAIL_ATTACHMENT_PATH");
        emailConfig.useAutomationSchema =publication.isAutomationComponent();
        emailConfig.logger = logger;
        return emailConfig;
    }

    /**
     * Validates the provided username: it must not contain "@" and must form a
     * valid address with a local domain.
     *
     * @param username the user name string
     * @return valid or not
     */
    private boolean isValidUserName(final String username) {
        // The user must be a bare local part. Any "@" is rejected before parsing.
        if (username.contains("@")) {
            return false;
        }

        try {
            // Appending "@localhost" lets the strict parser check only the user part. For example,
            // "jobs" is tested as "jobs@localhost".
            InternetAddress addr = new InternetAddress(username + "@localhost", true);
            addr.validate();
            return true;
        } catch (AddressException e) {
            return false;
        }
    }
}
