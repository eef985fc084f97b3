// Stands in for the host server's file class: a plain java.io.File.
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
}
