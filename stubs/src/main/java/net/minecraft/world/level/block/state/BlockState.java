// Stand-in for the host's BlockState: a block's state, answering what the mod asks of it.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;

public final class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() { return block; }

    public boolean is(Block other) { return block == other; }

    public boolean isAir() { return block.air(); }

    public FluidState getFluidState() { return block.fluid(); }

    public boolean isSolidRender(Level level, BlockPos pos) { return block.solid(); }
}
