/*
 * Holds one partition's fault record (the writer's HSId, the set of surviving HSIds, the partition
 * id, an spHandle and an expected entry count) and turns it into and back from a UTF-8 JSON
 * payload. serializePayload builds the JSON that LogEntryImpl's getAsBuffer and writeExternal wrap
 * with the header and CRC. createFromJSON reverses it when readExternal meets an IV2FAULT or
 * MASTERMODE entry. toString shows the same JSON.
 */
package org.galdevo;

import com.google_voltpatches.common.collect.ImmutableSet;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json_voltpatches.JSONArray;
import org.json_voltpatches.JSONException;
import org.json_voltpatches.JSONObject;
import org.json_voltpatches.JSONStringer;
import org.voltcore.utils.CoreUtils;

/**
 * Iv2FaultLogEntry records the surviving initiators of a partition after a fault.
 */
public class Iv2FaultLogEntry extends LogEntryImpl
{
    final long m_writerHSId;
    final ImmutableSet<Long> m_survivorHSIds;
    final int m_pid;
    final long m_spHandle;
    /**
     * Count of entries the file holding this entry must contain; it is the only field that can
     * change after construction.
     */
    int m_expectedEntries;

    public Iv2FaultLogEntry(long lsn, long writerHSId, Set<Long> survivorHSId,
            int partitionId, long spHandle) {
        this(lsn, writerHSId, survivorHSId, partitionId, spHandle, LogEntryType.IV2FAULT);
    }

    /**
     * Constructors
     */
    public Iv2FaultLogEntry(long lsn, long writerHSId, Set<Long> survivorHSId,
            int partitionId, long spHandle, LogEntryType entryType) {
        super(entryType, lsn);
        m_writerHSId = writerHSId;
        // The survivors are kept in an immutable set, so later changes to the caller's set do not
        // reach this entry.
        m_survivorHSIds = ImmutableSet.copyOf(survivorHSId);
        m_pid = partitionId;
        m_spHandle = spHandle;
        // -1 means the count is not known yet; createFromJSON and the persist path overwrite it.
        m_expectedEntries = -1;
    }
    /**
     * Set expected total
     */
    void setExpectedTotal(int value) {
        // This does not clear a cached payload, so a caller that changes the count must also null
        // payload, or the old count is written out.
        m_expectedEntries = value;
    }

    int getExpectedTotal() {
        return m_expectedEntries;
    }

    /**
    * Get the host id of the fault log entry generator
    */
    public int getFaultLogHostId() {
        return CoreUtils.getHostIdFromHSId(m_writerHSId);
    }

    /**
     * json serialization
     */

    @Override
    byte[] serializePayload() throws IOException {
        JSONStringer stringer = new JSONStringer();
        try {
            stringer.object();
            // These key names must match the ones createFromJSON reads back, or reading a written
            // entry fails with a JSONException.
            stringer.key("expectedentries").value(m_expectedEntries);
            stringer.key("writerhsid").value(m_writerHSId);
            stringer.key("survivorhsid").array();
            for (Iterator<Long> iterator = m_survivorHSIds.iterator(); iterator.hasNext(); ) {
                long survivor = iterator.next();
                stringer.value(survivor);
            }
            stringer.endArray();
            stringer.key("pid").value(m_pid);
            stringer.key("sphandle").value(m_spHandle);
            stringer.endObject();
            return stringer.toString().getBytes("UTF-8");
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * json deserialization
     */
    static Iv2FaultLogEntry createFromJSON(long lsn, byte[] jsonBytes, int offset, int len)
        throws UnsupportedEncodingException, JSONException
    {
        return createFromJSON(lsn, jsonBytes, offset, len, LogEntryType.IV2FAULT);
    }
    /**
     * json deserialization
     */
    static Iv2FaultLogEntry createFromJSON(long lsn, byte[] jsonBytes, int offset, int len,
            LogEntryType type)
        throws UnsupportedEncodingException, JSONException
    {
        // offset and len let the caller decode a slice of a larger buffer without copying it
        // first.
        String jsonString = new String( jsonBytes, offset, len, "UTF-8");
        JSONObject jsEntry = new JSONObject(jsonString);
        JSONArray jsSurvivors = jsEntry.getJSONArray("survivorhsid");
        Set<Long> survivors = new HashSet<Long>();
        for (int i = 0; i < jsSurvivors.length(); i++) {
            survivors.add(jsSurvivors.getLong(i));
        }
        Iv2FaultLogEntry tmp = new Iv2FaultLogEntry(
                lsn, jsEntry.getLong("writerhsid"), survivors,
                jsEntry.getInt("pid"), jsEntry.getLong("sphandle"),
                type);
        // The constructor always sets the count to -1, so the stored value is restored afterwards.
        tmp.setExpectedTotal(jsEntry.getInt("expectedentries"));
        return tmp;
    }

    @Override
    public String toString()
    {
        try {
            // A failed serialization gives back a fixed message instead of throwing.
            return new String(serializePayload(),"UTF-8");
        } catch (IOException e)
        {
            e.printStackTrace();
            return "Invalid Iv2FaultLogEntry";
        }
    }
}
