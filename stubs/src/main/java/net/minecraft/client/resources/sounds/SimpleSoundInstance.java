// Stand-in for the host's SimpleSoundInstance: a sound event played once at a position.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * The random source is only stored; the host uses it to pick a sound variant.
 */
public record SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch,
                                  RandomSource random, double x, double y, double z) implements SoundInstance {
    @Override public ResourceLocation getLocation() { return sound.getLocation(); }

    @Override public float getPitch() { return pitch; }

    @Override public double getX() { return x; }

    @Override public double getY() { return y; }

    @Override public double getZ() { return z; }
}
