// Stands in for the host server's TLS handshake on a socket channel. This host has no TLS: the
// handshake fails, so a connection that asks for TLS is refused.
package org.galdevo.client;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLEngine;

public class TLSHandshaker {
    public TLSHandshaker(SocketChannel channel, SSLEngine engine) {
    }

    public boolean handshake() throws IOException {
        throw new IOException("TLS is not supported by this host");
    }

    /** Application bytes read past the end of the handshake. */
    public ByteBuffer getRemnant() {
        return ByteBuffer.allocate(0);
    }
}
