// Stand-in for NeoForge's PacketDistributor: each payload is encoded with its registered codec,
// decoded afresh and handed to the receiving side's handler (clientbound only to the local client's
// player; every player's clientbound payloads are kept in its received list).
package net.neoforged.neoforge.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Payloads are delivered within the sending call, with no connection, and clientbound ones reach a
 * handler only when the target is the local client's player.
 */
public final class PacketDistributor {
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        deliver(payload, PacketFlow.CLIENTBOUND, player);
        for (CustomPacketPayload p : payloads) deliver(p, PacketFlow.CLIENTBOUND, player);
    }

    /** Sends from the local client's player to the integrated server. */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.getConnection() == null) throw new IllegalStateException("Cannot send serverbound payloads while not in a game");
        // Needs the integrated server, unlike NeoForge, which sends to whatever server the client
        // is connected to.
        ServerPlayer sender = mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
        sendFromPlayer(sender, payload);
        for (CustomPacketPayload p : payloads) sendFromPlayer(sender, p);
    }

    /** The host's way for any player's client to send a payload to the server. */
    public static void sendFromPlayer(ServerPlayer sender, CustomPacketPayload payload) {
        deliver(payload, PacketFlow.SERVERBOUND, sender);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(CustomPacketPayload payload, PacketFlow flow, ServerPlayer player) {
        PayloadRegistrar.Registration<T> reg = (PayloadRegistrar.Registration<T>) PayloadRegistrar.registered().get(payload.type().id());
        if (reg == null || !reg.flows().contains(flow)) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered " + flow);
        }
        StreamCodec<? super RegistryFriendlyByteBuf, T> codec = reg.codec();
        RegistryFriendlyByteBuf out = new RegistryFriendlyByteBuf();
        codec.encode(out, (T) payload);
        T copy = codec.decode(new RegistryFriendlyByteBuf(out.toByteArray()));
        IPayloadHandler<T> handler = reg.handler();
        if (flow == PacketFlow.SERVERBOUND) {
            handler.handle(copy, new Context(flow, player));
            return;
        }
        player.received.add(copy);
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && mc.getConnection() != null && mc.player.getUUID().equals(player.getUUID())) {
            handler.handle(copy, new Context(flow, mc.player));
        }
    }

    private record Context(PacketFlow flow, Player player) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            CompletableFuture<Void> done = new CompletableFuture<>();
            Runnable work = () -> {
                task.run();
                done.complete(null);
            };
            if (flow.isClientbound()) Minecraft.getInstance().execute(work); else player.getServer().execute(work);
            return done;
        }
    }

    private PacketDistributor() {}
}
