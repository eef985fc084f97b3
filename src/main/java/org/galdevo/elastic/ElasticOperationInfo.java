package org.galdevo.elastic;

import org.json_voltpatches.JSONException;
import org.json_voltpatches.JSONObject;
import org.json_voltpatches.JSONWriter;

/** The persisted record of the elastic operation in progress (or of none). */
public interface ElasticOperationInfo {
    void toJson(JSONWriter jsonWriter) throws JSONException;

    ElasticCoordinatorState.Operation getOperation();

    ElasticOperator<?> createOperator(ElasticCoordinator coordinator);

    JSONObject getResumeMetadata() throws JSONException;

    String getMessage();

    /** Whether partitions may be removed now. */
    default boolean canRemovePartitions() {
        return true;
    }

    /** @return info moved out of its failed state, or null when there is nothing to reset */
    default ElasticOperationInfo resetFailedOperation() {
        return null;
    }
}
