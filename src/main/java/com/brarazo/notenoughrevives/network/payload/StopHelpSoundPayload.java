/*
 * Carries one player UUID so the client can stop that player's help sound. Its layout matches
 * StartRevivePayload and StopRevivePayload, and the three are told apart only by their
 * registration.
 */
package com.brarazo.notenoughrevives.network.payload;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Packet: Server→Client -- Stop help sound for a player. */
public record StopHelpSoundPayload(UUID playerUuid) implements CustomPacketPayload {
    public static final Type<StopHelpSoundPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("not_enough_revives", "stop_help_sound"));

    public static final StreamCodec<FriendlyByteBuf, StopHelpSoundPayload> STREAM_CODEC =
            StreamCodec.ofMember(StopHelpSoundPayload::toBytes, StopHelpSoundPayload::fromBytes);

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeUUID(playerUuid);
    }

    /**
     * Reads back the single 16-byte UUID that toBytes writes; the payload holds nothing else.
     */
    public static StopHelpSoundPayload fromBytes(FriendlyByteBuf buf) {
        return new StopHelpSoundPayload(buf.readUUID());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
