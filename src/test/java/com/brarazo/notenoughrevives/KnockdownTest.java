/*
 * Checks what happens when a player takes a lethal hit: they are knocked down rather than killed,
 * with low health, invulnerability, a swimming pose, a movement-speed penalty, saved effects and
 * fire cleared. It also covers the cases where no knockdown happens (a totem, invulnerability, the
 * game rule turned off, a recent death), bleeding out on the timer or on the B key, the settings
 * for attacking and mining while knocked, and the knocked HUD text. Many checks tick once before
 * reading client state because the knockdown reaches the client through payloads.
 */
package com.brarazo.notenoughrevives;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarazo.notenoughrevives.client.NERClientState;
import com.brarazo.notenoughrevives.config.NERConfig;
import com.brarazo.notenoughrevives.gamerule.NERGameRules;
import com.brarazo.notenoughrevives.manager.KnockedManager;
import com.brarazo.notenoughrevives.network.payload.ShowKnockedGuiPayload;
import com.brarazo.notenoughrevives.network.payload.SyncKnockedPayload;

import host.Launcher;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class KnockdownTest extends GameTestBase {

    @Test
    void lethalHitKnocksDownInsteadOfKilling() {
        ServerPlayer bob = Launcher.join("Bob");
        alice.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 600));
        alice.setRemainingFireTicks(100);

        // 25 damage exceeds the 20 health a fresh player starts with, so this hit would be lethal
        // without the knockdown.
        assertFalse(alice.hurt(hit(), 25.0f));

        assertTrue(KnockedManager.isKnocked(alice.getUUID()));
        assertTrue(alice.isAlive());
        assertEquals(1.0f, alice.getHealth());
        assertTrue(alice.isInvulnerable());
        assertEquals(Pose.SWIMMING, alice.getPose());
        // The expected -0.8 follows from the default knockedSpeedPercent of 0.2: 0.2 - 1 = -0.8,
        // applied as a multiplier on the total speed, which leaves 20% of it.
        AttributeModifier slow = alice.getAttribute(Attributes.MOVEMENT_SPEED)
                .getModifier(ResourceLocation.fromNamespaceAndPath("not_enough_revives", "knocked_slow"));
        assertEquals(-0.8, slow.amount(), 1e-9);
        assertEquals(AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, slow.operation());
        assertTrue(alice.getActiveEffects().isEmpty());
        // The one speed effect added above was removed from the player but kept in the knocked
        // data.
        assertEquals(1, KnockedManager.getKnockedData(alice.getUUID()).savedEffects.size());
        assertEquals(0, alice.getRemainingFireTicks());
        assertEquals("You have been knocked down!", alice.actionBar.get(0).getString());
        assertEquals(1, received(alice, ShowKnockedGuiPayload.class).size());
        // Only the knocked player gets the GUI payload, while the other player only gets the sync
        // that marks Alice as knocked.
        assertTrue(received(bob, ShowKnockedGuiPayload.class).isEmpty());
        assertTrue(received(bob, SyncKnockedPayload.class).stream().anyMatch(p -> p.knocked() && p.playerUuid().equals(alice.getUUID())));

        // Client state is filled from payloads, so it is checked only after a tick.
        Launcher.tick(1);
        assertTrue(NERClientState.isKnocked(alice.getUUID()));
        assertTrue(NERClientState.isGuiShown());
    }

    @Test
    void ordinaryHitsAndDieCalls() {
        alice.hurt(hit(), 5.0f);
        // A non-lethal 5-point hit takes 20 health down to 15 and does not knock.
        assertEquals(15.0f, alice.getHealth());
        assertFalse(KnockedManager.isKnocked(alice.getUUID()));

        // Calling die directly is also expected to knock rather than kill.
        alice.die(hit());
        assertTrue(KnockedManager.isKnocked(alice.getUUID()));
        assertTrue(alice.isAlive());
    }

    @Test
    void noKnockWithTotemRuleOffCooldownOrInvulnerable() {
        alice.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.TOTEM_OF_UNDYING));
        // The totem takes precedence: it saves Alice at 1 health and is used up, so no knockdown
        // starts.
        alice.hurt(hit(), 25.0f);
        assertFalse(KnockedManager.isKnocked(alice.getUUID()));
        assertEquals(1.0f, alice.getHealth());
        assertTrue(alice.getOffhandItem().isEmpty());

        alice.setInvulnerable(true);
        // An invulnerable player takes no damage, so hurt returns false and nothing is knocked.
        assertFalse(alice.hurt(hit(), 25.0f));
        assertFalse(KnockedManager.isKnocked(alice.getUUID()));
        assertTrue(alice.isAlive());
        alice.setInvulnerable(false);

        // With the knocked game rule turned off, the same lethal hit kills outright.
        server.overworld().getGameRules().getRule(NERGameRules.DO_KNOCKED).set(false, server);
        alice.hurt(hit(), 25.0f);
        assertFalse(alice.isAlive());
        assertFalse(KnockedManager.isKnocked(alice.getUUID()));
    }

    @Test
    void deathFromKnockedStartsCooldown() {
        alice.hurt(hit(), 25.0f);
        alice.kill();
        assertFalse(alice.isAlive());
        assertTrue(chat(alice).contains("Alice could not be revived in time"));

        Launcher.respawn(alice);
        // 30 ticks after respawning is inside the 40-tick window after the death, so the lethal
        // hit kills.
        Launcher.tick(30);
        alice.hurt(hit(), 25.0f);
        assertFalse(alice.isAlive(), "within 40 ticks of the death the hit kills");
        Launcher.respawn(alice);
        // Another 15 ticks make 45, past that window, so the same hit knocks down again.
        Launcher.tick(15);
        alice.hurt(hit(), 25.0f);
        assertTrue(KnockedManager.isKnocked(alice.getUUID()));
    }

    @Test
    void knockedPlayerIgnoresDamageButVoidKills() {
        alice.hurt(hit(), 25.0f);
        // Ordinary damage on a knocked player is ignored and health stays at 1.
        assertFalse(alice.hurt(hit(), 100.0f));
        assertEquals(1.0f, alice.getHealth());
        // Out-of-world damage is the exception: even 4 points kill the knocked player and clear
        // the knocked state.
        alice.hurt(alice.damageSources().fellOutOfWorld(), 4.0f);
        assertFalse(alice.isAlive());
        assertFalse(KnockedManager.isKnocked(alice.getUUID()));
        assertTrue(chat(alice).contains("Alice could not be revived in time"));
    }

    @Test
    void attackAndMiningWhileKnockedOnBothSides() {
        ServerPlayer bob = Launcher.join("Bob");
        Launcher.tick(1);
        alice.attack(bob);
        // A bare-hand hit does 1 damage, taking Bob from 20 to 19; 1.0 is the normal stone dig
        // speed before any knockdown.
        assertEquals(19.0f, bob.getHealth());
        assertEquals(1.0f, alice.getDestroySpeed(Blocks.STONE.defaultBlockState()));

        alice.hurt(hit(), 25.0f);
        Launcher.tick(1);
        AbstractClientPlayer aliceSeen = Launcher.clientPlayer(alice);
        alice.attack(bob);
        aliceSeen.attack(Launcher.clientPlayer(bob));
        // With the default allowAttackWhenKnocked of false, neither the server nor the client hit
        // lands, so Bob stays at 19 and the client records no hurt mob.
        assertEquals(19.0f, bob.getHealth());
        assertEquals(null, aliceSeen.getLastHurtMob());
        // 1.0 times the default miningSpeedMultiplier of 0.15 gives 0.15, on both the server and
        // the client.
        assertEquals(0.15f, alice.getDestroySpeed(Blocks.STONE.defaultBlockState()), 1e-6);
        assertEquals(0.15f, aliceSeen.getDestroySpeed(Blocks.STONE.defaultBlockState()), 1e-6);

        // The changed settings are saved and the server restarted, so the new values are in force
        // from server start and synced to the client.
        Launcher.stopServer();
        NERConfig.get().allowMiningWhenKnocked = false;
        NERConfig.get().allowAttackWhenKnocked = true;
        NERConfig.save();
        server = Launcher.startServer("knocked-rules");
        alice = Launcher.join("Alice");
        bob = Launcher.join("Bob");
        alice.hurt(hit(), 25.0f);
        Launcher.tick(2);
        aliceSeen = Launcher.clientPlayer(alice);
        alice.attack(bob);
        aliceSeen.attack(Launcher.clientPlayer(bob));
        // Bob is a new player in the new world, so 19 again means exactly one hit was dealt.
        assertEquals(19.0f, bob.getHealth());
        assertEquals(Launcher.clientPlayer(bob), aliceSeen.getLastHurtMob());
        // With mining disabled the dig speed is 0 on both sides.
        assertEquals(0.0f, alice.getDestroySpeed(Blocks.STONE.defaultBlockState()));
        assertEquals(0.0f, aliceSeen.getDestroySpeed(Blocks.STONE.defaultBlockState()));
    }

    @Test
    void bleedsOutWhenTheTimerRunsOut() {
        ServerPlayer bob = Launcher.join("Bob");
        alice.hurt(hit(), 25.0f);
        Launcher.tick(1);
        assertTrue(NERClientState.isGuiShown());
        // 600 ticks by default (30 × 20): 1 + 598 = 599 ticks keep Alice alive, and the next tick
        // is the 600th, when she dies.
        Launcher.tick(NERConfig.get().downedDurationSeconds * 20 - 2);
        assertTrue(alice.isAlive());
        Launcher.tick(1);
        assertFalse(alice.isAlive());
        assertTrue(chat(bob).contains("Alice could not be revived in time"));
        // The client clears its knocked and GUI state one tick after the death.
        Launcher.tick(1);
        assertFalse(NERClientState.isKnocked(alice.getUUID()));
        assertFalse(NERClientState.isGuiShown());
    }

    @Test
    void bleedOutKeyKillsWhenAllowed() {
        alice.hurt(hit(), 25.0f);
        Launcher.tick(1);
        assertTrue(hud().contains("[B]  Bleed Out"));
        // The press takes a tick to close the client GUI and another tick before the server has
        // killed the player.
        Launcher.pressKey(GLFW.GLFW_KEY_B);
        Launcher.tick(1);
        assertFalse(NERClientState.isGuiShown());
        Launcher.tick(1);
        assertFalse(alice.isAlive());
        assertTrue(chat(alice).contains("Alice chose to bleed out"));
    }

    @Test
    void bleedOutPressWhileNotKnockedDoesNotActLater() {
        // A press made before being knocked must not be kept and acted on once the knockdown
        // starts.
        Launcher.pressKey(GLFW.GLFW_KEY_B);
        Launcher.tick(1);
        alice.hurt(hit(), 25.0f);
        Launcher.tick(3);
        assertTrue(NERClientState.isGuiShown());
        assertTrue(alice.isAlive());
    }

    @Test
    void bleedOutKeyDoesNothingWhenNotAllowed() {
        // With bleeding out disabled, the hint is hidden and pressing B sends nothing the server
        // acts on.
        NERConfig.get().allowBleedOut = false;
        alice.hurt(hit(), 25.0f);
        Launcher.tick(1);
        assertFalse(hud().contains("[B]  Bleed Out"));
        Launcher.pressKey(GLFW.GLFW_KEY_B);
        Launcher.tick(3);
        assertTrue(NERClientState.isGuiShown());
        assertTrue(alice.isAlive(), "no BleedOutPayload reached the server");
    }

    @Test
    void knockedHudShowsStatusAndHints() {
        alice.hurt(hit(), 25.0f);
        Launcher.tick(5);
        // Five ticks in, less than 30 whole seconds remain, so the timer line reads 29s.
        assertEquals(java.util.List.of("You are knocked down!", "Bleeding out in: 29s",
                "[Right Button empty hand]  Call For Help", "[B]  Bleed Out"), hud());
    }
}
