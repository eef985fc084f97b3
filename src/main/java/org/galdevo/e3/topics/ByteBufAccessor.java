/*
 * Adapts a Netty ByteBuf to Kafka's Readable and Writable interfaces, passing each fixed-width
 * read and write to the buffer's big-endian methods, which advance its reader and writer indexes.
 */
package org.galdevo.e3.topics;

import org.apache.kafka.common.protocol.Readable;
import org.apache.kafka.common.protocol.Writable;

import io.netty.buffer.ByteBuf;

/**
 * Reads and writes Kafka protocol fields (big-endian) over a Netty buffer.
 */
public class ByteBufAccessor implements Readable, Writable {
    private final ByteBuf m_buf;

    public ByteBufAccessor(ByteBuf buf) {
        m_buf = buf;
    }

    @Override
    public byte readByte() {
        // Reading past the readable bytes throws from the buffer instead of returning a default
        // value.
        return m_buf.readByte();
    }

    @Override
    public short readShort() {
        return m_buf.readShort();
    }

    @Override
    public int readInt() {
        return m_buf.readInt();
    }

    @Override
    public long readLong() {
        return m_buf.readLong();
    }

    @Override
    public void readArray(byte[] arr) {
        // Fills the whole array, so at least arr.length bytes must be readable.
        m_buf.readBytes(arr);
    }

    @Override
    public void writeByte(byte val) {
        m_buf.writeByte(val);
    }

    @Override
    public void writeShort(short val) {
        m_buf.writeShort(val);
    }

    @Override
    public void writeInt(int val) {
        m_buf.writeInt(val);
    }

    @Override
    public void writeLong(long val) {
        m_buf.writeLong(val);
    }

    @Override
    public void writeArray(byte[] arr) {
        // Writes every byte of arr, letting the buffer grow as needed up to its maximum capacity.
        m_buf.writeBytes(arr);
    }

    /**
     * Bytes left to read: the writer index minus the reader index.
     */
    public int readableBytes() {
        return m_buf.readableBytes();
    }

    public boolean isReadable() {
        return m_buf.isReadable();
    }
}
