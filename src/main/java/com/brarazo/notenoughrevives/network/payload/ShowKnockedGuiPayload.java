package com.brarazo.notenoughrevives.network.payload;

import net.minecraft.network.FriendlyByteBuf;

/** Packet: Server→Client -- Show the knocked-down GUI. */
public record ShowKnockedGuiPayload(boolean allowBleedOut) {
    /**
     * A single boolean; fromBytes reads it back and nothing else.
     */
    public void toBytes(FriendlyByteBuf buf) {
        buf.writeBoolean(allowBleedOut);
    }

    public static ShowKnockedGuiPayload fromBytes(FriendlyByteBuf buf) {
        return new ShowKnockedGuiPayload(buf.readBoolean());
    }
}
