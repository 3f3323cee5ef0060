// Host part: the loader's and the game's part. Boots the mod classes it is given, runs the integrated
// server and the one client, joins players and ticks; its main is the start.
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class Launcher {
    /** Items each creative tab was given while its contents were built. */
    public static final Map<ResourceKey<CreativeModeTab>, List<Item>> tabContents = new LinkedHashMap<>();
    private static final IEventBus modBus = BusBuilder.builder().build();
    private static final Map<UUID, AbstractClientPlayer> clientPlayers = new LinkedHashMap<>();
    private static final Camera camera = new Camera();
    private static Minecraft client;
    private static MinecraftServer server;

    /**
     * Loads the mods once per JVM: constructs each {@code @Mod} class with the mod bus, registers each
     * client {@code @EventBusSubscriber}, then posts registration, payload handlers, key mappings,
     * creative tab contents and client setup.
     */
    public static synchronized void boot(String... modClasses) throws ReflectiveOperationException {
        if (client != null) return;
        client = new Minecraft();
        for (String name : modClasses) {
            Class<?> cls = Class.forName(name);
            if (cls.isAnnotationPresent(Mod.class)) {
                cls.getConstructor(IEventBus.class).newInstance(modBus);
                log("constructed mod " + cls.getAnnotation(Mod.class).value());
            }
            EventBusSubscriber sub = cls.getAnnotation(EventBusSubscriber.class);
            if (sub != null && Arrays.asList(sub.value()).contains(Dist.CLIENT)) {
                (sub.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(cls);
            }
        }
        modBus.post(new RegisterEvent(BuiltInRegistries.SOUND_EVENT));
        modBus.post(new RegisterEvent(BuiltInRegistries.ITEM));
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new RegisterKeyMappingsEvent());
        for (ResourceKey<CreativeModeTab> tab : CreativeModeTabs.allTabs()) {
            tabContents.put(tab, modBus.post(new BuildCreativeModeTabContentsEvent(tab)).getAccepted());
        }
        modBus.post(new FMLClientSetupEvent());
        log("client set up");
    }

    public static Minecraft client() { return client; }

    /** Starts the integrated server on the world folder saves/name, with a stone floor under spawn. */
    public static MinecraftServer startServer(String worldName) {
        server = new MinecraftServer(FMLPaths.GAMEDIR.get().resolve("saves").resolve(worldName));
        for (int x = -8; x <= 8; x++) {
            for (int z = -8; z <= 8; z++) server.overworld().setBlock(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState(), 3);
        }
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        log("server started, world " + server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT));
        return server;
    }

    /** Joins a player at spawn; the first one joined while the client is out of a game is the client's. */
    public static ServerPlayer join(String name) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
        ServerPlayer player = new ServerPlayer(server, server.overworld(), name, uuid);
        player.setPos(0.5, 64, 0.5);
        server.getPlayerList().placeNewPlayer(player);
        if (client.player == null) {
            LocalPlayer local = new LocalPlayer(new ClientLevel(server.registryAccess()), name, uuid);
            client.joinGame(server, (ClientLevel) local.level(), local);
            clientPlayers.put(uuid, local);
        }
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        syncClient();
        log(name + " joined the game");
        return player;
    }

    /** The client's view of a server player, or null while that player is not in the client's level. */
    public static AbstractClientPlayer clientPlayer(ServerPlayer player) {
        return client.level == null ? null : client.level.players().stream()
                .filter(p -> p.getUUID().equals(player.getUUID())).findFirst().orElse(null);
    }

    /** Runs n game ticks: the server tick, then the client tick. */
    public static void tick(int n) {
        for (int i = 0; i < n; i++) {
            if (server != null) server.tickServer();
            syncClient();
            client.runTasks();
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        }
    }

    /** Draws one frame (world labels, HUD, the open screen) and returns what the GUI recorded. */
    public static GuiGraphics frame() {
        GuiGraphics graphics = new GuiGraphics(client.getWindow().getGuiScaledWidth(), client.getWindow().getGuiScaledHeight());
        client.renderBuffers().bufferSource().drawn.clear();
        if (client.player != null) {
            camera.setPosition(client.player.getEyePosition());
            client.getSoundManager().updateListener(camera.getPosition());
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_ENTITIES, new PoseStack(), camera));
            NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics));
        }
        if (client.screen != null) client.screen.render(graphics, -1, -1, 0.0f);
        return graphics;
    }

    /** A key press: the open screen takes it first, else each key mapping bound to it counts a click. */
    public static void pressKey(int glfwKey) {
        if (client.screen == null || !client.screen.keyPressed(glfwKey, 0, 0)) {
            KeyMapping.click(InputConstants.Type.KEYSYM, glfwKey);
        }
    }

    /** Holds (or releases) the use button. */
    public static void holdUse(boolean down) {
        if (down && !client.options.keyUse.isDown()) KeyMapping.click(InputConstants.Type.MOUSE, 1);
        KeyMapping.set(InputConstants.Type.MOUSE, 1, down);
    }

    /** Points the crosshair at a player, or at nothing. */
    public static void aimAt(ServerPlayer target) {
        AbstractClientPlayer seen = target == null ? null : clientPlayer(target);
        client.hitResult = seen == null ? null : new EntityHitResult(seen);
        client.crosshairPickEntity = seen;
    }

    /** Clicks the left mouse button at a GUI position. */
    public static boolean click(double x, double y) {
        return client.screen != null && client.screen.mouseClicked(x, y, 0);
    }

    /** A player leaves; for the client's own player the client logs out first. */
    public static void logout(ServerPlayer player) {
        if (client.player != null && client.player.getUUID().equals(player.getUUID())) {
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
            client.leaveGame();
            clientPlayers.clear();
        }
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.getPlayerList().remove(player);
        clientPlayers.remove(player.getUUID());
        syncClient();
        log(player.getName().getString() + " left the game");
    }

    /** A dead player respawns at spawn with full health. */
    public static void respawn(ServerPlayer player) {
        player.revive();
        player.setPose(Pose.STANDING);
        player.teleportTo(server.overworld(), 0.5, 64, 0.5, 0, 0);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player));
        syncClient();
    }

    /** Moves a player into another dimension ("overworld" or "the_nether"). */
    public static void changeDimension(ServerPlayer player, String dimension) {
        player.teleportTo(server.getLevel(dimension), player.getX(), player.getY(), player.getZ(), 0, 0);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(player));
        syncClient();
    }

    /** Stops the server; the client leaves the game first. */
    public static void stopServer() {
        if (server == null) return;
        for (ServerPlayer player : new ArrayList<>(server.getPlayerList().getPlayers())) logout(player);
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        server = null;
        log("server stopped");
    }

    /**
     * The host's entity tracking: the client level holds a copy of each player in the local player's
     * level, with its position, pose, glow and inventory.
     */
    private static void syncClient() {
        if (client.player == null || server == null) return;
        ServerLevel seen = (ServerLevel) server.getPlayerList().getPlayer(client.player.getUUID()).level();
        List<AbstractClientPlayer> players = client.level.players();
        players.clear();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p.level() != seen) continue;
            AbstractClientPlayer copy = clientPlayers.computeIfAbsent(p.getUUID(),
                    u -> new AbstractClientPlayer(client.level, p.getName().getString(), u));
            copy.setPos(p.getX(), p.getY(), p.getZ());
            copy.setPose(p.getPose());
            copy.setGlowingTag(p.hasGlowingTag());
            copy.setInventory(p.getInventory());
            players.add(copy);
        }
    }

    private static void log(String line) {
        System.out.println("[host] " + line);
    }

    /** The start: boots the mods, starts a server, joins one player, runs 40 ticks and stops. */
    public static void main(String[] args) throws Exception {
        boot(args);
        startServer("world");
        ServerPlayer player = join("Player");
        tick(40);
        for (Component line : player.chat) log("chat: " + line.getString());
        log(player.getName().getString() + " received " + player.received.size() + " payloads: "
                + player.received.stream().map(p -> p.type().id().toString()).distinct().toList());
        log("health " + player.getHealth() + ", server tick " + server.getTickCount());
        stopServer();
        System.exit(0);
    }
}
