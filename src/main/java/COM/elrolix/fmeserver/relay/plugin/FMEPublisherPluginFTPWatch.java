/*
 * Watches FTP servers on behalf of publications. Each publication's properties become an
 * FTPWatchConfig, which is started on one shared FTPWatchServer under the publication's name and
 * stopped by that same name on removal. onStartup must run before configure, add or remove,
 * because it creates that server. onConfigure stops every watch and restarts them from the
 * configuration. Relays are ignored. onTest connects, logs in and changes to the watched directory
 * once, then maps any failure to a message.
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
import COM.elrolix.fmeserver.plugin.ftp.FTPUtility;
import COM.elrolix.fmeserver.relay.plugin.ftpwatch.FTPWatchConfig;
import COM.elrolix.fmeserver.relay.plugin.ftpwatch.FTPWatchServer;
import COM.elrolix.utility.LogCallback;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

public class FMEPublisherPluginFTPWatch extends FMEPublisherPluginBase
        implements IFMEPublisherListener, IFMERelayConstants, IFMEPublisherPluginFTPWatchConstants {
	/**
	 * Created in onStartup. Configure, add and remove use it without a null check, while
	 * onShutdown tolerates null.
	 */
	private FTPWatchServer ftpWatchServer_ = null;
    
    // ******* Main *******

    public static void main(String[] args) {
        try {
            FMEPublisherPluginFTPWatch publisher = new FMEPublisherPluginFTPWatch();
            // Only FMEServerException from init is caught. It prints a stack trace and exits with
            // status 1.
            publisher.init(args, publisher);
        } catch (FMEServerException e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    // ******* Start Up *******
    
    public FMEPublisherStatus onStartup(IFMEPublisherConfig configuration) {
        IFMEPublisher publisher = configuration.getPublisher();
        messageLogger_.inform(kResOnStartup, publisher.getName());
        ftpWatchServer_ = new FTPWatchServer(messageLogger_, this);
        configPublisher(configuration);
        return new FMEPublisherStatus(FMEPublisherStatus.Status.SUCCESS);
    }
    
    // ******* Configure *******

    public FMEPublisherStatus onConfigure(IFMEPublisherConfig configuration) {
        configPublisher(configuration);
        return new FMEPublisherStatus(FMEPublisherStatus.Status.SUCCESS);
    }

    private void configPublisher(IFMEPublisherConfig publisherConfig) {
        messageLogger_.inform(kResOnConfigure, publisherConfig.getPublisher().getName());
        // Every running watch is stopped before re-adding, so publications dropped from the
        // configuration stop polling.
        ftpWatchServer_.stopAll();
        clearPublicationDicts();
        for (IFMEPublication publication : publisherConfig.getPublications())
            addPublication(publication);
    }
    
    // ******* Adding and Removing Publications *******
    
    public FMEPublisherStatus onAddPublication(IFMEPublication publication) {
        addPublication(publication);
        return new FMEPublisherStatus(FMEPublisherStatus.Status.SUCCESS);
    }

    public FMEPublisherStatus onRemovePublication(IFMEPublication publication) {
        removePublication(publication);
        return new FMEPublisherStatus(FMEPublisherStatus.Status.SUCCESS);
    }
    
    private void addPublication(IFMEPublication publication) {
        messageLogger_.inform(kResOnAddPublication, publication.getName());
        LogCallback logger = createLogCallback(publication);
        // A configuration error, including the NumberFormatException from a non-numeric or missing
        // port, is logged as a warning and skips the publication. That happens before it enters
        // the dictionaries or a watch starts.
        try {
            FTPWatchConfig ftpWatchConfig = configFTPProperties(publication, logger);
            addPublicationToDicts(publication);
            addLogCallback(publication, logger);
            // The watch is keyed by publication name, and removePublication stops it by the same
            // name.
            ftpWatchServer_.start(publication.getName(), ftpWatchConfig, logger, publication.isAutomationComponent());
        } catch (FMEServerException | NumberFormatException e) {
        	logger.logStackTrace(e);
            logger.warn(kResPublicationIgnored,  e.getLocalizedMessage());
        }
    }
    
    private void removePublication(IFMEPublication publication) {
        removeLogCallback(publication);
        messageLogger_.inform(kResOnRemovePublication, publication.getName());
        removePublicationFromDict(publication);
        ftpWatchServer_.stop(publication.getName());
    }
    
    private FTPWatchConfig configFTPProperties(IFMEPublication config, LogCallback logger) throws FMEServerException {
    	IFMEPropertyAccessor propAcc = config.getPropertyAccessor();
    	String host			 	= propAcc.getProperty("FMEPUBLISHERDATA", "FTPWATCH_HOST");
    	String port 	     	= propAcc.getProperty("FMEPUBLISHERDATA", "FTPWATCH_PORT");
    	String username 	 	= propAcc.getProperty("FMEPUBLISHERDATA", "FTPWATCH_USERNAME");
    	// The stored password is decrypted before it goes into the config.
    	String password 	 	= decryptPassword(propAcc.getProperty("FMEPUBLISHERDATA", "FTPWATCH_PASSWORD"));
        String encryption 	 	= propAcc.getProperty("FMEPUBLISHERDATA", "FTPWATCH_ENCRYPTION");
        String verifySSL        = propAcc.getProperty("FMEPUBLISHERDATA", "FTPWATCH_VERIFYSSL");

        // A "No" value only adds a warning. The raw value is still passed to the config and
        // applied when connecting.
        if(verifySSL.equalsIgnoreCase("No")) {
            logger.warn(kResVerifySSL,
                    config.getName());
        }

        String ftpWatchRecursive = propAcc.getProperty("FMEPUBLISHERDATA", "FTPWATCH_RECURSIVE");
        // Recursion is on only for "Yes" in any case. A missing or other value gives false.
        boolean recursive = ((ftpWatchRecursive != null)
                && (ftpWatchRecursive.equalsIgnoreCase("Yes")));
		String connectionType	= propAcc.getProperty("FMEPUBLISHERDATA", "FTPWATCH_CONNECTION");
    	String filter		 	= propAcc.getProperty("FMEPUBLISHERDATA", "FTPWATCH_FILTER");
    	String pathToWatch      = propAcc.getProperty("FMEPUBLISHERDATA", "FTPWATCH_PATH");
        // Normalises the path to one leading and one trailing slash, e.g. "//data/in/" becomes
        // "/data/in/" and "///" becomes "/". An empty path is left empty.
        if (! pathToWatch.matches("")) {
        	// Get rid of any leading or trailing "/".
        	pathToWatch = pathToWatch.replaceFirst("^/+", "").replaceFirst("/+$", "");
        	if (! pathToWatch.matches("")) {
        		// Remaining root directory is valid.
        		pathToWatch = "/" + pathToWatch + "/";
        	} else {
        		// Nothing left of root directory.
        		pathToWatch = "/";
        	}
        }
    	
        String ftpWatchInterval = propAcc.getProperty("FMEPUBLISHERDATA", "FTPWATCH_INTERVAL");
    	// The interval text is converted to seconds, with separate warning callbacks for an
    	// interval judged too frequent and for one judged invalid.
    	int pollInterval = Utility.toPollIntervalInSeconds(ftpWatchInterval,
                s -> logger.warn(kResFrequentPollInterval, s),
                s -> logger.warn(kResInvalidPollInterval, s));

    	// Integer.valueOf throws NumberFormatException for a null or non-numeric port.
    	// addPublication catches it, and in onTest the outer catch turns it into an error message.
    	return new FTPWatchConfig(host, Integer.valueOf(port), username, password, encryption, pathToWatch,
                recursive, connectionType, filter, verifySSL, config.getAssignedTopics(), pollInterval);
    }

    // ******* Processing a Relay *******
    
    @Override
    public FMEPublisherStatus onRelay(IFMERelay relay) {
        // Polling is driven by FTPWatchServer, so relays carry nothing to process and always get
        // SUCCESS.
        return new FMEPublisherStatus(FMEPublisherStatus.Status.SUCCESS);
    }

    // ******* Testing *******
    
    public FMEPublisherStatus onTest(IFMEPublication publication) {
    	try {
            FTPClient client = new FTPClient();
    		// No publication log callback exists at test time, so a LogCallback.noop built on the
    		// plugin's logger receives the configuration warnings.
    		FTPWatchConfig config = configFTPProperties(publication, LogCallback.noop(messageLogger_));
		    String host = config.getHost();
		    int port = config.getPort();
		    String username = config.getUsername();
		    String password = config.getPassword();

		    // Checks host, then port, then username. A port of 0 or below fails, and an empty
		    // password is not checked.
		    if (host == null || host.length() == 0) {
                String errorMessage = messageLogger_.getMessageResourceString(kResInvalidHostname);
                messageLogger_.error(errorMessage);
                return invalidStatus(errorMessage);
		    } else if (port <= 0) {
                String errorMessage = messageLogger_.getMessageResourceString(kResInvalidPortNumber);
                messageLogger_.error(errorMessage);
                return invalidStatus(errorMessage);
		    } else if (username == null) {
                String errorMessage = messageLogger_.getMessageResourceString(kResNoUsername);
                messageLogger_.error(errorMessage);
                return invalidStatus(errorMessage);
		    } else {
                // The encryption, connection type and SSL verification settings are applied before
                // connect so they take effect on that connection.
                FTPUtility.setFTPConnectionDetails(client, config.getEncryption(), config.getConnectionType(),
                        config.getVerifySSL(), messageLogger_);
                client.connect(host, port);

                // The inner catches turn login and directory failures into specific messages. The
                // finally block disconnects whenever the client is still connected, including on
                // those early returns.
                try {
                    try {
                        client.login(username, password);
                    } catch (FTPException e) {
                        String errorMessage = messageLogger_.getMessageResourceString(kResBadCredentials);
                        messageLogger_.error(errorMessage);
                        return invalidStatus(errorMessage);
                    }

                    try {
                        client.changeDirectory(config.getPathToWatch());
                    } catch (FTPException e) {
                        String errorMessage = messageLogger_.getMessageResourceString(kResBadPath);
                        messageLogger_.error(errorMessage);
                        return invalidStatus(errorMessage);
                    }
                } finally {
                    if (client.isConnected()) {
                        client.disconnect(true);
                    }
                }

                return validStatus();
	    	}
    	} catch(Exception e) {
            // Any other failure, including connection and SSL errors, is turned into a message by
            // exception type.
            String errorMessage = createErrorMessageForCommonErrors(e);
            messageLogger_.error(errorMessage);
            return invalidStatus(errorMessage);
    	}
    }

    /**
     * SSLHandshakeException is a subclass of SSLException, so it must be tested first to get its
     * own message. Otherwise the exception's own message is used, then a generic one.
     */
    private String createErrorMessageForCommonErrors(Exception e) {
        if (e instanceof UnknownHostException)
            return messageLogger_.getMessageResourceString(kResInvalidHostname);
        else if (e instanceof ConnectException)
            return messageLogger_.getMessageResourceString(kResInvalidPortNumber);
        else if (e instanceof SSLHandshakeException)
            return messageLogger_.getMessageResourceString(kResSSLHandshakeError);
        else if (e instanceof SSLException)
            return messageLogger_.getMessageResourceString(kResSSLException);
        else if (e instanceof SocketTimeoutException)
            return messageLogger_.getMessageResourceString(kResSocketTimeout);
        else if (e instanceof FTPIllegalReplyException)
            return messageLogger_.getMessageResourceString(kResIllegalReply);
        else if (e.getLocalizedMessage() != null)
            return e.getLocalizedMessage();
        else
            return messageLogger_.getMessageResourceString(kResUnexpectedError);
    }

    // ******* Shutting Down *******
    
    public FMEPublisherStatus onShutdown() {
        messageLogger_.inform(kResOnShutdown);
        // The server is null if onStartup never ran.
        if (ftpWatchServer_ != null) {
            ftpWatchServer_.stopAll();
        }
        return new FMEPublisherStatus(FMEPublisherStatus.Status.SUCCESS);
    }
    
}
