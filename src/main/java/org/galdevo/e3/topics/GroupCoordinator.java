/*
 * Routes Kafka consumer-group requests (join, sync, leave, heartbeat, offset fetch and offset
 * commit) to a per-partition coordinator, chosen by hashing the group id to a partition that this
 * host leads. Leadership callbacks from the client interface add or remove these coordinators in a
 * shared concurrent map. Each coordinator loads its groups from the database in batches through
 * system procedures, and until that finishes it answers COORDINATOR_LOAD_IN_PROGRESS. During
 * partition rebalancing, a listener passes group rows leaving a source partition and arriving at a
 * destination partition to the matching coordinators. A scheduled task per partition deletes
 * groups past retention and then expired offsets; loads wait for start to supply the
 * configuration.
 */
package org.galdevo.e3.topics;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.common.message.HeartbeatRequestData;
import org.apache.kafka.common.message.JoinGroupRequestData;
import org.apache.kafka.common.message.LeaveGroupRequestData;
import org.apache.kafka.common.message.OffsetCommitRequestData;
import org.apache.kafka.common.message.OffsetCommitResponseData;
import org.apache.kafka.common.message.SyncGroupRequestData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.CoreUtils;
import org.galdevo.AuthSystem;
import org.galdevo.ClientInterface;
import org.galdevo.ClientInterfaceRepairCallback;
import org.galdevo.InternalConnectionHandler;
import org.galdevo.SimpleClientResponseAdapter;
import org.galdevo.StoredProcedureInvocation;
import org.galdevo.GaldeVo;
import org.galdevo.GaldeVoInterface;
import org.galdevo.VoltTable;
import org.galdevo.VoltTableRow;
import org.galdevo.catalog.Procedure;
import org.galdevo.client.ClientResponse;
import org.galdevo.client.ProcedureCallback;
import org.galdevo.e3.topics.message.HeartbeatResponse;
import org.galdevo.e3.topics.message.JoinGroupResponse;
import org.galdevo.e3.topics.message.LeaveGroupResponse;
import org.galdevo.e3.topics.message.OffsetCommitResponse;
import org.galdevo.e3.topics.message.OffsetFetchResponse;
import org.galdevo.e3.topics.message.SyncGroupResponse;
import org.galdevo.e3.topics.message.TranslucentGroupRequests;
import org.galdevo.elastic.BalancePartitionsListener;
import org.galdevo.elastic.ElasticService;
import org.galdevo.iv2.MpInitiator;
import org.galdevo.sysprocs.BalancePartitionsRequest;
import org.galdevo.sysprocs.saverestore.SystemTable;
import org.galdevo.task.ActionResult;
import org.galdevo.task.ActionScheduler;
import org.galdevo.task.ScheduledAction;
import org.galdevo.task.TaskHelper;
import org.galdevo.task.TaskManager;
import org.galdevo.task.TaskScope;
import org.galdevo.types.TimestampType;
import org.galdevo.utils.VoltTableUtil;

public class GroupCoordinator implements Component {

  static final VoltLogger s_logger = new VoltLogger("TOPICS");

  /**
   * Single-threaded scheduler shared by every group for its timers; coordinators also use it to
   * run deferred group removals outside their lock.
   */
  static final ScheduledExecutorService s_timeoutEs
    = new CoreUtils.ErrorHandlingScheduledThreadPool(1, r -> new Thread(r, "GroupCoordinator Timeout Thread"))
    .setConsumer(t -> s_logger.error("Unexpected error from executor service thread pool", t));

  /**
   * Null until start runs; addPartition checks this before loading, and coordinators and the
   * pruner read it through getConfiguration, so a later start is seen by them.
   */
  private volatile TopicsConfiguration m_configuration;
  /**
   * Holds coordinators only for partitions this host currently leads, keyed by partition id;
   * leadership callbacks add entries and request threads read them concurrently.
   */
  private final Map<Integer, GroupPartitionCoordinator> m_partitions = new ConcurrentHashMap<>();
  private final TopicPartitionInfo m_topicPartitionInfo;
  private int m_hostId;
  private SimpleClientResponseAdapter m_migratePartitionAdapter = null;
  private ClientInterface m_clientInterface = null;
  /**
   * Makes the listener and pruner registration happen once, so a repeated start only swaps the
   * configuration and kicks off pending loads.
   */
  private boolean m_performDelayedInit = true;

  public GroupCoordinator(TopicPartitionInfo topicPartitionInfo) {
    m_topicPartitionInfo = topicPartitionInfo;
  }

