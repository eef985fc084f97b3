/*
 * Holds the shared state of an elastic join as a JSON-serialisable record: ready host ids,
 * initialized and finished coordinator HSIds, site-to-sink HSIds, per-host lowest-site sink HSIds
 * and the assigned topology. Coordinators change it inside update callbacks. toJsonInternal and
 * fromJson write and read the same keys, with map keys stored as decimal strings because JSON
 * object keys are strings. The set getters return copies, while the map getters return the live
 * maps.
 */
package org.galdevo.elastic;

import com.google_voltpatches.common.collect.Sets;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json_voltpatches.JSONArray;
import org.json_voltpatches.JSONException;
import org.json_voltpatches.JSONObject;
import org.json_voltpatches.JSONWriter;
import org.galdevo.ElasticHashinator;

public class ElasticJoinNodeInfo extends AbstractElasticOperationInfo<ElasticJoinOperator.State> {

    private final Set<Integer> m_readyHosts = Sets.newHashSet();

    private final Set<Long> m_initializedElasticCoordinatorHSIds = Sets.newHashSet();
    private final Set<Long> m_finishedElasticCoordinatorHSIds = Sets.newHashSet();

    private final Map<Long,Long> m_snapshotSinks = new HashMap<>();
    private final Map<Integer,Long> m_lowestSiteSinkHSIds = new HashMap<>();

    private JSONObject m_topology;

    /**
     * Returns null when the current hashinator does not differ from one built for
     * newPartitionCount. Otherwise it returns a new record carrying the goal configuration and
     * flagged to resume migration.
     */
    static ElasticJoinNodeInfo resume(int newPartitionCount) {
        ElasticJoinNodeInfo info = null;
        ElasticHashinator goalHashinator = new ElasticHashinator(newPartitionCount);

        if (!ElasticOperationUtils.diffCurrentHashinator(goalHashinator).isEmpty()) {
            info = new ElasticJoinNodeInfo();
            info.setHashinatorConfig(goalHashinator.getCookedBytes());
            info.setResumeMigration(true);
        }
        return info;
    }

    public ElasticJoinNodeInfo() {
        super(ElasticCoordinatorState.Operation.JOIN, ElasticJoinOperator.State.IDLE);
    }

    /**
     * A null JSON object leaves a fresh JOIN record in the IDLE state.
     */
    ElasticJoinNodeInfo(JSONObject jsonObject) throws JSONException {
        this();
        if (jsonObject != null) {
            fromJson(jsonObject);
        }
    }

    public Set<Integer> getReadyHosts() {
        // Returns a copy, so callers cannot change the record's ready set through it.
        return Sets.newHashSet(m_readyHosts);
    }

    public void addReadyHosts(int hostId) {
        m_readyHosts.add(hostId);
    }

    public void removeReadyHost(int hostId) {
        m_readyHosts.remove(hostId);
    }

    public Map<Long,Long> getSnapshotSinkHSIds() {
        // Returns the live map; changes made by the caller go into the record and its next
        // serialisation.
        return m_snapshotSinks;
    }

    public void addSnapshotSinkHSIds(Map<Long, Long> sinkHSIds) {
        m_snapshotSinks.putAll(sinkHSIds);
    }

    public Map<Integer,Long> getLowestSiteSinkHSIds() {
        return m_lowestSiteSinkHSIds;
    }

    public void addLowestSiteSinkHSId(int hostId, long lowestSiteSinkHSId) {
        m_lowestSiteSinkHSIds.put(hostId, lowestSiteSinkHSId);
    }

    public Set<Long> getInitializedElasticCoordinatorHSIds() {
        return Sets.newHashSet(m_initializedElasticCoordinatorHSIds);
    }

    public void addInitializedElasticCoordinator(long elasticCoordinatorHSId) {
        m_initializedElasticCoordinatorHSIds.add(elasticCoordinatorHSId);
    }

    public Set<Long> getFinishedElasticCoordinatorHSIds() {
        return Sets.newHashSet(m_finishedElasticCoordinatorHSIds);
    }

    public void addFinishedElasticCoordinator(long elasticCoordinatorHSId) {
        m_finishedElasticCoordinatorHSIds.add(elasticCoordinatorHSId);
    }

