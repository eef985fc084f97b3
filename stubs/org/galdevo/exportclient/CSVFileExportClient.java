// Stands in for the export clients the host ships: each row a decoder is handed goes as one CSV
// line (its user columns, after the export metadata columns) to <outdir>/<stream>_<partition>.csv,
// outdir being the connector property "outdir". Coordinated (not run everywhere).
package org.galdevo.exportclient;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.Properties;

import org.galdevo.export.AdvertisedDataSource;

public class CSVFileExportClient extends ExportClientBase {
    private File m_outdir;

    @Override
    public void configure(Properties config) throws Exception {
        String outdir = config.getProperty("outdir");
        if (outdir == null || outdir.isEmpty()) {
            throw new IllegalArgumentException("CSVFileExportClient needs the property outdir");
        }
        m_outdir = new File(outdir);
        if (!m_outdir.isDirectory() && !m_outdir.mkdirs()) {
            throw new IOException("Cannot make the folder " + m_outdir);
        }
    }

    @Override
    public ExportDecoderBase constructExportDecoder(AdvertisedDataSource source) {
        return new ExportDecoderBase(source) {
            private final File m_file = new File(m_outdir, source.tableName + "_" + source.partitionId + ".csv");
            private Writer m_out;

            @Override
            public boolean processRow(ExportRow row) throws RestartBlockException {
                try {
                    if (m_out == null) {
                        m_out = new FileWriter(m_file, true);
                    }
                    StringBuilder line = new StringBuilder();
                    for (int i = ExportRowSchema.METADATA_COLUMNS.size(); i < row.values.length; i++) {
                        if (line.length() > 0 || i > ExportRowSchema.METADATA_COLUMNS.size()) {
                            line.append(',');
                        }
                        Object v = row.values[i];
                        if (v instanceof String) {
                            line.append('"').append(((String) v).replace("\"", "\"\"")).append('"');
                        } else if (v != null) {
                            line.append(v);
                        }
                    }
                    m_out.write(line.append('\n').toString());
                    return true;
                } catch (IOException e) {
                    throw new RestartBlockException("Writing " + m_file + " failed", e, true);
                }
            }

            @Override
            public void onBlockCompletion(ExportRow row) throws RestartBlockException {
                try {
                    if (m_out != null) {
                        m_out.flush();
                    }
                } catch (IOException e) {
                    throw new RestartBlockException("Writing " + m_file + " failed", e, true);
                }
            }

            @Override
            public void sourceNoLongerAdvertised(AdvertisedDataSource source) {
                try {
                    if (m_out != null) {
                        m_out.close();
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        };
    }
}
