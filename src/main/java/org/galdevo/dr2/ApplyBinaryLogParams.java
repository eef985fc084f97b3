/*
 * Unpacks the parameters of a binary-log apply call into named fields, by position from a
 * ParameterSet or an Object array, or from explicit values. Positions 0 to 4 are required;
 * positions 5 and 6 are optional and default to 0 and an empty array.
 */
package org.galdevo.dr2;

import org.galdevo.ParameterSet;

public class ApplyBinaryLogParams {
    public final byte[] partitionKey;

    public final int producerClusterId;
    /**
     * Kept as Object because the positional sources may hold any type there; only the explicit
     * constructor guarantees a long[].
     */
    public final Object logIds;
    public final byte[] tracker;
    public final byte[] log;

    public final byte extraOption;
    public final byte[] extraParameters;

    public ApplyBinaryLogParams(ParameterSet params) {
        partitionKey = (byte[]) params.getParam(0);
        producerClusterId = (Integer) params.getParam(1);
        logIds = params.getParam(2);
        tracker = (byte[]) params.getParam(3);
        log = (byte[]) params.getParam(4);
        // The cast unboxes a Byte, so any other boxed type at position 5 throws
        // ClassCastException.
        extraOption = params.hasParam(5) ? (byte)params.getParam(5) : (byte)0;
        extraParameters = params.hasParam(6) ? (byte[]) params.getParam(6) : new byte[0];
    }

    public ApplyBinaryLogParams(Object[] params) {
        partitionKey = (byte[]) params[0];
        producerClusterId = (Integer) params[1];
        logIds = params[2];
        tracker = (byte[]) params[3];
        log = (byte[]) params[4];
        // Optional positions are detected by array length, so a shorter array gets the defaults
        // rather than an exception.
        extraOption = params.length > 5 ? (byte)params[5] : (byte)0;
        extraParameters = params.length > 6 ? (byte[]) params[6] : new byte[0];
    }

    public ApplyBinaryLogParams(byte[] partitionKey, int producerClusterId, long[] logIds, byte[] tracker, byte[] log) {
        this.partitionKey = partitionKey;
        this.producerClusterId = producerClusterId;
        this.logIds = logIds;
        this.tracker = tracker;
        this.log = log;
        extraOption = 0;
        extraParameters = new byte[0];
    }
}
