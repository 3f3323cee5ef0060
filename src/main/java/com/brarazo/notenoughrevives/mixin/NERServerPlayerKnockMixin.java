/*
 * Turns a server player's death into a knock when allowed, by hooking the start of die. The checks
 * run in order: a player marked dying, bled out or already knocked dies normally, and a false
 * doKnocked rule or a totem in either hand also leaves vanilla in charge. Only a successful
 * tryKnock cancels the death, and any exception falls through to the vanilla death.
 */
package com.brarazo.notenoughrevives.mixin;

import com.brarazo.notenoughrevives.NotEnoughRevives;
import com.brarazo.notenoughrevives.gamerule.NERGameRules;
import com.brarazo.notenoughrevives.manager.KnockedManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.Items;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayer.class)
public abstract class NERServerPlayerKnockMixin {

    @Inject(method = "die(Lnet/minecraft/world/damagesource/DamageSource;)V", at = @At("HEAD"), cancellable = true)
    private void nerInterceptDeath(DamageSource damageSource, CallbackInfo ci) {
        try {
            ServerPlayer player = (ServerPlayer) (Object) this;

            if (KnockedManager.isDying(player.getUUID())) {
                return; // allow real death
            }

            // A bled-out player is not knocked again, so the death proceeds.
            if (KnockedManager.isBledOut(player.getUUID())) {
                return;
            }

            // An already knocked player is not knocked a second time; die runs normally.
            if (KnockedManager.isKnocked(player.getUUID())) {
                return;
            }

            if (!player.serverLevel().getGameRules().getBoolean(NERGameRules.DO_KNOCKED)) {
                return;
            }

            // A totem in either hand leaves vanilla to use it and save the player.
            for (InteractionHand hand : InteractionHand.values()) {
                if (player.getItemInHand(hand).is(Items.TOTEM_OF_UNDYING)) {
                    return;
                }
            }

            // tryKnock can refuse, and then the death stays uncancelled.
            if (KnockedManager.tryKnock(player)) {
                ci.cancel();
            }
        } catch (Exception e) {
            NotEnoughRevives.logger.error("NER: error in die() intercept, falling through to vanilla", e);
        }
    }
}
