/*
 * Lets KnockedManager replace a server player's death message. After CombatTracker builds its own
 * message, any custom message stored for that player's UUID is returned instead; with none, or on
 * any exception, the vanilla text stays.
 */
package com.brarazo.notenoughrevives.mixin;

import com.brarazo.notenoughrevives.manager.KnockedManager;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.CombatTracker;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(CombatTracker.class)
public abstract class NERDeathMessageMixin {
    @Final
    @Shadow
    private LivingEntity mob;

    /**
     * Runs at RETURN so vanilla's message is built first and kept as the fallback.
     */
    @Inject(method = "getDeathMessage", at = @At("RETURN"), cancellable = true)
    private void nerOverrideDeathMessage(CallbackInfoReturnable<Component> cir) {
        try {
            // Only ServerPlayer targets are handled; other mobs and client-side players keep the
            // vanilla text.
            if (!(this.mob instanceof ServerPlayer player)) return;
            Component custom = KnockedManager.takeDeathMessage(player.getUUID());
            if (custom != null) cir.setReturnValue(custom);
        } catch (Exception e) {
            // Fall through to vanilla message
        }
    }
}
