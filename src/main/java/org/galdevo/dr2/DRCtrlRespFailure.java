/*
 * Lists the failure reasons for DR control-protocol responses, each with a numeric code and a
 * message template. buildMsg turns a reason and its arguments into "[code] message" text, and
 * setFailureCause puts that text into a CtrlProtoResponse builder. getFailureString returns the
 * bare template for direct comparison.
 */
package org.galdevo.dr2;

import org.galdevo.pmsg.DRAgent;

public enum DRCtrlRespFailure {
    /**
     * Codes 0 to 18 follow in order, then 64 and 65 for failures detected on the consumer, then
     * 127.
     */
    NONE(0, null)
    ,RESET_IN_PROGRESS(1, "DR producer cluster %d is being reset")
    ,PRE_VERSION7_CONNECT(2, "Consumer cluster's protocol version is too old to establish replication.")
    ,DROP_IN_PROGRESS_CONNECT(3, "Rejected connect request since cluster %d is being dropped from the mesh.")
    ,TEST_CLUSTER_DETACHED(4, "DR connect failed on producer cluster because the port is detached")
    ,DROP_IN_PROGRESS_SNAPSHOT(5, "Rejected Snapshot request since server is being dropped from the mesh.")
    ,SUBSCRIBE_FROM_UNKNOWN_CLUSTER(6, "Subscribe failed on producer cluster %d because the producer cluster no longer "
            + "has the consumer conversation log. The recommended solution is to bring down and start the consumer "
            + "cluster empty and establish a new conversation")
    ,START_CURSOR_IN_PROGRESS(7, "Another StartCursor request is being processed")
    ,LOCAL_CLUSTER_ID_CONFLICT(8, "StartCursor Request failed because one requested conversation has the same cluster id as the local cluster")
    ,STALE_SNAPSHOT(9, "Current sync snapshot has expired but not removed yet")
    ,SNAPSHOT_IN_PROGRESS(10, "Another snapshot request is being processed")
    ,SNAPSHOT_WITHOUT_CONNECT(11, "Sent snapshot request without connecting first")
    ,DUPLICATE_SNAPSHOT(12, "Failed to start a second snapshot syncing for the same cluster")
    ,RESET_IN_PROGRESS_CONNECT(13, "DR Connect failed on producer cluster %d because producer is performing a reset")
    ,ELASTIC_OPERATION_IN_PROGRESS(14, "DR Connect failed on producer cluster %d because that cluster is performing an elastic operation")
    ,CONNECT_CLUSTER_ID_CONFLICT(15, "DR Connect failed on producer cluster because both the consumer and producer clusters "
            + "have the same ClusterId: %d")
    ,CONVERSATION_COLLISION_CONNECT(16, "DR Connect failed on producer cluster %d because that cluster has already accepted "
            + "connection from a consumer cluster that has the same cluster ID")
    ,MULTI_CLUSTER_PROTOCOL_VERSION_CONFLICT(17, "DR Connect failed on producer cluster %d because the active protocol version "
            + "(%d) of producer cluster is higher than local protocol version (%d)")
    ,STATE_MACHINE_NOT_READY(18, "Producer state machine hasn't been initialized yet")

    ,CONSUMER_CONVERSATION_COLLISION(64, "DR Connect failed on consumer cluster because the "
            + "consumer cluster has already"
            + "in a conversation with producer cluster that has the same cluster ID")
    ,CONSUMER_PRE_VERSION7(65, "Producer cluster's protocol version is too old to establish replication.")

    ,UNKNOWN(127, "Unknown failure")
    ;

    private final byte m_errorCode;
    private final String m_formatStr;

    private DRCtrlRespFailure(int errorCode, String failureMsg) {
        // Narrowed to a byte; every listed code is at most 127, so no value changes.
        m_errorCode = (byte) errorCode;
        m_formatStr = failureMsg;
    }

    public static String buildMsg(DRCtrlRespFailure id, Object... args) {
        // The code prefix is formatted separately from the template, e.g.
        // buildMsg(RESET_IN_PROGRESS, 3) gives "[1] DR producer cluster 3 is being reset";
        // templates without %d ignore extra arguments.
        return String.format("[%d] ", id.m_errorCode)
                + String.format(id.m_formatStr, args);
    }

    public static void setFailureCause(DRCtrlRespFailure id,
            DRAgent.CtrlProtoResponse.Builder responseb,
            Object... args) {
        responseb.setFailureCause(buildMsg(id, args));
    }

    /**
     * Returns the template unformatted and without the code prefix; this is the string startCursor
     * compares a failure cause against.
     */
    public String getFailureString() {
        return m_formatStr;
    }

    public byte errorCode() {
        return m_errorCode;
    }
}
