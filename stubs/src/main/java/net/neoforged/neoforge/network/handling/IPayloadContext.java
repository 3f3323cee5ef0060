// Stand-in for NeoForge's IPayloadContext: the receiving side, its player, and main-thread work.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    Player player();

    PacketFlow flow();

    /** Runs the task on the receiving side's main thread, at its next tick. */
    CompletableFuture<Void> enqueueWork(Runnable task);
}
