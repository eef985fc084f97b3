/*
 * Keeps the single elastic scale state record in a persistent ZooKeeper node, stored as JSON with
 * the operation name and its info (null when idle), and offers versioned read-modify-write on it.
 * updateInfo and resetFailedOperation read the data together with its version and write it back
 * conditionally. On a version conflict they read and recompute, so a write based on stale data is
 * never stored. Registering a callback arms a one-shot watch on the node. Each firing is handled
 * on the supplied executor, which re-arms the watch and hands freshly read info to every callback
 * whose type matches. The node must be created through initializeZooKeeperNode before reads,
 * updates or child nodes are used.
 */
package org.galdevo.elastic;

import com.google_voltpatches.common.base.Charsets;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import org.apache.zookeeper_voltpatches.CreateMode;
import org.apache.zookeeper_voltpatches.KeeperException;
import org.apache.zookeeper_voltpatches.WatchedEvent;
import org.apache.zookeeper_voltpatches.Watcher;
import org.apache.zookeeper_voltpatches.ZooDefs;
import org.apache.zookeeper_voltpatches.ZooKeeper;
import org.apache.zookeeper_voltpatches.data.Stat;
import org.json_voltpatches.JSONException;
import org.json_voltpatches.JSONObject;
import org.json_voltpatches.JSONStringer;
import org.json_voltpatches.JSONWriter;
import org.voltcore.logging.VoltLogger;
import org.voltcore.zk.ZKUtil;
import org.galdevo.GaldeVo;

/**
 * Class to isolate the complexity of dealing with ZooKeeper
 */
class ElasticCoordinatorState {
    private static final VoltLogger log = new VoltLogger("ELASTIC");

    static final String JSON_OPERATION = "operation";

    interface ElasticOperationInfoUpdater {
        /**
         * Updates elastic operation info to persist. Implementors must guarantee idempotency
         * because this update call will happen in a loop that repeats until it succeeds
         * @param info Info currently headed to persisting
         * @return updated info or null if there's no info to persist
         */
        ElasticOperationInfo update(ElasticOperationInfo info);
    }

    /**
     * Restricts an updater to one info class. For info of another class it either returns null, so
     * updateInfo stops and answers false, or crashes the local node, depending on failOnWrongType.
     * Subclasses implement only updateInternal.
     */
    abstract static class SelectOperationInfoUpdater<I extends ElasticOperationInfo> implements ElasticOperationInfoUpdater {
        private final Class<I> m_infoClass;
        private final boolean m_failOnWrongType;

        SelectOperationInfoUpdater(Class<I> infoClass, boolean failOnWrongType) {
            m_infoClass = infoClass;
            m_failOnWrongType = failOnWrongType;
        }

        @Override
        public final I update(ElasticOperationInfo info) {
            if (!m_infoClass.isInstance(info)) {
                if (!m_failOnWrongType) {
                    return null;
                }
                GaldeVo.crashLocalGaldeVo("Expected elastic operation info of class" + m_infoClass + " instead operation "
                        + info.getOperation() + " was running with info " + info);
            }
            return updateInternal(m_infoClass.cast(info));
        }

        abstract I updateInternal(I info);
    }

    /**
     * Pairs a callback with the info type it accepts; invoke skips info of any other type, so a
     * callback registered for a narrow class only sees changes carrying that class.
     */
    private static final class CallbackWrapper<I extends ElasticOperationInfo> {
        private final Class<I> m_infoClass;
        private final Consumer<I> m_callback;

        CallbackWrapper(Class<I> infoClass, Consumer<I> callback) {
            m_infoClass = infoClass;
            m_callback = callback;
        }

        void invoke(ElasticOperationInfo info) {
            if (m_infoClass.isInstance(info)) {
                m_callback.accept(m_infoClass.cast(info));
            }
        }

        @Override
        public String toString() {
            return "CallbackWrapper [m_infoClass=" + m_infoClass + ", m_callback=" + m_callback + "]";
        }

    }

    /**
     * Shared placeholder for the idle state: writes JSON null as its info, creates no operator,
     * has no resume metadata and an empty message. It is returned both for empty node data and for
     * a stored NONE record.
     */
    private static final ElasticOperationInfo OPERATION_NONE = new ElasticOperationInfo() {
        @Override
        public void toJson(JSONWriter jsonWriter) throws JSONException {
            jsonWriter.value(null);
        }

        @Override
        public Operation getOperation() {
            return Operation.NONE;
        }

        @Override
        public ElasticOperator<ElasticOperationInfo> createOperator(ElasticCoordinator coordinator) {
            return null;
        }

        @Override
        public JSONObject getResumeMetadata() {
            return null;
        }

        @Override
        public String getMessage() {
            return "";
        }
    };


