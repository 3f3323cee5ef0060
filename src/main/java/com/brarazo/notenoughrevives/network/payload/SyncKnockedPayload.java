/*
 * Snapshots one player's knocked state for the client: whether they are knocked, the ticks
 * remaining, revive progress against its duration, the glow flag and colour, the help-call
 * cooldown and a self-revive flag. Tick counts go as fixed four-byte ints, so a packet is 36 bytes
 * (a 16-byte UUID, four one-byte flags and four ints) plus the length-prefixed colour string.
 */
package com.brarazo.notenoughrevives.network.payload;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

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
) implements CustomPacketPayload {
    public static final Type<SyncKnockedPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("not_enough_revives", "sync_knocked"));

    public static final StreamCodec<FriendlyByteBuf, SyncKnockedPayload> STREAM_CODEC =
            StreamCodec.ofMember(SyncKnockedPayload::toBytes, SyncKnockedPayload::fromBytes);

    /**
     * Each field is written in the same order as the record components, and fromBytes relies on
     * this to map the bytes back without names.
     */
    public void toBytes(FriendlyByteBuf buf) {
        buf.writeUUID(playerUuid);
        buf.writeBoolean(knocked);
        buf.writeInt(ticksRemaining);
        buf.writeBoolean(beingRevived);
        buf.writeInt(reviveProgressTicks);
        buf.writeInt(reviveDurationTicks);
        buf.writeBoolean(glowing);
        buf.writeUtf(glowColour);
        buf.writeInt(helpCallCooldownTicks);
        buf.writeBoolean(selfReviving);
    }

    /**
     * Arguments follow the write order. Booleans and ints are interleaved here, so moving a single
     * read misaligns every field after it rather than just swapping two values.
     */
    public static SyncKnockedPayload fromBytes(FriendlyByteBuf buf) {
        return new SyncKnockedPayload(
            buf.readUUID(),
            buf.readBoolean(), buf.readInt(), buf.readBoolean(),
            buf.readInt(), buf.readInt(),
            buf.readBoolean(), buf.readUtf(), buf.readInt(), buf.readBoolean()
        );
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
