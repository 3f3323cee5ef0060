package com.brarazo.notenoughrevives.network.payload;

import net.minecraft.network.FriendlyByteBuf;

/** Packet: Client→Server -- upload sound file (max 10 MB). */
public record UploadSoundPayload(boolean isHelp, String ext, byte[] data, float pitch) {
    /**
     * Data comes before pitch, matching fromBytes. The data bound on read is 10,485,760 bytes.
     */
    public void toBytes(FriendlyByteBuf buf) {
        buf.writeBoolean(isHelp);
        buf.m_130070_(ext);
        buf.m_130087_(data); // includes length prefix
        buf.writeFloat(pitch);
    }

    public static UploadSoundPayload fromBytes(FriendlyByteBuf buf) {
        return new UploadSoundPayload(
            buf.readBoolean(),
            buf.m_130277_(),
            buf.m_130101_(10 * 1024 * 1024), // 10 MB limit
            buf.readFloat()
        );
    }
}
