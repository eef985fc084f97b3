/*
 * Plans and drives elastic data migration between partitions, plus the helper checks around it.
 * diffHashinators compares the current and goal token maps and produces range ownerships keyed by
 * the current owner. makeRangeMovementPlan turns these into a descending queue. migrateData then
 * takes chunks from that queue through nextRange and sends each chunk as an @BalancePartitions
 * multi-partition transaction, together with the next hashinator and the serialized ownerships.
 * Chunk size and the pause between chunks adapt to feedback measured against the volatile targets,
 * which updateSettings can change while a migration runs. The other helpers pick source partitions
 * and hosts, check export and DR drain through @Statistics, and request an index snapshot.
 */
package org.galdevo.elastic;

import com.google_voltpatches.common.base.Supplier;
import com.google_voltpatches.common.collect.HashMultimap;
import com.google_voltpatches.common.collect.ImmutableSortedMap;
import com.google_voltpatches.common.collect.Lists;
import com.google_voltpatches.common.collect.MapDifference;
import com.google_voltpatches.common.collect.Maps;
import com.google_voltpatches.common.collect.Multimap;
import com.google_voltpatches.common.collect.SortedMapDifference;
import com.google_voltpatches.common.collect.TreeMultimap;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json_voltpatches.JSONException;
import org.json_voltpatches.JSONObject;
import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.Pair;
import org.galdevo.CatalogContext;
import org.galdevo.ClientInterface;
import org.galdevo.ElasticHashinator;
import org.galdevo.SimpleClientResponseAdapter;
import org.galdevo.SnapshotFormat;
import org.galdevo.StoredProcedureInvocation;
import org.galdevo.TheHashinator;
import org.galdevo.GaldeVo;
import org.galdevo.VoltTable;
import org.galdevo.catalog.Cluster;
import org.galdevo.catalog.Database;
import org.galdevo.catalog.Deployment;
import org.galdevo.catalog.Systemsettings;
import org.galdevo.client.ClientResponse;
import org.galdevo.client.SyncCallback;
import org.galdevo.iv2.Cartographer;
import org.galdevo.iv2.MpInitiator;
import org.galdevo.sysprocs.BalancePartitionsRequest;
import org.galdevo.sysprocs.saverestore.IndexSnapshotRequestConfig;
import org.galdevo.sysprocs.saverestore.SnapshotPathType;
import org.galdevo.sysprocs.saverestore.SnapshotUtil;
import org.galdevo.utils.CompressionService;
import org.galdevo.utils.MiscUtils;

public class ElasticOperationUtils
{
    private static final VoltLogger log = new VoltLogger("ELASTIC");
    /**
     * When set, nextRange returns each queued range exactly as polled, with no merging or
     * splitting, and migrateData never sleeps between chunks.
     */
    static final boolean DISABLE_AUTO_TUNE =
            Boolean.getBoolean("ELASTIC_DISABLE_AUTO_TUNE");
    /**
     * Starting value of desiredRangeSize for each migrateData run, measured in token distance
     * (rangeEnd - rangeStart).
     */
    static final int DEFAULT_RANGE_SIZE =
            Integer.getInteger("ELASTIC_RANGE_SIZE", 1000);
    /**
     * Starting pause between chunks in migrateData, in milliseconds; calculateNextSleepTime
     * adjusts it from there.
     */
    static final int DEFAULT_SLEEP_TIME_MS =
            Integer.getInteger("ELASTIC_SLEEP_TIME_MS", 100);
    /**
     * Bytes per second; the default 2 * 1024 * 1024 equals 2097152, i.e. 2 MB/s.
     */
    static final long REQUESTED_TARGET_THROUGHPUT =
            Long.getLong("ELASTIC_TARGET_THROUGHPUT", 2 * 1024 * 1024);
    static final long REQUESTED_TARGET_TRANSFER_TIME_NANOS =
            TimeUnit.MILLISECONDS.toNanos(
                    Long.getLong("ELASTIC_TARGET_TRANSFER_TIME_MS", 50));

    // How much to increase or decrease the target range size by (multiplicative) in response to feedback.
    static final double INCREMENT_FACTOR = 0.1;

    /**
     * Read on every migrateData iteration, so a value written by updateSettings on another thread
     * affects a migration already running; volatile makes the new value visible there.
     */
    public static volatile long TARGET_THROUGHPUT = REQUESTED_TARGET_THROUGHPUT;
    public static volatile long TARGET_TRANSFER_TIME_NANOS = REQUESTED_TARGET_TRANSFER_TIME_NANOS;

