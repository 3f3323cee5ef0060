package com.brarazo.notenoughrevives.network.payload;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

/** Packet: Client→Server -- player starts reviving a knocked-down target. */
public record StartRevivePayload(UUID targetUuid) {
    /**
     * Only the target's UUID is sent. The server handler is given the sending player separately.
     */
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(targetUuid);
    }

    public static StartRevivePayload fromBytes(FriendlyByteBuf buf) {
        return new StartRevivePayload(buf.m_130259_());
    }
}
