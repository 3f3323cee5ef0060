/*
 * Covers what happens around a knockdown beyond the hit itself: void rescue and its fallbacks and
 * cooldown, floating up in liquids, the syncing of settings, sounds and pitches on join, and
 * knocked state across logout, rejoin, dimension change, respawn and server stop. It also checks
 * that the settings file is read at server start, that malformed files fall back to defaults, and
 * that a client's state is reset when it logs out. Several tests stop and restart the server
 * inside the test so that saved settings take effect.
 */
package com.brarazo.notenoughrevives;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarazo.notenoughrevives.client.NERClientState;
import com.brarazo.notenoughrevives.config.NERClientSoundConfig;
import com.brarazo.notenoughrevives.config.NERConfig;
import com.brarazo.notenoughrevives.manager.KnockedManager;
import com.brarazo.notenoughrevives.network.payload.PlayerPitchPayload;
import com.brarazo.notenoughrevives.network.payload.ShowKnockedGuiPayload;
import com.brarazo.notenoughrevives.network.payload.SoundChunkPayload;
import com.brarazo.notenoughrevives.network.payload.StartRevivePayload;
import com.brarazo.notenoughrevives.network.payload.SyncConfigPayload;

import host.Launcher;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

class LifecycleTest extends GameTestBase {

    /**
     * 25 damage is more than a fresh player's 20 health, so this always causes the lethal hit that
     * knocks down.
     */
    private void knock(ServerPlayer player) {
        player.hurt(player.damageSources().generic(), 25.0f);
    }

    @Test
    void voidRescueFindsTheNearestSafeSpot() {
        // Three candidates: plain stone at x=3 y=40, magma at x=4, and stone at x=4 y=30 with
        // water on top; the rescue is expected to land on the plain stone, so the other two do not
        // count as safe.
        server.overworld().setBlock(new BlockPos(3, 40, 0), Blocks.STONE.defaultBlockState(), 3);
        server.overworld().setBlock(new BlockPos(4, 63, 0), Blocks.MAGMA_BLOCK.defaultBlockState(), 3);
        server.overworld().setBlock(new BlockPos(4, 30, 0), Blocks.STONE.defaultBlockState(), 3);
        server.overworld().setBlock(new BlockPos(4, 31, 0), Blocks.WATER.defaultBlockState(), 3);
        knock(alice);
        alice.teleportTo(4.5, -80, 0.5);
        alice.setDeltaMovement(0, -2, 0);
        Launcher.tick(1);
        // The landing is centred on the stone's column at 3.5 and one block above its top at y 40,
        // with the fall speed zeroed.
        assertEquals(3.5, alice.getX());
        assertEquals(41.0, alice.getY());
        assertEquals(0.0, alice.getDeltaMovement().y);
        assertEquals(2, server.overworld().particles.size());
        assertEquals(SoundEvents.ENDERMAN_TELEPORT, server.overworld().sounds.get(0).sound());

        alice.teleportTo(3.5, -80, 0.5);
        // Cooldown defaults to 100 ticks: after 1 + 98 ticks no second rescue has happened, and 2
        // more ticks pass the cooldown.
        Launcher.tick(NERConfig.get().voidRescueCooldownTicks - 2);
        assertEquals(-80.0, alice.getY(), "no second rescue during the cooldown");
        Launcher.tick(2);
        assertEquals(41.0, alice.getY());
    }

    @Test
    void voidRescueSoundIsAtTheLandingBlockAtNegativeCoordinates() {
        server.overworld().setBlock(new BlockPos(-150, 30, -27), Blocks.STONE.defaultBlockState(), 3);
        knock(alice);
        alice.teleportTo(-149.5, -80, -26.5);
        Launcher.tick(1);
        // x -149.5 lies in block column -150 because flooring runs toward negative infinity, and
        // the sound is played at the block just above the stone.
        assertEquals(-149.5, alice.getX());
        assertEquals(new BlockPos(-150, 31, -27), server.overworld().sounds.get(0).pos());
    }