    /**
     * The constant name is what gets persisted and parsed back with valueOf; each constant
     * rebuilds its info from stored JSON or from resume metadata, and its description is what
     * getOperationName reports.
     */
    enum Operation {
        NONE("NONE") {
            @Override
            ElasticOperationInfo fromJson(JSONObject jsonObject) {
                // A NONE record stores null info, which extractInfo turns into Java null before
                // this is called.
                assert jsonObject == null : "NONE operation has no persistent info";
                return OPERATION_NONE;
            }

            @Override
            <I extends ElasticOperationInfo> I resume(int partitionCount, JSONObject metadata) {
                // Nothing is ever resumed for NONE, so resumeOperation sees null and does nothing.
                return null;
            }
        },
        JOIN("Expanding") {
            @Override
            ElasticJoinNodeInfo fromJson(JSONObject jsonObject) throws JSONException {
                return new ElasticJoinNodeInfo(jsonObject);
            }

            @Override
            ElasticJoinNodeInfo resume(int partitionCount, JSONObject metadata) {
                // The metadata is ignored for joins; only the partition count is used.
                return ElasticJoinNodeInfo.resume(partitionCount);
            }
        },
        REMOVE("Contracting") {
            @Override
            ElasticRemoveNodeInfo fromJson(JSONObject jsonObject) throws JSONException {
                return new ElasticRemoveNodeInfo(jsonObject);
            }

            @Override
            ElasticRemoveNodeInfo resume(int partitionCount, JSONObject metadata) throws JSONException {
                return ElasticRemoveNodeInfo.resume(metadata, partitionCount);
            }

        };

        private final String m_description;

        private Operation(String description) {
            m_description = description;
        }

        public String getDescription() {
            return m_description;
        }

        abstract <I extends ElasticOperationInfo> I fromJson(JSONObject jsonObject) throws JSONException;

        abstract <I extends ElasticOperationInfo> I resume(int partitionCount, JSONObject metadata) throws JSONException;
    }

    /**
     * A missing or non-string field is wrapped as ElasticOperationStateException, but an unknown
     * name makes valueOf throw IllegalArgumentException, which getOperationInfo catches.
     */
    static Operation extractOperation(JSONObject infoWrapper) throws ElasticOperationStateException {
        try {
            return Operation.valueOf(infoWrapper.getString(JSON_OPERATION));
        } catch (JSONException e) {
            throw new ElasticOperationStateException("Could not retrieve operation from: " + infoWrapper, e);
        }
    }

    private static JSONObject extractInfo(JSONObject infoWrapper) throws ElasticOperationStateException {
        try {
            Object info = infoWrapper.get("info");
            // JSON null, written for the NONE placeholder, becomes Java null so NONE.fromJson
            // receives null.
            return info.equals(JSONObject.NULL) ? null : (JSONObject)info;
        } catch (JSONException e) {
            throw new ElasticOperationStateException("Could not retrieve operation info from: " + infoWrapper, e);
        }
    }

    /**
     * Builds the wrapper read back by extractOperation and extractInfo: the operation under
     * "operation" and whatever the info's toJson writes under "info" (null for NONE), encoded as
     * UTF-8.
     */
    private static byte[] infoToBytes(ElasticOperationInfo info) throws ElasticOperationStateException {
        JSONStringer jsonStringer = new JSONStringer();
        try {
            jsonStringer.object()
                .key(JSON_OPERATION).value(info.getOperation());

            jsonStringer.key("info");
            info.toJson(jsonStringer);

            jsonStringer.endObject();
        } catch (JSONException e) {
            throw new ElasticOperationStateException("Failed to convert " + info + " into a new coordinator state", e);
        }

        if (log.isDebugEnabled()) {
            log.debug("Updating elastic coordinator state to: " + jsonStringer);
        }

        return jsonStringer.toString().getBytes(Charsets.UTF_8);
    }

    private final ZooKeeper m_zooKeeper;
    private final ExecutorService m_executorService;
    /**
     * Copy-on-write, so the executor thread can iterate while callbacks are registered or removed
     * from other threads.
     */
    private final List<CallbackWrapper<?>> m_callbacks = new CopyOnWriteArrayList<>();
    private static final String ZOOKEEPER_NODE = "/db/elastic_scale";
    /**
     * True while a watch is armed or its installation is pending; cleared when installation fails
     * or when an event finds no callbacks, so the next registration arms it again.
     */
    private volatile boolean m_watcherInstalled = false;

