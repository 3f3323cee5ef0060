/*
 * Runs the knock-down and revive flow end to end with players joined through the Launcher host.
 * Each test deals 25 damage to knock a player, then advances ticks and holds or releases the use
 * key for Alice, the player on the test client. It checks several layers: server state in
 * KnockedManager, payloads each player received, sounds played by the client, and HUD text and
 * world labels drawn on a frame. Other players act by sending serverbound payloads as if from
 * their own clients. Config values are changed in place before the action they affect.
 */
package com.brarazo.notenoughrevives;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarazo.notenoughrevives.client.NERClientState;
import com.brarazo.notenoughrevives.config.NERConfig;
import com.brarazo.notenoughrevives.item.NERItems;
import com.brarazo.notenoughrevives.manager.KnockedManager;
import com.brarazo.notenoughrevives.network.payload.CallForHelpPayload;
import com.brarazo.notenoughrevives.network.payload.PlayHelpSoundPayload;
import com.brarazo.notenoughrevives.network.payload.PlayRevivalSoundPayload;
import com.brarazo.notenoughrevives.network.payload.StartRevivePayload;
import com.brarazo.notenoughrevives.network.payload.StopHelpSoundPayload;

import host.Launcher;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

class ReviveTest extends GameTestBase {
    /**
     * Id of the movement-speed attribute modifier on a knocked player; after a revive, looking it
     * up must give null.
     */
    private static final ResourceLocation slowId = ResourceLocation.fromNamespaceAndPath("not_enough_revives", "knocked_slow");

    /**
     * Reads the locations of every sound the client's sound manager recorded, so a test can check
     * that the mod's built-in sound event was played.
     */
    private List<ResourceLocation> soundsPlayed() {
        return Launcher.client().getSoundManager().played.stream().map(SoundInstance::getLocation).toList();
    }

    @Test
    void callForHelpGlowsAnnouncesAndPlaysInRange() {
        ServerPlayer bob = Launcher.join("Bob");
        ServerPlayer far = Launcher.join("Far");
        ServerPlayer nether = Launcher.join("Nether");
        // At x 100.5, Far is outside the help-sound range at first; Nether is in another
        // dimension. Neither may get the call.
        far.setPos(100.5, 64, 0.5);
        Launcher.changeDimension(nether, "the_nether");
        NERConfig.get().glowColour = "RED";
        alice.hurt(hit(), 25.0f);
        Launcher.tick(1);

        // Holding use for two ticks while knocked sends the call for help. It makes Alice glow and
        // tells nearby players.
        Launcher.holdUse(true);
        Launcher.tick(2);
        Launcher.holdUse(false);

        assertTrue(alice.hasGlowingTag());
        assertTrue(chat(bob).contains("Alice has requested a revive!"));
        PlayHelpSoundPayload sound = received(bob, PlayHelpSoundPayload.class).get(0);
        // Pitch 1.0 is Alice's help pitch, since this test leaves the client sound config alone.
        assertEquals(1.0f, sound.pitch());
        assertEquals(NERConfig.get().maxHelpSoundDistance, sound.radius());
        assertTrue(received(far, PlayHelpSoundPayload.class).isEmpty());
        assertTrue(received(nether, PlayHelpSoundPayload.class).isEmpty());
        assertTrue(soundsPlayed().contains(NotEnoughRevives.helpCallSoundId));
        Launcher.tick(4);
        assertTrue(hud().contains("Call for help on cooldown: 30s"));
        // 0xFF5555 is the team colour for the RED glow set above; Bob is not glowing and keeps
        // white.
        assertEquals(0xFF5555, Launcher.clientPlayer(alice).getTeamColor());
        assertEquals(0xFFFFFF, Launcher.clientPlayer(bob).getTeamColor());

        // A second hold inside the cooldown must not send Bob a second help sound.
        Launcher.holdUse(true);
        Launcher.tick(2);
        Launcher.holdUse(false);
        assertEquals(1, received(bob, PlayHelpSoundPayload.class).size(), "no second call during the cooldown");

        // Moving Far into range, with no new call, is enough for the help sound to reach Far
        // within 20 ticks.
        far.setPos(5.5, 64, 0.5);
        Launcher.tick(20);
        assertEquals(1, received(far, PlayHelpSoundPayload.class).size());

        // Glowing ends once the whole cooldown has ticked away.
        Launcher.tick(NERConfig.get().helpCallCooldownSeconds * 20);
        assertFalse(alice.hasGlowingTag());
    }

