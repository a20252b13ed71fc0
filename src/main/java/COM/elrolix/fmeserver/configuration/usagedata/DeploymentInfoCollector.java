/*
 * Supplies deployment facts for the usage data: the license serial number as the installation
 * code, the platform, build number and version from the version info, and the database type from
 * the connection pool.
 */
package COM.elrolix.fmeserver.configuration.usagedata;

import COM.elrolix.fmeserver.Configuration;
import COM.elrolix.fmeserver.FMEServerVersionInfo;
import COM.elrolix.fmeserver.InternalClient;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.licensing.IFMELicenseStatus;
import COM.elrolix.fmeserver.api.licensing.IFMELicensingManager;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.util.Optional;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

public class DeploymentInfoCollector extends ManagerBase {

    FMEServerVersionInfo versionInfo_;

    public DeploymentInfoCollector(FMEServerDBConnectionPool db, MessageLogger msgLogger, IFMEResourceBundle resourceBundle, FMEServerVersionInfo versionInfo) {
        super(db, msgLogger, resourceBundle);
        this.versionInfo_ = versionInfo;
    }

    /**
     * Returns the serial number only for a licensed server; when unlicensed it throws with the
     * authorization message. Any FMEServerException here, including session errors, is logged as
     * an ID error and rethrown. On success the serial lookup runs twice, each time over its own
     * session.
     */
    public String getCode() throws FMEServerException {
        try {
            if (!getSerialNumber().isPresent()) {
                throw new FMEServerException(msgLogger_.getMessage(IFMEServerInternalConstants.kResErrorGettingUsageStatsAuth));
            }
            return getSerialNumber().get();
        } catch (FMEServerException e) {
            msgLogger_.error(IFMEServerInternalConstants.kResErrorGettingUsageStatsID);
            throw e;
        }
    }

    private Optional<String> getSerialNumber() throws FMEServerException {
        // The session is closed by try-with-resources before returning; an unlicensed status
        // yields an empty Optional.
        try (var session = InternalClient.connect(Configuration.SessionType.Core)) {
            IFMELicensingManager licensingManager = session.getLicensingManager();
            IFMELicenseStatus status = licensingManager.getLicenseStatus();
            if (status.isLicensed()) {
                return Optional.of(status.getSerialNumber());
            }
        }
        return Optional.empty();
    }

    public String getPlatform() {
        return versionInfo_.getPlatform();
    }

    public String getBuildNumber() {
        return versionInfo_.getBuildNumber();
    }

    public String getVersion() {
        return versionInfo_.getVersion();
    }

    /**
     * Read from the pool's connection parameters, not from the version info.
     */
    public String getDatabaseType() {
        return dbPool_.getDbParams().getType();
    }
}
