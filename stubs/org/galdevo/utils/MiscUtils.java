// Stands in for the host server's utilities: this host is the edition that loads the add-on modules.
package org.galdevo.utils;

public class MiscUtils {
    public static boolean isPro() {
        return true;
    }
}
