/*
 * Tracks whether each stored active period is currently in effect. When any period starts, ends,
 * appears or disappears, it tells this node's engines and the other nodes' engines to refresh.
 * Background checks run on one worker thread and read a period list cached for ten minutes. A
 * forced refresh runs only on the leader and reloads from the database on the caller's thread.
 * Both paths share one synchronized state update, and engines are refreshed only if it reports a
 * change.
 */
package COM.elrolix.fmeserver.activeperiods;

import COM.elrolix.enginemanagement.activeperiods.ActivePeriodEvaluator;
import COM.elrolix.fmeserver.Configuration;
import COM.elrolix.fmeserver.ITransformationManager;
import COM.elrolix.fmeserver.InternalClient;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.fmeserver.api.activeperiods.FMEActivePeriod;
import COM.elrolix.fmeserver.api.management.transformation.IFMEEngineManagerNodeInfo;
import COM.elrolix.utility.DaemonThreadFactory;
import COM.elrolix.utility.MessageLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

public class ActivePeriodStateManager implements IActivePeriodStateManager {

    private final ExecutorService executor_;
    /**
     * Holds the last evaluated state for each period id; an id that is not present yet makes its
     * first evaluation count as a change.
     */
    private final Map<UUID, Boolean> activePeriodStateCache_ = new ConcurrentHashMap<>();
    private List<FMEActivePeriod> activePeriodsCache_ = new ArrayList<>();
    /**
     * 10 * 60 * 1000 = 600000 ms, the ten minutes between cached reloads.
     */
    private final long activePeriodTimeoutMillis_ = 10 * 60 * 1000;
    /**
     * Starts at 0, so the first cached read always queries the database.
     */
    private long activePeriodExpiry_ = 0;
    private String nodeName_;
    private final ITransformationManager xFormMgr_;
    private final IActivePeriodManager activePeriodManager;
    private final MessageLogger msgLogger_;

    public ActivePeriodStateManager(ITransformationManager xFormMgr, IActivePeriodManager activePeriodManager, MessageLogger messageLogger) {
        xFormMgr_ = xFormMgr;
        msgLogger_ = messageLogger;
        this.activePeriodManager = activePeriodManager;

        executor_ = buildExecutor();

        try {
            nodeName_ = Configuration.configuration().getString(Configuration.PropertyKey.NODE_NAME);
        } catch (FMEServerException e) {
            // The error is logged rather than rethrown, so construction still succeeds.
            msgLogger_.error(e.getLocalizedMessage());
            msgLogger_.logStackTrace(e);
            nodeName_ = "";
        }
    }

    private ThreadPoolExecutor buildExecutor() {
        ThreadFactory threadFactory = DaemonThreadFactory.createWithPrefix("active-period-");
        // One worker with a one-slot queue and DiscardOldestPolicy means that while a check runs,
        // at most one more waits, and a newer submission evicts the waiting one. For example,
        // three quick calls during a running check leave only the third queued.
        RejectedExecutionHandler handler = new ThreadPoolExecutor.DiscardOldestPolicy();

        return new ThreadPoolExecutor(1, 1,
                0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(1),
                threadFactory, handler);
    }

    @Override
    public void checkIfActivePeriodStatesChanged(){
        // Returns at once and drops the returned Future, so failures show only through the logging
        // in activePeriodCheck.
        executor_.submit(this::activePeriodCheck);
    }

    @Override
    public void refreshActivePeriods() throws FMEServerException {
        // Only refresh active period state changes on leader
        if (xFormMgr_.isLeaderEngineManagerNode()) {
            // This forced reload updates the state cache and notifies engines when a change is
            // detected.
            if (updateActivePeriodState(false)) {
                // Runs only when the forced reload found a change; on a non-leader node this
                // method does nothing.
                distributedRefreshEngine(xFormMgr_.getEngineManagerNodeInfos());
            }
        }
    }

