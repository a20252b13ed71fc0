package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEDeleteSystemEventHistoryTask;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.cleanup.FMEArchiveFileTask;
import COM.elrolix.fmeserver.api.cleanup.FMEArchiveJobHistoryTask;
import COM.elrolix.fmeserver.api.cleanup.FMECleanupConfig;
import COM.elrolix.fmeserver.api.cleanup.FMEDeleteAutomationLogsTask;
import COM.elrolix.fmeserver.api.cleanup.FMEDeleteExpiredTokenTask;
import COM.elrolix.fmeserver.api.cleanup.FMEDeleteFileTask;
import COM.elrolix.fmeserver.api.cleanup.FMEDeleteJobHistoryTask;
import COM.elrolix.fmeserver.api.cleanup.FMELocation;
import COM.elrolix.fmeserver.api.cleanup.IFMECleanupConfig;
import COM.elrolix.fmeserver.api.cleanup.IFMECleanupTask;
import COM.elrolix.fmeserver.api.cleanup.IFMEDeleteAutomationLogsTask;
import COM.elrolix.fmeserver.api.cleanup.IFMEDeleteExpiredTokenTask;
import COM.elrolix.fmeserver.api.cleanup.IFMEDeleteFileTask;
import COM.elrolix.fmeserver.api.cleanup.IFMEDeleteJobHistoryTask;
import COM.elrolix.fmeserver.api.cleanup.IFMEDeleteSystemEventHistoryTask;
import COM.elrolix.fmeserver.api.cleanup.IFMELocation;
import COM.elrolix.fmeserver.api.configuration.migration.FMEConfigurationMigrationJob;
import COM.elrolix.fmeserver.api.configuration.migration.IFMEConfigurationConstants;
import COM.elrolix.fmeserver.api.configuration.migration.IFMEConfigurationMigrationJob;
import COM.elrolix.fmeserver.api.message.FMEServerMessage;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import com.google.protobuf.InvalidProtocolBufferException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
    Implement the functionality related to CRUD of cleanup tasks and configuration.
