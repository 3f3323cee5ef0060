package com.brarazo.notenoughrevives;

import com.mojang.blaze3d.platform.InputConstants;
import com.brarazo.notenoughrevives.client.NERClientNetworking;
import com.brarazo.notenoughrevives.client.NERClientState;
import com.brarazo.notenoughrevives.client.NERReviveHandler;
import com.brarazo.notenoughrevives.client.gui.SoundConfigScreen;
import com.brarazo.notenoughrevives.client.hud.NERHudRenderer;
import com.brarazo.notenoughrevives.client.render.NERWorldRenderer;
import com.brarazo.notenoughrevives.client.sound.NERSoundEngine;
import com.brarazo.notenoughrevives.config.NERClientSoundConfig;
import com.brarazo.notenoughrevives.config.NERConfig;
import com.brarazo.notenoughrevives.data.ClientKnockedInfo;
import com.brarazo.notenoughrevives.network.payload.BleedOutPayload;
import com.brarazo.notenoughrevives.network.payload.CallForHelpPayload;
import com.brarazo.notenoughrevives.network.payload.StartRevivePayload;
import com.brarazo.notenoughrevives.network.payload.StopRevivePayload;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

/**
 * Client-only event handlers, key mappings, and GUI screens.
 * Only loaded on the client — safe to reference client-only classes here.
 */
@EventBusSubscriber(modid = "not_enough_revives", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class NotEnoughRevivesClient {

    /**
     * Assigned only in onRegisterKeyMappings; onClientTick reads both, so it relies on that event
     * having run.
     */
    public static KeyMapping soundConfigKey;
    public static KeyMapping bleedOutKey;
    /**
     * Previous tick's use-key state, so the call for help fires once per press instead of every
     * tick.
     */
    private static boolean wasUseHeld = false;
    /**
     * True while StartRevivePayload is being sent, so exactly one StopRevivePayload follows the
     * release.
     */
    private static boolean reviving = false;

    // -------------------------------------------------------------------------
    // Mod-bus client setup
    // -------------------------------------------------------------------------

    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        soundConfigKey = new KeyMapping(
                "key.not_enough_revives.sound_config",
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_L,
                "key.category.not_enough_revives"
        );
        bleedOutKey = new KeyMapping(
                "key.not_enough_revives.bleed_out",
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_B,
                "key.category.not_enough_revives"
        );
        event.register(soundConfigKey);
        event.register(bleedOutKey);
    }

    /**
     * Game-bus listeners are added here because this class is subscribed to the mod bus only.
     */
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Load saved sound-pitch settings
        NERClientSoundConfig.load();
        // Register the sound engine listener
        NERSoundEngine.registerListener();
        // Register revive-hold handler events
        NERReviveHandler.registerListeners();
        // Register world-space renderers
        NERWorldRenderer.register();
        // Game-bus listeners
        NeoForge.EVENT_BUS.addListener(NERHudRenderer::onRenderHud);
        NeoForge.EVENT_BUS.addListener(NotEnoughRevivesClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(NotEnoughRevivesClient::onLoggingOut);
    }

    // -------------------------------------------------------------------------
    // Client game-bus events (registered in onClientSetup)
    // -------------------------------------------------------------------------

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();

        // Open sound config screen on key press
        while (soundConfigKey.consumeClick()) {
            // The screen open at the time is handed to the config screen.
            mc.setScreen(new SoundConfigScreen(mc.screen));
        }

        // Skip the rest when not in a world or the knocked GUI is not shown
        if (mc.player == null || !NERClientState.isGuiShown()) {
            // Reset while not knocked, so a use key already held when the knocked GUI appears
            // counts as a new press on the first tick. A bleed-out press made now is dropped too,
            // so it does not act once the player is next knocked. A revive still held is stopped.
            if (reviving && mc.player != null) PacketDistributor.sendToServer(new StopRevivePayload(mc.player.getUUID()));
            reviving = false;
            wasUseHeld = false;
            while (bleedOutKey.consumeClick()) { }
            return;
        }

        // Bleed out on key press
        while (bleedOutKey.consumeClick()) {
            // When bleed-out is not allowed, the key press is still consumed and nothing is sent.
            if (NERClientState.isBleedOutAllowed()) {
                PacketDistributor.sendToServer(new BleedOutPayload());
                // The GUI is hidden locally at once, without waiting for the server.
                NERClientState.setGuiShown(false);
            }
        }

        LocalPlayer player = mc.player;

        // Revive item: hold right-click to revive
        boolean useHeld = mc.options.keyUse.isDown();
        boolean holdingReviveItem = isHoldingReviveItem(player);
        if (holdingReviveItem && useHeld) {
            // Sent every tick while held, with the local player's own UUID, so the revive targets
            // the knocked player holding the item.
            PacketDistributor.sendToServer(new StartRevivePayload(player.getUUID()));
            reviving = true;
        } else {
            // Releasing the key or switching away from the item sends one stop.
            if (reviving) {
                PacketDistributor.sendToServer(new StopRevivePayload(player.getUUID()));
                reviving = false;
            }
            // Call for help: right-click with empty hands (only while not in reviving state)
            if (useHeld && !wasUseHeld) {
                boolean emptyHands = player.getMainHandItem().isEmpty() || player.getMainHandItem().is(Items.AIR);
                if (emptyHands) {
                    ClientKnockedInfo info = NERClientState.getKnockedInfo(player.getUUID());
                    // With no knocked info yet, the call is allowed; otherwise it waits for the
                    // cooldown to reach zero.
                    if (info == null || info.helpCooldown <= 0) {
                        var soundCfg = NERClientSoundConfig.get();
                        // The current local pitches go with every call.
                        PacketDistributor.sendToServer(new CallForHelpPayload(
                                NERConfig.get().glowColour,
                                soundCfg.helpCallPitch,
                                soundCfg.revivalPitch
                        ));
                    }
                }
            }
        }
        // Updated on every path past the early return, including while reviving.
        wasUseHeld = useHeld;
    }

    private static boolean isHoldingReviveItem(LocalPlayer player) {
        // The id comes from NERClientState; with none set, no item counts as the revive item.
        String itemId = NERClientState.getSelfReviveItemId();
        if (itemId == null || itemId.isEmpty()) return false;
        Item reviveItem = BuiltInRegistries.ITEM.get(ResourceLocation.parse(itemId));
        // An unknown id resolves to air in the item registry, which is treated as no revive item.
        if (reviveItem == Items.AIR) return false;
        // Either hand counts.
        return player.getMainHandItem().is(reviveItem) || player.getOffhandItem().is(reviveItem);
    }

    /**
     * Cleared on logout so the next server session does not start with the old knocked state.
     */
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        NERClientState.reset();
        NERClientNetworking.reset();
    }

}
