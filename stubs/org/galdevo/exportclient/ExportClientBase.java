// Stands in for the host server's export client contract: configured from its connector's
// properties, it makes one decoder per advertised stream partition.
package org.galdevo.exportclient;

import java.util.Properties;

import org.galdevo.export.AdvertisedDataSource;

public abstract class ExportClientBase {
    public enum DecodingPolicy { BY_PARTITION_TABLE, BY_TABLE }

    protected String m_targetName;
    protected boolean m_runEverywhere = false;

    public abstract void configure(Properties config) throws Exception;

    public abstract ExportDecoderBase constructExportDecoder(AdvertisedDataSource source);

    public void setTargetName(String targetName) { m_targetName = targetName; }

    public boolean isRunEverywhere() { return m_runEverywhere; }

    public DecodingPolicy getDecodingPolicy() { return DecodingPolicy.BY_PARTITION_TABLE; }

    public void shutdown() {}
}