  @Override
  public void registerMessageHandlers(MessageRegistry registry) {
    // Each registration supplies the API key, the request decoder, the handler, and a factory that
    // builds the response sent when the request fails with an error.
    registry.register(ApiKeys.JOIN_GROUP, JoinGroupRequestData::new, this::handleJoinGroupRequest, (e, m) -> new JoinGroupResponse(e));
    registry.register(ApiKeys.SYNC_GROUP, SyncGroupRequestData::new, this::handleSyncGroupRequest, (e, m) -> new SyncGroupResponse(e));
    registry.register(ApiKeys.LEAVE_GROUP, LeaveGroupRequestData::new, this::handleLeaveGroupRequest, (e, m) -> new LeaveGroupResponse(e));
    registry.register(ApiKeys.HEARTBEAT, HeartbeatRequestData::new, this::handleHeartbeatRequest, (e, m) -> new HeartbeatResponse(e));

    registry.register(ApiKeys.OFFSET_FETCH, TranslucentGroupRequests.OffsetFetchRequest::new, this::handleOffsetFetchRequest, (e, m) -> new OffsetFetchResponse(e));
    // The request-aware variant below repeats the error for every requested partition; for
    // example, topic t with partitions 0 and 2 yields topic t with two partition entries, each
    // carrying the error code.
    registry.register(ApiKeys.OFFSET_COMMIT, TranslucentGroupRequests.OffsetCommitRequest::new, this::handleOffsetCommitRequest,
        new ErrorResponseFactory<TranslucentGroupRequests.OffsetCommitRequest, OffsetCommitResponse>() {

      @Override
      public OffsetCommitResponse apply(Errors error, String message) {
        return null;
      }

      @Override
      public OffsetCommitResponse apply(TranslucentGroupRequests.OffsetCommitRequest request, Errors error) {
        short errorCode = error.code();
        OffsetCommitResponse response = new OffsetCommitResponse();
        List<OffsetCommitResponseData.OffsetCommitResponseTopic> topicResponses = response.topics();
        for (OffsetCommitRequestData.OffsetCommitRequestTopic topicRequest : request.topics()) {
          OffsetCommitResponseData.OffsetCommitResponseTopic topicResponse = new OffsetCommitResponseData.OffsetCommitResponseTopic().setName(topicRequest.name());
          topicResponses.add(topicResponse);
          List<OffsetCommitResponseData.OffsetCommitResponsePartition> partitionResponses = topicResponse.partitions();
          for (OffsetCommitRequestData.OffsetCommitRequestPartition partitionRequest : topicRequest.partitions()) {
            partitionResponses.add(new OffsetCommitResponseData.OffsetCommitResponsePartition()
                .setPartitionIndex(partitionRequest.partitionIndex()).setErrorCode(errorCode));
          }
        }
        return response;
      }
        });
  }

  @Override
  public CompletableFuture<?> start(TopicsConfiguration configuration) {
    // The configuration is assigned before any load starts, because startLoad reads
    // GROUP_MAX_LOAD_SIZE through the configuration supplier.
    m_configuration = configuration;

    if (m_performDelayedInit) {
      GaldeVoInterface galdeVo = GaldeVo.instance();
      registerBalancePartitionsListener(galdeVo);
      addSystemTask(galdeVo);
      m_performDelayedInit = false;
    }

    // startLoad only acts on coordinators still in NEEDS_LOAD, so coordinators already loading,
    // loaded or demoted are left untouched.
    m_partitions.values().forEach(GroupPartitionCoordinator::startLoad);

    return CompletableFuture.completedFuture(null);
  }

  private void registerBalancePartitionsListener(GaldeVoInterface galdeVo) {
    ElasticService es = galdeVo.getElasticService();
    // Without an elastic service no rebalance events arrive, so no listener is registered.
    if (es == null) {
      return;
    }

    // hashinatorUpdated picks contexts for whichever side of the move this host leads; removed or
    // added rows then go to those contexts, and release or undo ends the move and clears them. The
    // listener holds at most one source and one destination context at a time.
    es.addBalancePartitionsListener(new BalancePartitionsListener() {

      GroupPartitionCoordinator.SourceBalancePartitionsContext m_source;
      GroupPartitionCoordinator.DestinationBalancePartitionsContext m_destination;

      @Override
      public void undo() {
        // Undoing the destination clears its recorded hash range, so groups in that range stop
        // reporting a load in progress.
        if (m_source != null) {
          m_source.undo();
          m_source = null;
        }

        if (m_destination != null) {
          m_destination.undo();
          m_destination = null;
        }
      }

      @Override
      public void release() {
        // Release removes moved-out groups from the source coordinator and builds the moved-in
        // groups on the destination coordinator.
        if (m_source != null) {
          m_source.release();
          m_source = null;
        }

        if (m_destination != null) {
          m_destination.release();
          m_destination = null;
        }
      }

      @Override
      public void onTuplesRemoved(VoltTable tuples) {
        m_source.remove(tuples);
      }

      @Override
      public void onTuplesAdded(VoltTable tuples) {
        m_destination.add(tuples);
      }

      @Override
      public boolean isInterested(int tableId, boolean isSource) {
        // Returns false for both sides when this host leads neither partition of the current move.
        if (isSource) {
          return m_source != null && m_source.isInterested(tableId);
        }
        return m_destination != null && m_destination.isInterested(tableId);
      }

      @Override
      public void hashinatorUpdated(BalancePartitionsRequest.PartitionPair range) {
        Map<Integer, GroupPartitionCoordinator> partitions = m_partitions;
        // A partition missing from the map is not led here, so no context is created for that side
        // of the move.
        GroupPartitionCoordinator gpc = partitions.get(range.srcPartition);
        if (gpc != null) {
          m_source = gpc.createSourceContext();
        }
        gpc = partitions.get(range.destPartition);
        if (gpc != null) {
          // Creating the destination context records the moving hash range, so requests for groups
          // hashing into it are answered with load in progress until release or undo.
          m_destination = gpc.createDestinationContext(range);
        }
      }
    });
  }

