// Stands in for the host server's catalog table: name, whether it is replicated, whether DR
// replicates it, its schema signature, its columns, table type and topic settings.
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

    private final java.util.List<String> m_columnNames = new java.util.ArrayList<>();
    private int m_tabletype;
    private boolean m_istopic;
    private String m_topicprofile = "";
    private String m_topicallowedrolenames = "";

    /** The user columns, in order. */
    public java.util.List<String> getColumnNames() {
        return m_columnNames;
    }

    /** A TableType value. */
    public int getTabletype() {
        return m_tabletype;
    }

    public void setTabletype(int tabletype) {
        m_tabletype = tabletype;
    }

    public boolean getIstopic() {
        return m_istopic;
    }

    public void setIstopic(boolean istopic) {
        m_istopic = istopic;
    }

    public String getTopicprofile() {
        return m_topicprofile;
    }

    public String getTopicallowedrolenames() {
        return m_topicallowedrolenames;
    }
}
