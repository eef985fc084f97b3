// Stands in for the host server's snapshot helpers. This host has no engine to save tables from:
// a requested native snapshot is refused (a FAILURE result row naming why), so no snapshot files
// are made. Snapshot files are named <nonce>.jar, <nonce>-<host>.digest and
// <nonce>-<table>-<host>.vpt; a digest is JSON.
package org.galdevo.sysprocs.saverestore;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json_voltpatches.JSONObject;
import org.voltcore.logging.VoltLogger;
import org.galdevo.ClientResponseImpl;
import org.galdevo.SnapshotFormat;
import org.galdevo.SnapshotTableInfo;
import org.galdevo.VoltTable;
import org.galdevo.VoltType;
import org.galdevo.catalog.Database;
import org.galdevo.catalog.Table;
import org.galdevo.client.ClientResponse;

public class SnapshotUtil {
    public interface SnapshotResponseHandler {
        void handleResponse(ClientResponse resp);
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

    public static String makeSnapshotRequest(SnapshotRequestConfig config) {
        return config.toJSON().toString();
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
        VoltTable result = new VoltTable(new VoltTable.ColumnInfo("HOST_ID", VoltType.INTEGER),
                new VoltTable.ColumnInfo("RESULT", VoltType.STRING), new VoltTable.ColumnInfo("ERR_MSG", VoltType.STRING));
        result.addRow(0, "FAILURE", "No engine on this host to save " + format + " snapshot " + nonce + " of " + data);
        handler.handleResponse(new ClientResponseImpl(ClientResponse.SUCCESS, new VoltTable[] { result }, null));
    }

    /** Reads a digest; a file that is no JSON object is refused. */
    public static JSONObject CRCCheck(File f, VoltLogger log) throws IOException {
        String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        try {
            return new JSONObject(text);
        } catch (RuntimeException e) {
            log.warn("Snapshot digest " + f + " is corrupt");
            throw new IOException("Corrupt snapshot digest " + f, e);
        }
    }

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
