package com.brarazo.notenoughrevives.network.payload;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

/** Packet: Client→Server -- player stops reviving a target. */
public record StopRevivePayload(UUID targetUuid) {
    /**
     * Carries only the target's UUID; the sender comes with the packet context.
     */
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(targetUuid);
    }

    public static StopRevivePayload fromBytes(FriendlyByteBuf buf) {
        return new StopRevivePayload(buf.m_130259_());
    }
}