  private void addSystemTask(GaldeVoInterface galdeVo) {
    TaskManager tm = galdeVo.getTaskManager();
    if (tm != null) {
      // The pruner runs once per partition scope, and each instance gets its own task helper,
      // whose scope id is the partition to prune.
      tm.addSystemTask("GroupOffsetPruner", TaskScope.PARTITIONS, h -> new GroupOffsetPruner(h));
    }
  }

  @Override
  public void startListeners(ClientInterface cif, int myHostId) {
    // Detect partition leadership changes through the client interface repair callback
    m_hostId = myHostId;
    m_clientInterface = cif;
    // This adapter is bound to the client interface only to receive repair and leader-migration
    // callbacks through the repair callback below.
    m_migratePartitionAdapter
            = new SimpleClientResponseAdapter(-9223372036854775804L, getClass().getSimpleName());
    m_clientInterface.bindAdapter(m_migratePartitionAdapter, new ClientInterfaceRepairCallback() {

      // leader change listeners
      // These will add and remove group partition coordinators for the affected partitions
      @Override
      public void repairCompleted(int partitionId, long initiatorHSId) {
        handlePartitionLeader(partitionId, initiatorHSId);
      }

      @Override
      public void leaderMigrated(int partitionId, long initiatorHSId) {
        handlePartitionLeader(partitionId, initiatorHSId);
      }

      @Override
      public void leaderMigrationStarted(int partitionId, long initiatorHSId) {
        handlePartitionLeader(partitionId, initiatorHSId);
      }

      @Override
      public void leaderMigrationFailed(int partitionId, long initiatorHSId) {
        // The multi-partition initiator does not own any groups, so its events are ignored.
        if (partitionId == MpInitiator.MP_INIT_PID) {
          return;
        }
        // A failed migration leaves this host leading the partition
        onPartitionLeaderMigrated(true, partitionId);
      }

      private void handlePartitionLeader(int partitionId, long initiatorHSId) {
        // The multi-partition initiator does not own any groups, so its events are ignored.
        if (partitionId == MpInitiator.MP_INIT_PID) {
          return;
        }
        // Leadership is decided by comparing the host part of the initiator's HSId with this
        // host's id.
        onPartitionLeaderMigrated(isLocalHost(initiatorHSId), partitionId);

      }

      private boolean isLocalHost(long hsId) {
        return CoreUtils.getHostIdFromHSId(hsId) == m_hostId;
      }

    });

  }

  /**
   * Gaining leadership creates and loads a coordinator; losing it removes and demotes the
   * coordinator, which marks its groups dead.
   */
  void onPartitionLeaderMigrated(boolean isLeader, int partitionId) {
    if (isLeader) {
      if (TopicsGateway.LOG.isDebugEnabled()) {
        TopicsGateway.LOG.debug("Group coordinator acquired leadership of partition " + partitionId);
      }
      addPartition(partitionId);
    } else {
      if (TopicsGateway.LOG.isDebugEnabled()) {
        TopicsGateway.LOG.debug("Group coordinator lost leadership of partition " + partitionId);
      }
      removePartition(partitionId);
    }
  }

  void addPartition(int partitionId) {
    // The coordinator is built up front and discarded if one already exists, so a repeated
    // leadership event keeps the existing coordinator and its loaded groups.
    GroupPartitionCoordinator gpc
      = new GroupPartitionCoordinator(partitionId, this::getConfiguration, m_clientInterface);
    if (m_partitions.putIfAbsent(partitionId, gpc) == null) {
      // Before start the configuration is null and no load can run; start later loads every
      // coordinator in the map.
      if (m_configuration != null) {
          gpc.startLoad();
      }
    }
  }

  void removePartition(int partitionId) {
    // The coordinator leaves the map first, so new requests get NOT_COORDINATOR, and is then
    // demoted so its groups are marked dead.
    GroupPartitionCoordinator gpc = m_partitions.remove(partitionId);
    if (gpc != null) {
      gpc.notifyOfDemotion();
    }
  }

  @Override
  public void shutdown() {
  }

  TopicsConfiguration getConfiguration() {
    return m_configuration;
  }

  /**
   * Merges every coordinator's group map; Collectors.toMap throws IllegalStateException if two
   * coordinators hold the same group id.
   */
  Map<String, Group> getGroups() {
    return m_partitions.values().stream()
      .flatMap(p -> p.getGroups().entrySet().stream())
      .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
  }

  /**
   * Join, sync, leave and heartbeat reject an empty group id; only the offset fetch and commit
   * handlers allow one.
   */
  void handleJoinGroupRequest(RequestContext<JoinGroupRequestData> context) {
    String groupId = context.getRequest().groupId();
    GroupPartitionCoordinator gpc = getPartitionCoordinator(context, groupId);
    if (gpc != null) {
      gpc.handleJoinGroupRequest(context, groupId);
    }
  }

  void handleSyncGroupRequest(RequestContext<SyncGroupRequestData> context) {
    String groupId = context.getRequest().groupId();
    GroupPartitionCoordinator gpc = getPartitionCoordinator(context, groupId);
    if (gpc != null) {
      gpc.handleSyncGroupRequest(context, groupId);
    }
  }

