// Stands in for the host server's native library loader; this build has no native library, so
// nothing is loaded and callers fall back to plain Java.
package org.galdevo;

public class NativeLibraryLoader {
    public static boolean loadGaldeVo() {
        return false;
    }

    public static boolean loadGaldeVo(boolean mustSucceed) {
        return false;
    }
}
