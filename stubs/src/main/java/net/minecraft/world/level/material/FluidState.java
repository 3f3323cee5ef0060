// Stand-in for the host's FluidState: the fluid a block holds, or none.
package net.minecraft.world.level.material;

public record FluidState(String fluid) {
    public static final FluidState EMPTY = new FluidState(null);

    public boolean isEmpty() { return fluid == null; }
}
