/*
 * Converts DR control responses between two protobuf shapes, picked by the negotiated protocol
 * version. Version 7 and up uses CtrlProtoResponse, which holds nested connect, query and ack
 * sub-messages; older versions use the flat Response, where those fields sit side by side.
 * getResponseByteArray serializes an outgoing builder and downgrades it through toResponse for
 * older peers. deserializeResponse parses incoming bytes and upgrades older ones through
 * toCtrlProtoResponse, so callers only ever handle CtrlProtoResponse.
 */
package org.galdevo.dr2;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;

import org.galdevo.pmsg.DRAgent;
import org.galdevo.pmsg.DRAgent.AckResponse;
import org.galdevo.pmsg.DRAgent.ClusterInfo;
import org.galdevo.pmsg.DRAgent.ConnectResponse;
import org.galdevo.pmsg.DRAgent.CtrlEnvelope;
import org.galdevo.pmsg.DRAgent.CtrlProtoResponse;
import org.galdevo.pmsg.DRAgent.CtrlProtoResponse.Builder;
import org.galdevo.pmsg.DRAgent.QueryResponse;
import org.galdevo.pmsg.DRAgent.Response;

/**
 * This provides static method to provide forwards and backwards compatibility for DR.
 *
 */
public class DRMessagesTranslator {

    /**
     * The builder itself is built only on the version 7 path; for example, version 6 copies its
     * fields into a flat Response and serializes that instead.
     */
    public static byte[] getResponseByteArray(Builder ctrlRespb, int protocolVersion) {
        if (protocolVersion >= 7) {
            CtrlProtoResponse response = ctrlRespb.build();
            return response.toByteArray();
        } else {
            return toResponse(ctrlRespb).toByteArray();
        }
    }
    /**
     * Both paths parse from offset 1 with length minus one, so the first byte of the array is not
     * part of the protobuf message and the array must hold at least that leading byte.
     */
    public static CtrlProtoResponse deserializeResponse(byte[] serializedResponse, int protocolVersion) throws IOException {
        if (protocolVersion >= 7) {
            return CtrlProtoResponse.parseFrom(
                    CodedInputStream.newInstance(serializedResponse, 1, serializedResponse.length - 1));
        } else {
            Response response = Response.parseFrom(
                    CodedInputStream.newInstance(serializedResponse, 1, serializedResponse.length - 1));
            return toCtrlProtoResponse(response);
        }
    }

    /**
     * The id is always copied, while type, status and failure cause are copied only when present.
     * The type then picks at most one sub-message (CONNECT, QUERY or ACK); any other type leaves
     * the result with only these header fields.
     */
    public static CtrlProtoResponse toCtrlProtoResponse(Response response) {
        Builder builder = CtrlProtoResponse.newBuilder();
        builder.setId(response.getId());
        if (response.hasType()) {
            builder.setType(response.getType());
        }
        if (response.hasStatus()) {
            builder.setStatus(response.getStatus());
        }
        if (response.hasFailureCause()) {
            builder.setFailureCause(response.getFailureCause());
        }

        if (response.getType() == CtrlEnvelope.Type.CONNECT) {
            ConnectResponse.Builder connectResponse = DRAgent.ConnectResponse.newBuilder();
            if (response.hasCatalogCRC()) {
                connectResponse.setCatalogCRC(response.getCatalogCRC());
            }
            if (response.hasCatalogSignature()) {
                connectResponse.setCatalogSignature(response.getCatalogSignature());
            }
            if (response.hasProtocolVersion()) {
                connectResponse.setProtocolVersion(response.getProtocolVersion());
            }
            builder.setConnectResponse(connectResponse);
        }

        if (response.getType() == CtrlEnvelope.Type.QUERY) {
            QueryResponse.Builder queryResponse = DRAgent.QueryResponse.newBuilder();
            ClusterInfo.Builder clusterInfo = DRAgent.ClusterInfo.newBuilder();
            // The flat format carries neither a cluster id nor a creation id, so both are filled
            // with -1.
            clusterInfo.setClusterId(-1);
            clusterInfo.setCreationId(-1L);
            if (response.getNodeInfoCount() > 0) {
                clusterInfo.addAllNodeInfo(response.getNodeInfoList());
            }
            if (response.hasGlobalPartitionCount()) {
                clusterInfo.setGlobalPartitionCount(response.getGlobalPartitionCount());
            }
            if (response.getPartitionInfoCount() > 0) {
                clusterInfo.addAllPartitionInfo(response.getPartitionInfoList());
            }
            if (response.hasProtocolVersion()) {
                clusterInfo.setProtocolVersion(response.getProtocolVersion());
            }
            // Exactly one ClusterInfo is added, which is the only count that toResponse unpacks
            // back into flat fields.
            queryResponse.addClusterInfo(clusterInfo);
            builder.setQueryResponse(queryResponse);
        }
        if (response.getType() == CtrlEnvelope.Type.ACK) {
            AckResponse.Builder ackResponse = DRAgent.AckResponse.newBuilder();
            // The flag is copied without a has-check, so an unset end-of-stream flag becomes an
            // explicitly set field holding the getter's default.
            ackResponse.setIsEndOfStream(response.getIsEndOfStream());
            builder.setAckResponse(ackResponse);
        }
        return builder.build();
    }

