/*
 * Receives a poll's result or failure; the blocked and resume hooks default to doing nothing.
 */
package org.galdevo.e3.consumer;

public interface PollCallback {
    void onPollCompleted(PollResult result, Throwable failure);
    default void onPollBlocked() {}
    default void onPollResume() {}
}