    @Test
    void voidRescueFallsBackToSavedPositionThenSeaLevel() {
        server.overworld().setBlock(new BlockPos(500, 63, 0), Blocks.STONE.defaultBlockState(), 3);
        alice.teleportTo(500.5, 64, 0.5);
        knock(alice);
        Launcher.tick(1);
        // At x 2000 nothing is expected to be found within the search radius, so Alice is returned
        // to where she was knocked, on the stone at 500.
        alice.teleportTo(2000.5, -80, 0.5);
        Launcher.tick(1);
        assertEquals(500.5, alice.getX());
        assertEquals(64.0, alice.getY());

        ServerPlayer bob = Launcher.join("Bob");
        bob.teleportTo(3000.5, 100, 0.5);
        knock(bob);
        // Bob was knocked in the air at y 100, and the expected result is y 64 rather than his
        // knock height.
        bob.teleportTo(3000.5, -80, 0.5);
        Launcher.tick(1);
        assertEquals(64.0, bob.getY());
    }

    @Test
    void noVoidRescueWhenDisabled() {
        NERConfig.get().enableVoidRescue = false;
        knock(alice);
        alice.teleportTo(0.5, -80, 0.5);
        // Two ticks with rescue disabled leave the player at -80.
        Launcher.tick(2);
        assertEquals(-80.0, alice.getY());
    }

    @Test
    void knockedPlayersFloatUpInWaterAndLava() {
        server.overworld().setBlock(new BlockPos(0, 64, 0), Blocks.WATER.defaultBlockState(), 3);
        knock(alice);
        alice.setDeltaMovement(0, -0.3, 0);
        Launcher.tick(1);
        // The expected values fit an upward push of 0.08 per tick: -0.3 becomes -0.22 and 0
        // becomes 0.08, while 0.09 in water stops at 0.15 and 0.12 in lava stays at 0.12.
        assertEquals(-0.22, alice.getDeltaMovement().y, 1e-9);
        alice.setDeltaMovement(0, 0.09, 0);
        Launcher.tick(1);
        assertEquals(0.15, alice.getDeltaMovement().y, 1e-9);
        server.overworld().setBlock(new BlockPos(0, 64, 0), Blocks.LAVA.defaultBlockState(), 3);
        alice.setDeltaMovement(0, 0.12, 0);
        Launcher.tick(1);
        assertEquals(0.12, alice.getDeltaMovement().y, 1e-9);
        alice.setDeltaMovement(0, 0, 0);
        Launcher.tick(1);
        assertEquals(0.08, alice.getDeltaMovement().y, 1e-9);
    }

    @Test
    void joiningSyncsConfigSavedSoundsAndPitches() throws Exception {
        // Changed in memory without saving, yet the config sync below is still expected to carry
        // it.
        NERConfig.get().allowAttackWhenKnocked = true;
        ServerPlayer bob = Launcher.join("Bob");
        Path saved = server.getWorldPath(LevelResource.ROOT).resolve("ner_sounds").resolve(bob.getUUID().toString());
        Files.createDirectories(saved);
        // The 70000-byte wav and the 100-byte ogg sit side by side; the expected single chunk with
        // ext ogg shows the ogg is picked when both exist.
        Files.write(saved.resolve("helpcall.wav"), new byte[70000]);
        Files.write(saved.resolve("helpcall.ogg"), new byte[100]);
        Files.writeString(saved.resolve("helpcall_pitch.txt"), "1.5");
        // A loose file in the sound folder is not a player folder, which is why only one chunk
        // reaches Carol.
        Files.writeString(server.getWorldPath(LevelResource.ROOT).resolve("ner_sounds/readme.txt"), "not a player");
        KnockedManager.setSoundPitches(bob.getUUID(), 1.0f, 0.8f);

        ServerPlayer carol = Launcher.join("Carol");
        // The pitch payload at index 0 arrives at join with the stored revival pitch; the second
        // one, after a tick, carries the help pitch read from the saved text file.
        assertEquals(0.8f, received(carol, PlayerPitchPayload.class).get(0).revPitch());
        Launcher.tick(1);
        assertTrue(received(carol, SyncConfigPayload.class).get(0).allowAttackWhenKnocked());
        var chunks = received(carol, SoundChunkPayload.class);
        assertEquals(1, chunks.size());
        assertEquals("ogg", chunks.get(0).ext());
        assertEquals(1.5f, chunks.get(0).pitch());
        assertEquals(1.5f, received(carol, PlayerPitchPayload.class).get(1).helpPitch());

        Files.delete(saved.resolve("helpcall.ogg"));
        Launcher.logout(alice);
        alice = Launcher.join("Alice");
        Launcher.tick(2);
        // With the ogg deleted, the 70000-byte wav is sent in three chunks.
        assertEquals(3, received(alice, SoundChunkPayload.class).size());
        assertTrue(NERClientState.isAttackAllowed());
    }

