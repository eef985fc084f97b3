// Stands in for the host server's compression helpers: gzip, Snappy, and a pool of threads for
// compression work.
package org.galdevo.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.GZIPOutputStream;

import org.voltcore.utils.CoreUtils;
import org.xerial.snappy.Snappy;

public class CompressionService {
    public static byte[] gzipBytes(byte[] in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(in);
        }
        return out.toByteArray();
    }

    public static byte[] gunzipBytes(byte[] in) throws IOException {
        try (GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(in))) {
            return gz.readAllBytes();
        }
    }

    private static final ExecutorService s_executor = Executors.newFixedThreadPool(
            Math.max(1, Runtime.getRuntime().availableProcessors() / 2),
            CoreUtils.getThreadFactory(null, "Compression service thread", 1024 * 256, true, null));

    public static int maxCompressedLength(int uncompressedLength) {
        return Snappy.maxCompressedLength(uncompressedLength);
    }

    /** Uncompresses a direct buffer from its position to its limit. */
    public static byte[] decompressBuffer(java.nio.ByteBuffer compressed) throws IOException {
        assert (compressed.isDirect());
        byte[] out = new byte[Snappy.uncompressedLength(compressed)];
        java.nio.ByteBuffer output = java.nio.ByteBuffer.allocateDirect(out.length);
        Snappy.uncompress(compressed, output);
        output.get(out);
        return out;
    }

    public static <T> Future<T> submitCompressionTask(Callable<T> task) {
        return s_executor.submit(task);
    }
}
