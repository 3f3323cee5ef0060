// Stand-in for the host's Block: whether it is air, has a solid full face, and the fluid it holds.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class Block {
    private final boolean air;
    private final boolean solid;
    private final FluidState fluid;
    private final BlockState defaultState = new BlockState(this);

    public Block(boolean air, boolean solid, FluidState fluid) {
        this.air = air;
        this.solid = solid;
        this.fluid = fluid;
    }

    public boolean air() { return air; }

    public boolean solid() { return solid; }

    public FluidState fluid() { return fluid; }

    public BlockState defaultBlockState() { return defaultState; }
}
