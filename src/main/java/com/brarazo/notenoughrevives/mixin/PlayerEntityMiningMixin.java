/*
 * Scales a knocked player's block-breaking speed. The client reads knocked status, the mining
 * permission and the multiplier from NERClientState; the server reads them from KnockedManager and
 * NERConfig. Each side therefore computes its own speed from its own source, and a player who is
 * not knocked keeps the vanilla value.
 */
package com.brarazo.notenoughrevives.mixin;

import com.brarazo.notenoughrevives.client.NERClientState;
import com.brarazo.notenoughrevives.config.NERConfig;
import com.brarazo.notenoughrevives.manager.KnockedManager;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Player.class)
public abstract class PlayerEntityMiningMixin {

    /**
     * Runs at RETURN so the vanilla speed, with tool and effects, is computed first and then
     * scaled: a vanilla 8.0 with multiplier 0.25 gives 2.0, while disallowed mining returns 0.0;
     * any exception keeps the vanilla speed.
     */
    @Inject(method = "getDestroySpeed(Lnet/minecraft/world/level/block/state/BlockState;)F",
            at = @At("RETURN"), cancellable = true)
    private void nerSlowMiningIfKnocked(BlockState state, CallbackInfoReturnable<Float> cir) {
        try {
            Player player = (Player) (Object) this;
            // The knocked check uses the client state on a client level and the manager on the
            // server.
            if (!(player.level().isClientSide() ? NERClientState.isKnocked(player.getUUID()) : KnockedManager.isKnocked(player.getUUID()))) return;
            if (player.level().isClientSide()) {
                if (!NERClientState.isMiningAllowed()) {
                    cir.setReturnValue(0.0f);
                } else {
                    cir.setReturnValue(cir.getReturnValue() * NERClientState.getMiningSpeedMultiplier());
                }
            } else {
                NERConfig cfg = NERConfig.get();
                if (!cfg.allowMiningWhenKnocked) {
                    cir.setReturnValue(0.0f);
                } else {
                    cir.setReturnValue(cir.getReturnValue() * cfg.miningSpeedMultiplier);
                }
            }
        } catch (Exception ignored) {}
    }
}