    private void activePeriodCheck() {
        // The exception is caught and logged here because this runs on the executor thread, with
        // no caller to report to.
        try {
            // If we detect changes to existing/removed active periods
            // since our last check, update all engine schedulers in
            // the cluster.
            boolean changeDetected = updateActivePeriodState(true);

            if (changeDetected) {
                List<IFMEEngineManagerNodeInfo> nodeInfos = xFormMgr_.getEngineManagerNodeInfos();
                distributedRefreshEngine(nodeInfos);
            }
        } catch (FMEServerException e) {
            msgLogger_.error(e.getLocalizedMessage());
            msgLogger_.logStackTrace(e);
        }
    }

    /**
     * Synchronized, so a background check and a forced refresh cannot interleave their updates to
     * both caches.
     */
    private synchronized boolean updateActivePeriodState(boolean useCache) throws FMEServerException {
        boolean changeDetected = false;
        List<UUID> activePeriodIds = new ArrayList<>();
        for (FMEActivePeriod activePeriod : getActivePeriods(useCache)) {
            activePeriodIds.add(activePeriod.getId());
            boolean active = ActivePeriodEvaluator.evalActivePeriod(new Date(), activePeriod);
            Boolean existingActive = activePeriodStateCache_.get(activePeriod.getId());
            // Example: with the cache at {A=true}, if the database returns A now evaluating false
            // plus a new B, both branches set changeDetected and both ids are stored.
            if (existingActive == null) {
                // We have a new activePeriod
                changeDetected = true;
            } else if (existingActive != active) {
                // The state changed for the current activePeriod.
                changeDetected = true;
            }
            activePeriodStateCache_.put(activePeriod.getId(), active);
        }

        // Removing entries while iterating is allowed because ConcurrentHashMap key-set iterators
        // never throw ConcurrentModificationException.
        for (UUID activePeriodId : activePeriodStateCache_.keySet()) {
            if (!activePeriodIds.contains(activePeriodId)) {
                activePeriodStateCache_.remove(activePeriodId);
                // Activeperiod was deleted
                changeDetected = true;
            }
        }

        return changeDetected;
    }

    private List<FMEActivePeriod> getActivePeriods(boolean useCache) throws FMEServerException {
        // Get active periods from the database if the cache has expired,
        // or if explicitly asked to invalidate the cache.
        if (useCache && System.currentTimeMillis() > activePeriodExpiry_) {
            // Cached mode reloads only after the expiry has passed, then moves the expiry ten
            // minutes ahead.
            activePeriodsCache_ = activePeriodManager.getActivePeriods();
            activePeriodExpiry_ = System.currentTimeMillis() + activePeriodTimeoutMillis_;
        } else if (!useCache) {
            // Forced mode always reloads but leaves the expiry unchanged, so the cached schedule
            // continues as before.
            activePeriodsCache_ = activePeriodManager.getActivePeriods();
        }

        return activePeriodsCache_;
    }

    private void distributedRefreshEngine(List<IFMEEngineManagerNodeInfo> nodeInfos) throws FMEServerException {

        // Max queue size for the engine notification queue, used locally
        // and passed to the other nodes.

        long maxQueuedEngineNotifyRequests = 3L;
        // The local node is refreshed first with a notify-queue limit of 3, and the same limit is
        // sent to the other nodes as a directive.
        xFormMgr_.refreshEngines(maxQueuedEngineNotifyRequests);
        for(IFMEEngineManagerNodeInfo nodeInfo: nodeInfos) {

            String otherNodeName = nodeInfo.getName();

            // The local node is skipped by a case-insensitive name match, since it was already
            // refreshed above.
            if (nodeName_.equalsIgnoreCase(otherNodeName)) {
                continue;
            }

            try (IFMEServerSession session = InternalClient.connect(Configuration.SessionType.Core, otherNodeName)) {
                Map<String, String> directives = new HashMap<>();
                directives.put("ENGINE_MAX_QUEUED_NOTIFY_REQUESTS", String.valueOf(maxQueuedEngineNotifyRequests));
                session.getTransformationManager().refreshFMEEngines(directives);
            } catch (FMEServerException e) {
                // A failure on one node is logged with that node's name and the loop moves on, so
                // the remaining nodes are still refreshed.
                msgLogger_.error(IFMEServerInternalConstants.kResActivePeriodErrorRefreshEnginesOnCoreNode, new Object[]{otherNodeName, e.getLocalizedMessage()});
            }
        }
    }
}
