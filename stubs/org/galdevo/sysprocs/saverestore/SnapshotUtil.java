// Stands in for the host server's snapshot helpers. A NATIVE snapshot (DR's sync snapshot) saves
// the requested tables from the execution engine's in-memory DR tables, under the engine's lock so
// rows and DR positions agree: per table <nonce>-<table>-host_0.vpt in the form TableSaveFile reads
// (chunks of at most CHUNK_BYTES of rows, each tagged with its partition, 16383 for a replicated
// table; a chunk is a table of one VARBINARY column ROW, each row as the binary log carries it),
// and <nonce>-host_0.digest with each partition's DR tuple stream position
// (drTupleStreamStateInfo); then the handler gets a success response and the completion monitor's
// interests are told, with every partition's transaction id and the sites' applied DR trackers.
// Other requested snapshots run at once: an INDEX snapshot has no index to build on the in-memory
// engine; a STREAM snapshot sends each stream's sink the end of its stream (RejoinMessage
// SNAPSHOT_FINISHED, the replicated tables here hold no rows). Then the handler gets a success
// response and watchers of the nonce are told.
package org.galdevo.sysprocs.saverestore;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import com.google_voltpatches.common.util.concurrent.ListenableFuture;
import com.google_voltpatches.common.util.concurrent.SettableFuture;

import org.json_voltpatches.JSONArray;
import org.json_voltpatches.JSONObject;
import org.galdevo.ClientResponseImpl;
import org.galdevo.DRConsumerDrIdTracker;
import org.galdevo.GaldeVo;
import org.galdevo.SnapshotCompletionInterest.SnapshotCompletionEvent;
import org.galdevo.SnapshotFormat;
import org.galdevo.SnapshotTableInfo;
import org.galdevo.VoltTable;
import org.galdevo.VoltType;
import org.galdevo.catalog.Database;
import org.galdevo.catalog.Table;
import org.galdevo.iv2.MpInitiator;
import org.galdevo.jni.ExecutionEngine;
import org.galdevo.client.ClientResponse;
import org.galdevo.messaging.RejoinMessage;

public class SnapshotUtil {
    public interface SnapshotResponseHandler {
        void handleResponse(ClientResponse resp);
    }

    private static final Map<String, SettableFuture<SnapshotCompletionEvent>> s_watches = new ConcurrentHashMap<>();

    public static String makeSnapshotNonce(String type, long id) {
        return type + "_" + id + "_" + System.currentTimeMillis();
    }

    public static List<SnapshotTableInfo> getTablesToSave(Database db, Predicate<Table> filter, boolean includeViews) {
        List<SnapshotTableInfo> tables = new ArrayList<>();
        for (Table t : db.getTables()) {
            if (filter.test(t)) {
                tables.add(new SnapshotTableInfo(t.getTypeName()));
            }
        }
        return tables;
    }

    public static List<SnapshotTableInfo> getPartitionedNormalTablesToSave(Database db) {
        return getTablesToSave(db, t -> !t.getIsreplicated(), false);
    }

    public static String makeSnapshotRequest(SnapshotRequestConfig config) {
        return config.toJSON().toString();
    }

    public static ListenableFuture<SnapshotCompletionEvent> watchSnapshot(String nonce) {
        return s_watches.computeIfAbsent(nonce, n -> SettableFuture.create());
    }

    public static boolean didSnapshotRequestSucceed(VoltTable[] results) {
        if (results == null || results.length == 0) {
            return false;
        }
        results[0].resetRowPosition();
        while (results[0].advanceRow()) {
            if (!"SUCCESS".equals(results[0].getString("RESULT"))) {
                return false;
            }
        }
        results[0].resetRowPosition();
        return true;
    }

