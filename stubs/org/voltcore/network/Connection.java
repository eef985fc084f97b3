// Stands in for the host server's client connection contract.
package org.voltcore.network;

import java.net.InetSocketAddress;
import java.util.concurrent.Future;

public interface Connection {
    WriteStream writeStream();
    NIOReadStream readStream();
    void disableReadSelection();
    void enableReadSelection();
    void disableWriteSelection();
    void enableWriteSelection();
    String getHostnameAndIPAndPort();
    String getHostnameOrIP();
    String getHostnameOrIP(long clientHandle);
    int getRemotePort();
    InetSocketAddress getRemoteSocketAddress();
    long connectionId();
    long connectionId(long clientHandle);
    Future<?> unregister();
    void queueTask(Runnable r);
}
