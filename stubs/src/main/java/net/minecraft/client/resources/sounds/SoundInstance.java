// Stand-in for the host's SoundInstance: a sound to play, where, and at what pitch.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public interface SoundInstance {
    ResourceLocation getLocation();

    float getPitch();

    double getX();

    double getY();

    double getZ();
}
