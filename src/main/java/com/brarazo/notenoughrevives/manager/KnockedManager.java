package com.brarazo.notenoughrevives.manager;

import com.brarazo.notenoughrevives.NotEnoughRevives;
import com.brarazo.notenoughrevives.config.NERConfig;
import com.brarazo.notenoughrevives.data.KnockedPlayerData;
import com.brarazo.notenoughrevives.gamerule.NERGameRules;
import com.brarazo.notenoughrevives.mixin.LivingEntityAccessor;
import com.brarazo.notenoughrevives.network.payload.PlayHelpSoundPayload;
import com.brarazo.notenoughrevives.network.payload.PlayRevivalSoundPayload;
import com.brarazo.notenoughrevives.network.payload.ShowKnockedGuiPayload;
import com.brarazo.notenoughrevives.network.payload.StopHelpSoundPayload;
import com.brarazo.notenoughrevives.network.payload.SyncKnockedPayload;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * Server-side state manager for knocked players. All members are static.
 *
 * <h3>Lifecycle summary</h3>
 * <pre>
 *   tryKnock()         → player is now KNOCKED
 *   tickKnocked()      → runs every server tick: timers, revive progress, void rescue
 *   revivePlayer()     → player is alive again
 *   onReviveTimeout()  → downed timer ran out, player dies
 *   bleedOut()         → player chose to die
 * </pre>
 *
 * <h3>Reentrancy guards</h3>
 * <ul>
 *   <li>{@code dyingPlayerIds}   – player is in the death sequence</li>
 *   <li>{@code bledOutPlayerIds} – player is being killed from the knocked state; tryKnock() refuses them</li>
 * </ul>
 *
 * <h3>Concurrency</h3>
 * All collections use {@link ConcurrentHashMap} / {@code ConcurrentHashMap.newKeySet()}.
 */
