/*
 * Hooks LivingEntity.hurt and die for server players to drive knocking. On hurt, a dying player
 * takes damage normally; kill and void damage make a knocked player go through onReviveFailed;
 * other damage to a knocked player is ignored; and a hit that would bring health to zero or below
 * calls tryKnock, unless the player is invulnerable, holds a totem or has bled out. On die, the
 * player's UUID goes to clearKnockedIfNotDying.
 */
package com.brarazo.notenoughrevives.mixin;

import com.brarazo.notenoughrevives.NotEnoughRevives;
import com.brarazo.notenoughrevives.manager.KnockedManager;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Items;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class ServerPlayerEntityMixin {

    /**
     * Setting the return value at HEAD skips all of vanilla hurt and reports that no damage was
     * dealt.
     */
    @Inject(method = "hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z", at = @At("HEAD"), cancellable = true)
    private void nerInterceptDamage(DamageSource damageSource, float amount,
                                     CallbackInfoReturnable<Boolean> cir) {
        try {
            // The mixin targets every LivingEntity, so anything that is not a server player
            // returns at once.
            if (!((Object) this instanceof ServerPlayer player)) return;
            UUID uuid = player.getUUID();

            if (KnockedManager.isDying(uuid)) {
                return; // allow real damage while dying
            }

            // Kill commands and the void while knocked
            if (damageSource.is(DamageTypes.GENERIC_KILL) || damageSource.is(DamageTypes.FELL_OUT_OF_WORLD)) {
                // All other damage to a knocked player is ignored below, so this is the only way
                // kill and void damage reach them: the hit is cancelled and onReviveFailed runs.
                if (KnockedManager.isKnocked(uuid)) {
                    cir.setReturnValue(false);
                    KnockedManager.onReviveFailed(player);
                }
                // A player who is not knocked takes kill and void damage from vanilla without any
                // knock.
                return;
            }

            if (KnockedManager.isKnocked(uuid)) {
                cir.setReturnValue(false);
                return;
            }

            if (player.isInvulnerable()) return;
            // Written as a negation so NaN health also returns.
            if (!(player.getHealth() > 0.0f)) return;
            // Only a lethal hit goes on: health 6 with amount 10 gives -4 and continues, while
            // amount 5 leaves 1 and vanilla applies it.
            if (!(player.getHealth() - amount <= 0.0f)) return;

            // Vanilla totem of undying check
            if (hasTotemInHand(player)) return;

            // Don't re-knock a player who has bled out.
            if (KnockedManager.isBledOut(uuid)) return;

            // Try to knock; if successful, prevent death
            if (KnockedManager.tryKnock(player)) {
                // The lethal hit is discarded, so vanilla never subtracts the amount.
                cir.setReturnValue(false);
            }
        } catch (Exception e) {
            // Log and let vanilla damage proceed
            NotEnoughRevives.logger.error("NER: error in hurt() intercept, falling through to vanilla", e);
        }
    }

    /**
     * Checks both main hand and off hand.
     */
    private static boolean hasTotemInHand(ServerPlayer player) {
        for (InteractionHand hand : InteractionHand.values()) {
            if (player.getItemInHand(hand).is(Items.TOTEM_OF_UNDYING)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Not cancellable: this hook does cleanup only and never stops the death.
     */
    @Inject(method = "die(Lnet/minecraft/world/damagesource/DamageSource;)V", at = @At("HEAD"))
    private void nerClearOnRealDeath(DamageSource damageSource, CallbackInfo ci) {
        try {
            if (!((Object) this instanceof ServerPlayer player)) return;
            KnockedManager.clearKnockedIfNotDying(player.getUUID());
        } catch (Exception e) {
            NotEnoughRevives.logger.error("NER: error in die() cleanup", e);
        }
    }
}
