/*
 * Fetches topic statistics by calling the @Statistics procedure with selector TOPIC through the
 * internal connection handler as the internal user, and turns the first result table into a
 * TopicStatsDigest. The result reaches the caller asynchronously through a consumer that gets
 * either a digest with a null error or a null digest with an error. Within one callback the
 * consumer is called at most once, even if building the digest or the consumer itself throws.
 */
package org.galdevo.e3.topics;

import java.util.function.BiConsumer;

import org.apache.kafka.common.protocol.Errors;
import org.galdevo.AuthSystem;
import org.galdevo.ClientInterface;
import org.galdevo.InternalConnectionHandler;
import org.galdevo.VoltTable;
import org.galdevo.client.ClientResponse;
import org.galdevo.client.ProcedureCallback;

public class VoltTopicStatsProvider implements TopicStatsProvider {

    private final ClientInterface m_clientInterface;

    public VoltTopicStatsProvider(ClientInterface clientInterface) {
        m_clientInterface = clientInterface;
    }
    
    @Override
    public void getStatsDigest(BiConsumer<TopicStatsDigest, Errors> consumer) {
        callProcedure(new ProcedureCallback() {
            
            @Override
            public void clientCallback(ClientResponse clientResponse) throws Exception {
                // Set just before each consumer call, so an exception thrown inside the consumer
                // does not lead to a second, error call, while an exception from reading the
                // results leaves it false and the consumer still hears UNKNOWN_SERVER_ERROR.
                boolean accepted = false;
                try {
                if (clientResponse.getStatus() == ClientResponse.SUCCESS) {
                    VoltTable stats = clientResponse.getResults()[0];
                    TopicStatsDigest ts = TopicStatsDigest.create(stats);
                    accepted = true;
                    consumer.accept(ts, null);
                    return;
                }
                TopicsGateway.LOG.warn("Failed to get topic statistics: " + clientResponse.getStatusString());
                Errors error = Utils.translateClientError(clientResponse);
                accepted = true;
                consumer.accept(null,  error);
                } catch (Throwable t) {
                    TopicsGateway.LOG.error("Unexpected error handling topic statistics: ", t);
                    if (!accepted) {
                        consumer.accept(null, Errors.UNKNOWN_SERVER_ERROR);
                    }
                }
            }
        }, "@Statistics", "TOPIC", 0L);
    }
    
    private void callProcedure(ProcedureCallback callback, String procedureName, Object...parameters) {
        AuthSystem.AuthUser user = m_clientInterface.getInternalUser();
        InternalConnectionHandler ich = m_clientInterface.getInternalConnectionHandler();
        ich.callProcedure(user, false, -1, callback, procedureName, parameters);
    }
}
