package COM.elrolix.fmeserver.configuration.migration;

import COM.elrolix.fmeserver.ISharedResourceManager;
import COM.elrolix.fmeserver.SystemTempFileSystem;
import COM.elrolix.fmeserver.api.FMEServerTCPIPChannel;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

public class MigrationFileSystem extends SystemTempFileSystem {

    /**
     * SimpleDateFormat is not thread-safe, so this instance field must not be used from several
     * threads at once.
     */
    private final SimpleDateFormat kDateFormat = new SimpleDateFormat("yyyy-MM-dd-'T'HHmmss");

    MigrationFileSystem(IFMEResourceBundle resBundle, MessageLogger msgLogger, FMEServerTCPIPChannel cmdHelper, ISharedResourceManager srMgr, Properties configProps) {
        super(resBundle, msgLogger, cmdHelper, srMgr, configProps);
    }

    /**
     * The name has one-second resolution, so two calls in the same second ask for the same folder.
     */
    public String getTempFolder() {
        return getTempFolder("migrationTemp-" + kDateFormat.format(new Date()));
    }

    /**
     * Name of the log file to create for a migration job
     *
     * @param namePrefix prefix of the log
     * @param jobId      identifier of the job
     * @return filename
     */
    public static String getJobLogName(String namePrefix, long jobId) {
        // No separator is added: prefix "export_" and job 42 give "export_42.log".
        return namePrefix + jobId + ".log";
    }
}
