// Stands in for the host server's network pool: one selector thread serves the registered socket
// channels. It reads 4-byte big-endian length-prefixed frames and hands each body to the channel's
// handler; enqueued messages are serialized into buffers of exactly their serialized size and
// written in order. A connection whose unsent bytes pass a threshold has back pressure until they
// drain. unregister closes the channel, then tells the handler. TLS is not supported (a channel
// registered with an SSLEngine is refused).
package org.voltcore.network;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLEngine;

import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.DeferredSerialization;

public class VoltNetworkPool {
    private static final VoltLogger s_log = new VoltLogger("NETWORK");
    /** Unsent bytes above which a connection has back pressure. */
    static final int BACK_PRESSURE_BYTES = 4 * 1024 * 1024;
    private static final AtomicLong s_nextConnectionId = new AtomicLong();

    private final String m_poolName;
    private final Selector m_selector;
    private final Set<NioConnection> m_connections = new CopyOnWriteArraySet<>();
    private final ConcurrentLinkedQueue<Runnable> m_tasks = new ConcurrentLinkedQueue<>();
    private volatile boolean m_running = false;
    private Thread m_thread;

    /**
     * Only poolName is used, and one selector thread serves every registered channel; numThreads,
     * startThreadId and coreBindIds are ignored, whereas the host server's pool spreads its
     * connections over numThreads network threads.
     */
    public VoltNetworkPool(int numThreads, int startThreadId, List<String> coreBindIds, String poolName) {
        m_poolName = poolName;
        try {
            m_selector = Selector.open();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void start() {
        m_running = true;
        m_thread = new Thread(this::run, m_poolName + " network thread");
        m_thread.setDaemon(true);
        m_thread.start();
    }

    public void shutdown() throws InterruptedException {
        m_running = false;
        m_selector.wakeup();
        if (m_thread != null) {
            m_thread.join();
        }
        for (NioConnection c : m_connections) {
            c.unregister();
        }
    }

    public Collection<Connection> getConnections() {
        return new ArrayList<>(m_connections);
    }

    public Connection registerChannel(SocketChannel channel, VoltProtocolHandler handler, CipherExecutor cipherExecutor,
            SSLEngine sslEngine) throws IOException {
        if (sslEngine != null) {
            throw new IOException("TLS connections are not supported by this network pool");
        }
        channel.configureBlocking(false);
        final NioConnection c = new NioConnection(channel, handler);
        m_connections.add(c);
        runOnNetworkThread(() -> {
            try {
                c.m_key = channel.register(m_selector, SelectionKey.OP_READ, c);
                c.updateInterest();
                handler.started(c);
            } catch (ClosedChannelException e) {
                c.unregister();
            }
        });
        return c;
    }

    private void runOnNetworkThread(Runnable r) {
        m_tasks.add(r);
        m_selector.wakeup();
    }

    private void run() {
        while (m_running) {
            try {
                m_selector.select(1000);
                Runnable task;
                while ((task = m_tasks.poll()) != null) {
                    task.run();
                }
                Iterator<SelectionKey> keys = m_selector.selectedKeys().iterator();
                while (keys.hasNext()) {
                    SelectionKey key = keys.next();
                    keys.remove();
                    NioConnection c = (NioConnection) key.attachment();
                    try {
                        if (key.isValid() && key.isReadable()) {
                            c.read();
                        }
                        if (key.isValid() && key.isWritable()) {
                            c.write();
                        }
                    } catch (IOException | RuntimeException e) {
                        s_log.debug("Connection " + c.getHostnameAndIPAndPort() + " closed: " + e);
                        c.unregister();
                    }
                }
            } catch (IOException e) {
                s_log.error("Network thread of " + m_poolName + " failed", e);
            }
        }
        try {
            m_selector.close();
        } catch (IOException e) {
        }
    }

    private class NioConnection implements Connection, WriteStream {
        private final SocketChannel m_channel;
        private final VoltProtocolHandler m_handler;
        private final long m_connectionId = s_nextConnectionId.incrementAndGet();
        private final String m_remote;
        private SelectionKey m_key;
        private final ByteBuffer m_lengthBuf = ByteBuffer.allocate(4);
        private ByteBuffer m_body;
        private final ArrayDeque<ByteBuffer> m_queue = new ArrayDeque<>();
        private long m_pendingBytes = 0;
        private boolean m_backPressure = false;
        private volatile boolean m_closed = false;
        private final CompletableFuture<Void> m_unregistered = new CompletableFuture<>();

        NioConnection(SocketChannel channel, VoltProtocolHandler handler) throws IOException {
            m_channel = channel;
            m_handler = handler;
            m_remote = String.valueOf(channel.getRemoteAddress());
        }

        void read() throws IOException {
            while (true) {
                if (m_body == null) {
                    if (m_channel.read(m_lengthBuf) < 0) {
                        throw new IOException("end of stream");
                    }
                    if (m_lengthBuf.hasRemaining()) {
                        return;
                    }
                    int length = m_lengthBuf.getInt(0);
                    m_lengthBuf.clear();
                    if (length < 0 || length > m_handler.getMaxRead()) {
                        throw new IOException("Invalid frame length " + length);
                    }
                    m_body = ByteBuffer.allocate(length);
                }
                if (m_channel.read(m_body) < 0) {
                    throw new IOException("end of stream");
                }
                if (m_body.hasRemaining()) {
                    return;
                }
                ByteBuffer message = m_body;
                m_body = null;
                message.flip();
                m_handler.handleMessage(message, this);
            }
        }

        void write() throws IOException {
            synchronized (this) {
                while (!m_queue.isEmpty()) {
                    ByteBuffer b = m_queue.peek();
                    int n = m_channel.write(b);
                    m_pendingBytes -= n;
                    if (b.hasRemaining()) {
                        break;
                    }
                    m_queue.poll();
                }
                checkBackPressure();
            }
            updateInterest();
        }

        private void checkBackPressure() {
            Runnable r = null;
            if (!m_backPressure && m_pendingBytes > BACK_PRESSURE_BYTES) {
                m_backPressure = true;
                r = m_handler.onBackPressure();
            } else if (m_backPressure && m_pendingBytes <= BACK_PRESSURE_BYTES / 2) {
                m_backPressure = false;
                r = m_handler.offBackPressure();
            }
            if (r != null) {
                r.run();
            }
        }

        private void updateInterest() {
            if (m_key == null || !m_key.isValid()) {
                return;
            }
            synchronized (this) {
                m_key.interestOps(SelectionKey.OP_READ | (m_queue.isEmpty() ? 0 : SelectionKey.OP_WRITE));
            }
        }

        // WriteStream

        @Override
        public boolean hadBackPressure() {
            synchronized (this) {
                return m_backPressure;
            }
        }

        @Override
        public void fastEnqueue(DeferredSerialization ds) {
            enqueue(ds);
        }

        @Override
        public void enqueue(DeferredSerialization ds) {
            if (m_closed) {
                ds.cancel();
                return;
            }
            ByteBuffer buf;
            try {
                buf = ByteBuffer.allocate(ds.getSerializedSize());
                ds.serialize(buf);
            } catch (IOException e) {
                s_log.error("Failed to serialize a message for " + m_remote, e);
                ds.cancel();
                return;
            }
            buf.flip();
            enqueue(buf);
        }

        @Override
        public void enqueue(ByteBuffer b) {
            synchronized (this) {
                m_queue.add(b);
                m_pendingBytes += b.remaining();
                QueueMonitor monitor = m_handler.writestreamMonitor();
                if (monitor != null) {
                    monitor.queue(b.remaining());
                }
                checkBackPressure();
            }
            runOnNetworkThread(this::updateInterest);
        }

        @Override
        public void enqueue(ByteBuffer[] bufs) {
            for (ByteBuffer b : bufs) {
                enqueue(b);
            }
        }

        @Override
        public int calculatePendingWriteDelta(long now) {
            // Always 0 in this stub, so no write ever counts as waiting; the host server's stream
            // reports how long its queued writes have been pending, as of now.
            return 0;
        }

        @Override
        public synchronized boolean isEmpty() {
            return m_queue.isEmpty();
        }

        @Override
        public synchronized int getOutstandingMessageCount() {
            return m_queue.size();
        }

        // Connection

        @Override
        public WriteStream writeStream() {
            return this;
        }

        @Override
        public NIOReadStream readStream() {
            // Null in this stub, unlike the host server's connection, which returns its
            // NIOReadStream.
            return null;
        }

        /**
         * This and the other three selection toggles do nothing in this stub, so the selector
         * keeps watching for reads and writes; in the host server they turn the connection's read
         * or write interest off and on.
         */
        @Override
        public void disableReadSelection() {
        }

        @Override
        public void enableReadSelection() {
        }

        @Override
        public void disableWriteSelection() {
        }

        @Override
        public void enableWriteSelection() {
        }

        @Override
        public String getHostnameAndIPAndPort() {
            return m_remote;
        }

        @Override
        public String getHostnameOrIP() {
            return getRemoteSocketAddress().getHostString();
        }

        @Override
        public String getHostnameOrIP(long clientHandle) {
            return getHostnameOrIP();
        }

        @Override
        public int getRemotePort() {
            return getRemoteSocketAddress().getPort();
        }

        @Override
        public InetSocketAddress getRemoteSocketAddress() {
            return (InetSocketAddress) m_channel.socket().getRemoteSocketAddress();
        }

        @Override
        public long connectionId() {
            return m_connectionId;
        }

        @Override
        public long connectionId(long clientHandle) {
            return m_connectionId;
        }

        @Override
        public Future<?> unregister() {
            synchronized (this) {
                if (m_closed) {
                    return m_unregistered;
                }
                m_closed = true;
                m_queue.clear();
                m_pendingBytes = 0;
            }
            m_connections.remove(this);
            if (m_key != null) {
                m_key.cancel();
            }
            try {
                m_channel.close();
            } catch (IOException e) {
            }
            m_handler.stopped(this);
            m_unregistered.complete(null);
            return m_unregistered;
        }

        @Override
        public void queueTask(Runnable r) {
            runOnNetworkThread(r);
        }
    }
}
