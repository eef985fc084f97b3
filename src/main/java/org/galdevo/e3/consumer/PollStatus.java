package org.galdevo.e3.consumer;

/**
 * Any status other than OK makes hasNegativeResult return true.
 */
public enum PollStatus {
    OK,                 // Poll completed normally, wasn't closed
    CLOSED,             // Poller was closed before or during poll request
    NOT_MASTER,         // Partition not found or not master
    GAP,                // Partition contains a gap
    UNKNOWN,            // Irregular case 
    CANT_SEEK           // Could not find a position to start.
}
