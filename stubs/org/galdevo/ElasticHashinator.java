// Stands in for the host server's elastic hashinator: a ring of 32-bit tokens, each owning the hash
// range up to the next token. new ElasticHashinator(n) puts TOKEN_COUNT tokens at fixed, evenly
// spaced positions for every n and gives each to a partition by rendezvous hashing, so going from n
// to m partitions only changes owners (and only towards, or away from, the added or removed
// partitions). Config bytes: [int count][count x (int token, int partition)]; cooked bytes are
// those gzipped. Two hashinators are equal when they map every token to the same partition, i.e.
// after merging tokens whose owner is the owner of the range before them.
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
        TreeMap<Integer, Integer> tokens = new TreeMap<>();
        long step = (1L << 32) / TOKEN_COUNT;
        for (int i = 0; i < TOKEN_COUNT; i++) {
            int token = (int) (Integer.MIN_VALUE + i * step);
            int owner = 0;
            long best = Long.MIN_VALUE;
            for (int p = 0; p < partitionCount; p++) {
                long score = Hashing.murmur3_128().newHasher().putInt(token).putInt(p).hash().asLong();
                if (score > best) {
                    best = score;
                    owner = p;
                }
            }
            tokens.put(token, owner);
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
