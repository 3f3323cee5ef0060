/*
 * Draws the on-screen overlay after the GUI for the NotEnoughRevives knocked-down system, reading
 * all state from NERClientState and NERReviveHandler on each frame. When the local player is
 * knocked, it shows their bleed-out timer and then either revive progress (gold for self-revival,
 * green otherwise) or action hints for self-revive, call for help and bleed out. Otherwise, if the
 * local player has a revive target with knocked info, it shows a hold-to-revive prompt or a
 * progress bar. Tick counts are turned into seconds at 20 ticks per second, and every element is
 * placed at a fixed offset from the screen centre.
 */
package com.brarazo.notenoughrevives.client.hud;

import com.brarazo.notenoughrevives.NotEnoughRevivesClient;
import com.brarazo.notenoughrevives.client.NERClientState;
import com.brarazo.notenoughrevives.client.NERReviveHandler;
import com.brarazo.notenoughrevives.data.ClientKnockedInfo;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * Holds only static methods and no fields, so each frame rebuilds the whole overlay from client
 * state and keeps nothing between frames.
 */
public final class NERHudRenderer {

    /**
     * Draws the knocked HUD for a knocked local player, otherwise the reviver HUD.
     */
    public static void onRenderHud(RenderGuiEvent.Post event) {
        GuiGraphics graphics = event.getGuiGraphics();
        Minecraft mc = Minecraft.getInstance();

        // Before a world is joined there is no local player, so nothing is drawn; this check also
        // keeps the getUUID call below from failing.
        if (mc.player == null) return;

        UUID localUUID = mc.player.getUUID();
        Font font = mc.font;
        int screenW = graphics.guiWidth();
        int screenH = graphics.guiHeight();
        // Positions use GUI-scaled units. For example, a 427x240 scaled screen gives a centre of
        // (213, 120), so the knocked title at cy - 70 sits at y = 50.
        int centerX = screenW / 2;
        int centerY = screenH / 2;

        // The knocked view takes priority: while the local player is knocked, the reviver prompt
        // is never drawn, even if a revive target is still set.
        if (NERClientState.isKnocked(localUUID)) {
            renderKnockedHud(graphics, font, centerX, centerY, localUUID, mc);
        } else {
            renderReviverHud(graphics, font, centerX, centerY, mc);
        }
    }

