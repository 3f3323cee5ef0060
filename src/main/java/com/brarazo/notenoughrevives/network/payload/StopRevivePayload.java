/*
 * Names by UUID the target whose revive the sending player is stopping. The reviver comes from the
 * connection, and the layout is identical to StartRevivePayload.
 */
package com.brarazo.notenoughrevives.network.payload;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Packet: Client→Server -- player stops reviving a target. */
public record StopRevivePayload(UUID targetUuid) implements CustomPacketPayload {
    public static final Type<StopRevivePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("not_enough_revives", "stop_revive"));

    public static final StreamCodec<FriendlyByteBuf, StopRevivePayload> STREAM_CODEC =
            StreamCodec.ofMember(StopRevivePayload::toBytes, StopRevivePayload::fromBytes);

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeUUID(targetUuid);
    }

    /**
     * Reads back the single UUID; no other bytes follow it.
     */
    public static StopRevivePayload fromBytes(FriendlyByteBuf buf) {
        return new StopRevivePayload(buf.readUUID());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