    /**
     * Reads the elastic throughput (MB/s) and pause duration (ms) from the catalog's system
     * settings and converts them into the units migrateData compares against, bytes/s and
     * nanoseconds.
     */
    public static void updateSettings(CatalogContext context) {
        final Systemsettings sysSettings = (Systemsettings) ((Deployment) ((Cluster) context.catalog.getClusters().get("cluster"))
                .getDeployment().get("deployment"))
                    .getSystemsettings().get("systemsettings");

        long targetThroughputMB = sysSettings.getElasticthroughput();    // units in megabytes/second
        long targetPauseTimeMS = sysSettings.getElasticduration(); // units in MS

        // A JVM system property, when present, overrides the catalog value; e.g. a catalog
        // throughput of 10 MB/s becomes 10 * 1024 * 1024 = 10485760 bytes/s, and 50 ms becomes
        // 50000000 ns.
        long newTargetThroughput = Long.getLong("ELASTIC_TARGET_THROUGHPUT", targetThroughputMB * 1024 * 1024);
        long newTransferTime = TimeUnit.MILLISECONDS.toNanos(Long.getLong("ELASTIC_TARGET_TRANSFER_TIME_MS", targetPauseTimeMS));

        // A message is logged only when a value changes, but both fields are reassigned every
        // time.
        if ((newTargetThroughput != TARGET_THROUGHPUT) || (newTransferTime != TARGET_TRANSFER_TIME_NANOS)) {
            log.info("Updating elastic target throughput from "
                            + (TARGET_THROUGHPUT / (1024 * 1024)) + " megabytes/second to "
                            + targetThroughputMB + " megabytes/second"
                            + " and target pause time from " + TimeUnit.NANOSECONDS.toMillis(TARGET_TRANSFER_TIME_NANOS)
                            + " milliseconds to " + targetPauseTimeMS);
        }
        TARGET_THROUGHPUT = newTargetThroughput;
        TARGET_TRANSFER_TIME_NANOS = newTransferTime;
    }

    /**
     * Will sort the ranges and produce them in descending order
     */
    static Deque<BalancePartitionsRequest.PartitionPair> makeRangeMovementPlan(
            Multimap<Integer, ElasticRangeOwnership> rangeOwnerships) {
        // A TreeMap keyed by the ownership gives the sort order of ElasticRangeOwnership; the
        // value is the current (source) partition taken from the multimap key.
        NavigableMap<ElasticRangeOwnership, Integer> sorted = Maps.newTreeMap();
        for (Map.Entry<Integer, ElasticRangeOwnership> partitionRange : rangeOwnerships.entries()) {
            // Two entries with equal ownership keys collapse into one here, and the later source
            // partition wins.
            sorted.put(partitionRange.getValue(), partitionRange.getKey());
        }
        // Descending order puts the highest range at the head of the queue; nextRange relies on
        // this when it merges a range with the one below it and when it requeues the lower half of
        // a split.
        NavigableMap<ElasticRangeOwnership, Integer> reverseOrdered = sorted.descendingMap();
        LinkedList<BalancePartitionsRequest.PartitionPair> plan = Lists.newLinkedList();
        for (Map.Entry<ElasticRangeOwnership,Integer> range : reverseOrdered.entrySet()) {
            // PartitionPair arguments are (source, destination, rangeStart, rangeEnd): the source
            // comes from the multimap key and the destination from
            // ElasticRangeOwnership.partition.
            plan.offer(new BalancePartitionsRequest.PartitionPair(
                    range.getValue(), range.getKey().partition, range.getKey().rangeStart, range.getKey().rangeEnd));
        }
        return plan;
    }

    private static int calculateFeedback(long actualValue, long targetValue) {
        // Returns -1, 0 or 1. With a target of 50: an actual value of 60 gives -1, 47 gives 0 (at
        // least 45, i.e. 90% of target), and 30 gives 1.
        if (actualValue >= targetValue) {
            // slow down because this time exceeded the target
            return -1;
        } else if (actualValue >= targetValue * 0.9) {
            // we are within 10% of target, so we're good enough, keep on trucking.
            return 0;
        } else {
            // have room to speed up a little, remove sleep time
            return 1;
        }
    }

    /**
     * @param stats keeps track of the ranges and bytes sent during a migration
     * @param results returned from @BalancePartitions
     */
    private static void updateStatsFromResult(BalancePartitionsStatistics stats, long rangeSize, VoltTable[] results)
    {
        // Totals are summed over every row of every result table, so a response with rows from
        // several partitions or hosts yields one combined entry for this chunk.
        long bytesTransferred = 0;
        long transferTimeNanos = 0;
        long callTimeNanos = 0;
        long rowsTransferred=0;

        for( VoltTable result : results) {
            // checkBalancePartitionResponse has already advanced through these tables, so the
            // cursor must be rewound here or nothing would be summed.
            result.resetRowPosition();
            while (result.advanceRow()) {
                bytesTransferred += result.getLong("BYTESTRANSFERRED");
                callTimeNanos += result.getLong("CALLTIMENANOS");
                transferTimeNanos += result.getLong("TRANSFERTIMENANOS");
                rowsTransferred += result.getLong("ROWSTRANSFERRED");
            }
        }
        stats.logBalanceEnds(rangeSize, bytesTransferred, callTimeNanos, transferTimeNanos, rowsTransferred);
    }

    /**
     * Gives the token distance rangeEnd - rangeStart, which is one less than the number of tokens
     * in the inclusive range; a null pair, as in the final index-clearing call, counts as 0.
     */
    private static int calculateRange(BalancePartitionsRequest.PartitionPair ref) {
        if (ref != null) {
            return (ref.rangeEnd - ref.rangeStart);
        }
        return 0;
    }

