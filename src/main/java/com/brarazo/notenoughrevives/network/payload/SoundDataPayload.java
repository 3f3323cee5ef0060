package com.brarazo.notenoughrevives.network.payload;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

/** Packet: Server→Client -- Raw sound data (up to 10 MB). */
public record SoundDataPayload(UUID playerUuid, boolean isHelp, String ext, byte[] data, float pitch) {
    /**
     * Data is written before pitch, so fromBytes must read the array before the float.
     */
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(playerUuid);
        buf.writeBoolean(isHelp);
        buf.m_130070_(ext);
        buf.m_130087_(data); // includes length prefix
        buf.writeFloat(pitch);
    }

    /**
     * The data bound works out to 10 × 1024 × 1024 = 10,485,760 bytes.
     */
    public static SoundDataPayload fromBytes(FriendlyByteBuf buf) {
        return new SoundDataPayload(
            buf.m_130259_(),
            buf.readBoolean(),
            buf.m_130277_(),
            buf.m_130101_(10 * 1024 * 1024), // 10 MB limit
            buf.readFloat()
        );
    }
}
