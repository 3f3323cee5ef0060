/*
 * Ties two pitch values to one player's UUID so the receiver can keep pitches per player. On the
 * wire this is the UUID as two longs followed by two floats, 24 bytes in all.
 */
package com.brarazo.notenoughrevives.network.payload;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PlayerPitchPayload(UUID playerUuid, float helpPitch, float revPitch) implements CustomPacketPayload {
    public static final Type<PlayerPitchPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("not_enough_revives", "player_pitch"));

    public static final StreamCodec<FriendlyByteBuf, PlayerPitchPayload> STREAM_CODEC =
            StreamCodec.ofMember(PlayerPitchPayload::toBytes, PlayerPitchPayload::fromBytes);


    public void toBytes(FriendlyByteBuf buf) {
        buf.writeUUID(playerUuid);
        buf.writeFloat(helpPitch);
        buf.writeFloat(revPitch);
    }

    /**
     * Decodes in write order: the UUID first, then the help pitch, then the revival pitch.
     */
    public static PlayerPitchPayload fromBytes(FriendlyByteBuf buf) {
        return new PlayerPitchPayload(buf.readUUID(), buf.readFloat(), buf.readFloat());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