    /**
     * Calculate the range size of the next task
     * @param feedback int: negative number - decrease range size, positive number - increase range size, 0 - stable
     */
    static int calculateNextRangeSize(int prevDesiredSize, int feedback) {
        int desiredRangeSize;
        // Shrinks or grows by 10% and never goes below 1. For example, 1000 becomes 900 on
        // negative feedback and 1100 on positive feedback.
        if (feedback < 0) {
            desiredRangeSize = (int)Math.max(1, prevDesiredSize * (1.00 - INCREMENT_FACTOR));
        }
        else if (feedback > 0) {
            // The +1 floor lets small sizes still grow: for 5, (int)(5 * 1.1) = 5, so the result
            // is 6.
            desiredRangeSize = Math.max(prevDesiredSize + 1, (int)(prevDesiredSize * (1.00 + INCREMENT_FACTOR)));
        }
        else {
            desiredRangeSize = prevDesiredSize;
        }
        return desiredRangeSize;
    }

    private static long calculateNextSleepTime(long prevSleepTime, int feedback) {
        // The pause grows by at least 1 ms on negative feedback, so a pause of 0 becomes 1, and
        // shrinks by 10% on positive feedback. From 100 ms, feedback of -1 gives 110 and +1 gives
        // 90. Once the pause reaches 0 it stays 0 until negative feedback arrives, and the result
        // is capped at 1000 ms.
        long nextSleepTime;
        if (feedback < 0) {
            // set it to at least 1 to ensure backing off
            nextSleepTime = Math.max(prevSleepTime + 1, (long)(prevSleepTime * (1.00 + INCREMENT_FACTOR)));
        }
        else if (feedback > 0) {
            nextSleepTime = (long)(prevSleepTime * (1.00 - INCREMENT_FACTOR));
        }
        else {
            nextSleepTime = prevSleepTime;
        }
        // Sleep for a maximum of 1 second
        return Math.min(1000, nextSleepTime);
    }

    /**
     * @param first range containing [low, mid]
     * @param second range containing [mid, high] or [high, mid]
     * @return the range containing [low, high] if the two given ranges are consecutive and have same source and destination partition, or null otherwise.
     */
    private static BalancePartitionsRequest.PartitionPair mergeRanges(BalancePartitionsRequest.PartitionPair first, BalancePartitionsRequest.PartitionPair second) {
        // Ranges merge only when both source and destination match, so a merged chunk is still one
        // move between one pair of partitions.
        if (first.srcPartition != second.srcPartition) {
            return null;
        }
        if (first.destPartition != second.destPartition) {
            return null;
        }
        // Ranges are inclusive, so adjacency means one range ends exactly one token before the
        // other starts; because the queue is descending, nextRange normally hits the second
        // branch.
        if (first.rangeEnd+1 == second.rangeStart) {
            return new BalancePartitionsRequest.PartitionPair(first.srcPartition, first.destPartition, first.rangeStart, second.rangeEnd);
        }
        else if (second.rangeEnd+1 == first.rangeStart) {
            return new BalancePartitionsRequest.PartitionPair(first.srcPartition, first.destPartition, second.rangeStart, first.rangeEnd);
        }
        else {
            return null;
        }
    }

    /**
     * Get next range to move, merging small ranges and splitting big ones toward {@code desiredRangeSize}
     * @param tokensToAdd tokens to be added to current hashinator
     */
    static BalancePartitionsRequest.PartitionPair nextRange(Deque<BalancePartitionsRequest.PartitionPair> remaining,
            int desiredRangeSize,
            Map<Integer, Integer> tokensToAdd) {
        // Builds one chunk from the head of the queue. Each range merged in and the final range
        // each put their rangeStart -> destination into tokensToAdd. As a result, tokensToAdd
        // holds the tokens needed to move the current hashinator past exactly this chunk.
        BalancePartitionsRequest.PartitionPair next = remaining.poll();
        while (!DISABLE_AUTO_TUNE && next != null) {
            int nextRangeSize = calculateRange(next);
            // A range exactly equal to desiredRangeSize falls through both branches and is
            // returned as it is.
            if (nextRangeSize < desiredRangeSize) {
                BalancePartitionsRequest.PartitionPair afterNext = remaining.peek();
                if (afterNext != null) {
                    BalancePartitionsRequest.PartitionPair merged = mergeRanges(next, afterNext);
                    if (merged != null) {
                        // successfully merged two ranges, keep doing so if resulting range is still lower than expected
                        remaining.poll();
                        // The start of the absorbed higher piece is kept as a token. For example,
                        // with next [1500,1999] and afterNext [1000,1499], the merge yields
                        // [1000,1999] and records 1500; 1000 is recorded later as the start of the
                        // final range.
                        tokensToAdd.put(next.rangeStart, next.destPartition);
                        next = merged;
                        continue;
                    }
                }
            }
            else if (nextRangeSize > desiredRangeSize) {
                // split big range into two, putting the lower part back at the head of the queue
                remaining.addFirst(new BalancePartitionsRequest.PartitionPair(
                        next.srcPartition, next.destPartition, next.rangeStart, next.rangeEnd - desiredRangeSize - 1));
                // The split is reached only when nextRangeSize exceeds desiredRangeSize.
                // Worked example: [0, 2500] with desiredRangeSize 1000 moves [1500, 2500] now
                // (calculateRange gives 1000) and requeues [0, 1499]. Taking the top part keeps
                // the queue in descending order.
                next = new BalancePartitionsRequest.PartitionPair(next.srcPartition, next.destPartition, next.rangeEnd-desiredRangeSize, next.rangeEnd);
                assert(calculateRange(next) == desiredRangeSize);
            }
            // final output range with this token added
            tokensToAdd.put(next.rangeStart, next.destPartition);
            // Reaching here means next has its final shape; only a successful merge loops back to
            // test the larger range again, and that larger range may then be split.
            break;
        }
        return next;
    }