    ElasticCoordinatorState(ZooKeeper zooKeeper, ExecutorService executorService) {
        m_zooKeeper = zooKeeper;
        m_executorService = executorService;
    }

    void initializeZooKeeperNode() {
        try {
            // Persistent, so the record outlives the creating session; it starts as the NONE
            // record. NodeExistsException is expected on every host but the first, and any other
            // failure crashes the local node.
            m_zooKeeper.create(ZOOKEEPER_NODE, infoToBytes(OPERATION_NONE), ZooDefs.Ids.OPEN_ACL_UNSAFE,
                    CreateMode.PERSISTENT);
        } catch (KeeperException.NodeExistsException e) {
            log.trace("Elastic scale zoo keeper node already exists", e);
        } catch (KeeperException | InterruptedException | ElasticOperationStateException e) {
            GaldeVo.crashLocalGaldeVo("Failed to initialize elastic scale zoo keeper node", true, e);
        }
    }

    /**
     * Synchronized with the empty-callback check in zooKeeperNodeChanged. Either the new callback
     * is seen and the watch is re-armed, or the flag is already cleared and this call re-arms it.
     */
    synchronized <I extends ElasticOperationInfo> void registerInfoChangeCallback(Class<I> infoClass, Consumer<I> callback) {
        installWatcherOnZooKeeperNodeIfNeeded();
        m_callbacks.add(new CallbackWrapper<>(infoClass, callback));
    }

    /**
     * Removing the last callback leaves the watch armed; the next event finds the list empty and
     * stops re-arming.
     */
    void unregisterInfoChangeCallback(Consumer<?> callback) {
        m_callbacks.removeIf(c -> c.m_callback.equals(callback));
    }

    void clearInfoChangeCallbacks() {
        m_callbacks.clear();
    }

    void createChildNode(String child, byte[] data) throws KeeperException, InterruptedException {
        // Ephemeral children disappear when the creating host's session ends; the parent node must
        // already exist.
        m_zooKeeper.create(ZKUtil.joinZKPath(ZOOKEEPER_NODE, child), data, ZooDefs.Ids.OPEN_ACL_UNSAFE,
                CreateMode.EPHEMERAL);
    }

    List<String> getChildren(Watcher childWatcher) throws KeeperException, InterruptedException {
        return m_zooKeeper.getChildren(ZOOKEEPER_NODE, childWatcher);
    }

    boolean updateInfo(ElasticOperationInfoUpdater updater) throws InterruptedException, ElasticOperationStateException {
        Stat stat = new Stat();

        // Optimistic retry. For example, this read sees version 3, another host writes version 4,
        // and setData with 3 throws BadVersionException. The loop then rereads version 4 and runs
        // the updater again on the new data, which is why updaters must be idempotent and may now
        // return null.
        for (;;) {
            // getOperationInfo fills stat with the version of the data it read, which the
            // conditional setData below checks.
            ElasticOperationInfo updated =  updater.update(getOperationInfo(stat));
            if (updated == null) {
                return false;
            }
            try {
                m_zooKeeper.setData(ZOOKEEPER_NODE, infoToBytes(updated), stat.getVersion());
                return true;
            } catch (KeeperException.BadVersionException e) {
                // Retry
            } catch (KeeperException e) {
                throw new ElasticOperationStateException("Could not update state of " + ZOOKEEPER_NODE + " to " + updated, e);
            }
        }
    }

    boolean resetFailedOperation() throws InterruptedException, ElasticOperationStateException  {
        Stat stat = new Stat();

        for (;;) {
            ElasticOperationInfo info = getOperationInfo(stat);
            // A null result means the current info has no failed operation to reset.
            info = info.resetFailedOperation();
            if (info == null) {
                return false;
            }
            try {
                m_zooKeeper.setData(ZOOKEEPER_NODE, infoToBytes(info), stat.getVersion());
                return true;
            } catch (KeeperException.BadVersionException e) {
                // Retry
            } catch (KeeperException e) {
                throw new ElasticOperationStateException("Could not reset state of " + ZOOKEEPER_NODE + " to " + info, e);
            }
        }
    }

    ElasticOperationInfo getOperationInfo() throws ElasticOperationStateException {
        return getOperationInfo(null);
    }

