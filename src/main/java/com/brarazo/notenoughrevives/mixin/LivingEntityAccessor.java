package com.brarazo.notenoughrevives.mixin;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Minimal accessor to set hurtTime on any LivingEntity.
 */
@Mixin(LivingEntity.class)
public interface LivingEntityAccessor {
    /**
     * Mixin generates this setter for LivingEntity's hurtTime field.
     */
    @Accessor("hurtTime")
    void setHurtTime(int value);
}
