/*
 * Receives a start-to-end sequence number range of data, and a call to resume polling.
 */
package org.galdevo.e3;

public interface E3DataSink {
    void onData(long startSequenceNumber, long endSequenceNumber);
    void resumePolling();
}
