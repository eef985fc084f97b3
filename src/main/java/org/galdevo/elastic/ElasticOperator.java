package org.galdevo.elastic;

import java.util.Collection;

/** Runs an elastic operation on the leader of the elastic coordinators. */
public interface ElasticOperator<I extends ElasticOperationInfo> {
    ElasticCoordinatorState.Operation getOperation();

    void start();

    void reset();

    void hostsFailed(Collection<Integer> failedHostIds);

    void handleOperationInfoChange(I info);
}
