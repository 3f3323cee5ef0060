package com.brarazo.notenoughrevives.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.brarazo.notenoughrevives.client.NERClientState;
import com.brarazo.notenoughrevives.data.ClientKnockedInfo;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Renders world-space billboard text above knocked-down players.
 * Hooks the AFTER_ENTITIES render stage.
 *
 * What everyone else sees above a knocked player:
 *   White line: "Revive Me!"
 *   Red line: "Xs" (bleed-out countdown)
 *   Yellow line: "Hold [use key] to revive" (only when aimed at and not knocked themselves)
 *
 * The knocked player sees only the countdown above themselves.
 */
public final class NERWorldRenderer {

    public static void register() {
        // Listens on the main NeoForge event bus.
        NeoForge.EVENT_BUS.addListener(NERWorldRenderer::onRenderLevel);
    }

    private static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires once per render stage. Drawing only after entities draws the labels once
        // per frame, over the entities.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;

        PoseStack poseStack = event.getPoseStack();
        if(poseStack == null) return;

        MultiBufferSource.BufferSource bufferSource =
                mc.renderBuffers().bufferSource();

        Font font = mc.font;
        Vec3 camera = event.getCamera().getPosition();

        // Determine if the crosshair is pointing at a knocked player
        AbstractClientPlayer crosshairTarget = getCrosshairKnockedPlayer(mc);

        // Iterate all players in the level
        for (AbstractClientPlayer player : mc.level.players()) {
            ClientKnockedInfo info = NERClientState.getKnockedInfo(player.getUUID());
            if (info == null) continue;

            // World position above the player's head
            double wx = player.getX();
            // 1.6 blocks above the player's feet.
            double wy = player.getY() + 1.6; // slightly above head
            double wz = player.getZ();

            // Skip if too far away (distance relative to camera)
            double cx = wx - camera.x, cy = wy - camera.y, cz = wz - camera.z;
            // Players more than 64 blocks from the camera, by straight-line distance, get no
            // label.
            if (Math.sqrt(cx * cx + cy * cy + cz * cz) > 64.0) continue;

            boolean isLocalPlayer = player.getUUID().equals(mc.player.getUUID());
            boolean isCrosshairTarget = (player == crosshairTarget);
            boolean localKnocked = NERClientState.isKnocked(mc.player.getUUID());

            // Each player's translate, rotate and scale are pushed and popped, so transforms never
            // carry over to the next player.
            poseStack.pushPose();

            // Move into world space relative to camera
            poseStack.translate(wx - camera.x, wy - camera.y, wz - camera.z);

            // Rotate to face the camera (billboard effect)
            poseStack.mulPose(event.getCamera().rotation());

            // Scale the text down to a readable world-space size
            float scale = 0.025f;

            // Negating x and y flips text space, where y grows downward, to face the camera
            // upright. At 0.025, 40 font pixels span one block.
            poseStack.scale(-scale, -scale, scale);

            int bleedTimeLeft = info.bleedOutTicks / 20;

            // Render brightness
            int brightness = LightTexture.pack(15, 15);

            // The knocked player sees only their own countdown.
            if (isLocalPlayer) {
                String selfText = bleedTimeLeft + "s";
                // Negative half-width centres each line. SEE_THROUGH shows the text through walls
                // over a faint translucent background.
                font.drawInBatch(
                        Component.literal(selfText).withStyle(ChatFormatting.RED),
                        -font.width(selfText) / 2f,
                        -12,
                        0xFFFF4444,
                        true,
                        poseStack.last().pose(),
                        bufferSource,
                        Font.DisplayMode.SEE_THROUGH,
                        0x44000000,
                        brightness
                );
            } else {
                String line1 = "Revive Me!";
                // Negative y moves up after the flip. The lines at -24, -13 and -2 are 11 px
                // apart.
                font.drawInBatch(
                        Component.literal(line1).withStyle(ChatFormatting.WHITE),
                        -font.width(line1) / 2f, -24,
                        0xFFFFFFFF, true, poseStack.last().pose(), bufferSource, Font.DisplayMode.SEE_THROUGH, 0x44000000, brightness);

                String bleedText = bleedTimeLeft + "s";
                font.drawInBatch(
                        Component.literal(bleedText).withStyle(ChatFormatting.RED),
                        -font.width(bleedText) / 2f, -13,
                        0xFFFF4444, true, poseStack.last().pose(), bufferSource, Font.DisplayMode.SEE_THROUGH, 0x44000000, brightness);

                // The revive prompt appears only on the knocked player under the crosshair, and
                // only if the viewer is not knocked too.
                if (isCrosshairTarget && !localKnocked) {
                    String revKey = mc.options.keyUse.getTranslatedKeyMessage().getString();
                    String line2 = "Hold [" + revKey + "] to revive";
                    font.drawInBatch(
                            Component.literal(line2).withStyle(ChatFormatting.YELLOW),
                            -font.width(line2) / 2f, -2,
                            0xFFFFFF55, true, poseStack.last().pose(), bufferSource, Font.DisplayMode.SEE_THROUGH, 0x44000000, brightness);
                }
            }

            // Flushes this player's queued text before its pose is popped.
            bufferSource.endBatch();
            poseStack.popPose();
        }
    }

    /**
     * Returns the knocked AbstractClientPlayer that the local player is looking at,
     * or null if not looking at a knocked player.
     */
    private static AbstractClientPlayer getCrosshairKnockedPlayer(Minecraft mc) {
        if (mc.hitResult == null) return null;
        if (mc.hitResult.getType() != HitResult.Type.ENTITY) return null;

        // Only players qualify. Other entities under the crosshair return null.
        if (((EntityHitResult) mc.hitResult).getEntity()
                instanceof AbstractClientPlayer player) {
            if (NERClientState.isKnocked(player.getUUID())) {
                return player;
            }
        }
        return null;
    }

    /**
     * Not instantiable; all members are static.
     */
    private NERWorldRenderer() {}
}
