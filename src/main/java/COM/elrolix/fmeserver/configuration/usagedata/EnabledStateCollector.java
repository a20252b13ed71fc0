/*
 * Reports whether the proxy and version control are enabled, reading the first from a
 * configuration property and the second from the version control settings.
 */
package COM.elrolix.fmeserver.configuration.usagedata;

import COM.elrolix.fmeserver.VersionControlManager;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.ConfigurationManager;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

public class EnabledStateCollector extends ManagerBase {
    private final ConfigurationManager configurationManager_;
    private final VersionControlManager versionControlManager_;

    public EnabledStateCollector(
            FMEServerDBConnectionPool db,
            MessageLogger msgLogger,
            IFMEResourceBundle resourceBundle,
            ConfigurationManager configurationManager,
            VersionControlManager versionControlManager
    ) {
        super(db, msgLogger, resourceBundle);
        this.configurationManager_ = configurationManager;
        this.versionControlManager_ = versionControlManager;
    }

    /**
     * Only a value equal to "true" ignoring case yields true; an empty string gives false, and so
     * does any other text, e.g. "TRUE" gives true while "yes" gives false.
     */
    public boolean getProxyState() throws FMEServerException {
        String prop = configurationManager_.getConfigProperty("PROXY_IS_ENABLED");
        return !prop.isEmpty() && Boolean.parseBoolean(prop);
    }

    /**
     * Asks the version control manager for its current settings on each call.
     */
    public boolean getVersionControlState() throws FMEServerException {
        return versionControlManager_.getVersionControl().isEnabled();
    }
}
