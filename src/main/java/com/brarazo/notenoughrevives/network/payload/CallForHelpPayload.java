package com.brarazo.notenoughrevives.network.payload;

import net.minecraft.network.FriendlyByteBuf;

/** Packet: Client→Server -- player calls for help. */
public record CallForHelpPayload(String glowColour, float helpPitch, float revivalPitch) {
    /**
     * The write order must match fromBytes: colour first, then help pitch, then revival pitch.
     */
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130070_(glowColour);
        buf.writeFloat(helpPitch);
        buf.writeFloat(revivalPitch);
    }

    public static CallForHelpPayload fromBytes(FriendlyByteBuf buf) {
        return new CallForHelpPayload(buf.m_130277_(), buf.readFloat(), buf.readFloat());
    }
}