public final class KnockedManager {
    // ------------------------------------------------------------------ //
    //  Custom damage types
    // ------------------------------------------------------------------ //
    public static final ResourceKey<DamageType> bleedOutDamageType = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("not_enough_revives", "ner_bleed_out"));
    public static final ResourceKey<DamageType> notRevivedDamageType = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("not_enough_revives", "ner_not_revived"));
    /**
     * Unique ID for the movement-speed transient modifier applied while knocked.
     * The ID ensures we can remove exactly our modifier without affecting others.
     */
    private static final ResourceLocation knockedSpeedModifierId = ResourceLocation.fromNamespaceAndPath("not_enough_revives", "knocked_slow");
    /** Active knocked-player data keyed by player UUID. */
    private static final Map<UUID, KnockedPlayerData> knockedPlayers = new ConcurrentHashMap<>();
    /**
     * Players currently in the death sequence (chose to bleed out, or could not be revived in time).
     */
    private static final Set<UUID> dyingPlayerIds = ConcurrentHashMap.newKeySet();
    /**
     * Players being killed from the knocked state. While a UUID is here, tryKnock() refuses it.
     */
    private static final Set<UUID> bledOutPlayerIds = ConcurrentHashMap.newKeySet();
    /** Per-player post-death cooldown (decrements each tick); the player cannot be knocked while it runs. */
    private static final Map<UUID, Integer> reviveCooldowns = new ConcurrentHashMap<>();
    /**
     * Styled death message for a knocked player who is being killed.
     * Retrieved and removed by {@link #takeDeathMessage}.
     */
    private static final Map<UUID, Component> deathMessages = new ConcurrentHashMap<>();
    /** Help-sound pitch per knocked player. */
    private static final Map<UUID, Float> helpSoundPitches = new ConcurrentHashMap<>();
    /** Revive-sound pitch per knocked player. */
    private static final Map<UUID, Float> revivePitches = new ConcurrentHashMap<>();
    /** Per-player cooldown for void rescue to prevent rapid-fire triggering. */
    private static final Map<UUID, Integer> voidRescueCooldowns = new ConcurrentHashMap<>();
    /**
     * Players who have already received the help-sound broadcast for each knocked player.
     * Used to avoid re-sending sounds to the same listener.
     */
    private static final Map<UUID, Set<UUID>> helpSoundListeners = new ConcurrentHashMap<>();
    /** Tick counter (incremented in tickKnocked); used to rate-limit periodic work. */
    private static int tickCounter = 0;
    /** One-shot flag so we only look up the LSO attachment registry once. */
    private static boolean attachmentLookupDone = false;
    /** Supplier for the LSO BODY_DAMAGE attachment; null if LSO is not installed. */
    private static Supplier<?> bodyDamageAttachment = null;

    /** Compute the slowdown amount from the config (e.g. 20% speed → -0.8). */
    private static double getSlowdownAmount() {
        // For example, knockedSpeedPercent 0.2 gives -(1.0 - 0.2) = -0.8, and ADD_MULTIPLIED_TOTAL
        // scales speed by 1 + (-0.8) = 0.2. A value of 1.0 gives 0, which means no slowdown.
        return -(1.0 - NERConfig.get().knockedSpeedPercent);
    }

    // ================================================================== //
    //  Queries / accessors
    // ================================================================== //

    public static boolean isKnocked(UUID uuid) {
        return knockedPlayers.containsKey(uuid);
    }

    /**
     * Whether the player is in the death sequence (chosen bleed-out or timed-out).
     */
    public static boolean isDying(UUID uuid) {
        return dyingPlayerIds.contains(uuid);
    }

    /** Whether the player is being killed from the knocked state. */
    public static boolean isBledOut(UUID uuid) {
        return bledOutPlayerIds.contains(uuid);
    }

    /** Returns the active {@link KnockedPlayerData} or {@code null} if not knocked. */
    public static KnockedPlayerData getKnockedData(UUID uuid) {
        return knockedPlayers.get(uuid);
    }

    /**
     * Removes and returns the styled death message for a knocked player who finally died.
     * Null if the death did not originate from a knock.
     */
    public static Component takeDeathMessage(UUID uuid) {
        return deathMessages.remove(uuid);
    }

    /** Saved help-sound pitch for {@code uuid}, or 1.0 if none was recorded. */
    public static float getHelpSoundPitch(UUID uuid) {
        return helpSoundPitches.getOrDefault(uuid, 1.0f);
    }

    /** Saved revive-sound pitch for {@code uuid}, or 1.0 if none was recorded. */
    public static float getRevivePitch(UUID uuid) {
        return revivePitches.getOrDefault(uuid, 1.0f);
    }

    /** Store custom sound pitches for a knocked player. */
    public static void setSoundPitches(UUID uuid, float helpPitch, float revivePitch) {
        // Pitches of 0 or less are ignored, so the getters keep returning 1.0.
        if (helpPitch > 0.0f) helpSoundPitches.put(uuid, helpPitch);
        if (revivePitch > 0.0f) revivePitches.put(uuid, revivePitch);
    }

    /** Whether the player is in a post-death cooldown and cannot be knocked again yet. */
    public static boolean isReviveCooldownActive(UUID uuid) {
        // Entries are removed once they reach 0, so a missing entry means no cooldown.
        return reviveCooldowns.getOrDefault(uuid, 0) > 0;
    }

    // ================================================================== //
    //  Cleanup helpers
    // ================================================================== //

    /**
     * Removes a player from the knocked map, the bled-out set and the pending death messages.
     */
    public static void forgetPlayer(UUID uuid) {
        knockedPlayers.remove(uuid);
        bledOutPlayerIds.remove(uuid);
        deathMessages.remove(uuid);
    }

    /**
     * Removes a player from knockedPlayers; the bled-out flag is only cleared if the
     * player is not currently dying.
     */
    public static void clearKnockedIfNotDying(UUID uuid) {
        knockedPlayers.remove(uuid);
        // A dying player keeps the bled-out guard until killKnockedPlayer's finally block clears
        // it.
        if (!dyingPlayerIds.contains(uuid)) {
            bledOutPlayerIds.remove(uuid);
        }
    }

    // ================================================================== //
    //  State entry (called when a player is knocked)
    // ================================================================== //

    /**
     * Applies all visual/physical knock effects to a player who was added to
     * {@link #knockedPlayers} before this call. Sends the GUI-show packet and
     * syncs state to all clients.
     */
    public static void enterKnockedState(MinecraftServer server, ServerPlayer player) {
        UUID uuid = player.getUUID();
        KnockedPlayerData data = knockedPlayers.get(uuid);
        if (data == null) {
            return;
        }
        // Unlike tryKnock, this leaves effects, fire and body damage as they are, and returns
        // silently when no data exists.
        player.setInvulnerable(true);
        player.setHealth(1.0f);
        applySlowdown(player);
        player.setPose(Pose.SWIMMING);
        // Open the GUI on the player's own client and tell them whether bleed-out is allowed
        PacketDistributor.sendToPlayer(player, new ShowKnockedGuiPayload(NERConfig.get().allowBleedOut));
        syncKnockedState(server, uuid);
    }

    // ================================================================== //
    //  Knock / Revive / Bleed-out / Timeout
    // ================================================================== //

    /**
     * Transforms a player into the knocked state.
     *
     * <p>Steps:
     * <ol>
     *   <li>Guard against dying/bled-out/on-cooldown players.</li>
     *   <li>Create {@link KnockedPlayerData} and insert into {@link #knockedPlayers}.</li>
     *   <li>Make the player invulnerable, set health to 1 HP, apply slowdown, lie down.</li>
     *   <li>Snapshot existing potion effects, then clear them (they resume on revive).</li>
     *   <li>Clear fire, save LSO body damage, show GUI.</li>
     *   <li>Sync state to all clients.</li>
     * </ol>
     * Wrapped in try-catch to ensure partial state is cleaned up on error.
     *
     * @return {@code true} if the player was successfully knocked, {@code false} if the guard rejected it.
     */
    public static boolean tryKnock(ServerPlayer player) {
        UUID uuid = player.getUUID();
        // Guard: don't knock if already dying, bled out, or on cooldown
        if (dyingPlayerIds.contains(uuid)) {
            return false;
        }
        if (bledOutPlayerIds.contains(uuid)) {
            return false;
        }
        if (isReviveCooldownActive(uuid)) {
            return false;
        }
        if (!player.serverLevel().getGameRules().getBoolean(NERGameRules.DO_KNOCKED)) {
            return false;
        }
        if (isKnocked(uuid)) {
            return false;
        }
        NERConfig config = NERConfig.get();
        KnockedPlayerData data = new KnockedPlayerData(uuid, config.downedDurationSeconds);
        // Insert into knocked set FIRST so any world interaction sees them as knocked
        knockedPlayers.put(uuid, data);
        try {
            // Make the player invulnerable so they can't take more damage
            player.setInvulnerable(true);
            player.setHealth(1.0f);
            applySlowdown(player);
            player.setPose(Pose.SWIMMING);
            // Save current potion effects (re-applied on revive for their remaining time)
            data.savedEffects = new ArrayList<>();
            for (MobEffectInstance effect : player.getActiveEffects()) {
                data.savedEffects.add(new MobEffectInstance(effect));
            }
            // Record the server tick at knock — used to compute remaining effect time on revive
            data.knockedAtTick = player.getServer().getTickCount();
            // Strip all effects and fire; effects are restored on revive with remaining duration
            player.removeAllEffects();
            player.clearFire();
            // Save LSO body damage and reset it while knocked
            saveBodyDamage(player, data);
            player.displayClientMessage(
                Component.literal("You have been knocked down!").withStyle(ChatFormatting.RED), true);
            // Open the GUI on their client; pass whether bleed-out is available as a button
            PacketDistributor.sendToPlayer(player, new ShowKnockedGuiPayload(config.allowBleedOut));
            syncKnockedState(player.getServer(), uuid);
            return true;
        } catch (Exception ex) {
            // Roll back completely so the player doesn't get stuck in a half-knocked state
            NotEnoughRevives.logger.error("NER: tryKnock failed for {}, undoing", uuid, ex);
            knockedPlayers.remove(uuid);
            // Each rollback step has its own try, so one failing step does not skip the rest.
            try { player.setInvulnerable(false); } catch (Exception ignored) {}
            try { removeSlowdown(player); } catch (Exception ignored) {}
            try { setStanding(player); } catch (Exception ignored) {}
            return false;
        }
    }

    /**
     * Restores the player to normal alive state after a successful revive.
     * Errors are logged, and the finally block always cleans up the knocked state so
     * the player is not left stuck.
     *
     * <p>Revival steps:
     * <ol>
     *   <li>Remove invulnerability, restore health to {@code reviveHealthPercent}.</li>
     *   <li>Remove movement-speed slowdown and stand the player up.</li>
     *   <li>Restore saved potion effects with their remaining duration.</li>
     *   <li>Restore saved LSO body damage.</li>
     *   <li>Consume the self-revive item or revive-cost item from the right player.</li>
     *   <li>Spawn golden particles (self-revive).</li>
     *   <li>Sync state, broadcast revive sound, stop help sound.</li>
     * </ol>
     */
    public static void revivePlayer(ServerPlayer player) {
        if (!isKnocked(player.getUUID())) {
            return;
        }
        // The entry is removed up front. The restore steps below use the returned data, and the
        // later sync sees the player as not knocked.
        KnockedPlayerData data = knockedPlayers.remove(player.getUUID());
        try {
            player.setInvulnerable(false);
            player.setHealth(player.getMaxHealth() * NERConfig.get().reviveHealthPercent);
            removeSlowdown(player);
            setStanding(player);
            player.setGlowingTag(false);
            // Restore potion effects with REMAINING duration (time spent knocked is subtracted)
            if (data != null && data.savedEffects != null) {
                // knockedAtTick holds the server tick count at the knock. For example, an effect
                // with 600 ticks left, knocked at tick 1000 and revived at tick 1240, comes back
                // with 600 - 240 = 360 ticks. Effects whose remaining time was spent while knocked
                // are dropped. An infinite effect comes back infinite.
                int knockedTicks = player.getServer().getTickCount() - data.knockedAtTick;
                for (MobEffectInstance saved : data.savedEffects) {
                    int remainingTicks = saved.isInfiniteDuration() ? saved.getDuration() : saved.getDuration() - knockedTicks;
                    if (remainingTicks > 0 || saved.isInfiniteDuration()) {
                        player.addEffect(new MobEffectInstance(
                            saved.getEffect(),
                            remainingTicks,
                            saved.getAmplifier(),
                            saved.isAmbient(),
                            saved.isVisible(),
                            saved.showIcon()
                        ));
                    }
                }
            }
            // Restore the saved LSO body damage
            restoreBodyDamage(player, data);
            // selfReviving is set by beginRevive when the reviver is the knocked player. Here it
            // selects the self-revive path, which consumes the item from a hand. The branch below
            // covers the cooperative path, which charges the reviver.
            if (data != null && data.selfReviving) {
                // Consume self-revive item (first matching item across both hands)
                String selfItemId = NERConfig.get().selfReviveItem;
                if (selfItemId != null && !selfItemId.isEmpty()) {
                    // An unknown id resolves to air in the item registry, and that case skips
                    // consumption. A malformed id throws here, and the finally block still cleans
                    // up.
                    Item selfItem = BuiltInRegistries.ITEM.get(ResourceLocation.parse(selfItemId));
                    if (selfItem != Items.AIR) {
                        for (InteractionHand hand : InteractionHand.values()) {
                            ItemStack held = player.getItemInHand(hand);
                            if (held.is(selfItem)) {
                                held.shrink(1);
                                break;
                            }
                        }
                    }
                }
                ServerLevel level = player.serverLevel();
                // The gold dust is RGB (1.0, 0.843, 0.0) at scale 1.5: 40 particles spread
                // 0.5/0.8/0.5 around the chest, at speed 0.05.
                level.sendParticles(new DustParticleOptions(new Vector3f(1.0f, 0.843f, 0.0f), 1.5f), player.getX(), player.getY() + 1.0, player.getZ(), 40, 0.5, 0.8, 0.5, 0.05);
            }
            if (data != null && !data.selfReviving && data.reviverId != null) {
                String costItemId = NERConfig.get().reviveCostItem;
                if (costItemId != null && !costItemId.isEmpty()) {
                    // The cost is only taken if the reviver is still online, and it comes from the
                    // first matching slot anywhere in their inventory.
                    ServerPlayer reviver = player.getServer().getPlayerList().getPlayer(data.reviverId);
                    if (reviver != null) {
                        Item costItem = BuiltInRegistries.ITEM.get(ResourceLocation.parse(costItemId));
                        if (costItem != Items.AIR) {
                            consumeItem(reviver, costItem);
                        }
                    }
                }
            }
            syncKnockedState(player.getServer(), player.getUUID());
            Vec3 pos = player.position();
            // Use the revive pitch stored with the help call, else the one saved on disk
            float pitch = (data != null && data.revivePitch > 0.0f) ? data.revivePitch : loadSoundPitch(player.getServer(), player.getUUID(), "revival");
            float radius = NERConfig.get().maxHelpSoundDistance;
            // Broadcast revival sound to nearby players so everyone knows they're up
            broadcastNearby(player.getServer(), new PlayRevivalSoundPayload(player.getUUID(), pos.x, pos.y, pos.z, pitch, radius), player, radius);
            // This goes to every player, not only those in range, since listeners may have moved
            // out of the radius since the call began.
            broadcastAll(player.getServer(), new StopHelpSoundPayload(player.getUUID()));
            // By this point the entry has already been removed from knockedPlayers, so only the
            // listener set is cleared.
            clearHelpCall(player.getUUID());
        } catch (Exception ex) {
            NotEnoughRevives.logger.error("NER: error during revive for {}", player.getUUID(), ex);
        } finally {
            // Guaranteed cleanup so the player is never permanently stuck
            UUID uuid = player.getUUID();
            // The finally block runs on success too. These steps repeat earlier ones and leave the
            // same end state, so repeating them is harmless.
            if (knockedPlayers.containsKey(uuid)) {
                knockedPlayers.remove(uuid);
            }
            try { player.setInvulnerable(false); } catch (Exception ignored) {}
            try { removeSlowdown(player); } catch (Exception ignored) {}
            try { setStanding(player); } catch (Exception ignored) {}
            try { player.setGlowingTag(false); } catch (Exception ignored) {}
        }
    }

    /** Resets help-call state for {@code uuid} without changing overall knocked state. */
    private static void clearHelpCall(UUID uuid) {
        KnockedPlayerData data = knockedPlayers.get(uuid);
        if (data != null) {
            data.helpCallActive = false;
        }
        helpSoundListeners.remove(uuid);
    }

    /**
     * Voluntary bleed-out: the player chose to surrender. Triggers {@link #killKnockedPlayer}
     * with {@code viaBleedOut = true}, which uses the "chose to bleed out" death message.
     */
    public static void bleedOut(ServerPlayer player) {
        killKnockedPlayer(player, true);
    }

    /** Called from a server tick when the downed timer runs out. */
    public static void onReviveTimeout(ServerPlayer player) {
        killKnockedPlayer(player, false);
    }

    /** Same death path as a timeout. */
    public static void onReviveFailed(ServerPlayer player) {
        killKnockedPlayer(player, false);
    }

    /**
     * Core death sequence for a knocked player: marks them as dying, formats the death message,
     * moves totems out of their hands and kills them with a NER damage type.
     *
     * <p>Cleanup runs in a finally block regardless of exceptions, and a 40-tick cooldown
     * keeps the player from being knocked again right away.
     */
    private static void killKnockedPlayer(ServerPlayer player, boolean viaBleedOut) {
        if (!isKnocked(player.getUUID())) {
            return;
        }
        UUID uuid = player.getUUID();
        // The entry is removed before die() runs, so isKnocked is already false during the death.
        // Adding the UUID to both guard sets makes tryKnock return false if it is reached while
        // die() is still running, instead of knocking the player again.
        knockedPlayers.remove(uuid);
        dyingPlayerIds.add(uuid);
        bledOutPlayerIds.add(uuid);
        // Remove the knocked movement slowdown
        removeSlowdown(player);
        player.setGlowingTag(false);
        // Stop any playing help sound immediately
        broadcastAll(player.getServer(), new StopHelpSoundPayload(uuid));
        helpSoundListeners.remove(uuid);
        // Switch creative/spectator players to survival
        if (player.isCreative() || player.isSpectator()) {
            // This runs before die(), so the death happens in survival mode.
            player.setGameMode(GameType.SURVIVAL);
        }
        // Build the styled death message shown in chat (accessed via takeDeathMessage() later)
        MutableComponent deathMsg = Component.empty().append(player.getDisplayName()).append(Component.literal(viaBleedOut ? " chose to bleed out" : " could not be revived in time").withStyle(ChatFormatting.WHITE));
        // The message is stored before die() and removed again in the finally block, so
        // takeDeathMessage can only return it to code that runs during die().
        deathMessages.put(uuid, deathMsg);
        try {
            // Move Totems of Undying out of the hands so they can't save the player
            for (InteractionHand hand : InteractionHand.values()) {
                ItemStack held = player.getItemInHand(hand);
                if (held.is(Items.TOTEM_OF_UNDYING)) {
                    player.setItemInHand(hand, ItemStack.EMPTY);
                    if (!player.getInventory().add(held))
                        player.drop(held, false); // drop if inventory is full
                }
            }
            player.setInvulnerable(false);
            // Reset the hurt time before die() is called
            ((LivingEntityAccessor)player).setHurtTime(0);
            DamageSource dmgSource = getDamageSource(player, viaBleedOut ? bleedOutDamageType : notRevivedDamageType);
            // Health is set to 0 before die(). If the player is still alive afterwards, kill() is
            // the fallback.
            player.setHealth(0.0f);
            player.die(dmgSource);
            // Force-kill if the player is still alive after die()
            if (player.isAlive()) {
                player.kill();
            }
        } finally {
            // Cleanup always runs so the player is not left in a broken state on exception
            dyingPlayerIds.remove(uuid);
            bledOutPlayerIds.remove(uuid);
            deathMessages.remove(uuid);
            player.setInvulnerable(false);
            removeSlowdown(player);
            setStanding(player);
            player.setGlowingTag(false);
            // Apply a short post-death cooldown so they can't be re-knocked instantly on respawn
            reviveCooldowns.put(uuid, 40); // 2 seconds (40 ticks)
        }
        // This runs after the finally block and only when no exception escaped. By then the entry
        // is gone from knockedPlayers, so clients receive the not-knocked payload.
        syncKnockedState(player.getServer(), uuid);
    }

    // ================================================================== //
    //  Server tick — main loop for knocked players
    // ================================================================== //

    /**
     * Called from the server tick event (every tick). Responsibilities:
     * <ul>
     *   <li>Tick down the post-death and void-rescue cooldowns.</li>
     *   <li>Tick down each knocked player's downed timer, help-call cooldown and glow time.</li>
     *   <li>Advance revive progress and call {@link #revivePlayer} when it completes.</li>
     *   <li>Check if downed timer reached 0 and call {@link #onReviveTimeout}.</li>
     *   <li>Water/lava: push knocked players upward.</li>
     *   <li>Void rescue: detect players falling below the build height.</li>
     *   <li>Every 5 ticks, sync knocked state; every 20 ticks, update help-sound propagation.</li>
     *   <li>Every 100 ticks, check for stale knocked state (players whose data
     *       was cleared but entity properties were not reset).</li>
     * </ul>
     */
    public static void tickKnocked(MinecraftServer server) {
        try {
            tickCounter++;
            NERConfig config = NERConfig.get();
            // For example, reviveDurationSeconds 5 gives 5 × 20 = 100 ticks of hold.
            int reviveTicksNeeded = config.reviveDurationSeconds * 20;
            // Tick down revive cooldowns (post-death timer)
            reviveCooldowns.replaceAll((k, v) -> v - 1);
            reviveCooldowns.values().removeIf(v -> v <= 0);
            voidRescueCooldowns.replaceAll((k, v) -> v - 1);
            voidRescueCooldowns.values().removeIf(v -> v <= 0);
            // Revives and timeouts are collected first and carried out after the loop,
            // because revivePlayer and onReviveTimeout remove entries from knockedPlayers. This
            // keeps those removals and their side effects out of the iteration.
            List<UUID> toRevive = new ArrayList<>();
            List<UUID> toTimeout = new ArrayList<>();
            for (Map.Entry<UUID, KnockedPlayerData> entry : knockedPlayers.entrySet()) {
                UUID uuid = entry.getKey();
                KnockedPlayerData data = entry.getValue();
                ServerPlayer player = server.getPlayerList().getPlayer(uuid);
                // Player disconnected while knocked: the entry and its timers wait for their return
                if (player == null) {
                    continue;
                }
                try {
                    // Continuously ensure the player maintains their downed visual state
                    if (player.getPose() != Pose.SWIMMING) {
                        player.setPose(Pose.SWIMMING);
                    }
                    // Health is held at a floor of 1 while knocked.
                    if (player.getHealth() < 1.0f) {
                        player.setHealth(1.0f);
                    }
                    // Decrement all timers (each counts down to 0)
                    if (data.countdownTicks > 0)
                        data.countdownTicks--; // main downed timer
                    if (data.helpCallCooldownTicks > 0)
                        data.helpCallCooldownTicks--; // help-call cooldown
                    if (data.glowTicks > 0) {
                        data.glowTicks--; // help-call glow time
                        // When the glow time runs out, the glowing flag and the glow tag are
                        // cleared together, so the next sync reports both as off.
                        if (data.glowTicks == 0) {
                            data.glowing = false;
                            player.setGlowingTag(false);
                        }
                    }
                    // Water/lava buoyancy — push the downed player slowly upward
                    if (player.isInWater() || player.isInLava()) {
                        Vec3 vel = player.getDeltaMovement();
                        // The push applies only while vertical speed is below 0.1. It adds 0.08
                        // per tick, capped at 0.15: -0.3 becomes -0.22, and 0.1 becomes 0.15
                        // instead of 0.18. Setting hurtMarked sends the new velocity to the
                        // client.
                        if (vel.y < 0.1) {
                            player.setDeltaMovement(vel.x, Math.min(vel.y + 0.08, 0.15), vel.z);
                            player.hurtMarked = true;
                        }
                    }
                    // Remember the last on-ground position for void rescue fallback
                    if (player.onGround() && player.getY() > player.serverLevel().getMinBuildHeight()) {
                        data.savedX = player.getX();
                        data.savedY = player.getY();
                        data.savedZ = player.getZ();
                    }
                    // Trigger void rescue if player has fallen below the void trigger depth
                    if (config.enableVoidRescue && player.getY() < player.serverLevel().getMinBuildHeight() - config.voidRescueDepthTrigger && !voidRescueCooldowns.containsKey(uuid)) {
                        voidRescueCooldowns.put(uuid, config.voidRescueCooldownTicks);
                        voidRescue(server, player);
                    }
                    // Cooperative revive logic
                    if (data.hasReviver()) {
                        ServerPlayer reviver = server.getPlayerList().getPlayer(data.reviverId);
                        // Cancel if the reviver left or walked too far away
                        if (reviver == null || reviver.position().distanceTo(player.position()) > config.reviverMaxDistance) {
                            data.reviverId = null;
                            data.reviveProgress = 0;
                            data.selfReviving = false;
                        } else if (data.selfReviving && !hasSelfReviveItem(player)) {
                            // Self-revive item was removed — cancel
                            data.reviverId = null;
                            data.reviveProgress = 0;
                            data.selfReviving = false;
                        } else if (!data.selfReviving && config.reviveCostItem != null && !config.reviveCostItem.isEmpty()) {
                            Item costItem = BuiltInRegistries.ITEM.get(ResourceLocation.parse(config.reviveCostItem));
                            // The cost item is re-checked every tick across the reviver's whole
                            // inventory. It is only consumed when the revive completes.
                            if (costItem != Items.AIR && !hasItem(reviver, costItem)) {
                                // Reviver no longer has the revive-cost item — cancel
                                data.reviverId = null;
                                data.reviveProgress = 0;
                            } else {
                                // The continue skips the timeout check below, so a revive that
                                // completes on the same tick the downed timer reaches 0 revives
                                // the player instead of killing them.
                                data.reviveProgress++;
                                if (data.reviveProgress >= reviveTicksNeeded) {
                                    toRevive.add(uuid);
                                    continue;
                                }
                            }
                        } else {
                            // Progress the revive hold (1 tick per server tick)
                            data.reviveProgress++;
                            if (data.reviveProgress >= reviveTicksNeeded) {
                                toRevive.add(uuid);
                                continue;
                            }
                        }
                    }
                    if (data.countdownTicks <= 0)
                        toTimeout.add(uuid);
                } catch (Exception ex) {
                    NotEnoughRevives.logger.error("NER: tick error for knocked player {}", uuid, ex);
                }
            }
            // Execute revive / timeout for players who met their threshold this tick
            for (UUID uuid : toRevive) {
                // If the player is no longer online, the entry is dropped without running the
                // revive steps.
                ServerPlayer player = server.getPlayerList().getPlayer(uuid);
                if (player != null) {
                    revivePlayer(player);
                    continue;
                }
                knockedPlayers.remove(uuid);
            }
            for (UUID uuid : toTimeout) {
                ServerPlayer player = server.getPlayerList().getPlayer(uuid);
                if (player != null) {
                    onReviveTimeout(player);
                    continue;
                }
                knockedPlayers.remove(uuid);
            }
            // Sync every knocked player's state to all clients every 5 ticks
            if (tickCounter % 5 == 0) {
                // A copy of the key set is used so the sync runs over a fixed snapshot. Every 5
                // ticks means 4 times a second.
                new HashSet<>(knockedPlayers.keySet()).forEach(uuid -> syncKnockedState(server, uuid));
            }
            // Help-sound propagation: send PlayHelpSoundPayload to new nearby walk-ins every 20 ticks
            if (tickCounter % 20 == 0) {
                updateHelpSounds(server);
            }
            // Stale-state check: every 100 ticks, find players who are neither knocked nor dying
            // but still carry the knocked movement modifier, pose or invulnerability.
            if (tickCounter % 100 == 50) {
                for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                    UUID uuid = player.getUUID();
                    // Knocked and dying players are expected to carry the modifier, pose and
                    // invulnerability, so they are skipped.
                    if (isKnocked(uuid) || isDying(uuid)) {
                        continue;
                    }
                    boolean stale = false;
                    boolean staleInvulnerable = false;
                    // Check leftover movement speed modifier
                    AttributeInstance inst = player.getAttribute(Attributes.MOVEMENT_SPEED);
                    if (inst != null && inst.getModifier(knockedSpeedModifierId) != null) {
                        stale = true;
                    }
                    // Check if pose is still SWIMMING (this player isn't actually swimming)
                    if (player.getPose() == Pose.SWIMMING && player.onGround() && !player.isSwimming() && !player.isFallFlying()) {
                        stale = true;
                    }
                    // Check if invulnerable without being in creative/spectator
                    if (player.isInvulnerable() && !player.isCreative() && !player.isSpectator()) {
                        stale = true;
                        staleInvulnerable = true;
                    }
                    if (!stale) {
                        continue;
                    }
                    // Reset all stale state
                    removeSlowdown(player);
                    setStanding(player);
                    if (staleInvulnerable) {
                        player.setInvulnerable(false);
                    }
                    player.setGlowingTag(false);
                    syncKnockedState(server, uuid);
                }
            }
        } catch (Exception ex) {
            // This outer catch keeps an exception from escaping the server tick.
            NotEnoughRevives.logger.error("NER: error in server tick", ex);
        }
    }

    // ================================================================== //
    //  Help-sound broadcasting
    // ================================================================== //

    /**
     * Every 20 ticks, check if any new players have entered the sound radius of a knocked
     * player with an active help call. If they haven't received the sound yet,
     * send them a {@link PlayHelpSoundPayload}.
     *
     * <p>If someone walks into the help call radius after it was already started, they still hear it.
     */
    private static void updateHelpSounds(MinecraftServer server) {
        for (Map.Entry<UUID, KnockedPlayerData> entry : knockedPlayers.entrySet()) {
            UUID downedUuid = entry.getKey();
            KnockedPlayerData data = entry.getValue();
            // Only knocked players with an active help call are handled, as set by requestHelp.
            if (!data.helpCallActive)
                continue; // only broadcast if a help call is active
            ServerPlayer downedPlayer = server.getPlayerList().getPlayer(downedUuid);
            if (downedPlayer == null)
                continue;
            var dimension = downedPlayer.serverLevel();
            Vec3 downedPos = downedPlayer.position();
            // Get or create the listener set for this knocked player
            Set<UUID> listeners = helpSoundListeners.computeIfAbsent(downedUuid, k -> ConcurrentHashMap.newKeySet());
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                // Clean up cross-dimension listeners
                if (player.serverLevel() != dimension) {
                    listeners.remove(player.getUUID());
                    continue;
                }
                double distSq = player.position().distanceToSqr(downedPos);
                // Squared distances are compared to avoid a square root. A radius of 32 gives a
                // limit of 1024.
                boolean inRange = distSq <= (double)data.helpSoundRadius * data.helpSoundRadius;
                boolean alreadyReceived = listeners.contains(player.getUUID());
                if (inRange && !alreadyReceived) {
                    // New listener in range — send them the help sound
                    listeners.add(player.getUUID());
                    PacketDistributor.sendToPlayer(
                        player,
                        new PlayHelpSoundPayload(downedUuid, downedPos.x, downedPos.y, downedPos.z, data.helpPitch, data.helpSoundRadius)
                    );
                } else if (!inRange && alreadyReceived) {
                    // Listener left the radius — remove them so they'll receive again if they return
                    listeners.remove(player.getUUID());
                }
            }
        }
    }

    // ================================================================== //
    //  Revive mechanics
    // ================================================================== //

    /**
     * Called when a knocked player requests help. Does nothing if the player is not knocked
     * or the help-call cooldown is still running.
     *
     * <p>Makes the player glow, optionally announces the request, and plays the help sound
     * to all players in range.
     *
     * @param glowColour glow colour name sent to clients with the knocked state
     * @param helpPitch  custom pitch for the help sound (0 = use saved pitch)
     * @param revivePitch custom pitch for the revival sound (0 = use saved pitch)
     */
    public static void requestHelp(MinecraftServer server, ServerPlayer player, String glowColour, float helpPitch, float revivePitch) {
        UUID uuid = player.getUUID();
        KnockedPlayerData data = getKnockedData(uuid);
        // While the help-call cooldown is above 0 the call does nothing. helpCallCooldownSeconds
        // 30 gives 600 ticks of cooldown, and the same 600 ticks of glow.
        if (data != null && data.helpCallCooldownTicks <= 0) {
            NERConfig config = NERConfig.get();
            int cooldown = config.helpCallCooldownSeconds * 20;
            // Start the help call: set cooldown and glow time, make the player glow
            data.helpCallCooldownTicks = cooldown;
            data.glowing = true;
            data.glowTicks = cooldown;
            // When the colour is null, syncKnockedState falls back to config.glowColour.
            data.colorName = glowColour; // glow colour sent in the sync payload
            player.setGlowingTag(true);
            if (config.showReviveMessage) {
                server.getPlayerList().broadcastSystemMessage(Component.empty()
                    .append(player.getDisplayName())
                    .append(Component.literal(" has requested a revive!")
                    .withStyle(ChatFormatting.WHITE)), false);
            }
            // Resolve which revive/help pitches to use (passed-in value overrides saved value)
            float actualRevivePitch = (revivePitch > 0.0f) ? revivePitch : loadSoundPitch(server, uuid, "revival");
            // Carried into revivePlayer for the revival sound.
            data.revivePitch = actualRevivePitch;
            revivePitches.put(uuid, actualRevivePitch);
            float actualHelpPitch = (helpPitch > 0.0f) ? helpPitch : loadSoundPitch(server, uuid, "helpcall");
            helpSoundPitches.put(uuid, actualHelpPitch);
            // updateHelpSounds handles only active help calls. clearHelpCall sets it back to false.
            data.helpCallActive = true;
            data.helpPitch = actualHelpPitch;
            // updateHelpSounds uses this radius for its range test.
            data.helpSoundRadius = config.maxHelpSoundDistance;
            // Clear previous listener set so new walk-ins get the sound again
            Set<UUID> listeners = ConcurrentHashMap.newKeySet();
            helpSoundListeners.put(uuid, listeners);
            // Broadcast the help-sound payload to all players currently within range
            Vec3 pos = player.position();
            double radSq = (double)config.maxHelpSoundDistance * config.maxHelpSoundDistance;
            for (ServerPlayer target : server.getPlayerList().getPlayers()) {
                if (target.serverLevel() != player.serverLevel())
                    continue;
                if (target.position().distanceToSqr(pos) <= radSq) {
                    listeners.add(target.getUUID());
                    PacketDistributor.sendToPlayer(
                        target,
                        new PlayHelpSoundPayload(uuid, pos.x, pos.y, pos.z, actualHelpPitch, config.maxHelpSoundDistance)
                    );
                }
            }
            syncKnockedState(server, uuid);
            return;
        }
    }

    /**
     * Starts a revive of the target knocked player by {@code reviver}:
     *
     * <ul>
     *   <li>If the target is themselves, checks for the self-revive item.</li>
     *   <li>Otherwise, checks that the reviver has the configured revive-cost item.</li>
     * </ul>
     */
    public static void beginRevive(MinecraftServer server, ServerPlayer reviver, UUID targetUuid) {
        KnockedPlayerData data = getKnockedData(targetUuid);
        if (data == null) {
            return;
        }
        // Guard: someone else is already reviving
        if (data.hasReviver() && !data.reviverId.equals(reviver.getUUID())) {
            return;
        }
        if (reviver.getUUID().equals(targetUuid)) {
            // Self-revive path: require the configured self-revive item
            if (!hasSelfReviveItem(reviver)) {
                return;
            }
            // This marks the self-revive path. tickKnocked cancels the revive when the item leaves
            // both hands, and revivePlayer consumes one item from a hand.
            data.selfReviving = true; // mark for item consumption on success
        } else {
            // Cooperative path: require the revive-cost item in the reviver's inventory
            String costId = NERConfig.get().reviveCostItem;
            // The cost item is only checked here. tickKnocked checks it again every tick and it is
            // consumed on completion. An empty or air id means no cost.
            if (costId != null && !costId.isEmpty()) {
                Item costItem = BuiltInRegistries.ITEM.get(ResourceLocation.parse(costId));
                if (costItem != Items.AIR && !hasItem(reviver, costItem)) {
                    return;
                }
            }
        }
        // From this point tickKnocked adds one tick of progress per server tick, starting from the
        // current reviveProgress.
        data.reviverId = reviver.getUUID();
        syncKnockedState(server, targetUuid);
    }

    /**
     * Cancels a reviver's in-progress hold on the given target.
     * Only the current reviver can cancel; calling with a different UUID is a no-op.
     *
     * @param reviver        the player canceling the hold
     * @param targetUuid     the knocked player being revived
     */
    public static void cancelRevive(ServerPlayer reviver, UUID targetUuid) {
        KnockedPlayerData data = getKnockedData(targetUuid);
        if (data == null) {
            return;
        }
        // When reviverId is null, equals returns false and nothing happens.
        if (reviver.getUUID().equals(data.reviverId)) {
            data.reviverId = null;
            data.reviveProgress = 0;
            data.selfReviving = false;
        }
    }

    // ================================================================== //
    //  Cleanup on login / disconnect
    // ================================================================== //

    /**
     * Cleans up state when a player disconnects.
     * Removes them from the dying and bled-out sets, resets their own revive progress,
     * clears invulnerability, and strips any active reviver references they might have had.
     */
    public static void onPlayerDisconnect(ServerPlayer player) {
        UUID uuid = player.getUUID();
        // The knocked entry itself stays in the map here. Only the revive state and the player's
        // invulnerability are reset.
        dyingPlayerIds.remove(uuid);
        bledOutPlayerIds.remove(uuid);
        KnockedPlayerData data = knockedPlayers.get(uuid);
        if (data != null) {
            // Clear cooperative reviver state — no one can revive a disconnected player
            data.reviverId = null;
            data.reviveProgress = 0;
            try { player.setInvulnerable(false); } catch (Exception ignored) {}
        }
        // This also drops any revive this player was performing on others, so those players'
        // progress restarts at 0.
        for (KnockedPlayerData d : knockedPlayers.values()) {
            if (uuid.equals(d.reviverId)) {
                d.reviverId = null;
                d.reviveProgress = 0;
            }
        }
    }

    /**
     * Full in-memory state reset. Does not touch disk files (sound pitches).
     */
    public static void resetAll() {
        knockedPlayers.clear();
        dyingPlayerIds.clear();
        bledOutPlayerIds.clear();
        reviveCooldowns.clear();
        deathMessages.clear();
        helpSoundPitches.clear();
        revivePitches.clear();
        voidRescueCooldowns.clear();
        helpSoundListeners.clear();
        tickCounter = 0;
        // After a reset the attachment lookup runs again on the next save or restore.
        attachmentLookupDone = false;
        bodyDamageAttachment = null;
    }

    /**
     * Re-applies the knocked state to a player who still has knocked data.
     *
     * <p>Resets the cooperative reviver state, updates the saved position for void rescue,
     * and sends a sync to all clients.
     */
    public static void restoreKnocked(ServerPlayer player) {
        UUID uuid = player.getUUID();
        KnockedPlayerData data = knockedPlayers.get(uuid);
        if (data == null) {
            return;
        }
        player.setInvulnerable(true);
        player.setHealth(1.0f);
        applySlowdown(player);
        player.setPose(Pose.SWIMMING);
        // The glow is on only while the help-call glow time is running.
        if (data.glowing) {
            player.setGlowingTag(true);
        }
        // Reset any in-progress revive
        if (data.hasReviver()) {
            data.reviverId = null;
            data.reviveProgress = 0;
            data.selfReviving = false;
        }
        // Update saved position in case the world loaded them at a different spot
        data.savedX = player.getX();
        data.savedY = player.getY();
        data.savedZ = player.getZ();
        syncKnockedState(player.getServer(), uuid);
    }

    // ================================================================== //
    //  Physical state helpers
    // ================================================================== //

    /**
     * Applies the movement-speed slowdown modifier.
     * Uses {@link AttributeModifier.Operation#ADD_MULTIPLIED_TOTAL} with a negative amount,
     * which scales the movement speed by (1 + amount) — so -0.7 → 30% speed.
     *
     * <p>Idempotent: if the modifier is already applied (checked by resource location ID),
     * this is a no-op.
     */
    private static void applySlowdown(ServerPlayer player) {
        AttributeInstance attr = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (attr == null)
            return;
        // Only add if not already applied (prevents stacking on repeated calls)
        if (attr.getModifier(knockedSpeedModifierId) == null) {
            // A transient modifier is not saved with the player. The periodic stale-state check in
            // tickKnocked removes it if it is left behind.
            attr.addTransientModifier(new AttributeModifier(knockedSpeedModifierId, getSlowdownAmount(), AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    /** Removes the knocked-speed modifier from the player's movement attribute. */
    private static void removeSlowdown(ServerPlayer player) {
        AttributeInstance attr = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (attr != null) {
            attr.removeModifier(knockedSpeedModifierId);
        }
    }

    /** Puts the player back into the standing pose. */
    private static void setStanding(ServerPlayer player) {
        player.setPose(Pose.STANDING);
    }

    // ================================================================== //
    //  Inventory helper functions
    // ================================================================== //

    /** Returns true if the player has the configured self-revive item in either hand. */
    private static boolean hasSelfReviveItem(ServerPlayer player) {
        String itemId = NERConfig.get().selfReviveItem;
        if (itemId == null || itemId.isEmpty())
            return false;
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(itemId));
        if (item == Items.AIR)
            return false;
        for (InteractionHand hand : InteractionHand.values()) {
            if (player.getItemInHand(hand).is(item))
                return true;
        }
        return false;
    }

    /** Returns true if the player has any stack of {@code item} in their inventory. */
    private static boolean hasItem(ServerPlayer player, Item item) {
        // This covers every slot the player inventory container exposes, including armour and
        // offhand.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (player.getInventory().getItem(i).is(item)) {
                return true;
            }
        }
        return false;
    }

    /** Shrinks the first stack of {@code item} found in the player's inventory by one. */
    private static void consumeItem(ServerPlayer player, Item item) {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack s = player.getInventory().getItem(i);
            if (s.is(item)) {
                // The stack is shrunk in place. A stack of 1 becomes empty.
                s.shrink(1);
                return;
            }
        }
    }

    // ================================================================== //
    //  LSO body-damage detection / save / restore
    // ================================================================== //

    /**
     * One-time reflection lookup for Legendary Survival Overhaul's {@code BODY_DAMAGE} attachment.
     * Safe to call multiple times — subsequent calls are no-ops due to the {@code attachmentLookupDone} flag.
     */
    private static void loadBodyDamageAttachment() {
        if (attachmentLookupDone) {
            return;
        }
        // The flag is set before the attempt, so a failed lookup is not retried on every knock.
        // resetAll clears it.
        attachmentLookupDone = true;
        try {
            Class<?> attClass = Class.forName("sfiomn.legendarysurvivaloverhaul.common.attachments.ModAttachments");
            Field f = attClass.getField("BODY_DAMAGE");
            // This reads a static field, so the receiver is null.
            bodyDamageAttachment = (Supplier)f.get(null);
        } catch (Exception ignored) {
            // LSO not installed — null bodyDamageAttachment means save/restore are no-ops
        }
    }

    /**
     * Saves the player's current LSO body-damage state to the provided {@link KnockedPlayerData}
     * so it can be restored on revive.
     *
     * <p>After saving, the live data is reset to a fresh empty state.
     */
    private static void saveBodyDamage(ServerPlayer player, KnockedPlayerData data) {
        loadBodyDamageAttachment();
        if (bodyDamageAttachment == null)
            return;
        try {
            Object att = player.getData((AttachmentType)bodyDamageAttachment.get());
            // A snapshot is taken first, then the live data is reset from an empty tag. The heart
            // update is optional and skipped when the method does not exist.
            data.savedBodyDamage = (CompoundTag)att.getClass()
                .getMethod("serializeNBT", HolderLookup.Provider.class)
                .invoke(att, player.registryAccess());
            att.getClass()
               .getMethod("deserializeNBT", HolderLookup.Provider.class, CompoundTag.class)
               .invoke(att, player.registryAccess(), new CompoundTag());
            try {
                att.getClass().getMethod("updateBrokenHearts", Player.class).invoke(att, player);
            } catch (NoSuchMethodException ignored) {
            }
        } catch (Exception e) {
            NotEnoughRevives.logger.warn("NER: failed to save/reset LSO body damage", e);
        }
    }

    /**
     * Restores the player's LSO body-damage from the saved snapshot, if there is one.
     */
    private static void restoreBodyDamage(ServerPlayer player, KnockedPlayerData data) {
        // savedBodyDamage is null when the attachment was absent or the save failed. In that case
        // nothing is restored.
        if (data == null || data.savedBodyDamage == null)
            return;
        loadBodyDamageAttachment();
        if (bodyDamageAttachment == null)
            return;
        try {
            Object att = player.getData((AttachmentType)bodyDamageAttachment.get());
            att.getClass()
               .getMethod("deserializeNBT", HolderLookup.Provider.class, CompoundTag.class)
               .invoke(att, player.registryAccess(), data.savedBodyDamage);
            try {
                att.getClass().getMethod("updateBrokenHearts", Player.class).invoke(att, player);
            } catch (NoSuchMethodException ignored) {
            }
        } catch (Exception e) {
            NotEnoughRevives.logger.warn("NER: failed to restore LSO body damage", e);
        }
    }

    // ================================================================== //
    //  Misc helpers
    // ================================================================== //

    /**
     * Resolves a damage type key from the registry and wraps it in a vanilla
     * {@link DamageSource}. Falls back to the player's generic kill damage source
     * if the registry lookup fails.
     */
    private static DamageSource getDamageSource(ServerPlayer player, ResourceKey<DamageType> key) {
        try {
            Optional<Holder.Reference<DamageType>> holder = player
                .serverLevel()
                .registryAccess()
                .registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolder(key);
            if (holder.isPresent()) {
                return new DamageSource(holder.get());
            }
        } catch (Exception e) {
            NotEnoughRevives.logger.error("NER dmg", e);
        }
        // If the lookup fails, the player still dies, but with the generic kill source.
        return player.damageSources().genericKill();
    }

    // ================================================================== //
    //  Void rescue
    // ================================================================== //

    /**
     * A block is "safe ground" if it can support a player's feet without causing harm.
     * Rules: must not be air, must not contain fluid, must be a solid full-render block,
     * and must not be a magma block.
     */
    private static boolean isSafeGround(BlockState state, ServerLevel level, BlockPos pos) {
        if (state.isAir())
            return false; // no support
        if (!state.getFluidState().isEmpty())
            return false; // water/lava
        if (!state.isSolidRender(level, pos))
            return false; // partial blocks
        if (state.is(Blocks.MAGMA_BLOCK))
            return false; // damage risk
        return true;
    }

    /**
     * An open-space block is "safe to stand in" if it is air and fluid-free.
     * Two of these are needed (at feet + head level) for standing.
     */
    private static boolean isOpenSpace(BlockState state) {
        return state.isAir() && state.getFluidState().isEmpty();
    }

    /**
     * Void rescue: teleports the player to the nearest safe ground block.
     *
     * <p>Search order:
     * <ol>
     *   <li>Expanding rings (radius 0 to the configured search radius) around the player's X/Z,
     *       checking each column from world-min to max-height for safe ground + 2 open spaces above.</li>
     *   <li>{@code savedX/Y/Z} if a saved position exists.</li>
     *   <li>Otherwise the player's own column from the top down.</li>
     *   <li>As a last resort: one block above sea level.</li>
     * </ol>
     *
     * <p>A gold particle burst is emitted at the player before teleporting, and
     * another at the destination. Velocity is zeroed to prevent residual fall momentum.
     */
    private static void voidRescue(MinecraftServer server, ServerPlayer player) {
        if (!NERConfig.get().enableVoidRescue) {
            return;
        }
        ServerLevel level = player.serverLevel();
        int px = (int)Math.floor(player.getX());
        int pz = (int)Math.floor(player.getZ());
        // Zero velocity before any teleportation so physics don't fight us
        player.setDeltaMovement(0.0, 0.0, 0.0);
        player.hurtMarked = true;
        // ---- Ring search around the player's X/Z column ----
        double bestDistSq = Double.MAX_VALUE;
        BlockPos bestPos = null;
        int voidRescueSearchRadius = NERConfig.get().voidRescueSearchRadius;
        for (int r = 0; r <= voidRescueSearchRadius; ++r) {
            for (int dx = -r; dx <= r; ++dx) {
                for (int dz = -r; dz <= r; ++dz) {
                    // Only check the outer ring of each radius (inner was already checked)
                    if (Math.abs(dx) != r && Math.abs(dz) != r)
                        continue;
                    int cx = px + dx;
                    int cz = pz + dz;
                    // Scan the column from bottom to just below the sky limit
                    for (int y = level.getMinBuildHeight(); y < level.getMaxBuildHeight() - 2; ++y) {
                        BlockPos ground = new BlockPos(cx, y, cz);
                        if (!isSafeGround(level.getBlockState(ground), level, ground))
                            continue;
                        if (!isOpenSpace(level.getBlockState(ground.above())))
                            continue;
                        if (!isOpenSpace(level.getBlockState(ground.above(2))))
                            continue;
                        // Keep the closest safe column found so far
                        double dsq = (cx + 0.5 - player.getX()) * (cx + 0.5 - player.getX()) + (y + 1 - player.getY()) * (y + 1 - player.getY()) + (cz + 0.5 - player.getZ()) * (cz + 0.5 - player.getZ());
                        if (dsq < bestDistSq) {
                            bestDistSq = dsq;
                            // This stores the open block above the ground, where the feet will be.
                            bestPos = new BlockPos(cx, y + 1, cz);
                        }
                    }
                }
            }
        }
        if (bestPos == null) {
            // ---- No safe ground found in ring search ----
            // Try the saved position from when the player was last on ground
            KnockedPlayerData data = getKnockedData(player.getUUID());
            // NaN in savedY means no ground position was recorded. Only then is the column
            // scanned.
            if (data == null || Double.isNaN(data.savedY)) {
                // No saved position — scan the column from sky to bottom for any safe spot
                for (int y = level.getMaxBuildHeight() - 3; y >= level.getMinBuildHeight(); --y) {
                    BlockPos ground = new BlockPos(px, y, pz);
                    if (!isSafeGround(level.getBlockState(ground), level, ground))
                        continue;
                    if (!isOpenSpace(level.getBlockState(ground.above())))
                        continue;
                    if (!isOpenSpace(level.getBlockState(ground.above(2))))
                        continue;
                    bestPos = new BlockPos(px, y + 1, pz);
                    break;
                }
                if (bestPos == null) {
                    // Last resort: one block above sea level
                    bestPos = new BlockPos(px, level.getSeaLevel() + 1, pz);
                }
            } else {
                // Use the saved X/Y/Z as the destination
                bestPos = new BlockPos((int)Math.floor(data.savedX), (int)Math.floor(data.savedY), (int)Math.floor(data.savedZ));
            }
        }
        // Emit a gold particle burst at the player's current position before teleporting
        double fromX = player.getX();
        double fromY = player.getY();
        double fromZ = player.getZ();
        level.sendParticles(new DustParticleOptions(new Vector3f(1.0f, 0.843f, 0.0f), 1.5f), fromX, fromY + 1.0, fromZ, 32, 0.3, 0.5, 0.3, 0.1);
        // Offset +0.5 X/Z to centre the player on the block
        player.teleportTo(bestPos.getX() + 0.5, bestPos.getY(), bestPos.getZ() + 0.5);
        player.setDeltaMovement(0.0, 0.0, 0.0);
        player.hurtMarked = true;
        // Play a teleport sound from world space (null source so it's heard by nearby clients)
        level.playSound(null, bestPos, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.0f, 1.0f);
        // Emit a second particle burst at the landing position to confirm the rescue
        double toX = bestPos.getX() + 0.5;
        double toY = bestPos.getY();
        double toZ = bestPos.getZ() + 0.5;
        level.sendParticles(new DustParticleOptions(new Vector3f(1.0f, 0.843f, 0.0f), 1.5f), toX, toY + 1.0, toZ, 64, 0.5, 1.0, 0.5, 0.3);
    }

    // ================================================================== //
    //  Sync to clients
    // ================================================================== //

    /**
     * Broadcasts the current knocked state of {@code uuid} to every connected player.
     *
     * <p>If the player is NOT knocked, a "not knocked" payload is sent so all clients can
     * clear that UUID.
     */
    private static void syncKnockedState(MinecraftServer server, UUID uuid) {
        KnockedPlayerData data = knockedPlayers.get(uuid);
        NERConfig config = NERConfig.get();
        String colorName = (data != null && data.colorName != null)
            ? data.colorName
            : config.glowColour;
        // A not-knocked player is sent with zeroed fields and WHITE so clients can drop that UUID.
        SyncKnockedPayload payload = data == null
            ? new SyncKnockedPayload(uuid, false, 0, false, 0, 0, false, "WHITE", 0, false)
            : new SyncKnockedPayload(uuid, true,
                data.countdownTicks,
                data.hasReviver(),
                data.reviveProgress,
                config.reviveDurationSeconds * 20,
                data.glowing,
                colorName,
                data.helpCallCooldownTicks,
                data.selfReviving
            );
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            PacketDistributor.sendToPlayer(p, payload);
        }
    }

    /**
     * Broadcasts a packet to all players in the same dimension, within {@code radius} blocks
     * of {@code sender.position()}, including the sender.
     */
    public static void broadcastNearby(MinecraftServer server, CustomPacketPayload payload, ServerPlayer sender, double radius) {
        var dim = sender.serverLevel();
        Vec3 pos = sender.position();
        // Squared distances are compared. The sender is always included, since their distance is
        // 0.
        double radSq = radius * radius;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p.serverLevel() != dim)
                continue;
            if (p.position().distanceToSqr(pos) <= radSq) {
                PacketDistributor.sendToPlayer(p, payload);
            }
        }
    }

    /** Broadcasts {@code payload} to every connected player in the server. */
    public static void broadcastAll(MinecraftServer server, CustomPacketPayload payload) {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            PacketDistributor.sendToPlayer(p, payload);
        }
    }

    // ================================================================== //
    //  Disk persistence for sound pitches
    // ================================================================== //

    /**
     * Reads a saved sound pitch from disk. Files are stored as:
     * {@code <world>/ner_sounds/<uuid>/<soundName>_pitch.txt} — one float value per file.
     * Returns 1.0 (normal pitch) if the file doesn't exist or is malformed.
     */
    public static float loadSoundPitch(MinecraftServer server, UUID uuid, String soundName) {
        try {
            Path file = server.getWorldPath(LevelResource.ROOT)
                .resolve("ner_sounds")
                .resolve(uuid.toString())
                .resolve(soundName + "_pitch.txt");
            if (!file.toFile().exists()) {
                return 1.0f;
            }
            // Read or parse errors fall through to the catch and give 1.0.
            return Float.parseFloat(Files.readString(file).trim());
        } catch (Exception e) {
            return 1.0f;
        }
    }
}
