// Stand-in for the host's Blocks: the few vanilla blocks a world here is built from.
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.FluidState;

public final class Blocks {
    public static final Block AIR = new Block(true, false, FluidState.EMPTY);
    public static final Block STONE = new Block(false, true, FluidState.EMPTY);
    public static final Block MAGMA_BLOCK = new Block(false, true, FluidState.EMPTY);
    public static final Block WATER = new Block(false, false, new FluidState("water"));
    public static final Block LAVA = new Block(false, false, new FluidState("lava"));

    private Blocks() {}
}
