package COM.elrolix.fmeserver.api.notification;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerResourceHelper;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.IFMEServerChannel;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.IFMEServerRequestMessage;
import COM.elrolix.fmeserver.api.automation.MessageBuilder;
import COM.elrolix.fmeserver.api.management.security.IFMEUserAccount;
import COM.elrolix.utility.JsonHelper;
import COM.elrolix.utility.ds.FormattedDate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is an implementation of {@link IFMENotificationManager}.
 */
public class FMENotificationManager
        implements IFMENotificationManager,
        IFMEServerMessageConstants,
        IFMENotificationConstants {

    /**
     * Every request goes through channel_, while resourceHelper_ only builds error text.
     */
    private final IFMEServerChannel channel_;

    private final FMEServerResourceHelper resourceHelper_;

    public static final String kAutomationName = "automation.name";

    public static final String kAutomationId = "automation.id";

    public FMENotificationManager(final FMEServerResourceHelper resourceHelper,
                                  final IFMEServerChannel channelHelper) {
        resourceHelper_ = resourceHelper;
        channel_ = channelHelper;
    }

    @Override
    public IFMETopic createTopic(final String name, final String description) {
        return new FMETopic(name, description);
    }

    @Override
    public IFMESubscription createSubscription(final String name,
                                               final String subscriberName,
                                               final List<String> assignedTopics) {
        // The two trailing lists start out empty and mutable.
        return new FMESubscription(name, subscriberName,
                assignedTopics, new ArrayList<>(), new ArrayList<>());
    }

    @Override
    public IFMESubscriber createSubscriber(final String name,
                                           final String displayName) {
        return new FMESubscriber(name, displayName);
    }

    @Override
    public IFMENotification createNotification(final String topicName,
                                               final Map<String, String> message) {
        // The single topic is wrapped in a mutable list, so both overloads build the notification
        // the same way.
        List<String> topicNames = new ArrayList<>();
        topicNames.add(topicName);
        return new FMENotification(topicNames, message);
    }

    @Override
    public IFMENotification createNotification(final List<String> topicNames,
                                               final Map<String, String> message) {
        return new FMENotification(topicNames, message);
    }

    /**
     * Values for what "source" an Upstream Message came from.
     */
    public static final class UpstreamMessageSources {
        /**
         * Static Message resulting from a system event that is triggering an Automation.
         */
        public static final String kSystemEvent = "system-event";
    }

    //CHECKSTYLE:OFF Many constants are needed to document every upstream message key
    /**
     * Upstream message keys.
     */
    public static final class UpstreamMessageKeys {
        // All Automations Associated with a Message will have a "source" and "time" parameter.
        // Special keys:
        public static final String kAll = "all";
        /**
         * Messages built through createBaseMessage always carry these two keys. The job,
         * sent-request and error builders do not add them.
         */
        public static final String kSource = "source";
        public static final String kTime = "time";
        public static final String kEventId = "event.id";
        // Watch Folder Trigger Keys:
        public static final String kWatchEvent = "file.event";
        public static final String kWatchPath = "file.path";
        public static final String kWatchRootName = "file.rootName";
        // Email Trigger Keys
        public static final String kEmailSubject = "email.subject";
        public static final String kEmailFrom = "email.from";
        public static final String kEmailTo = "email.to";
        public static final String kEmailSent = "email.sent";
        public static final String kEmailReceived = "email.received";
        public static final String kEmailBody = "email.body";
        public static final String kEmailAttachments = "email.attachments";
        public static final String kEmailAttachment = "email.attachment";
        public static final String kEmailContentType = "email.contentType";
        public static final String kMessage = "message";
        // Job Completion Trigger Keys
        public static final String kJobId = "job.id";
        public static final String kJobTimeSubmitted = "job.timeSubmitted";
        public static final String kJobTimeStarted = "job.timeStarted";
        public static final String kJobTimeFinished = "job.timeFinished";
        public static final String kJobStatus = "job.status";
        public static final String kJobStatusMessage = "job.statusMessage";
        public static final String kJobRepository = "job.repository";
        public static final String kJobWorkspace = "job.workspace";
        public static final String kJobLog = "job.log";
        // Dropbox User
        public static final String kDropboxUser = "dropbox.user";
        // FTP User/Host
        public static final String kFtpHost = "ftp.host";
        public static final String kFtpUser = "ftp.user";
        // S3 bucket name
        public static final String kS3Bucket = "s3.bucket";

        public static final String kSnsSubject = "sns.subject";
        public static final String kEventGridSubject = "eventgrid.subject";
        public static final String kJmsMessageType = "jms.messageType";
        public static final String kSqsMd5 = "sqs.md5";
        public static final String kSqsMessageId = "sqs.messageId";
        public static final String kSqsReceipt = "sqs.receipt";
        /**
         * kRepositoryUser, kAccountUser, kLoginUser, kMigrationUser and kDbConnUser all share the
         * value "user". Each event type therefore stores its acting user under the same key.
         */
        public static final String kRepositoryUser = "user";
        public static final String kRepositoryEvent = "repository.event";
        public static final String kRepositoryPath = "repository.path";
        public static final String kAccountUser = "user";
        public static final String kAccountEvent = "account.event";
        public static final String kAccountName = "account.name";
        public static final String kAccountFullName = "account.fullName";
        public static final String kAccountEmail = "account.email";
        public static final String kAccountEnabled = "account.enabled";
        public static final String kAccountSharingEnabled = "account.sharingEnabled";
        public static final String kAccountRoles = "account.roles";
        public static final String kLoginUser = "user";

        public static final String kMigrationUser = "user";
        public static final String kMigrationId = "task.id";
        public static final String kMigrationStatus = "task.status";
        public static final String kMigrationSettings = "task.settings";
        //Internal key for the project name in project export/import messages.
        public static final String kMigrationProjectName = "projectName";
        public static final String kDbConnUser = "user";
        public static final String kDbConnEvent = "databaseConnection.event";
        public static final String kDbConnName = "databaseConnection.name";
        public static final String kDbConnType = "databaseConnection.type";

        public static final String kSystemEventTitle = "systemEvent.title";
        public static final String kSystemEventDesc = "systemEvent.description";

        public static final String kHttpStatusCode = "http.status";
        public static final String kHttpHeaders = "http.headers";
        public static final String kHttpBody = "http.body";
        public static final String kErrorType = "error.type";
        public static final String kErrorMessage = "error.message";
        public static final String kSnsMessageId = "sns.messageId";
        public static final String kAwsStatusCode = "aws.status";
        public static final String kAwsRequestId = "aws.requestId";
        public static final String kAwsErrorCode = "aws.errorCode";
        public static final String kS3ETag = "s3.etag";
        public static final String kDropboxRequestId = "dropbox.requestId";

        public static final String kRouteName = "route.name";
        /**
         * Route keys take the form "route.<port>.<key>", built by toRouteKey.
         */
        static final String kRoutePrefix = "route.";

        /**
         * isTriggerKey recognises keys starting with this prefix or with kManualPrefix.
         */
        public static final String kWebhookPrefix = "webhook.";

        // To mark key-values pairs specified manually by the user when manually triggering an Automation
        public static final String kManualPrefix = "manual.";
    }

    /**
     * This holds the single key that createTopicMessage uses when the content is not a JSON
     * object.
     */
    public static final class LegacyMessageKeys {
        //Content keys from legacy FMEServer messages
        static final String kSubscriberContent = "subscriber_content";
    }

    //CHECKSTYLE:ON Many constants are needed to document every upstream message key
    static public String getSourceNameForPublisher(String publisherName) {
        // publisherName must not be null. The three watch publishers map to shorter source names,
        // and any other name, including "dirwatch", is returned unchanged.
        if (publisherName.equals("s3watch")) {
            return "s3";
        } else if (publisherName.equals("dropboxwatch")) {
            return "dropbox";
        } else if (publisherName.equals("ftpwatch")) {
            return "ftp";
        } else {
            return publisherName;
        }
    }
    /**
     * Every message built here starts with the source and the current time, formatted when the map
     * is built. Two calls made at different moments therefore differ in the time value. The
     * returned HashMap is mutable, and callers add their own keys to it.
     */
    static private Map<String, String> createBaseMessage(String source, String... parameters) {
        Map<String, String> result = new HashMap<>();
        result.put(UpstreamMessageKeys.kSource, source);
        result.put(UpstreamMessageKeys.kTime, FormattedDate.formatDateOutput(new Date()));
        // Parameters are read as key/value pairs. For example, ("a","1","b",null,"c") yields only
        // a=1: a pair with a null value is skipped, and a trailing key without a value is ignored.
        // The pairs are added after source and time, so a pair keyed "source" or "time" replaces
        // them.
        for (int i = 0; i + 1 < parameters.length; i += 2) {
            if (parameters[i + 1] != null) {
                result.put(parameters[i], parameters[i + 1]);
            }
        }
        return result;
    }

    //CHECKSTYLE:OFF File watch trigger with several parameters
    static public Map<String, String> createFileWatchMessage(String source, String event, String path,
                                                             String... parameters) {
        // Event and path are put after the extra parameters, so they win over a parameter using
        // the same key. The root name is derived from the path last.
        Map<String, String> result = createBaseMessage(source, parameters);
        result.put(UpstreamMessageKeys.kWatchEvent, event);
        result.put(UpstreamMessageKeys.kWatchPath, path);

        //Add root name param
        result.put(UpstreamMessageKeys.kWatchRootName,
                extractRootNameFromPath(source, path));
        return result;
    }

    static public Map<String, String> createEmailMessage(String source, String subject, String from, String to,
                                                         String sent, String received,
                                                         Map<String, String> content,
                                                         List<String> attachmentsNames,
                                                         String attachmentsLocation) {
        Map<String, String> result = createBaseMessage(source);
        result.put(UpstreamMessageKeys.kEmailSubject, subject);
        result.put(UpstreamMessageKeys.kEmailFrom, from);
        result.put(UpstreamMessageKeys.kEmailTo, to);
        result.put(UpstreamMessageKeys.kEmailSent, sent);
        result.put(UpstreamMessageKeys.kEmailReceived, received);
        // Only the first entry of content is used: its value becomes the body and its key the
        // content type. Which entry comes first follows the iteration order of the map passed in.
        // An empty map leaves both keys out. Neither content nor attachmentsNames may be null.
        Iterator<Map.Entry<String, String>> itr = content.entrySet().iterator();
        if (itr.hasNext()) {
            final Map.Entry<String, String> firstContent = itr.next();
            result.put(UpstreamMessageKeys.kEmailBody, firstContent.getValue());
            result.put(UpstreamMessageKeys.kEmailContentType, firstContent.getKey());
        }
        // Only the first attachment name is stored. The attachments location is stored only when
        // there is at least one name; with no attachments, neither key is set.
        if (!attachmentsNames.isEmpty()) {
            result.put(UpstreamMessageKeys.kEmailAttachments, attachmentsLocation);
            result.put(UpstreamMessageKeys.kEmailAttachment, attachmentsNames.get(0));
        }
        return result;
    }
    //CHECKSTYLE:ON

    /**
     * Same as above for attachments given as full paths: the attachments location is the folder
     * of the first one.
     */
    static public Map<String, String> createEmailMessage(String source, String subject, String from, String to,
                                                         String sent, String received,
                                                         Map<String, String> content,
                                                         List<String> attachments) {
        String location = attachments.isEmpty() ? null
                : FilenameUtils.getFullPathNoEndSeparator(attachments.get(0));
        return createEmailMessage(source, subject, from, to, sent, received, content, attachments, location);
    }

    //Create a message with no parameters
    static public Map<String, String> createMessage(String source) {
        // The result holds only source and time.
        return createBaseMessage(source);
    }

    /**
     * The message text is put after the pairs, so a "message" pair in parameters is replaced by
     * it.
     */
    static public Map<String, String> createMessage(String source, String message, String... parameters) {
        Map<String, String> result = createBaseMessage(source, parameters);
        result.put(UpstreamMessageKeys.kMessage, message);
        return result;
    }

    /**
     * Creates a Map to represent the topic message content.
     * <p>
     * The content is first parsed as JSON. If that succeeds the contents are converted to a Map.
     * <p>
     * If we cannot parse the content as JSON then we store it in a Map using {@link LegacyMessageKeys} to retain what
     * was provided.
     *
     * @param content The contents of the notification.
     * @return Return a non-null map to represent the notification content.
     */
    static public Map<String, String> createTopicMessage(String content) {
        final JSONObject unsortedJson = toJson(content);
        if (unsortedJson != null) {
            return JsonHelper.toStringMap(unsortedJson);
        } else {
            // The fallback map is immutable, so callers cannot add keys such as source or time to
            // it. A JSON array or a plain string ends up here, since only a JSON object parses.
            return Collections.singletonMap(LegacyMessageKeys.kSubscriberContent, content);
        }
    }

    /**
     * This returns null instead of throwing when the text is not a JSON object, so the caller can
     * choose a fallback.
     */
    private static JSONObject toJson(String possibleJson) {
        try {
            return new JSONObject(possibleJson);
        } catch (final JSONException e) {
            return null;
        }
    }

    /**
     * Unlike most builders, this map has no source or time keys. Each value is stored as given, so
     * null strings become null entries.
     */
    static public Map<String, String> createJobMessage(long jobId, Date timeSubmitted, Date timeStarted,
                                                       Date timeFinished, String status, String statusMessage,
                                                       String repository, String workspace, String logPath) {
        Map<String, String> result = new HashMap<>();
        result.put(UpstreamMessageKeys.kJobId, Long.toString(jobId));
        result.put(UpstreamMessageKeys.kJobTimeSubmitted, FormattedDate.formatDate(timeSubmitted));
        result.put(UpstreamMessageKeys.kJobTimeStarted, FormattedDate.formatDate(timeStarted));
        result.put(UpstreamMessageKeys.kJobTimeFinished, FormattedDate.formatDate(timeFinished));
        result.put(UpstreamMessageKeys.kJobStatus, status);
        result.put(UpstreamMessageKeys.kJobStatusMessage, statusMessage);
        result.put(UpstreamMessageKeys.kJobRepository, repository);
        result.put(UpstreamMessageKeys.kJobWorkspace, workspace);
        result.put(UpstreamMessageKeys.kJobLog, logPath);
        return result;
    }

    /**
     * The schedule string becomes the source value, and no other keys are added.
     */
    static public Map<String, String> createScheduleMessage(String schedule) {
        return createBaseMessage(schedule);
    }

    /**
     * A schedule message (source "schedule") with the given key/value pairs, paired as in
     * createBaseMessage.
     */
    static public Map<String, String> createScheduleMessage(String[] parameters) {
        return createBaseMessage("schedule", parameters);
    }

    static public Map<String, String> createRepositoryMessage(String action, String repositoryName, IFMEIdentity userIdentity) {
        return createRepositoryMessage(action, repositoryName, null, userIdentity);
    }

    static public Map<String, String> createRepositoryMessage(String action,
                                                              String repositoryName,
                                                              String itemName,
                                                              IFMEIdentity userIdentity) {
        // A null or empty item name gives the repository name alone. Otherwise the two are joined
        // with "/", so "Samples" and "a.fmw" give "Samples/a.fmw".
        String repositoryPath = StringUtils.isEmpty(itemName)
                ? repositoryName
                : repositoryName + "/" + itemName;
        Map<String, String> result = createMessage(UpstreamMessageSources.kSystemEvent);
        result.put(UpstreamMessageKeys.kRepositoryEvent, action);
        result.put(UpstreamMessageKeys.kRepositoryPath, repositoryPath);
        // userIdentity must not be null.
        result.put(UpstreamMessageKeys.kRepositoryUser, userIdentity.getUserName());
        return result;
    }

    static public Map<String, String> createUserMessage(String action, IFMEUserAccount account, IFMEIdentity userIdentity) {
        Map<String, String> result = createMessage(UpstreamMessageSources.kSystemEvent);
        result.put(UpstreamMessageKeys.kAccountEvent, action);
        result.put(UpstreamMessageKeys.kAccountName, account.getUserName());
        result.put(UpstreamMessageKeys.kAccountFullName, account.getFullName());
        result.put(UpstreamMessageKeys.kAccountEmail, account.getEmail());
        result.put(UpstreamMessageKeys.kAccountEnabled, Boolean.toString(account.getIsEnabled()));
        result.put(UpstreamMessageKeys.kAccountSharingEnabled, Boolean.toString(account.getIsSharingEnabled()));
        // Roles are stored as JSON array text, such as ["r1","r2"]; an empty list gives "[]".
        List<String> rolesList = account.getAssignedUserRoles();
        JSONArray rolesArray = new JSONArray(rolesList);
        result.put(UpstreamMessageKeys.kAccountRoles, rolesArray.toString());
        // The acting user goes under "user", kept apart from account.name, which names the account
        // being changed.
        result.put(UpstreamMessageKeys.kAccountUser, userIdentity.getUserName());
        return result;
    }

    static public Map<String, String> createLoginMessage(String username) {
        Map<String, String> result = createMessage(UpstreamMessageSources.kSystemEvent);
        result.put(UpstreamMessageKeys.kLoginUser, username);
        return result;
    }

    static public Map<String, String> createMigrationImportMessage(boolean isSystemMigration,
                                                                   long taskId,
                                                                   String status,
                                                                   String user,
                                                                   String projectName,
                                                                   boolean overwriteExisting,
                                                                   boolean pauseSystemNotifications,
                                                                   boolean disableProjectsOnImport) {
        // A system migration carries only the overwrite flag and no project name. A project import
        // carries all three flags plus the project name.
        if (isSystemMigration) {
            Map<String, Boolean> settings = buildSystemRestoreMigrationOptions(overwriteExisting);
            return createMigrationMessage(taskId, status, user, settings);
        }
        Map<String, Boolean> settings =
                buildProjectImportMigrationOptions(overwriteExisting, pauseSystemNotifications, disableProjectsOnImport);
        return createProjectMigrationMessage(taskId, status, user, projectName, settings);
    }

    static public Map<String, String> createMigrationExportMessage(boolean isSystemMigration,
                                                                   long taskId,
                                                                   String status,
                                                                   String user,
                                                                   String projectName,
                                                                   boolean excludeSensitiveInformation) {
        // A system export sends an empty settings object, serialised as "{}". Both
        // excludeSensitiveInformation and projectName are ignored on this path.
        if (isSystemMigration) {
            Map<String, Boolean> settings = new HashMap<>();
            return createMigrationMessage(taskId, status, user, settings);
        }
        Map<String, Boolean> settings = buildProjectExportMigrationOptions(excludeSensitiveInformation);

        return createProjectMigrationMessage(taskId, status, user, projectName, settings);
    }

    /**
     * projectName is added after the common migration keys, and its key has no "task." prefix.
     */
    static private Map<String, String> createProjectMigrationMessage(long taskId,
                                                                     String status,
                                                                     String user,
                                                                     String projectName,
                                                                     Map<String, Boolean> settings) {
        Map<String, String> result = createMigrationMessage(taskId, status, user, settings);
        result.put(UpstreamMessageKeys.kMigrationProjectName, projectName);
        return result;
    }

    static private Map<String, String> createMigrationMessage(long taskId,
                                                              String status,
                                                              String user,
                                                              Map<String, Boolean> optionsMap) {
        Map<String, String> result = createMessage(UpstreamMessageSources.kSystemEvent);
        result.put(UpstreamMessageKeys.kMigrationId, String.valueOf(taskId));
        result.put(UpstreamMessageKeys.kMigrationStatus, status);
        result.put(UpstreamMessageKeys.kMigrationUser, user);
        // Settings are stored as JSON object text, such as {"OVERWRITE_EXISTING_ITEMS":true}.
        JSONObject jsonObject = new JSONObject(optionsMap);
        result.put(UpstreamMessageKeys.kMigrationSettings, jsonObject.toString());
        return result;
    }

    static private Map<String, Boolean> buildSystemRestoreMigrationOptions(boolean overwriteExisting) {
        Map<String, Boolean> optionsMap = new HashMap<>();
        optionsMap.put("OVERWRITE_EXISTING_ITEMS", overwriteExisting);
        return optionsMap;
    }

    static private Map<String, Boolean> buildProjectExportMigrationOptions(boolean excludeSensitiveInformation) {
        Map<String, Boolean> optionsMap = new HashMap<>();
        optionsMap.put("EXCLUDE_SENSITIVE_INFORMATION", excludeSensitiveInformation);
        return optionsMap;
    }

    static private Map<String, Boolean> buildProjectImportMigrationOptions(boolean overwriteExisting,
                                                                             boolean pauseSystemNotification,
                                                                             boolean disableProjectsOnImport) {
        Map<String, Boolean> optionsMap = new HashMap<>();
        optionsMap.put("OVERWRITE_EXISTING_ITEMS", overwriteExisting);
        optionsMap.put("PAUSE_NOTIFICATIONS_SYSTEM", pauseSystemNotification);
        optionsMap.put("DISABLE_PROJECTS_ON_IMPORT", disableProjectsOnImport);
        return optionsMap;
    }

    static public Map<String, String> createDatabaseConnectionMessage(String action,
                                                                      String connectionName,
                                                                      String connectionType,
                                                                      String userName) {
        Map<String, String> result = createMessage(UpstreamMessageSources.kSystemEvent);
        result.put(UpstreamMessageKeys.kDbConnEvent, action);
        result.put(UpstreamMessageKeys.kDbConnName, connectionName);
        result.put(UpstreamMessageKeys.kDbConnType, connectionType);
        result.put(UpstreamMessageKeys.kDbConnUser, userName);
        return result;
    }

    /**
     * The builder's keys are added only when both source and time are absent; a map holding just
     * one of them is left as it is. When keys are added, the map must be mutable, so the singleton
     * maps from createTopicMessage or createWebhookMessage cannot be completed here.
     */
    public static void ensureSourceAndTimeKeys(Map<String, String> message, String sourceName) {
        if (!message.containsKey(UpstreamMessageKeys.kTime)
                && !message.containsKey(UpstreamMessageKeys.kSource)) {
            MessageBuilder mb = MessageBuilder.create(sourceName);
            message.putAll(mb.build());
        }
    }

    /**
     * Headers are stored as JSON object text, such as {"Content-Type":"text/plain"}. Like the
     * other sent-message builders, this adds no source or time keys.
     */
    static public Map<String, String> createSentHttpRequestMessage(int statusCode, Map<String, String> headers,
                                                                   String body) {
        Map<String, String> result = new HashMap<>();
        result.put(UpstreamMessageKeys.kHttpStatusCode, Integer.toString(statusCode));
        result.put(UpstreamMessageKeys.kHttpHeaders, new JSONObject(headers).toString());
        result.put(UpstreamMessageKeys.kHttpBody, body);
        return result;
    }

    static public Map<String, String> createSentSnsMessage(int statusCode, String requestId, String snsMessageId) {
        Map<String, String> result = new HashMap<>();
        result.put(UpstreamMessageKeys.kAwsStatusCode, Integer.toString(statusCode));
        result.put(UpstreamMessageKeys.kAwsRequestId, requestId);
        result.put(UpstreamMessageKeys.kSnsMessageId, snsMessageId);
        return result;
    }

    static public Map<String, String> createSentSqsMessage(int statusCode, String requestId, String sqsMessageId,
                                                           String md5) {
        Map<String, String> result = new HashMap<>();
        result.put(UpstreamMessageKeys.kAwsStatusCode, Integer.toString(statusCode));
        result.put(UpstreamMessageKeys.kAwsRequestId, requestId);
        result.put(UpstreamMessageKeys.kSqsMessageId, sqsMessageId);
        result.put(UpstreamMessageKeys.kSqsMd5, md5);
        return result;
    }

    static public Map<String, String> createAwsErrorMessage(int statusCode, String requestId, String errorCode) {
        Map<String, String> result = new HashMap<>();
        result.put(UpstreamMessageKeys.kAwsStatusCode, Integer.toString(statusCode));
        result.put(UpstreamMessageKeys.kAwsRequestId, requestId);
        result.put(UpstreamMessageKeys.kAwsErrorCode, errorCode);
        return result;
    }

    /**
     * The same pairing rules as createBaseMessage apply, but without source and time. The path is
     * put first, so a "file.path" pair in parameters replaces it.
     */
    static public Map<String, String> createUploadedMessage(String path, String... parameters) {
        Map<String, String> result = new HashMap<>();
        result.put(UpstreamMessageKeys.kWatchPath, path);
        for (int i = 0; i + 1 < parameters.length; i += 2) {
            if (parameters[i + 1] != null) {
                result.put(parameters[i], parameters[i + 1]);
            }
        }
        return result;
    }

    static public Map<String, String> createDropboxErrorMessage(String requestId) {
        Map<String, String> result = new HashMap<>();
        result.put(UpstreamMessageKeys.kDropboxRequestId, requestId);
        return result;
    }

    /**
     * The content must be a JSON object holding properties.job_info.job_id, properties.port_name
     * and properties.port_contents. If any of these is missing, or the text does not parse, the
     * JSONException from org.json reaches the caller.
     */
    public static Map<String, String> createRouteMessage(String routeName, String content) {
        JSONObject json = new JSONObject(content);
        Map<String, String> result = new HashMap<>();
        result.put(UpstreamMessageKeys.kRouteName, routeName);
        //Route messages always include the Job ID of the routed job.
        result.put(UpstreamMessageKeys.kJobId, parseRouteJobId(json));
        // Every content key has the form "route.<port>.<key>", with a second dot after the prefix,
        // so it can never equal "route.name" or "job.id".
        result.putAll(parseRouteContent(json));
        return result;
    }

    /**
     * For example, toRouteKey("r1", "x") returns "route.r1.x", while toContentRouterPortName("r1")
     * returns "route.r1", the same prefix without the trailing key.
     */
    public static String toRouteKey(String routeName, String key) {
        return UpstreamMessageKeys.kRoutePrefix + routeName + '.' + key;
    }

    /**
     * This is plain concatenation with no separator, so the prefix must carry its own trailing
     * dot: toTriggerKey("webhook.", "a") gives "webhook.a".
     */
    public static String toTriggerKey(String eventXPrefix, String key) {
        return eventXPrefix + key;
    }

    /**
     * Only keys under the webhook and manual prefixes count. Route keys and fixed keys such as
     * "source" do not.
     */
    public static boolean isTriggerKey(String key) {
        return key.startsWith(UpstreamMessageKeys.kWebhookPrefix)
                || key.startsWith(UpstreamMessageKeys.kManualPrefix);
    }

    public static String toContentRouterPortName(String routeName) {
        return UpstreamMessageKeys.kRoutePrefix + routeName;
    }

    /**
     * Returns the route content with properties.job_info.job_id set to the given job id.
     */
    public static String updateRouteContentJobID(String content, String jobId) {
        JSONObject json = new JSONObject(content);
        json.getJSONObject("properties").getJSONObject("job_info").put("job_id", jobId);
        return json.toString();
    }

    private static String parseRouteJobId(JSONObject json) {
        return json.getJSONObject("properties")
                .getJSONObject("job_info")
                .getString("job_id");
    }

    /**
     * Keys are built from port_name inside the content, not from the routeName argument, so they
     * match that argument only when the two agree. For example, port_name "r1" with contents {"x":
     * 5} gives "route.r1.x" = "5". Each value is turned into a string with toString, so nested
     * objects and arrays become JSON text.
     */
    private static Map<String, String> parseRouteContent(JSONObject json) {
        JSONObject properties = json.getJSONObject("properties");
        String routeName = properties.getString("port_name");
        JSONObject contents = properties.getJSONObject("port_contents");
        Set<String> keys = contents.keySet();
        return keys.stream()
                .collect(Collectors.toMap(key -> toRouteKey(routeName, key),
                        key -> contents.get(key).toString()));
    }

    /**
     * Blank or null content gives an empty, immutable map rather than an error. Content that is
     * not a JSON object is reported as UNPROCESSABLE_REQUEST with the parser's message.
     */
    public static Map<String, String> createJsonTriggerMessage(String eventXPrefix, String content)
            throws FMEServerException {
        if (StringUtils.isBlank(content)) {
            return Collections.emptyMap();
        }
        final Map<String, String> translatedJson;
        try {
            translatedJson = JsonHelper.toStringMap(new JSONObject(content));
        } catch (JSONException e) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, e.getMessage());
        }
        // Every key from the JSON gets the prefix, and the raw text is then stored under "message"
        // without one. With a prefix such as "webhook.", a JSON key named "message" becomes
        // "webhook.message" and does not clash with it.
        final Map<String, String> translatedJsonWithPrefix = translatedJson.entrySet()
                .stream()
                .collect(Collectors.toMap(entry -> toTriggerKey(eventXPrefix, entry.getKey()), Map.Entry::getValue));
        //Include the original Json content.
        translatedJsonWithPrefix.put(UpstreamMessageKeys.kMessage, content);
        return translatedJsonWithPrefix;
    }

    /**
     * This returns an immutable single-entry map, and the content is kept as raw text without
     * parsing.
     */
    public static Map<String, String> createWebhookMessage(String content) {
        return Collections.singletonMap(UpstreamMessageKeys.kMessage, content);
    }

    /**
     * Add the mappings, from the rawMap, based on the eventKeys. For empty source keys, remove
     * the target key.
     *
     * @param rawMap            the upstream message to copy
     * @param eventKeys         the event keys mapping of target key to source key
     * @param messageEvaluator  resolves a source key to the value to put
     * @return a map upstream message state with added content (if it exists) from eventKeys.
     */
    public static Map<String, String> applyEventKeys(Map<String, String> rawMap,
                                                     Map<String, String> eventKeys,
                                                     Function<String, String> messageEvaluator) {
        // This works on a copy, so rawMap is never changed. Every source key must be non-null,
        // because isEmpty is called on it.
        Map<String, String> newMap = new HashMap<>(rawMap);

        eventKeys.forEach((targetKey, sourceKey) -> {
            // An empty source key removes the target key from the copy. Any other source key is
            // resolved by the evaluator, and the result replaces any existing value, even when
            // that result is null. For example, rawMap {a=1, b=2} with eventKeys {a="", c="x"}
            // gives {b=2, c=evaluator("x")}.
            if (sourceKey.isEmpty()) {
                newMap.remove(targetKey);
            } else {
                String valueToPut = messageEvaluator.apply(sourceKey);
                newMap.put(targetKey, valueToPut);
            }
        });
        return newMap;
    }

    /**
     * A value counts as fixed unless the subscription is an automation component and the key
     * contains both "{" and "}". The order of the braces is not checked: "{file.path}" and "}x{"
     * are both non-fixed, while a null key or one holding only "{" is fixed. Outside automation
     * components every key is fixed.
     */
    public static boolean hasFixedValue(final IFMESubscription subscription, final String eventKey) {
        return (!subscription.isAutomationComponent()
                || eventKey == null
                || !eventKey.contains("{")
                || !eventKey.contains("}"));
    }

    /**
     * This yields the bare file name without its extension. For a dirwatch path
     * "$(ROOT)/data/in.csv", the "$(...)" prefix is cut to leave "/data/in.csv", then the name
     * "in.csv" is taken and its extension dropped, giving "in". For other sources only the name
     * and extension steps apply, so "a/b/c.txt" gives "c".
     */
    private static String extractRootNameFromPath(String source, String path) {
        // Strip the $(...) root prefix from directory watch paths
        if (source.equals("dirwatch") && path.startsWith("$(")) {
            try {
                // Everything after the first ')' is kept, so only the first closing parenthesis
                // ends the root.
                path = path.substring(path.indexOf(")") + 1);
            } catch (IndexOutOfBoundsException _e) {
                // If there is no closing parenthesis just ignore this (will try to strip extension)
            }
        }

        return FilenameUtils.removeExtension(FilenameUtils.getName(path));
    }

    /**
     * Publish the notification object.
     *
     * @param message the notification to send
     * @throws FMEServerException if the notification is null or the request fails
     */
    @Override
    public void publishNotification(IFMENotification message)
            throws FMEServerException {
        if (message == null) {
            throw new FMEServerException(
                    resourceHelper_.getMessage(
                            "QSInvalidParameter",
                            "notification",
                            null));
        }

        IFMEServerRequestMessage requestMessage =
                channel_.createRequestMessage("NM_PUBLISH");
        requestMessage.append("notificationObject", message);
        channel_.genericRequest(requestMessage);
    }

    /**
     * Publish the notification object; with wait, poll the server until it has handled it.
     */
    @Override
    public void publishNotification(IFMENotification message, boolean wait)
            throws FMEServerException {
        if (message == null) {
            throw new FMEServerException(
                    resourceHelper_.getMessage("QSInvalidParameter", "notification", null));
        }
        IFMEServerRequestMessage requestMessage = channel_.createRequestMessage("NM_PUBLISH");
        requestMessage.append("notificationObject", message);
        requestMessage.appendBool("waitForPublish", wait);
        UUID requestId = channel_.genericRequest(requestMessage).getId();
        if (wait) {
            IFMEServerRequestMessage pollMessage = channel_.createRequestMessage("NM_POLL_PUBLISH");
            pollMessage.appendId("notificationRequestId", requestId);
            channel_.blockingRequest(pollMessage);
        }
    }

    @Override
    public void checkMergeGroupCompletion(UUID sourceId, String sourceType, UUID eventId, UUID correlationId,
            List<UUID> correlationIds) throws FMEServerException {
        IFMEServerRequestMessage requestMessage = channel_.createRequestMessage("NM_CHECK_MERGE_GROUP_COMPLETION");
        requestMessage.appendId("sourceID", sourceId);
        requestMessage.appendString("sourceType", sourceType);
        requestMessage.appendId("eventId", eventId);
        requestMessage.appendId("correlationId", correlationId);
        List<String> ids = new ArrayList<String>();
        for (UUID id : correlationIds) {
            ids.add(id.toString());
        }
        requestMessage.appendStringList("correlationIds", ids);
        channel_.genericRequest(requestMessage);
    }


    /**
     * See if the named topic exists.
     *
     * @param name the topic to query for its existence
     * @throws FMEServerException if the name is null or empty or the request fails
     */
    @Override
    public boolean topicExists(String name) throws FMEServerException {


        // Null and empty names are both rejected here, whereas getTopic rejects only null.
        if (name == null || name.length() == 0) {
            // Name is required so upset the caller if one isn't provided
            throw new FMEServerException(
                    resourceHelper_.getMessageResourceString(
                            "QSInvalidParameter",
                            new Object[]{"name", name}));
        }

        IFMEServerRequestMessage requestMessage =
                channel_.createRequestMessage("NM_TOPIC_EXISTS");
        requestMessage.appendString("topicName", name);
        return channel_.genericRequest(requestMessage).getBoolean();
    }

    /**
     * Translates the directives map containing a single TOPIC_LIMIT to the proper java type.
     *
     * @param requestMessage the request message for NM_GET_TOPICS or NM_GET_TOPICS_BYOWNER
     * @param directives     the directive to translate or null to send an empty limit string in the message
     * @throws FMEServerException directives map invalid
     */
    private void appendTopicLimitFilter(IFMEServerRequestMessage requestMessage,
                                        Map<String, String> directives)
            throws FMEServerException {
        // A null directives map sends an empty limit string. A non-null map must hold TOPIC_LIMIT
        // with a non-null value, and any other keys are ignored. The value is passed on as text
        // without further checks.
        if (directives == null) {
            requestMessage.appendString("topicLimit", "");
        } else {
            // Pull value out of directives...
            if (!directives.containsKey("TOPIC_LIMIT")) {
                throw new FMEServerException(
                        resourceHelper_.getMessageResourceString(
                                "QSInvalidParameter",
                                new Object[]{"directives", directives}));
            }
            String directiveValue = directives.get("TOPIC_LIMIT");
            if (directiveValue == null) {
                throw new FMEServerException(
                        resourceHelper_.getMessageResourceString(
                                "QSInvalidParameter",
                                new Object[]{"directives", directives}));
            }

            requestMessage.appendString("topicLimit", directiveValue);
        }
    }

    /**
     * Return a list of <code>IFMETopic</code> objects bounded by the limit.
     *
     * @param directives map indicating limits
     * @return List of <code>IFMETopic</code> objects.
     * @throws FMEServerException if the directives are invalid or the request fails
     */
    @Override
    public List<IFMETopic> getTopics(Map<String, String> directives)
            throws FMEServerException {

        IFMEServerRequestMessage requestMessage =
                channel_.createRequestMessage("NM_GET_TOPICS");
        appendTopicLimitFilter(requestMessage, directives);
        return channel_.genericRequest(requestMessage).getTopics();

    }

    /**
     * Returns the number of topics in this topic manager.
     *
     * @param directives not used
     * @return the number of topics as an <code>long</code>
     * @throws FMEServerException if the request fails
     */
    @Override
    public long getNumTopics(Map<String, String> directives)
            throws FMEServerException {

        // directives is ignored, and the count covers all topics.
        IFMEServerRequestMessage requestMessage =
                channel_.createRequestMessage("NM_GET_NUMTOPICS");
        return channel_.genericRequest(requestMessage).getNumber();
    }

    /**
     * Return the topic whose handle corresponds to the name.
     *
     * @param name the name of the topic to get
     * @return the matching <code>IFMETopic</code>
     * @throws FMEServerException if the name is null or the request fails
     */
    @Override
    public IFMETopic getTopic(String name)
            throws FMEServerException {

        // Only null is rejected; an empty name is sent to the server as is.
        if (name == null) {
            throw new FMEServerException(resourceHelper_.getMessage(
                            "QSInvalidParameter",
                            "name",
                            null));
        }

        IFMEServerRequestMessage requestMessage =
                channel_.createRequestMessage("NM_GET_TOPIC");
        requestMessage.appendString("topicName", name);
        return channel_.genericRequest(requestMessage).getTopic();
    }

    /**
     * Add a topic to this notification manager.
     *
     * @param topic <code>IFMETopic</code> to be added.
     * @throws FMEServerException if the topic is null or the request fails
     */
    @Override
    public void addTopic(IFMETopic topic)
            throws FMEServerException {
        addTopicWithOwner(topic, null);
    }

    @Override
    public void addTopicWithOwner(IFMETopic topic, UUID ownerId) throws FMEServerException {

        if (topic == null) {
            throw new FMEServerException(
                    resourceHelper_.getMessage(
                            "QSInvalidParameter",
                            "topic",
                            null));
        }

        IFMEServerRequestMessage requestMessage =
                channel_.createRequestMessage("NM_ADD_TOPIC");
        requestMessage.append("topicObject", topic);
        // The owner is optional; without one, no ownerId field is sent. addTopic relies on this by
        // passing null.
        if (ownerId != null) {
            requestMessage.appendId("ownerId", ownerId);
        }
        channel_.genericRequest(requestMessage);
    }

    /**
     * Update a topic that exists within this notification manager.
     *
     * @param topic <code>IFMETopic</code> to be updated.
     * @throws FMEServerException if the topic is null or the request fails
     */
    @Override
    public void updateTopic(IFMETopic topic)
            throws FMEServerException {

        if (topic == null) {
            throw new FMEServerException(
                    resourceHelper_.getMessage(
                            "QSInvalidParameter",
                            "topic",
                            null));
        }

        IFMEServerRequestMessage requestMessage =
                channel_.createRequestMessage("NM_UPDATE_TOPIC");
        requestMessage.append("topicObject", topic);
        channel_.genericRequest(requestMessage);
    }

    /**
     * Remove a topic that exists within this notification manager.
     *
     * @param name the name of the <code>IFMETopic</code> to be removed.
     * @throws FMEServerException if the name is null or empty or the request fails
     */
    @Override
    public boolean removeTopic(String name)
            throws FMEServerException {

        if (name == null || name.length() == 0) {
            // Name is required so upset the caller if one isn't provided
            throw new FMEServerException(
                    resourceHelper_.getMessageResourceString(
                            "QSInvalidParameter",
                            new Object[]{"name", name}));
        }

        IFMEServerRequestMessage requestMessage =
                channel_.createRequestMessage("NM_REMOVE_TOPIC");
        requestMessage.appendString("topicName", name);
        return channel_.genericRequest(requestMessage).getBoolean();
    }

    /**
     * See if the named subscription exists.
     *
     * @param name the subscription name
     * @throws FMEServerException if the name is null or empty or the request fails
     */
    @Override
    public boolean subscriptionExists(String name)
            throws FMEServerException {

        if (name == null || name.length() == 0) {
            // Name is required so upset the caller if one isn't provided
            throw new FMEServerException(
                    resourceHelper_.getMessageResourceString(
                            "QSInvalidParameter",
                            new Object[]{"name", name}));
        }

        IFMEServerRequestMessage requestMessage =
                channel_.createRequestMessage("NM_CONFIG_EXISTS");
        requestMessage.appendString("configName", name);
        return channel_.genericRequest(requestMessage).getBoolean();
    }

    /**
     * Returns the list of subscriptions in the specified range.
     *
     * @param directives map which specifies the limit for returning subscriptions,
     *                   or null for no limit.
     * @return List of <code>IFMESubscription</code> objects.
     * @throws FMEServerException if the directives are invalid or the request fails
     */
    @Override
    public List<IFMESubscription> getSubscriptions(Map<String, String> directives)
            throws FMEServerException {

        IFMEServerRequestMessage requestMessage =
                channel_.createRequestMessage("NM_GET_CONFIGS");
        extractLimitDirectives(directives, requestMessage);
        return channel_.genericRequest(requestMessage).getSubscriptions();
    }


    /**
     * Return the number of subscriptions.
     *
     * @param directives not used
     * @return the number of subscriptions as a <code>long</code>.
     * @throws FMEServerException if the request fails
     */
    @Override
    public long getNumSubscriptions(Map<String, String> directives)
            throws FMEServerException {

        IFMEServerRequestMessage requestMessage =
                channel_.createRequestMessage("NM_GET_NUMCONFIGS");
        return channel_.genericRequest(requestMessage).getNumber();
    }

    /**
     * Return the subscription whose handle corresponds to the name.
     *
     * @param name the name of the subscription to get
     * @return the matching <code>IFMESubscription</code>
     * @throws FMEServerException if the name is null or the request fails
     */
    @Override
    public IFMESubscription getSubscription(String name)
            throws FMEServerException {

        if (name == null) {
            throw new FMEServerException(
                    resourceHelper_.getMessage(
                            "QSInvalidParameter",
                            "name",
                            null));
        }

        IFMEServerRequestMessage requestMessage =
                channel_.createRequestMessage("NM_GET_CONFIG");
        requestMessage.appendString("configName", name);
        return channel_.genericRequest(requestMessage).getSubscription();
    }


    /**
     * Add a subscription to this notification manager.
     *
     * @param subscription to be added.
     * @throws FMEServerException if the subscription is null or the request fails
     */
    @Override
    public void addSubscription(IFMESubscription subscription)
            throws FMEServerException {

        addSubscriptionWithOwner(subscription, null);
    }

    @Override
    public void addSubscriptionWithOwner(IFMESubscription subscription, UUID ownerId) throws FMEServerException {
        if (subscription == null) {
            throw new FMEServerException(
                    resourceHelper_.getMessage(
                            "QSInvalidParameter",
                            "configuration",
                            null));
        }

        IFMEServerRequestMessage requestMessage =
                channel_.createRequestMessage("NM_ADD_CONFIG");
        requestMessage.append("configObject", subscription);
        // The owner is optional, as for topics; addSubscription passes null.
        if (ownerId != null) {
            requestMessage.appendId("ownerId", ownerId);
        }
        channel_.genericRequest(requestMessage);
    }


    /**
     * Update an existing subscription.
     *
     * @throws FMEServerException if the subscription is null or the request fails
     */
    @Override
    public void updateSubscription(IFMESubscription subscription)
            throws FMEServerException {

        if (subscription == null) {
            throw new FMEServerException(
                    resourceHelper_.getMessage("QSInvalidParameter", "subscription", null));
        }

        IFMEServerRequestMessage requestMessage =
                channel_.createRequestMessage("NM_UPDATE_CONFIG");
        requestMessage.append("configObject", subscription);
        channel_.genericRequest(requestMessage);
    }

    /**
     * Remove a subscription from this notification manager.
     *
     * @param name of <code>IFMESubscription</code> to be removed.
     * @throws FMEServerException if the name is null or empty or the request fails
     */
    @Override
    public boolean removeSubscription(String name)
            throws FMEServerException {

        if (name == null || name.length() == 0) {
            // Name is required so upset the caller if one isn't provided
            throw new FMEServerException(
                    resourceHelper_.getMessageResourceString(
                            "QSInvalidParameter",
                            new Object[]{"name", name}));
        }

        IFMEServerRequestMessage requestMessage =
                channel_.createRequestMessage("NM_REMOVE_CONFIG");
        requestMessage.appendString("configName", name);
        return channel_.genericRequest(requestMessage).getBoolean();
    }

    /**
     * See if the named subscriber exists.
     *
     * @param name the subscriber name.
     * @throws FMEServerException if the name is null or empty or the request fails
     */
    @Override
    public boolean subscriberExists(String name)
            throws FMEServerException {
        if (name == null || name.length() == 0) {
            // Name is required so upset the caller if one isn't provided
            throw new FMEServerException(
                    resourceHelper_.getMessageResourceString(
                            "QSInvalidParameter",
                            new Object[]{"name", name}));
        }

        IFMEServerRequestMessage requestMessage =
                channel_.createRequestMessage("NM_SUBSCRIBER_EXISTS");
        requestMessage.appendString("subscriberName", name);
        return channel_.genericRequest(requestMessage).getBoolean();
    }

    /**
     * Returns the list of subscribers in the specified range.
     *
     * @param directives map which specifies the limit for returning subscribers
     * @return List of <code>IFMESubscriber</code> objects.
     * @throws FMEServerException if the directives are invalid or the request fails
     */
    @Override
    public List<IFMESubscriber> getSubscribers(Map<String, String> directives)
            throws FMEServerException {

        IFMEServerRequestMessage requestMessage =
                channel_.createRequestMessage("NM_GET_SUBSCRIBERS");
        // The same rules as the topic limit apply, using SUBSCRIBER_LIMIT sent as
        // "subscriberLimit". An empty map is rejected because the key is missing.
        if (directives == null) {
            requestMessage.appendString("subscriberLimit", "");
        } else {
            // Pull value out of directives...
            if (!directives.containsKey("SUBSCRIBER_LIMIT")) {
                throw new FMEServerException(
                        resourceHelper_.getMessageResourceString(
                                "QSInvalidParameter",
                                new Object[]{"directives", directives}));
            }
            String directiveValue = directives.get("SUBSCRIBER_LIMIT");
            if (directiveValue == null) {
                throw new FMEServerException(
                        resourceHelper_.getMessageResourceString(
                                "QSInvalidParameter",
                                new Object[]{"directives", directives}));
            }

            requestMessage.appendString("subscriberLimit", directiveValue);
        }
        return channel_.genericRequest(requestMessage).getSubscribers();
    }

    /**
     * Return the number of subscribers.
     *
     * @param directives not used
     * @return the number of subscribers
     * @throws FMEServerException if the request fails
     */
    @Override
    public long getNumSubscribers(Map<String, String> directives)
            throws FMEServerException {

        IFMEServerRequestMessage requestMessage =
                channel_.createRequestMessage("NM_GET_NUMSUBSCRIBERS");
        return channel_.genericRequest(requestMessage).getNumber();
    }


    /**
     * Return a subscriber with the handle name.
     *
     * @param name of <code>IFMESubscriber</code>
     * @return the matching <code>IFMESubscriber</code>
     * @throws FMEServerException if the name is null or the request fails
     */
    @Override
    public IFMESubscriber getSubscriber(String name)
            throws FMEServerException {

        if (name == null) {
            throw new FMEServerException(
                    resourceHelper_.getMessage("QSInvalidParameter", "name", null));
        }

        IFMEServerRequestMessage requestMessage =
                channel_.createRequestMessage("NM_GET_SUBSCRIBER");
        requestMessage.appendString("subscriberName", name);
        return channel_.genericRequest(requestMessage).getSubscriber();
    }

    /**
     * Add a subscriber to this notification manager.
     *
     * @param subscriber to be added.
     * @throws FMEServerException if the subscriber is null or the request fails
     */
    @Override
    public void addSubscriber(IFMESubscriber subscriber)
            throws FMEServerException {

        if (subscriber == null) {
            throw new FMEServerException(
                    resourceHelper_.getMessage(
                            "QSInvalidParameter", "subscriber", null));
        }

        IFMEServerRequestMessage requestMessage =
                channel_.createRequestMessage("NM_ADD_SUBSCRIBER");
        requestMessage.append("subscriberObject", subscriber);
        channel_.genericRequest(requestMessage);
    }


    /**
     * Update the specified subscriber with the new subscriber.
     *
     * @param subscriber the subscriber to update
     * @throws FMEServerException if the subscriber is null or the request fails
     */
    @Override
    public void updateSubscriber(IFMESubscriber subscriber)
            throws FMEServerException {

        if (subscriber == null) {
            throw new FMEServerException(
                    resourceHelper_.getMessage(
                            "QSInvalidParameter", "subscriber", null));
        }

        IFMEServerRequestMessage requestMessage =
                channel_.createRequestMessage("NM_UPDATE_SUBSCRIBER");
        requestMessage.append("subscriberObject", subscriber);
        channel_.genericRequest(requestMessage);
    }


    /**
     * Remove a subscriber from this notification server.
     *
     * @param name of <code>IFMESubscriber</code> to remove.
     * @throws FMEServerException if the name is null or empty or the request fails
     */
    @Override
    public boolean removeSubscriber(String name)
            throws FMEServerException {

        if (name == null || name.length() == 0) {
            // Name is required so upset the caller if one isn't provided
            throw new FMEServerException(
                    resourceHelper_.getMessageResourceString(
                            "QSInvalidParameter",
                            new Object[]{"name", name}));
        }

        IFMEServerRequestMessage requestMessage =
                channel_.createRequestMessage("NM_REMOVE_SUBSCRIBER");
        requestMessage.appendString("subscriberName", name);
        return channel_.genericRequest(requestMessage).getBoolean();
    }

    /**
     * Send a test notification with the
     * specified <code>theConfig</code>.
     *
     * @param theConfig to send.
     * @throws FMEServerException if the subscription is null or a request fails
     */
    @Override
    public IFMESubscriptionStatus testSubscription(IFMESubscription theConfig)
            throws FMEServerException {

        if (theConfig == null) {
            // configuration must be specified
            throw new FMEServerException(
                    resourceHelper_.getMessage(
                            "QSInvalidParameter",
                            "subscription",
                            null));
        }

        IFMEServerRequestMessage requestMessage =
                channel_.createRequestMessage("NM_TEST_CONFIG");
        requestMessage.append("configObject", theConfig);
        // The request returns an id, not a status. The status is then fetched by polling with that
        // id.
        String requestId = channel_.genericRequest(requestMessage).getString();
        return waitForStatus(requestId, theConfig.getSubscriberName());
    }

    /**
     * Polls the notification manager until either the test subscription has finished or the notification
     * manager encounters an issue.
     *
     * @param requestId of the test subscription request that should be polled for status
     * @param subscriber name of the subscriber that runs the test
     * @return The status of the test subscription
     * @throws FMEServerException When there is a problem communicating with the notification manager
     */
    private IFMESubscriptionStatus waitForStatus(String requestId, String subscriber) throws FMEServerException {
        IFMEServerRequestMessage getSubscriptionStatusRequest =
                channel_.createRequestMessage("NM_POLL_CONFIG_STATUS");
        getSubscriptionStatusRequest.appendString("subscriptionStatusRequestId", requestId);
        getSubscriptionStatusRequest.appendString("subscriptionStatusSubscriber", subscriber);
        // The same request message is resent until the server returns a non-null status, with a
        // 500 ms sleep between attempts. There is no attempt limit, so the call ends only with a
        // status, with an exception from the channel, or when the thread is interrupted.
        while (true) {
            IFMESubscriptionStatus theStatus =
                    channel_.blockingRequest(getSubscriptionStatusRequest).getSubscriptionStatus();
            if (theStatus != null) {
                return theStatus;
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException _e) {
                // Keep the interrupt flag set and stop polling
                Thread.currentThread().interrupt();
                throw new FMEServerException(_e.toString());
            }
        }
    }

    /**
     * Return a list of <code>IFMETopic</code> objects bounded by the filtering limits.
     *
     * @param userName   of the caller to filter results, if null no user name is sent with the request.
     * @param directives map indicating limits
     * @return List of <code>IFMETopic</code> objects.
     * @throws FMEServerException if the directives are invalid or the request fails
     */
    @Override
    public List<IFMETopic> getTopicsOwned(String userName, Map<String, String> directives) throws FMEServerException {

        IFMEServerRequestMessage requestMessage = channel_.createRequestMessage("NM_GET_TOPICS_BYOWNER");
        appendUserName(requestMessage, userName);
        appendTopicLimitFilter(requestMessage, directives);

        return channel_.genericRequest(requestMessage).getTopics();
    }

    /**
     * Return the number of topics available for an owner.
     *
     * @param userName   of the caller to filter results, if null no user name is sent with the request.
     * @param directives not used
     * @return The number of topics.
     * @throws FMEServerException if the request fails
     */
    @Override
    public long getNumTopicsOwned(String userName, Map<String, String> directives) throws FMEServerException {

        IFMEServerRequestMessage requestMessage = channel_.createRequestMessage("NM_GET_NUMTOPICS_BYOWNER");
        appendUserName(requestMessage, userName);

        return channel_.genericRequest(requestMessage).getNumber();
    }

    /**
     * Returns the list of subscriptions in the specified range, filtered for owner.
     *
     * @param userName   of the caller to filter results, if null no user name is sent with the request.
     * @param directives map which specifies the limit for returning subscriptions,
     *                   or null for no limit.
     * @return List of <code>IFMESubscription</code> objects.
     * @throws FMEServerException if the directives are invalid or the request fails
     */
    @Override
    public List<IFMESubscription> getSubscriptionsOwned(String userName, Map<String, String> directives)
            throws FMEServerException {

        IFMEServerRequestMessage requestMessage = channel_.createRequestMessage("NM_GET_CONFIGS_BYOWNER");
        appendUserName(requestMessage, userName);
        extractLimitDirectives(directives, requestMessage);

        return channel_.genericRequest(requestMessage).getSubscriptions();
    }

    /**
     * Returns the number of subscriptions available for an owner.
     *
     * @param userName   of the caller to filter results, if null no user name is sent with the request.
     * @param directives not used
     * @return Number of matching subscriptions.
     * @throws FMEServerException if the request fails
     */
    @Override
    public long getNumSubscriptionsOwned(String userName, Map<String, String> directives)
            throws FMEServerException {

        IFMEServerRequestMessage requestMessage = channel_.createRequestMessage("NM_GET_NUMCONFIGS_BYOWNER");
        appendUserName(requestMessage, userName);

        return channel_.genericRequest(requestMessage).getNumber();
    }

    @Override
    public List<IFMESubscription> getSubscriptionsSubscriber(String subscriberName) throws FMEServerException {

        IFMEServerRequestMessage requestMessage = channel_.createRequestMessage("NM_GET_CONFIGS_BYSUBSCRIBER");
        // subscriberName is sent without the null or empty check that subscriberExists applies.
        requestMessage.appendString("subscriberName", subscriberName);

        return channel_.genericRequest(requestMessage).getSubscriptions();
    }

    @Override
    public long getNumSubscriptionsSubscriber(String subscriberName) throws FMEServerException {

        IFMEServerRequestMessage requestMessage = channel_.createRequestMessage("NM_GET_NUMCONFIGS_BYSUBSCRIBER");
        requestMessage.appendString("subscriberName", subscriberName);

        return channel_.genericRequest(requestMessage).getNumber();
    }

    /**
     * Translates the directives map containing a single CONFIG_LIMIT to the proper java type.
     *
     * @param requestMessage the request message for NM_GET_CONFIGS or NM_GET_CONFIGS_BYOWNER
     * @param directives     the directive to translate or null to send an empty limit string in the message
     * @throws FMEServerException directives map invalid
     */
    private void extractLimitDirectives(Map<String, String> directives, IFMEServerRequestMessage requestMessage)
            throws FMEServerException {
        // The same rules as the topic limit apply, using CONFIG_LIMIT sent as "configLimit". An
        // empty map is rejected because the key is missing.
        if (directives == null) {
            requestMessage.appendString("configLimit", "");
        } else {
            // Pull value out of directives...
            if (!directives.containsKey("CONFIG_LIMIT")) {
                throw new FMEServerException(
                        resourceHelper_.getMessageResourceString(
                                "QSInvalidParameter",
                                new Object[]{"directives", directives}));
            }
            String directiveValue = directives.get("CONFIG_LIMIT");
            if (directiveValue == null) {
                throw new FMEServerException(
                        resourceHelper_.getMessageResourceString(
                                "QSInvalidParameter",
                                new Object[]{"directives", directives}));
            }

            requestMessage.appendString("configLimit", directiveValue);
        }
    }

    /**
     * A null user name leaves the field out of the request rather than sending an empty value.
     */
    private void appendUserName(IFMEServerRequestMessage requestMessage, String userName) {
        if (userName != null) {
            requestMessage.appendString("username", userName);
        }
    }

    @Override
    public void addAggregator(IFMEAggregator aggregator) throws FMEServerException {

        IFMEServerRequestMessage requestMessage =
                channel_.createRequestMessage("NM_ADD_AGGREGATOR");
        requestMessage.append("aggregator", aggregator);
        channel_.genericRequest(requestMessage);
    }

    @Override
    public long getAggregatorCount(final UUID aggregatedAutomationId) throws FMEServerException {
        IFMEServerRequestMessage requestMessage =
                channel_.createRequestMessage("NM_GET_AGGREGATOR_COUNT");
        // aggregatedAutomationId must not be null; it is sent as its standard UUID text.
        requestMessage.appendString("id", aggregatedAutomationId.toString());
        return channel_.genericRequest(requestMessage).getNumber();
    }

    @Override
    public void removeAggregators(final UUID automationId) throws FMEServerException {
        IFMEServerRequestMessage requestMessage =
                channel_.createRequestMessage("NM_REMOVE_AGGREGATORS");
        // automationId must not be null.
        requestMessage.appendString("id", automationId.toString());
        channel_.genericRequest(requestMessage);
    }
}
