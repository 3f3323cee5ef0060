package com.brarazo.notenoughrevives.network.payload;

import net.minecraft.network.FriendlyByteBuf;

/** Packet: Server→Client -- sync config values. */
public record SyncConfigPayload(
    boolean allowMiningWhenKnocked,
    boolean allowAttackWhenKnocked,
    boolean allowItemUseWhenKnocked,
    float miningSpeedMultiplier,
    String selfReviveItem,
    String reviveCostItem
) {
    /**
     * Three booleans, the multiplier, then two strings. fromBytes reads in this order, so
     * reordering the record components means changing both methods.
     */
    public void toBytes(FriendlyByteBuf buf) {
        buf.writeBoolean(allowMiningWhenKnocked);
        buf.writeBoolean(allowAttackWhenKnocked);
        buf.writeBoolean(allowItemUseWhenKnocked);
        buf.writeFloat(miningSpeedMultiplier);
        buf.m_130070_(selfReviveItem);
        buf.m_130070_(reviveCostItem);
    }

    public static SyncConfigPayload fromBytes(FriendlyByteBuf buf) {
        return new SyncConfigPayload(
            buf.readBoolean(), buf.readBoolean(), buf.readBoolean(),
            buf.readFloat(), buf.m_130277_(), buf.m_130277_());
    }
}
