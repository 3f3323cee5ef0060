// Stand-in for the host's ServerLevel: a server dimension that records the particles and sounds it
// is asked to send.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final String dimension;
    public final List<Particles> particles = new ArrayList<>();
    public final List<Sound> sounds = new ArrayList<>();

    public ServerLevel(MinecraftServer server, String dimension) {
        super(false, server.registryAccess());
        this.server = server;
        this.dimension = dimension;
    }

    public String dimension() { return dimension; }

    @Override public MinecraftServer getServer() { return server; }

    public <T extends ParticleOptions> int sendParticles(T options, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        particles.add(new Particles(options, x, y, z, count));
        return count;
    }

    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        sounds.add(new Sound(sound, pos, pitch));
    }

    /** A burst of particles sent at a position. */
    public record Particles(ParticleOptions options, double x, double y, double z, int count) {
    }

    /** A sound played at a block. */
    public record Sound(SoundEvent sound, BlockPos pos, float pitch) {
    }
}