    private static void renderKnockedHud(GuiGraphics g, Font font, int cx, int cy, UUID localUUID, Minecraft mc) {
        ClientKnockedInfo info = NERClientState.getKnockedInfo(localUUID);
        // Without an entry for the local player, the frame ends with nothing drawn rather than
        // failing on the field reads below.
        if (info == null) return;

        // Integer division truncates, so 399 ticks shows 19s and the timer reads 0s for the whole
        // last second.
        int bleedTimeLeft = info.bleedOutTicks / 20;

        // Top text: knocked state + bleed timer
        g.drawCenteredString(
                font,
                Component.literal("You are knocked down!")
                        .setStyle(Style.EMPTY.withColor(ChatFormatting.RED).withBold(false)),
                cx,
                cy - 70,
                0xFF4444
        );
        g.drawCenteredString(
                font,
                Component.literal("Bleeding out in: " + bleedTimeLeft + "s")
                        .setStyle(Style.EMPTY.withColor(ChatFormatting.RED).withBold(false)),
                cx,
                cy - 55,
                0xFF4444
        );

        if (info.reviving) {
            // Remaining seconds, plus one for display
            int remainingTicks = Math.max(0, info.reviveTotal - info.reviveElapsed);
            // For example, a total of 100 and 35 elapsed leaves 65 ticks, which gives 3 + 1 = 4s.
            // Math.max keeps the count from going negative if elapsed passes total, in which case
            // 1s is shown.
            int progressSeconds = (remainingTicks / 20) + 1;

            // Both branches use the same rows (title at cy - 38, countdown at cy - 26, bar at cy -
            // 14) and differ only in text and colour.
            if (info.selfRevive) {
                // Self-revival uses a gold color scheme
                int gold = 0xFFD700;
                g.drawCenteredString(
                        font,
                        Component.literal("Self Revival")
                                .setStyle(Style.EMPTY.withColor(gold).withBold(false)),
                        cx,
                        cy - 38,
                        gold
                );

                g.drawCenteredString(
                        font,
                        Component.literal("Completing in " + progressSeconds + "s")
                                .setStyle(Style.EMPTY.withColor(gold).withBold(false)),
                        cx,
                        cy - 26,
                        gold
                );

                // Gold progress bar
                int barW = 100;
                int barX = cx - barW / 2;
                int barY = cy - 14;
                float pct = info.getReviveProgress();
                // The black frame is drawn first and is one pixel larger on every side (barY - 1
                // to barY + 7 around a fill from barY to barY + 6), so the coloured fill covers it
                // and leaves a one-pixel outline.
                g.fill(barX - 1, barY - 1, barX + barW + 1, barY + 7, 0xFF000000);
                // The fill width scales with getReviveProgress, so a progress of 0.37 gives (int)
                // 37.0 = 37 pixels of the 100-pixel bar.
                g.fill(barX, barY, barX + (int)(barW * pct), barY + 6, 0xFFFFD700);
            } else {
                // Revival In Progress! (green)
                g.drawCenteredString(
                        font,
                        Component.literal("Revival In Progress!")
                                .setStyle(Style.EMPTY.withColor(ChatFormatting.GREEN).withBold(false)),
                        cx,
                        cy - 38,
                        0x44FF44
                );

                // Completing In X seconds (green)
                g.drawCenteredString(
                        font,
                        Component.literal("Completing in " + progressSeconds + "s")
                                .setStyle(Style.EMPTY.withColor(ChatFormatting.GREEN).withBold(false)),
                        cx,
                        cy - 26,
                        0x44FF44
                );

                // Green progress bar
                int barW = 100;
                int barX = cx - barW / 2;
                int barY = cy - 14;
                float pct = info.getReviveProgress();
                g.fill(barX - 1, barY - 1, barX + barW + 1, barY + 7, 0xFF000000);
                // Same frame and fill geometry as the self-revival bar, with only the fill colour
                // changed.
                g.fill(barX, barY, barX + (int)(barW * pct), barY + 6, 0xFF44FF44);
            }
        } else {
            // Self-revive hint if holding the configured item
            if (isHoldingSelfReviveItem(mc)) {
                // This hint sits at cy - 42 and is drawn only when the configured item is in
                // either hand; the call-for-help line at cy - 30 is drawn regardless.
                g.drawCenteredString(
                        font,
                        Component.literal("[Hold " + mc.options.keyUse.getTranslatedKeyMessage().getString()
                                        + "]  Self Revive")
                                .setStyle(Style.EMPTY.withColor(0xFFD700).withBold(false)),
                        cx,
                        cy - 42,
                        0xFFD700
                );
            }

            // "[use key empty hand] Call For Help" hint
            String callKey = mc.options.keyUse.getTranslatedKeyMessage().getString();
            // The cooldown is counted in ticks and rounded up for display, so 45 ticks shows 45 /
            // 20 + 1 = 3s.
            if (info.helpCooldown > 0) {
                // Cooldown active — show remaining cooldown time in gray
                int cdSeconds = info.helpCooldown / 20 + 1;
                g.drawCenteredString(
                        font,
                        Component.literal("Call for help on cooldown: " + cdSeconds + "s")
                                .setStyle(Style.EMPTY.withColor(ChatFormatting.GRAY).withBold(false)),
                        cx,
                        cy - 30,
                        0xAAAAAA
                );
            } else {
                // With no cooldown left, the prompt names whatever key is currently bound to use,
                // as read from the options on this frame.
                g.drawCenteredString(
                        font,
                        Component.literal("[" + callKey + " empty hand]  Call For Help")
                                .setStyle(Style.EMPTY.withColor(ChatFormatting.YELLOW).withBold(false)),
                        cx,
                        cy - 30,
                        0xFFFF55
                );
            }

            // Instant bleed out hint, using the Bleed Out keybind
            if (NERClientState.isBleedOutAllowed()) {
                // The bleed-out hint appears only while bleed-out is allowed.
                g.drawCenteredString(
                        font,
                        Component.literal("[" + NotEnoughRevivesClient.bleedOutKey.getTranslatedKeyMessage().getString()
                                        + "]  Bleed Out")
                                .setStyle(Style.EMPTY.withColor(ChatFormatting.RED).withBold(false)),
                        cx,
                        cy - 18,
                        0xFF5555
                );
            }
        }
    }