*/
public class CleanupManager extends ManagerBase implements ICleanupManager, IUtilityConstants,
        IFMEServerInternalConstants, ICleanupConfigConstants {

    public CleanupManager(FMEServerDBConnectionPool db, MessageLogger msgLogger, IFMEResourceBundle resourceBundle) {
        super(db, msgLogger, resourceBundle);
    }

    //-----------------------------------------------------------------------
    // Private Methods
    //-----------------------------------------------------------------------

    /*!
     * \brief
     * Convert a string from the database to a cleanup task location.
     *
     * \details
     * Takes the string saved in the database and parses it into a cleanup task location.
     * 
     * \array Java,Return Type,IFMELocation,Cleanup task location
     * \param location String Base64 encoded dictionary containing the task location(s) data.
     * 
     * \return IFMELocation A cleanup task location with the data from the encoded string.
     * 
     * \see cleanupLocationToString
     */
    private static IFMELocation stringToCleanupLocation(String location) {
        Map<String,String> dict = base64EncodedStringToMap(location);

        // Absent when the stored string was null or unparsable, in which case the location is
        // built with a null path.
        String fullpath = dict.get("fullpath");

        return new FMELocation(fullpath);
    }

    /*!
     * \brief
     * Convert a cleanup task location to a string for the database.
     *
     * \details
     * Takes a cleanup task location and parses it into a string to be saved in the database.
     * 
     * \array Java,Return Type,String,String that will be saved in the database
     * \array Java,Parameters,IFMELocation,Cleanup task location
     * 
     * \return String A String that can be saved in the database representing the cleanup task location.
     * 
     * \see stringToCleanupLocation
     */
    private static String cleanupLocationToString(IFMELocation location) {
        Map<String, String> dict = new HashMap<>();

        String fullpath = location.getFullPath();
        dict.put("fullpath", fullpath);

        return mapToBase64EncodedString(dict);
    }

    /*!
     * \brief
     * Convert a string from the database to a list of cleanup task locations.
     *
     * \details
     * Takes the string saved in the database and parses it into a list of cleanup task locations.
     * 
     * \array Java,Return Type,List<IFMELocation>,List of cleanup task locations
     * \param location String Base64 encoded dictionary containing the task locations data.
     * 
     * \return List<IFMELocation> A List of cleanup task locations with the data from the encoded string.
     * 
     * \see cleanupLocationsToString
     */
    private static List<IFMELocation> stringToCleanupLocations(String location) {
        Map<String, String> dict = base64EncodedStringToMap(location);
        List<IFMELocation> locations = new ArrayList<>();
        // Each value is a nested encoded single location, read in key order "0", "1", "2", ... so
        // the list order is kept.
        for (int i = 0; i < dict.size(); i++) {
            locations.add(stringToCleanupLocation(dict.get(String.valueOf(i))));
        }

        return locations;
    }

    /*!
     * \brief
     * Convert a list of cleanup task locations to a string for the database.
     *
     * \details
     * Takes a list of cleanup task locations and parses it into a string to be saved in the database.
     * 
     * \array Java,Return Type,String,String that will be saved in the database
     * \array Java,Parameters,List<IFMELocation>,List of cleanup task locations
     * 
     * \return String A String that can be saved in the database representing the list of cleanup task locations.
     * 
     * \see stringToCleanupLocations
     */
    private static String cleanupLocationsToString(List<IFMELocation> locations) {
        Map<String, String> dict = new HashMap<>();

        for (int i = 0; i < locations.size(); i++) {
            IFMELocation location = locations.get(i);
            // Keys are the list positions as strings, and each value is itself a separately
            // encoded single-location map. For example, two destinations are stored as {"0":
            // enc(dest0), "1": enc(dest1)}, and that whole map is encoded again.
            dict.put(String.valueOf(i), cleanupLocationToString(location));
        }

        return mapToBase64EncodedString(dict);
    }

    /*
        Convert a map of strings to a base64 encoded protobuf message.
    */
    private static String mapToBase64EncodedString(Map<String, String> mapVal) {
        FMEServerMessage.FMERepeatedTuple.Builder builder = FMEServerMessage.FMERepeatedTuple.newBuilder();
        // A null map is encoded the same as an empty one.
        if (mapVal != null) {
            for (Map.Entry<String, String> entry : mapVal.entrySet()) {
                String key = entry.getKey();
                String val = entry.getValue();

                FMEServerMessage.FMETuple.Builder tuple = FMEServerMessage.FMETuple.newBuilder();
                tuple.setName(key);
                tuple.setVal(val);

                builder.addTuples(tuple.build());
            }
        }

        byte[] bytes = builder.build().toByteArray();
        byte[] encoded = Base64.getEncoder().encode(bytes);
        // Base64 output is ASCII only, so the platform default charset does not affect the result.
        return new String(encoded);
    }

    /*
        Convert a base64 encoded protobuf message to a map of strings.
    */
    private static Map<String, String> base64EncodedStringToMap(String base64Str) {
        Map<String, String> mapVal = new HashMap<>();
        // A null column value maps to an empty dictionary, so a task with no stored locator
        // decodes without error.
        if (base64Str == null) {
            return mapVal;
        }

        // The Base64 decoder throws IllegalArgumentException on text that is not valid Base64.
        // Only protobuf parse failures are turned into an empty map below.
        byte[] decoded = Base64.getDecoder().decode(base64Str.getBytes());
        FMEServerMessage.FMERepeatedTuple.Builder builder = FMEServerMessage.FMERepeatedTuple.newBuilder();

        try {
            builder.mergeFrom(decoded);
        } catch (InvalidProtocolBufferException e) {
            // Undecodable protobuf data is treated as "no entries" rather than an error. Callers
            // therefore see missing keys, for example a null fullpath.
            return mapVal;
        }

        FMEServerMessage.FMERepeatedTuple repeatedTuple = builder.build();
        List<FMEServerMessage.FMETuple> tuples = repeatedTuple.getTuplesList();
        for (FMEServerMessage.FMETuple tuple : tuples) {
            // If the same name occurs more than once, the last tuple wins.
            mapVal.put(tuple.getName(), tuple.getVal());
        }

        return mapVal;
    }

    /*!
     * \brief
     * Takes the data from a database row and reconstructs it to a task object.
     *
     * \details
     * Depending on the type of cleanup task given by type, it converts the other parameters to a valid task object.
     * 
     * \array Java,Return Type,IFMECleanupTask,Cleanup Task
     * \param group String The group or category for the cleanup task.
     * \param name String The name of the cleanup task.
     * \param description String The description of the cleanup task. This is an optional field.
     * \param is_enabled boolean Whether the cleanup task is enabled or not.
     * \param sourcelocator String The source location of the cleanup task.
     * \param destlocator String The destination location of the cleanup task.
     * \param filefilter String The files to include in the cleanup task.
     * \param maxage Long The maximum age in seconds to retain files for the cleanup task.
     * \param compressfiles boolean Whether the files should be compressed or not for the cleanup task.
     * \param type int Constant that represents the type of the cleanup task.
     * 
     * \return IFMECleanupTask A cleanup task object, or null for an unknown type.
     * 
     * \see stringToCleanupLocation
     * \see stringToCleanupLocations
     */
    private static IFMECleanupTask dbEntryToTask(String group, String name, String description, boolean is_enabled, String sourcelocator, String destlocator, 
        String filefilter, long maxage, boolean compressfiles, int type) {
        // The integers in these cases are the values stored in the type column and must stay
        // paired with typeToInt. Renumbering either side makes existing rows load as a different
        // task kind. An unrecognised stored value yields null, and getTasks adds that null to its
        // list as is.
        switch (type) {
            case 0:
                return new FMEArchiveFileTask(group, name, description, is_enabled, stringToCleanupLocation(sourcelocator), 
                    stringToCleanupLocations(destlocator), compressfiles, filefilter, maxage);
            case 1:
                return new FMEArchiveJobHistoryTask(group, name, description, is_enabled, stringToCleanupLocations(destlocator), compressfiles, maxage);
            case 2:
                return new FMEDeleteFileTask(group, name, description, is_enabled, stringToCleanupLocation(sourcelocator), filefilter, maxage);
            case 3:
                return new FMEDeleteJobHistoryTask(group, name, description, is_enabled, maxage);
            case 4:
                return new FMEDeleteExpiredTokenTask(group, name, description, is_enabled, maxage);
            case 5:
                return new FMEDeleteSystemEventHistoryTask(group, name, description, is_enabled, maxage);
            case 6:
            return new FMEDeleteAutomationLogsTask(group, name, description, is_enabled, maxage);
            default:
                return null;
        }
    }

    /*!
     * \brief
     * Takes in a type and retrieves the corresponding integer stored in the database.
     *
     * \details
     * Given an IFMECleanupTask.Type, it converts it to an integer.
     * 
     * \array Java,Return Type,int,Int corresponding to the type.
     * \param type IFMECleanupTask.Type A IFMECleanupTask.Type cleanup task type enum value
     * 
     * \return An int corresponding to the type.
     * 
     * \see getType
     * \see dbEntryToTask
     */
    private int typeToInt(IFMECleanupTask.Type type) throws FMEServerException {
        // These numbers are persisted, so an existing mapping must never change. A new type needs
        // a fresh number here and a matching case in dbEntryToTask.
        switch (type) {
            case ArchiveFile:
                return 0;
            case ArchiveJob:
                return 1;
            case DeleteFiles:
                return 2;
            case DeleteJobs:
                return 3;
            case DeleteExpiredTokens:
                return 4;
            case DeleteSystemEvents:
                return 5;
            case DeleteAutomationLogs:
                return 6;
            default:
                throw new FMEServerException(
                        FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                        msgLogger_.getMessageResourceString(kResUnknownCleanupTaskType));
        }
    }

    //-----------------------------------------------------------------------
    // Public Methods implemented from ICleanupManager
    //-----------------------------------------------------------------------
    @Override
    public IFMECleanupTask getTask(String group, String name) throws FMEServerException {
        return execute(() -> {
            // Throws NOT_FOUND before the query, so the null at the end is reached only if no row
            // comes back on the second read.
            ensureTaskExists(group, name);

            try (ResultSet rs = db_.getCleanupTask(group, name);) {
                if (rs.next()) {
                    // Column positions 3 to 10 must follow the result layout of getCleanupTask.
                    // Group and name come from the arguments, not from columns 1 and 2.
                    String description = rs.getString(3);
                    boolean is_enabled = rs.getBoolean(4);
                    String sourcelocator = rs.getString(5);
                    String destlocator = rs.getString(6);
                    // A null filter column is passed on as an empty string here.
                    String filefilter = Optional.ofNullable(rs.getString(7)).orElse("");
                    long maxage = rs.getLong(8);
                    boolean compressfiles = rs.getBoolean(9);
                    int type = rs.getInt(10);

                    return dbEntryToTask(group, name, description, is_enabled, sourcelocator, destlocator, filefilter,
                            maxage, compressfiles, type);
                }

                return null;
            }
        });
    }

    @Override
    public boolean taskExists(String group, String name) throws FMEServerException {
        return (boolean) execute(() -> {
            return taskExistsHelper(group, name);
        });
    }

    /*
    Helper function to circumvent the need to re-start transactions when calling taskExists from an existing transaction.
    */
    private boolean taskExistsHelper(String group, String name) throws SQLException {
        // Needs to be called from inside an execute block, because it uses db_ directly and lets
        // SQLException escape.
        try (ResultSet rs = db_.getCleanupTask(group, name);) {
            return rs.next();
        }
    }

    @Override
    public List<IFMECleanupTask> getTasks() throws FMEServerException {
        return execute(() -> {
            List<IFMECleanupTask> tasks = new ArrayList<>();

            try (ResultSet rs = db_.getAllCleanupTasks();) {
                while (rs.next()) {
                    // Column positions must match the result layout of getAllCleanupTasks.
                    String group = rs.getString(1);
                    String name = rs.getString(2);
                    String description = rs.getString(3);
                    boolean is_enabled = rs.getBoolean(4);
                    String sourcelocator = rs.getString(5);
                    String destlocator = rs.getString(6);
                    String filefilter = rs.getString(7);
                    long maxage = rs.getLong(8);
                    boolean compressfiles = rs.getBoolean(9);
                    int type = rs.getInt(10);

                    IFMECleanupTask task = dbEntryToTask(group, name, description, is_enabled, sourcelocator,
                            destlocator, filefilter, maxage, compressfiles, type);
                    tasks.add(task);
                }

                return tasks;
            }
        });
    }

    @Override
    public void addTask(IFMECleanupTask task) throws FMEServerException {
        String group = task.getCategory();
        String name = task.getName();

        // Name rules are enforced only on this path. importTask and updateTask accept any group or
        // name.
        if (!FMEServerUtils.isLegalName(group)) {
            throw new FMEServerException(
                FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                resBundle_.getMessage(
                        kResRepContainsInvalidCharacter,
                        new Object[]{group, "\\/:*?\"<>|&='+%#"}));
        }

        if (!FMEServerUtils.isLegalName(name)) {
            throw new FMEServerException(
                FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                            resBundle_.getMessage(
                                    kResRepContainsInvalidCharacter,
                                    new Object[]{name, "\\/:*?\"<>|&='+%#"}));
        }

        importTask(task);
    }

    @Override
    public void importTask(IFMECleanupTask task) throws FMEServerException {
        execute(() -> {
            String group = task.getCategory();
            String name = task.getName();

            // The existence check and the insert run in the same execute call. A duplicate group
            // and name pair is reported as CONFLICT.
            if (taskExistsHelper(group, name)) {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.CONFLICT,
                        resBundle_.getMessage(kResCUMgrTaskExists, new Object[]{name, group}));
            }

            String description = task.getDescription();
            boolean is_enabled = task.getIsEnabled();
            CleanupTaskParts parts = extractCleanupTaskParts(task);

            db_.insertCleanupTask(group, name, description, is_enabled, parts.sourcelocator, parts.destlocator,
                parts.filefilter, parts.maxage,parts.compressfiles, parts.type);
        });
    }

    /*
    Holds the column values of a cleanup task as they are stored in the database.
    */
    private static class CleanupTaskParts {
        /**
         * Defaults are what gets stored for columns that a given task type has no value for.
         */
        String sourcelocator = "";
        String destlocator = "";
        String filefilter = "";
        long maxage = 0L;
        boolean compressfiles = false;
        int type;
    }

    private CleanupTaskParts extractCleanupTaskParts(IFMECleanupTask task) throws FMEServerException {
        // Fields a task type does not use keep these defaults and are written to the row as "", 0
        // or false.
        CleanupTaskParts parts = new CleanupTaskParts();
        // The type is mapped first, so an unsupported Type is rejected before any field is read.
        // The else branch below still rejects a task whose class matches none of the checks.
        parts.type = typeToInt(task.getType());

        // Archive tasks are matched on their concrete classes, and delete tasks on their
        // interfaces.
        if (task instanceof FMEArchiveFileTask) {
            FMEArchiveFileTask downCast = (FMEArchiveFileTask)task;
            parts.sourcelocator = cleanupLocationToString(downCast.getSource());
            parts.destlocator = cleanupLocationsToString(downCast.getDestinations());
            parts.compressfiles = downCast.getCompressFiles();
            parts.filefilter = downCast.getFileFilter();
            parts.maxage = downCast.getMaxFileAge();

        } else if (task instanceof FMEArchiveJobHistoryTask) {
            FMEArchiveJobHistoryTask downCast = (FMEArchiveJobHistoryTask) task;
            parts.destlocator = cleanupLocationsToString(downCast.getDestinations());
            parts.compressfiles = downCast.getCompressFiles();
            parts.maxage = downCast.getMaxJobAge();

        } else if (task instanceof IFMEDeleteFileTask) {
            IFMEDeleteFileTask downCast = (IFMEDeleteFileTask) task;
            parts.sourcelocator = cleanupLocationToString(downCast.getSource());
            parts.filefilter = downCast.getFileFilter();
            parts.maxage = downCast.getMaxFileAge();

        } else if (task instanceof IFMEDeleteJobHistoryTask) {
            IFMEDeleteJobHistoryTask downCast = (IFMEDeleteJobHistoryTask) task;
            parts.maxage = downCast.getMaxJobAge(); 

        } else if (task instanceof IFMEDeleteExpiredTokenTask) {
            IFMEDeleteExpiredTokenTask downCast = (IFMEDeleteExpiredTokenTask) task;                
            parts.maxage = downCast.getMaxExpiredTokenAge();

        } else if (task instanceof IFMEDeleteSystemEventHistoryTask) {
            IFMEDeleteSystemEventHistoryTask downCast = (IFMEDeleteSystemEventHistoryTask) task;
            parts.maxage = downCast.getMaxSystemEventAge();
            
        } else if (task instanceof IFMEDeleteAutomationLogsTask) {
            parts.maxage = ((IFMEDeleteAutomationLogsTask) task).getMaxAge();

        } else {
            // Unknown task types are rejected
            throw new FMEServerException(
                FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                msgLogger_.getMessageResourceString(
                        kResUnknownCleanupTaskType));
        }

        return parts;
    }

    @Override
    public void updateTask(IFMECleanupTask task) throws FMEServerException {
        execute(() -> {
            String group = task.getCategory();
            String name = task.getName();

            // Group and name identify the row to overwrite, so they cannot be changed through an
            // update. Every column, including the type, is rewritten from the task.
            ensureTaskExists(group, name);

            String description = task.getDescription();
            boolean is_enabled = task.getIsEnabled();
            CleanupTaskParts parts = extractCleanupTaskParts(task);

            db_.updateCleanupTask(group, name, description, is_enabled, parts.sourcelocator, parts.destlocator,
                    parts.filefilter, parts.maxage, parts.compressfiles, parts.type);
        });
    }

    @Override
    public boolean removeTask(String group, String name) throws FMEServerException {
        return (boolean) execute(() -> {
            // NOT_FOUND is thrown for a missing task, so false can only come from the delete call
            // itself.
            ensureTaskExists(group, name);
            return db_.deleteCleanupTask(group, name);
        });
    }

    @Override
    public IFMECleanupConfig getCleanupConfig() throws FMEServerException {
        return (IFMECleanupConfig) execute(() -> {
            try (ResultSet rs = db_.getCleanupConfig();) {
                if (rs.next()) {
                    long watchInterval = rs.getLong(1);
                    long taskInterval = rs.getLong(2);
                    // Null topics become empty strings, while the numeric columns read as 0 when
                    // null.
                    String warningNotificationTopic = Optional.ofNullable(rs.getString(3)).orElse("");
                    long warningMinDiskSizeGigabyte = rs.getLong(4);
                    long warningMinDiskSizePercent = rs.getLong(5);
                    // valueOf throws if the stored text is not one of the CleanupConfigOp constant
                    // names, including when the column is null.
                    IFMECleanupConfig.CleanupConfigOp warningOp = IFMECleanupConfig.CleanupConfigOp.valueOf(rs.getString(6));
                    String criticalNotificationTopic = Optional.ofNullable(rs.getString(7)).orElse("");
                    long criticalMinDiskSizeGigabyte = rs.getLong(8);
                    long criticalMinDiskSizePercent = rs.getLong(9);
                    IFMECleanupConfig.CleanupConfigOp criticalOp = IFMECleanupConfig.CleanupConfigOp.valueOf(rs.getString(10));

                    return new FMECleanupConfig(watchInterval, taskInterval, warningNotificationTopic,
                            warningMinDiskSizeGigabyte, warningMinDiskSizePercent, warningOp,
                            criticalNotificationTopic, criticalMinDiskSizeGigabyte, criticalMinDiskSizePercent,
                            criticalOp);
                } else {
                    // No config row yields null rather than defaults.
                    return null;
                }
            }
        });
    }

    @Override
    public void updateCleanupConfig(IFMECleanupConfig config, SchedulerAction updateCleanupScheduler)
            throws FMEServerException {
        execute(() -> {
            // Zero is rejected as well as negative values, so both intervals must be at least 1.
            if (config.getTaskInterval() <= 0) {
                throw new FMEServerException(
                        FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                        msgLogger_.getMessageResourceString(
                                kResCUMgrInvalidTaskIntervalSetting));
            }

            if (config.getWatchInterval() <= 0) {
                throw new FMEServerException(
                        FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                        msgLogger_.getMessageResourceString(
                                kResCUMgrInvalidWatchIntervalSetting));
            }

            db_.updateCleanupConfig(config);
        });
        // Runs only after the transaction above has returned without throwing, and outside it.
        // Rejected intervals therefore never reach the scheduler.
        updateCleanupScheduler.execute();
    }

    @Override
    public void deleteJobTask(long maxJobAgeSeconds) throws FMEServerException {
        // A negative age is clamped to zero, which makes the cutoff the current time.
        if (maxJobAgeSeconds < 0)
            maxJobAgeSeconds = 0;

        // compute the date in epoch precision due to argument is in seconds instead
        // of a timestamp
        final Date currentDateTime = new Date();
        // The cutoff is fixed when this method is called, not when the delete runs inside execute.
        // For example, 86400 seconds puts the cutoff 86,400,000 ms before now. Values above
        // Long.MAX_VALUE / 1000 overflow the multiplication.
        final long dateFinishedMillis = currentDateTime.getTime() - maxJobAgeSeconds * 1000;
        final Date dateFinished = new Date(dateFinishedMillis);

        // delete job history older than the above date
        execute(() -> db_.deleteCompletedJobsByDate(dateFinished));
    }

    @Override
    public void deleteExpiredTokenTask(long maxAgeSeconds) throws FMEServerException {
        if (maxAgeSeconds < 0)
            maxAgeSeconds = 0;

        // compute the date in epoch precision due to argument is in seconds instead
        // of a timestamp
        final Date currentDateTime = new Date();
        // Same cutoff rule as deleteJobTask: for example, 3600 seconds gives a cutoff 3,600,000 ms
        // before now.
        final long dateExpiredMillis = currentDateTime.getTime() - maxAgeSeconds * 1000;
        final Date dateExpired = new Date(dateExpiredMillis);

        // delete expired tokens older than the above date
        execute(() -> db_.deleteUserTokenBySystemTypeAndExpirationDate(dateExpired));
    }

    @Override
    public void deleteSystemEventHistoryTask(long maxAgeSeconds) throws FMEServerException {
        if (maxAgeSeconds < 0)
            maxAgeSeconds = 0;

        // compute the date in epoch precision due to argument is in seconds instead
        // of a timestamp
        final Date currentDateTime = new Date();
        // Same cutoff rule as deleteJobTask. The timestamp is captured before the transaction
        // starts.
        final long dateCompletedMillis = currentDateTime.getTime() - maxAgeSeconds * 1000;
        final Date dateCompleted = new Date(dateCompletedMillis);

        // delete system events older than the above date
        execute(() -> db_.deleteCompletedSystemEventsByDate(dateCompleted));
    }

    /**
     * Package-private and not part of ICleanupManager. A negative age is clamped to zero and the
     * cutoff is taken before execute runs.
     */
    void deleteAutomationLogs(long seconds) throws FMEServerException {
        if (seconds < 0) {
            seconds = 0;
        }
        Date now = new Date();
        Date ago = new Date(now.getTime() - seconds * 1000);

        execute(() -> db_.deleteAutomationLogEntriesOlderThan(ago));
    }

    /**
     * The configuration migration jobs still submitted or in process: type, start time and user.
     */
    public List<IFMEConfigurationMigrationJob> getRunningMigrationJobs() throws FMEServerException {
        return execute(() -> {
            List<IFMEConfigurationMigrationJob> jobs = new ArrayList<>();
            try (ResultSet rs = db_.getRunningMigrationJobs()) {
                while (rs.next()) {
                    jobs.add(new FMEConfigurationMigrationJob(IFMEConfigurationConstants.MigrationJobType.values()[rs.getInt(2)],
                            rs.getTimestamp(4), rs.getString(9)));
                }
            }
            return jobs;
        });
    }

    /**
     * Throws SQLException as well, so like taskExistsHelper it belongs inside an execute block.
     */
    private void ensureTaskExists(String group, String name) throws FMEServerException, SQLException {
        if (!taskExistsHelper(group, name))
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                    resBundle_.getMessage(kResCUMgrTaskNotExists, new Object[] { name, group }));
    }
}