    public static void requestSnapshot(long clientHandle, String path, String nonce, boolean blocking,
            SnapshotFormat format, SnapshotPathType pathType, String data, SnapshotResponseHandler handler,
            boolean notifyChanges) {
        if (format == SnapshotFormat.NATIVE) {
            Map<Integer, Long> partitionTxnIds;
            try {
                partitionTxnIds = saveNativeSnapshot(path, nonce, new JSONObject(data));
            } catch (IOException e) {
                VoltTable refused = new VoltTable(new VoltTable.ColumnInfo("HOST_ID", VoltType.INTEGER),
                        new VoltTable.ColumnInfo("RESULT", VoltType.STRING), new VoltTable.ColumnInfo("ERR_MSG", VoltType.STRING));
                refused.addRow(0, "FAILURE", "Snapshot " + nonce + " could not be saved: " + e);
                handler.handleResponse(new ClientResponseImpl(ClientResponse.SUCCESS, new VoltTable[] { refused }, null));
                return;
            }
            VoltTable result = new VoltTable(new VoltTable.ColumnInfo("HOST_ID", VoltType.INTEGER),
                    new VoltTable.ColumnInfo("RESULT", VoltType.STRING), new VoltTable.ColumnInfo("ERR_MSG", VoltType.STRING));
            result.addRow(0, "SUCCESS", "");
            handler.handleResponse(new ClientResponseImpl(ClientResponse.SUCCESS, (byte) 0, "SUCCESS",
                    new VoltTable[] { result }, null));
            SnapshotCompletionEvent event = new SnapshotCompletionEvent(nonce, partitionTxnIds, true);
            ExecutionEngine engine = GaldeVo.instance().getClientInterface().getExecutionEngine();
            synchronized (engine) {
                engine.getAppliedTrackers().forEach((site, clusters) -> {
                    Map<Integer, Map<Integer, DRConsumerDrIdTracker.DRSiteDrIdTracker>> siteTrackers = new TreeMap<>();
                    clusters.forEach((cluster, partitions) -> partitions.forEach((pid, tracker) -> {
                        DRConsumerDrIdTracker.DRSiteDrIdTracker siteTracker = DRConsumerDrIdTracker.createSiteTracker(-1,
                                tracker.getFirstDrId(), tracker.getLastSpUniqueId(), tracker.getLastMpUniqueId(), pid);
                        siteTracker.mergeTracker(tracker);
                        siteTrackers.computeIfAbsent(cluster, c -> new TreeMap<>()).put(pid, siteTracker);
                    }));
                    event.drMixedClusterSizeConsumerState.put(site, siteTrackers);
                });
            }
            GaldeVo.instance().getSnapshotCompletionMonitor().snapshotCompleted(event);
            return;
        }
        if (format == SnapshotFormat.STREAM) {
            JSONArray streams = new JSONObject(data).getJSONArray("streams");
            for (int i = 0; i < streams.length(); i++) {
                JSONArray pairs = streams.getJSONObject(i).getJSONArray("streamPairs");
                for (int j = 0; j < pairs.length(); j++) {
                    JSONObject pair = pairs.getJSONObject(j);
                    GaldeVo.instance().getHostMessenger().send(pair.getLong("sink"),
                            new RejoinMessage(pair.getLong("source"), RejoinMessage.Type.SNAPSHOT_FINISHED));
                }
            }
        }
        VoltTable result = new VoltTable(new VoltTable.ColumnInfo("HOST_ID", VoltType.INTEGER),
                new VoltTable.ColumnInfo("RESULT", VoltType.STRING), new VoltTable.ColumnInfo("ERR_MSG", VoltType.STRING));
        result.addRow(0, "SUCCESS", "");
        handler.handleResponse(new ClientResponseImpl(ClientResponse.SUCCESS, (byte) 0, "SUCCESS",
                new VoltTable[] { result }, null));
        watchSnapshot(nonce);
        s_watches.remove(nonce).set(new SnapshotCompletionEvent(nonce, true));
    }

    /** Reads a digest (JSON); a file that is no JSON object is refused. */
    public static JSONObject CRCCheck(java.io.File f, org.voltcore.logging.VoltLogger log) throws java.io.IOException {
        // The whole file is parsed as JSON and no checksum is checked, whereas the host server's
        // digest is preceded by a CRC that CRCCheck verifies before it parses the rest.
        String text = new String(java.nio.file.Files.readAllBytes(f.toPath()), java.nio.charset.StandardCharsets.UTF_8);
        try {
            return new JSONObject(text);
        } catch (RuntimeException e) {
            log.warn("Snapshot digest " + f + " is corrupt");
            throw new java.io.IOException("Corrupt snapshot digest " + f, e);
        }
    }

