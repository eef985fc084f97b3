// Stands in for the host server's file class: a plain java.io.File, and recursive delete.
package org.galdevo.utils;

import java.io.File;

public class VoltFile extends File {
    private static final long serialVersionUID = 1L;

    public VoltFile(String pathname) {
        super(pathname);
    }

    public VoltFile(File parent, String child) {
        super(parent, child);
    }

    /** Deletes the file, or the folder with everything in it. */
    public static void recursivelyDelete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                recursivelyDelete(child);
            }
        }
        file.delete();
    }

    /** Deletes what file holds, and file itself if deleteRoot. */
    public static void recursivelyDelete(File file, boolean deleteRoot) throws java.io.IOException {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                recursivelyDelete(child);
            }
        }
        if (deleteRoot) {
            file.delete();
        }
    }
}
