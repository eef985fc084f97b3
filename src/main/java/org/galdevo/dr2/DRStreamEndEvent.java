/*
 * Event carrying only the DR_STREAM_END type, with no payload.
 */
package org.galdevo.dr2;

import org.galdevo.jni.ExecutionEngine;

public class DRStreamEndEvent extends DREvent
{
    public DRStreamEndEvent()
    {
        super(ExecutionEngine.EventType.DR_STREAM_END);
    }
}
