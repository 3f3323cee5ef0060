// Stand-in for the host's HolderLookup: only its Provider type is named by the mod.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
