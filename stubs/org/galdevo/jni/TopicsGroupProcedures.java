// Stands in for the host server's engine-side topics group procedures: the groups and committed
// offsets of the topics gateway held in memory, the procedures' Kafka bodies (after the group id)
// decoded and encoded with kafka-clients' message classes at the request's version, results as a
// VARBINARY chunk table (VoltTableUtil.splitLargeBuffer).
package org.galdevo.jni;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.apache.kafka.common.message.OffsetCommitRequestData.OffsetCommitRequestPartition;
import org.apache.kafka.common.message.OffsetCommitRequestData.OffsetCommitRequestTopic;
import org.apache.kafka.common.message.OffsetCommitResponseData.OffsetCommitResponsePartition;
import org.apache.kafka.common.message.OffsetCommitResponseData.OffsetCommitResponseTopic;
import org.apache.kafka.common.message.OffsetFetchRequestData.OffsetFetchRequestTopic;
import org.apache.kafka.common.message.OffsetFetchResponseData.OffsetFetchResponsePartition;
import org.apache.kafka.common.message.OffsetFetchResponseData.OffsetFetchResponseTopic;
import org.apache.kafka.common.protocol.ByteBufferAccessor;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.protocol.Message;
import org.galdevo.ClientResponseImpl;
import org.galdevo.VoltTable;
import org.galdevo.client.ClientResponse;
import org.galdevo.utils.VoltTableUtil;

public class TopicsGroupProcedures {
    private static class Offset {
        final long offset;
        final int leaderEpoch;
        final String metadata;
        final long commitMs;

        Offset(long offset, int leaderEpoch, String metadata, long commitMs) {
            this.offset = offset;
            this.leaderEpoch = leaderEpoch;
            this.metadata = metadata;
            this.commitMs = commitMs;
        }
    }

    /** Group id to the group's bytes as @StoreTopicsGroup got them, in id order. */
    private final NavigableMap<String, byte[]> m_groups = new TreeMap<>();
    /** Group id, topic, partition to the committed offset. */
    private final Map<String, Map<String, Map<Integer, Offset>>> m_offsets = new TreeMap<>();

    /**
     * Runs one procedure. A call that fails (unknown procedure, bad parameters or body) answers
     * GRACEFUL_FAILURE with the reason as status string.
     */
    public synchronized ClientResponseImpl run(String procName, Object... params) {
        try {
            switch (procName) {
            case "@FetchTopicsGroups":
                return fetchGroups(((Number) params[0]).intValue(), (String) params[1]);
            case "@StoreTopicsGroup":
                m_groups.put((String) params[0], ((byte[]) params[1]).clone());
                return success((byte) 0);
            case "@CommitTopicsGroupOffsets":
                return success((byte) 0, commitOffsets((String) params[0], ((Number) params[1]).shortValue(), (byte[]) params[2]));
            case "@FetchTopicsGroupOffsets":
                return success((byte) 0, fetchOffsets((String) params[0], ((Number) params[1]).shortValue(), (byte[]) params[2]));
            case "@DeleteTopicsGroup":
                m_groups.remove((String) params[0]);
                return success((byte) 0);
            case "@DeleteExpiredTopicsOffsets":
                deleteExpiredOffsets(toMillis(params[0]));
                return success((byte) 0);
            default:
                return new ClientResponseImpl(ClientResponse.GRACEFUL_FAILURE, new VoltTable[0], "Unknown procedure " + procName);
            }
        } catch (RuntimeException e) {
            return new ClientResponseImpl(ClientResponse.GRACEFUL_FAILURE, new VoltTable[0], procName + " failed: " + e);
        }
    }

    private static ClientResponseImpl success(byte appStatus, VoltTable... results) {
        return new ClientResponseImpl(ClientResponse.SUCCESS, appStatus, null, results, null);
    }

    /**
     * [int n][n groups] for the groups after startAfter (all when null), at most max (no limit when
     * max <= 0); app status 0 when these are the last, else 1.
     */
    private ClientResponseImpl fetchGroups(int max, String startAfter) {
        NavigableMap<String, byte[]> after = startAfter == null ? m_groups : m_groups.tailMap(startAfter, false);
        ByteBuf buf = Unpooled.buffer();
        buf.writeInt(0);
        int count = 0;
        for (byte[] group : after.values()) {
            if (max > 0 && count == max) {
                break;
            }
            buf.writeBytes(group);
            count++;
        }
        buf.setInt(0, count);
        return success((byte) (count < after.size() ? 1 : 0), VoltTableUtil.splitLargeBuffer(buf));
    }

    /** Stores [int n][n OffsetCommitRequestTopic]; answers [int n][n OffsetCommitResponseTopic]. */
    private VoltTable commitOffsets(String groupId, short version, byte[] remainder) {
        ByteBufferAccessor in = new ByteBufferAccessor(ByteBuffer.wrap(remainder));
        Map<String, Map<Integer, Offset>> topics = m_offsets.computeIfAbsent(groupId, g -> new TreeMap<>());
        long now = System.currentTimeMillis();
        List<OffsetCommitResponseTopic> response = new ArrayList<>();
        for (int n = in.readInt(); n > 0; n--) {
            OffsetCommitRequestTopic topic = new OffsetCommitRequestTopic(in, version);
            Map<Integer, Offset> partitions = topics.computeIfAbsent(topic.name(), t -> new TreeMap<>());
            List<OffsetCommitResponsePartition> answers = new ArrayList<>();
            for (OffsetCommitRequestPartition p : topic.partitions()) {
                // Version 1 carries the commit time; other versions leave it -1. No metadata is kept as ""
                long commitMs = p.commitTimestamp() >= 0 ? p.commitTimestamp() : now;
                partitions.put(p.partitionIndex(), new Offset(p.committedOffset(), p.committedLeaderEpoch(),
                        p.committedMetadata() == null ? "" : p.committedMetadata(), commitMs));
                answers.add(new OffsetCommitResponsePartition().setPartitionIndex(p.partitionIndex()).setErrorCode(Errors.NONE.code()));
            }
            response.add(new OffsetCommitResponseTopic().setName(topic.name()).setPartitions(answers));
        }
        return encode(response, version, null);
    }

