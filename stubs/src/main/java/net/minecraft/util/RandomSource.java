// Stand-in for the host's RandomSource: a seeded random.
package net.minecraft.util;

public interface RandomSource {
    long nextLong();

    static RandomSource create() {
        java.util.Random random = new java.util.Random();
        return random::nextLong;
    }
}
