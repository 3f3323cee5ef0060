package com.brarazo.notenoughrevives.network.payload;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

/** Packet: Server→Client -- Stop help sound for a player. */
public record StopHelpSoundPayload(UUID playerUuid) {
    /**
     * Carries only the UUID of the player whose help sound should stop.
     */
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(playerUuid);
    }

    public static StopHelpSoundPayload fromBytes(FriendlyByteBuf buf) {
        return new StopHelpSoundPayload(buf.m_130259_());
    }
}