    /**
     * Reads [int n][n OffsetFetchRequestTopic], n = -1 for every committed partition; answers
     * [int n][n OffsetFetchResponseTopic] and from version 2 the int16 error. Offset -1 when none.
     */
    private VoltTable fetchOffsets(String groupId, short version, byte[] remainder) {
        ByteBufferAccessor in = new ByteBufferAccessor(ByteBuffer.wrap(remainder));
        Map<String, Map<Integer, Offset>> topics = m_offsets.getOrDefault(groupId, new TreeMap<>());
        List<OffsetFetchResponseTopic> response = new ArrayList<>();
        int n = in.readInt();
        if (n < 0) {
            topics.forEach((name, partitions) -> response.add(fetchTopic(name, partitions.keySet(), partitions, version)));
        }
        for (; n > 0; n--) {
            OffsetFetchRequestTopic topic = new OffsetFetchRequestTopic(in, version);
            response.add(fetchTopic(topic.name(), topic.partitionIndexes(), topics.getOrDefault(topic.name(), new TreeMap<>()), version));
        }
        return encode(response, version, version >= 2 ? Errors.NONE.code() : null);
    }

    /** The leader epoch is a field from version 5 on. */
    private static OffsetFetchResponseTopic fetchTopic(String name, Iterable<Integer> indexes, Map<Integer, Offset> partitions, short version) {
        List<OffsetFetchResponsePartition> answers = new ArrayList<>();
        for (int index : indexes) {
            Offset o = partitions.get(index);
            OffsetFetchResponsePartition answer = new OffsetFetchResponsePartition().setPartitionIndex(index)
                    .setCommittedOffset(o == null ? -1L : o.offset)
                    .setMetadata(o == null ? "" : o.metadata)
                    .setErrorCode(Errors.NONE.code());
            if (version >= 5) {
                answer.setCommittedLeaderEpoch(o == null ? -1 : o.leaderEpoch);
            }
            answers.add(answer);
        }
        return new OffsetFetchResponseTopic().setName(name).setPartitions(answers);
    }

    /** [int n][n messages at version], then the error code when not null, as a chunk table. */
    private static VoltTable encode(List<? extends Message> messages, short version, Short error) {
        int size = Integer.BYTES + (error == null ? 0 : Short.BYTES);
        for (Message m : messages) {
            size += m.size(version);
        }
        ByteBuffer out = ByteBuffer.allocate(size);
        ByteBufferAccessor accessor = new ByteBufferAccessor(out);
        accessor.writeInt(messages.size());
        for (Message m : messages) {
            m.write(accessor, version);
        }
        if (error != null) {
            accessor.writeShort(error);
        }
        out.flip();
        return VoltTableUtil.splitLargeBuffer(Unpooled.wrappedBuffer(out));
    }

    /**
     * Drops offsets committed before the cutoff, except those of a group stored with members:
     * offsets of an active group do not expire.
     */
    private void deleteExpiredOffsets(long cutoffMs) {
        for (Iterator<Map.Entry<String, Map<String, Map<Integer, Offset>>>> groups = m_offsets.entrySet().iterator(); groups.hasNext();) {
            Map.Entry<String, Map<String, Map<Integer, Offset>>> group = groups.next();
            byte[] stored = m_groups.get(group.getKey());
            if (stored != null && memberCount(stored) > 0) {
                continue;
            }
            group.getValue().values().forEach(partitions -> partitions.values().removeIf(o -> o.commitMs < cutoffMs));
            group.getValue().values().removeIf(Map::isEmpty);
            if (group.getValue().isEmpty()) {
                groups.remove();
            }
        }
    }

    /** The member count of a stored group: after id, last update, generation, leader, protocol. */
    private static int memberCount(byte[] group) {
        ByteBuffer buf = ByteBuffer.wrap(group);
        skipString(buf);
        buf.position(buf.position() + Long.BYTES + Integer.BYTES);
        skipString(buf);
        skipString(buf);
        return buf.getInt();
    }

    private static void skipString(ByteBuffer buf) {
        int len = buf.getInt();
        if (len > 0) {
            buf.position(buf.position() + len);
        }
    }

    /**
     * The cutoff in epoch milliseconds: a Date, a number of microseconds (the host timestamp's
     * unit), or the host timestamp itself through its asExactJavaDate().
     */
    private static long toMillis(Object timestamp) {
        if (timestamp instanceof Date) {
            return ((Date) timestamp).getTime();
        }
        if (timestamp instanceof Number) {
            return ((Number) timestamp).longValue() / 1000;
        }
        try {
            return ((Date) timestamp.getClass().getMethod("asExactJavaDate").invoke(timestamp)).getTime();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Not a timestamp: " + timestamp, e);
        }
    }
}
