// Stand-in for the host's Minecraft client: one per JVM, with the local player and level, options,
// screen, font, crosshair target, sound manager, window, connection and a task queue.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;

public class Minecraft {
    private static Minecraft instance;
    public LocalPlayer player;
    public ClientLevel level;
    public final Options options = new Options();
    public Screen screen;
    public final Font font = new Font();
    public HitResult hitResult;
    public Entity crosshairPickEntity;
    private final Window window = new Window();
    private final SoundManager soundManager = new SoundManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private ClientPacketListener connection;
    private MinecraftServer singleplayerServer;

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() { return instance; }

    public Window getWindow() { return window; }

    public SoundManager getSoundManager() { return soundManager; }

    public RenderBuffers renderBuffers() { return renderBuffers; }

    public ClientPacketListener getConnection() { return connection; }

    public MinecraftServer getSingleplayerServer() { return singleplayerServer; }

    /** Joins the integrated server's game as the given player (the host's part). */
    public void joinGame(MinecraftServer server, ClientLevel level, LocalPlayer player) {
        this.singleplayerServer = server;
        this.level = level;
        this.player = player;
        this.connection = new ClientPacketListener();
    }

    /** Leaves the game. */
    public void leaveGame() {
        connection = null;
        player = null;
        level = null;
        singleplayerServer = null;
        hitResult = null;
        crosshairPickEntity = null;
    }

    /** Queues the task for the start of the next client tick. */
    public void execute(Runnable task) { tasks.add(task); }

    /** Runs the queued tasks. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }
}
