/*
 * Polls one remote engine for pending notifications in a loop and republishes each one on the
 * local notification framework. init must run before run, because init caches the proxy config and
 * loads the retry, log-throttle, proxy-refresh and long-poll settings that the loop reads. Each
 * pass reloads the engine record, refreshes the proxy config when due, and long-polls the engine's
 * notifications endpoint. It then dispatches automation notifications, sending merge-block ones
 * through the running source job, and content-router notifications through an automation port. An
 * exception in a pass marks the link unhealthy, logs a throttled status message and sleeps before
 * the next try. The loop exits when the engine record is gone or something escapes the catches,
 * and the finally block then clears isConnected.
 */
package COM.elrolix.fmeserver.remoteengineclient;

import COM.elrolix.fmeserver.Configuration;
import COM.elrolix.fmeserver.ITransformationManager;
import COM.elrolix.fmeserver.JobNotificationClient;
import COM.elrolix.fmeserver.JobRequest;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEJob;
import COM.elrolix.fmeserver.api.IFMEServerAPIConstants;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationPort;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.api.notification.FMENotificationManager;
import COM.elrolix.fmeserver.automation.AutomationAssemblerResources;
import COM.elrolix.fmeserver.automation.AutomationNotification;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.notifications.FMENotificationClient;
import COM.elrolix.fmeserver.remoteengine.RemoteEngineAutomationNotification;
import COM.elrolix.fmeserver.remoteengine.RemoteEngineContentRouterNotification;
import COM.elrolix.fmewebservices.FMEHttpResponse;
import COM.elrolix.fmewebservices.FMEServerHttpUtils;
import COM.elrolix.fmewebservices.FMEWebServiceException;
import COM.elrolix.utility.MessageLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteEngineDeliveryClient implements Runnable, IFMEServerInternalConstants {

    private final MessageLogger msgLogger;
    private final ITransformationManager xFormMgr;
    private final RemoteEngineClientManager remoteEngineClientManager;
    private final RemoteEngineTokenManager remoteEngineTokenMgr;
    /**
     * Set by init and refreshed in run; the same value is handed to both the token request and the
     * notifications GET.
     */
    private IFMEProxyConfig proxyConfig = null;
    private final UUID remoteEngineID;
    private final AutomationAssemblerResources automationAssemblerResources;
    /**
     * Starts true so run enters its loop; only disconnect clears it and nothing sets it back, so
     * an instance polls through one run only.
     */
    private boolean isConnected = true;

    // configuration
    private long minWaitBeforeNextConnectionTest;
    /**
     * These settings stay at Java's default of 0 until init loads them; the long values are
     * milliseconds, and notificationTimeoutSeconds is in seconds.
     */
    private long logConnectionFailureWait;
    /**
     * Null means the next failure is logged at once; a successful pass resets it to null.
     */
    private Date lastConnectionFailureLogDate = null;
    /**
     * Starts false, so the first successful poll logs the valid-connection message.
     */
    private boolean lastConnectionStatusOkay = false;
    private long proxyConfigUpdateWait;
    private int notificationTimeoutSeconds;
    /**
     * Null forces a proxy refresh on the first pass, even though init already cached a config.
     */
    private Date dateLastProxyConfigUpdated = null;

    /**
     * Only stores collaborators and wraps httpClient in a token manager; nothing is fetched until
     * init.
     */
    public RemoteEngineDeliveryClient(MessageLogger messageLogger,
            RemoteEngineHttpClient httpClient,
            ITransformationManager xFormMgr,
            RemoteEngineClientManager remoteEngineClientManager,
            UUID remoteEngineID,
            AutomationAssemblerResources automationAssemblerResources) {
        this.msgLogger = messageLogger;
        this.xFormMgr = xFormMgr;
        this.remoteEngineClientManager = remoteEngineClientManager;
        this.remoteEngineID = remoteEngineID;
        this.automationAssemblerResources = automationAssemblerResources;
        this.remoteEngineTokenMgr = new RemoteEngineTokenManager(httpClient);
    }

    /**
     * If fetching the proxy config throws, the error is logged and false is returned before any
     * setting is loaded. Otherwise the defaults are 60000 ms between retries, 3600000 ms (1 h)
     * between repeated failure logs, 600000 ms (10 min) between proxy refreshes, and 60 s for the
     * server-side long-poll.
     */
    public boolean init() {
        try {
            // cache the proxy config
            proxyConfig = remoteEngineClientManager.getProxyConfig();
            Configuration configuration = Configuration.configuration();
            minWaitBeforeNextConnectionTest = configuration.getOptLongOrDefault(Configuration.PropertyKey.REMOTE_ENGINE_CLIENT_CONNTESTWAIT, 60000);
            logConnectionFailureWait = configuration.getOptLongOrDefault(Configuration.PropertyKey.REMOTE_ENGINE_CLIENT_CONNFAILLOGWAIT, 3600000);
            proxyConfigUpdateWait = configuration.getOptLongOrDefault(Configuration.PropertyKey.REMOTE_ENGINE_CLIENT_PROXYWAIT, 600000);
            notificationTimeoutSeconds = configuration.getOptIntOrDefault(Configuration.PropertyKey.REMOTE_ENGINE_CLIENT_NOTIFICATIONTIMEOUT, 60); // 60s

            return true;
        } catch (FMEServerException e) {
            msgLogger.error(e.getLocalizedMessage());
            msgLogger.logStackTrace(e);
            return false;
        }
    }

    @Override
    public void run() {
        // The finally block runs however the loop ends, whether by the deleted-engine return or by
        // an escaping throwable.
        try {
            while (isConnected()) {
                // Declared outside the inner try so the failure handler can log the engine's name
                // and URL; it stays null if the lookup itself threw.
                RemoteEngineInfo remoteEngineInfo = null;
                try {
                    remoteEngineInfo = remoteEngineClientManager.getRemoteEngineInfo(remoteEngineID);
                    if (remoteEngineInfo == null) {
                        // remote engine connection was deleted
                        return;
                    }
                    // periodically update the proxy config
                    if ((dateLastProxyConfigUpdated == null) || (new Date().getTime() - dateLastProxyConfigUpdated.getTime()) >= proxyConfigUpdateWait) {
                        // With the default 600000 ms, a pass 9 minutes after the last refresh
                        // reuses the cached config, while a pass at 10 minutes or later reloads
                        // it.
                        proxyConfig = remoteEngineClientManager.getProxyConfig();
                        dateLastProxyConfigUpdated = new Date();
                    }
                    // Transport errors inside getNotifications come back as an empty list rather
                    // than an exception, so such a pass still counts as successful here.
                    List<Object> notifications = getNotifications(remoteEngineInfo, msgLogger);
                    // This only gets logged the first time after a connection failure
                    if (!lastConnectionStatusOkay) {
                        msgLogger.inform(kResRemoteEngineConnectionStatusValid,
                                new Object[] { remoteEngineInfo.getName(), remoteEngineInfo.getUrl() });
                        lastConnectionStatusOkay = true;
                        // Clearing the date lets the next failure be logged immediately instead of
                        // waiting out the throttle window.
                        lastConnectionFailureLogDate = null;
                    }
                    int numNotifications = notifications.size();
                    if (numNotifications > 0) {
                        msgLogger.inform(kResRemoteEngineNotificationsNumDelivered,
                                new Object[] { numNotifications });
                    }
                    // Counts from 1 and is used only to label log messages, so the first
                    // notification is logged as 1.
                    int notificationIndex=0;
                    for (Object notificationObj : notifications) {
                        notificationIndex++;
                        if (notificationObj instanceof RemoteEngineAutomationNotification notification) {
                            boolean isMergeBlock = notification.correlationId() != null; // merge blocks always have a correlation id
                            if (isMergeBlock) {
                                /*
                                Deliver messages going to merge blocks using the AutomationNotification framework rather than
                                RE notifications, so that the messages are merged with the source job's content.
                                */
                                long sourceJobID = Long.parseLong(notification.messageMap().get("remoteengine.sourceJob"));
                                // A missing or non-numeric "remoteengine.sourceJob" makes
                                // parseLong throw NumberFormatException. The generic handler then
                                // treats this as a connection failure, and the remaining
                                // notifications in the batch are not delivered.
                                JobRequest runningJob = xFormMgr.getJobRouter().getJobQueue().getRunningJob(sourceJobID);
                                // If the source job is no longer running, the notification is only
                                // logged and then dropped.
                                if (runningJob != null) {
                                    msgLogger.inform(kResRemoteEngineSubmittingMergeBlockNotification,
                                            new Object[] { notificationIndex, sourceJobID });
                                    AutomationNotification jobNotification = JobNotificationClient.createAutomationNotification(notification.topicNames(), runningJob);
                                    // The merged message is sent with the job's event and
                                    // correlation IDs and the wait flag true, unlike plain
                                    // notifications, which are sent with false.
                                    FMENotificationClient.submitAutomationNotification(
                                        notification.topicNames(),
                                        getMergeBlockMessage(notification, jobNotification),
                                        jobNotification.getEventId(),
                                        jobNotification.getCorrelationId(),
                                        jobNotification.getCorrelationIds(),
                                        true);
                                    /*
                                    Mark the job request as succeeded, archive it and check whether its merge group is complete.
                                     */
                                    runningJob.setDateFinished(new Date());
                                    // The job is recorded as succeeded, with zeroed line, warning,
                                    // error, timing and memory figures, before it is archived.
                                    runningJob.setResult("0:Success");
                                    runningJob.setJobStatus(IFMEServerAPIConstants.FMEServerJobStatus.SUCCESS);
                                    runningJob.setNumLines(0);
                                    runningJob.setNumWarnings(0);
                                    runningJob.setNumErrors(0);
                                    runningJob.setElapsedTime(0);
                                    runningJob.setCpuTime(0);
                                    runningJob.setPeakMemUsage(0);
                                    // Archiving happens before the merge-group check, so if the
                                    // check fails the job has already been archived.
                                    RemoteEngineUtils.archiveJob(msgLogger, xFormMgr.getJobRouter().getJobQueue(), runningJob);
                                    try {
                                        JobNotificationClient.checkMergeGroupCompletion(runningJob);
                                        msgLogger.inform(kResRemoteEngineSubmittedMergeBlockNotification, new Object[] {notificationIndex});
                                    } catch (FMEServerException e) {
                                        msgLogger.error(e.getLocalizedMessage());
                                        msgLogger.logStackTrace(e);
                                        // The rethrown exception reaches the pass-level
                                        // FMEServerException handler, so the pass is treated as a
                                        // connection failure and waits before retrying.
                                        throw e;
                                    }
                                } else {
                                    msgLogger.inform(kResRemoteEngineJobNotFoundRunning, new Object[] {notificationIndex, sourceJobID});
                                }
                            } else {
                                // Non-merge notifications are forwarded unchanged with their own
                                // IDs and no wait.
                                msgLogger.inform(kResRemoteEngineSubmittingNotification, new Object[] {notificationIndex});
                                FMENotificationClient.submitAutomationNotification(
                                    notification.topicNames(),
                                    notification.messageMap(),
                                    notification.eventId(),
                                    notification.correlationId(),
                                    notification.correlationIds(),
                                    false);
                                msgLogger.inform(kResRemoteEngineSubmittedNotification, new Object[] {notificationIndex});
                            }
                        } else if (notificationObj instanceof RemoteEngineContentRouterNotification contentRouterNotification) {
                            msgLogger.inform(kResRemoteEngineSubmittingContentRouterNotification, new Object[] {notificationIndex});
                            // Route and job lookup failures inside this call are logged and return
                            // normally, so the loop moves on to the next notification.
                            submitContentRouterNotification(contentRouterNotification.automationId(),
                                    contentRouterNotification.nodeId(),
                                    contentRouterNotification.routeName(),
                                    contentRouterNotification.routeContent());
                            msgLogger.inform(kResRemoteEngineSubmittedContentRouterNotification, new Object[] {notificationIndex});
                        }
                    }
                } catch (FMEServerException e) {
                    lastConnectionStatusOkay = false;
                    handleConnectionFailure(remoteEngineInfo);
                } catch (Exception e) {
                    msgLogger.error(e.getLocalizedMessage());
                    msgLogger.logStackTrace(e);
                    lastConnectionStatusOkay = false;
                    handleConnectionFailure(remoteEngineInfo);
                }
            }
        } finally {
            disconnect();
            msgLogger.inform(kResRemoteEngineDisconnected, new Object[] {});
        }

    }

    /**
     * Starts from the job's content; on a shared key the job's value wins, except for
     * job.statusMessage. For example, job {a:1, job.statusMessage:x} and remote {a:2, b:3,
     * job.statusMessage:y} give {a:1, b:3, job.statusMessage:y}.
     */
    private Map<String, String> getMergeBlockMessage(RemoteEngineAutomationNotification notification, AutomationNotification jobNotification) {
        Map<String, String> remoteEngineContent = notification.messageMap();
        Map<String, String> flowJobContent = jobNotification.getMessage();
        // Start from the job's message and add only the RE notification keys it does not already have
        Map<String, String> message = new HashMap<>(flowJobContent);
        for (String key: remoteEngineContent.keySet()) {
            if (!message.containsKey(key)) {
                message.put(key, remoteEngineContent.get(key));
            }
        }
        /*
        Always deliver job.statusMessage from remoteEngineContent.
         */
        if (remoteEngineContent.containsKey("job.statusMessage")) {
            message.put("job.statusMessage", remoteEngineContent.get("job.statusMessage"));
        }

        return message;
    }

    /**
     * Called only from run's finally block.
     */
    private void disconnect() {
        isConnected = false;
    }

    /**
     * Reports true from construction until run's loop has ended.
     */
    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Sends a long-poll GET with an fmetoken authorization header built from a token that the
     * token manager obtains through the current proxy config. Any FMEWebServiceException,
     * including timeouts, yields an empty list.
     */
    private List<Object> getNotifications(RemoteEngineInfo remoteEngineInfo, MessageLogger logger) throws FMEServerException {
        // create header
        FMEHttpResponse response;
        try {
            Map<String, String> header = new HashMap<>();
            header.put("Accept", "application/json");
            header.put("Authorization", "fmetoken token=" + remoteEngineTokenMgr.getToken(remoteEngineInfo, logger, proxyConfig));
            // The socket timeout is 60 s above the server-side wait, so the default of 60 gives
            // 120 s.
            int socketTimeoutSeconds = notificationTimeoutSeconds + 60;
            response = FMEServerHttpUtils.get(remoteEngineInfo.getUrl() + "/fmeapiv4/remoteengines/automation/notifications" + "?timeoutSeconds=" + notificationTimeoutSeconds, header, proxyConfig, socketTimeoutSeconds);
        } catch (FMEWebServiceException e) {
            // request failures such as timeouts are treated as no notifications
            return new ArrayList<Object>();
        }
        // A non-200 status returns an empty list without logging or throwing, so it does not count
        // as a failure.
        if (response.getHttpStatus() == 200) {
            List<Object> notifications = new ArrayList<Object>();
            try {
                // If the body is not valid JSON, the error is logged and an empty list is
                // returned; a body without a "notifications" key also gives an empty list.
                JSONObject jsonResponse = new JSONObject(response.getResponse());
                if (jsonResponse.has("notifications")) {
                    JSONArray jsonArray = jsonResponse.getJSONArray("notifications");
                    for (int i=0; i<jsonArray.length(); i++) {
                        // A bad entry, such as one with no msgType, is logged and skipped so that
                        // the other entries are still returned.
                        try {
                        JSONObject jsonNotification = jsonArray.getJSONObject(i);
                        String msgType = jsonNotification.getString("msgType");
                        if (msgType.equals("automationNotification")) {
                            // Each entry is serialized back to a string and parsed again by the
                            // record's own factory.
                            notifications.add(RemoteEngineAutomationNotification.fromJsonString(jsonNotification.toString()));
                        } else if (msgType.equals("contentRouterNotification")) {
                            notifications.add(RemoteEngineContentRouterNotification.fromJsonString(jsonNotification.toString()));
                        } else {
                            msgLogger.error(kResRemoteEngineUnknownNotificationType, new Object[] { msgType });
                        }
                        } catch (JSONException e) {
                            msgLogger.error(e.getLocalizedMessage());
                        }
                    }
                }
            } catch (JSONException e) {
                msgLogger.error(e.getLocalizedMessage());
            }
            return notifications;
        }
        return new ArrayList<Object>();
    }

    /**
     * Finds the first port on the automation node whose name matches the port name derived from
     * the route. If there is no such port, or the job cannot be found, it logs an error and
     * returns without throwing.
     */
    private void submitContentRouterNotification(UUID automationId, UUID nodeId, String routeName, String routeContent) throws FMEServerException {
        // get port
        String portName = FMENotificationManager.toContentRouterPortName(routeName);
        Optional<IFMEAutomationPort> port = automationAssemblerResources.getPorts(automationId, nodeId).stream().filter(it -> it.getName().equals(portName)).findFirst();
        if (!port.isPresent()) {
            msgLogger.error(kResAutomationRouteNotFound, new Object[] { routeName });
            return;
        }
        UUID portId = port.get().getId();
        // convert route content into a route message
        Map<String, String> content = FMENotificationManager.createRouteMessage(routeName, routeContent);
        // look up the job referenced by the route message
        int jobId = Integer.parseInt(content.get("job.id"));
        // The job.id taken from the route message is parsed with Integer.parseInt, so an absent or
        // non-numeric value throws NumberFormatException, which aborts the whole pass; a null job
        // only logs an error.
        IFMEJob job = xFormMgr.getJob(jobId);
        if (job == null) {
            msgLogger.error(kResAutomationJobNotFound, new Object[] { jobId });
            return;
        }
        // get the notification
        AutomationNotification notification = automationAssemblerResources.createContentRouterNotification(automationId, portId, content, job);
        // submit the notification
        FMENotificationClient.submitAutomationNotification(
                notification.getTopicNames(),
                notification.getMessage(),
                notification.getEventId(),
                notification.getCorrelationId(),
                notification.getCorrelationIds(),
                notification.isWait());
    }

    /**
     * An interrupt cuts the sleep short and is logged, after which the loop carries on with its
     * next pass.
     */
    private void waitBeforeDoingNextConnectionTest() {
        try {
            Thread.sleep(minWaitBeforeNextConnectionTest);
        } catch (InterruptedException e) {
            msgLogger.error(e.getLocalizedMessage());
        }
    }

    /**
     * With the default 3600000 ms, failures at 0, 30 and 61 minutes are logged only at 0 and 61.
     */
    private void logConnectionFailure(String remoteEngineName, String remoteEngineUrl) {
        if ((lastConnectionFailureLogDate == null) || (new Date().getTime() - lastConnectionFailureLogDate.getTime()) >= logConnectionFailureWait) {
            msgLogger.inform(kResRemoteEngineConnectionStatusUpdate, new Object[] { remoteEngineName, remoteEngineUrl });
            lastConnectionFailureLogDate = new Date();
        }
    }

    private void handleConnectionFailure(RemoteEngineInfo remoteEngineInfo) {
        // A null info, meaning the engine lookup itself failed, is logged with empty name and URL.
        String remoteEngineName = (remoteEngineInfo == null) ? "" : remoteEngineInfo.getName();
        String remoteEngineUrl = (remoteEngineInfo == null) ? "" : remoteEngineInfo.getUrl();
        logConnectionFailure(remoteEngineName, remoteEngineUrl);
        waitBeforeDoingNextConnectionTest();
    }

}
