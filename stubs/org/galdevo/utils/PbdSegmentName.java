// Stands in for the host server's binary deque segment file names: <nonce>_<segment id>.pbd.
package org.galdevo.utils;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.voltcore.logging.VoltLogger;

public class PbdSegmentName {
    private static final Pattern NAME = Pattern.compile("(.+)_(\\d+)\\.pbd");

    /** The deque's nonce, or null when the file is no segment. */
    public final String m_nonce;
    public final long m_id;
    public final File m_file;

    private PbdSegmentName(File file, String nonce, long id) {
        m_file = file;
        m_nonce = nonce;
        m_id = id;
    }

    public static String createName(String nonce, long id) {
        return nonce + "_" + id + ".pbd";
    }

    public static PbdSegmentName parseFile(VoltLogger log, File file) {
        Matcher m = NAME.matcher(file.getName());
        if (!file.isFile() || !m.matches()) {
            if (log != null && log.isTraceEnabled()) {
                log.trace("Not a segment file: " + file);
            }
            return new PbdSegmentName(file, null, -1);
        }
        return new PbdSegmentName(file, m.group(1), Long.parseLong(m.group(2)));
    }
}
