// Stands in for the host server's buffer pool: a container around a pooled buffer, given back
// with discard().
package org.voltcore.utils;

public class DBBPool {
    public abstract static class BBContainer {
        public abstract void discard();
    }
}