  void handleLeaveGroupRequest(RequestContext<LeaveGroupRequestData> context) {
    String groupId = context.getRequest().groupId();
    GroupPartitionCoordinator gpc = getPartitionCoordinator(context, groupId);
    if (gpc != null) {
      gpc.handleLeaveGroupRequest(context, groupId);
    }
  }

  void handleHeartbeatRequest(RequestContext<HeartbeatRequestData> context) {
    String groupId = context.getRequest().groupId();
    GroupPartitionCoordinator gpc = getPartitionCoordinator(context, groupId);
    if (gpc != null) {
      gpc.handleHeartbeatRequest(context, groupId);
    }
  }

  void handleOffsetFetchRequest(RequestContext<TranslucentGroupRequests.OffsetFetchRequest> context) {
    String groupId = context.getRequest().groupId();
    // Passing true accepts an empty group id for offset requests, while a null id is still
    // rejected.
    GroupPartitionCoordinator gpc = getPartitionCoordinator(context, groupId, true);
    if (gpc != null) {
      gpc.handleOffsetFetchRequest(context, groupId);
    }
  }

  void handleOffsetCommitRequest(RequestContext<TranslucentGroupRequests.OffsetCommitRequest> context) {
    String groupId = context.getRequest().groupId();
    GroupPartitionCoordinator gpc = getPartitionCoordinator(context, groupId, true);
    if (gpc != null) {
      gpc.handleOffsetCommitRequest(context, groupId);
    }
  }

  private GroupPartitionCoordinator getPartitionCoordinator(RequestContext<?> context, String groupId) {
    return getPartitionCoordinator(context, groupId, false);
  }

  /**
   * When this returns null an error response has already been sent, so callers just stop. The
   * checks run in order: no coordinator gives NOT_COORDINATOR, loading gives
   * COORDINATOR_LOAD_IN_PROGRESS, and demoted gives NOT_COORDINATOR.
   */
  private GroupPartitionCoordinator getPartitionCoordinator(RequestContext<?> context, String groupId, boolean allowEmptyGroupId) {
    if (groupId == null || (!allowEmptyGroupId && groupId.isEmpty())) {
      context.respond(Errors.INVALID_GROUP_ID);
      return null;
    }
    int hashToken = m_topicPartitionInfo.getHashTokenOfGroupId(groupId);
    int partitionId = m_topicPartitionInfo.getPartitionForHashToken(hashToken);
    GroupPartitionCoordinator gpc = m_partitions.get(partitionId);
    if (gpc == null) {
      context.respond(Errors.NOT_COORDINATOR);
    } else if (gpc.isLoading(hashToken)) {
      context.respond(Errors.COORDINATOR_LOAD_IN_PROGRESS);
    } else if (gpc.isDemoted()) {
      context.respond(Errors.NOT_COORDINATOR);
    } else {
      return gpc;
    }
    return null;
  }

  /**
   * Unlike addPartition, this replaces any existing entry and does not start a load.
   */
  void addGroupPartitionCoordinator(int partitionId, GroupPartitionCoordinator gpc) {
    m_partitions.put(partitionId, gpc);
  }

  Iterator<Group> getGroupIterator(int partition) {
    GroupPartitionCoordinator gpc = m_partitions.get(partition);
    // The iterator is empty for a partition not led here or a coordinator not yet LOADED, so the
    // pruner then finds nothing to delete.
    return gpc == null ? Collections.emptyIterator() : gpc.iterator();
  }

  /**
   * Works as a chain of scheduled actions. schedulePrune waits the check interval, and
   * pruneGroupsAndOffsets then walks the partition's groups, deleting one dead group per procedure
   * call whose completion comes back to it. After the last group it deletes expired offsets and
   * hands control back to schedulePrune. A null m_groupIterator marks the start of a new pass.
   */
  private class GroupOffsetPruner implements ActionScheduler {

    private final TaskHelper m_helper;
    private Iterator<Group> m_groupIterator;
    private long m_deleteOlderThan;

    GroupOffsetPruner(TaskHelper helper) {
      m_helper = helper;
    }

    @Override
    public ScheduledAction getFirstScheduledAction() {
      // The first action is a wait of one check interval, not an immediate prune.
      return schedulePrune(null);
    }

    private ScheduledAction pruneGroupsAndOffsets(ActionResult result) {
      // The cutoff is computed once per pass, so every group and the offset deletion are judged
      // against the same time.
      if (m_groupIterator == null) {
        m_deleteOlderThan = calculateDeleteOlderThan();
        m_groupIterator = getGroupIterator(m_helper.getScopeId());
      } else if (result.getResponse().getStatus() != ClientResponse.SUCCESS) {
        // Retry the failed procedure call
        return ScheduledAction.procedureCall(0, TimeUnit.NANOSECONDS, this::pruneGroupsAndOffsets
            , result.getProcedure(), result.getProcedureParameters());
      }

      //
      // Find next dead group
      //
      while (m_groupIterator.hasNext()) {
        Group group = m_groupIterator.next();
        if (group.markDeadIfPastRetention(m_deleteOlderThan)) {
          // Removing through the values iterator also removes the group from the coordinator's map
          // before the database delete runs.
          m_groupIterator.remove();

          // Only one group is deleted per action; its completion re-enters this method, which
          // resumes the same iterator, or retries the delete if the call failed.
          return ScheduledAction.procedureCall(0, TimeUnit.NANOSECONDS, this::pruneGroupsAndOffsets, "@DeleteTopicsGroup", group.getId());
        }
      }

      //
      // Next step is to schedule the offsets cleanup
      //
      m_groupIterator = null;
      // Clearing the iterator makes the next entry start a fresh pass, and the offset deletion's
      // completion goes to schedulePrune to wait for the next interval.
      return ScheduledAction.procedureCall(0, TimeUnit.NANOSECONDS, this::schedulePrune, "@DeleteExpiredTopicsOffsets", new TimestampType(new Date(m_deleteOlderThan)));
    }