    /**
     * @return a map of ranges (represented by inclusive lower bound and upper bound) owned by new partitions
     */
    public static Map<Integer, Integer> convertOwnershipToRanges(Collection<ElasticRangeOwnership> ownership) {
        // Sorted by rangeStart; if two ownerships share a start, the one seen later replaces the
        // earlier end.
        Map<Integer, Integer> ranges = Maps.newTreeMap();
        for (ElasticRangeOwnership range : ownership) {
            ranges.put(range.rangeStart, range.rangeEnd);
        }
        return ranges;
    }

    /**
     * Calculate round-robinly which new partition comes from which existing partition, using partitionId to distinguish them
     */
    public static Multimap<Integer, Integer> calculateRemoteDataSources(Cartographer cartographer, Collection<Integer> partitionsToAdd) {
        // Pairs each new partition with the next unused existing partition in the cartographer's
        // order, so each existing partition serves at most one new partition.
        LinkedList<Integer> existingPartitions = Lists.newLinkedList(cartographer.getPartitions());
        existingPartitions.removeAll(partitionsToAdd);
        // existing partitions should not contain MPI (partition 16383), because MPI cannot be destination of balancing
        existingPartitions.removeFirstOccurrence(MpInitiator.MP_INIT_PID);
        // Checked only with assertions enabled; otherwise, once existing partitions run out, poll
        // returns null for the remaining new partitions.
        assert partitionsToAdd.size() <= existingPartitions.size();

        Multimap<Integer, Integer> remoteDataSources = HashMultimap.create();

        for (int newPartition : partitionsToAdd)
        {
            remoteDataSources.put(newPartition, existingPartitions.poll());
        }

        return remoteDataSources;
    }

    /**
     * Calculate round-robinly which joining host comes from which existing host
     */
    public static Map<Integer, Integer> calculateRemoteHosts(Cartographer cartographer, Collection<Integer> joiningHost) {
        // Same one-to-one pairing as calculateRemoteDataSources, but over host ids; the order
        // follows the key set of the cartographer's host map.
        LinkedList<Integer> existingHosts = Lists.newLinkedList(cartographer.getHostToPartition2HSIdMap().keySet());
        existingHosts.removeAll(joiningHost);
        assert joiningHost.size() <= existingHosts.size();

        Map<Integer, Integer> remoteDataHosts = new HashMap<>();

        for (int newHost : joiningHost)
        {
            remoteDataHosts.put(newHost, existingHosts.poll());
        }

        return remoteDataHosts;
    }

    /**
     * Convenience to diff {@link TheHashinator#getCurrentConfig()} and {@code goal}
     */
    public static Multimap<Integer, ElasticRangeOwnership> diffCurrentHashinator(ElasticHashinator goal) {
        // The current hashinator is rebuilt from the raw config bytes of the global TheHashinator
        // config.
        return diffHashinators(new ElasticHashinator(TheHashinator.getCurrentConfig().configBytes, false), goal);
    }

    /**
     * @return {@link ElasticRangeOwnership} of ranges that changed ownership as part of the topo change.
     */
    public static Multimap<Integer, ElasticRangeOwnership> diffHashinators(ElasticHashinator cur, ElasticHashinator goal) {
        // The result is keyed by the partition that owns each range now, with values naming the
        // partition that should own it next; TreeMultimap keeps both keys and values sorted.
        Multimap<Integer, ElasticRangeOwnership> rangeOwnership = TreeMultimap.create();

        // Recalculate effected ranges from the difference between this and the next configured hashinator
        SortedMapDifference<Integer, Integer> difference = Maps.difference(cur.getTokens(), goal.getTokens());
        // Every goal token must already exist in the current map, possibly with another owner;
        // only removals and owner changes are handled below.
        assert(difference.entriesOnlyOnRight().isEmpty());

        // Intermediate ranges (added to current cluster config, but not to the target)
        // first -- start boundary, second -- where data was
        for (Map.Entry<Integer, Integer> intermediateToken : difference.entriesOnlyOnLeft().entrySet()) {
            // Passing the token minus one selects the range just before the extra token: the floor
            // is the previous token, and the end works out to token - 1, because the extra token
            // is still in cur.
            Pair<Integer, Integer> range = containingRange(cur, intermediateToken.getKey() - 1);
            int curOwner = cur.partitionForToken(range.getFirst());
            // The range is recorded as moving from the owner of the previous token to the owner
            // stored on the extra token, but only when these two differ.
            if (curOwner != intermediateToken.getValue()) { // single token entries can exist as a no-op
                rangeOwnership.put(curOwner, new ElasticRangeOwnership(intermediateToken.getValue(), range.getFirst(), range.getSecond()));
            }
        }

        // Target ranges (added to the target cluster config)
        // first -- start boundary, second -- end boundary
        SortedMap<Integer, MapDifference.ValueDifference<Integer>> newTokens = difference.entriesDiffering();
        for (Map.Entry<Integer, MapDifference.ValueDifference<Integer>> token : newTokens.entrySet()) {
            // leftValue is the owner in the current map and rightValue the owner in the goal map
            // for the same token.
            int curOwner = token.getValue().leftValue();
            // The range runs from this token to one before the next goal token, or to
            // Integer.MAX_VALUE when no goal token follows.
            int rangeEnd = containingRange(goal, token.getKey()).getSecond();
            rangeOwnership.put(curOwner, new ElasticRangeOwnership(token.getValue().rightValue(), token.getKey(), rangeEnd));
        }

        return rangeOwnership;
    }