    /**
     * Resolves the configured item id through the item registry and reports whether either hand
     * holds that item.
     */
    private static boolean isHoldingSelfReviveItem(Minecraft mc) {
        String selfReviveItem = NERClientState.getSelfReviveItemId();
        // A null or empty id turns self-revive off in the HUD, so parsing is skipped entirely.
        if (selfReviveItem == null || selfReviveItem.isEmpty()) return false;
        if (mc.player == null) return false;

        Item targetItem = BuiltInRegistries.ITEM.get(ResourceLocation.parse(selfReviveItem));
        // An id that is not registered resolves to air. Without this check, an unknown id would
        // match empty hands and show the self-revive hint.
        if (targetItem == Items.AIR) return false;

        // Either hand counts, so the item need not be in the main hand.
        return mc.player.getMainHandItem().is(targetItem) ||
               mc.player.getOffhandItem().is(targetItem);
    }

    /**
     * Draws only while NERReviveHandler reports a current target and that target has a knocked
     * entry; otherwise nothing is drawn.
     */
    private static void renderReviverHud(GuiGraphics g, Font font, int cx, int cy, Minecraft mc) {
        UUID targetUUID = NERReviveHandler.getCurrentReviveTarget();
        if (targetUUID == null) return;

        ClientKnockedInfo info = NERClientState.getKnockedInfo(targetUUID);
        if (info == null) return;

        // Truncates the full revive duration, so 90 ticks is advertised as 4s.
        int targetReviveTimeSeconds = info.reviveTotal / 20;

        // "Hold [use key] to revive - Xs" prompt
        String keyName = mc.options.keyUse.getTranslatedKeyMessage().getString();

        // Before reviving starts, only the prompt with the full duration is shown. Once it starts,
        // the prompt is replaced by a countdown, a bar and a cancel hint.
        if (!info.reviving) {
            // Show hold-to-revive hint
            g.drawCenteredString(
                    font,
                    Component.literal("Hold [" + keyName + "] to revive - " + targetReviveTimeSeconds + "s")
                            .setStyle(Style.EMPTY.withColor(ChatFormatting.YELLOW).withBold(false)),
                    cx,
                    cy - 50,
                    0xFFFF55
            );
        } else {
            // Show reviving progress
            int remainingTicks = Math.max(0, info.reviveTotal - info.reviveElapsed);
            // Uses the same rounding as the knocked view, so both HUDs count down with matching
            // numbers from the same fields.
            int progressSeconds = (remainingTicks / 20) + 1;

            g.drawCenteredString(
                    font,
                    Component.literal("Reviving... " + progressSeconds + "s")
                            .setStyle(Style.EMPTY.withColor(ChatFormatting.GREEN).withBold(false)),
                    cx,
                    cy - 50,
                    0x44FF44
            );

            // Progress bar
            int barW = 100;
            int barX = cx - barW / 2;
            // The bar sits between the countdown at cy - 50 and the cancel hint at cy - 26, with
            // the same frame-then-fill drawing as the knocked HUD bars.
            int barY = cy - 38;
            float pct = info.getReviveProgress();
            g.fill(barX - 1, barY - 1, barX + barW + 1, barY + 7, 0xFF000000);
            g.fill(barX, barY, barX + (int)(barW * pct), barY + 6, 0xFF44FF44);

            // Cancel hint
            g.drawCenteredString(
                    font,
                    Component.literal("Release to cancel")
                            .setStyle(Style.EMPTY.withColor(ChatFormatting.GRAY).withBold(false)),
                    cx,
                    cy - 26,
                    0xAAAAAA
            );
        }
    }
}
