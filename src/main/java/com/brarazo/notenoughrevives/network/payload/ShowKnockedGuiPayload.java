/*
 * Wraps a single flag telling the client whether bleeding out is allowed while the knocked-down
 * screen is shown; on the wire it takes one byte.
 */
package com.brarazo.notenoughrevives.network.payload;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Packet: Server→Client -- Show the knocked-down GUI. */
public record ShowKnockedGuiPayload(boolean allowBleedOut) implements CustomPacketPayload {
    public static final Type<ShowKnockedGuiPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("not_enough_revives", "show_knocked_gui"));

    public static final StreamCodec<FriendlyByteBuf, ShowKnockedGuiPayload> STREAM_CODEC =
            StreamCodec.ofMember(ShowKnockedGuiPayload::toBytes, ShowKnockedGuiPayload::fromBytes);

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeBoolean(allowBleedOut);
    }

    /**
     * readBoolean throws when no byte is left, so a truncated packet fails to decode instead of
     * quietly giving false.
     */
    public static ShowKnockedGuiPayload fromBytes(FriendlyByteBuf buf) {
        return new ShowKnockedGuiPayload(buf.readBoolean());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
