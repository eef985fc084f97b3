// Stands in for the host server's per-segment export metadata: the stream's schema at a catalog
// generation, its topic encoding and key columns.
package org.galdevo.exportclient;

import java.util.ArrayList;
import java.util.List;

import org.galdevo.catalog.Table;
import org.galdevo.serdes.EncodeFormat;

public class PersistedMetadata {
    private final ExportRowSchema m_schema;
    private final EncodeFormat m_format;
    private final List<String> m_keyColumns;

    public PersistedMetadata(ExportRowSchema schema, EncodeFormat format, List<String> keyColumns) {
        m_schema = schema;
        m_format = format;
        m_keyColumns = keyColumns;
    }

    public PersistedMetadata(Table table, int partitionId, long initialGenerationId, long generationId) {
        List<String> names = new ArrayList<>(ExportRowSchema.METADATA_COLUMNS);
        names.addAll(table.getColumnNames());
        m_schema = new ExportRowSchema(table.getTypeName(), partitionId, initialGenerationId, generationId, names);
        m_format = EncodeFormat.CSV;
        m_keyColumns = new ArrayList<>();
    }

    public ExportRowSchema getSchema() { return m_schema; }

    public EncodeFormat getEncodingFormat() { return m_format; }

    public List<String> getKeyColumns() { return m_keyColumns; }
}
