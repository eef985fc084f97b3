// Stands in for the host server's incoming byte stream of a connection (used as a type only).
package org.voltcore.network;

public class NIOReadStream {
}