    @Test
    void knockedPlayerWhoRejoinsIsKnockedAgain() {
        knock(alice);
        Launcher.tick(1);
        int ticksLeft = KnockedManager.getKnockedData(alice.getUUID()).countdownTicks;
        Launcher.logout(alice);
        Launcher.tick(20);
        alice = Launcher.join("Alice");
        // Right at rejoin the health is still full; the knocked state is applied again within the
        // next two ticks.
        assertEquals(20.0f, alice.getHealth());
        Launcher.tick(2);
        assertEquals(1.0f, alice.getHealth());
        assertTrue(alice.isInvulnerable());
        // The tolerance of 1 allows for tick timing; the 20 ticks spent offline are not taken off
        // the timer.
        assertEquals(ticksLeft - 2, KnockedManager.getKnockedData(alice.getUUID()).countdownTicks, 1, "the timer waits while they are away");
        assertEquals(1, received(alice, ShowKnockedGuiPayload.class).size());
        assertTrue(NERClientState.isGuiShown());
    }

    @Test
    void logoutDimensionChangeAndRespawn() {
        ServerPlayer bob = Launcher.join("Bob");
        ServerPlayer carol = Launcher.join("Carol");
        knock(bob);
        knock(carol);
        // Carol's request to revive herself is sent together with the others, and the checks below
        // show that Bob, though knocked, becomes her reviver.
        PacketDistributor.sendFromPlayer(carol, new StartRevivePayload(carol.getUUID()));
        PacketDistributor.sendFromPlayer(bob, new StartRevivePayload(carol.getUUID()));
        PacketDistributor.sendFromPlayer(alice, new StartRevivePayload(bob.getUUID()));
        Launcher.tick(3);
        assertEquals(alice.getUUID(), KnockedManager.getKnockedData(bob.getUUID()).reviverId);
        assertEquals(bob.getUUID(), KnockedManager.getKnockedData(carol.getUUID()).reviverId);

        // A dimension change ends the revive in progress, resetting its reviver and progress while
        // keeping the player invulnerable.
        Launcher.changeDimension(bob, "the_nether");
        assertNull(KnockedManager.getKnockedData(bob.getUUID()).reviverId);
        assertEquals(0, KnockedManager.getKnockedData(bob.getUUID()).reviveProgress);
        assertTrue(bob.isInvulnerable());

        // Bob was Carol's reviver, so his logout clears that revive too; he loses invulnerability
        // while offline but stays in the knocked records.
        Launcher.logout(bob);
        assertNull(KnockedManager.getKnockedData(carol.getUUID()).reviverId);
        assertFalse(bob.isInvulnerable());
        Launcher.tick(1);
        assertTrue(KnockedManager.isKnocked(bob.getUUID()));

        carol.kill();
        Launcher.respawn(carol);
        assertFalse(KnockedManager.isKnocked(carol.getUUID()));
        // After a respawn no knocked state or pending death message is left over.
        assertNull(KnockedManager.takeDeathMessage(carol.getUUID()));
    }

