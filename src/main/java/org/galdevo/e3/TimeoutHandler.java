package org.galdevo.e3;

import java.util.concurrent.Future;

/**
 * Holds a pending timer. cancelTimer and shouldTimeout both clear it under the lock, so only the
 * first caller wins and a timeout is reported at most once.
 */
class TimeoutHandler {

    private Future<?> m_future;
    
    /**
     * Cancel timer if not yet expired.
     * @return true if timer successfully cancelled, false if it had already expired.
     */
    synchronized boolean cancelTimer() {
        if (m_future != null) {
            // false lets a timer task that is already running finish without interruption.
            m_future.cancel(false);
            m_future = null;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Set timer.  Should only be called once. Will assert if called
     * with an already set timer.
     */
    synchronized void set(Future<?> future) {
        assert(m_future == null);
        m_future = future;
    }
    
    /**
     * Returns true if this should be a timeout that hasn't been reported yet.
     * Also, future is nulled out.
     */
    synchronized boolean shouldTimeout() {
        if(m_future != null) {
            m_future = null;
            return true;
        } else {
            return false;
        }
    }
}
