/*
 * Runs an IMAP mail publisher. main passes a new instance to the inherited init as its own
 * listener. The lifecycle callbacks then read each publication's properties into an IMAPConfig and
 * hand it to one shared IMAPClient, which is started and stopped by publication name. onStartup
 * must run first because it creates that client, and configPublisher, addPublication and
 * removePublication call it without a null check. onTest builds the same IMAPConfig but only
 * validates it and opens one short-lived connection, leaving the running client untouched.
 */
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
import COM.elrolix.fmeserver.relay.plugin.imap.IMAPClient;
import COM.elrolix.fmeserver.relay.plugin.imap.IMAPConnectionUtility;
import COM.elrolix.fmeserver.sharedresource.FMESharedResourceClient;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.LogCallback;

import com.sun.mail.imap.IMAPStore;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.net.ssl.SSLHandshakeException;

public class FMEPublisherPluginIMAP extends FMEPublisherPluginBase implements IFMEPublisherListener,
        IUtilityConstants, IFMERelayConstants, IFMEPublisherPluginConstants, IFMEPublisherPluginIMAPConstants {
    /**
     * Holds one publication's settings and is filled only by configIMAPProperties. Port and poll
     * interval are parsed to numbers. Fetch option and filter type are forced to known values, and
     * the rest keep the raw property strings.
     */
    public class IMAPConfig {
        public String imapAccount = null;
        public String imapPassword = null;
        public String imapHost = null;
        public int imapPort;
        public String imapSecurity = null;
        public String verifySsl = null;
        public int imapPollInterval;
        public String imapFetchOption = null;
        public String filterType = null;
        public String imapSubjectFilter = null;
        public String path = null;
        public List<String> topicNames = null;
    }

    /**
     * Assigned in onStartup and null before that, so only onShutdown checks it for null.
     */
    private IMAPClient imapClient_ = null;

    /**
     * Any exception from construction or init is printed and the process exits with status 1, so a
     * failed start is visible to whatever launched it.
     */
    public static void main(String[] args) {
        try {
            FMEPublisherPluginIMAP publisher = new FMEPublisherPluginIMAP();
            publisher.init(args, publisher);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    @Override
    public FMEPublisherStatus onStartup(IFMEPublisherConfig configuration) {
        IFMEPublisher publisher = configuration.getPublisher();
        messageLogger_.inform(kResOnStartup, new Object[] { publisher.getName() });
        // Must exist before configPublisher runs, because configPublisher calls stopAll on it.
        imapClient_ = new IMAPClient(this);
        configPublisher(configuration);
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
        configPublisher(configuration);
        return new FMEPublisherStatus(FMEPublisherStatus.Status.SUCCESS);
    }

    /**
     * Test the publication configuration
     */
    @Override
    public FMEPublisherStatus onTest(IFMEPublication config) {
        IMAPConfig imapConfig;

        try {
            imapConfig = configIMAPProperties(config, LogCallback.noop(messageLogger_));
        } catch (FMEServerException e) {
            messageLogger_.logStackTrace(e);
            return invalidStatus(e.getLocalizedMessage());
        } catch (NumberFormatException e) {
            // A missing or non-numeric IMAP_PORT makes Integer.valueOf throw
            // NumberFormatException, which is reported as an invalid port.
            return invalidStatus(messageLogger_.getMessageResourceString(kResInvalidPort));
        }

        if (imapConfig.imapHost == null || imapConfig.imapHost.length() == 0) {
            return invalidStatus(messageLogger_.getMessageResourceString(kResInvalidHost));
        }
        // Negative ports were already replaced by 993 in configIMAPProperties, so the only value
        // this check can reject is 0.
        if (imapConfig.imapPort < 1) {
            return invalidStatus(messageLogger_.getMessageResourceString(kResInvalidPort));
        }
        if (imapConfig.imapAccount == null || imapConfig.imapAccount.length() == 0) {
            return invalidStatus(messageLogger_.getMessageResourceString(kResInvalidAccount));
        }
        if (imapConfig.imapPassword == null || imapConfig.imapPassword.length() == 0) {
            return invalidStatus(messageLogger_.getMessageResourceString(kResInvalidPassword));
        }
        // An empty path skips the check. A non-empty path must resolve as a shared resource path
        // or the test fails.
        if (!imapConfig.path.isEmpty()) {
            try {
                FMESharedResourceClient.getSharedResourcePath(imapConfig.path);
            } catch (FMEServerException e) {
                return invalidStatus(messageLogger_.getMessageResourceString(kResInvalidDownloadPath));
            }
        }

        IMAPStore store = null;
        try {
            // Both timeouts are in milliseconds (10 seconds). They are written into the JVM-wide
            // system properties, so they stay set after the test returns.
            Properties prop = System.getProperties();
            prop.setProperty("mail.imap.connectiontimeout", "10000");
            prop.setProperty("mail.imap.timeout", "10000");
            store = IMAPConnectionUtility.setConnectionDetails(imapConfig, prop);
            // Only connecting is tested. The finally block closes the store whether connect
            // succeeded or not, and ignores close errors so they cannot turn a passing test into a
            // failure.
            store.connect(imapConfig.imapHost, imapConfig.imapPort, imapConfig.imapAccount, imapConfig.imapPassword);
        } catch (Exception e) {
            messageLogger_.logStackTrace(e);
            return invalidStatus(parseErrorMessage(e));
        } finally {
            try {
                if (store != null) {
                    store.close();
                }
            } catch (Exception e) {
                // NO-OP
            }
        }

        return validStatus();
    }

    /**
     * Maps connection failures to resource messages; anything unmatched falls back to the
     * exception's own localized message.
     */
    private String parseErrorMessage(Exception e) {
        // Checked before MessagingException because AuthenticationFailedException is a subclass of
        // it and would otherwise be caught by the broader branch.
        if (e instanceof AuthenticationFailedException) {
            return messageLogger_.getMessageResourceString(kResInvalidCredentials);
        } else if (e instanceof MessagingException) {
            MessagingException me = (MessagingException) e;
            if (me.getNextException() instanceof UnknownHostException) {
                return messageLogger_.getMessageResourceString(kResUnknownHost) + " " + e.getLocalizedMessage();
            } else if (me.getNextException() instanceof SocketTimeoutException) {
                return messageLogger_.getMessageResourceString(kResSocketTimeout);
            } else if (me.getNextException() instanceof SSLHandshakeException) {
                return messageLogger_.getMessageResourceString(kResSslHandshakeError);
            } else if (me.getNextException() instanceof IOException) {
                return messageLogger_.getMessageResourceString(kResSocketTimeout);
            }
        }

        return e.getLocalizedMessage();
    }

    @Override
    public FMEPublisherStatus onShutdown() {
        messageLogger_.inform(kResOnShutdown, new Object[0]);
        if (imapClient_ != null) {
            imapClient_.stopAll();
        }
        return new FMEPublisherStatus(FMEPublisherStatus.Status.SUCCESS);
    }

    /**
     * Performs a full reconfiguration. It stops every running poller and clears the base-class
     * dictionaries before re-adding each publication in the supplied config, so publications
     * absent from it no longer run.
     */
    private void configPublisher(IFMEPublisherConfig publisherConfig) {
        messageLogger_.inform(kResOnConfigure, new Object[] { publisherConfig.getPublisher().getName() });

        imapClient_.stopAll();
        clearPublicationDicts();

        List<IFMEPublication> publications = publisherConfig.getPublications();
        for (IFMEPublication publication : publications) {
            addPublication(publication);
        }
    }

    /**
     * Properties are parsed first, so a publication whose config throws is only logged as ignored.
     * It never reaches the dictionaries, the log-callback list or the client.
     */
    private void addPublication(IFMEPublication publication) {
        messageLogger_.inform(kResOnAddPublication, new Object[] { publication.getName() });

        LogCallback logger = createLogCallback(publication);
        try {
            IMAPConfig imapConfig = configIMAPProperties(publication, logger);
            addPublicationToDicts(publication);
            addLogCallback(publication, logger);
            imapClient_.start(imapConfig, publication.getName(), logger, publication.isAutomationComponent());
        } catch (FMEServerException e) {
            logger.logStackTrace(e);
            logger.warn(kResPublicationIgnored, new Object[] { e.getLocalizedMessage() });
        } catch (NumberFormatException e) {
            logger.warn(kResPublicationIgnored, new Object[] { e.getLocalizedMessage() });
        }
    }

    private void removePublication(IFMEPublication publication) {
        removeLogCallback(publication);

        messageLogger_.inform(kResOnRemovePublication, new Object[] { publication.getName() });
        removePublicationFromDict(publication);
        imapClient_.stop(publication.getName());
    }
    
    /**
     * Reads every setting from the FMEPUBLISHERDATA section. Invalid fetch option, filter type and
     * negative port are replaced with a warning through the given logger rather than thrown. A
     * missing or non-numeric port still throws NumberFormatException to the caller.
     */
    private IMAPConfig configIMAPProperties(IFMEPublication config, LogCallback logger)
            throws FMEServerException {
        IMAPConfig imapConfig = new IMAPConfig();

        imapConfig.topicNames = config.getAssignedTopics();

        IFMEPropertyAccessor propAcc = config.getPropertyAccessor();
        imapConfig.imapAccount = propAcc.getProperty("FMEPUBLISHERDATA", "IMAP_ACCOUNT");
        imapConfig.imapPassword = decryptPassword(propAcc.getProperty("FMEPUBLISHERDATA", "IMAP_PASSWORD"));
        imapConfig.imapHost = propAcc.getProperty("FMEPUBLISHERDATA", "IMAP_SERVER");
        imapConfig.imapSecurity = propAcc.getProperty("FMEPUBLISHERDATA", "IMAP_SECURITY");
        imapConfig.verifySsl = propAcc.getProperty("FMEPUBLISHERDATA", "IMAP_VERIFYSSL");

        Integer port = Integer.valueOf(propAcc.getProperty("FMEPUBLISHERDATA", "IMAP_PORT"));
        // Example: IMAP_PORT "-1" is logged and becomes 993, while "0" passes through unchanged.
        if (port < 0) {
            logger.warn(kResPortNotValid, new Object[] { port });
            port = 993;
        }
        imapConfig.imapPort = port;

        // Parsing is delegated to Utility; the two callbacks only route its warnings about a
        // too-frequent or non-integer interval to this publication's logger.
        imapConfig.imapPollInterval = Utility.toPollIntervalInSeconds(
                propAcc.getProperty("FMEPUBLISHERDATA", "POLL_INTERVAL"),
                s -> logger.warn(kResFrequentPollInterval, new Object[] { s }),
                s -> logger.warn(kResIntegerForInterval, new Object[] { s })
            );

        String fetchOpt = propAcc.getProperty("FMEPUBLISHERDATA", "FETCH_OPTION");
        // The comparison is case-sensitive, so "new" is not accepted and becomes "NEW" after a
        // warning.
        if (!fetchOpt.equals("NEW") && !fetchOpt.equals("UNREAD")) {
            logger.warn(kResFetchOption, new Object[] { fetchOpt });
            fetchOpt = "NEW";
        }
        imapConfig.imapFetchOption = fetchOpt;

        String filterType = propAcc.getProperty("FMEPUBLISHERDATA", "FILTER_TYPE");
        // Same rule as the fetch option: anything other than exactly "Simple" or "Regex" becomes
        // "Simple".
        if (!filterType.equals("Simple") && !filterType.equals("Regex")) {
            logger.warn(kResFilterType, new Object[] { filterType });
            filterType = "Simple";
        }
        imapConfig.filterType = filterType;

        imapConfig.imapSubjectFilter = propAcc.getProperty("FMEPUBLISHERDATA", "SUBJECT_FILTER");
        imapConfig.path = propAcc.getProperty("FMEPUBLISHERDATA", "ATTACHMENT_PATH");

        return imapConfig;
    }
}
