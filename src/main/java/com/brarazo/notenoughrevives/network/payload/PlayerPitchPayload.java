package com.brarazo.notenoughrevives.network.payload;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

public record PlayerPitchPayload(UUID playerUuid, float helpPitch, float revPitch) {

    /**
     * The UUID goes first and both pitches follow, matching the read order in fromBytes.
     */
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(playerUuid);
        buf.writeFloat(helpPitch);
        buf.writeFloat(revPitch);
    }

    public static PlayerPitchPayload fromBytes(FriendlyByteBuf buf) {
        return new PlayerPitchPayload(buf.m_130259_(), buf.readFloat(), buf.readFloat());
    }
}
