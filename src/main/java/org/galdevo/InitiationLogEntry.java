package org.galdevo;

import com.google_voltpatches.common.collect.ImmutableSet;
import com.google_voltpatches.common.primitives.Ints;

import java.io.IOException;
import java.util.Set;

import org.galdevo.messaging.FastSerializer;

/**
 * Represent a procedure invocation
 */
public class InitiationLogEntry extends LogEntryImpl {
    /**
     * Immutable value, and the fields are written in the order given by the binary format comment
     * below.
     */
    public final long txnId;
    public final long uniqueId;
    public final int partitionId;
    public final Set<Integer> involvedPartitions;
    public final String name;
    public final ParameterSet params;

    /*
     * Entry binary format:
     *   8 bytes txn id
     *   8 bytes unique id
     *   4 bytes partition id
     *   N bytes array of involved partition ids
     *   N bytes proc name
     *   N bytes parameter set serialized bytes
     */

    public InitiationLogEntry(long lsn, long txnId, long uniqueId, int partitionId, Set<Integer> involvedPartitions, String name, ParameterSet params) {
        super(LogEntryType.INITIATION, lsn);
        this.txnId = txnId;
        this.uniqueId = uniqueId;
        this.name = name;
        this.params = params;
        this.partitionId = partitionId;
        // Copied so later changes to the caller's set do not alter this entry. The copy keeps the
        // source's iteration order, which becomes the serialized order of the ids.
        this.involvedPartitions = ImmutableSet.copyOf(involvedPartitions);
    }

    @Override
    byte[] serializePayload() throws IOException {
        FastSerializer fs = new FastSerializer();
        // The field order must match the binary format comment above. discard runs on both the
        // return and the exception paths.
        try {
            fs.clear();
            fs.writeLong(txnId);
            fs.writeLong(uniqueId);
            fs.writeInt(partitionId);
            fs.writeArray(Ints.toArray(involvedPartitions));
            fs.writeString(name);
            fs.writeParameterSet(params);
            return fs.getBytes();
        } finally {
            fs.discard();
        }
    }
}
