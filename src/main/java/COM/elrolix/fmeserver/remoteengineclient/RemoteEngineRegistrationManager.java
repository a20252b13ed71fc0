/*
 * Keeps one background client thread running per configured remote engine. A single-thread
 * scheduler fires every 60 seconds, after a 1-second delay, and hands a refresh to a one-thread
 * executor whose one-slot queue discards the oldest waiting task. As a result, at most one refresh
 * runs and one waits. Each refresh starts a RemoteEngineClient thread for every engine ID that has
 * no entry in the static map, then removes entries whose client reports it is disconnected, so
 * that engine is started again on a later pass.
 */
package COM.elrolix.fmeserver.remoteengineclient;

import COM.elrolix.fmeserver.ITransformationManager;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.automation.AutomationAssemblerResources;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.security.crc.IFMESecurity;
import COM.elrolix.utility.DaemonThreadFactory;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

public class RemoteEngineRegistrationManager extends ManagerBase {
    static private ThreadGroup fmeInstanceThreadGroup = new ThreadGroup("fmeremoteengines");
    /**
     * Static, so every manager instance shares it. It is keyed by thread name, which is derived
     * from the engine UUID, and an entry's presence is what stops a second thread from starting.
     */
    static private final Map<String, RemoteEngineClient> fmeInstancesByThreadName = new ConcurrentHashMap<>();
    private ITransformationManager xFormMgr;
    private RemoteEngineClientManager remoteEngineClientManager;
    private IFMESecurity security;
    private AutomationAssemblerResources automationAssemblerResources;

    private final ExecutorService executor;
    private final ScheduledExecutorService scheduledExecutor;

    public RemoteEngineRegistrationManager(FMEServerDBConnectionPool db, MessageLogger messageLogger, IFMEResourceBundle resourceBundle, ITransformationManager xFormMgr, RemoteEngineClientManager remoteEngineClientManager, IFMESecurity security, AutomationAssemblerResources automationAssemblerResources) {
        super(db, messageLogger, resourceBundle);
        this.scheduledExecutor = Executors.newSingleThreadScheduledExecutor(DaemonThreadFactory.createWithPrefix("remote-engine-manager-"));
        this.xFormMgr = xFormMgr;
        this.remoteEngineClientManager = remoteEngineClientManager;
        this.security = security;
        this.automationAssemblerResources = automationAssemblerResources;
        executor = buildExecutor();

        int remoteEngineCheckInSecs = 60;
        // First run after 1 second, then every 60 seconds; each run only queues work, so a slow
        // refresh does not block the scheduler.
        this.scheduledExecutor.scheduleAtFixedRate(this::refreshAllRemoteEngineRegistrations, 1, remoteEngineCheckInSecs, TimeUnit.SECONDS);
    }

    public void refreshAllRemoteEngineRegistrations() {
        // Also callable directly; it goes through the same single-slot executor as the scheduled
        // runs.
        executor.submit((Runnable) this::refreshAllRemoteEngineRegistrationsWorker);
    }

    private void refreshAllRemoteEngineRegistrationsWorker() {
        try {
            for (UUID remoteEngineID : remoteEngineClientManager.getRemoteEngineUUIDs()) {
                String remoteEngineThreadName = getEngineThreadName(remoteEngineID);
                // Engines that already have a live entry are skipped, so each engine gets at most
                // one client thread.
                if (!fmeInstancesByThreadName.containsKey(remoteEngineThreadName)) {
                    RemoteEngineInfo remoteEngineInfo = remoteEngineClientManager.getRemoteEngineInfo(remoteEngineID);
                    if (remoteEngineInfo != null) {
                        registerRemoteEngine(remoteEngineInfo);
                    }
                }
            }

            // Runs after the start loop, so an engine pruned here is restarted on the next pass,
            // not this one.
            removeDisconnectedClients();
        } catch (FMEServerException e) {
            msgLogger_.error(e.getLocalizedMessage());
        }
    }

    private ThreadPoolExecutor buildExecutor() {
        ThreadFactory threadFactory = DaemonThreadFactory.createWithPrefix("remote-engine-registration-");
        RejectedExecutionHandler handler = new ThreadPoolExecutor.DiscardOldestPolicy();
        // One thread with a one-slot queue; together with DiscardOldestPolicy, a new request
        // replaces any waiting one instead of being rejected.
        return new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(1), threadFactory, handler);
    }

    synchronized private boolean registerRemoteEngine(RemoteEngineInfo remoteEngineInfo) {
        // spawn a thread to poll the Remote Engine that is partnered with the Remote Engine Client
        msgLogger_.inform(IFMEServerInternalConstants.kResRemoteEngineRegistering, new Object[]{remoteEngineInfo.getName(), remoteEngineInfo.getUrl()});
        RemoteEngineClient remoteEngineClient = new RemoteEngineClient(msgLogger_, new RemoteEngineHttpClient(configuration_), xFormMgr, remoteEngineClientManager, security, remoteEngineInfo.getID(), automationAssemblerResources);
        // When init fails, no map entry is made, so the next refresh tries this engine again.
        if (!remoteEngineClient.init()) {
            msgLogger_.error(IFMEServerInternalConstants.kResRemoteEngineFailedInitialize, new Object[]{remoteEngineInfo.getName(), remoteEngineInfo.getUrl()});
            return false;
        }

        String engineThreadName = getEngineThreadName(remoteEngineInfo.getID());
        Thread fmeEngineInstanceThread = new Thread(fmeInstanceThreadGroup, remoteEngineClient);
        fmeEngineInstanceThread.setName(engineThreadName);
        // The entry is stored before the thread starts, so a concurrent pass already sees this
        // engine as running.
        fmeInstancesByThreadName.put(engineThreadName, remoteEngineClient);
        fmeEngineInstanceThread.start();

        msgLogger_.inform(IFMEServerInternalConstants.kResRemoteEngineRegistered, new Object[]{remoteEngineInfo.getName(), remoteEngineInfo.getUrl()});
        return true;
    }

    private String getEngineThreadName(UUID remoteEngineID) {
        String threadName;
        try {
            threadName = "remote-engine-" + remoteEngineID.toString();
        } catch (StringIndexOutOfBoundsException e) {
            threadName = "remote-engine-";
        }
        return threadName;
    }

    /**
     * Removing an entry only drops it from the map; it does not touch the client's thread.
     */
    private void removeDisconnectedClients() {
        Iterator<RemoteEngineClient> iterator = fmeInstancesByThreadName.values().iterator();
        while (iterator.hasNext()) {
            RemoteEngineClient engine = iterator.next();
            if (engine.isDisconnected()) {
                iterator.remove();
            }
        }
    }
}
