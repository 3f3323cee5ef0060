package com.brarazo.notenoughrevives.network.payload;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

/** Packet: Server→Client -- knocked state changed for a player. */
public record SyncKnockedPayload(
    UUID playerUuid,
    boolean knocked,
    int ticksRemaining,
    boolean beingRevived,
    int reviveProgressTicks,
    int reviveDurationTicks,
    boolean glowing,
    String glowColour,
    int helpCallCooldownTicks,
    boolean selfReviving
) {
    /**
     * Ten fields in a fixed order. fromBytes reads booleans and ints by position, so swapping two
     * fields of the same type here silently swaps their values on the client.
     */
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(playerUuid);
        buf.writeBoolean(knocked);
        buf.writeInt(ticksRemaining);
        buf.writeBoolean(beingRevived);
        buf.writeInt(reviveProgressTicks);
        buf.writeInt(reviveDurationTicks);
        buf.writeBoolean(glowing);
        buf.m_130070_(glowColour);
        buf.writeInt(helpCallCooldownTicks);
        buf.writeBoolean(selfReviving);
    }

    public static SyncKnockedPayload fromBytes(FriendlyByteBuf buf) {
        return new SyncKnockedPayload(
            buf.m_130259_(),
            buf.readBoolean(), buf.readInt(), buf.readBoolean(),
            buf.readInt(), buf.readInt(),
            buf.readBoolean(), buf.m_130277_(), buf.readInt(), buf.readBoolean()
        );
    }
}
