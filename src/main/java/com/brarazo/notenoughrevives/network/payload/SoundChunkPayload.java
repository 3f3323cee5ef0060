package com.brarazo.notenoughrevives.network.payload;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

/**
 * A single chunk of a sound file sent from the server to clients (or uploaded by a client
 * to the server). Audio is split into chunks of at most {@link #CHUNK_SIZE} bytes.
 */
public record SoundChunkPayload(
    UUID uploaderUuid,
    boolean isHelp,
    String ext,
    float pitch,
    int chunkIndex,
    int totalChunks,
    byte[] data
) {
    /** Max data bytes per chunk. */
    public static final int CHUNK_SIZE = 32 * 1024;

    /**
     * The field order must mirror fromBytes exactly, with data written last.
     */
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(uploaderUuid);
        buf.writeBoolean(isHelp);
        buf.m_130070_(ext);
        buf.writeFloat(pitch);
        buf.writeInt(chunkIndex);
        buf.writeInt(totalChunks);
        buf.m_130087_(data);
    }

    /**
     * The bound given when reading data is CHUNK_SIZE + 256 = 33,024 bytes, a little above one
     * full chunk of 32,768.
     */
    public static SoundChunkPayload fromBytes(FriendlyByteBuf buf) {
        return new SoundChunkPayload(
            buf.m_130259_(),
            buf.readBoolean(),
            buf.m_130277_(),
            buf.readFloat(),
            buf.readInt(),
            buf.readInt(),
            buf.m_130101_(CHUNK_SIZE + 256)
        );
    }
}
