/*
 * Sends a pair of pitch values as two floats, help first and revival second, for eight bytes in
 * total.
 */
package com.brarazo.notenoughrevives.network.payload;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PitchSyncPayload(float helpPitch, float revPitch) implements CustomPacketPayload {
    /**
     * TYPE ties this record to its namespaced id, and type() returns it.
     */
    public static final Type<PitchSyncPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("not_enough_revives", "pitch_sync"));

    public static final StreamCodec<FriendlyByteBuf, PitchSyncPayload> STREAM_CODEC =
            StreamCodec.ofMember(PitchSyncPayload::toBytes, PitchSyncPayload::fromBytes);


    public void toBytes(FriendlyByteBuf buf) {
        buf.writeFloat(helpPitch);
        buf.writeFloat(revPitch);
    }

    /**
     * The argument order matches the write order. Both fields are floats, so a mismatch would go
     * unnoticed and only swap the two pitches.
     */
    public static PitchSyncPayload fromBytes(FriendlyByteBuf buf) {
        return new PitchSyncPayload(buf.readFloat(), buf.readFloat());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
