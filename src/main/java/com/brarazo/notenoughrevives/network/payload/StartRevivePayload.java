/*
 * Names the knocked-down target by UUID only. The reviving player is not in the payload; the
 * receiving server takes it from the connection.
 */
package com.brarazo.notenoughrevives.network.payload;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Packet: Client→Server -- player starts reviving a knocked-down target. */
public record StartRevivePayload(UUID targetUuid) implements CustomPacketPayload {
    public static final Type<StartRevivePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("not_enough_revives", "start_revive"));

    public static final StreamCodec<FriendlyByteBuf, StartRevivePayload> STREAM_CODEC =
            StreamCodec.ofMember(StartRevivePayload::toBytes, StartRevivePayload::fromBytes);

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeUUID(targetUuid);
    }

    /**
     * Reads back the 16-byte UUID that toBytes writes, which is the whole payload.
     */
    public static StartRevivePayload fromBytes(FriendlyByteBuf buf) {
        return new StartRevivePayload(buf.readUUID());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