    private ScheduledAction schedulePrune(ActionResult result) {
      TopicsConfiguration topicsConfiguration = getConfiguration();
      // The check interval is read fresh each time, so a configuration change applies from the
      // next wait onward.
      int interval = topicsConfiguration.getConfigValue(TopicsConfiguration.Entry.OFFSET_RETENTION_CHECK).intValue();
      return ScheduledAction.callback(interval, TimeUnit.MILLISECONDS, this::pruneGroupsAndOffsets);
    }

    private long calculateDeleteOlderThan() {
      TopicsConfiguration topics = getConfiguration();
      // Retention is in minutes and subtracted from now; for example, a retention of 60 gives a
      // cutoff one hour before the pass starts.
      int retention = topics.getConfigValue(TopicsConfiguration.Entry.OFFSET_RETENTION).intValue();
      Calendar cal = Calendar.getInstance();
      cal.add(Calendar.MINUTE, - retention);
      return cal.getTimeInMillis();
    }
  }

  /**
   * Owns the groups of one partition led by this host. Its state moves from NEEDS_LOAD to LOADING
   * to LOADED, and demotion moves any state to DEMOTED; state changes that others check happen
   * under the instance lock.
   */
  static class GroupPartitionCoordinator implements Iterable<Group> {

    private final Integer m_partitionId;
    private final Supplier<TopicsConfiguration> m_configuration;
    /**
     * Written by request threads, load callbacks, rebalance release and the pruner, so it is a
     * concurrent map.
     */
    private final Map<String, Group> m_groups = new ConcurrentHashMap<>();
    private final ClientInterface m_clientInterface;
    private volatile State m_state = State.NEEDS_LOAD;
    /**
     * Guarded by the instance lock; it collects group ids removed by a rebalance during the load
     * and is applied once the load completes.
     */
    private List<String> m_deferedRemovals;

    /**
     * Inclusive hash-token range moving in from another partition; it is set by
     * createDestinationContext and cleared by the destination context's release or undo.
     */
    private volatile BalancePartitionsRequest.PartitionPair m_balancePartitionRange;

    GroupPartitionCoordinator(Integer partitionId, Supplier<TopicsConfiguration> config
        , ClientInterface clientInterface)
    {
      m_partitionId = partitionId;
      m_configuration = config;
      m_clientInterface = clientInterface;
    }

    @Override
    public Iterator<Group> iterator() {
      // Until the load completes the iterator is empty, so the pruner never deletes groups from a
      // half-loaded partition.
      return (m_state == State.LOADED ? m_groups.values().iterator() : Collections.emptyIterator());
    }

    boolean isDemoted() {
      return m_state == State.DEMOTED;
    }

    void notifyOfDemotion() {
      // Concurrent writes can occur. Synchronize here.
      synchronized (this) {
        m_state = State.DEMOTED;
      }
      // Marking groups dead happens outside the lock; a group created concurrently is caught by
      // the DEMOTED check in getOrCreate.
      m_groups.values().forEach(Group::markDead);
    }

    void callProcedure(ProcedureCallback callback, String procedureName, Object...parameters) {
      callProcedure(null, callback, procedureName, parameters);
    }

    /**
     * Runs a system procedure as the internal user through the internal connection handler. A
     * non-null partition sets that partition as the call's destination; with null, no destination
     * is set.
     */
    void callProcedure(Integer partition, ProcedureCallback callback, String procedureName, Object...params) {
        AuthSystem.AuthUser user = m_clientInterface.getInternalUser();
        InternalConnectionHandler ich = m_clientInterface.getInternalConnectionHandler();
        Procedure procedure = m_clientInterface.getProcedureFromName(procedureName);

        StoredProcedureInvocation spi = new StoredProcedureInvocation();
        spi.setProcName(procedureName);
        spi.setParams(params);
        if (partition != null) {
          spi.setPartitionDestination(partition);
        }

        ich.callProcedure(null
            , user, false
            , spi, procedure, callback
            , false
            , null);
    }

    Map<String, Group> getGroups() {
      return m_groups;
    }