    @Test
    void stoppingTheServerClearsKnockedStateAndPartialUploads() {
        knock(alice);
        // Only chunk 0 of 2 is sent before the stop; chunk 1 after the restart must not finish the
        // upload, so no sound folder appears.
        PacketDistributor.sendToServer(new SoundChunkPayload(alice.getUUID(), true, "wav", 1.0f, 0, 2, new byte[10]));
        Launcher.tick(1);
        Launcher.stopServer();
        assertFalse(KnockedManager.isKnocked(alice.getUUID()));
        server = Launcher.startServer("after-stop");
        alice = Launcher.join("Alice");
        PacketDistributor.sendToServer(new SoundChunkPayload(alice.getUUID(), true, "wav", 1.0f, 1, 2, new byte[10]));
        Launcher.tick(2);
        assertFalse(Files.exists(server.getWorldPath(LevelResource.ROOT).resolve("ner_sounds")));
    }

    @Test
    void settingsFileTakesEffectAtServerStart() throws Exception {
        Path file = FMLPaths.CONFIGDIR.get().resolve("not_enough_revives.json");
        // The text replacement depends on the pretty-printed layout of "key": value written by
        // save.
        Files.writeString(file, Files.readString(file).replace("\"downedDurationSeconds\": 30", "\"downedDurationSeconds\": 10")
                .replace("\"reviveDurationSeconds\": 5", "\"reviveDurationSeconds\": 2"));
        Launcher.stopServer();
        server = Launcher.startServer("configured");
        alice = Launcher.join("Alice");
        ServerPlayer bob = Launcher.join("Bob");
        knock(alice);
        knock(bob);
        // 10 seconds gives 200 ticks; the 2-second revive takes 40 ticks, so after 39 Bob is still
        // knocked and after 40 he is up.
        assertEquals(200, KnockedManager.getKnockedData(alice.getUUID()).countdownTicks);
        PacketDistributor.sendFromPlayer(alice, new StartRevivePayload(bob.getUUID()));
        Launcher.tick(39);
        assertTrue(KnockedManager.isKnocked(bob.getUUID()));
        Launcher.tick(1);
        assertFalse(KnockedManager.isKnocked(bob.getUUID()));
        // 40 + 159 = 199 ticks keep Alice alive; the 200th tick bleeds her out.
        Launcher.tick(159);
        assertTrue(alice.isAlive());
        Launcher.tick(1);
        assertFalse(alice.isAlive());
    }

    @Test
    void malformedSettingsFilesFallBackToDefaults() throws Exception {
        Files.writeString(FMLPaths.CONFIGDIR.get().resolve("not_enough_revives.json"), "{ \"downedDurationSeconds\": ");
        Files.writeString(FMLPaths.CONFIGDIR.get().resolve("not_enough_revives_sounds.json"), "[1, 2");
        Launcher.stopServer();
        server = Launcher.startServer("malformed");
        alice = Launcher.join("Alice");
        knock(alice);
        // A truncated settings file gives the default 600 ticks (30 seconds), and the sound
        // settings fall back to a help pitch of 1.0.
        assertEquals(600, KnockedManager.getKnockedData(alice.getUUID()).countdownTicks);
        NERClientSoundConfig.load();
        assertEquals(1.0f, NERClientSoundConfig.get().helpCallPitch);
    }

    @Test
    void clientLogoutResetsClientState() {
        NERConfig.get().allowAttackWhenKnocked = true;
        NERConfig.save();
        Launcher.stopServer();
        server = Launcher.startServer("client-logout");
        alice = Launcher.join("Alice");
        knock(alice);
        Launcher.tick(2);
        assertTrue(NERClientState.isAttackAllowed());
        assertTrue(NERClientState.isGuiShown());
        Launcher.logout(alice);
        assertFalse(NERClientState.isKnocked(alice.getUUID()));
        assertFalse(NERClientState.isGuiShown());
        assertFalse(NERClientState.isAttackAllowed());
        // Logout also puts the synced mining multiplier back to the default 0.15.
        assertEquals(0.15f, NERClientState.getMiningSpeedMultiplier());
    }
}
