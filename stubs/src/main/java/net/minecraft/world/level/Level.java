// Stand-in for the host's Level: blocks (air unless set), build heights, sea level, game rules,
// registries and damage sources.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Build heights and sea level are fixed numbers here, where Minecraft takes them from the level's
 * dimension.
 */
public abstract class Level {
    private final boolean clientSide;
    private final RegistryAccess registryAccess;
    private final DamageSources damageSources;
    private final GameRules gameRules = new GameRules();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final RandomSource random = RandomSource.create();
    /** Item stacks thrown into this level. */
    public final List<ItemStack> dropped = new ArrayList<>();

    protected Level(boolean clientSide, RegistryAccess registryAccess) {
        this.clientSide = clientSide;
        this.registryAccess = registryAccess;
        this.damageSources = new DamageSources(registryAccess);
    }

    public boolean isClientSide() { return clientSide; }

    /**
     * Always null here, even where Minecraft's server-side level returns its server.
     */
    public MinecraftServer getServer() { return null; }

    public RegistryAccess registryAccess() { return registryAccess; }

    public DamageSources damageSources() { return damageSources; }

    public GameRules getGameRules() { return gameRules; }

    public RandomSource getRandom() { return random; }

    public int getMinBuildHeight() { return -64; }

    public int getMaxBuildHeight() { return 320; }

    public int getSeaLevel() { return 63; }

    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    /**
     * The flags are ignored and true is always returned, with no bounds check.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (state.isAir()) blocks.remove(pos); else blocks.put(pos, state);
        return true;
    }
}
