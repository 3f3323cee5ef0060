// Stand-in for the host's SoundSource: the volume category of a sound.
package net.minecraft.sounds;

public enum SoundSource {
    MASTER, PLAYERS
}
