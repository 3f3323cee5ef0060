// Stand-in for the host's FriendlyByteBuf: a growable big-endian byte buffer with the reads and
// writes the payloads call (strings and arrays VarInt-length-prefixed, as on the wire).
package net.minecraft.network;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

public class FriendlyByteBuf {
    private byte[] data = new byte[64];
    private int writerIndex;
    private int readerIndex;

    public FriendlyByteBuf() {}

    /** A buffer to read the given bytes from. */
    public FriendlyByteBuf(byte[] bytes) {
        data = bytes.clone();
        writerIndex = bytes.length;
    }

    public byte[] toByteArray() { return Arrays.copyOf(data, writerIndex); }

    public int readableBytes() { return writerIndex - readerIndex; }

    private ByteBuffer put(int n) {
        if (writerIndex + n > data.length) data = Arrays.copyOf(data, Math.max(data.length * 2, writerIndex + n));
        ByteBuffer b = ByteBuffer.wrap(data, writerIndex, n);
        writerIndex += n;
        return b;
    }

    private ByteBuffer take(int n) {
        if (n < 0 || readerIndex + n > writerIndex) {
            throw new IndexOutOfBoundsException("Need " + n + " bytes, " + readableBytes() + " readable");
        }
        ByteBuffer b = ByteBuffer.wrap(data, readerIndex, n);
        readerIndex += n;
        return b;
    }

    public FriendlyByteBuf writeBoolean(boolean v) { put(1).put((byte) (v ? 1 : 0)); return this; }

    public boolean readBoolean() { return take(1).get() != 0; }

    public FriendlyByteBuf writeInt(int v) { put(4).putInt(v); return this; }

    public int readInt() { return take(4).getInt(); }

    public FriendlyByteBuf writeFloat(float v) { put(4).putFloat(v); return this; }

    public float readFloat() { return take(4).getFloat(); }

    public FriendlyByteBuf writeDouble(double v) { put(8).putDouble(v); return this; }

    public double readDouble() { return take(8).getDouble(); }

    public FriendlyByteBuf writeVarInt(int v) {
        while ((v & ~0x7F) != 0) {
            put(1).put((byte) ((v & 0x7F) | 0x80));
            v >>>= 7;
        }
        put(1).put((byte) v);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = take(1).get();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalStateException("VarInt too big");
    }

    public FriendlyByteBuf writeUUID(UUID uuid) {
        put(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
        return this;
    }

    public UUID readUUID() {
        ByteBuffer b = take(16);
        return new UUID(b.getLong(), b.getLong());
    }

    public FriendlyByteBuf writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        put(bytes.length).put(bytes);
        return this;
    }

    /** Reads a length-prefixed array, refusing one longer than maxLength. */
    public byte[] readByteArray(int maxLength) {
        int length = readVarInt();
        if (length > maxLength) {
            throw new IllegalStateException("ByteArray with size " + length + " is bigger than allowed " + maxLength);
        }
        byte[] out = new byte[length];
        take(length).get(out);
        return out;
    }

    public FriendlyByteBuf writeUtf(String s) {
        // Any length is written here, while Minecraft's buffer refuses strings over 32767
        // characters.
        return writeByteArray(s.getBytes(StandardCharsets.UTF_8));
    }

    public String readUtf() {
        // Only the byte count is checked here, while Minecraft's buffer also refuses a decoded
        // string longer than 32767 characters.
        return new String(readByteArray(32767 * 3), StandardCharsets.UTF_8);
    }
}