    void startLoad() {
      synchronized (this) {
        // Don't restart a load in progress or if this partition coordinator
        // has been already loaded or been demoted.
        if (m_state != State.NEEDS_LOAD) {
          return;
        }
        m_state = State.LOADING;
      }

      s_logger.info("Starting load of groups for partition " + m_partitionId);
      // The first batch starts from a null group id; each later batch passes the last group id
      // loaded.
      callProcedure(m_partitionId, r -> groupLoadCallback(r, null), "@FetchTopicsGroups",
          m_configuration.get().getConfigValue(TopicsConfiguration.Entry.GROUP_MAX_LOAD_SIZE), (String) null);
    }

    /**
     * Each successful response holds a buffer with a group count followed by that many serialized
     * groups. An app status of zero marks the final batch; otherwise the next batch is requested
     * after the last group read. A demotion at any point stops the chain.
     */
    void groupLoadCallback(ClientResponse response, String startGroupId) {
      // Must read our current state. It could have been updated concurrently.
      synchronized (this) {
        if (m_state == State.DEMOTED) {
          return;  // If we have been demoted, we should no longer load any groups
        }
        assert m_state == State.LOADING : m_state;
      }

      if (response.getStatus() != ClientResponse.SUCCESS) {
        s_logger.warn("Load of groups for partition " + m_partitionId + " encountered an error: " + response.getStatusString());

        // Retry the load from the same starting group
        callProcedure(m_partitionId, r -> groupLoadCallback(r, startGroupId), "@FetchTopicsGroups",
            m_configuration.get().getConfigValue(TopicsConfiguration.Entry.GROUP_MAX_LOAD_SIZE), startGroupId);
        return;
      }

      try {
        ByteBuf buf = VoltTableUtil.joinLargeBuffer(response.getResults()[0]);

        int groupCount = 0;
        String groupId = null;
        for (groupCount = buf.readInt(); groupCount-- > 0;) {
          Group group = Group.deserialize(buf, this, s_timeoutEs, m_configuration);
          groupId = group.getId();
          // putIfAbsent keeps any group already present, such as one created by a request or added
          // by a rebalance, rather than overwriting it with the stored copy.
          m_groups.putIfAbsent(groupId, group);
          if (s_logger.isDebugEnabled()) {
            s_logger.debug("Restored group from database: " + group);
          }
        }
        if (0 == response.getAppStatus()) {
          s_logger.info("Completed load of groups for partition " + m_partitionId);
          // Start the timers for each group now the load is completed
          m_groups.values().forEach(Group::startAllTimers);
          synchronized (this) {
            // The state is rechecked because a demotion may have happened during the last batch;
            // DEMOTED must not be overwritten with LOADED.
            if (m_state == State.LOADING) {
              m_state = State.LOADED;
              if (m_deferedRemovals != null) {
                Collection<String> removals = m_deferedRemovals;
                m_deferedRemovals = null;
                // Deferred removals run on the timeout executor so that killGroups runs outside
                // the lock.
                s_timeoutEs.execute(() -> killGroups(removals));
              }
            }
          }
        } else {
          // A non-final batch must contain at least one group; otherwise there would be no id to
          // continue from.
          assert groupId != null;
          String lastGroupId = groupId;
          // More groups remain to be loaded, request the next batch after the last loaded group
          callProcedure(m_partitionId, r -> groupLoadCallback(r, lastGroupId), "@FetchTopicsGroups",
              m_configuration.get().getConfigValue(TopicsConfiguration.Entry.GROUP_MAX_LOAD_SIZE), groupId);
        }
      } catch (Throwable t) {
        // Something unexpected happened. Crash the local server.
        GaldeVo.crashLocalGaldeVo("Unexpected error encountered while loading groups from partition " + m_partitionId, true, t);
      }
    }

    /**
     * While loading, removals are deferred, because a later batch could add a removed group back
     * through putIfAbsent.
     */
    void removeGroups(Collection<String> groupIds) {
      boolean removeGroups = true;
      synchronized (this) {
        if (isLoadingState()) {
          removeGroups = false;
          if (m_deferedRemovals == null) {
            m_deferedRemovals = new ArrayList<>(groupIds);
          } else {
            m_deferedRemovals.addAll(groupIds);
          }
        }
      }

      if (removeGroups) {
        killGroups(groupIds);
      }
    }

    /**
     * Ids that are not in the map are skipped, and each removed group is marked dead.
     */
    private void killGroups(Collection<String> groupIds) {
      for (String groupId : groupIds) {
        Group group = m_groups.remove(groupId);
        if (group != null) {
          group.markDead();
        }
      }
    }

    /**
     * hashCode is the group id's hash token. This returns true during the whole partition load, or
     * when the token lies in the inclusive range moving in; with range 100..199, token 150 gives
     * true and token 200 gives false.
     */
    boolean isLoading(int hashCode) {
      if (isLoadingState()) {
        return true;
      }

      BalancePartitionsRequest.PartitionPair pair = m_balancePartitionRange;
      return pair != null && pair.rangeStart <= hashCode && pair.rangeEnd >= hashCode;
    }

    private boolean isLoadingState() {
      return m_state == State.NEEDS_LOAD || m_state == State.LOADING;
    }

    void handleJoinGroupRequest(RequestContext<JoinGroupRequestData> context, String groupId) {
      if (preJoinValidations(context)) {
        Group group = m_groups.get(groupId);
        if (group == null) {
          // A client naming a member of a group that does not exist here is refused, so only a
          // first join with an empty member id creates a group.
          if (!StringUtils.isEmpty(context.getRequest().memberId())) {
            context.respond(Errors.UNKNOWN_MEMBER_ID);
            return;
          }
          // A new group is only created when the member ID is empty
          group = getOrCreate(groupId, false);
        }
        group.join(context);
      }
    }

