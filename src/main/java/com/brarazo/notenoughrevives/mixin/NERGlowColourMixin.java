package com.brarazo.notenoughrevives.mixin;

import com.brarazo.notenoughrevives.client.NERClientState;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Client only: the glow outline takes its colour from getTeamColor, so a knocked player who called
 * for help glows in the colour they chose. Everyone else keeps their own colour.
 */
@Mixin(Entity.class)
public abstract class NERGlowColourMixin {
    @Inject(method = "getTeamColor()I", at = @At("RETURN"), cancellable = true)
    private void nerKnockedGlowColour(CallbackInfoReturnable<Integer> cir) {
        Entity entity = (Entity) (Object) this;
        if (!entity.level().isClientSide()) return;
        // -1 means the player is not knocked with a glow, so the usual colour stays.
        int colour = NERClientState.getKnockedGlowColor(entity.getUUID());
        if (colour != -1) cir.setReturnValue(colour);
    }
}
