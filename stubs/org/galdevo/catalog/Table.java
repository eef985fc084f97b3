// Stands in for the host server's catalog table: name, whether it is replicated, whether DR
// replicates it, and its schema signature.
package org.galdevo.catalog;

public class Table {
    private final String m_name;
    private final boolean m_replicated;
    private final boolean m_isdred;
    private final String m_signature;

    public Table(String name, boolean replicated) {
        this(name, replicated, false, "");
    }

    public Table(String name, boolean replicated, boolean isdred, String signature) {
        m_name = name;
        m_replicated = replicated;
        m_isdred = isdred;
        m_signature = signature;
    }

    public String getTypeName() {
        return m_name;
    }

    public boolean getIsreplicated() {
        return m_replicated;
    }

    public boolean getIsdred() {
        return m_isdred;
    }

    /** The column types, one letter each (the host's table signature). */
    public String getSignature() {
        return m_signature;
    }
}
