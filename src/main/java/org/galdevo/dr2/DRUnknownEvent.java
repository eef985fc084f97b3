/*
 * NOT_A_EVENT placeholder that keeps the raw type byte; ordinal() sign-extends it, so bytes above
 * 127 read negative.
 */
package org.galdevo.dr2;

import org.galdevo.jni.ExecutionEngine;

public class DRUnknownEvent extends DREvent
{

    private final byte m_ordinal;

    public DRUnknownEvent(byte ordinal) {
        super(ExecutionEngine.EventType.NOT_A_EVENT);
        m_ordinal = ordinal;
    }

    public int ordinal() {
        return (int) m_ordinal;
    }
}
