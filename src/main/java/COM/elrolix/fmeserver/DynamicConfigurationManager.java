/*
 * Reads the web host from the global configuration, parses it as a URL and hands it to the
 * repository manager to update the hostname of its services. Failures end in a localized warning
 * through the logger rather than an exception, so callers of updateConfigurations never see an
 * error.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.net.MalformedURLException;
import java.net.URL;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

/**
 * Pushes the configured web host into the repository's service URLs.
 */
public class DynamicConfigurationManager {

    private final IRepositoryManager repositoryManager_;
    private final MessageLogger msgLogger_;
    private final IFMEResourceBundle resBundle_;

    public DynamicConfigurationManager(IRepositoryManager repositoryManager, MessageLogger msgLogger, IFMEResourceBundle resourceBundle) {
        repositoryManager_ = repositoryManager;
        msgLogger_ = msgLogger;
        resBundle_ = resourceBundle;
    }

    public void updateConfigurations() {
        // The host is read from the configuration on every call, so repeated calls pick up its
        // current value.
        updateServiceURLs(Configuration.configuration().webHost());
    }

    /**
     * Neither failure propagates: a malformed URL or a repository error is only logged as a
     * warning.
     */
    private void updateServiceURLs(String serviceURL) {
        try {
            // The URL is built before the repository call, so a malformed host never reaches the
            // repository manager.
            repositoryManager_.updateServicesHostname(new URL(serviceURL));
        } catch (MalformedURLException e) {
            // The warning message is built from the offending host string.
            msgLogger_.warn(resBundle_.getMessage(IFMEServerInternalConstants.kResConfInvalidServiceURL, serviceURL));
        } catch (FMEServerException e) {
            msgLogger_.warn(resBundle_.getMessage(IFMEServerInternalConstants.kResServiceUrlsNotUpdated, serviceURL));
        }
    }

}
