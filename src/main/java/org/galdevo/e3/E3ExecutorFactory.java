package org.galdevo.e3;

import java.util.HashMap;
import java.util.Map;

import org.voltcore.utils.CoreUtils;

import com.google_voltpatches.common.util.concurrent.ListeningExecutorService;
import com.google_voltpatches.common.util.concurrent.MoreExecutors;

/**
 * One single-threaded executor per partition, shared by every stream of that partition so their
 * work runs in order. Each getExecutor counts a user; the executor shuts down when the last user
 * frees it (which may happen on the executor itself).
 */
public class E3ExecutorFactory {
    private final Map<Integer, ListeningExecutorService> m_executors = new HashMap<>();
    private final Map<Integer, Integer> m_users = new HashMap<>();

    public synchronized ListeningExecutorService getExecutor(int partitionId) {
        ListeningExecutorService es = m_executors.get(partitionId);
        if (es == null) {
            es = MoreExecutors.listeningDecorator(
                    CoreUtils.getCachedSingleThreadExecutor("E3 Export partition " + partitionId, 15_000));
            m_executors.put(partitionId, es);
        }
        m_users.merge(partitionId, 1, Integer::sum);
        return es;
    }

    public synchronized void freeExecutor(int partitionId) {
        Integer users = m_users.get(partitionId);
        if (users == null) {
            return;
        }
        if (users > 1) {
            m_users.put(partitionId, users - 1);
            return;
        }
        m_users.remove(partitionId);
        m_executors.remove(partitionId).shutdown();
    }
}
