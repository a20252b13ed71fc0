/*
 * Runs as a standalone subscriber process that turns each incoming notification into a workspace
 * job submitted to the core. On startup and on every reconfigure, it rebuilds a per-subscription
 * table from each subscription's stored properties: repository, workspace, directives, published
 * parameters and the names of the reader and writer parameters. onNotification finds the
 * subscriptions for the topic and may write the message to a uniquely named JSON file in the topic
 * data folder. It then adds parameters pointing at that file and at a fresh result location, and
 * submits one job per subscription. onStartup must run first, because it creates the core and
 * shared-resource clients that onNotification and onTest use.
 */
package COM.elrolix.fmeserver.notification.plugin;

import COM.elrolix.fmeserver.Configuration;
import COM.elrolix.fmeserver.FMECoreClient;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEProperty;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.IFMERepository;
import COM.elrolix.fmeserver.api.IFMEWorkspace;
import COM.elrolix.fmeserver.api.notification.IFMENotification;
import COM.elrolix.fmeserver.api.notification.IFMENotificationConstants;
import COM.elrolix.fmeserver.api.notification.IFMESubscriber;
import COM.elrolix.fmeserver.api.notification.IFMESubscription;
import COM.elrolix.fmeserver.api.notification.subscriber.FMESubscriberStatus;
import COM.elrolix.fmeserver.api.notification.subscriber.IFMESubscriberConfig;
import COM.elrolix.fmeserver.api.notification.subscriber.IFMESubscriberListener;
import COM.elrolix.fmeserver.api.sharedresource.FMEPath;
import COM.elrolix.fmeserver.api.sharedresource.IFMEPath;
import COM.elrolix.fmeserver.notification.plugin.workspace.FMEWorkspaceConfig;
import COM.elrolix.fmeserver.notification.plugin.workspace.IFMESubscriberPluginWorkspaceConstants;
import COM.elrolix.fmeserver.plugin.FMESubscriberPluginBase;
import COM.elrolix.fmeserver.plugin.IFMESubscriberPluginConstants;
import COM.elrolix.fmeserver.sharedresource.FMESharedResourceClient;
import COM.elrolix.utility.IUtilityConstants;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * FMESubscriberPluginWorkspace
 * 
 * This class is the host process for the "Workspace" subscriber
 * plugin. Its function is to respond to notifications from the
 * subscriber, interpret any subscription-specific data that may be
 * saved in the subscriber's properties repository, and then contact
 * FMEServer Core to submit a workspace job.
 */
