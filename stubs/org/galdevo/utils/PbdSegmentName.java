// Stands in for the host server's segment file names: <nonce>_<segment id>.pbd; the nonce may
// itself hold '_', so the id is parsed from the right.
package org.galdevo.utils;

import java.io.File;

import org.voltcore.logging.VoltLogger;

public class PbdSegmentName {
    public enum Result { OK, NOT_PBD, INVALID_NAME }

    public static final String EXTENSION = ".pbd";

    public final Result m_result;
    /** The deque's nonce, or null when the file is no segment. */
    public final String m_nonce;
    public final long m_id;
    public final File m_file;

    private PbdSegmentName(Result result, String nonce, long id, File file) {
        m_result = result;
        m_nonce = nonce;
        m_id = id;
        m_file = file;
    }

    public static String createName(String nonce, long id) {
        return String.format("%s_%010d%s", nonce, id, EXTENSION);
    }

    public static PbdSegmentName parseFile(VoltLogger log, File file) {
        String name = file.getName();
        if (!name.endsWith(EXTENSION) || file.isDirectory()) {
            if (log != null && log.isTraceEnabled()) {
                log.trace("Not a segment file: " + file);
            }
            return new PbdSegmentName(Result.NOT_PBD, null, -1, file);
        }
        String base = name.substring(0, name.length() - EXTENSION.length());
        int sep = base.lastIndexOf('_');
        try {
            if (sep <= 0) {
                throw new NumberFormatException(name);
            }
            return new PbdSegmentName(Result.OK, base.substring(0, sep), Long.parseLong(base.substring(sep + 1)), file);
        } catch (NumberFormatException e) {
            if (log != null) {
                log.warn("Invalid segment file name " + file);
            }
            return new PbdSegmentName(Result.INVALID_NAME, null, -1, file);
        }
    }
}
