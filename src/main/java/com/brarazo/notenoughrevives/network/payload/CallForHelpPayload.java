/*
 * Carries a client's call for help to the server: a glow colour name and two pitch values, written
 * and read in a fixed order.
 */
package com.brarazo.notenoughrevives.network.payload;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Packet: Client→Server -- player calls for help. */
public record CallForHelpPayload(String glowColour, float helpPitch, float revivalPitch) implements CustomPacketPayload {
    public static final Type<CallForHelpPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("not_enough_revives", "call_for_help"));

    /**
     * StreamCodec.ofMember turns the instance encoder and the static decoder into one codec.
     */
    public static final StreamCodec<FriendlyByteBuf, CallForHelpPayload> STREAM_CODEC =
            StreamCodec.ofMember(CallForHelpPayload::toBytes, CallForHelpPayload::fromBytes);

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeUtf(glowColour);
        buf.writeFloat(helpPitch);
        buf.writeFloat(revivalPitch);
    }

    /**
     * Reads in the order toBytes writes: the string, then helpPitch, then revivalPitch. Both
     * pitches are floats, so swapping the two readFloat calls would quietly swap the values
     * without any error.
     */
    public static CallForHelpPayload fromBytes(FriendlyByteBuf buf) {
        return new CallForHelpPayload(buf.readUtf(), buf.readFloat(), buf.readFloat());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