    /**
     * Deletes every child node first, then writes the NONE record with version -1, which matches
     * any version, so this overrides concurrent updates; any failure crashes the local node.
     */
    void reset() {
        try {
            log.debug("Clearing elastic children ZK node");
            // Clear out all the existing directories;
            List<String> children = m_zooKeeper.getChildren(ZOOKEEPER_NODE, false);
            for (String child : children) {
                ZKUtil.deleteRecursively(m_zooKeeper, ZKUtil.joinZKPath(ZOOKEEPER_NODE, child));
            }

            log.debug("Cleared ZK elastic children");
            m_zooKeeper.setData(ZOOKEEPER_NODE, infoToBytes(OPERATION_NONE), -1);
        } catch (KeeperException | ElasticOperationStateException e) {
            GaldeVo.crashLocalGaldeVo("Failed to reset zoo keeper node to idle state", true, e);
        } catch (InterruptedException e) {
            GaldeVo.crashLocalGaldeVo("Interrupted during elastic operation", true, e);
        }
    }

    private ElasticOperationInfo getOperationInfo(Stat stat) throws ElasticOperationStateException {
        byte [] data;
        try {
            // Passing a null watcher reads without arming a watch; stat is null when the caller
            // does not need the version.
            data = m_zooKeeper.getData(ZOOKEEPER_NODE, null, stat);
        } catch (KeeperException | InterruptedException e) {
            throw new ElasticOperationStateException("Failed to retrieve node " + ZOOKEEPER_NODE, e);
        }

        // Empty node data is treated as idle.
        if (data == null) {
            return OPERATION_NONE;
        }

        String dataString = new String(data, Charsets.UTF_8);
        if (log.isDebugEnabled()) {
            log.debug("Retrieved zookeeper data: " + dataString);
        }

        try {
            final JSONObject infoWrapper = new JSONObject(dataString);
            return extractOperation(infoWrapper).fromJson(extractInfo(infoWrapper));
        } catch (JSONException | IllegalArgumentException e) {
            throw new ElasticOperationStateException("Failed to parse json data: " + dataString, e);
        }
    }

    /**
     * Relies on the synchronized registerInfoChangeCallback for exclusion; the flag is set as soon
     * as the asynchronous request is issued, before its result arrives.
     */
    private void installWatcherOnZooKeeperNodeIfNeeded() {
        if (!m_watcherInstalled) {
            installWatcherOnZooKeeperNode();
            m_watcherInstalled = true;
        }
    }

    private void installWatcherOnZooKeeperNode() {
        // Asynchronous exists call; the watch it arms fires on creation, deletion or a data change
        // of the node.
        m_zooKeeper.exists(ZOOKEEPER_NODE,
                this::zooKeeperNodeChanged, this::zooKeeperWatcherInstallCallback, null);
    }

    private void zooKeeperWatcherInstallCallback(int rc, String path, Object ctx, Stat stat) {
        KeeperException.Code code = KeeperException.Code.get(rc);
        switch (code) {
        case OK:
        // NONODE still leaves a watch that fires when the node is created, so it counts as
        // success.
        case NONODE:
            log.debug("Successfully installed watcher on path " + path);
            break;
        default:
            log.error("Failed to install watcher on path " + path + ": " + code);
            // Clearing the flag lets the next registration retry; until then no events reach the
            // existing callbacks.
            m_watcherInstalled = false;
        }
    }

    private void zooKeeperNodeChanged(WatchedEvent event) {
        // Once the executor is shut down, events are dropped and the watch is not re-armed, since
        // a submit would be rejected.
        if (m_executorService.isShutdown()) {
            return;
        }
        // A ZooKeeper watch fires only once, so each event re-arms it before reading; a change
        // made after the read then raises a fresh event.
        m_executorService.submit(() -> {
            // No callbacks left, so stop re-installing the watcher
            synchronized (ElasticCoordinatorState.this) {
                if (m_callbacks.isEmpty()) {
                    m_watcherInstalled = false;
                    return;
                }
            }

            try {
                installWatcherOnZooKeeperNode();
                // Only data changes reach callbacks; creation, deletion and session events just
                // re-arm the watch.
                if (event.getType() == Watcher.Event.EventType.NodeDataChanged) {
                    ElasticOperationInfo info = getOperationInfo();
                    // Every callback receives the same info instance, filtered by each wrapper's
                    // type.
                    for (CallbackWrapper<?> callback : m_callbacks) {
                        callback.invoke(info);
                    }
                }
            } catch (ElasticOperationStateException e) {
                // A failed read is only logged; the watch is already re-armed, so later changes
                // are still delivered.
                log.error("Failed to retrieve elastic operation info", e);
            }
            catch (Throwable t) {
                GaldeVo.crashLocalGaldeVo("Unexpected exception thrown handling zoo keeper change", true, t);
            }
        });
    }
}
