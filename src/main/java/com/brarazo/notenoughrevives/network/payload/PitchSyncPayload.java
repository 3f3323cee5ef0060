package com.brarazo.notenoughrevives.network.payload;

import net.minecraft.network.FriendlyByteBuf;

public record PitchSyncPayload(float helpPitch, float revPitch) {

    /**
     * The field order here must mirror fromBytes; both fields are plain floats.
     */
    public void toBytes(FriendlyByteBuf buf) {
        buf.writeFloat(helpPitch);
        buf.writeFloat(revPitch);
    }

    public static PitchSyncPayload fromBytes(FriendlyByteBuf buf) {
        return new PitchSyncPayload(buf.readFloat(), buf.readFloat());
    }
}
