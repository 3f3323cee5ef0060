/*
 * Mirrors a set of server settings to the client: three flags for what a knocked player may do, a
 * mining speed multiplier, and two item identifiers held as strings. Both methods handle the
 * fields in one fixed order.
 */
package com.brarazo.notenoughrevives.network.payload;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Packet: Server→Client -- sync config values. */
public record SyncConfigPayload(
    boolean allowMiningWhenKnocked,
    boolean allowAttackWhenKnocked,
    boolean allowItemUseWhenKnocked,
    float miningSpeedMultiplier,
    String selfReviveItem,
    String reviveCostItem
) implements CustomPacketPayload {
    public static final Type<SyncConfigPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("not_enough_revives", "sync_config"));

    public static final StreamCodec<FriendlyByteBuf, SyncConfigPayload> STREAM_CODEC =
            StreamCodec.ofMember(SyncConfigPayload::toBytes, SyncConfigPayload::fromBytes);

    /**
     * The three booleans take one byte each and the float takes four, so the two length-prefixed
     * strings start at byte 7.
     */
    public void toBytes(FriendlyByteBuf buf) {
        buf.writeBoolean(allowMiningWhenKnocked);
        buf.writeBoolean(allowAttackWhenKnocked);
        buf.writeBoolean(allowItemUseWhenKnocked);
        buf.writeFloat(miningSpeedMultiplier);
        buf.writeUtf(selfReviveItem);
        buf.writeUtf(reviveCostItem);
    }

    /**
     * Reading must follow the write order exactly: three booleans, the float, then selfReviveItem
     * and reviveCostItem. A new field has to go in the same position in both methods, or every
     * later value is misread.
     */
    public static SyncConfigPayload fromBytes(FriendlyByteBuf buf) {
        return new SyncConfigPayload(
            buf.readBoolean(), buf.readBoolean(), buf.readBoolean(),
            buf.readFloat(), buf.readUtf(), buf.readUtf());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
