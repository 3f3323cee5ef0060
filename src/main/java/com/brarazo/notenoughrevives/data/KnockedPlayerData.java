/*
 * Holds the mutable state kept for one knocked player: countdown and help-call cooldown, the
 * reviver and revive progress, glow, sound pitch and radius, a saved position, and saved effects
 * and body damage. Fields are public; only the constructor and hasReviver contain logic.
 */
package com.brarazo.notenoughrevives.data;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffectInstance;

public class KnockedPlayerData {
    public final UUID playerUuid;
    public int countdownTicks;
    public int helpCallCooldownTicks;
    public UUID reviverId;
    public int reviveProgress;
    public boolean glowing;
    public int glowTicks;
    public String colorName = "WHITE";
    public float revivePitch = 0.0f;
    /**
     * The saved coordinates start as NaN, so a check for a stored position must use Double.isNaN,
     * because NaN never equals itself.
     */
    public double savedX = Double.NaN;
    public double savedY = Double.NaN;
    public double savedZ = Double.NaN;
    public boolean helpCallActive = false;
    public float helpPitch = 1.0f;
    public float helpSoundRadius = 50.0f;
    public boolean selfReviving = false;
    public List<MobEffectInstance> savedEffects = new ArrayList<>();
    public int knockedAtTick = 0;
    public CompoundTag savedBodyDamage;

    public KnockedPlayerData(UUID playerUuid, int countdownSeconds) {
        this.playerUuid = playerUuid;
        // Seconds become ticks at 20 per second, so 30 seconds gives 600 ticks.
        this.countdownTicks = countdownSeconds * 20;
    }

    public boolean hasReviver() {
        // A null reviverId means nobody is reviving this player.
        return reviverId != null;
    }
}
