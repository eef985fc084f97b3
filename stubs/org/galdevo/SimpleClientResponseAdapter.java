// Stands in for the host server's internal connection adapter: responses to invocations made on its
// connection id come back here and go to the callback registered under their client handle.
package org.galdevo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import com.google_voltpatches.common.base.Supplier;

import org.galdevo.client.ClientResponse;
import org.voltcore.utils.Pair;

public class SimpleClientResponseAdapter {
    /** Told of the response to an invocation. */
    public interface Callback {
        void handleResponse(ClientResponse response) throws Exception;
    }

    public static class SyncCallback {
        private final CountDownLatch m_done = new CountDownLatch(1);
        private volatile ClientResponse m_response;

        void handleResponse(ClientResponse response) {
            m_response = response;
            m_done.countDown();
        }

        /** The response, or null if none came within timeoutMs. */
        public ClientResponse getResponse(long timeoutMs) throws InterruptedException {
            m_done.await(timeoutMs, TimeUnit.MILLISECONDS);
            return m_response;
        }
    }

    private final long m_connectionId;
    private final String m_name;
    private final AtomicLong m_handles = new AtomicLong();
    private final Map<Long, SyncCallback> m_callbacks = new ConcurrentHashMap<>();

    public SimpleClientResponseAdapter(long connectionId, String name) {
        m_connectionId = connectionId;
        m_name = name;
    }

    public long connectionId() {
        return m_connectionId;
    }

    public Supplier<Pair<Long, SyncCallback>> getSyncCallbackSupplier() {
        return () -> {
            SyncCallback cb = new SyncCallback();
            long handle = m_handles.incrementAndGet();
            m_callbacks.put(handle, cb);
            return Pair.of(handle, cb);
        };
    }

    /** A response for the invocation sent with this client handle. */
    public void handleResponse(long clientHandle, ClientResponse response) {
        SyncCallback cb = m_callbacks.remove(clientHandle);
        if (cb != null) {
            cb.handleResponse(response);
        }
    }

    @Override
    public String toString() {
        return m_name;
    }
}
