// Stands in for the host server's CSV row decoder: a row's values as one CSV line (RFC 4180
// quoting), time stamps in the given format and zone, VARBINARY as hex or base64, the export
// metadata columns left out if asked.
package org.galdevo.exportclient.decode;

import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.galdevo.VoltType;
import org.galdevo.exportclient.ExportDecoderBase.BinaryEncoding;
import org.galdevo.exportclient.ExportRowSchema;
import org.galdevo.types.TimestampType;
import org.galdevo.utils.Encoder;

public class CSVStringDecoder {
    public static class Builder {
        private String m_dateFormat = "yyyy-MM-dd HH:mm:ss.SSS";
        private TimeZone m_timeZone = TimeZone.getDefault();
        private BinaryEncoding m_binaryEncoding = BinaryEncoding.HEX;
        private boolean m_skipInternalFields = false;

        public Builder dateFormatter(String format) {
            m_dateFormat = format;
            return this;
        }

        public Builder timeZone(TimeZone zone) {
            m_timeZone = zone;
            return this;
        }

        public Builder binaryEncoding(BinaryEncoding encoding) {
            m_binaryEncoding = encoding;
            return this;
        }

        public Builder skipInternalFields(boolean skip) {
            m_skipInternalFields = skip;
            return this;
        }

        public CSVStringDecoder build() {
            SimpleDateFormat format = new SimpleDateFormat(m_dateFormat);
            format.setTimeZone(m_timeZone);
            return new CSVStringDecoder(format, m_binaryEncoding, m_skipInternalFields);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    private final SimpleDateFormat m_dateFormat;
    private final BinaryEncoding m_binaryEncoding;
    private final boolean m_skipInternalFields;

    private CSVStringDecoder(SimpleDateFormat dateFormat, BinaryEncoding binaryEncoding, boolean skipInternalFields) {
        m_dateFormat = dateFormat;
        m_binaryEncoding = binaryEncoding;
        m_skipInternalFields = skipInternalFields;
    }

    /**
     * One CSV line of the values; names tell which are the metadata columns (without names the
     * first values are). The fifth argument is the host's own (null here).
     */
    public String decode(long generation, String tableName, List<VoltType> types, List<String> names,
            Object unused, Object[] values) {
        StringBuilder line = new StringBuilder();
        boolean first = true;
        for (int i = 0; i < values.length; i++) {
            if (m_skipInternalFields && (names.isEmpty() ? i < ExportRowSchema.METADATA_COLUMNS.size()
                    : i < names.size() && i < ExportRowSchema.METADATA_COLUMNS.size()
                            && ExportRowSchema.METADATA_COLUMNS.get(i).equals(names.get(i)))) {
                continue;
            }
            if (!first) {
                line.append(',');
            }
            first = false;
            line.append(field(values[i]));
        }
        return line.toString();
    }

    private String field(Object v) {
        if (v == null) {
            return "";
        }
        String s;
        if (v instanceof byte[]) {
            s = m_binaryEncoding == BinaryEncoding.HEX ? Encoder.hexEncode((byte[]) v)
                    : Base64.getEncoder().encodeToString((byte[]) v);
        } else if (v instanceof TimestampType) {
            synchronized (m_dateFormat) {
                s = m_dateFormat.format(((TimestampType) v).asExactJavaDate());
            }
        } else if (v instanceof Date) {
            synchronized (m_dateFormat) {
                s = m_dateFormat.format((Date) v);
            }
        } else {
            s = v.toString();
        }
        if (s.indexOf(',') >= 0 || s.indexOf('"') >= 0 || s.indexOf('\n') >= 0 || s.indexOf('\r') >= 0) {
            s = '"' + s.replace("\"", "\"\"") + '"';
        }
        return s;
    }
}
