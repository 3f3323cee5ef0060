// Stand-in for the host's integrated MinecraftServer: players, levels, tick count, a task queue run
// on the next tick, and the world folder.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final Path worldPath;
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final PlayerList playerList = new PlayerList();
    private final Map<String, ServerLevel> levels = new LinkedHashMap<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private int tickCount;

    public MinecraftServer(Path worldPath) {
        this.worldPath = worldPath;
        for (String dimension : List.of("overworld", "the_nether")) levels.put(dimension, new ServerLevel(this, dimension));
    }

    public PlayerList getPlayerList() { return playerList; }

    public RegistryAccess registryAccess() { return registryAccess; }

    public ServerLevel overworld() { return levels.get("overworld"); }

    public ServerLevel getLevel(String dimension) { return levels.get(dimension); }

    public int getTickCount() { return tickCount; }

    public Path getWorldPath(LevelResource resource) { return worldPath.resolve(resource.id()).normalize(); }

    /** Queues the task for the start of the next tick. */
    public void execute(Runnable task) { tasks.add(task); }

    /** One server tick: queued tasks, then each player, then the post-tick event. */
    public void tickServer() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
        tickCount++;
        for (ServerPlayer player : new ArrayList<>(playerList.getPlayers())) player.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }
}