    /** Files are <nonce>.jar, <nonce>-<host>.digest and <nonce>-<table>-<host>.vpt. */
    public static String parseNonceFromSnapshotFilename(String filename) {
        if (filename.endsWith(".jar")) {
            return filename.substring(0, filename.length() - ".jar".length());
        }
        if (filename.endsWith(".digest") || filename.endsWith(".vpt")) {
            int dash = filename.indexOf('-');
            return dash < 0 ? null : filename.substring(0, dash);
        }
        return null;
    }

    /** Bytes of rows in one chunk of a .vpt file. */
    public static final int CHUNK_BYTES = 64 * 1024;

    /** Writes the NATIVE snapshot's files; returns each partition's snapshot transaction id. */
    private static Map<Integer, Long> saveNativeSnapshot(String path, String nonce, JSONObject request) throws IOException {
        new File(path).mkdirs();
        ExecutionEngine engine = GaldeVo.instance().getClientInterface().getExecutionEngine();
        List<Integer> partitions = new ArrayList<>();
        for (int p = 0; p < GaldeVo.instance().getCartographer().getPartitionCount(); p++) {
            partitions.add(p);
        }
        partitions.add(MpInitiator.MP_INIT_PID);
        Map<String, Map<Integer, List<byte[]>>> rows;
        JSONObject streamState = new JSONObject();
        // The wall-clock time in milliseconds serves as the transaction id in every .vpt header,
        // in the digest and in every partition's entry of the returned map, whereas the host
        // server records ids taken from the transactions that made the snapshot.
        long txnId = System.currentTimeMillis();
        synchronized (engine) {
            rows = engine.getDRTables();
            for (int p : partitions) {
                long[] state = engine.getDRTupleStreamState(p);
                streamState.put(Integer.toString(p), new JSONObject().put("sequenceNumber", state[0])
                        .put("spUniqueId", state[1]).put("mpUniqueId", state[2]));
            }
        }
        JSONArray tables = request.getJSONArray("tables");
        for (int i = 0; i < tables.length(); i++) {
            String name = tables.getString(i);
            Table table = GaldeVo.instance().getCatalogContext().tables.get(name);
            JSONObject header = new JSONObject().put("tableName", name).put("isReplicated", table.getIsreplicated())
                    .put("txnId", txnId).put("completed", true);
            try (DataOutputStream out = new DataOutputStream(
                    new FileOutputStream(new File(path, nonce + "-" + name + "-host_0.vpt")))) {
                byte[] headerBytes = header.toString().getBytes(StandardCharsets.UTF_8);
                out.writeInt(headerBytes.length);
                out.write(headerBytes);
                for (Map.Entry<Integer, List<byte[]>> part : rows.getOrDefault(name, new TreeMap<>()).entrySet()) {
                    VoltTable chunk = null;
                    int chunkBytes = 0;
                    for (byte[] row : part.getValue()) {
                        if (chunk == null) {
                            chunk = new VoltTable(new VoltTable.ColumnInfo("ROW", VoltType.VARBINARY));
                            chunkBytes = 0;
                        }
                        chunk.addRow((Object) row);
                        chunkBytes += row.length;
                        if (chunkBytes >= CHUNK_BYTES) {
                            writeChunk(out, part.getKey(), chunk);
                            chunk = null;
                        }
                    }
                    if (chunk != null) {
                        writeChunk(out, part.getKey(), chunk);
                    }
                }
            }
        }
        try (FileOutputStream out = new FileOutputStream(new File(path, nonce + "-host_0.digest"))) {
            out.write(new JSONObject().put("txnId", txnId).put("drTupleStreamStateInfo", streamState)
                    .toString().getBytes(StandardCharsets.UTF_8));
        }
        Map<Integer, Long> partitionTxnIds = new TreeMap<>();
        for (int p : partitions) {
            partitionTxnIds.put(p, txnId);
        }
        return partitionTxnIds;
    }

    private static void writeChunk(DataOutputStream out, int partitionId, VoltTable chunk) throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(chunk.getSerializedSize());
        chunk.flattenToBuffer(buf);
        out.writeInt(partitionId);
        out.writeInt(buf.position());
        out.write(buf.array(), 0, buf.position());
    }
}