    /**
     * Flattens the nested sub-messages of a still-open builder into one Response. Each field is
     * copied only when the source reports it as present.
     */
    public static Response toResponse(Builder ctrlResponse) {
        Response.Builder builder = DRAgent.Response.newBuilder();
        builder.setId(ctrlResponse.getId());
        if (ctrlResponse.hasType()) {
            builder.setType(ctrlResponse.getType());
        }
        if (ctrlResponse.hasStatus()) {
            builder.setStatus(ctrlResponse.getStatus());
        }
        if (ctrlResponse.hasFailureCause()) {
            builder.setFailureCause(ctrlResponse.getFailureCause());
        }
        if (ctrlResponse.hasConnectResponse()) {
            ConnectResponse connResponse = ctrlResponse.getConnectResponse();
            if (connResponse.hasCatalogCRC()) {
                builder.setCatalogCRC(connResponse.getCatalogCRC());
            }
            if (connResponse.hasCatalogSignature()) {
                builder.setCatalogSignature(connResponse.getCatalogSignature());
            }
            if (connResponse.hasProtocolVersion()) {
                builder.setProtocolVersion(connResponse.getProtocolVersion());
            }
        }
        if (ctrlResponse.hasQueryResponse()) {
            // The flat format holds a single cluster, so node and partition data are copied only
            // when there is exactly one ClusterInfo; with zero or several, these fields stay
            // empty.
            if (ctrlResponse.getQueryResponse().getClusterInfoCount() == 1) {
                ClusterInfo clusterInfo = ctrlResponse.getQueryResponse().getClusterInfo(0);
                if (clusterInfo.getNodeInfoCount() > 0) {
                    builder.addAllNodeInfo(clusterInfo.getNodeInfoList());
                }
                if (clusterInfo.hasGlobalPartitionCount()) {
                    builder.setGlobalPartitionCount(clusterInfo.getGlobalPartitionCount());
                }
                if (clusterInfo.getPartitionInfoCount() > 0) {
                    builder.addAllPartitionInfo(clusterInfo.getPartitionInfoList());
                }
                // The version is written as 8 rather than copied from the ClusterInfo, whose
                // protocolVersion is not read here.
                builder.setProtocolVersion(8);
            }
        }
        if (ctrlResponse.hasAckResponse()) {
            if (ctrlResponse.getAckResponse().hasIsEndOfStream()) {
                builder.setIsEndOfStream(ctrlResponse.getAckResponse().getIsEndOfStream());
            }
        }
        return builder.build();
    }
}
