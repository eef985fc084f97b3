// Stands in for the host server's native file advice calls; without the native library no advice
// is given (fadvise succeeds as a no-op) and fallocate is unsupported.
package org.galdevo.utils;

import java.io.FileDescriptor;

public class PosixAdvise {
    public static final int POSIX_FADV_WILLNEED = 3;
    public static final int POSIX_FADV_DONTNEED = 4;
    public static final boolean FALLOCATE_SUPPORTED = false;

    public static long fadvise(FileDescriptor fd, long offset, long length, int advice) {
        return 0;
    }

    /** Nonzero: not done. */
    public static long fallocate(FileDescriptor fd, long offset, long length) {
        return -1;
    }
}
