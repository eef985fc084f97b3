// Stands in for the host server's elastic hashinator: a ring of 32-bit tokens, each owning the hash
// range up to the next token. new ElasticHashinator(n) puts TOKEN_COUNT tokens at fixed, evenly
// spaced positions for every n and shares them out evenly, each added partition taking tokens
// from the ones before it, so going from n to m partitions only changes owners (and only towards,
// or away from, the added or removed partitions). Config bytes: [int count][count x (int token,
// int partition)]; cooked bytes are those gzipped. Two hashinators are equal when they map every
// token to the same partition, i.e. after merging tokens whose owner is the owner of the range
// before them.
package org.galdevo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import com.google_voltpatches.common.collect.ImmutableSortedMap;
import com.google_voltpatches.common.hash.Hashing;

import org.galdevo.utils.CompressionService;

public class ElasticHashinator {
    public static final int TOKEN_COUNT = 64;

    private final ImmutableSortedMap<Integer, Integer> m_tokens;

    public ElasticHashinator(int partitionCount) {
        // partition 0 starts with every token; each added partition m-1 takes TOKEN_COUNT/m tokens,
        // one at a time the highest token of the partition that then holds the most
        int[] owners = new int[TOKEN_COUNT];
        for (int m = 2; m <= partitionCount; m++) {
            for (int k = 0; k < TOKEN_COUNT / m; k++) {
                int[] counts = new int[m];
                for (int owner : owners) {
                    counts[owner]++;
                }
                int donor = 0;
                for (int p = 1; p < m - 1; p++) {
                    if (counts[p] > counts[donor]) {
                        donor = p;
                    }
                }
                for (int i = TOKEN_COUNT - 1; i >= 0; i--) {
                    if (owners[i] == donor) {
                        owners[i] = m - 1;
                        break;
                    }
                }
            }
        }
        TreeMap<Integer, Integer> tokens = new TreeMap<>();
        long step = (1L << 32) / TOKEN_COUNT;
        for (int i = 0; i < TOKEN_COUNT; i++) {
            tokens.put((int) (Integer.MIN_VALUE + i * step), owners[i]);
        }
        m_tokens = ImmutableSortedMap.copyOf(tokens);
    }

    public ElasticHashinator(byte[] config, boolean cooked) {
        byte[] raw;
        try {
            raw = cooked ? CompressionService.gunzipBytes(config) : config;
        } catch (IOException e) {
            throw new IllegalArgumentException("Bad cooked hashinator config", e);
        }
        ByteBuffer buf = ByteBuffer.wrap(raw);
        TreeMap<Integer, Integer> tokens = new TreeMap<>();
        for (int n = buf.getInt(); n > 0; n--) {
            tokens.put(buf.getInt(), buf.getInt());
        }
        m_tokens = ImmutableSortedMap.copyOf(tokens);
    }

    private ElasticHashinator(NavigableMap<Integer, Integer> tokens) {
        m_tokens = ImmutableSortedMap.copyOf(tokens);
    }

    public ImmutableSortedMap<Integer, Integer> getTokens() {
        return m_tokens;
    }

    public int partitionForToken(int token) {
        return m_tokens.floorEntry(token).getValue();
    }

    /** The token a value hashes to. */
    public static int tokenForValue(long value) {
        return Hashing.murmur3_32_fixed().hashLong(value).asInt();
    }

    public int getHashedPartitionForParameter(long value) {
        return partitionForToken(tokenForValue(value));
    }

    /** A new hashinator with these tokens put in (a token already present changes owner). */
    public ElasticHashinator addTokens(NavigableMap<Integer, Integer> tokensToAdd) {
        TreeMap<Integer, Integer> tokens = new TreeMap<>(m_tokens);
        tokens.putAll(tokensToAdd);
        return new ElasticHashinator(tokens);
    }

    public byte[] getConfigBytes() {
        ByteBuffer buf = ByteBuffer.allocate(4 + 8 * m_tokens.size());
        buf.putInt(m_tokens.size());
        for (Map.Entry<Integer, Integer> e : m_tokens.entrySet()) {
            buf.putInt(e.getKey()).putInt(e.getValue());
        }
        return buf.array();
    }

    public byte[] getCookedBytes() {
        try {
            return CompressionService.gzipBytes(getConfigBytes());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private TreeMap<Integer, Integer> merged() {
        TreeMap<Integer, Integer> merged = new TreeMap<>();
        Integer last = null;
        for (Map.Entry<Integer, Integer> e : m_tokens.entrySet()) {
            if (!e.getValue().equals(last)) {
                merged.put(e.getKey(), e.getValue());
            }
            last = e.getValue();
        }
        return merged;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ElasticHashinator && merged().equals(((ElasticHashinator) o).merged());
    }

    @Override
    public int hashCode() {
        return merged().hashCode();
    }

    @Override
    public String toString() {
        return merged().toString();
    }
}
