/*
 * Carries a server request for clients to play one player's help sound at a world position with a
 * pitch and a hearing radius. The record's fields are written to and read from the buffer by a
 * matching pair of methods that the stream codec wraps, and the type id tells the network layer
 * which payload this is.
 */
package com.brarazo.notenoughrevives.network.payload;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Packet: Server→Client -- play a player's help sound at a position, heard within radius. */
public record PlayHelpSoundPayload(UUID playerUuid, double x, double y, double z, float pitch, float radius)
        implements CustomPacketPayload {

    public static final Type<PlayHelpSoundPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("not_enough_revives", "play_help_sound"));

    /**
     * ofMember pairs the instance writer with the static reader, so encode and decode always go
     * through toBytes and fromBytes.
     */
    public static final StreamCodec<FriendlyByteBuf, PlayHelpSoundPayload> STREAM_CODEC =
            StreamCodec.ofMember(PlayHelpSoundPayload::toBytes, PlayHelpSoundPayload::fromBytes);

    /**
     * The write order must match the read order in fromBytes field for field, or the receiver
     * would take the position doubles for the pitch and radius floats.
     */
    public void toBytes(FriendlyByteBuf buf) {
        buf.writeUUID(playerUuid);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeFloat(pitch);
        buf.writeFloat(radius);
    }

    /**
     * The constructor's argument order is the same order toBytes wrote, so the reads run left to
     * right in that sequence.
     */
    public static PlayHelpSoundPayload fromBytes(FriendlyByteBuf buf) {
        return new PlayHelpSoundPayload(buf.readUUID(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readFloat(), buf.readFloat());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
