/*
 * Sets up one Forge SimpleChannel for the mod and registers every payload with its encoder, its
 * decoder and one of three handlers, chosen by the direction the message travels: to the client,
 * to the server, or both ways for sound chunks. Each handler moves the decoded message to the main
 * thread. Client-side messages go to NERClientNetworking.handlePacket, and server-side ones go to
 * NotEnoughRevives.handleServerPacket along with the sending player. init must run before any
 * send, because it fills the channel's message table; sendToPlayer and sendToServer wrap the
 * channel's two send calls.
 */
package com.brarazo.notenoughrevives.network;

import com.brarazo.notenoughrevives.NotEnoughRevives;
import com.brarazo.notenoughrevives.client.NERClientNetworking;
import com.brarazo.notenoughrevives.network.payload.BleedOutPayload;
import com.brarazo.notenoughrevives.network.payload.CallForHelpPayload;
import com.brarazo.notenoughrevives.network.payload.PitchSyncPayload;
import com.brarazo.notenoughrevives.network.payload.PlayHelpSoundPayload;
import com.brarazo.notenoughrevives.network.payload.PlayRevivalSoundPayload;
import com.brarazo.notenoughrevives.network.payload.PlayerPitchPayload;
import com.brarazo.notenoughrevives.network.payload.ShowKnockedGuiPayload;
import com.brarazo.notenoughrevives.network.payload.SoundChunkPayload;
import com.brarazo.notenoughrevives.network.payload.SoundDataPayload;
import com.brarazo.notenoughrevives.network.payload.StartRevivePayload;
import com.brarazo.notenoughrevives.network.payload.StopHelpSoundPayload;
import com.brarazo.notenoughrevives.network.payload.StopRevivePayload;
import com.brarazo.notenoughrevives.network.payload.SyncConfigPayload;
import com.brarazo.notenoughrevives.network.payload.SyncKnockedPayload;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class NERNetworking {

    /**
     * Both sides must report this exact string, because the two equals predicates on the channel
     * turn away a peer whose version differs. If the message list or a wire layout changes while
     * this stays the same, peers that no longer match are still accepted.
     */
    private static final String PROTOCOL_VERSION = "1";

    // SimpleChannel (Forge network API)
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
        new ResourceLocation("not_enough_revives", "main"),
        () -> PROTOCOL_VERSION,
        PROTOCOL_VERSION::equals,
        PROTOCOL_VERSION::equals
    );

    /**
     * Discriminator counter, where each registerMessage call takes the next value. The fourteen
     * messages below therefore get ids 0 to 13 in registration order.
     */
    private static int id = 0;

    /**
     * The order of these calls is part of the wire format, so both sides must register the same
     * classes in the same order. Inserting a message shifts every later id; for example, adding
     * one before SoundChunkPayload moves it from 8 to 9.
     */
    public static void init() {
        // Server → Client
        CHANNEL.registerMessage(id++, SyncKnockedPayload.class,
            SyncKnockedPayload::toBytes, SyncKnockedPayload::fromBytes,
            NERNetworking::handleClient);

        CHANNEL.registerMessage(id++, PlayHelpSoundPayload.class,
            PlayHelpSoundPayload::toBytes, PlayHelpSoundPayload::fromBytes,
            NERNetworking::handleClient);

        CHANNEL.registerMessage(id++, PlayRevivalSoundPayload.class,
            PlayRevivalSoundPayload::toBytes, PlayRevivalSoundPayload::fromBytes,
            NERNetworking::handleClient);

        CHANNEL.registerMessage(id++, ShowKnockedGuiPayload.class,
            ShowKnockedGuiPayload::toBytes, ShowKnockedGuiPayload::fromBytes,
            NERNetworking::handleClient);

        CHANNEL.registerMessage(id++, StopHelpSoundPayload.class,
            StopHelpSoundPayload::toBytes, StopHelpSoundPayload::fromBytes,
            NERNetworking::handleClient);

        CHANNEL.registerMessage(id++, SoundDataPayload.class,
            SoundDataPayload::toBytes, SoundDataPayload::fromBytes,
            NERNetworking::handleClient);

        CHANNEL.registerMessage(id++, PlayerPitchPayload.class,
            PlayerPitchPayload::toBytes, PlayerPitchPayload::fromBytes,
            NERNetworking::handleClient);

        CHANNEL.registerMessage(id++, SyncConfigPayload.class,
            SyncConfigPayload::toBytes, SyncConfigPayload::fromBytes,
            NERNetworking::handleClient);

        // Chunked sound upload/download (Client→Server upload + Server→Client download)
        CHANNEL.registerMessage(id++, SoundChunkPayload.class,
            SoundChunkPayload::toBytes, SoundChunkPayload::fromBytes,
            NERNetworking::handleBidirectional);

        // Client → Server
        CHANNEL.registerMessage(id++, CallForHelpPayload.class,
            CallForHelpPayload::toBytes, CallForHelpPayload::fromBytes,
            NERNetworking::handleServer);

        CHANNEL.registerMessage(id++, BleedOutPayload.class,
            BleedOutPayload::toBytes, BleedOutPayload::fromBytes,
            NERNetworking::handleServer);

        CHANNEL.registerMessage(id++, StartRevivePayload.class,
            StartRevivePayload::toBytes, StartRevivePayload::fromBytes,
            NERNetworking::handleServer);

        CHANNEL.registerMessage(id++, StopRevivePayload.class,
            StopRevivePayload::toBytes, StopRevivePayload::fromBytes,
            NERNetworking::handleServer);

        CHANNEL.registerMessage(id++, PitchSyncPayload.class,
            PitchSyncPayload::toBytes, PitchSyncPayload::fromBytes,
            NERNetworking::handleServer);
    }

    /**
     * Runs on the network thread, so the handler is queued to run on the main thread. The packet
     * is marked handled at once, before the queued work runs. A message that arrives on the server
     * is dropped.
     */
    private static <T> void handleClient(T msg, Supplier<NetworkEvent.Context> ctx) {
        if (ctx.get().getDirection().getReceptionSide().isClient()) {
            ctx.get().enqueueWork(() -> NERClientNetworking.handlePacket(msg));
        }
        ctx.get().setPacketHandled(true);
    }

    /**
     * Used for the client-to-server messages. The sender is looked up inside the queued task on
     * the main thread, and the task returns early when there is no sending player, so
     * handleServerPacket is only ever reached with a non-null player.
     */
    private static <T> void handleServer(T msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            if (sender == null) {
                return;
            }
            NotEnoughRevives.handleServerPacket(msg, sender);
        });
        // As in handleClient, the packet is marked handled at once, while the queued task runs
        // later.
        ctx.get().setPacketHandled(true);
    }

    /**
     * SoundChunkPayload is the only message registered in both directions, so the reception side
     * picks the route: on the client it goes to the client dispatcher, on the server it goes to
     * handleServerPacket with the uploader. The context is fetched once and reused inside the
     * lambdas.
     */
    private static void handleBidirectional(SoundChunkPayload msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        if (context.getDirection().getReceptionSide().isClient()) {
            // Server -> Client sound download chunks
            context.enqueueWork(() -> NERClientNetworking.handlePacket(msg));
        } else {
            // Client -> Server sound upload chunks
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                if (sender != null) {
                    NotEnoughRevives.handleServerPacket(msg, sender);
                }
            });
        }
        context.setPacketHandled(true);
    }

    /** Sends a packet to a specific player */
    public static <T> void sendToPlayer(ServerPlayer player, T msg) {
        // PacketDistributor.PLAYER targets just that one player's connection; the supplier only
        // returns the given player.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), msg);
    }

    /** Sends a packet from the client to the server */
    public static <T> void sendToServer(T msg) {
        CHANNEL.sendToServer(msg);
    }

    /**
     * Holds only static members; the private constructor prevents instances.
     */
    private NERNetworking() {}
}
