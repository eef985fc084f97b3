// Stands in for the host server's compression service: Snappy, and a pool of threads for
// compression work.
package org.galdevo.utils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.voltcore.utils.CoreUtils;
import org.xerial.snappy.Snappy;

public class CompressionService {
    private static final ExecutorService s_executor = Executors.newFixedThreadPool(
            Math.max(1, Runtime.getRuntime().availableProcessors() / 2),
            CoreUtils.getThreadFactory(null, "Compression service thread", 1024 * 256, true, null));

    public static int maxCompressedLength(int uncompressedLength) {
        return Snappy.maxCompressedLength(uncompressedLength);
    }

    /** Uncompresses a direct buffer from its position to its limit. */
    public static byte[] decompressBuffer(ByteBuffer compressed) throws IOException {
        assert (compressed.isDirect());
        byte[] out = new byte[Snappy.uncompressedLength(compressed)];
        ByteBuffer output = ByteBuffer.allocateDirect(out.length);
        Snappy.uncompress(compressed, output);
        output.get(out);
        return out;
    }

    public static <T> Future<T> submitCompressionTask(Callable<T> task) {
        return s_executor.submit(task);
    }
}
