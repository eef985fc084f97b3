// Stands in for the host server's advertised export source: a stream and one of its partitions.
package org.galdevo.export;

public class AdvertisedDataSource {
    public final int partitionId;
    public final String tableName;

    public AdvertisedDataSource(int partitionId, String tableName) {
        this.partitionId = partitionId;
        this.tableName = tableName;
    }

    @Override
    public String toString() {
        return tableName + ":" + partitionId;
    }
}
