/*
 * Shared setup for the game tests: once per JVM it clears old save folders and boots the mod's
 * common and client entry points through the launcher. Before each test it deletes both settings
 * files and reloads them so they start from defaults, drains key presses, closes screens and
 * clears recorded sounds, then starts a uniquely named world and joins Alice. After each test the
 * server is stopped. The helpers read the payloads, chat lines and HUD text that the harness
 * records.
 */
package com.brarazo.notenoughrevives;

import com.brarazo.notenoughrevives.config.NERClientSoundConfig;
import com.brarazo.notenoughrevives.config.NERConfig;

import host.Launcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

/** Boots the mod once per JVM through the launcher; each test gets a new world with Alice, the client's player. */
abstract class GameTestBase {
    /**
     * Counter that makes every world name unique within the JVM, so no test reuses an earlier
     * test's save folder.
     */
    private static final AtomicInteger worlds = new AtomicInteger();
    protected MinecraftServer server;
    protected ServerPlayer alice;

    @BeforeAll
    static void boot() throws Exception {
        Path saves = FMLPaths.GAMEDIR.get().resolve("saves");
        if (Files.exists(saves)) {
            try (var paths = Files.walk(saves)) {
                // Reverse path order visits children before their parent directory, so each
                // directory is already empty when its own delete runs.
                paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        Launcher.boot("com.brarazo.notenoughrevives.NotEnoughRevives", "com.brarazo.notenoughrevives.NotEnoughRevivesClient");
    }

    @BeforeEach
    void startWorld() throws Exception {
        // With both files gone, the two load calls below fall into their missing-file branch and
        // start each test from default values.
        Files.deleteIfExists(FMLPaths.CONFIGDIR.get().resolve("not_enough_revives.json"));
        Files.deleteIfExists(FMLPaths.CONFIGDIR.get().resolve("not_enough_revives_sounds.json"));
        NERConfig.load();
        NERClientSoundConfig.load();
        // Each pending click is consumed and each key released, so a press left over from one test
        // cannot act in the next one.
        for (KeyMapping key : KeyMapping.ALL.values()) {
            while (key.consumeClick()) ;
            key.setDown(false);
        }
        while (Launcher.client().screen != null) Launcher.client().screen.onClose();
        Launcher.client().getSoundManager().played.clear();
        server = Launcher.startServer(getClass().getSimpleName() + "-" + worlds.incrementAndGet());
        alice = Launcher.join("Alice");
        // One tick lets Alice's join finish before the test body runs.
        Launcher.tick(1);
    }

    @AfterEach
    void stopWorld() {
        Launcher.stopServer();
    }

    protected DamageSource hit() {
        return alice.damageSources().generic();
    }

    /** Payloads of the type the player was sent. */
    protected static <T> List<T> received(ServerPlayer player, Class<T> type) {
        // The filter keeps the payloads in the order the player received them, so index 0 is the
        // earliest one.
        return player.received.stream().filter(type::isInstance).map(type::cast).toList();
    }

    protected static List<String> chat(ServerPlayer player) {
        return player.chat.stream().map(c -> c.getString()).toList();
    }

    /** The strings a frame drew on the GUI. */
    protected static List<String> hud() {
        GuiGraphics g = Launcher.frame();
        return g.texts.stream().map(GuiGraphics.Text::text).toList();
    }
}
