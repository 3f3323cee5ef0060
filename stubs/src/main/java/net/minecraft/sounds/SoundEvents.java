// Stand-in for the host's SoundEvents: the vanilla sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent ENDERMAN_TELEPORT =
            SoundEvent.createVariableRangeEvent(ResourceLocation.parse("entity.enderman.teleport"));

    private SoundEvents() {}
}