    public JSONObject getTopology() {
        return m_topology;
    }

    public void setTopology(JSONObject topology) {
        this.m_topology = topology;
    }

    @Override
    public ElasticJoinOperator createOperator(ElasticCoordinator coordinator) {
        return new ElasticJoinOperator(coordinator, this);
    }

    @Override
    public JSONObject getResumeMetadata() throws JSONException {
        // Joins carry no resume metadata, so this is always an empty object.
        return new JSONObject();
    }

    @Override
    void fromJson(JSONObject jsObj) throws JSONException {
        super.fromJson(jsObj);

        // The topology is optional and becomes null when absent; every other key read below is
        // required, and getJSONArray and getJSONObject throw JSONException if it is missing.
        m_topology = jsObj.optJSONObject("topology");

        JSONArray readyHosts = jsObj.getJSONArray("readyHosts");
        for (int i = 0; i < readyHosts.length(); i++) {
            m_readyHosts.add(readyHosts.getInt(i));
        }

        JSONObject partitionedSinkHSIdArray = jsObj.getJSONObject("snapshotSinkHSIds");
        Iterator<String> keysIter = partitionedSinkHSIdArray.keys();
        while (keysIter.hasNext()) {
            String hsIdStr = keysIter.next();
            // Keys are parsed back from decimal strings to site HSIds, reversing toJsonInternal.
            m_snapshotSinks.put(Long.valueOf(hsIdStr), partitionedSinkHSIdArray.getLong(hsIdStr));
        }

        JSONArray initializedHSIdArray = jsObj.getJSONArray("initializedElasticCoordinatorHSIds");
        for (int i = 0; i < initializedHSIdArray.length(); i++) {
            m_initializedElasticCoordinatorHSIds.add(initializedHSIdArray.getLong(i));
        }

        JSONArray finishedHSIdArray = jsObj.getJSONArray("finishedElasticCoordinatorHSIds");
        for (int i = 0; i < finishedHSIdArray.length(); i++) {
            m_finishedElasticCoordinatorHSIds.add(finishedHSIdArray.getLong(i));
        }

        JSONObject lowestSiteSinkHSIdArray = jsObj.getJSONObject("lowestSiteSinkHSId");
        keysIter = lowestSiteSinkHSIdArray.keys();
        while (keysIter.hasNext()) {
            String hsIdStr = keysIter.next();
            // Keys here are host ids; for example, host 3 is written as "3" and read back as 3.
            m_lowestSiteSinkHSIds.put(Integer.valueOf(hsIdStr), lowestSiteSinkHSIdArray.getLong(hsIdStr));
        }
    }

    @Override
    void toJsonInternal(JSONWriter jw) throws JSONException {
        super.toJsonInternal(jw);

        // Written first so fromJson's optional lookup finds it whether or not a topology was
        // assigned.
        jw.key("topology").value(m_topology);

        jw.key("readyHosts").array();
        for (int readyHost : m_readyHosts) {
            jw.value(readyHost);
        }
        jw.endArray();

        // Map keys become strings via toString because JSON object keys must be strings.
        jw.key("snapshotSinkHSIds").object();
        for (Map.Entry<Long, Long> entry : m_snapshotSinks.entrySet()) {
            jw.key(entry.getKey().toString()).value(entry.getValue());
        }
        jw.endObject();

        jw.key("initializedElasticCoordinatorHSIds").array();
        for (long elasticCoordinatorHSId : m_initializedElasticCoordinatorHSIds) {
            jw.value(elasticCoordinatorHSId);
        }
        jw.endArray();

        jw.key("finishedElasticCoordinatorHSIds").array();
        for (long elasticCoordinatorHSId : m_finishedElasticCoordinatorHSIds) {
            jw.value(elasticCoordinatorHSId);
        }
        jw.endArray();

        jw.key("lowestSiteSinkHSId").object();
        for (Map.Entry<Integer, Long> entry : m_lowestSiteSinkHSIds.entrySet()) {
            jw.key(entry.getKey().toString()).value(entry.getValue());
        }
        jw.endObject();
    }
}
