/*
 * Contract for a topics component: it registers request handlers, starts asynchronously from a
 * configuration, shuts down, and may optionally start listeners.
 */
package org.galdevo.e3.topics;

import java.util.concurrent.CompletableFuture;

import org.galdevo.ClientInterface;

interface Component {
    void registerMessageHandlers(MessageRegistry messageRegistry);

    CompletableFuture<?> start(TopicsConfiguration configuration);

    void shutdown();

    default void startListeners(ClientInterface cif, int myHostId) {
    }
}