    /*
     * Validates a join request. If validation fails an error response is sent to the client
     * and false is returned so that processing stops.
     */
    private boolean preJoinValidations(RequestContext<JoinGroupRequestData> context) {
      JoinGroupRequestData request = context.getRequest();

      TopicsConfiguration conf = m_configuration.get();
      // Both bounds are inclusive; for example, with min 6000 and max 300000, 5999 is rejected and
      // 6000 is accepted.
      if (request.sessionTimeoutMs() < conf.getConfigValue(TopicsConfiguration.Entry.GROUP_MIN_SESSION_TIMEOUT).intValue()
          || request.sessionTimeoutMs() > conf.getConfigValue(TopicsConfiguration.Entry.GROUP_MAX_SESSION_TIMEOUT).intValue()) {
        context.respond(Errors.INVALID_SESSION_TIMEOUT);
      }
      else if (request.protocols().isEmpty()) {
        // An empty list of protocols is rejected
        context.respond(Errors.INCONSISTENT_GROUP_PROTOCOL);

      }
      else if (!m_groups.containsKey(request.groupId()) && !StringUtils.isEmpty(request.memberId())) {

        context.respond(Errors.UNKNOWN_MEMBER_ID);
      } else {
        return true;
      }
      return false;
    }

    void handleSyncGroupRequest(RequestContext<SyncGroupRequestData> context, String groupId) {
      // Sync, leave, heartbeat and offset fetch never create groups; an unknown id gets
      // GROUP_ID_NOT_FOUND.
      Group group = m_groups.get(groupId);
      if (group == null) {
        context.respond(Errors.GROUP_ID_NOT_FOUND);
        return;
      }

      group.sync(context);
    }

    void handleLeaveGroupRequest(RequestContext<LeaveGroupRequestData> context, String groupId) {
      Group group = m_groups.get(groupId);
      if (group == null) {
        context.respond(Errors.GROUP_ID_NOT_FOUND);
        return;
      }

      group.leaveGroup(context);
    }

    void handleHeartbeatRequest(RequestContext<HeartbeatRequestData> context, String groupId) {
      Group group = m_groups.get(groupId);
      if (group == null) {
        context.respond(Errors.GROUP_ID_NOT_FOUND);
      } else {
        group.heartbeat(context);
      }
    }

    void handleOffsetFetchRequest(RequestContext<TranslucentGroupRequests.OffsetFetchRequest> context, String groupId) {
      Group group = m_groups.get(groupId);
      if (group == null) {
        context.respond(Errors.GROUP_ID_NOT_FOUND);
      } else {
        group.fetchOffsets(context);
      }
    }

    void handleOffsetCommitRequest(RequestContext<TranslucentGroupRequests.OffsetCommitRequest> context, String groupId) {
      Group group = m_groups.get(groupId);

      //
      // A negative generation id means the commit does not come from a group member,
      // so a standalone group is created for it.
      //
      if (group == null && context.getRequest().generationId() < 0) {
        group = getOrCreate(groupId, true);
      }
      // Either an existing group was found or a standalone one was just created for a negative
      // generation id; null is left only for a non-negative generation with no group.
      if (group == null) {
        //
        // A generation id was given but the group does not exist.
        //
        context.respond(Errors.ILLEGAL_GENERATION);
      } else {
        group.commitOffsets(context);
      }
    }

    private Group getOrCreate(String groupId, boolean standalone) {
      // computeIfAbsent creates at most one group per id even when requests race.
      Group group = m_groups.computeIfAbsent(groupId, i -> createGroup(groupId, s_timeoutEs, m_configuration, standalone));
      // The check follows the insert, so a demotion that lands between creation and return still
      // leaves the new group marked dead.
      if (m_state == State.DEMOTED) {
        // If we just created this group but now the partition is demoted, we should mark it dead
        // to prevent any operations from happening.
        group.markDead();
      }
      return group;
    }

    Group createGroup(String groupId, ScheduledExecutorService scheduledExecutorService
        , Supplier<TopicsConfiguration> configuration, boolean standalone) {

      return new Group(groupId, this, scheduledExecutorService, configuration, standalone);
    }

    SourceBalancePartitionsContext createSourceContext() {
      return new SourceBalancePartitionsContext();
    }

    /**
     * The range is recorded before the context is returned, so isLoading covers groups arriving in
     * that range at once.
     */
    DestinationBalancePartitionsContext createDestinationContext(BalancePartitionsRequest.PartitionPair partitionpair) {
      m_balancePartitionRange = partitionpair;
      return new DestinationBalancePartitionsContext();
    }

    enum State {
      NEEDS_LOAD,
      LOADING,  // Load in progress
      LOADED,   // Load is completed
      DEMOTED   // No longer the partition leader
    }

    /**
     * Collects the ids, column 0 of TOPICS_GROUP rows, of groups leaving this partition; release
     * removes them, deferring while the partition still loads, and undo keeps them.
     */
    final class SourceBalancePartitionsContext {