public class FMESubscriberPluginWorkspace extends FMESubscriberPluginBase implements IFMESubscriberListener,
        IUtilityConstants, IFMENotificationConstants, IFMESubscriberPluginConstants,
        IFMESubscriberPluginWorkspaceConstants {

    /**
     * Prefix for the NM directive keys that carry the topics to notify; configWorkspaceProperties
     * appends an index in braces, giving keys such as jobsuccess_topic{0}.
     */
    private final String kJobSuccessTopic = "jobsuccess_topic";
    private final String kJobFailureTopic = "jobfailure_topic";

    /** client for contacting FMEServer core to submit jobs */
    private FMECoreClient coreClient_ = null;
    /** client for accessing shared resources */
    private FMESharedResourceClient sharedResClient_ = null;
    /** workspace transformation subsection */
    private String subsection_ = null;
    /** system shared resource directory to store topic message data */
    private String topicDataFolder_ = null;
    /** system shared resource directory to store result data */
    private String resultDataFolder_ = null;
    /**
     * a dictionary of subscriptions vs the workspace identified
     * to handle the transformation for the subscription
     */
    private Map<String, FMEWorkspaceConfig> configDict_ = new ConcurrentHashMap<String, FMEWorkspaceConfig>();

    /**
     * main function to start the FMESubscriberPluginWorkspace
     */
    public static void main(String args[]) {
        // Any exception thrown while constructing or initialising the plugin is printed and ends
        // the process with exit status 1, so a failed start is visible to whatever launched it.
        try {
            FMESubscriberPluginWorkspace subscriber = new FMESubscriberPluginWorkspace();
            subscriber.init(args, subscriber);
        }
        catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    @Override
    public FMESubscriberStatus onStartup(IFMESubscriberConfig configuration) {
        IFMESubscriber subscriber = configuration.getSubscriber();
        messageLogger_.inform(kResOnStartup, new Object[] { subscriber.getName() });
        // When the keys are absent, the expiry defaults to 180 seconds, the host to localhost and
        // the port to 7071; a non-numeric value throws NumberFormatException out of onStartup.
        long coreConnectionExpiryInSeconds = Long.valueOf(configFile_.getProperty("CORE_CONNECTIONEXPIRY", "180"));
        String coreHost = configFile_.getProperty("CORE_HOST", "localhost");
        int corePort = Integer.valueOf(configFile_.getProperty("CORE_PORT", "7071"));
        // Setup the FMECoreClient
        coreClient_ = new FMECoreClient(messageLogger_, coreConnectionExpiryInSeconds, resourcePath_, securityCluster_,
                coreHost, corePort);
        // Setup the FMESharedResourceClient
        // The static shared resource client reaches the server through the process configuration.
        Configuration.init(configFile_, messageLogger_);
        sharedResClient_ = new FMESharedResourceClient();
        // These three values are null when their keys are missing; configWorkspaceProperties
        // replaces a null subsection with an empty string, while the two folders are used as-is to
        // build paths.
        subsection_ = configFile_.getProperty("TRANSFORMATION_SUBSECTION");
        topicDataFolder_ = configFile_.getProperty("TOPIC_DATA_FOLDER");
        resultDataFolder_ = configFile_.getProperty("RESULT_DATA_FOLDER");

        // Must come after subsection_ is read, because configWorkspaceProperties copies its
        // current value into every FMEWorkspaceConfig it builds.
        configSubscriber(configuration);

        return new FMESubscriberStatus(FMESubscriberStatus.Status.SUCCESS);
    }

    /**
     * Gives a notification value the most specific JSON type. stringToValue already turns numbers,
     * booleans and null into those types; a result still typed String is tried as an object, then
     * as an array, and is otherwise kept as text. For example, "42" becomes 42, "{\"a\":1}"
     * becomes an object, and "abc" stays "abc".
     */
    private static Object parseAsJsonValue(String value) {
        Object object = JSONObject.stringToValue(value);
        if (!(object instanceof String))
            return object;
        try {
            return new JSONObject(value);
        }
        catch (JSONException e) {
            try {
                return new JSONArray(value);
            }
            catch (JSONException e1) {
                return value;
            }
        }
    }

    /**
     * Picks the file content from one of three sources in order: the subscriber_content value
     * written verbatim; else a copy of the first file in the shared folder named by
     * subscriber_folder; else the whole message as a JSON object.
     */
    private void writeNotificationToFile(File file, Map<String, String> notification, String encoding) throws IOException {
        String content = notification.get("subscriber_content");
        if (content != null) {
            FileUtils.writeStringToFile(file, content, encoding);
            return;
        }
        String folder = notification.get("subscriber_folder");
        // If resolving the folder throws FMEServerException, or the folder yields no file, the
        // method falls through to the JSON form rather than failing.
        if (folder != null)
            try {
                Path folderPath = sharedResClient_.getSharedResourcePath(folder);
                File sourceFile = FMESubscriberUtilities.getFirstFileInFolder(folderPath.toFile());
                if (sourceFile != null) {
                    FileUtils.copyFile(sourceFile, file);
                    return;
                }
            }
            catch (FMEServerException e) {
            }
        // Each value goes through parseAsJsonValue, so a message {count: "3"} is written as
        // {"count":3} rather than as the string "3".
        JSONObject json = new JSONObject();
        for (Map.Entry<String, String> entry : notification.entrySet()) {
            json.put(entry.getKey(), parseAsJsonValue(entry.getValue()));
        }
        FileUtils.writeStringToFile(file, json.toString(), encoding);
    }

    @Override
    public FMESubscriberStatus onNotification(IFMENotification notification) {
        // Subscriptions are matched by topic name; when none match, there is nothing to submit and
        // the call still reports success.
        List<IFMESubscription> subscriptions = getSubscriptions(notification.getTopicName());
        if (subscriptions.isEmpty())
            return new FMESubscriberStatus(FMESubscriberStatus.Status.SUCCESS);
        // get the notification message so that we can write it to a
        // file in the $(FME_SHAREDRESOURCE_SYSTEM) topic data folder
        boolean processTopicMessage = !notification.getMessage().isEmpty();
        // Each subscription gets its own try, so one failing lookup, file write or submission is
        // logged and reported without stopping the jobs for the remaining subscriptions.
        for (IFMESubscription subscription : subscriptions)
            try {
                // The entry comes from the most recent configSubscriber call, keyed by
                // subscription name.
                FMEWorkspaceConfig workspaceConfig = configDict_.get(subscription.getName());
                // Per-notification values (user, topic, file paths) go into this fresh copy, so
                // they never enter the stored pubParams_ that later notifications start from.
                Map<String, String> workspaceConfigPubParams = new HashMap<String, String>();
                workspaceConfigPubParams.putAll(workspaceConfig.pubParams_);
                String owner = subscription.getOwner();
                // Only the job's copy takes the owner; the user-ID fallback below still reads
                // FME_SECURITY_USER from the stored pubParams_.
                workspaceConfigPubParams.put("FME_SECURITY_USER", owner);
                workspaceConfigPubParams.put("FME_SECURITY_ROLES", "");

                if (processTopicMessage) {
                    // generate a random file name
                    String uniqueFileName = UUID.randomUUID().toString().replace("-", "");
                    // Removing the hyphens leaves 32 hex characters, so the file is named like
                    // 0f3c...9a.json, and concurrent notifications do not share a file.
                    String topicMessageFileName = uniqueFileName + ".json";
                    // create the path for the notification file
                    IFMEPath dest = new FMEPath(topicDataFolder_, topicMessageFileName);
                    // The job receives the macro form of the path; the resolved local path on the
                    // next line is used only to write the file here.
                    String sourceDatasetFileMacro = "$(FME_SHAREDRESOURCE_SYSTEM)" + dest.getAbsolutePath();
                    Path sourceDatasetFilePath = sharedResClient_.buildSharedResourcePath(sourceDatasetFileMacro);
                    writeNotificationToFile(sourceDatasetFilePath.toFile(), notification.getMessage(),
                            StandardCharsets.UTF_8.name());
                    // The reader override parameter is set only when the subscription names one,
                    // whereas FME_TOPIC_MESSAGE is set whenever the message is non-empty.
                    if (StringUtils.isNotEmpty(workspaceConfig.sourceDatasetPubParam_))
                        workspaceConfigPubParams.put(workspaceConfig.sourceDatasetPubParam_, sourceDatasetFileMacro);
                    workspaceConfigPubParams.put("FME_TOPIC_MESSAGE", sourceDatasetFileMacro);
                }

                // add the FME_TOPIC property to the publishedParameters
                workspaceConfigPubParams.put("FME_TOPIC", notification.getTopicName());

                // Subscription could now be configured to add it's destination
                // to notification manager
                if (StringUtils.isNotEmpty(workspaceConfig.destDatasetPubParam_)) {
                    // Each job gets its own result folder, so the folder handed to notification as
                    // subscriber_folder holds only this job's output; writeNotificationToFile
                    // later takes the first file it finds in such a folder.
                    String uniqueFolderName = UUID.randomUUID().toString().replace("-", "");
                    String uniqueFileName = UUID.randomUUID().toString().replace("-", "");
                    IFMEPath destFolder = new FMEPath(resultDataFolder_, uniqueFolderName);
                    IFMEPath destFile = new FMEPath(destFolder.getAbsolutePath(), uniqueFileName);
                    String destDatasetFileMacro = "$(FME_SHAREDRESOURCE_SYSTEM)" + destFile.getAbsolutePath();
                    Path destDatasetFilePath = sharedResClient_.buildSharedResourcePath(destDatasetFileMacro);
                    workspaceConfigPubParams.put(workspaceConfig.destDatasetPubParam_, destDatasetFileMacro);
                    // This writes into the stored nmDirectives_ map, not a copy, so the value
                    // stays in configDict_ until a later notification for the subscription
                    // replaces it or the dictionary is rebuilt.
                    workspaceConfig.nmDirectives_.put("subscriber_folder", destDatasetFilePath.getParent()
                            .toString());
                }

                // A subscription without an owner (an automation's, added by the core) runs as the
                // FME_SECURITY_USER the automation set.
                UUID userID = subscription.getOwnerID() != null ? subscription.getOwnerID()
                        : coreClient_.getUserAccountID(workspaceConfig.pubParams_.get("FME_SECURITY_USER"));
                // The subsection, repository, workspace and both directive maps come straight from
                // the stored configuration; only the published parameters are the per-notification
                // copy.
                coreClient_.submitJob(workspaceConfig.subsection_, workspaceConfig.repository_, workspaceConfig.workspace_,
                        workspaceConfig.tmDirectives_, workspaceConfig.nmDirectives_, workspaceConfigPubParams,
                        userID);
            }
            catch (Exception e) {
                messageLogger_.error(e.getLocalizedMessage());
                // send failure notification
                submitFailureNotification(subscription, e.getLocalizedMessage());
            }

        // Returns success even if every submission failed, since each failure has already been
        // logged and sent as a failure notification for its subscription.
        return new FMESubscriberStatus(FMESubscriberStatus.Status.SUCCESS);
    }

    @Override
    public FMESubscriberStatus onConfigure(IFMESubscriberConfig configuration) {
        IFMESubscriber subscriber = configuration.getSubscriber();
        messageLogger_.inform(kResOnConfigure, new Object[] { subscriber.getName() });
        // Reconfiguring rebuilds both the subscription dictionaries and configDict_ from scratch,
        // exactly as at startup.
        configSubscriber(configuration);
        return new FMESubscriberStatus(FMESubscriberStatus.Status.SUCCESS);
    }

    /**
     * The checks run in order: repository set, workspace set, repository exists, workspace exists.
     * The first one that fails answers Invalid.
     */
    @Override
    public FMESubscriberStatus onTest(IFMESubscription subscription) {
        // Reads the same two properties that configWorkspaceProperties stores, but from the
        // subscription passed in rather than from configDict_.
        IFMEPropertyAccessor propMgr = subscription.getPropertyAccessor();
        String repositoryName = propMgr.getProperty("FMESUBSCRIBERDATA", "REPOSITORY");
        String workspaceName = propMgr.getProperty("FMESUBSCRIBERDATA", "WORKSPACE");
        IFMERepository repo;
        // A null name and an empty name both count as not set.
        if (repositoryName == null || repositoryName.length() == 0) {
            // test repository not configured
            return invalidStatus(messageLogger_.getMessageResourceString(
                    kResRepositoryNotSpecified, new Object[] { subscription.getName() }));
        }
        else if (workspaceName == null || workspaceName.length() == 0) {
            // test workspace not configured
            return invalidStatus(messageLogger_.getMessageResourceString(
                    kResWorkspaceNotSpecified, new Object[] { subscription.getName() }));
        }
        // An exception from the lookup is reported with the same message as a repository that does
        // not exist.
        try {
            repo = coreClient_.getRepository(repositoryName);
            if (repo == null)
                // test repository does not exist
                return invalidStatus(messageLogger_.getMessageResourceString(kResRepositoryInvalid,
                                new Object[] { repositoryName, subscription.getName() }));
        }
        catch (FMEServerException e) {
            return invalidStatus(messageLogger_.getMessageResourceString(
                    kResRepositoryInvalid, new Object[] { repositoryName,
                            subscription.getName() }));
        }
        // repo is non-null here, because every path on which it is null or unassigned has already
        // returned.
        try {
            IFMEWorkspace workspace = repo.getWorkspace(workspaceName);
            if (workspace == null) {
                // test workspace does not exist
                return invalidStatus(messageLogger_.getMessageResourceString(kResWorkspaceInvalid,
                                new Object[] { workspaceName, subscription.getName() }));
            }
        }
        catch (FMEServerException e) {
            return invalidStatus(messageLogger_.getMessageResourceString(
                    kResWorkspaceInvalid,
                    new Object[] { workspaceName, subscription.getName() }));
        }
        return validStatus();
    }

    @Override
    public FMESubscriberStatus onShutdown() {
        messageLogger_.inform(kResOnShutdown, new Object[] {});
        // Both the topic dictionaries and configDict_ are emptied, so no stale configuration
        // outlives the shutdown.
        clearSubscriptionDicts();
        configDict_.clear();
        return new FMESubscriberStatus(FMESubscriberStatus.Status.SUCCESS);
    }

    private void configSubscriber(IFMESubscriberConfig configuration) {
        // Clearing first means subscriptions dropped from the new configuration vanish instead of
        // lingering with their old settings.
        clearSubscriptionDicts();
        configDict_.clear();

        for (IFMESubscription subscription : configuration.getSubscriptions()) {
            addSubscriptionToDicts(subscription);
            // add configuration information from the subscription
            configWorkspaceProperties(subscription);
        }
    }

    private void configWorkspaceProperties(IFMESubscription subscription) {
        IFMEPropertyAccessor propMgr = subscription.getPropertyAccessor();
        // A missing TRANSFORMATION_SUBSECTION is stored as an empty string rather than null.
        String subsection = subsection_ != null ? subsection_ : "";
        String repository = propMgr.getProperty("FMESUBSCRIBERDATA", "REPOSITORY");
        String workspace = propMgr.getProperty("FMESUBSCRIBERDATA", "WORKSPACE");
        Map<String, Object> tmDirectives = deserializeTMProp(propMgr);
        Map<String, String> nmDirectives = new HashMap<String, String>();
        // serialize the topics through NM directives
        List<String> successTopics = subscription.getTopicsToNotifyOnSuccess();
        // Indices follow list order, so success topics [A, B] become jobsuccess_topic{0}=A and
        // jobsuccess_topic{1}=B; failure topics use the same scheme.
        for (int i = 0; i < successTopics.size(); i++)
            nmDirectives.put(kJobSuccessTopic + "{" + String.valueOf(i) + "}", successTopics.get(i));
        List<String> failureTopics = subscription.getTopicsToNotifyOnFailure();
        for (int i = 0; i < failureTopics.size(); i++)
            nmDirectives.put(kJobFailureTopic + "{" + String.valueOf(i) + "}", failureTopics.get(i));
        Map<String, String> pubParams = deserializePubParamProp(propMgr);
        // Either parameter name may be null or empty; onNotification uses them only when they are
        // non-empty.
        String sourceDatasetPubParam = propMgr.getProperty("FMESUBSCRIBERDATA",
                "PUBLISHED_READER_OVERRIDE");
        String destDatasetPubParam = propMgr.getProperty("FMESUBSCRIBERDATA",
                "PUBLISHED_WRITER_FOR_NOTIFICATION");

        // Keyed by subscription name, so two subscriptions with the same name leave only the one
        // processed last.
        configDict_.put(subscription.getName(), new FMEWorkspaceConfig(subsection, repository, workspace,
                sourceDatasetPubParam, destDatasetPubParam, tmDirectives, nmDirectives, pubParams));
    }

    /**
     * Each property in the FMEPUBPARAMDATA group becomes one name-to-value entry; if names repeat,
     * the last one read wins.
     */
    private Map<String, String> deserializePubParamProp(IFMEPropertyAccessor propMgr) {
        Map<String, String> props = new HashMap<String, String>();
        List<IFMEProperty> propPubParams = propMgr.getAllPropertyObjects("FMEPUBPARAMDATA");
        for (IFMEProperty prop : propPubParams)
            props.put(prop.getName(), prop.getValue());

        return props;
    }

    /**
     * Built the same way as the published parameters, from the FMETMDIRECTIVES group, but typed as
     * an Object map to match what FMEWorkspaceConfig takes.
     */
    private Map<String, Object> deserializeTMProp(IFMEPropertyAccessor propMgr) {
        Map<String, Object> props = new HashMap<String, Object>();
        List<IFMEProperty> tmDirectives = propMgr.getAllPropertyObjects("FMETMDIRECTIVES");
        for (IFMEProperty prop : tmDirectives)
            props.put(prop.getName(), prop.getValue());
        return props;
    }

}
