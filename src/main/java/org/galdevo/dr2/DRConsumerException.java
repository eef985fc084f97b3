/*
 * Checked exception for consumer-side failures that can hide its stack trace: built with suppress
 * set true, all three printStackTrace overloads print nothing, while the message and any cause
 * stay readable.
 */
package org.galdevo.dr2;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Exception type for failures at the Consumer
 */
public class DRConsumerException extends Exception {
    private static final long serialVersionUID = 1L;
    /**
     * Only the two constructors taking a suppress flag change this; the others leave stack traces
     * printed.
     */
    private boolean m_suppressStack = false;

    public DRConsumerException(String msg) {
        super(msg);
    }

    public DRConsumerException(String msg, boolean suppress) {
        this(msg);
        m_suppressStack = suppress;
    }

    public DRConsumerException(String msg, Throwable t) {
        super(msg, t);
    }

    public DRConsumerException(String msg, Throwable t, boolean suppress) {
        this(msg, t);
        m_suppressStack = suppress;
    }

    @Override
    public void printStackTrace() {
        if (!m_suppressStack) {
            super.printStackTrace();
        }
    }

    @Override
    public void printStackTrace(PrintStream ps) {
        if (!m_suppressStack) {
            super.printStackTrace(ps);
        }
    }

    @Override
    public void printStackTrace(PrintWriter pw) {
        if (!m_suppressStack) {
            super.printStackTrace(pw);
        }
    }
}