      private final List<String> m_removedGroups = new ArrayList<>();

      boolean isInterested(int tableId) {
        return tableId == SystemTable.TOPICS_GROUP.getId();
      }

      void remove(VoltTable tuples) {
        while (tuples.advanceRow()) {
          m_removedGroups.add(tuples.getString(0));
        }
      }

      void release() {
        GroupPartitionCoordinator.this.removeGroups(m_removedGroups);
      }

      void undo() {}

    }

    /**
     * isInterested records which table the following add call's rows come from, so each add uses
     * the table from the latest isInterested. Group rows and member rows are merged into one
     * builder per group id; release then builds and inserts the groups.
     */
    final class DestinationBalancePartitionsContext {

      private SystemTable m_currentTable;
      private final Map<String, GroupBuilder> m_addedGroups = new HashMap<>();

      boolean isInterested(int tableId) {
        if (tableId == SystemTable.TOPICS_GROUP.getId()) {
          m_currentTable = SystemTable.TOPICS_GROUP;
        } else if (tableId == SystemTable.TOPICS_GROUP_MEMBER.getId()) {
          m_currentTable = SystemTable.TOPICS_GROUP_MEMBER;
        } else {
          return false;
        }

        return true;
      }

      void add(VoltTable tuples) {
        switch (m_currentTable) {
        case TOPICS_GROUP:
          handleGroupTable(tuples);
          break;
        case TOPICS_GROUP_MEMBER:
          handleGroupMemberTable(tuples);
          break;
        default:
          // Reached only if add runs without a preceding isInterested that accepted the table,
          // leaving m_currentTable unset.
          throw new IllegalStateException();
        }
      }

      private void handleGroupTable(VoltTable table) {
        while (table.advanceRow()) {
          getBuilder(table).addGroupMetadata(table);
        }
      }

      private void handleGroupMemberTable(VoltTable table) {
        while (table.advanceRow()) {
          getBuilder(table).addMember(table);
        }
      }

      private GroupBuilder getBuilder(VoltTableRow row) {
        // Column 0 holds the group id in both the group and member tables, so rows from either
        // table for the same group share one builder.
        return m_addedGroups.computeIfAbsent(row.getString(0), GroupBuilder::new);
      }

      void release() {
        try {
          if (m_addedGroups.isEmpty()) {
            return;
          }

          // The builders are used only at release, so the groups are inserted only after all their
          // metadata and member rows have arrived.
          Map<String, Group> groups = m_groups;
          Supplier<TopicsConfiguration> configuration = m_configuration;
          for (GroupBuilder builder: m_addedGroups.values()) {
            Group group = builder.build(GroupPartitionCoordinator.this, s_timeoutEs, configuration);

            // A group already present is kept, and only a newly inserted group has its timers
            // started.
            if (groups.putIfAbsent(builder.m_id, group) == null) {
              group.startAllTimers();
            }
          }
        } finally {
          // The range is cleared in finally, so a failed build does not leave requests in that
          // range answered with load in progress.
          m_balancePartitionRange = null;
        }
      }

      void undo() {
        m_balancePartitionRange = null;
      }
    }

    /**
     * Gathers one group's metadata row and member rows from a rebalance; build reads m_group, so a
     * metadata row must have been added for this id.
     */
    static final class GroupBuilder {

      final String m_id;

      private GroupMetadata m_group;
      private final List<Group.Member> m_members = new ArrayList<>();

      GroupBuilder(String id) {
        m_id = id;
      }

      void addGroupMetadata(VoltTableRow row) {
        // Exactly one metadata row is expected per group id.
        assert m_group == null;
        m_group = new GroupMetadata(row);
      }

      void addMember(VoltTable row) {
        // Member columns follow the group id in column 0: two strings, two integers stored as
        // longs, then a string and two varbinary values.
        m_members.add(Group.Member.create(row.getString(1)
            , (int) row.getLong(2), (int) row.getLong(3)
            , row.getString(4), row.getVarbinary(5), row.getVarbinary(6)));
      }

      Group build(GroupPartitionCoordinator gpc, ScheduledExecutorService timeoutEs
          , Supplier<TopicsConfiguration> configuration)
      {
        if (!m_members.isEmpty()) {
          // Every member is given the group's protocol name from the metadata row.
          m_members.forEach(m -> m.setCommonProtocolName(m_group.m_protocol));
        }

        Group group = new Group(m_group.m_groupId, m_group.m_lastUpdated, m_group.m_generationId, m_group.m_leader
            , m_group.m_protocol, m_members, gpc, timeoutEs, configuration);

        return group;
      }

      private static final class GroupMetadata {

        final String  m_groupId;
        final long    m_lastUpdated;
        final int     m_generationId;
        final String  m_leader;
        final String  m_protocol;

        /**
         * Columns are group id, last-updated timestamp in long form, generation id, leader and
         * protocol, in that order.
         */
        GroupMetadata(VoltTableRow row) {
          m_groupId =  row.getString(0);
          m_lastUpdated = row.getTimestampAsLong(1);
          m_generationId = (int) row.getLong(2);
          m_leader = row.getString(3);
          m_protocol = row.getString(4);
        }

      }
    }
  }
}
