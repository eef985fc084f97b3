// Stands in for the host server's blocking procedure callback.
package org.galdevo.client;

import java.util.concurrent.CountDownLatch;

/**
 * Stores the response, then releases waitForResponse, which blocks until then.
 */
public class SyncCallback implements ProcedureCallback {
    private final CountDownLatch m_done = new CountDownLatch(1);
    private volatile ClientResponse m_response;

    @Override
    public void clientCallback(ClientResponse response) {
        m_response = response;
        m_done.countDown();
    }

    public void waitForResponse() throws InterruptedException {
        m_done.await();
    }

    public ClientResponse getResponse() {
        return m_response;
    }
}
