/*
 * Cancels melee attacks by knocked players unless attacking is allowed. The client checks
 * NERClientState and the server checks KnockedManager and NERConfig, so each side decides
 * separately from its own source.
 */
package com.brarazo.notenoughrevives.mixin;

import com.brarazo.notenoughrevives.client.NERClientState;
import com.brarazo.notenoughrevives.config.NERConfig;
import com.brarazo.notenoughrevives.manager.KnockedManager;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Player.class)
public abstract class PlayerEntityMixin {

    /**
     * Cancelling at HEAD skips the whole vanilla attack method, so the target is not hit at all.
     */
    @Inject(method = "attack(Lnet/minecraft/world/entity/Entity;)V", at = @At("HEAD"), cancellable = true)
    private void nerCancelAttackIfKnocked(Entity target, CallbackInfo ci) {
        try {
            Player player = (Player) (Object) this;
            // Players who are not knocked on the running side attack normally.
            if (!(player.level().isClientSide() ? NERClientState.isKnocked(player.getUUID()) : KnockedManager.isKnocked(player.getUUID()))) return;
            if (player.level().isClientSide()) {
                if (!NERClientState.isAttackAllowed()) ci.cancel();
            } else {
                if (!NERConfig.get().allowAttackWhenKnocked) ci.cancel();
            }
        } catch (Exception ignored) {}
    }
}