    @Test
    void holdingUseOnAKnockedPlayerRevivesThem() {
        ServerPlayer bob = Launcher.join("Bob");
        bob.setPos(2.5, 64, 0.5);
        // Three effects with different lengths check that a revive leaves effects alone:
        // Regeneration (50 ticks) runs out on its own, Speed keeps counting down, Night Vision
        // never ends.
        bob.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 600));
        bob.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 50));
        bob.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, MobEffectInstance.INFINITE_DURATION));
        bob.hurt(bob.damageSources().generic(), 25.0f);
        // Bob asks for help with help pitch 1.0 and revival pitch 1.5; the 1.5 comes back in the
        // revival sound Alice receives.
        PacketDistributor.sendFromPlayer(bob, new CallForHelpPayload("WHITE", 1.0f, 1.5f));
        Launcher.tick(10);

        Launcher.holdUse(true);
        // After exactly the revive duration Bob is still knocked; the two extra ticks complete the
        // revive.
        Launcher.tick(NERConfig.get().reviveDurationSeconds * 20);
        assertTrue(KnockedManager.isKnocked(bob.getUUID()));
        Launcher.tick(2);
        Launcher.holdUse(false);

        assertFalse(KnockedManager.isKnocked(bob.getUUID()));
        // A revived player is set to 10 health and loses the invulnerability, slow modifier,
        // crouched pose and glow of the knocked state.
        assertEquals(10.0f, bob.getHealth());
        assertFalse(bob.isInvulnerable());
        assertEquals(null, bob.getAttribute(Attributes.MOVEMENT_SPEED).getModifier(slowId));
        assertEquals(Pose.STANDING, bob.getPose());
        assertFalse(bob.hasGlowingTag());
        assertEquals(2, bob.getActiveEffects().size());
        assertTrue(bob.getActiveEffects().stream().anyMatch(MobEffectInstance::isInfiniteDuration));
        // Speed started at 600 ticks and about 113 ticks have passed (10 + revive duration + 2,
        // plus the tick of the hit), with a tolerance of 2.
        assertEquals(600 - 113, bob.getActiveEffects().stream().filter(e -> e.getEffect() == MobEffects.MOVEMENT_SPEED)
                .findFirst().orElseThrow().getDuration(), 2);
        assertEquals(1.5f, received(alice, PlayRevivalSoundPayload.class).get(0).pitch());
        assertTrue(received(alice, StopHelpSoundPayload.class).stream().anyMatch(p -> p.playerUuid().equals(bob.getUUID())));
        assertTrue(soundsPlayed().contains(NotEnoughRevives.revivalSoundId));
    }

    @Test
    void releasingMovingAwayOrASecondReviverDoNotRevive() {
        ServerPlayer bob = Launcher.join("Bob");
        ServerPlayer carol = Launcher.join("Carol");
        bob.setPos(2.5, 64, 0.5);
        bob.hurt(bob.damageSources().generic(), 25.0f);
        Launcher.tick(1);
        Launcher.aimAt(bob);
        Launcher.holdUse(true);
        // Holding for 20 ticks and then releasing must reset progress to 0 rather than keep it.
        Launcher.tick(20);
        Launcher.holdUse(false);
        Launcher.tick(2);
        assertEquals(0, KnockedManager.getKnockedData(bob.getUUID()).reviveProgress);

        Launcher.holdUse(true);
        Launcher.tick(10);
        // Carol tries to start a revive while Alice is already reviving; the reviver must stay
        // Alice.
        PacketDistributor.sendFromPlayer(carol, new StartRevivePayload(bob.getUUID()));
        Launcher.tick(1);
        assertEquals(alice.getUUID(), KnockedManager.getKnockedData(bob.getUUID()).reviverId);
        // At 20.5 Alice is too far from Bob at 2.5, and one tick later the server clears her as
        // reviver.
        alice.setPos(20.5, 64, 0.5);
        Launcher.tick(1);
        assertEquals(null, KnockedManager.getKnockedData(bob.getUUID()).reviverId);
        Launcher.holdUse(false);
    }

    @Test
    void reviveCostIsTakenFromTheReviverOrRefused() {
        // With a cost item configured, a reviver who has none is refused: no reviver is recorded.
        NERConfig.get().reviveCostItem = "not_enough_revives:cross_of_revival";
        ServerPlayer bob = Launcher.join("Bob");
        bob.setPos(2.5, 64, 0.5);
        bob.hurt(bob.damageSources().generic(), 25.0f);
        Launcher.tick(1);
        Launcher.holdUse(true);
        Launcher.tick(5);
        assertEquals(null, KnockedManager.getKnockedData(bob.getUUID()).reviverId, "no cost item: refused");

        // The crosses go into inventory slot 20, not a hand. Because use is still held from
        // before, the revive starts and completes once the item is there.
        alice.getInventory().setItem(20, new ItemStack(NERItems.CROSS_OF_REVIVAL.get(), 2));
        Launcher.tick(NERConfig.get().reviveDurationSeconds * 20 + 2);
        Launcher.holdUse(false);
        assertFalse(KnockedManager.isKnocked(bob.getUUID()));
        // Exactly one cross is taken, so 2 become 1.
        assertEquals(1, alice.getInventory().getItem(20).getCount());
    }

    @Test
    void selfReviveWithTheCrossOfRevival() {
        alice.hurt(hit(), 25.0f);
        // A cross in either hand lets a knocked player revive themselves; the HUD offers it from
        // the next tick.
        alice.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(NERItems.CROSS_OF_REVIVAL.get()));
        Launcher.tick(1);
        assertTrue(hud().contains("[Hold Right Button]  Self Revive"));
        Launcher.holdUse(true);
        Launcher.tick(50);
        assertTrue(hud().containsAll(List.of("Self Revival", "Completing in 3s")));

        // Removing the cross in the middle of a self revive resets progress to 0.
        alice.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        Launcher.tick(1);
        assertEquals(0, KnockedManager.getKnockedData(alice.getUUID()).reviveProgress);
        alice.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(NERItems.CROSS_OF_REVIVAL.get()));
        Launcher.tick(NERConfig.get().reviveDurationSeconds * 20 + 2);
        Launcher.holdUse(false);

        assertFalse(KnockedManager.isKnocked(alice.getUUID()));
        // The cross used for the self revive is consumed from the main hand.
        assertTrue(alice.getMainHandItem().isEmpty());
        // A finished self revive spawns a burst of 40 dust particles in the overworld.
        assertTrue(server.overworld().particles.stream().anyMatch(p -> p.options() instanceof DustParticleOptions && p.count() == 40));
        Launcher.tick(1);
        assertFalse(NERClientState.isGuiShown());
    }

    @Test
    void reviverAndKnockedHudWithLabels() {
        ServerPlayer bob = Launcher.join("Bob");
        bob.setPos(2.5, 64, 0.5);
        bob.hurt(bob.damageSources().generic(), 25.0f);
        Launcher.tick(5);
        Launcher.aimAt(bob);
        Launcher.frame();
        // After aiming at a knocked Bob, three world labels are drawn in this order: the plea, his
        // bleed-out countdown (29s after 5 ticks), and the prompt.
        List<String> labels = Launcher.client().renderBuffers().bufferSource().drawn.stream().map(t -> t.text()).toList();
        assertEquals(List.of("Revive Me!", "29s", "Hold [Right Button] to revive"), labels);

        Launcher.holdUse(true);
        Launcher.tick(1);
        // On the first tick of holding, the prompt also shows the full revive time.
        assertTrue(hud().contains("Hold [Right Button] to revive - 5s"));
        Launcher.tick(49);
        GuiGraphics g = Launcher.frame();
        List<String> texts = g.texts.stream().map(GuiGraphics.Text::text).toList();
        assertEquals(List.of("Reviving... 3s", "Release to cancel"), texts);
        // The first fill is the bar background and the second is the progress. After 50 ticks its
        // right edge sits 1 + 48 pixels right of the background's left edge, within 1.
        GuiGraphics.Fill bar = g.fills.get(1);
        assertEquals(g.fills.get(0).x1() + 1 + 48, bar.x2(), 1);
        Launcher.holdUse(false);
    }

    @Test
    void knockedPlayerSeesTheRevivalAndOnlyTheirOwnCountdown() {
        ServerPlayer bob = Launcher.join("Bob");
        bob.setPos(2.5, 64, 0.5);
        alice.hurt(hit(), 25.0f);
        // Bob revives Alice directly by sending the start payload, without aiming or holding.
        PacketDistributor.sendFromPlayer(bob, new StartRevivePayload(alice.getUUID()));
        Launcher.tick(50);
        assertTrue(hud().containsAll(List.of("Revival In Progress!", "Completing in 3s")));
        List<String> labels = Launcher.client().renderBuffers().bufferSource().drawn.stream().map(t -> t.text()).toList();
        // Knocked Alice sees her own countdown, now 27s, and none of the labels drawn over other
        // knocked players.
        assertEquals(List.of("27s"), labels);
    }
}
