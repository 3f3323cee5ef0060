// Stand-in for the host's SoundManager: opens a real OpenAL device and context when the client starts
// (before any mod OpenAL call), keeps the listener at the camera, and records sounds played and stopped.
package net.minecraft.client.sounds;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALCCapabilities;

public class SoundManager {
    public final List<SoundInstance> played = new CopyOnWriteArrayList<>();
    public final List<ResourceLocation> stopped = new CopyOnWriteArrayList<>();

    public SoundManager() {
        long device = ALC10.alcOpenDevice((ByteBuffer) null);
        if (device == 0) throw new IllegalStateException("No OpenAL device");
        ALCCapabilities caps = ALC.createCapabilities(device);
        long context = ALC10.alcCreateContext(device, (IntBuffer) null);
        ALC10.alcMakeContextCurrent(context);
        AL.createCapabilities(caps);
    }

    public void play(SoundInstance sound) { played.add(sound); }

    public void stop(ResourceLocation sound, SoundSource source) { stopped.add(sound); }

    /** Places the OpenAL listener where the camera is. */
    public void updateListener(Vec3 position) {
        AL10.alListener3f(AL10.AL_POSITION, (float) position.x, (float) position.y, (float) position.z);
    }
}
