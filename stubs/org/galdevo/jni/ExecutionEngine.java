// Stands in for the host server's execution engine: the event types of its binary-log buffers
// (the ordinal is the wire byte) and the tasks Java can send to it.
package org.galdevo.jni;

public class ExecutionEngine {
    public enum EventType {
        NOT_A_EVENT,
        POISON_PILL,
        CATALOG_UPDATE,
        DR_STREAM_START,
        SWAP_TABLE,
        DR_STREAM_END,
        DR_ELASTIC_CHANGE,
        DR_ELASTIC_REBALANCE
    }

    public enum TaskType {
        VALIDATE_PARTITIONING,
        GET_DR_TUPLESTREAM_STATE,
        SET_DR_SEQUENCE_NUMBERS,
        SET_DR_PROTOCOL_VERSION,
        SET_DRID_TRACKER,
        GENERATE_DR_EVENT,
        RESET_DR_APPLIED_TRACKER,
        SET_MERGED_DRID_TRACKER,
        INIT_DRID_TRACKER,
        RESET_DR_APPLIED_TRACKER_SINGLE,
        JAVA_GET_DRID_TRACKER
    }
}
