/*
 * Keeps named fixed-size thread pools, created on request, plus one default pool that is built
 * lazily from the configured default size. Every public method is synchronized on the single
 * instance, so the pool map, the default pool and the default size are read and changed under one
 * lock. A named pool must be added with addThreadPool before getThreadPool returns it, and a
 * lookup can fall back to the default pool when the caller allows it. updateConfiguredThreadPools
 * brings the named pools in line with a name-to-size map by shutting down pools missing from the
 * map and resizing pools whose size changed; it never creates pools. The default size must be set
 * to a positive value before the default pool is first requested or addThreadPool(name) is used.
 */
package org.galdevo.e3;

import com.google_voltpatches.common.collect.Sets;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.CoreUtils;

/**
 * This class contains the list of topic thread pools.
 *
 */
public class E3ThreadPoolRegistry
{
    private static final VoltLogger exportLog = new VoltLogger("EXPORT");
    
    public final static String PREFIX = "E3ThreadPool";
    public final static String DEFAULT_NAME = "default";
    
    /**
     * Stays 0 until setDefaultThreadPoolSize or updateDefaultThreadPoolSize sets it; while it is
     * 0, getDefaultThreadPool trips its assert and addThreadPool(name) is rejected by validate.
     */
    private int m_defaultSize = 0; // Should be set by configuration
    private ThreadPoolExecutor m_defaultThreadPool;
    /**
     * Holds named pools only; the default pool is kept in its own field, so
     * getThreadPool(DEFAULT_NAME, false) returns null.
     */
    private Map<String, ThreadPoolExecutor> m_threadPoolMap = new HashMap<>();
    private static final E3ThreadPoolRegistry S_INSTANCE = new E3ThreadPoolRegistry();
    
    public final static E3ThreadPoolRegistry instance() { return S_INSTANCE; }
    
    E3ThreadPoolRegistry() {
    }
    
    /**
     * @param name Name of thread pool
     * @return the thread pool or null
     */
    public synchronized ThreadPoolExecutor getThreadPool(String name) {
        return getThreadPool(name, false);
    }
    
    public synchronized ThreadPoolExecutor getThreadPool(String name, boolean allowDefault) {
        ThreadPoolExecutor exec = m_threadPoolMap.get(name);
        if (exec == null && allowDefault) {
            return getDefaultThreadPool();
        }
        return exec;
    }
    
    public synchronized ThreadPoolExecutor getDefaultThreadPool() {
        // Built once on first use; later default-size changes resize this same executor instead of
        // replacing it.
        if (m_defaultThreadPool == null) {
            assert(m_defaultSize > 0);
            // Executors.newFixedThreadPool returns a ThreadPoolExecutor, and the cast is what lets
            // setFixedPoolSize change its sizes later; threads are named with the prefix
            // "E3ThreadPool-default".
            m_defaultThreadPool =
                    (ThreadPoolExecutor)Executors.newFixedThreadPool(m_defaultSize,
                            CoreUtils.getThreadFactory(null, getInternalName(DEFAULT_NAME),
                                    524288, true, null));
        }
        return m_defaultThreadPool;
    }
    
    /**
     * @param name Name of thread pool, must not be DEFAULT_NAME
     * @return the new thread pool, sized with the default size
     */
    public synchronized ExecutorService addThreadPool(String name) {
        return addThreadPool(name, m_defaultSize);
    }
    
    /**
     * @param name Name of thread pool, must not be DEFAULT_NAME
     * @return the new thread pool
     */
    public synchronized ThreadPoolExecutor addThreadPool(String name, int nThreads) {
        validate(name, nThreads);
        exportLog.info("Created thread pool " + name + " size " + nThreads);
        ThreadPoolExecutor exec = (ThreadPoolExecutor)Executors.newFixedThreadPool(nThreads,
                CoreUtils.getThreadFactory(null, getInternalName(name),
                        524288, true, null));
        // validate has already rejected duplicates, so this put never replaces a running pool.
        m_threadPoolMap.put(name, exec);
        return exec;
    }
    
