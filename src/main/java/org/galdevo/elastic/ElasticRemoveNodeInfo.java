/*
 * Holds the state of a node removal and converts it to and from JSON. toJsonInternal writes the
 * fields that fromJson reads back under the same keys. getResumeMetadata writes only the hosts and
 * the partition count, which resume reads to rebuild the goal hashinator from the count alone.
 * canRemovePartitions and resetFailedOperation tie the record to the removal operator's states.
 */
package org.galdevo.elastic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json_voltpatches.JSONArray;
import org.json_voltpatches.JSONException;
import org.json_voltpatches.JSONObject;
import org.json_voltpatches.JSONWriter;
import org.galdevo.ElasticHashinator;

/**
 * Shared record of a removal: the hosts leaving, the goal hashinator over the partitions that stay,
 * whether to wait for export targets that are disabled, and how long to wait before the hosts go.
 */
public class ElasticRemoveNodeInfo extends AbstractElasticOperationInfo<ElasticRemoveNodeOperator.State> {
    /**
     * Returned as is by getHostsToRemove, so a caller's changes go into the record.
     */
    private final List<Integer> m_hostsToRemove = new ArrayList<>();
    private int m_newPartitionCount;
    private boolean m_waitDisabledTargets = false;
    /**
     * In milliseconds, as used by the operator's scheduled reset.
     */
    private long m_shutdownDelay = 0;

    /**
     * Returns null when the current hashinator already is the goal stored in metadata, so there is
     * nothing to resume; otherwise a record flagged to resume the migration.
     */
    static ElasticRemoveNodeInfo resume(JSONObject metadata, int partitionCount) throws JSONException {
        ElasticRemoveNodeInfo info = new ElasticRemoveNodeInfo();
        info.readMetadata(metadata);
        // The goal is rebuilt from the count; metadata with newPartitionCount 6 gives a hashinator
        // over 6 partitions.
        ElasticHashinator goal = new ElasticHashinator(info.m_newPartitionCount);
        // An empty diff means the current hashinator already matches the goal, so nothing is left
        // to move.
        if (ElasticOperationUtils.diffCurrentHashinator(goal).isEmpty()) {
            return null;
        }
        info.setHashinatorConfig(goal.getCookedBytes());
        // Makes the operator's start jump straight to MIGRATING_DATA.
        info.setResumeMigration(true);
        return info;
    }

    private ElasticRemoveNodeInfo() {
        super(ElasticCoordinatorState.Operation.REMOVE, ElasticRemoveNodeOperator.State.IDLE);
    }

    /** Removes these hosts; their partitions are the highest ones, from newPartitionCount up. */
    public ElasticRemoveNodeInfo(Collection<Integer> hostsToRemove, int newPartitionCount) {
        this();
        m_hostsToRemove.addAll(hostsToRemove);
        m_newPartitionCount = newPartitionCount;
        // Derived from the count, so the stored config matches newPartitionCount when the record
        // is built here.
        setHashinatorConfig(new ElasticHashinator(newPartitionCount).getCookedBytes());
    }

    ElasticRemoveNodeInfo(JSONObject jsonObject) throws JSONException {
        this();
        fromJson(jsonObject);
    }

    public List<Integer> getHostsToRemove() {
        return m_hostsToRemove;
    }

    public int getNewPartitionCount() {
        return m_newPartitionCount;
    }

    public boolean getWaitDisabledTargets() {
        return m_waitDisabledTargets;
    }

    public void setWaitDisabledTargets(boolean waitDisabledTargets) {
        m_waitDisabledTargets = waitDisabledTargets;
    }

    public long getShutdownDelay() {
        return m_shutdownDelay;
    }

    public void setShutdownDelay(long shutdownDelay) {
        m_shutdownDelay = shutdownDelay;
    }

    @Override
    public ElasticRemoveNodeOperator createOperator(ElasticCoordinator coordinator) {
        return new ElasticRemoveNodeOperator(coordinator, this);
    }

    @Override
    public JSONObject getResumeMetadata() throws JSONException {
        return new JSONObject().put("hostsToRemove", new JSONArray(m_hostsToRemove))
                .put("newPartitionCount", m_newPartitionCount);
    }

    /** The leaving hosts' partitions may go once their data has moved. */
    @Override
    public boolean canRemovePartitions() {
        // False in every other state, including after a failure.
        return getState() == ElasticRemoveNodeOperator.State.SHUTDOWN_DELAY;
    }

    @Override
    public ElasticOperationInfo resetFailedOperation() {
        if (getState() != ElasticRemoveNodeOperator.State.FAILED) {
            return null;
        }
        // Returns to the initial state, which the operator's info-change handler takes as the
        // signal to start over.
        setState(getInitialState());
        setMessage("Removal restarted after a failure");
        return this;
    }

    private void readMetadata(JSONObject jsObj) throws JSONException {
        // Throws JSONException if either key is missing.
        JSONArray hosts = jsObj.getJSONArray("hostsToRemove");
        for (int i = 0; i < hosts.length(); i++) {
            m_hostsToRemove.add(hosts.getInt(i));
        }
        m_newPartitionCount = jsObj.getInt("newPartitionCount");
    }

    @Override
    void fromJson(JSONObject jsObj) throws JSONException {
        super.fromJson(jsObj);
        readMetadata(jsObj);
        // Unlike the resume metadata, the full record needs these two keys as well; toJsonInternal
        // writes both.
        m_waitDisabledTargets = jsObj.getBoolean("waitDisabledTargets");
        m_shutdownDelay = jsObj.getLong("shutdownDelay");
    }

    @Override
    void toJsonInternal(JSONWriter jw) throws JSONException {
        super.toJsonInternal(jw);
        jw.key("hostsToRemove").array();
        for (int hostId : m_hostsToRemove) {
            jw.value(hostId);
        }
        jw.endArray();
        jw.key("newPartitionCount").value(m_newPartitionCount);
        jw.key("waitDisabledTargets").value(m_waitDisabledTargets);
        jw.key("shutdownDelay").value(m_shutdownDelay);
    }
}
