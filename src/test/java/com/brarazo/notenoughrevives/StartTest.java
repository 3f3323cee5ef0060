/*
 * Checks what loading the mod sets up before any test acts. It covers the registered cross item
 * and sound events, the doKnocked game rule, each network payload with the directions it travels,
 * the two key bindings, both config files written to the config folder, and the mixin applied to
 * LivingEntity.
 */
package com.brarazo.notenoughrevives;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarazo.notenoughrevives.gamerule.NERGameRules;
import com.brarazo.notenoughrevives.mixin.LivingEntityAccessor;

import host.Launcher;

import java.util.Map;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.GameRules;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class StartTest extends GameTestBase {

    @Test
    void bootRegistersContentPayloadsKeysConfigAndMixins() {
        Item cross = BuiltInRegistries.ITEM.get(ResourceLocation.parse("not_enough_revives:cross_of_revival"));
        // A name that is not registered gives AIR, so anything else means the cross exists.
        assertTrue(cross != Items.AIR);
        assertEquals(1, cross.getDefaultMaxStackSize());
        assertEquals(Rarity.UNCOMMON, cross.getRarity());
        assertTrue(Launcher.tabContents.get(CreativeModeTabs.TOOLS_AND_UTILITIES).contains(cross));
        assertNotNull(BuiltInRegistries.SOUND_EVENT.get(NotEnoughRevives.helpCallSoundId));
        assertNotNull(BuiltInRegistries.SOUND_EVENT.get(NotEnoughRevives.revivalSoundId));

        assertTrue(GameRules.registeredKeys().containsKey("doKnocked"));
        // The game rule is on by default in a new world.
        assertTrue(server.overworld().getGameRules().getBoolean(NERGameRules.DO_KNOCKED));

        // Every payload is registered under the mod's namespace with the flows it may take. Only
        // sound_chunk goes both ways: clients upload and the server forwards.
        Set<PacketFlow> toClient = Set.of(PacketFlow.CLIENTBOUND), toServer = Set.of(PacketFlow.SERVERBOUND);
        Map<String, Set<PacketFlow>> expected = Map.ofEntries(
                Map.entry("sync_knocked", toClient), Map.entry("play_help_sound", toClient),
                Map.entry("play_revival_sound", toClient), Map.entry("show_knocked_gui", toClient),
                Map.entry("stop_help_sound", toClient), Map.entry("sound_data", toClient),
                Map.entry("player_pitch", toClient), Map.entry("sync_config", toClient),
                Map.entry("sound_chunk", Set.of(PacketFlow.CLIENTBOUND, PacketFlow.SERVERBOUND)),
                Map.entry("call_for_help", toServer), Map.entry("bleed_out", toServer),
                Map.entry("start_revive", toServer), Map.entry("stop_revive", toServer),
                Map.entry("pitch_sync", toServer));
        expected.forEach((path, flows) -> assertEquals(flows, PayloadRegistrar.registered()
                .get(ResourceLocation.fromNamespaceAndPath("not_enough_revives", path)).flows(), path));

        // L opens the sound config screen and B is the bleed-out key.
        assertEquals(GLFW.GLFW_KEY_L, KeyMapping.ALL.get("key.not_enough_revives.sound_config").getKey());
        assertEquals(GLFW.GLFW_KEY_B, KeyMapping.ALL.get("key.not_enough_revives.bleed_out").getKey());

        assertTrue(FMLPaths.CONFIGDIR.get().resolve("not_enough_revives.json").toFile().isFile());
        assertTrue(FMLPaths.CONFIGDIR.get().resolve("not_enough_revives_sounds.json").toFile().isFile());
        // The accessor interface is added to LivingEntity only by applying the mixin, so this
        // shows mixins ran.
        assertTrue(LivingEntityAccessor.class.isAssignableFrom(LivingEntity.class));
    }
}
