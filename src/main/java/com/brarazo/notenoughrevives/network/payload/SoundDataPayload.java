/*
 * Sends a whole sound file in one message, along with its owner's UUID, a help-or-revival flag, a
 * file extension string and a playback pitch. Because the byte array carries its own length
 * prefix, the decoder knows where the trailing pitch float begins.
 */
package com.brarazo.notenoughrevives.network.payload;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Packet: Server→Client -- Raw sound data (up to 10 MB). */
public record SoundDataPayload(UUID playerUuid, boolean isHelp, String ext, byte[] data, float pitch) implements CustomPacketPayload {
    public static final Type<SoundDataPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("not_enough_revives", "sound_data"));

    public static final StreamCodec<FriendlyByteBuf, SoundDataPayload> STREAM_CODEC =
            StreamCodec.ofMember(SoundDataPayload::toBytes, SoundDataPayload::fromBytes);

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeUUID(playerUuid);
        buf.writeBoolean(isHelp);
        buf.writeUtf(ext);
        buf.writeByteArray(data); // includes length prefix
        buf.writeFloat(pitch);
    }

    /**
     * Field order must match toBytes exactly. If the pitch were moved ahead of the array, the
     * length prefix would be read from the wrong bytes.
     */
    public static SoundDataPayload fromBytes(FriendlyByteBuf buf) {
        return new SoundDataPayload(
            buf.readUUID(),
            buf.readBoolean(),
            buf.readUtf(),
            buf.readByteArray(10 * 1024 * 1024), // 10 MB limit
            buf.readFloat()
        );
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
