package com.brarazo.notenoughrevives.network.payload;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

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
) implements CustomPacketPayload {
    public static final Type<SoundChunkPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("not_enough_revives", "sound_chunk"));

    public static final StreamCodec<FriendlyByteBuf, SoundChunkPayload> STREAM_CODEC =
            StreamCodec.ofMember(SoundChunkPayload::toBytes, SoundChunkPayload::fromBytes);

    /** Max data bytes per chunk. */
    public static final int CHUNK_SIZE = 32 * 1024;

    /**
     * The field order must mirror fromBytes exactly, with data written last.
     */
    public void toBytes(FriendlyByteBuf buf) {
        buf.writeUUID(uploaderUuid);
        buf.writeBoolean(isHelp);
        buf.writeUtf(ext);
        buf.writeFloat(pitch);
        buf.writeInt(chunkIndex);
        buf.writeInt(totalChunks);
        buf.writeByteArray(data);
    }

    /**
     * The bound given when reading data is CHUNK_SIZE + 256 = 33,024 bytes, a little above one
     * full chunk of 32,768.
     */
    public static SoundChunkPayload fromBytes(FriendlyByteBuf buf) {
        return new SoundChunkPayload(
            buf.readUUID(),
            buf.readBoolean(),
            buf.readUtf(),
            buf.readFloat(),
            buf.readInt(),
            buf.readInt(),
            buf.readByteArray(CHUNK_SIZE + 256)
        );
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