    /**
     * Brings the registered thread pools in line with the given configuration
     * @param newPoolInfo Map of thread pool names and max sizes
     */
    public synchronized void updateConfiguredThreadPools(Map<String, Integer> newPoolInfo){
        
        //create map of already registered pools
        Map<String, Integer> threadPoolSizeMap = m_threadPoolMap.entrySet().stream()
                .collect(Collectors.toMap(entry -> entry.getKey(), entry -> entry.getValue().getCorePoolSize()));
        //remove pools that are no longer in the new configuration
        Set<String> unused = Sets.difference(threadPoolSizeMap.keySet(), newPoolInfo.keySet());
        // The difference is a view over the snapshot map and newPoolInfo, not over
        // m_threadPoolMap, so removing entries here does not disturb the iteration; shutdown lets
        // queued tasks finish but takes no new ones.
        unused.forEach(threadPoolName -> {
            m_threadPoolMap.remove(threadPoolName).shutdown();
            exportLog.info("Shutting down thread pool: " + threadPoolName);
        });
        
        //update pool sizes
        for(Map.Entry<String, Integer> entry: threadPoolSizeMap.entrySet()) {
            // Compares against the core size captured in the snapshot, so unchanged sizes cause no
            // resize and no log line.
            if(newPoolInfo.containsKey(entry.getKey()) && !newPoolInfo.get(entry.getKey()).equals(entry.getValue())) {
                ThreadPoolExecutor threadPoolExecutor = m_threadPoolMap.get(entry.getKey());
                int newSize = newPoolInfo.get(entry.getKey()).intValue();
                setFixedPoolSize(threadPoolExecutor, newSize);
                exportLog.info("Updated thread pool " + entry.getKey() + " size from " + entry.getValue() + " to " + newSize);
            }
        }
    }
    
    public synchronized void updateDefaultThreadPoolSize(int newSize) {
        // Non-positive sizes are silently ignored here, whereas setDefaultThreadPoolSize throws
        // for them.
        if(newSize <= 0) {
            return;
        }
        m_defaultSize = newSize;
        // With no default pool yet, only the stored size changes, and the pool is later built with
        // it.
        if(m_defaultThreadPool == null) {
            return;
        }
        setFixedPoolSize(m_defaultThreadPool, m_defaultSize);
    }

    private void setFixedPoolSize(ThreadPoolExecutor threadPoolExecutor, int newSize) {
        //order the updates so the core size never exceeds the maximum size
        if(threadPoolExecutor.getMaximumPoolSize() >= newSize){
            threadPoolExecutor.setCorePoolSize(newSize);
            threadPoolExecutor.setMaximumPoolSize(newSize);
        } else {
            threadPoolExecutor.setMaximumPoolSize(newSize);
            threadPoolExecutor.setCorePoolSize(newSize);
        }
    }
    
    /**
     * Duplicate names are rejected, so a pool can only be replaced after
     * updateConfiguredThreadPools has removed it.
     */
    private void validate(String name, int nThreads) {
        if (StringUtils.isEmpty(name)) {
            throw new IllegalArgumentException("Empty name");
        }
        if (DEFAULT_NAME.equals(name)) {
            throw new IllegalArgumentException(DEFAULT_NAME + "is a reserved name");
        }
        if (nThreads <= 0) {
            throw new IllegalArgumentException("Invalid thread count: " + nThreads);
        }
        if (m_threadPoolMap.containsKey(name)) {
            throw new IllegalArgumentException(name + "is already registered");
        }
    }
    
    private String getInternalName(String name) {
        // For example, "orders" becomes "E3ThreadPool-orders".
        return PREFIX + "-" + name;
    }

    public synchronized int getDefaultThreadPoolSize() {
        return m_defaultSize;
    }

    /**
     * Only the stored size changes; unlike updateDefaultThreadPoolSize, an existing default pool
     * is not resized.
     */
    public synchronized void setDefaultThreadPoolSize(int size) {
        if (size <= 0) {
            throw new IllegalArgumentException("Invalid default thread pool size.");
        }
        m_defaultSize = size;
    }

}