    // Binary serialization: for each partition its id, the range count, then the flattened ranges.
    public static byte[] compressRangeOwnerships(Multimap<Integer, ElasticRangeOwnership> rangeOwnerships) throws IOException {
        // Each partition writes two ints, its id and its range count. For 2 partitions holding 3
        // ranges of serialized size S, the buffer is 4*2 + 4*2 + 3S = 16 + 3S bytes.
        int keySize = Integer.BYTES * rangeOwnerships.keySet().size();
        int valueSize = keySize + (ElasticRangeOwnership.getSerializedSize() * rangeOwnerships.size());
        ByteBuffer buf = ByteBuffer.allocate(keySize + valueSize);
        for (Map.Entry<Integer,Collection<ElasticRangeOwnership>> partitionRanges : rangeOwnerships.asMap().entrySet()) {
            buf.putInt(partitionRanges.getKey());
            buf.putInt(partitionRanges.getValue().size());
            for (ElasticRangeOwnership range : partitionRanges.getValue()) {
                range.flattenToBuffer(buf);
            }
        }
        // The buffer is sized to the exact layout, so its whole backing array is gzipped;
        // decompressRangeOwnerships depends on this, because it reads until no bytes remain.
        return CompressionService.gzipBytes(buf.array());
    }

    public static Multimap<Integer, ElasticRangeOwnership> decompressRangeOwnerships(byte[] bytes) throws IOException
    {
        Multimap<Integer, ElasticRangeOwnership> rangeOwnerships = TreeMultimap.create();
        ByteBuffer buf = ByteBuffer.wrap(CompressionService.gunzipBytes(bytes));
        // Reads id/count groups until the buffer is exhausted, each group holding count ranges for
        // one partition; an empty input yields an empty multimap.
        while (buf.remaining() != 0) {
            int pid = buf.getInt();
            for (int count = buf.getInt(); count > 0; count--) {
                rangeOwnerships.put(pid, ElasticRangeOwnership.initializeFromBuffer(buf));
            }
        }
        return rangeOwnerships;
    }


    /**
     * @return range containing <tt>token</tt> (as token, end boundary))
     */
    private static Pair<Integer, Integer> containingRange(ElasticHashinator hashinator, int token) {
        // floorEntry finds the nearest token at or below the given one, which is the start of the
        // range containing it.
        Map.Entry<Integer, Integer> entry = hashinator.getTokens().floorEntry(token);

        if (entry == null) {
            GaldeVo.crashLocalGaldeVo("Not possible to be missing this entry,  there has to be an entry at Integer.MIN_VALUE", true, null);
        }
        // The tail map is exclusive, so its first key is the next token boundary. For tokens
        // {MIN_VALUE, 100, 200}, token 150 gives (100, 199) and token 250 gives (200,
        // Integer.MAX_VALUE).
        ImmutableSortedMap<Integer, Integer> tailMap = hashinator.getTokens().tailMap(entry.getKey(), false);
        if (tailMap.isEmpty()) {
            return Pair.of(entry.getKey(), Integer.MAX_VALUE);
        } else {
            return Pair.of(entry.getKey(), tailMap.firstKey() - 1);
        }
    }

