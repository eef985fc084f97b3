// Stands in for the host server's export decoder contract: rows of one stream partition, block by
// block.
package org.galdevo.exportclient;

import org.galdevo.export.AdvertisedDataSource;

public abstract class ExportDecoderBase {
    public static class RestartBlockException extends Exception {
        private static final long serialVersionUID = 1L;
        public final boolean requestBackoff;

        public RestartBlockException(String message, Throwable cause, boolean requestBackoff) {
            super(message, cause);
            this.requestBackoff = requestBackoff;
        }
    }

    protected final AdvertisedDataSource m_source;
    private ExportRowSchema m_schema;
    private volatile boolean m_paused;

    protected ExportDecoderBase(AdvertisedDataSource source) {
        m_source = source;
    }

    public ExportRowSchema getExportRowSchema() { return m_schema; }

    public void setExportRowSchema(ExportRowSchema schema) { m_schema = schema; }

    public void pause() { m_paused = true; }

    public void resume() { m_paused = false; }

    public void onBlockStart(ExportRow row) throws RestartBlockException {}

    public abstract boolean processRow(ExportRow row) throws RestartBlockException;

    public void onBlockCompletion(ExportRow row) throws RestartBlockException {}

    public abstract void sourceNoLongerAdvertised(AdvertisedDataSource source);

    /** How VARBINARY values are written as text. */
    public enum BinaryEncoding { HEX, BASE64 }
}
