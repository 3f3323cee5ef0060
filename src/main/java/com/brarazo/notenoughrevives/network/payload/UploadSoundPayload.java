/*
 * Holds a client's sound upload: a help flag, a file extension, the raw bytes and a pitch, with
 * the array length-prefixed ahead of the pitch float. Decoding rejects arrays over 10 MB.
 */
package com.brarazo.notenoughrevives.network.payload;

import net.minecraft.network.FriendlyByteBuf;

/** Packet: Client→Server -- upload sound file (max 10 MB). */
public record UploadSoundPayload(boolean isHelp, String ext, byte[] data, float pitch) {
    public void toBytes(FriendlyByteBuf buf) {
        buf.writeBoolean(isHelp);
        buf.writeUtf(ext);
        buf.writeByteArray(data); // includes length prefix
        buf.writeFloat(pitch);
    }

    public static UploadSoundPayload fromBytes(FriendlyByteBuf buf) {
        return new UploadSoundPayload(
            buf.readBoolean(),
            buf.readUtf(),
            buf.readByteArray(10 * 1024 * 1024), // 10 MB limit
            buf.readFloat()
        );
    }
}