    /**
     * Migrated ranges as indicated by rangeOwnerships from current hashinator to goal hashinator. Current hashinator will reach goal hashinator after this call.
     */
    public static boolean migrateData(ClientInterface ci,
                                              long connId,
                                              Supplier<Pair<Long, SimpleClientResponseAdapter.SyncCallback>> callbackSupplier,
                                              ElasticHashinator currentHashinator, ElasticHashinator goalHashinator,
                                              Multimap<Integer, ElasticRangeOwnership> rangeOwnerships,
                                              BalancePartitionsStatistics stats) throws NoDestPartitionException {
        // Each loop pass moves one chunk and advances currentHashinator by that chunk's tokens.
        // After the queue is empty, the result must equal goalHashinator, and one last call clears
        // the index and installs the goal. A NoDestPartitionException from any call propagates to
        // the caller.
        log.info("Data migration initiated.");

        log.debug(String.format("Ranges to move: %d", rangeOwnerships.size()));
        Deque<BalancePartitionsRequest.PartitionPair> remainingRanges = makeRangeMovementPlan(rangeOwnerships);
        if (log.isDebugEnabled()) {
            log.debug("Current Hashinator:\n" + currentHashinator.toString());
            log.debug("Goal Hashinator:\n" + goalHashinator.toString());
        }

        // Range size and pause restart from their defaults on every call; tuning done in earlier
        // migrations is not carried over.
        long actualSleepTimeMS = DEFAULT_SLEEP_TIME_MS;
        int desiredRangeSize = DEFAULT_RANGE_SIZE;

        while (true) {
            TreeMap<Integer, Integer> tokensToAdd = Maps.newTreeMap();
            // A fresh token map per chunk receives only the tokens added by nextRange for this
            // chunk.
            BalancePartitionsRequest.PartitionPair partitionPair = nextRange(remainingRanges, desiredRangeSize, tokensToAdd);
            if (partitionPair == null) {
                // Done
                stats.printLog();
                break;
            }

            byte[] rangeOwnershipBytes;
            try {
                // The ownership diff is computed from the hashinator as it was before this chunk's
                // tokens are added, so the range being moved in this call is still among the
                // ranges reported.
                rangeOwnershipBytes = compressRangeOwnerships(diffHashinators(currentHashinator, goalHashinator));
            } catch (IOException e) {
                log.error("Failed to compress range ownership bytes", e);
                return false;
            }

            // The new hashinator sent with the chunk already maps the moved range to its
            // destination, and it becomes the base for the next chunk.
            currentHashinator = currentHashinator.addTokens(tokensToAdd);
            if (!balancePartition(stats, ci, connId, callbackSupplier,
                                  partitionPair, false, currentHashinator.getCookedBytes(), rangeOwnershipBytes))
            {
                return false;
            }

            // basic flow control: adjust range size by transfer time and sleep time by throughput
            int rangeSizeFeedback = calculateFeedback(stats.m_lastTransferTimeNanos, TARGET_TRANSFER_TIME_NANOS);
            // Transfer time drives the chunk size, while measured throughput drives the pause; the
            // two feedback values are independent of each other.
            int frequencyFeedback = calculateFeedback(stats.getThroughput(), TARGET_THROUGHPUT);
            desiredRangeSize = calculateNextRangeSize(desiredRangeSize, rangeSizeFeedback);
            actualSleepTimeMS = calculateNextSleepTime(actualSleepTimeMS, frequencyFeedback);
            // The pause is recomputed even when auto tune is disabled; the flag only suppresses
            // the sleep itself.
            if (!DISABLE_AUTO_TUNE && actualSleepTimeMS > 0) {
                try {
                    Thread.sleep(actualSleepTimeMS);
                } catch (InterruptedException e) {
                }
            }
        }

        // If the chunks were consumed but the resulting tokens do not match the goal, the final
        // install call is skipped.
        if (!currentHashinator.equals(goalHashinator)) {
            log.error("The hashinator is different from the expected goal state after rebalance");
            return false;
        }

        // Final call with no range: clear the index and install the goal hashinator
        if (!balancePartition(stats, ci, connId, callbackSupplier, null,
                              true, goalHashinator.getCookedBytes(), null)) {
            log.error("Failed to migrate all data to the new partitions. This is an unexpected condition, please contact support@galdevo.com");
            return false;
        }

        return true;
    }

    /**
     * Sync invocation to get the latest hashinator config from the cluster.
     * @param ci Client Interface to use for sending the API call.
     * @param connId Connection ID to use for sending the API call.
     * @param callbackSupplier
     * @return the most up-to-date hashinator from the cluster.
     */
    public static ElasticHashinator retrieveMPIHashinator(ClientInterface ci,
                                                          long connId,
                                                          Supplier<Pair<Long,SimpleClientResponseAdapter.SyncCallback>> callbackSupplier) {
        // Returns null if the invocation fails, if no response arrives, or if the status is not
        // SUCCESS; otherwise it builds a hashinator from the CONFIG column of the first result
        // row.
        ClientResponse response = invokeMPSync(ci, connId, callbackSupplier, Long.MAX_VALUE, true, "@GetHashinatorConfig");
        if (response == null) {
            return null;
        }
        if (response.getStatus() != ClientResponse.SUCCESS) {
            log.error("@GetHashinatorConfig returned failure: " + response.getStatusString());
            return null;
        }
        VoltTable result = response.getResults()[0];
        result.advanceRow();
        return new ElasticHashinator(result.getVarbinary("CONFIG"), false);
    }

