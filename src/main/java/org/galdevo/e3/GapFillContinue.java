package org.galdevo.e3;

/**
 * Asks the replica serving a gap fill for its next response.
 */
public class GapFillContinue extends GapFillMessage {
    public GapFillContinue(String streamName, int partitionId) {
        super(streamName, partitionId);
    }
}
