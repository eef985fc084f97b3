// Stands in for the host server's snapshot helpers. A NATIVE snapshot (DR's sync snapshot) is
// refused: there is no engine to save tables from. Other requested snapshots run at once: an INDEX
// snapshot has no index to build on the in-memory engine; a STREAM snapshot sends each stream's
// sink the end of its stream (RejoinMessage SNAPSHOT_FINISHED, the replicated tables here hold no
// rows). Then the handler gets a success response and watchers of the nonce are told.
package org.galdevo.sysprocs.saverestore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import com.google_voltpatches.common.util.concurrent.ListenableFuture;
import com.google_voltpatches.common.util.concurrent.SettableFuture;

import org.json_voltpatches.JSONArray;
import org.json_voltpatches.JSONObject;
import org.galdevo.ClientResponseImpl;
import org.galdevo.GaldeVo;
import org.galdevo.SnapshotCompletionInterest.SnapshotCompletionEvent;
import org.galdevo.SnapshotFormat;
import org.galdevo.SnapshotTableInfo;
import org.galdevo.VoltTable;
import org.galdevo.VoltType;
import org.galdevo.catalog.Database;
import org.galdevo.catalog.Table;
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
            VoltTable refused = new VoltTable(new VoltTable.ColumnInfo("HOST_ID", VoltType.INTEGER),
                    new VoltTable.ColumnInfo("RESULT", VoltType.STRING), new VoltTable.ColumnInfo("ERR_MSG", VoltType.STRING));
            refused.addRow(0, "FAILURE", "No engine on this host to save snapshot " + nonce + " of " + data);
            handler.handleResponse(new ClientResponseImpl(ClientResponse.SUCCESS, new VoltTable[] { refused }, null));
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
}
