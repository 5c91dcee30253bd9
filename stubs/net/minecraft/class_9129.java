// Stand-in for Minecraft 1.21.1 (client): RegistryByteBuf. Not the game's code; written from the mod's calls.
package net.minecraft;

import java.util.Arrays;

/** A byte buffer with a read and a write position, over a growable byte array. */
public class class_9129 {
    private byte[] data;
    private int readerIndex;
    private int writerIndex;

    /** An empty buffer to write into. */
    public class_9129() {
        this.data = new byte[64];
    }

    /** A buffer holding a copy of {@code bytes}, ready to read. */
    public class_9129(byte[] bytes) {
        this.data = bytes.clone();
        this.writerIndex = bytes.length;
    }

    public int readableBytes() {
        return writerIndex - readerIndex;
    }

    /** readBytes(dst): fills dst; throws when fewer bytes are readable. */
    public class_9129 method_52979(byte[] dst) {
        if (dst.length > readableBytes())
            throw new IndexOutOfBoundsException("need " + dst.length + " bytes, " + readableBytes() + " readable");
        System.arraycopy(data, readerIndex, dst, 0, dst.length);
        readerIndex += dst.length;
        return this;
    }

    /** writeBytes(src) */
    public class_9129 method_52983(byte[] src) {
        if (writerIndex + src.length > data.length)
            data = Arrays.copyOf(data, Math.max(data.length * 2, writerIndex + src.length));
        System.arraycopy(src, 0, data, writerIndex, src.length);
        writerIndex += src.length;
        return this;
    }

    /** Stand-in: the bytes not read yet (for a buffer only written to, everything written). */
    public byte[] toByteArray() {
        return Arrays.copyOfRange(data, readerIndex, writerIndex);
    }
}