    /**
     * Uses the EXPORT statistics to decide whether partitions marked for removal have no pending
     * export tuples. A failed call, an interruption or an error status all return false, so
     * callers cannot tell an error from undrained data.
     */
    static boolean isExportDrained(ClientInterface ci, Set<Integer> partitionsForRemoval, BooleanSupplier waitDisabledTargets) {
        SyncCallback scb = new SyncCallback();

        if (!ci.getInternalConnectionHandler().callProcedure(ci.getInternalUser(),
                                                             false, // not readonly
                                                             -1,
                                                             scb,
                                                             "@Statistics",
                                                             "EXPORT", 0)) {
            log.error("Failed to retrieve export stats.");
            return false;
        }

        try {
            scb.waitForResponse();
        } catch (InterruptedException e) {
            log.error("Interrupted while waiting for @Statistics responses", e);
            return false;
        }
        ClientResponse cr = scb.getResponse();
        if (cr.getStatus() != ClientResponse.SUCCESS) {
            log.error("Invocation to @Statistics failed:\n    " + cr.getStatusString());
            return false;
        }

        VoltTable stats = cr.getResults()[0];

        // Rows for partitions outside partitionsForRemoval, or with zero pending tuples, are
        // ignored.
        while(stats.advanceRow()) {
            if (partitionsForRemoval.contains(Math.toIntExact(stats.getLong("PARTITION_ID")))
                    && 0L != stats.getLong("TUPLE_PENDING")) {
                if (log.isDebugEnabled()) {
                    log.debug("Export of source " + stats.getString("SOURCE")
                                    + " to target " + stats.getString("TARGET")
                                    + " partition " + stats.getLong("PARTITION_ID")
                                    + " has not been drained. Pending tuple: " + stats.getLong("TUPLE_PENDING")
                                    + " Status: " + stats.getString("STATUS"));
                }

                // a source without a target is only waited on when waitDisabledTargets says so
                if (!stats.getString("TARGET").isEmpty() || waitDisabledTargets.getAsBoolean()) {
                    // A pending row with an empty TARGET blocks only when waitDisabledTargets
                    // returns true; the supplier is asked only when such a row is found.
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Uses the DRProducerPartition statistics in the same way as isExportDrained; any failure to
     * obtain them returns false.
     */
    static boolean isDRDrained(ClientInterface ci, Set<Integer> partitionsForRemoval) {
        SyncCallback scb = new SyncCallback();

        if (!ci.getInternalConnectionHandler().callProcedure(ci.getInternalUser(),
                                                             false, // not readonly
                                                             -1,
                                                             scb,
                                                             "@Statistics",
                                                             "DRProducerPartition", 0)) {
            log.error("Failed to retrieve DR Producer stats.");
            return false;
        }

        try {
            scb.waitForResponse();
        } catch (InterruptedException e) {
            log.error("Interrupted while waiting for @Statistics responses", e);
            return false;
        }
        ClientResponse cr = scb.getResponse();
        if (cr.getStatus() != ClientResponse.SUCCESS) {
            log.error("Invocation to @Statistics failed:\n    " + cr.getStatusString());
            return false;
        }

        VoltTable stats = cr.getResults()[0];

        while(stats.advanceRow()) {
            // A partition counts as undrained while its last queued DR id is ahead of its last
            // acked id; e.g. queued 120 with acked 100 returns false at once.
            if (partitionsForRemoval.contains(Math.toIntExact(stats.getLong("PARTITION_ID")))
                    && stats.getLong("LASTQUEUEDDRID") > stats.getLong("LASTACKDRID")) {
                if (log.isDebugEnabled()) {
                    log.debug("DR Producer to remote cluster " + stats.getLong("REMOTE_CLUSTER_ID")
                                    + " of partition " + stats.getLong("PARTITION_ID")
                                    + " has not been drained. Last Queued DR Id: " + stats.getLong("LASTQUEUEDDRID")
                                    + " Last Ack DR Id: " + stats.getLong("LASTACKDRID"));
                }
                return false;
            }
        }

        return true;
    }

    public static class NoDestPartitionException extends Exception {}

    /**
     * @param partitionPair range request
     * @param clearIndex {@code true} if index store should be cleared
     * @param hashinatorConfig new hashinator config to load
     * @param rangeOwnershipBytes Formatted payload containing detailed range ownership information for all affected ranges.
     *                             Serialized Multimap<Integer, ElasticRangeOwnership> { key -> (source) partition Id value -> ranges that were present during partition key}
     * @throws NoDestPartitionException when the requested destination partition is not viable
     */
    private static Boolean balancePartition(BalancePartitionsStatistics stats,
                                      ClientInterface ci, long connId, Supplier<Pair<Long, SimpleClientResponseAdapter.SyncCallback>> callbackSupplier,
                                      BalancePartitionsRequest.PartitionPair partitionPair, boolean clearIndex,
                                      byte[] hashinatorConfig, byte[] rangeOwnershipBytes) throws NoDestPartitionException {
        // Sends one @BalancePartitions call and records its statistics. The procedure's four
        // parameters are the JSON request, the clear-index flag as a byte, the hashinator config
        // and the ownership bytes; a null pair sends a null request.
        final String request;

        if (partitionPair != null) {
            request = (new BalancePartitionsRequest(Arrays.asList(partitionPair))).toJSONString();
            if (log.isDebugEnabled()) {
                log.debug(String.format("Balancing range [%d, %d] from partition %d to partition %d",
                                        partitionPair.rangeStart, partitionPair.rangeEnd,
                                        partitionPair.srcPartition, partitionPair.destPartition));
            }
        } else {
            request = null;
        }

        stats.logBalanceStarts();

        ClientResponse response = invokeMPSync(ci, connId, callbackSupplier, Long.MAX_VALUE, false,
                                               "@BalancePartitions", request, (byte) (clearIndex ? 1 : 0),
                                               hashinatorConfig, rangeOwnershipBytes);
        if (!checkBalancePartitionResponse(response)) {
            log.warn("@BalancePartitions failed: " + request);
            // On failure with a response, a zero-size, zero-byte entry is still logged, so the
            // start recorded above is paired with an end that uses the round-trip time for both
            // timings.
            if (response != null) {
                stats.logBalanceEnds(0, 0, response.getClientRoundtrip(), response.getClientRoundtrip(), 0);
            }
            return false;
        }
        // Calculated after the response check, so only successful calls add bytes and rows; the
        // final null-pair call counts as range size 0.
        updateStatsFromResult(stats, calculateRange(partitionPair), response.getResults());
        return true;
    }

    /**
     * Submits a procedure on the multi-partition initiator and waits for its response. The client
     * handle and the waiting callback come from the same supplier pair, so each call takes a fresh
     * pair. Returns null when serialization fails or the wait is interrupted.
     */
    private static ClientResponse invokeMPSync(ClientInterface ci, long connId, Supplier<Pair<Long, SimpleClientResponseAdapter.SyncCallback>> callbackSupplier, long timeoutMs, boolean isReadonly,
                                               String procName, Object... params) {
        // Build the invocation and create a transaction on the MP partition
        StoredProcedureInvocation invocation = new StoredProcedureInvocation();
        invocation.setProcName(procName);
        invocation.setParams(params);

        Pair<Long, SimpleClientResponseAdapter.SyncCallback> p = callbackSupplier.get();
        invocation.setClientHandle(p.getFirst());

        try {
            // The invocation is replaced with the object returned by MiscUtils.roundTripForCL; an
            // IOException there abandons the call before any transaction is created.
            invocation = MiscUtils.roundTripForCL(invocation);
        } catch (IOException e) {
            log.error("Failed to serialize the invocation " + procName, e);
            return null;
        }

        // Routed to MpInitiator.MP_INIT_PID, so the procedure runs as one multi-partition
        // transaction.
        ci.createTransaction(connId, invocation, isReadonly,
                               false,
                               false, MpInitiator.MP_INIT_PID, 0,
                               System.currentTimeMillis());
        try {
            // Callers treat a null response as failure, and checkBalancePartitionResponse reports
            // it as a possible timeout.
            return p.getSecond().getResponse(timeoutMs);
        } catch (InterruptedException e) {
            log.error("Interrupted while waiting for " + procName + " response");
            return null;
        }
    }

    /**
     * Returns true only for a SUCCESS response in which every row of every table has STATUS 0. It
     * throws NoDestPartitionException when the app status is 1.
     */
    private static boolean checkBalancePartitionResponse(ClientResponse response) throws NoDestPartitionException {
        boolean success = true;

        if (response == null) {
            log.warn("Possibly timed out waiting for @BalancePartitions response");
            return false;
        }

        if (response.getStatus() == ClientResponse.SUCCESS) {
            if (response.getAppStatus() == 1) {
                throw new NoDestPartitionException();
            }

            // The scan continues after the first failing row, so every failing partition and host
            // is logged.
            for (VoltTable table : response.getResults()) {
                while (table.advanceRow()) {
                    if (table.getLong("STATUS") != 0) {
                        log.warn("@BalancePartitions reported failure on partition " +
                                table.getLong("PARTITION_ID") + " on host " +
                                table.getLong("HOST_ID"));
                        success = false;
                    }
                }
            }
        }  else {
            // A non-SUCCESS status always fails, and the message is logged only when a status
            // string is present.
            success =  false;
            if (response.getStatusString() != null) {
                log.warn(String.format("@BalancePartitions returned error message \"%s\". Another attempt will be made.",
                        response.getStatusString()));
            }
        }

        return success;
    }

    public static ElasticCoordinator getElasticCoordinator()
    {
        // The cast throws ClassCastException if the registered elastic service is not an
        // ElasticCoordinator.
        return (ElasticCoordinator) GaldeVo.instance().getElasticService();
    }

    /**
     * Plans an index snapshot over the partitioned normal tables of the catalog, limited by
     * rangeOwnerships, and submits it. true only means a request was built and passed to
     * SnapshotUtil.requestSnapshot along with handler; false means no request could be built.
     */
    static boolean requestIndexSnapshot(String nonce, boolean blocking, Database catalog,
                                                Multimap<Integer, ElasticRangeOwnership> rangeOwnerships,
                                                SnapshotUtil.SnapshotResponseHandler handler)
    {
        IndexSnapshotRequestConfig config = IndexSnapshotPlanner.plan(SnapshotUtil.getPartitionedNormalTablesToSave(catalog), rangeOwnerships);
        String jsData = SnapshotUtil.makeSnapshotRequest(config);
        if (jsData != null) {
            if (log.isDebugEnabled()) {
                // Pretty-printing is used only for debug output; if the JSON does not parse, the
                // raw string is logged instead.
                String wannaBePretty = jsData;
                try {
                    JSONObject prettier = new JSONObject(jsData);
                    wannaBePretty = prettier.toString(4);
                }
                catch (JSONException convertFailed) {}

                log.debug("Index snapshot request: " + wannaBePretty);
            }

            // The request uses the INDEX snapshot format and the SNAP_CL path type; the caller's
            // nonce and blocking flag are passed through unchanged.
            SnapshotUtil.requestSnapshot(0, "", nonce,
                                         blocking, SnapshotFormat.INDEX, SnapshotPathType.SNAP_CL,
                                         jsData, handler, true);
            return true;
        }
        else {
            log.error("Failed to generate index snapshot request");
            return false;
        }
    }
}
