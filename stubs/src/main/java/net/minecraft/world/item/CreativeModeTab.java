// Stand-in for the host's CreativeModeTab: a creative-inventory tab.
package net.minecraft.world.item;

public final class CreativeModeTab {
}
